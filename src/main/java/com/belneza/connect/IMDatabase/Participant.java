/*
 * Models one participant of a chat session, keeping a full URI alongside a short form cut at the
 * first @, plus a display name, a status flag, a session ID, an SMS phone number and a contact ID.
 * The cursor constructor and setUri both derive shortUri from uri, while setShortUri overrides it
 * directly until the next setUri call.
 */
package com.belneza.connect.IMDatabase;

import android.database.Cursor;

public class Participant {
    private long databaseID;
    private String displayName;
    private String uri;
    private String shortUri;
    private boolean status;
    private long imSessionID;
    private String smsPhoneNumber;
    private long contactId;

    /**
     * A new participant has status true, zero IDs and empty strings.
     */
    public Participant() {
        databaseID = 0;
        displayName = "";
        uri = "";
        shortUri = "";
        status = true;
        imSessionID = 0;
        smsPhoneNumber = "";
        contactId = 0;
    }

    /*
     * Make a shallow copy of the object.
     */
    public Participant(Participant participant) {
        databaseID = participant.databaseID;
        displayName = participant.displayName;
        uri = participant.uri;
        shortUri = participant.shortUri;
        status = participant.status;
        imSessionID = participant.imSessionID;
        smsPhoneNumber = participant.smsPhoneNumber;
        contactId = participant.contactId;
    }

    /**
     * The cursor must be non-null and positioned on a row; status is true only when its column
     * holds 1.
     */
    public Participant(Cursor cursor) {
        databaseID = cursor.getLong(cursor.getColumnIndex("_id"));
        displayName = cursor.getString(cursor.getColumnIndex("display_name"));
        uri = cursor.getString(cursor.getColumnIndex("uri"));
        // Keeps the text before the first @, so user@host gives user; a URI without @ is kept
        // whole and a null URI gives null.
        shortUri = (uri != null) ? uri.split("@")[0] : null;
        status = cursor.getInt(cursor.getColumnIndex("status")) == 1 ? true : false;
        imSessionID = cursor.getLong(cursor.getColumnIndex("im_session_id"));
        smsPhoneNumber = cursor.getString(cursor.getColumnIndex("phone_number"));
        contactId = cursor.getLong(cursor.getColumnIndex("contact_id"));
    }

    public void setDatabaseID(long databaseID) {
        this.databaseID = databaseID;
    }

    public long getDatabaseID() {
        return this.databaseID;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return this.displayName;
    }

    public void setUri(String uri) {
        this.uri = uri;
        // shortUri is recomputed here so the two stay matched, and a value set earlier through
        // setShortUri is lost.
        this.shortUri = (uri != null) ? uri.split("@")[0] : null;
    }

    public String getUri() {
        return this.uri;
    }

    public String getShortUri() {
        return this.shortUri;
    }

    /**
     * Sets shortUri without touching uri, so the two can disagree until setUri runs again.
     */
    public void setShortUri(String shortUri) {
        this.shortUri = shortUri;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public boolean getStatus() {
        return this.status;
    }

    public void setIMSessionID(long imSessionID) {
        this.imSessionID = imSessionID;
    }

    public long getIMSessionID() {
        return this.imSessionID;
    }

    public void setSmsPhoneNumber(String smsPhoneNumber) {
        this.smsPhoneNumber = smsPhoneNumber;
    }

    public String getSmsPhoneNumber() {
        return this.smsPhoneNumber;
    }

    public void setContactId(long contactId) {
        this.contactId = contactId;
    }

    public long getContactId() {
        return this.contactId;
    }

}
