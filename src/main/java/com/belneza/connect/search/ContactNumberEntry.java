package com.belneza.connect.search;

/**
 * One phone number of a local contact.
 */
public class ContactNumberEntry extends SearchEntry {
    public long mId;
    public String mName;
    public String mPhoneLabel;
    public String mPhoneNumber;
}
