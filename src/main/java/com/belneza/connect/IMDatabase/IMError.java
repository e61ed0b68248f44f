/*
 * Holds one error row, a database ID and a reason text, built empty or read from the current row's
 * _id and reason columns of a cursor.
 */
package com.belneza.connect.IMDatabase;

import android.database.Cursor;

public class IMError
{
    private long databaseID;
    private String reason;

    public IMError()
    {
        init();
    }

    /**
     * A null cursor falls back to init, giving ID 0 and an empty reason.
     */
    public IMError(Cursor cursor)
    {
        if (cursor != null) {
            databaseID = cursor.getLong(cursor.getColumnIndex("_id"));
            reason = cursor.getString(cursor.getColumnIndex("reason"));
        }
        else
            init();
    }

    private void init()
    {
        this.databaseID = 0;
        this.reason = "";
    }
	
	public long getDatabaseID() {
        return databaseID;
    }
	
	public void setDatabaseID(long databaseID) {
        this.databaseID = databaseID;
    }

    public String getReason()
    {
        return this.reason;
    }

    public void setReason(String reason)
    {
        this.reason = reason;
    }
}
