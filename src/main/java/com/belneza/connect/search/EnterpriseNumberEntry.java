package com.belneza.connect.search;

/**
 * One phone number of a directory user.
 */
public class EnterpriseNumberEntry extends SearchEntry {
    public String name;
    public String number;
    public String label;
}
