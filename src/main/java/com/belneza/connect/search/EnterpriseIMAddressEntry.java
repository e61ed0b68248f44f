package com.belneza.connect.search;

/**
 * The IM address of a directory user.
 */
public class EnterpriseIMAddressEntry extends SearchEntry {
    public int id;
    public String name;
    public String imAddress;
}
