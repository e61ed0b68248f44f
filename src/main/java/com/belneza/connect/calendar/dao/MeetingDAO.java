/*
 * Stores calendar meetings in a single table of a SQLCipher database and reads them back, either
 * as MeetingEvent values or as MeetingCursor wrappers that the caller walks and closes. onStart
 * creates the open helper and starts a background thread that opens the database. Each data method
 * first checks mOperational and then calls openWritableDatabase, which opens the database on the
 * calling thread if the background open has not yet set mDb. Queries use EVENT_PROJECTION, and
 * getCurrentMeeting reads its columns by position. After onStop, calls log and return -1, null or
 * nothing.
 */
package com.belneza.connect.calendar.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.CursorWrapper;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;
import com.belneza.connect.calendar.CalendarUtils;
import com.belneza.connect.dbcipher.SQLCipherOpenHelper;
import com.belneza.connect.jni.ax.AxLog;
import com.belneza.connect.manager.AppPermissionManager;

import java.util.Calendar;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

public class MeetingDAO {
    private static final String TAG = "MeetingDAO";
    /**
     * Changing this number makes the helper run onUpgrade or onDowngrade on existing installs, and
     * both drop and recreate the table, so every stored meeting is lost.
     */
    private static final int DB_CURRENT_VERSION = 12;
    private static final String DB_NAME = "conf_meeting.db";

    private static final String TABLE_MEETING  = "ConfMeeting";
    private static final String COLUMN_MEETING_ID = "_id";
    private static final String COLUMN_EVENT_ID = "event_id"; // Event Id in the calendar DB

    private static final String COLUMN_MEETING_TITLE = "title";
    private static final String COLUMN_MEETING_ALL_DAY = "allDay";
    private static final String COLUMN_MEETING_START_TIME = "begin";
    private static final String COLUMN_MEETING_END_TIME = "end";
    private static final String COLUMN_MEETING_LOCATION = "eventLocation";
    private static final String COLUMN_MEETING_STATUS = "eventStatus";

    private static final String COLUMN_MEETING_VOIP_URL = "voip_url";
    private static final String COLUMN_MEETING_DESCRIPTION = "description";

    /**
     * The column order here is a contract: MeetingCursor.getCurrentMeeting reads index 0 as _id
     * through index 9 as description, so reordering or inserting a column here shifts every field
     * it builds.
     */
    private static final String[] EVENT_PROJECTION = new String[] {
            COLUMN_MEETING_ID,
            COLUMN_EVENT_ID,
            COLUMN_MEETING_TITLE,
            COLUMN_MEETING_ALL_DAY,
            COLUMN_MEETING_START_TIME,
            COLUMN_MEETING_END_TIME,
            COLUMN_MEETING_LOCATION,
            COLUMN_MEETING_STATUS,
            COLUMN_MEETING_VOIP_URL,
            COLUMN_MEETING_DESCRIPTION
    };

    /**
     * True between onStart and onStop. It is written under the DAO's monitor in onStart, onStop
     * and StartupTask, but the data methods read it without taking that lock.
     */
    private boolean mOperational;
    private MeetingOpenHelper mOpenHelper;
    /**
     * Volatile because the StartupTask thread, openWritableDatabase and onStop each assign it, and
     * the assignments must be seen on the other threads.
     */
    private volatile SQLiteDatabase mDb;

    /**
     * Has only getters, and outside this class it is created only through getCurrentMeeting, so
     * each instance mirrors one row as it was when read.
     */
    public static final class MeetingEvent {
        private long mId;
        private long mEventId;
        private String mTitle;
        private boolean mIsAllDay;
        private long mStartTime;
        private long mEndTime;
        private String mLocation;
        private long mStatus;
        private String mVoipUrl;
        private String mDescription;

        private MeetingEvent(long id, long eventId, String title, boolean isAllDay, long startTime,
                           long endTime, String location, long status, String voipUrl, String description) {
            mId = id;
            mEventId = eventId;
            mTitle = title;
            mIsAllDay = isAllDay;
            mStartTime = startTime;
            mEndTime = endTime;
            mLocation = location;
            mStatus = status;
            mVoipUrl = voipUrl;
            mDescription = description;
        }

        public long getId() {
            return mId;
        }

        public long getEventId() {
            return mEventId;
        }

        public String getTitle() {
            return mTitle;
        }

        public boolean isOriginalAllDay() {
            return mIsAllDay;
        }

        public long getStartTime() {
            return mStartTime;
        }

        public long getEndTime() {
            return mEndTime;
        }

        public String getLocation() {
            return mLocation;
        }

        public long getStatus() {
            return mStatus;
        }

        public String getVoipUrl() {
            return mVoipUrl;
        }

        public String getDescription() {
            return mDescription;
        }

        /**
         * Gets the event's start time to show
         * @return Formatted start time as a string
         */
        public String getFormattedTime()
        {
            // Uses the device's default time zone, so a start time of 9:05 local time gives
            // "09:05", and 21:30 gives "21:30" on the 24-hour clock.
            Calendar c = Calendar.getInstance();

            c.setTimeInMillis(mStartTime);
            int hours = c.get(Calendar.HOUR_OF_DAY);
            int minutes = c.get(Calendar.MINUTE);

            return String.format("%02d:%02d", hours, minutes);
        }

        @Override
        public String toString() {
            // Omits end time, status and description, and prints the start as hours and minutes
            // only, without the date.
            return String.format("Meeting[id= %d, eid= %d, title= %s, time= %s, loc= %s, voipUrl= %s",
                    mId, mEventId, mTitle, getFormattedTime(), mLocation, mVoipUrl);
        }
    }

    /**
     * Wraps a query cursor, so the caller decides where it is positioned, must move it onto a row
     * before calling getMeeting, and must close it.
     */
    public static final class MeetingCursor extends CursorWrapper {
        MeetingCursor(android.database.Cursor c) {
            super(c);
        }

        // Returns the current meeting or null if not available
        public MeetingEvent getMeeting() {
            return getCurrentMeeting(this);
        }

        /**
         * Reads columns by position, so the cursor must come from a query using EVENT_PROJECTION
         * and sit on a valid row. A null or closed cursor yields null. allDay is true only for a
         * stored 1, so 0 or any other value becomes false.
         */
        static MeetingEvent getCurrentMeeting(android.database.Cursor c) {
            if (c == null || c.isClosed()) return null;

            long id = c.getLong(0);
            long eventId = c.getLong(1);
            String title = c.getString(2);
            boolean isAllDay = c.getInt(3) == 1;
            long startTime = c.getLong(4);
            long endTime = c.getLong(5);
            String location = c.getString(6);
            long status = c.getLong(7);
            String voipUrl = c.getString(8);
            String description = c.getString(9);

            return new MeetingEvent(id, eventId, title, isAllDay, startTime, endTime, location, status,
                    voipUrl, description);
        }
    }

    /**
     * Parcelable so attendees can be passed in Bundles or Intents. writeToParcel and the Parcel
     * constructor must handle the fields in the same order and with the same types.
     */
    public static final class MeetingAttendee implements Parcelable {
        private long mEventId;
        private int mRole;
        private String mName;
        private String mEmail;
        private String mPhone;
        private String mOrganizer;
        private int mStatus;

        public MeetingAttendee (long eventId, int role, String name, String email, String phone,
                                String organizer, int status) {
            mEventId = eventId;
            mRole = role;
            mName = name;
            mEmail = email;
            mPhone = phone;
            mOrganizer = organizer;
            mStatus = status;
        }

        public long getEventId() {
            return mEventId;
        }

        public int getRole() {
            return mRole;
        }

        public String getName() {
            return mName;
        }

        public String getEmail() {
            return mEmail;
        }

        public String getPhone() {
            return mPhone;
        }

        public String toString() {
            return getName();
        }

        public String getOrganizer() {
            return mOrganizer;
        }

        public int getStatus() {
            return mStatus;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Order must match the reads in MeetingAttendee(Parcel): long, int, four strings, int.
            // If one side is changed without the other, every later field is read wrongly.
            dest.writeLong(mEventId);
            dest.writeInt(mRole);
            dest.writeString(mName);
            dest.writeString(mEmail);
            dest.writeString(mPhone);
            dest.writeString(mOrganizer);
            dest.writeInt(mStatus);
        }

        public static final Parcelable.Creator<MeetingAttendee> CREATOR
                = new Parcelable.Creator<MeetingAttendee>() {
            public MeetingAttendee createFromParcel(Parcel in) {
                return new MeetingAttendee(in);
            }

            public MeetingAttendee[] newArray(int size) {
                return new MeetingAttendee[size];
            }
        };

        public MeetingAttendee(Parcel in) {
            mEventId = in.readLong();
            mRole = in.readInt();
            mName = in.readString();
            mEmail = in.readString();
            mPhone = in.readString();
            mOrganizer = in.readString();
            mStatus = in.readInt();
        }
    }

    /**
     * Calling it again while running does nothing. The helper must be assigned before the thread
     * is built, because StartupTask copies mOpenHelper in its field initializer when it is
     * constructed.
     */
    public synchronized void onStart(Context c) {
        if (!mOperational) {
            mOpenHelper = new MeetingOpenHelper(c);

            Thread startTask = new StartupTask();
            // Returns without waiting for the open, so data calls made right after onStart may
            // open the database themselves through openWritableDatabase.
            startTask.start();

            mOperational = true;
        }
    }

    public synchronized void onStop() {
        if (mOperational) {
            // Clearing mDb makes the next openWritableDatabase after a later onStart ask the new
            // helper rather than reuse a handle from the closed one.
            mOpenHelper.close();
            mDb = null;
            mOperational = false;
        }
    }

    /**
     * Returns the new row id, or -1 when the DAO is stopped, the database cannot be opened, insert
     * reports failure or an exception is thrown, so callers need to check only for a negative
     * value.
     */
    public long insertMeeting (long eventId, String title, boolean isAllDay, long startTime, long endTime,
                               String location, long status, String voipUrl, String description) {
        long result = -1;

        if (!mOperational) {
            Log.e(TAG, "insertMeeting() - DAO unoperational");
            return result;
        }

        if (openWritableDatabase()) {
            ContentValues values = new ContentValues();

            values.put(COLUMN_EVENT_ID, eventId);
            values.put(COLUMN_MEETING_TITLE, title);
            values.put(COLUMN_MEETING_ALL_DAY, isAllDay);
            values.put(COLUMN_MEETING_START_TIME, startTime);
            values.put(COLUMN_MEETING_END_TIME, endTime);
            values.put(COLUMN_MEETING_LOCATION, location);
            values.put(COLUMN_MEETING_STATUS, status);
            values.put(COLUMN_MEETING_VOIP_URL, voipUrl);
            values.put(COLUMN_MEETING_DESCRIPTION, description);

            try {
                // SQLiteDatabase.insert reports failure by returning -1 instead of throwing, which
                // is why the result is checked as well as the catch.
                result = mDb.insert(TABLE_MEETING, null, values);
                if (result < 0) {
                    Log.e(TAG, "insertMeeting() - Failed to insert meeting title= " + title
                            + ", startTime= " + startTime);
                }

            } catch (Exception e) {
                Log.e(TAG, "insertMeeting() - Error= " + e);
            }
        }

        return result;
    }

    /**
     * Deletes by the table's own _id, not by the calendar event id. Any row count other than 1,
     * including 0 for an unknown id, is only logged at debug level.
     */
    public void removeMeeting(long id) {

        if (!mOperational) {
            Log.e(TAG, "removeMeeting() - DAO unoperational");
            return;
        }

        if (openWritableDatabase()) {

            try {
                String whereClause = COLUMN_MEETING_ID + " = ?";
                String[] whereArgs = {String.valueOf(id)};

                int rows = mDb.delete(TABLE_MEETING, whereClause, whereArgs);
                if (rows != 1) {
                    Log.d(TAG, "removeMeeting() - Failed to delete meeting id= " + id);
                }

            } catch (Exception e) {
                Log.e(TAG, "removeMeeting() - Error= " + e);
            }

        }
    }

    private boolean openWritableDatabase() {
        boolean opened = true;

        // Reuses mDb while it is open. Otherwise it opens the database on the calling thread,
        // which can create or migrate the table on the first call.
        if ((mDb == null) || (!mDb.isOpen())) {
            mDb = mOpenHelper.getWritableDatabase();

            if ((mDb == null) || (!mDb.isOpen())) {
                opened = false;
            }
        }

        return opened;
    }

    public void clearMeetings() {
        if (!mOperational) {
            Log.e(TAG, "clearMeetings() - DAO unoperational");
            return;
        }

        if (openWritableDatabase()) {
            try {
                // A null where clause deletes every row, and the returned count is logged.
                int rows = mDb.delete(TABLE_MEETING, null, null);
                Log.d(TAG, "clearMeetings() - remove " + rows + " meetings");

            } catch (Exception e) {
                Log.e(TAG, "clearMeetings() - Error= " + e);
            }

        }
    }

    /**
     * Retrieve all meetings ending from the beginning of today on
     * @return MeetingCursor
     */
    public MeetingCursor retrieveMeetings() {
        MeetingCursor cursor = null;

        if (!mOperational) {
            AxLog.e("MeetingDAO.retrieveMeetings(): DAO unoperational.\n");
            return null;
        }

        // A missing calendar read permission returns null, the same value as a failure, so callers
        // cannot tell the two apart.
        if (!AppPermissionManager.getCurrentInstance().isReadCalendarPermissionAllowed()) {
            return cursor;
        }

        if (openWritableDatabase()) {
            // Locks on the database object, as findMeetingsByText and findUpcomingMeetings do, so
            // these three queries do not overlap on one handle.
            synchronized (mDb) {
                try {
                    // The filter uses the start of today, not the current time. At 15:00 a meeting
                    // that ended at 10:00 today is still returned, but one that ended yesterday at
                    // 23:00 is not.
                    long datestart = CalendarUtils.getTimeForBeginningOfDay(System.currentTimeMillis());
                    String whereClause = COLUMN_MEETING_END_TIME + " >= ?";
                    String[] whereArgs = {String.valueOf(datestart)};
                    String sortBy = COLUMN_MEETING_START_TIME + " ASC";

                    // The cursor is not closed here. Ownership passes to the caller through the
                    // returned MeetingCursor.
                    Cursor result = mDb.query(TABLE_MEETING, EVENT_PROJECTION, whereClause, whereArgs,
                            null, null, sortBy);
                    cursor = new MeetingCursor(result);

                } catch (Exception e) {
                    Log.e(TAG, "retrieveMeetings() - Error= " + e);
                }
            }
        }

        return cursor;
    }

    /**
     * Retrieve a meeting by id given
     * @param id Meeting Id (auto-incremented ID)
     * @return MeetingEvent or Null if not found
     */
    public MeetingEvent findMeetingById(long id) {
        MeetingEvent event = null;

        if (!mOperational) {
            AxLog.e("MeetingDAO.findMeetingById(): DAO unoperational. meetingId=%d\n", id);
        } else {
            // A writable handle is used for reads too, so all methods share the one mDb.
            if (openWritableDatabase()) {
                try {
                    String whereClause = COLUMN_MEETING_ID + " = ?";
                    String[] whereArgs = {String.valueOf(id)};

                    // _id is the primary key, so at most one row can match and only the first is
                    // read.
                    Cursor cursor = mDb.query(TABLE_MEETING, EVENT_PROJECTION, whereClause, whereArgs, null,
                            null, null);

                    if (cursor.moveToFirst()) {
                        event = MeetingCursor.getCurrentMeeting(cursor);
                    }

                    // Closed here because only the built MeetingEvent leaves the method, and
                    // getCurrentMeeting copies every value out first.
                    cursor.close();

                } catch (Exception e) {
                    Log.e(TAG, "findMeetingById() - Error= " + e);
                }
            }
        }

        return event;
    }

    /**
     * Retrieve a meeting by event id given (Event Id from calendar DB)
     * @param eventId Event Id (Calendar event id)
     * @return MeetingEvent or Null if not found
     */
    public MeetingEvent findMeetingByEventId(long eventId) {
        MeetingEvent event = null;

        if (!mOperational) {
            AxLog.e("MeetingDAO.findMeetingById(): DAO unoperational. eventId=%d\n", eventId);
        } else {
            if (openWritableDatabase()) {
                try {
                    String whereClause = COLUMN_EVENT_ID + " = ?";
                    String[] whereArgs = {String.valueOf(eventId)};

                    // event_id is not declared unique and the query has no sort, so if several
                    // rows share an event id, the row returned is whichever SQLite yields first.
                    Cursor cursor = mDb.query(TABLE_MEETING, EVENT_PROJECTION, whereClause, whereArgs, null,
                            null, null);

                    if (cursor.moveToFirst()) {
                        event = MeetingCursor.getCurrentMeeting(cursor);
                    }

                    cursor.close();

                } catch (Exception e) {
                    Log.e(TAG, "findMeetingByEventId() - Error= " + e);
                }
            }
        }

        return event;
    }

    /**
     * Retrieve the VoIP URL of a meeting by id given
     * @param id Meeting Id (auto-incremented ID)
     * @return VoIP URL or Null if not found
     */
    public String findMeetingVoipUrlById(long id) {
        String voipUrl = null;

        if (!mOperational) {
            AxLog.e("MeetingDAO.findMeetingVoipUrlById(): DAO unoperational. meetingId=%d\n", id);
        } else {
            if (openWritableDatabase()) {
                try {
                    String whereClause = COLUMN_MEETING_ID + " = ?";
                    String[] whereArgs = {String.valueOf(id)};
                    // Only the VoIP column is projected, so it is at index 0. A stored NULL and a
                    // missing row both return null.
                    String projection[] = {COLUMN_MEETING_VOIP_URL};

                    Cursor cursor = mDb.query(TABLE_MEETING, projection, whereClause, whereArgs, null,
                            null, null);

                    if (cursor.moveToFirst()) {
                        voipUrl = cursor.getString(0);
                    }

                    cursor.close();

                } catch (Exception e) {
                    Log.e(TAG, "findMeetingVoipUrlById() - Error= " + e);
                }
            }
        }

        return voipUrl;
    }

    public MeetingCursor findMeetingsByText(String searchTxt) {
        MeetingCursor cursor = null;

        if (!mOperational) {
            AxLog.e("MeetingDAO.findMeetingsByText(): DAO unoperational. searchText='%s'\n", searchTxt);
        } else {
            // Null or empty text falls back to retrieveMeetings, so it picks up that method's
            // permission check, date filter and start-time order.
            if (TextUtils.isEmpty(searchTxt)) {
                cursor = retrieveMeetings();

            } else if (openWritableDatabase()) {
                synchronized (mDb) {
                    try {
                        // Matches the text anywhere in the title or the location. Unlike
                        // retrieveMeetings, there is no date filter and no ordering.
                        String whereClause = COLUMN_MEETING_TITLE + " LIKE ? OR " + COLUMN_MEETING_LOCATION + " LIKE ?";
                        // The text goes in as bound arguments, but the LIKE wildcards % and _
                        // inside it still act as patterns. For example, "room" matches "Board
                        // Room", since SQLite's LIKE ignores ASCII case.
                        String[] whereArgs = {"%" + searchTxt + "%", "%" + searchTxt + "%"};

                        Cursor result = mDb.query(TABLE_MEETING, EVENT_PROJECTION, whereClause, whereArgs,
                                null, null, null);
                        cursor = new MeetingCursor(result);

                    } catch (Exception e) {
                        Log.e(TAG, "findMeetingsByText() - Error= " + e);
                    }
                }
            }
        }

        return cursor;
    }

    /**
     * Retrieve meetings that have not ended yet and start before the end of today
     * @return MeetingCursor
     */
    public MeetingCursor findUpcomingMeetings() {
        MeetingCursor cursor = null;

        if (!mOperational) {
            AxLog.e("MeetingDAO.findUpcomingMeetingsByText(): DAO unoperational. \n");
        } else {
            if (openWritableDatabase()) {
                synchronized (mDb) {
                    try {
                        long now = System.currentTimeMillis();
                        // Despite its name, datestart holds the end of today and is used as the
                        // upper bound on the start time.
                        long datestart = CalendarUtils.getTimeForEndingOfDay(now);


                        // Keeps meetings still running or starting later today. At 14:00, a
                        // 13:30–14:30 meeting is kept, while a 09:00–10:00 meeting and one
                        // tomorrow at 09:00 are dropped.
                        String whereClause = COLUMN_MEETING_END_TIME + " >= ? AND " + COLUMN_MEETING_START_TIME + " <= ?";
                        String[] whereArgs = { String.valueOf(now), String.valueOf(datestart) };
                        String sortBy = COLUMN_MEETING_START_TIME + " ASC";

                        Cursor result = mDb.query(TABLE_MEETING, EVENT_PROJECTION, whereClause, whereArgs,
                                null, null, sortBy);

                        cursor = new MeetingCursor(result);

                    } catch (Exception e) {
                        Log.e(TAG, "findUpcomingMeetings() - Error= " + e);
                    }
                }
            }
        }

        return cursor;
    }

    /**
     * Only opens the database in the background. mDb is assigned when the open finishes, unless
     * the DAO was stopped or restarted in the meantime.
     */
    private class StartupTask extends Thread {
        /**
         * Captured when onStart builds the task, so run can later tell whether the DAO still uses
         * the same helper.
         */
        private final MeetingOpenHelper mHelper = mOpenHelper;

        public StartupTask() {
        }

        @Override
        public void run() {
            // The possibly slow open happens outside the lock, so onStart and onStop are not
            // blocked while the database is created or migrated.
            SQLiteDatabase db = mHelper.getWritableDatabase();
            // Holds the same monitor as onStart and onStop, so the check and the assignment cannot
            // interleave with a stop or a restart.
            synchronized (MeetingDAO.this) {
                if (mOperational && mOpenHelper == mHelper) {
                    mDb = db;
                }
            }
        }
    }

    private static class MeetingOpenHelper extends SQLCipherOpenHelper {

        public MeetingOpenHelper(Context c) {
            // The null cursor factory means the library's default cursor type is used.
            super(c, DB_NAME, null, DB_CURRENT_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // AUTOINCREMENT keeps _id values from being reused after rows are deleted. event_id,
            // title, begin and end are NOT NULL, so inserting a null title fails and insertMeeting
            // returns -1.
            String sql ="CREATE TABLE " + TABLE_MEETING + "(" +
                    COLUMN_MEETING_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    COLUMN_EVENT_ID + " INTEGER NOT NULL, " +
                    COLUMN_MEETING_TITLE + " TEXT NOT NULL, " +
                    COLUMN_MEETING_ALL_DAY + " BOOLEAN DEFAULT false, " +
                    COLUMN_MEETING_START_TIME + " INTEGER NOT NULL, " +
                    COLUMN_MEETING_END_TIME + " INTEGER NOT NULL, " +
                    COLUMN_MEETING_LOCATION + " TEXT, " +
                    COLUMN_MEETING_STATUS + " INTEGER, " +
                    COLUMN_MEETING_VOIP_URL + " TEXT, " +
                    COLUMN_MEETING_DESCRIPTION + " TEXT);";

            // The Object cast lets the SQLCipher database be tested against the framework
            // SQLiteDatabase type. If it is one, the SQL goes through the New Relic
            // instrumentation helper; otherwise it is executed directly.
            if(!((Object) db instanceof android.database.sqlite.SQLiteDatabase)){
                db.execSQL(sql);
            }else{
                SQLiteInstrumentation.execSQL((android.database.sqlite.SQLiteDatabase) (Object) db, sql);
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Any version change drops the table and recreates it through onCreate, so stored
            // meetings are discarded rather than migrated.
            if(!((Object) db instanceof android.database.sqlite.SQLiteDatabase)){
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_MEETING);
            }else{
                SQLiteInstrumentation.execSQL((android.database.sqlite.SQLiteDatabase) (Object) db,
                        "DROP TABLE IF EXISTS " + TABLE_MEETING);
            }
            onCreate(db);
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // A downgrade is handled the same way as an upgrade, by dropping and recreating the
            // table, so opening the file with an older version does not fail.
            if(!((Object) db instanceof android.database.sqlite.SQLiteDatabase)){
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_MEETING);
            }else{
                SQLiteInstrumentation.execSQL((android.database.sqlite.SQLiteDatabase) (Object) db,
                        "DROP TABLE IF EXISTS " + TABLE_MEETING);
            }
            onCreate(db);
        }
    }
}
