package com.belneza.cas.utils;

/**
 * Plain holder with public, unvalidated fields that stay null until assigned.
 */
public class CallLogParty
{
	/** call log name */

    public String name;

    /** the call log number. It may be empty */
    
    public String number;    
}
