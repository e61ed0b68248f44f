/*
 * Fixed set of four system contact kinds, each carrying the display label that getNameContact
 * returns.
 */
package com.belneza.connect.uim;

/**
 * Model for the system contacts
 */
public enum SystemContact {
    CONFERENCE("Conference Ext."),
    VOICEMAIL("Voice Mail Login"),
    AUTO("Auto-Attendant"),
    MOH("MOH DN");

    private String nameContact;

    SystemContact(String nameContact){
        this.nameContact = nameContact;
    }

    public String getNameContact() {
        return nameContact;
    }
}
