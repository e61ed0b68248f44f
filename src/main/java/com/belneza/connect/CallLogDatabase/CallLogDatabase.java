/*
 * Stores a call history in one SQLCipher-backed table and exposes it through a lazily created
 * singleton. Callers get it with getInstance, which binds an open helper to a service or activity
 * context. Each query or write then opens, or reuses, a cached reader or writer handle. Reads
 * return raw cursors, or lists of CallLogItem built row by row, newest id first. Every write runs
 * in its own transaction. It goes through SQLiteInstrumentation when the handle is a platform
 * SQLiteDatabase and through SQLCipher otherwise, and failures inside it are logged rather than
 * thrown.
 */
package com.belneza.connect.CallLogDatabase;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.provider.CallLog;

import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;
import com.belneza.connect.RADialer;
import com.belneza.connect.RegisterService;
import com.belneza.connect.dbcipher.SQLCipherOpenHelper;
import com.belneza.connect.jni.ax.AxLog;

import java.util.ArrayList;

import net.sqlcipher.database.SQLiteDatabase;

public class CallLogDatabase {

	public static final String DATABASE_NAME = "call_log_database.db";
	private static final int DATABASE_VERSION = 2;
	private static final String TABLE_CALL_LOG_NAME = "call_log_table";

	/**
	 * Ids come from AUTOINCREMENT and grow with each insert, so ordering by id descending lists
	 * the most recently added entries first.
	 */
	private static final String SORT_ID_DESC = BaseColumns._ID + " DESC";

	public static final String _ID = BaseColumns._ID;
	public static final String COL_CALL_LOG_NAME = "call_log_name";
	public static final String COL_CALL_LOG_NUMBER = "call_log_number";
	public static final String COL_CALL_LOG_CALL_TYPE = "call_log_call_type";
	public static final String COL_CALL_LOG_CALL_TYPE_EXTRA = "call_log_call_type_extra";
	public static final String COL_CALL_LOG_START_TIME = "call_log_start_time";
	public static final String COL_CALL_LOG_DURATION = "call_log_duration";
	public static final String COL_CALL_LOG_TITLE = "call_log_number_tyle_title";
	public static final String COL_CALL_IS_NEW = "call_log_is_new";
	public static final String COL_CALL_IS_LOCAL_CONTACT = "call_log_is_local_contact";

	/**
	 * Handles cached across calls; each open method reuses its handle while it is still open.
	 */
	private SQLiteDatabase dbReader = null;
	private SQLiteDatabase dbWriter = null;
	private static CallLogDatabase mInstance = null;
	private DatabaseHelper mOpenHelper;
	private Context mContext;

	/**
	 * Synchronized so concurrent first calls create one instance. updateInstance runs on every
	 * call, so a context that was unavailable earlier is picked up later.
	 */
	public static synchronized CallLogDatabase getInstance() {

		if (mInstance == null) {
			mInstance = new CallLogDatabase();
		}
		mInstance.updateInstance();
		return mInstance;
	}

	/**
	 * The context lookup runs only while mContext is null, preferring the registered service and
	 * falling back to the dialer instance. If both are null, mContext stays null and the next
	 * getInstance call repeats the lookup and builds a new helper.
	 */
	private void updateInstance() {
		if (mContext == null) {
			mContext = RegisterService.getService();
			if (mContext == null) {
				mContext = RADialer.getInstance();
			}
			mOpenHelper = new DatabaseHelper(mContext);
		}
	}

	/**
	 * Returns true when a reader handle is available; the first call, or one after the handle
	 * closed, asks the helper for a new one.
	 */
	private boolean openReadableDatabase() {
		if (dbReader != null && dbReader.isOpen()) {
			return true;
		}

		dbReader = mOpenHelper.getReadableDatabase();
		return !(dbReader == null);
	}

	private boolean openWritableDatabase() {
		if (dbWriter != null && dbWriter.isOpen()) {
			return true;
		}

		dbWriter = mOpenHelper.getWritableDatabase();
		// Unlike the reader check, this also rejects a handle that came back closed.
		return !(dbWriter == null || !dbWriter.isOpen());
	}

	public Cursor getAllCalLogs() {
		Cursor cursor = null;
		if (openReadableDatabase()) {
			cursor = dbReader.query(TABLE_CALL_LOG_NAME, null, null, null, null,
					null, SORT_ID_DESC);
		}
		return cursor;
	}

	/**
	 * Filters on a stored call type equal to CallLog.Calls.MISSED_TYPE, passed as a bound string
	 * argument, e.g. "3".
	 */
	public Cursor getAllMissedCalLogs() {
		Cursor cursor = null;
		if (openReadableDatabase()) {
			String where = COL_CALL_LOG_CALL_TYPE + " = ? ";
			String[] whereArgs = new String[]{Long
					.toString(CallLog.Calls.MISSED_TYPE)};
			cursor = dbReader.query(TABLE_CALL_LOG_NAME, null, where, whereArgs, null,
					null, SORT_ID_DESC);
		}
		return cursor;
	}

	/**
	 * Turns every row into a CallLogItem in cursor order and closes the cursor. Returns an empty
	 * list when there are no rows or the database could not be opened.
	 */
	public ArrayList<CallLogItem> getAllCalLogItems() {
		ArrayList<CallLogItem> calLogItems = new ArrayList<CallLogItem>();
		Cursor callLogCursor = this.getAllCalLogs();
		if (callLogCursor != null) {
			if (callLogCursor.moveToFirst()) {
				do {
					CallLogItem item = new CallLogItem(callLogCursor);
					calLogItems.add(item);
				} while (callLogCursor.moveToNext());
			}
			callLogCursor.close();
		}
		return calLogItems;
	}

	/**
	 * Same loop as getAllCalLogItems, run over the missed-call cursor.
	 */
	public ArrayList<CallLogItem> getAllMissedCalLogItems() {
		ArrayList<CallLogItem> missedCalLogItems = new ArrayList<CallLogItem>();
		Cursor callLogCursor = this.getAllMissedCalLogs();
		if (callLogCursor != null) {
			if (callLogCursor.moveToFirst()) {
				do {
					CallLogItem item = new CallLogItem(callLogCursor);
					missedCalLogItems.add(item);
				} while (callLogCursor.moveToNext());
			}
			callLogCursor.close();
		}
		return missedCalLogItems;
	}

	/**
	 * Returns null when the id matches no row or the database could not be opened; only the first
	 * matching row is read.
	 */
	public CallLogItem getCallLogItemById(long callLogId) {
		CallLogItem foundItem = null;

		if (this.openReadableDatabase()) {
			String where = BaseColumns._ID + " = ? ";
			String[] whereArgs = new String[]{Long.toString(callLogId)};

			Cursor cursor = dbReader.query(TABLE_CALL_LOG_NAME, null, where,
					whereArgs, null, null, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					foundItem = new CallLogItem(cursor);
				}
				cursor.close();
			}
		}

		return foundItem;
	}

	/**
	 * Counts rows whose new flag is above zero by fetching them all and reading the cursor's row
	 * count; setCallLogAllRead resets the flag to 0.
	 */
	public int getCountUnreadCallLog() {
		int nUnread = 0;
		if (this.openReadableDatabase()) {
			String where = COL_CALL_IS_NEW + " > 0 ";
			Cursor cursor = dbReader.query(TABLE_CALL_LOG_NAME, null, where,
					null, null, null, null);
			if (cursor != null) {
				nUnread = cursor.getCount();
				cursor.close();
			}
		}
		return nUnread;
	}

	public long addCallLog(
			String name,
			String number,
			String title,
			int callType,
			int extraCallType,
			long startTime,
			long duration,
			int isNew,
			boolean isLocalContact
	) {
		// Stays -1 when the writer cannot be opened or the insert throws; otherwise it holds
		// insert's result, the new row id.
		long newRowId = -1;
		if (openWritableDatabase()) {
			ContentValues values = new ContentValues();

			values.put(COL_CALL_LOG_NAME, name);
			values.put(COL_CALL_LOG_NUMBER, number);
			values.put(COL_CALL_LOG_TITLE, title);

			values.put(COL_CALL_LOG_CALL_TYPE, callType);
			values.put(COL_CALL_LOG_CALL_TYPE_EXTRA, extraCallType);

			values.put(COL_CALL_LOG_START_TIME, startTime);
			values.put(COL_CALL_LOG_DURATION, duration);
			values.put(COL_CALL_IS_NEW, isNew);
			// Stored as 1 or 0; CallLogItem treats only 1 as true.
			values.put(COL_CALL_IS_LOCAL_CONTACT, isLocalContact ? 1 : 0);

			// Without setTransactionSuccessful, endTransaction rolls back, so an exception leaves
			// the table unchanged.
			dbWriter.beginTransaction();
			try {
				if ((Object) dbWriter instanceof android.database.sqlite.SQLiteDatabase) {
					newRowId = SQLiteInstrumentation.insert((android.database.sqlite.SQLiteDatabase) (Object) dbWriter, TABLE_CALL_LOG_NAME,null,values);
				} else {
					newRowId = dbWriter.insert(TABLE_CALL_LOG_NAME, null, values);
				}
				dbWriter.setTransactionSuccessful();
			} catch (Exception ex) {
				AxLog.w("CallLogDatabase.addCallLog(): Failed. " + "Rolling back the transaction. ex=%s\n", ex
						.toString());
			} finally {
				// endTransaction is skipped when the handle has been closed in the meantime.
				if (dbWriter.isOpen()) {
					dbWriter.endTransaction();
				}
			}
		}
		return newRowId;
	}

	/**
	 * Rewrites the name, number and title of one row by id; call type, times and flags are
	 * untouched. Returns true only if at least one row changed, so an unknown id or a thrown
	 * exception gives false.
	 */
	public boolean updateCallLogById(long callLogId, String name, String number,
	                                 String title) {
		boolean bUpdated = false;
		int nUpdated = -1;

		if (openWritableDatabase()) {
			ContentValues values = new ContentValues();
			values.put(COL_CALL_LOG_NAME, name);
			values.put(COL_CALL_LOG_NUMBER, number);
			values.put(COL_CALL_LOG_TITLE, title);

			String where = BaseColumns._ID + " = ? ";
			String[] whereArgs = new String[]{Long.toString(callLogId)};
			dbWriter.beginTransaction();
			try {
				if ((Object) dbWriter instanceof android.database.sqlite.SQLiteDatabase) {
					nUpdated = SQLiteInstrumentation.update((android.database.sqlite.SQLiteDatabase) (Object) dbWriter, TABLE_CALL_LOG_NAME, values, where, whereArgs);
				} else {
					nUpdated = dbWriter.update(TABLE_CALL_LOG_NAME, values, where, whereArgs);
				}
				dbWriter.setTransactionSuccessful();
			} catch (Exception e) {
				AxLog.w("CallLogDatabase.updateCallLogById(): Failed. "
						+ "Rolling back the transaction. ex=%s\n", e);
			} finally {
				if (dbWriter.isOpen()) {
					dbWriter.endTransaction();
				}
				// nUpdated starts at -1, so this stays false when update threw before assigning
				// it.
				bUpdated = (nUpdated > 0);
			}

		}
		return bUpdated;
	}

	/**
	 * Applies the new name, title and local-contact flag to every row whose number equals the
	 * given string exactly, e.g. all past calls with one contact. The number itself is not
	 * changed.
	 */
	public boolean updateCallLogByNumber(String name,
	                                     String number, String title, boolean isLocalContact) {
		boolean bUpdated = false;
		int nUpdated = -1;

		if (openWritableDatabase()) {
			ContentValues values = new ContentValues();
			values.put(COL_CALL_LOG_NAME, name);
			values.put(COL_CALL_LOG_TITLE, title);
			values.put(COL_CALL_IS_LOCAL_CONTACT, isLocalContact ? 1 : 0);

			String where = COL_CALL_LOG_NUMBER + " = ? ";
			String[] whereArgs = new String[]{number};
			dbWriter.beginTransaction();
			try {
				if((Object) dbWriter instanceof android.database.sqlite.SQLiteDatabase){
					nUpdated = SQLiteInstrumentation.update((android.database.sqlite.SQLiteDatabase) (Object) dbWriter,
							TABLE_CALL_LOG_NAME, values, where, whereArgs);
				}else {
					nUpdated = dbWriter.update(TABLE_CALL_LOG_NAME, values, where, whereArgs);
				}
				dbWriter.setTransactionSuccessful();
			} catch (Exception e) {
				AxLog.w("CallLogDatabase.updateCallLogByNumber(): Failed. "
						+ "Rolling back the transaction. ex=%s\n", e);
			} finally {
				if (dbWriter.isOpen()) {
					dbWriter.endTransaction();
				}
				bUpdated = (nUpdated > 0);
			}

		}
		return bUpdated;
	}

	/**
	 * Clears the new flag on every row, with no filter. Returns false on an empty table because
	 * zero rows are updated.
	 */
	public boolean setCallLogAllRead() {
		boolean bUpdated = false;
		int nUpdated = -1;

		if (openWritableDatabase()) {
			ContentValues values = new ContentValues();
			values.put(COL_CALL_IS_NEW, 0);
			dbWriter.beginTransaction();
			try {
				if((Object) dbWriter instanceof android.database.sqlite.SQLiteDatabase){
					nUpdated = SQLiteInstrumentation.update((android.database.sqlite.SQLiteDatabase) (Object) dbWriter,
							TABLE_CALL_LOG_NAME, values, null, null);
				}else {
					nUpdated = dbWriter.update(TABLE_CALL_LOG_NAME, values, null, null);
				}
				dbWriter.setTransactionSuccessful();
			} catch (Exception e) {
				AxLog.w("CallLogDatabase.updateCallLogById(): Failed. "
						+ "Rolling back the transaction. ex=%s\n", e);
			} finally {
				if (dbWriter.isOpen()) {
					dbWriter.endTransaction();
				}
				bUpdated = (nUpdated > 0);
			}
		}
		return bUpdated;
	}

	/**
	 * Deletes all rows in one transaction. The table and database file remain, and ids continue
	 * from the AUTOINCREMENT counter.
	 */
	public void deleteDatabase() {
		if (openWritableDatabase()) {
			dbWriter.beginTransaction();
			AxLog.i("CallLogDatabase.deleteDatabase(): Deleting the table.\n");
			try {
				if((Object) dbWriter instanceof android.database.sqlite.SQLiteDatabase){
					SQLiteInstrumentation.delete((android.database.sqlite.SQLiteDatabase) (Object) dbWriter, TABLE_CALL_LOG_NAME, null, null);
				}else {
					dbWriter.delete(TABLE_CALL_LOG_NAME, null, null);
				}
				dbWriter.setTransactionSuccessful();
			} catch (Exception e) {
				AxLog.w("CallLogDatabase.deleteDatabase(): Failed. "
						+ "Rolling back the transaction. ex=%s\n", e);
			} finally {
				if (dbWriter.isOpen()) {
					dbWriter.endTransaction();
				}
			}
		}
	}

	public void deleteCallLogInIdList(ArrayList<Long> idList) {
		if (openWritableDatabase()) {
			dbWriter.beginTransaction();
			int nSize = idList.size();
			String sWhere = "";
			String sIdList = "";
			// Joins the ids with ", " and no trailing separator, e.g. [4, 9, 12] gives the clause
			// _id IN (4, 9, 12). The ids are inlined as numbers, so no bind arguments are passed.
			for (int i = 0; i < nSize; ++i) {
				if (i >= nSize - 1) {
					sIdList += String.valueOf(idList.get(i));
				} else {
					sIdList += String.valueOf(idList.get(i)) + ", ";
				}
			}
			sWhere = BaseColumns._ID + " IN (" + sIdList + ") ";

			AxLog.w("CallLogDatabase.deleteCallLogInIdList(): listId=%s\n",
					sIdList);

			try {
				if((Object) dbWriter instanceof android.database.sqlite.SQLiteDatabase){
					SQLiteInstrumentation.delete((android.database.sqlite.SQLiteDatabase) (Object) dbWriter, TABLE_CALL_LOG_NAME, sWhere,
							null);
				}else {
					dbWriter.delete(TABLE_CALL_LOG_NAME, sWhere, null);
				}
				dbWriter.setTransactionSuccessful();
			} catch (Exception e) {
				AxLog.w("CallLogDatabase.deleteCallLogInIdList(): Failed. "
						+ "Rolling back the transaction. ex=%s\n", e);
			} finally {
				if (dbWriter.isOpen()) {
					dbWriter.endTransaction();
				}
			}
		}
	}

	public void closeDatabase() {

	}

	/**
	 * Owns the version 2 schema. onCreate builds the complete current table, and onUpgrade alters
	 * an older file.
	 */
	private class DatabaseHelper extends SQLCipherOpenHelper {

		public DatabaseHelper(Context context)
		{
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db)
		{
			// Both branches run the same four statements; this one routes them through
			// SQLiteInstrumentation when the handle is a platform database.
			if ((Object) db instanceof android.database.sqlite.SQLiteDatabase) {
				android.database.sqlite.SQLiteDatabase androidDb = (android.database.sqlite.SQLiteDatabase) (Object) db;
				SQLiteInstrumentation.execSQL(androidDb,"CREATE TABLE " + TABLE_CALL_LOG_NAME
						+ " (" + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT"
						+ ", " + COL_CALL_LOG_NAME + " TEXT"
						+ ", " + COL_CALL_LOG_NUMBER + " TEXT"
						+ ", " + COL_CALL_LOG_TITLE + " TEXT"
						+ ", " + COL_CALL_LOG_CALL_TYPE + " INTEGER"
						+ ", " + COL_CALL_LOG_CALL_TYPE_EXTRA + " INTEGER"
						+ ", " + COL_CALL_LOG_START_TIME + " INTEGER"
						+ ", " + COL_CALL_LOG_DURATION + " INTEGER"
						+ ", " + COL_CALL_IS_NEW + " INTEGER"
						+ ", " + COL_CALL_IS_LOCAL_CONTACT + " INTEGER"
						+ ")");

				// Replaces android_metadata with a table holding the single locale row en_US.
				SQLiteInstrumentation.execSQL(androidDb,"DROP TABLE IF EXISTS android_metadata");

				SQLiteInstrumentation.execSQL(androidDb,"CREATE TABLE android_metadata (locale TEXT DEFAULT 'en_US')");

				SQLiteInstrumentation.execSQL(androidDb,"INSERT INTO android_metadata VALUES ('en_US')");
			} else {
				db.execSQL("CREATE TABLE " + TABLE_CALL_LOG_NAME
						+ " (" + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT"
						+ ", " + COL_CALL_LOG_NAME + " TEXT"
						+ ", " + COL_CALL_LOG_NUMBER + " TEXT"
						+ ", " + COL_CALL_LOG_TITLE + " TEXT"
						+ ", " + COL_CALL_LOG_CALL_TYPE + " INTEGER"
						+ ", " + COL_CALL_LOG_CALL_TYPE_EXTRA + " INTEGER"
						+ ", " + COL_CALL_LOG_START_TIME + " INTEGER"
						+ ", " + COL_CALL_LOG_DURATION + " INTEGER"
						+ ", " + COL_CALL_IS_NEW + " INTEGER"
						+ ", " + COL_CALL_IS_LOCAL_CONTACT + " INTEGER"
						+ ")");

				db.execSQL("DROP TABLE IF EXISTS android_metadata");

				db.execSQL("CREATE TABLE android_metadata (locale TEXT DEFAULT 'en_US')");

				db.execSQL("INSERT INTO android_metadata VALUES ('en_US')");
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			// Any upgrade adds only the local-contact column; rows that already exist get NULL in
			// it.
			if (newVersion > oldVersion)
			{
				if ((Object) db instanceof android.database.sqlite.SQLiteDatabase) {
					SQLiteInstrumentation.execSQL((android.database.sqlite.SQLiteDatabase) (Object) db, "ALTER TABLE " + TABLE_CALL_LOG_NAME
							+ " ADD COLUMN " + COL_CALL_IS_LOCAL_CONTACT + " INTEGER");
				} else {
					db.execSQL("ALTER TABLE " + TABLE_CALL_LOG_NAME
							+ " ADD COLUMN " + COL_CALL_IS_LOCAL_CONTACT + " INTEGER");
				}
			}
		}

	} // class DatabaseHelper
}
