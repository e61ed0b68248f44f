/*
 * Models one chat session row: its database ID, a date string, a numeric state, UI identifiers, a
 * subject and conference data with moderator, conference and joinable flags. Objects come from the
 * default constructor, a shallow field copy or the current row of a cursor, and are then read and
 * changed through plain getters and setters. The state constants 0 to 3 are used only for the
 * defaults and for the isActiveIMSession check.
 */
package com.belneza.connect.IMDatabase;

import android.database.Cursor;

import com.belneza.connect.util.DateTimeFormatUtil;

import java.util.Date;

public class IMSession
{
	private long databaseID;
	private String date;
	private int sesState;
    private String uiID;
    private String lastKnownUIID;
    private String subject;
    private String conferenceUri;
    private boolean bModerator;
    private boolean bConference;
    private boolean bJoinable;
	
	/**
	 * Session states stored in sesState; the ses_state column must hold one of these values for
	 * isActiveIMSession to report the session as active.
	 */
	private static final int UCS_IM_SESSION_STATE_NOT_READY = 0;
	private static final int UCS_IM_SESSION_STATE_WAITING		= 1;
	private static final int UCS_IM_SESSION_STATE_READY = 2;
	private static final int UCS_IM_SESSION_STATE_CLOSED = 3;
	
	/**
	 * A new session starts not ready and dated now, with both UI IDs set to the string -1, an
	 * empty subject, no conference URI and all flags false.
	 */
	public IMSession()
	{
		databaseID = 0;
		date = DateTimeFormatUtil.dateToString(new Date());
		sesState = UCS_IM_SESSION_STATE_NOT_READY;
		uiID = "-1";
		lastKnownUIID = "-1";
		subject = "";
		conferenceUri = null;
		bModerator = false;
		bConference = false;
		bJoinable = false;
	}

    /*
     * Make a shallow copy of the object.
     */
    public IMSession(IMSession newSession)
    {
        // Fields are shared with the source, but every setter replaces a field rather than
        // changing it, so later setter calls on one object do not show in the other.
        databaseID = newSession.databaseID;
        date = newSession.date;
        sesState = newSession.sesState;
        uiID = newSession.uiID;
        lastKnownUIID = newSession.lastKnownUIID;
        subject = newSession.subject;
        conferenceUri = newSession.conferenceUri;
        bModerator = newSession.bModerator;
        bConference = newSession.bConference;
        bJoinable = newSession.bJoinable;
    }

	/**
	 * The cursor must be non-null and positioned on a row; each flag column counts as true only
	 * when it holds exactly 1, so 0 and 2 both read as false.
	 */
	public IMSession(Cursor cursor)
	{
		this.databaseID = cursor.getInt(cursor.getColumnIndex("_id"));
		this.date = cursor.getString(cursor.getColumnIndex("date"));
		this.sesState = cursor.getInt(cursor.getColumnIndex("ses_state"));
        this.uiID = cursor.getString(cursor.getColumnIndex("uiid"));
        this.lastKnownUIID = cursor.getString(cursor.getColumnIndex("last_known_uiid"));
        this.subject = cursor.getString(cursor.getColumnIndex("subject"));
        this.conferenceUri = cursor.getString(cursor.getColumnIndex("conference_uri"));
        this.bModerator = cursor.getInt(cursor.getColumnIndex("bModerator")) == 1;
        this.bConference = cursor.getInt(cursor.getColumnIndex("bConference")) == 1;
        this.bJoinable = cursor.getInt(cursor.getColumnIndex("bJoinable")) == 1;
	}
	
	public void setDatabaseID(long databaseID)
	{
		this.databaseID = databaseID;
	}
	
	public long getDatabaseID()
	{
		return this.databaseID;
	}
	
	public void setDate(String date)
	{
		this.date = date;
	}
	
	public String getDate()
	{
		return this.date;
	}
	
	public void setSesState(int sesState)
	{
		this.sesState = sesState;
	}
	
	public int getSesState()
	{
		return this.sesState;
	}

    public void setLastKnownUIID(String uiID)
    {
        this.lastKnownUIID = uiID;
    }

    public String getLastKnownUIID()
    {
        return this.lastKnownUIID;
    }

    public void setUiID(String uiID)
    {
        this.uiID = uiID;
    }

    public String getUiID()
    {
        return this.uiID;
    }

    public void setSubject(String subject)
    {
        this.subject = subject;
    }

    public String getSubject()
    {
        return this.subject;
    }

    public void setModerator(boolean bModerator)
    {
        this.bModerator = bModerator;
    }

    public boolean isModerator()
    {
        return this.bModerator;
    }

    public String getConferenceUri()
    {
        return this.conferenceUri;
    }

    public void setConferenceUri(String conferenceUri)
    {
        this.conferenceUri = conferenceUri;
    }

    public void setConference(boolean bConference)
    {
        this.bConference = bConference;
    }

    public boolean isConference()
    {
        return this.bConference;
    }

    public void setJoinable(boolean bJoinable)
    {
        this.bJoinable = bJoinable;
    }

    public boolean isJoinable()
    {
        return this.bJoinable;
    }

    /**
     * True when sesState is any of the four defined states, 0 through 3; any other value, such as
     * 4 or -1, returns false.
     */
    public boolean isActiveIMSession()
    {
        return (sesState == UCS_IM_SESSION_STATE_READY
                || sesState == UCS_IM_SESSION_STATE_WAITING
                || sesState == UCS_IM_SESSION_STATE_CLOSED
                || sesState == UCS_IM_SESSION_STATE_NOT_READY);
    }
}
