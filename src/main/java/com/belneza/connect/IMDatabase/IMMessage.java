/*
 * Models one chat message as a search entry: content, a date string, sender and session IDs, a new
 * flag and an error code. It is built with defaults, copied field by field, or read from a cursor
 * row whose date is turned into local time and then into the inherited mTimeMsecs. The error code
 * drives hasError and hasErrorOnUI, with -4 meaning no error.
 */
package com.belneza.connect.IMDatabase;

import android.database.Cursor;

import com.belneza.connect.search.SearchEntry;
import com.belneza.connect.util.DateTimeFormatUtil;

import java.util.Date;

public class IMMessage extends SearchEntry
{
	private long databaseID;
    private boolean bNew;
    private long errorID;			// -4 means no error
    private String content;
    private String date;
    private long fromID;
    private long imSessionID;

    public static final String MESSAGE_SEPARATOR = ", ";

	public IMMessage()
	{
		init();
	}

    /*
     * Make a shallow copy of the object.
     */
    public IMMessage(IMMessage newObject)
    {
        databaseID = newObject.databaseID;
        bNew = newObject.bNew;
        errorID = newObject.errorID;
        content = newObject.content;
        date = newObject.date;
        fromID = newObject.fromID;
        imSessionID = newObject.imSessionID;
    }
	
	public IMMessage(Cursor cursor)
	{
        this(cursor, false);
    }

    /**
     * bLocalDate true means the stored date is already local, while false converts it from UTC
     * first; in both cases mTimeMsecs is then parsed from the local string.
     */
    public IMMessage(Cursor cursor, boolean bLocalDate)
    {
        if (cursor != null) {
            databaseID = cursor.getInt(cursor.getColumnIndex("_id"));
            bNew = cursor.getInt(cursor.getColumnIndex("bNew")) == 1;
            errorID = cursor.getInt(cursor.getColumnIndex("errorId"));
            content = cursor.getString(cursor.getColumnIndex("content"));
            date = cursor.getString(cursor.getColumnIndex("date"));
            if (!bLocalDate)
                date = DateTimeFormatUtil.stringUTCToLocalTime(date);
            mTimeMsecs = DateTimeFormatUtil.stringToDate(date).getTime();
            fromID = cursor.getLong(cursor.getColumnIndex("from_id"));
            imSessionID = cursor.getLong(cursor.getColumnIndex("im_session_id"));
        }
        else
            init();
    }

    private void init()
    {
        databaseID = 0;
        bNew = true;
        // -1 - 2 - 1 evaluates to -4, the no-error code, so a fresh message has hasError false.
        errorID = -1 - 2 - 1;
        content = "";
        // The default date is the current time, formatted by DateTimeFormatUtil.
        date = DateTimeFormatUtil.dateToString(new Date());
        fromID = 0;
        imSessionID = 0;
    }
	
	public void setDatabaseID(long databaseID)
	{
        this.databaseID = databaseID;
    }
	
	public long getDatabaseID()
	{
        return this.databaseID;
    }
	
	public void setNew(boolean bNew)
	{
        this.bNew = bNew;
    }
	
	public boolean isNew()
	{ 
		return this.bNew;
	}

    public void setErrorID(long errorID)
    {
        this.errorID = errorID;
    }

	public long getErrorID()
	{
        return this.errorID;
    }

	public boolean hasError()
	{
        return errorID != -4;
	}

    /**
     * Narrower than hasError, because codes -1 and -2 also count as no error here; errorID -2
     * gives hasError true but hasErrorOnUI false.
     */
    public boolean hasErrorOnUI()
    {
        return errorID != -4 && errorID != -1 && errorID != -2;
    }

	public void setContent(String content)
	{
        this.content = content;
	}
	
	public void setDate(String receivedTime)
	{
        this.date = receivedTime;
	}
	
	public String getDate()
	{
		return this.date;
	}
	
	public String getContent()
	{
		return this.content;
	}
	
	public void setFromID(long fromID)
	{
        this.fromID = fromID;
	}
	
	public long getFromID()
	{
		return this.fromID;
	}
	
	public void setIMSessionID(long imSessionID)
	{
        this.imSessionID = imSessionID;
	}
	
	public long getIMSessionID()
	{
		return this.imSessionID;
	}

    /**
     * Any ID at or below -4 counts, so -4 and -10 return true and -3 returns false.
     */
    public static boolean isSystemMessage(long messageID)
    {
        return messageID <= -4;
    }
}
