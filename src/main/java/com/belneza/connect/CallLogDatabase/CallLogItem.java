/*
 * Holds one call-log row copied out of a cursor at its current position, as built by
 * CallLogDatabase's list and lookup methods. Setters change only this in-memory copy; nothing here
 * writes back to the table.
 */
package com.belneza.connect.CallLogDatabase;

import android.database.Cursor;

import com.belneza.connect.search.SearchEntry;

public class CallLogItem extends SearchEntry {

	private long mId;
	private String mName;
	private String mNumber;
	private String mTitle;
	private int mCallType;
	private int mCallTypeExtra;
	private int mDuration;
	private boolean mIsLocalContact;

	/**
	 * Looks columns up by name, so the column order in the query does not matter. The start time
	 * goes into the inherited field mTimeMsecs, and the new flag is not read. Any local-contact
	 * value other than 1, including NULL read as 0, gives false.
	 */
	public CallLogItem(Cursor cursor) {
		mId = cursor.getInt(cursor.getColumnIndex(CallLogDatabase._ID));
		mName = cursor.getString(cursor.getColumnIndex(CallLogDatabase.COL_CALL_LOG_NAME));
		mNumber = cursor.getString(cursor.getColumnIndex(CallLogDatabase.COL_CALL_LOG_NUMBER));
		mTitle = cursor.getString(cursor.getColumnIndex(CallLogDatabase.COL_CALL_LOG_TITLE));
		mCallType = cursor.getInt(cursor.getColumnIndex(CallLogDatabase.COL_CALL_LOG_CALL_TYPE));
		mCallTypeExtra = cursor.getInt(cursor.getColumnIndex(CallLogDatabase.COL_CALL_LOG_CALL_TYPE_EXTRA));
		mTimeMsecs = cursor.getLong(cursor.getColumnIndex(CallLogDatabase.COL_CALL_LOG_START_TIME));
		mDuration = cursor.getInt(cursor.getColumnIndex(CallLogDatabase.COL_CALL_LOG_DURATION));
		mIsLocalContact = (cursor.getInt(cursor.getColumnIndex(CallLogDatabase.COL_CALL_IS_LOCAL_CONTACT)) == 1);
	}

	public long getId() {
		return mId;
	}

	public void setId(long mId) {
		this.mId = mId;
	}

	public String getName() {
		return mName;
	}

	public void setName(String mName) {
		this.mName = mName;
	}

	public String getNumber() {
		return mNumber;
	}

	public void setNumber(String mNumber) {
		this.mNumber = mNumber;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String mTitle) {
		this.mTitle = mTitle;
	}

	public int getCallType() {
		return mCallType;
	}

	public void setCallType(int mCallType) {
		this.mCallType = mCallType;
	}

	public int getCallTypeExtra() {
		return mCallTypeExtra;
	}

	public void setCallTypeExtra(int mCallTypeExtra) {
		this.mCallTypeExtra = mCallTypeExtra;
	}

	public int getDuration() {
		return mDuration;
	}

	public void setDuration(int mDuration) {
		this.mDuration = mDuration;
	}

	public boolean isLocalContact() {
		return mIsLocalContact;
	}

	public void setLocalContact(boolean isLocalContact) {
		this.mIsLocalContact = isLocalContact;
	}

}
