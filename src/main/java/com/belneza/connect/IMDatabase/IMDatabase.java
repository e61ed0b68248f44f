/*
 * Stores instant-message sessions, their participants, their messages and their error reasons in
 * four tables of a SQLCipher database, reached through one lazily created instance. Most methods
 * first open a cached reader or writer handle through the nested open helper, and they give back
 * null, -1, an empty list or nothing when that fails. A session counts as active when ses_state is
 * 3, 1 or 0, and lookup for reuse, history cleanup and inactive deletion all depend on that set.
 * Participant and message rows point to their session through im_session_id, and a message's
 * from_id is -3 when the local user sent it. The errorId value -4 marks messages that the unsent
 * queries skip. History cleanup can run on a worker thread and then posts a change notice to the
 * UI engine on the main thread.
 */
package com.belneza.connect.IMDatabase;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.belneza.connect.AppVersion;
import com.belneza.connect.PresenceUIEngine;
import com.belneza.connect.RADialer;
import com.belneza.connect.RADialerUIEngine;
import com.belneza.connect.RegisterService;
import com.belneza.connect.contact.util.PhoneNumberUtils;
import com.belneza.connect.dbcipher.SQLCipherOpenHelper;
import com.belneza.connect.jni.ax.AxDevice;
import com.belneza.connect.jni.ax.AxLog;
import com.belneza.connect.jni.configmgr.configMgr;
import com.belneza.connect.jni.configmgr.configParams;
import com.belneza.connect.jni.peEngine.PeApiBuddy;
import com.belneza.connect.jni.peEngine.PeApiIMSession;
import com.belneza.connect.jni.peEngine.PeIMMessage;
import com.belneza.connect.ui.PeUIBuddy;
import com.belneza.connect.util.DateTimeFormatUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

public class IMDatabase {
    /**
     * The helper opens this file under this name, and DATABASE_VERSION is the version it compares
     * against. Any change to the version makes onUpgrade drop every table and build the tables
     * again empty.
     */
    private static final String DATABASE_NAME = "im_database.db";
    private static final int DATABASE_VERSION = 2;

    /**
     * These index names are declared public, but the onCreate below never creates an index under
     * either name.
     */
    public static final String INDEX_PARTICIPANT_CONTACT_ID = "part_contact_index";
    public static final String INDEX_PARTICIPANT_PHONE_NUMBER = "part_phone_index";
    //Table name.
    private static final String TABLE_IMSESSION_NAME = "im_session_table";
    /**
     * There are four tables: sessions, participants, messages and error reasons. Participants and
     * messages link to a session's _id through im_session_id, and messages link to an error row
     * only by the number stored in errorId.
     */
    private static final String TABLE_PARTICIPANT_NAME = "im_participant_table";
    private static final String TABLE_RAIMMESSAGE_NAME = "im_raim_message_table";
    private static final String TABLE_IMERROR_NAME = "im_error_table";

    /**
     * These column names are shared across the tables. _id and date appear in more than one table,
     * so raw SQL in this class qualifies them with the table name when it joins tables.
     */
    public static final String _ID = "_id";
    public static final String DATE = "date";
    public static final String IMSESSION_SES_STATE = "ses_state";
    public static final String IMSESSION_SUBJECT = "subject";
    public static final String IMSESSION_UIID = "uiid";
    public static final String IMSESSION_LAST_KNOWN_UIID = "last_known_uiid";
    public static final String IMSESSION_BCONFERENCE = "bConference";
    /**
     * The *_DEFAULT_VALUE flags match the BOOLEAN DEFAULT clauses in onCreate. The queries in this
     * class do not read these flags.
     */
    public static final boolean IMSESSION_BCONFERENCE_DEFAULT_VALUE = false;
    public static final String IMSESSION_BJOINABLE = "bJoinable";
    public static final boolean IMSESSION_BJOINABLE_DEFAULT_VALUE = false;
    public static final String IMSESSION_BMODERATOR = "bModerator";
    public static final boolean IMSESSION_BMODERATOR_DEFAULT_VALUE = false;
    public static final String IMSESSION_CONFERENCE_URI = "conference_uri";
    public static final String PARTICIPANT_CONTACT_ID = "contact_id";
    public static final String PARTICIPANT_DISPLAY_NAME = "display_name";
    public static final String PARTICIPANT_URI = "uri";
    public static final String PARTICIPANT_STATUS = "status";
    public static final String PARTICIPANT_PHONE_NUMBER = "phone_number";
    public static final String IM_SESSION_ID = "im_session_id";
    public static final String IMMESSAGE_CONTENT = "content";
    public static final String IMMESSAGE_FROM_ID = "from_id";
    public static final String IMMESSAGE_ERROR_ID = "errorId";
    public static final String IMMESSAGE_BNEW = "bNew";
    public static final boolean IMMESSAGE_BNEW_DEFAULT_VALUE = true;
    public static final String IMERROR_REASON = "reason";

    /**
     * Participant status is written as the text String.valueOf(status), so it is "true" or
     * "false". getParticipantsBySessionDBID matches against that same text.
     */
    public static final boolean PARTICIPANT_ACTIVE_STATUS = true;
    public static final boolean PARTICIPANT_INACTIVE_STATUS = false;
    public static final boolean PARTICIPANT_ACTIVE_DEFAULT_VALUE = true;

    /**
     * The single shared instance. It is created on the first getInstance call and kept for the
     * life of the process.
     */
    protected static IMDatabase mInstance = null;

    /**
     * The method is synchronized, so two threads calling it at the same time cannot build two
     * instances. The helper inside is bound to whatever RegisterService.getService() returns at
     * that first call.
     */
    public static synchronized IMDatabase getInstance(){
        if(mInstance == null){
            mInstance = new IMDatabase();
        }

        return mInstance;
    }

    /**
     * Reads the version through the registered service's device object. When the service or its
     * device is missing, it builds a new AxDevice from the RADialer application. It returns null
     * only when neither the service nor the application instance is available.
     */
    protected AppVersion getAppVersion() {
        AppVersion appVersion = null;
        RegisterService registerService = RegisterService.getService();
        AxDevice axDevice = registerService != null ? registerService.getAxDevice() : null;
        if (null == axDevice) {
            final RADialer app = RADialer.getInstance();
            if (app == null) {
                return appVersion;
            }

            axDevice = new AxDevice(app);
        }

        return AppVersion.parse(axDevice.getAppVersion());
    }

    /**
     * One helper per instance. It owns the database file, and its get*Database calls create or
     * upgrade the schema on first open.
     */
    private DatabaseHelper mOpenHelper;

    /**
     * These handles are cached and reused across calls. They are reopened only when they are null
     * or have been closed. ClearHistoryThread uses these same fields.
     */
    private SQLiteDatabase dbReader = null;
    private SQLiteDatabase dbWriter = null;

    /**
     * The null check always passes here, because the field starts as null in a new instance.
     */
    private IMDatabase() {
        if (mOpenHelper == null) {
            mOpenHelper = new DatabaseHelper(RegisterService.getService());
        }
    }

    /**
     * Returns true when dbReader can be used. A handle that is already open is kept, so repeated
     * queries do not reopen the file. Callers must check the result before they touch dbReader.
     */
    private boolean openReadableDatabase() {
        if(dbReader == null || !dbReader.isOpen()) {
            dbReader = mOpenHelper.getReadableDatabase();

            if(dbReader == null) {
                return false;
            }
        }

        return true;
    }

    /**
     * The writable counterpart of openReadableDatabase. It uses the same caching rule, and the
     * result is stored in dbWriter.
     */
    private boolean openWritableDatabase() {
        if(dbWriter == null || !dbWriter.isOpen()) {
            dbWriter = mOpenHelper.getWritableDatabase();

            if(dbWriter == null) {
                return false;
            }
        }

        return true;
    }

    /**
     * The body is empty, so calls to this method leave both cached handles open.
     */
    public void closeDatabase() {
    }

    /**
     * Both sort orders use the stored date text. Messages are sorted oldest first, so
     * getLastMessage can take the newest one with moveToLast. Session lists are sorted newest
     * first.
     */
    private static final String DATE_SORT_ORDER_ASC = "date ASC";
    private static final String IMSESSION_SORT_ORDER = "date DESC";
    /**
     * These are the ses_state values that count as active, kept as strings so they can be bound as
     * selection arguments. Every active or inactive filter in this class expands this array into
     * one "?" per value.
     */
    private static final String[] IMSESSION_ACTIVE_VALUE_ARRAY =
            new String[] {String.valueOf(3),
                    String.valueOf(1), String.valueOf(0)};

    /**
     * Runs cleanUpHistory off the caller's thread. The flag is passed through unchanged and
     * decides whether the cut-off moves back to midnight.
     */
    private class ClearHistoryThread extends Thread {
        boolean isClearFromCurrentTime;

        private ClearHistoryThread(boolean isClearFromCurrentTime) {
            this.isClearFromCurrentTime = isClearFromCurrentTime;
        }

        @Override
        public void run() {
            cleanUpHistory(isClearFromCurrentTime);
        }
    }

    /**
     * The plain join keeps only sessions that have at least one message row. Group By then folds
     * each session's messages into one row, and MAX picks that session's newest message date.
     */
    public Cursor getAllIMSessions() {
        if(!openReadableDatabase()) {
            return null;
        }

        // Sessions sorted by the date of their latest message, newest first
        String sqlGetAllSortedSessions = "Select im_session_table._id,im_session_table.date,ses_state,subject,uiid," +
                "last_known_uiid,bModerator,conference_uri,bConference,bJoinable " +
                " ," + " CASE WHEN im_raim_message_table.date IS NOT NULL" +
                " THEN MAX(im_raim_message_table.date) " +
                " ELSE " + "im_session_table.date";
        sqlGetAllSortedSessions += " END AS LastMessageDate";
        sqlGetAllSortedSessions += " From im_session_table join im_raim_message_table";
        sqlGetAllSortedSessions += " On im_raim_message_table.im_session_id = im_session_table._id";
        sqlGetAllSortedSessions += " Group By im_session_table._id";
        sqlGetAllSortedSessions += " Order By LastMessageDate DESC";

        // The caller owns the returned cursor and must close it. The result is null only when the
        // database cannot be opened.
        return dbReader.rawQuery(sqlGetAllSortedSessions, null);
    }

    /**
     * The selection expands to "ses_state = ? OR ses_state = ? OR ses_state = ?", bound to 3, 1
     * and 0. So a session is returned when its state matches any one of the active values.
     */
    public Cursor getActiveIMSessions() {
        if(!openReadableDatabase()) {
            return null;
        }

        int len = IMSESSION_ACTIVE_VALUE_ARRAY.length;
        StringBuilder querySQL = new StringBuilder();
        for(int index = 0; index < len; index++){
            if(index > 0) {
                querySQL.append(" OR ");
            }

            querySQL.append(IMSESSION_SES_STATE)
                    .append(" = ?")
                    .append(" ");
        }

        return dbReader.query(TABLE_IMSESSION_NAME, null, querySQL.toString(), IMSESSION_ACTIVE_VALUE_ARRAY, null,
                null, IMSESSION_SORT_ORDER);
    }

    /**
     * This is the complement of getActiveIMSessions. Each value is joined with AND and "!=", so a
     * state of 5, for example, passes all three tests and the session is treated as inactive.
     * Sessions are ordered by their own date, newest first.
     */
    public Cursor getInactiveIMSessions() {
        if(!openReadableDatabase()) {
            return null;
        }

        int len = IMSESSION_ACTIVE_VALUE_ARRAY.length;

        StringBuilder sb = new StringBuilder();
        for(int index = 0; index < len; index++){
            if(index > 0){
                sb.append(" AND ");
            }

            sb.append(IMSESSION_SES_STATE)
                    .append(" != ?")
                    .append(" ");
        }

        return dbReader.query(TABLE_IMSESSION_NAME, null, sb.toString(), IMSESSION_ACTIVE_VALUE_ARRAY, null, null,
                IMSESSION_SORT_ORDER);
    }

    /**
     * Looks up one session by its primary key. It returns null when no row matches or when the
     * database cannot be opened. The cursor is closed before the method returns.
     */
    public IMSession getIMSessionByDBID(long dbID){
        if(!openReadableDatabase()){
            return null;
        }

        IMSession imSession = null;

        String selection = _ID + " = ? ";
        String[] selectionArgs = new String[]{Long.toString(dbID)};

        Cursor c = dbReader.query(TABLE_IMSESSION_NAME,
                null,
                selection,
                selectionArgs,
                null,
                null,
                null);
        if(c != null) {
            if(c.moveToFirst()){
                imSession = new IMSession(c);
            }

            c.close();
        }

        return imSession;
    }

    /**
     * Looks up by the uiid column. An empty or null id returns null before the database is
     * touched. When more than one row shares a uiid, the first row the query returns is used.
     */
    public IMSession getIMSessionBySessionID(String id){
        if(TextUtils.isEmpty(id)){
            return null;
        }

        if(!openReadableDatabase()) {
            return null;
        }
        IMSession imSession = null;

        String selection = IMSESSION_UIID + " = ?";
        String[] selectionArgs = new String[]{id};

        Cursor c = dbReader.query(TABLE_IMSESSION_NAME,
                null,
                selection,
                selectionArgs,
                null,
                null,
                null);
        if(c != null) {
            if(c.moveToFirst()){
                imSession = new IMSession(c);
            }

            c.close();
        }

        return imSession;
    }


    /**
     * Looks up by the exact conference URI. There is no COLLATE clause here, so the comparison is
     * case-sensitive, unlike the participant URI lookups.
     */
    public IMSession getIMSessionByConferenceURI(String conferenceURI){
        if(!openReadableDatabase()){
            return null;
        }

        IMSession imSession = null;

        String selection = IMSESSION_CONFERENCE_URI + " = ? ";
        String[] selectionArg = new String[]{conferenceURI};

        Cursor c = dbReader.query(TABLE_IMSESSION_NAME,
                null,
                selection,
                selectionArg,
                null,
                null,
                null);
        if(c != null) {
            if(c.moveToFirst()){
                imSession = new IMSession(c);
            }

            c.close();
        }

        return imSession;
    }

    //for p2p conversation only
    public IMSession getOneToOneSessionByParticipantUri(String participantPresenceId){
        // The query cross-joins the participant rows with the sessions that contain this URI
        // (case-insensitive) and with the non-conference session ids. Each session's row count is
        // its participant rows times its matching rows. For example, a session holding only this
        // URI gives 1 × 1 = 1 and is kept, while a session with two participants gives 2 and is
        // dropped.
        if(!openReadableDatabase()){
            return null;
        }

        IMSession session = null;

        String sql = "SELECT " + IM_SESSION_ID + " FROM "
                + TABLE_PARTICIPANT_NAME + " , " + "("
                + "SELECT " + IM_SESSION_ID + " AS id FROM "
                + TABLE_PARTICIPANT_NAME + " WHERE " + PARTICIPANT_URI
                + " = ? COLLATE NOCASE) , " + "( SELECT "
                + _ID
                + " AS oneToOneId FROM " + TABLE_IMSESSION_NAME
                + " WHERE " + IMSESSION_BCONFERENCE + " = 0 ) "
                + "WHERE " + IM_SESSION_ID + " = id AND " + IM_SESSION_ID
                + " = oneToOneId " + "GROUP BY " + IM_SESSION_ID + " HAVING count(" + IM_SESSION_ID + ") = 1";

        String[] selectionArgs = new String[]{participantPresenceId};
        Cursor c = dbReader.rawQuery(sql, selectionArgs);
        if(c == null) {
            return null;
        }

        // Only the first qualifying session id is used. The full row is then reloaded through
        // getIMSessionByDBID.
        if(c.moveToFirst()){
            long id = c.getLong(c.getColumnIndex(IM_SESSION_ID));
            session = getIMSessionByDBID(id);
        }

        c.close();

        return session;
    }

    /**
     * An empty list skips every query. A null list then goes to getActiveIMSession, which returns
     * null. Calling this with a null participants list throws at size().
     */
    public IMSession getActiveIMSessionByBuddies(List<PeApiBuddy> participants){
        int count = participants.size();
        List<String> list = null;
        if(count > 0){
            if(!openReadableDatabase()) {
                return null;
            }

            // sessions with exactly these participants (matched by uri)
            StringBuilder sqlStringBuffer = new StringBuilder();
            sqlStringBuffer.append("Select " + IM_SESSION_ID);
            sqlStringBuffer.append(" from " + TABLE_PARTICIPANT_NAME + " , ");
            sqlStringBuffer.append("( Select " + IM_SESSION_ID + " as id from " + TABLE_PARTICIPANT_NAME);
            // The subquery keeps sessions that have exactly count participant rows, whether those
            // rows are active or inactive. The count is put straight into the SQL text because it
            // is an int.
            sqlStringBuffer.append(" group by " + IM_SESSION_ID + " having count(" + IM_SESSION_ID + ")= " + count + " ) ");
            sqlStringBuffer.append("where " + IM_SESSION_ID + " = id and (");
            for (int index = 0; index < count; index++) {
                if(index > 0){
                    sqlStringBuffer.append(" or ");
                }

                sqlStringBuffer.append(PARTICIPANT_URI + " = ? ");
            }

            // The outer HAVING again requires count rows whose URI matched one of the arguments.
            // For two buddies, a session is kept only when both of its two participant rows match.
            // URIs are compared here without NOCASE, so case must match.
            sqlStringBuffer.append(" ) group by " + IM_SESSION_ID + " having count(" + IM_SESSION_ID + ")= " + count);

            // The arguments line up with the "uri = ?" placeholders in list order, one for each
            // buddy.
            String[] selectionArgs = new String[count];
            for(int index = 0; index < count; index++){
                PeApiBuddy buddy = participants.get(index);
                selectionArgs[index] = buddy.getUri();
            }

            Cursor c = dbReader.rawQuery(sqlStringBuffer.toString(), selectionArgs);
            if(c != null) {
                if(c.moveToFirst()) {
                    list = new ArrayList<String>();

                    do {
                        list.add(c.getString(c.getColumnIndex(IM_SESSION_ID)));
                    } while (c.moveToNext());
                }

                c.close();
            }
        }

        // The candidate session ids are passed on to getActiveIMSession, which keeps only the one
        // whose state is active.
        return getActiveIMSession(list);
    }

    /**
     * Picks one active session from a set of session ids. The result is null when the list is null
     * or empty, when no candidate is active, or when the database cannot be opened.
     */
    private IMSession getActiveIMSession(List<String> conferences){
        IMSession session = null;

        if(conferences == null || conferences.size() == 0){
            return session;
        }

        int IMConferenceLen = IMSESSION_ACTIVE_VALUE_ARRAY.length;
        int conferenceLen = conferences.size();//conferences passed in

        StringBuilder sb = new StringBuilder();

        sb.append(" SELECT * FROM ");
        sb.append(TABLE_IMSESSION_NAME);
        sb.append(" WHERE ");

        sb.append(" ( ");
        for(int confCount = 0; confCount < conferenceLen; confCount++){
            if(confCount > 0) {
                sb.append(" OR ");
            }

            sb.append(_ID);
            sb.append(" = ?");
            sb.append(" ");
        }
        sb.append(" ) ");

        sb.append(" AND ");

        sb.append(" ( ");
        for(int index = 0; index < IMConferenceLen; index++){
            if(index > 0) {
                sb.append(" OR ");
            }

            sb.append(IMSESSION_SES_STATE);
            sb.append(" = ?");
            sb.append(" ");
        }
        sb.append(" ) ");

        // Arguments bind in the order of the placeholders: the session ids first, then the active
        // states. For example, ids ["4","9"] give ["4","9","3","1","0"] for "( _id = ? OR _id = ?
        // ) AND ( ses_state = ? OR ses_state = ? OR ses_state = ? )".
        int len = conferenceLen + IMConferenceLen;
        String[] arg = new String[len];
        for(int count = 0; count < conferenceLen; count++){
            arg[count] =  conferences.get(count);
        }

        for(int count = conferenceLen; count < len; count++){
            arg[count] = IMSESSION_ACTIVE_VALUE_ARRAY[count-conferenceLen];
        }

        if (!openReadableDatabase()) {
            return null;
        }

        // There is no ORDER BY, so when several candidates are active, the row returned is
        // whichever SQLite yields first.
        Cursor c = dbReader.rawQuery(sb.toString(), arg);
        if(c != null) {
            if(c.moveToFirst()){
                session = new IMSession(c);
            }

            c.close();
        }

        return session;
    }

    //Copies a session with its active participants and messages into a new terminated session
    public long cloneIMSession(IMSession imSession){
        // The old database id is read before the copy is made. The participants and messages are
        // then read from the old session and written under the new id.
        long oldConversation = imSession.getDatabaseID();
        IMSession newIMSession = new IMSession(imSession);
        // The uiid becomes the text "-1" and the state becomes 5. State 5 is outside the active
        // set, so the clone is always stored as an inactive, non-conference session.
        newIMSession.setUiID(IM_SESSION_TERMINATED_ID + "");
        newIMSession.setConference(false);
        newIMSession.setSesState(5);
        // Only participants whose status is "true" are copied. addNewIMSession then marks each
        // copied one active.
        List<Participant> participants = getParticipantsBySessionDBID(oldConversation);
        long newConversationID = addNewIMSession(newIMSession, participants);
        // Messages are read with their content, oldest first, and inserted in that same order.
        // Each copy keeps its date, sender, error id and unread flag.
        List<IMMessage> oldMessages = getAllIMConversationsBySessionDBID(oldConversation, true);
        for(IMMessage oldMessage : oldMessages){
            addMessageBySessionDBID(newConversationID, oldMessage);
        }
        return newConversationID;
    }

    /**
     * A session counts as a conference whenever it has a conference URI, even an empty one. Only
     * the non-conference, single-participant case tries to reuse an existing 1:1 session.
     */
    public long addIMSession(PeApiIMSession session, boolean isAddMessage){
        boolean isConf = (session.getConfUri() != null);
        List<PeApiBuddy> participants = session.getParticipants();
        IMSession savedSession = null;
        long sessionDBID;
        if(participants != null && participants.size() == 1 && isConf == false){ //current is not conference, and the session is p2p
            PeApiBuddy otherParticipant = participants.get(0);
            long phoneId = otherParticipant.getContactId();
            if (phoneId > 0) {
                // Before the lookup, every participant row in any session with this contact id
                // gets the buddy's current URI and display name. This lets the contact-id lookup
                // and later URI matches agree.
                updateParticipantUriByContactId(phoneId, otherParticipant.getUri(), otherParticipant.getDisplayName());
                savedSession = getOneToOneSessionByParticipantContactId(phoneId);
            }

            // The lookup by URI is the fallback. It runs when the contact id is not positive or
            // when no 1:1 session was found for that contact.
            if (savedSession == null) {
                final String participantPresenceId = otherParticipant.getUri();
                savedSession = getOneToOneSessionByParticipantUri(participantPresenceId);
            }
            String sessionID = session.getSessionID();

            //if a p2p session exists, reuse and update it
            if(savedSession != null){
                sessionDBID = savedSession.getDatabaseID();
                savedSession.setSesState(session.getState());
                savedSession.setUiID(sessionID);
                savedSession.setConferenceUri(session.getConfUri());
                savedSession.setConference(false);
                // savedSession was found through bConference = 0. updateIMSession never clears
                // that flag, so the stored row stays non-conference even though the object is set
                // to false here.
                updateIMSession(savedSession);

                if(isAddMessage) {
                    addMessageBySessionDBID(sessionDBID, session.getMessage());
                }
            }else{
                // When no 1:1 session exists, a new one is created with isP2P true. The single
                // buddy is then added as an active participant.
                sessionDBID = addNewIMSession(session, isAddMessage, true);
            }

        }else {
            sessionDBID = addNewIMSession(session, isAddMessage, false);
        }
        return sessionDBID;
    }

    /**
     * Inserts the session row first, then the participants, then the optional first message. The
     * insert's id is returned, and it is -1 when the writer cannot open or the insert fails.
     */
    public long addNewIMSession(PeApiIMSession session, boolean isAddMessage, boolean isP2P) {
        long sessionDBID = -1;
        // Create a new row of values to insert.
        ContentValues values = new ContentValues();
        // Assign values for each row.

        values.put(DATE, DateTimeFormatUtil.dateToString(new Date()));
        values.put(IMSESSION_SES_STATE, session.getState());
        values.put(IMSESSION_UIID, session.getSessionID());
        values.put(IMSESSION_SUBJECT, session.getSubject());
        values.put(IMSESSION_CONFERENCE_URI, session.getConfUri());
        boolean isConf = false;
        // bConference is the inverse of isP2P. It does not depend on the session's conference URI.
        if(!isP2P) {
            isConf = true;
        }
        values.put(IMSESSION_BCONFERENCE, isConf);
        values.put(IMSESSION_BJOINABLE, session.isJoinable());

        if (openWritableDatabase()) {
            sessionDBID = dbWriter.insert(TABLE_IMSESSION_NAME, null, values);

            List<PeApiBuddy> participants = session.getParticipants();
            if (participants != null) {
                int size = participants.size();
                // Only the 1:1 case adds its buddy as active. In the other path, each buddy is
                // written through updateParticipantStatusBySessionDBID with status false, so group
                // participants start out inactive.
                if(size == 1 && isP2P){
                    PeUIBuddy peUIBuddy = PeUIBuddy.initWithPeApiBuddy(participants.get(0));
                    addParticipantBySessionDBID(sessionDBID, peUIBuddy);
                }else {
                    for (int i = 0; i < size; i++) {
                        PeApiBuddy buddy = participants.get(i);
                        PeUIBuddy peUIBuddy = PeUIBuddy.initWithPeApiBuddy(buddy);
                        updateParticipantStatusBySessionDBID(sessionDBID, peUIBuddy, false);
                    }
                }
            }

            // The first message is stored under the new id. addMessageBySessionDBID ignores a null
            // message or null text.
            if (isAddMessage) {
                addMessageBySessionDBID(sessionDBID, session.getMessage());
            }
        }
        return sessionDBID;
    }

    /**
     * Copies an existing session row and its given participants into a new session. The caller's
     * date, uiid and flags are used exactly as stored.
     */
    public long addNewIMSession(IMSession imSession, List<Participant> participants) {
        long sessionDBID = -1;
        // Create a new row of values to insert.
        ContentValues values = new ContentValues();
        // Assign values for each row.

        values.put(DATE, imSession.getDate());
        values.put(IMSESSION_SES_STATE, imSession.getSesState());
        values.put(IMSESSION_UIID, imSession.getUiID());
        values.put(IMSESSION_SUBJECT, imSession.getSubject());
        values.put(IMSESSION_CONFERENCE_URI, imSession.getConferenceUri());
        values.put(IMSESSION_BCONFERENCE, imSession.isConference());
        values.put(IMSESSION_BJOINABLE, imSession.isJoinable());

        if (openWritableDatabase()) {
            sessionDBID = dbWriter.insert(TABLE_IMSESSION_NAME, null, values);

            // The participants list must not be null. Each Participant object passed in is changed
            // to active status before it is added.
            int size = participants.size();
            Participant participant = new Participant();
            for (int i = 0; i < size; i++) {
                participant = participants.get(i);
                participant.setStatus(true);
                addParticipantBySessionDBID(sessionDBID, participant);
            }
        }

        return sessionDBID;
    }

    /**
     * Deletes a single message row by its id. The session and participant rows are not changed.
     */
    public void deleteIMMessage(long dbID) {
        if (!openWritableDatabase()) {
            return;
        }

        String selection = _ID + " = ? ";
        String[] selectionArgs = new String[]{String.valueOf(dbID)};

        dbWriter.delete(TABLE_RAIMMESSAGE_NAME,
                selection,
                selectionArgs);
    }

    /**
     * The participants, messages and session row are removed in one transaction. The transaction
     * is marked successful only when the session row itself was deleted. For an unknown id, the
     * child deletes are rolled back at endTransaction.
     */
    public void deleteIMSession(long sessionDBID) {
        if (!openWritableDatabase()) {
            return;
        }

        dbWriter.beginTransaction();
        int count = 0;

        String selection = IM_SESSION_ID + " = ? ";
        String[] selectionArgs = new String[]{String.valueOf(sessionDBID)};

        count = dbWriter.delete(TABLE_PARTICIPANT_NAME, selection, selectionArgs);

        selection = IM_SESSION_ID + " = ? ";
        selectionArgs = new String[]{String.valueOf(sessionDBID)};

        count = dbWriter.delete(TABLE_RAIMMESSAGE_NAME, selection, selectionArgs);

        selection = _ID + " = ? ";
        selectionArgs = new String[]{String.valueOf(sessionDBID)};

        count = dbWriter.delete(TABLE_IMSESSION_NAME, selection, selectionArgs);

        if(count > 0){
            try{
                dbWriter.setTransactionSuccessful();
            }catch (Exception ex){
                AxLog.w("IMDatabase.deleteIMSession(): Failed. Rolling back the transaction. ex=%s\n", ex);
            }
        }

        dbWriter.endTransaction();
    }

    /**
     * Unlike deleteIMSession, this always commits the participant and message deletes. The session
     * row is removed only when its state is not active.
     */
    public void deleteHistoryIMSessionByDBID(long sessionDBID) {
        if (!openWritableDatabase()) {
            return;
        }
        dbWriter.beginTransaction();

        String selection = IM_SESSION_ID + " = ? ";
        String[] selectionArgs = new String[]{Long.toString(sessionDBID)};

        dbWriter.delete(TABLE_PARTICIPANT_NAME,
                selection,
                selectionArgs);

        selection = IM_SESSION_ID + " = ? ";
        selectionArgs = new String[]{Long.toString(sessionDBID)};

        dbWriter.delete(TABLE_RAIMMESSAGE_NAME,
                selection,
                selectionArgs);

        // The selection grows to "_id = ?  AND ses_state != ?  AND ses_state != ?  AND ses_state
        // != ? ". Slot 0 holds the session id and slots 1 to 3 hold the active states.
        int len = IMSESSION_ACTIVE_VALUE_ARRAY.length;
        selection = _ID + " = ? ";
        selectionArgs = new String[len + 1];

        selectionArgs[0] = Long.toString(sessionDBID);

        for(int count = 0; count < len; count++){
            selection = selection + " AND " + IMSESSION_SES_STATE + " != ? ";
            selectionArgs[count + 1] = IMSESSION_ACTIVE_VALUE_ARRAY[count];
        }

        dbWriter.delete(TABLE_IMSESSION_NAME, selection, selectionArgs);

        try{
            dbWriter.setTransactionSuccessful();
        }catch (Exception ex){
            AxLog.w("IMDatabase.deleteHistoryIMSessionByDBID(): Failed. Rolling back the transaction. ex=%s\n", ex);
        }finally {
            dbWriter.endTransaction();
        }
    }

    /**
     * Clears every inactive session in one transaction. For each one it deletes the messages and
     * participants, and then it deletes all the inactive session rows with a single statement.
     */
    public void deleteAllInactiveIMSessions(){
        Cursor c = getInactiveIMSessions();
        if(c == null){
            return;
        }
        else if(c.getCount() == 0){
            c.close();
            return;
        }

        // The cursor is known to be non-empty here, so moveToFirst positions it on a row and the
        // do-while processes that row first.
        c.moveToFirst();
        if(!openWritableDatabase()) {
            c.close();
            return;
        }

        dbWriter.beginTransaction();

        // The id is read as a string because it is bound straight back as a selection argument.
        do{
            int id = c.getColumnIndex(_ID);
            String sessionID = c.getString(id);

            String selection = IM_SESSION_ID + " = ? ";
            String[] selectionArgs = new String[]{sessionID};

            dbWriter.delete(TABLE_RAIMMESSAGE_NAME, selection, selectionArgs);

            selection = IM_SESSION_ID + " = ? ";
            selectionArgs = new String[]{sessionID};

            dbWriter.delete(TABLE_PARTICIPANT_NAME, selection, selectionArgs);
        }while(c.moveToNext());

        int len = IMSESSION_ACTIVE_VALUE_ARRAY.length;
        StringBuilder sb = new StringBuilder();
        for(int index = 0; index < len; index++){
            if(index > 0){
                sb.append(" AND ");
            }

            sb.append(IMSESSION_SES_STATE)
                    .append(" != ?")
                    .append(" ");
        }

        String selection = sb.toString();
        String[] selectionArgs = IMSESSION_ACTIVE_VALUE_ARRAY;

        // This reuses the same "ses_state != ?" filter that built the cursor, so it deletes the
        // sessions whose children were just removed. It shares the cursor's array of argument
        // values.
        dbWriter.delete(TABLE_IMSESSION_NAME, selection, selectionArgs);

        try{
            dbWriter.setTransactionSuccessful();
        }catch (Exception ex){
            AxLog.w("IMDatabase.deleteAllHistoryIMSessions(): Failed. Rolling back the transaction. ex=%s\n", ex);
        }finally {
            // The finally block ends the transaction only when one is still open, and it always
            // closes the cursor.
            if(dbWriter.inTransaction()){
                dbWriter.endTransaction();
            }

            c.close();
        }
    }

    /**
     * Deletes inactive sessions older than the configured IM history period.
     *
     * @param isClearFromCurrentTime if false, the cut-off date is moved back to midnight of that day
     */
    public void cleanUpHistory(boolean isClearFromCurrentTime){
        // The history period comes from configuration, and -1 means it was never set, so it falls
        // back to 6, which keeps everything. After the switch, the UI is notified in every case,
        // including 6 and unknown values.
        int type = (int)configMgr.getIntValue(configMgr.RAConfigGroupPeEngine, configParams.RA_I_IM_HISTORY);
        if(type == -1){ //not set: keep all history IM
            type = 6;
        }

        // The calendar starts at the current time. The cases below move it back.
        Calendar calendar = Calendar.getInstance();
        switch (type){
            case 0: //delete all inactive sessions
                deleteAllInactiveIMSessions();
                break;
            // The cases have no break until case 1, so each one falls through and adds its days to
            // the ones below it. For example, case 3 applies -23, then -6, then -1, which is 30
            // days back, and case 5 totals 275+60+23+6+1 = 365.
            case 5: //365 days
                calendar.add(Calendar.DATE, -275);
            case 4: //90 days
                calendar.add(Calendar.DATE, -60);
            case 3: //30 days
                calendar.add(Calendar.DATE, -23);
            case 2: //7 days
                calendar.add(Calendar.DATE, -6);
            case 1: //1 day
                calendar.add(Calendar.DATE, -1);

                // With the flag false, the cut-off moves to 00:00:00.000 of the day reached above.
                // Everything before that midnight becomes eligible for deletion.
                if(!isClearFromCurrentTime){
                    calendar.set(Calendar.HOUR_OF_DAY, 0);
                    calendar.set(Calendar.MINUTE, 0);
                    calendar.set(Calendar.SECOND, 0);
                    calendar.set(Calendar.MILLISECOND, 0);
                }
                Date date = calendar.getTime();
                deleteInactiveSessionsBeforeDate(date);
                break;
            case 6: //keep all history IM
                break;
            default:
                AxLog.e("IMDatabase.cleanUpHistory(): Unrecognized value! deleteHistoryValue=%d\n", type);
                break;
        }

        // Notify the UI that the data is changed
        notifyPeUiEngine(4, -1);
    }

    /**
     * The Runnable is posted to the main looper, so the UI engine is called on the main thread
     * even when this runs in ClearHistoryThread. Nothing happens when no UI engine exists when the
     * Runnable runs.
     */
    private void notifyPeUiEngine(final int type, final long id) {
        new Handler(Looper.getMainLooper()).post(new Runnable(){
            @Override
            public void run() {
                RADialerUIEngine uiEngine = getUiEngine();
                if (uiEngine != null) {
                    uiEngine.getPeUIEngine().notifyIMDataChanged(type, id);
                }
            }
        });
    }

    /**
     * Returns at once. The deletions and the UI notice happen later on the new thread.
     */
    public void clearHistoryAsync(boolean isClearFromCurrentTime){
        ClearHistoryThread clearHistoryThread = new ClearHistoryThread(isClearFromCurrentTime);
        clearHistoryThread.start();
    }

    /**
     * Writes every session field except bConference and last_known_uiid back to the row with the
     * object's database id. bModerator is written here, although neither addNewIMSession inserts
     * it.
     */
    public void updateIMSession(IMSession imSession) {
        // Create a new row of values to insert.
        ContentValues values = new ContentValues();
        // Assign values for each row.

        values.put(DATE, imSession.getDate());
        values.put(IMSESSION_SES_STATE, imSession.getSesState());
        values.put(IMSESSION_UIID, imSession.getUiID());
        values.put(IMSESSION_SUBJECT, imSession.getSubject());
        values.put(IMSESSION_CONFERENCE_URI, imSession.getConferenceUri());
        values.put(IMSESSION_BMODERATOR, imSession.isModerator());
        values.put(IMSESSION_BJOINABLE, imSession.isJoinable());

        // the conference flag is only set here, never cleared
        if(imSession.isConference()) {
            values.put(IMSESSION_BCONFERENCE, true);
        }

        // The update is keyed on the primary key. An object whose database id matches no row
        // changes nothing.
        String selection = _ID + " = ?";
        String[] selectionArgs = new String[]{Long.toString(imSession.getDatabaseID())};

        if (openWritableDatabase()) {
            dbWriter.update(TABLE_IMSESSION_NAME, values, selection, selectionArgs);
        }
    }

    /**
     * Resolves a session uiid to its _id. It returns -1 when no row has that uiid or when the
     * database cannot be opened.
     */
    private long getSessionDBIDBySessionID(String sessionUIID){
        if(!openReadableDatabase()) {
            return -1;
        }
        long imSessionID = -1;

        String selection = IMSESSION_UIID + " = ?";
        String[] selectionArgs = new String[]{sessionUIID};

        Cursor c = dbReader.query(TABLE_IMSESSION_NAME, null, selection, selectionArgs, null, null, null);

        if(c != null) {
            if(c.moveToFirst()){
                imSessionID = c.getLong(c.getColumnIndex(_ID));
            }

            c.close();
        }

        return imSessionID;
    }

    /**
     * Rewrites every session row with no WHERE clause. After this, every session has state 5, so
     * every session falls into the inactive set, and every uiid is -1.
     */
    public void resetAllIMSessions(){
        // Create a new row of values to insert.
        ContentValues values = new ContentValues();

        values.put(IMSESSION_SES_STATE, 5);
        values.put(IMSESSION_UIID, IM_SESSION_TERMINATED_ID);

        if(openWritableDatabase()) {
            dbWriter.update(TABLE_IMSESSION_NAME, values, null, null);
        }
    }

    /**
     * Returns the active participants only, matching the status text "true". The list is empty
     * rather than null when nothing matches or when the database cannot open.
     */
    public List<Participant> getParticipantsBySessionDBID(long dbID){
        List<Participant> participants = new ArrayList<Participant>();

        if(!openReadableDatabase()) {
            return participants;
        }

        String selection = IM_SESSION_ID + " = ? and " + PARTICIPANT_STATUS + " = ? ";
        String[] selectionArgs = new String[]{Long.toString(dbID), Boolean.toString(PARTICIPANT_ACTIVE_STATUS)};
        Cursor c = dbReader.query(TABLE_PARTICIPANT_NAME,
                null,
                selection,
                selectionArgs,
                null,
                null,
                null);

        if(c != null) {
            if(c.moveToFirst()){
                Participant participant = null;
                do{
                    participant = new Participant(c);
                    participants.add(participant);
                }while(c.moveToNext());
            }

            c.close();
        }

        return participants;
    }

    /**
     * Returns the same as getParticipantsBySessionDBID without the status filter, so participants
     * marked inactive are included.
     */
    public List<Participant> getAllStatusParticipantsBySessionDBID(long dbID){
        List<Participant> participants = new ArrayList<Participant>();

        if(!openReadableDatabase()) {
            return participants;
        }

        String selection = IM_SESSION_ID + " = ? ";
        String[] selectionArgs = new String[]{Long.toString(dbID)};
        Cursor c = dbReader.query(TABLE_PARTICIPANT_NAME,
                null,
                selection,
                selectionArgs,
                null,
                null,
                null);

        if(c != null) {
            if(c.moveToFirst()){
                Participant participant = null;
                do{
                    participant = new Participant(c);
                    participants.add(participant);
                }while(c.moveToNext());
            }

            c.close();
        }

        return participants;
    }

    /**
     * Counts every participant row of the session except one whose own _id is -3. It returns -1
     * when the database or the cursor is unavailable, so 0 means a session with no such rows.
     */
    public int getCountAllStatusParticipantsBySessionDBID(long dbID) {
        if(!openReadableDatabase()) {
            return -1;
        }

        int count = -1;
        String selection = IM_SESSION_ID + " = ? AND " + _ID + " <> " + SELF_PARTICIPANT_DB_ID;
        String[] selectionArgs = new String[]{Long.toString(dbID)};
        Cursor c = dbReader.query(TABLE_PARTICIPANT_NAME,
                null,
                selection,
                selectionArgs,
                null,
                null,
                null);

        if(c != null) {
            count = c.getCount();
            c.close();
        }

        return count;
    }

    /**
     * Looks up one participant by primary key. It returns null when there is no row or when the
     * database cannot be opened.
     */
    public Participant getParticipantByDBID(long participantDBID){
        if(!openReadableDatabase()){
            return null;
        }

        Participant participant = null;

        String selection = _ID + " = ? ";
        String[] selectionArgs = new String[]{Long.toString(participantDBID)};

        Cursor c = dbReader.query(TABLE_PARTICIPANT_NAME,
                null,
                selection,
                selectionArgs,
                null,
                null,
                null);
        if(c != null) {
            if(c.moveToFirst()) {
                participant = new Participant(c);
            }
            c.close();
        }

        return participant;
    }

    /**
     * When the participant already exists, it is reactivated and its name refreshed. Otherwise a
     * row is inserted with the participant's own status. The result is the participant's row id,
     * or -1 when the insert could not run.
     */
    public long addParticipantBySessionDBID(long sessionId, Participant other){
        long participantID = getParticipantDBIDBySessionDBID(sessionId, other.getUri(), other.getContactId());
        // Existing rows are found by URI, or also by contact id when that id is positive.
        // updateParticipantNameByUri renames every row with that URI in all sessions, not only in
        // this session.
        if(participantID != -1){    //participant exists
            updateParticipantStatusByDBID(participantID, PARTICIPANT_ACTIVE_STATUS);
            updateParticipantNameByUri(other.getUri(), other.getDisplayName(), other.getContactId());
            return participantID;
        }

        // Create a new row of values to insert.
        ContentValues values = new ContentValues();
        values.put(IM_SESSION_ID, sessionId);
        values.put(PARTICIPANT_DISPLAY_NAME, other.getDisplayName());
        values.put(PARTICIPANT_URI, other.getUri());
        values.put(PARTICIPANT_CONTACT_ID, other.getContactId());
        // Status is stored as the text "true" or "false", which is the form the status filters
        // compare against.
        values.put(PARTICIPANT_STATUS, String.valueOf(other.getStatus()));

        if(openWritableDatabase()){
            participantID = dbWriter.insert(TABLE_PARTICIPANT_NAME, null, values);
        }

        return participantID;
    }

    //put new participant into participant list.
    public long addParticipantBySessionDBID(long sessionDBID, PeUIBuddy buddy){
        // Adding a buddy means setting or creating its row with active status. It shares the logic
        // of updateParticipantStatusBySessionDBID.
        long participantID = -1;

        participantID = updateParticipantStatusBySessionDBID(sessionDBID, buddy, PARTICIPANT_ACTIVE_STATUS);

        return participantID;
    }

    //just set the status as false
    public long deleteParticipantBySessionDBID(long sessionDBID, PeUIBuddy buddy){
        // Leaving a session does not delete the row. It stores status "false", so history keeps
        // the name while getParticipantsBySessionDBID stops returning it.
        long participantID = -1;

        participantID = updateParticipantStatusBySessionDBID(sessionDBID, buddy, PARTICIPANT_INACTIVE_STATUS);

        return participantID;
    }

    //update the participant status, adding the participant if it does not exist yet
    public long updateParticipantStatusBySessionDBID(long sessionDBID, PeUIBuddy buddy, boolean status){
        // The participant's row id. It stays -1 when the row does not exist and the writer cannot
        // open.
        long participantID = -1;

        // The match rules come from getParticipantCursorBySessionDBID. A row matched through its
        // contact id is updated even when its stored URI differs.
        participantID = getParticipantDBIDBySessionDBID(sessionDBID, buddy.getUri(), buddy.getContactId());
        if(participantID != -1){    //participant exists
            updateParticipantStatusByDBID(participantID, status);
            updateParticipantNameByUri(buddy.getUri(), buddy.getDisplayName(), buddy.getContactId());
            return participantID;
        }

        // Create a new row of values to insert.
        ContentValues values = new ContentValues();
        values.put(IM_SESSION_ID, sessionDBID);
        values.put(PARTICIPANT_DISPLAY_NAME, buddy.getDisplayName());
        values.put(PARTICIPANT_URI, buddy.getUri());
        values.put(PARTICIPANT_CONTACT_ID, buddy.getContactId());
        // A new row takes the requested status, so a buddy first seen through
        // deleteParticipantBySessionDBID is stored as inactive.
        values.put(PARTICIPANT_STATUS, String.valueOf(status));

        if(openWritableDatabase()){
            participantID = dbWriter.insert(TABLE_PARTICIPANT_NAME, null, values);
        }

        return participantID;
    }

    /**
     * Returns the _id of the first participant row of the session in whatever order the query
     * returns. It returns -1 when the session has no rows.
     */
    public long getParticipantDBIDBySessionDBID(long dbID){
        Cursor c = getParticipantCursorBySessionDBID(dbID);

        long participantID = -1;
        if(c != null) {
            if(c.moveToFirst()){
                int index = c.getColumnIndex(_ID);
                participantID = c.getLong(index);
            }

            c.close();
        }
        return participantID;
    }

    /**
     * Returns the row id of the participant matched by URI or contact id in this session, or -1
     * when there is no match.
     */
    public long getParticipantDBIDBySessionDBID(long sessionID, String participantURI, long contactID){
        Cursor c = getParticipantCursorBySessionDBID(sessionID, participantURI, contactID);

        long participantID = -1;
        if(c != null) {
            if(c.moveToFirst()){
                int index = c.getColumnIndex(_ID);
                participantID = c.getLong(index);
            }

            c.close();
        }
        return participantID;
    }

    /**
     * Returns the same match as the method above, but as a full Participant built from the row, or
     * null.
     */
    public Participant getParticipantBySessionDBID(long sessionID, String participantURI, long contactID){
       Cursor c = getParticipantCursorBySessionDBID(sessionID, participantURI, contactID);

        Participant participant = null;
        if(c != null) {
            if(c.moveToFirst()){
                participant = new Participant(c);
            }

            c.close();
        }

        return participant;
    }

    /**
     * A positive contact id widens the match to "uri matches without regard to case OR contact_id
     * matches". For example, session 8, a URI and contact 12 give args ["8", uri, "12"]. A contact
     * id of zero or less matches on the URI alone.
     */
    private Cursor getParticipantCursorBySessionDBID(long sessionID, String participantURI, long contactID){
        String[] selectionArgs;
        String selection;
        if(contactID > 0){
            selection = IM_SESSION_ID + " = ? AND (" + "(" + PARTICIPANT_URI + " = ? COLLATE NOCASE) OR " + PARTICIPANT_CONTACT_ID + " = ?" + ")";
            selectionArgs = new String[]{Long.toString(sessionID), participantURI, contactID+""};
        }else{
            selection = IM_SESSION_ID + " = ? AND " + PARTICIPANT_URI + " = ? COLLATE NOCASE";
            selectionArgs = new String[]{Long.toString(sessionID), participantURI};
        }

        if(!openReadableDatabase()) {
            return null;
        }

        return dbReader.query(TABLE_PARTICIPANT_NAME,
                null,
                selection,
                selectionArgs,
                null,
                null,
                null);
    }

    /**
     * Returns all participant rows of one session, in any status. The caller closes the cursor.
     */
    private Cursor getParticipantCursorBySessionDBID(long dbID){
        String selection = IM_SESSION_ID + " = ?";
        String[] selectionArgs = new String[]{Long.toString(dbID)};

        if(!openReadableDatabase()) {
            return null;
        }

        return dbReader.query(TABLE_PARTICIPANT_NAME,
                null,
                selection,
                selectionArgs,
                null,
                null,
                null);
    }

    /**
     * Writes the status as "true" or "false" text to a single participant row chosen by primary
     * key.
     */
    private void updateParticipantStatusByDBID(long dbID, boolean status){
        // Create a new row of values to insert.
        ContentValues values = new ContentValues();
        // Assign values for each row.
        values.put(PARTICIPANT_STATUS, String.valueOf(status));

        String selection = _ID + " = ? ";
        String[] selectionArgs = new String[]{Long.toString(dbID)};

        if(openWritableDatabase()) {
            dbWriter.update(TABLE_PARTICIPANT_NAME, values, selection, selectionArgs);
        }
    }

    /**
     * The name change is keyed only on URI, without regard to case, across every session. A
     * positive contact id is also written. A contact id of zero or less leaves the stored contact
     * id as it is.
     */
    public void updateParticipantNameByUri(String uri, String name, long contactId) {
        // Create a new row of values to insert.
        ContentValues values = new ContentValues();
        // Assign values for each row.
        values.put(PARTICIPANT_DISPLAY_NAME, name);
        if (contactId > 0) {
            values.put(PARTICIPANT_CONTACT_ID, contactId);
        }

        String selection = PARTICIPANT_URI + " = ? COLLATE NOCASE ";
        String[] selectionArgs = new String[]{uri};

        if(openWritableDatabase()) {
            dbWriter.update(TABLE_PARTICIPANT_NAME, values, selection, selectionArgs);
        }
    }

    /**
     * Renames every participant row linked to this contact, in every session.
     */
    public void updateParticipantNameByContactId(String pcDisplayName, long contactId) {
        ContentValues values = new ContentValues();
        // Assign displayName value
        values.put(PARTICIPANT_DISPLAY_NAME, pcDisplayName);

        String selection = PARTICIPANT_CONTACT_ID + " = ? ";
        String[] selectionArgs = new String[]{contactId+""};

        if(openWritableDatabase()) {
            dbWriter.update(TABLE_PARTICIPANT_NAME, values, selection, selectionArgs);
        }
    }

    // update participant's presence id and displayName according to its contact id
    public void updateParticipantUriByContactId(long contactId, String pcPresenceId, String pcDisplayName) {
        // Overwrites the URI and name on every row with this contact id. addIMSession relies on
        // this so that a later lookup by URI finds rows first created under an older URI.
        ContentValues values = new ContentValues();
        // Assign PresenceId and displayName values
        values.put(PARTICIPANT_URI, pcPresenceId);
        values.put(PARTICIPANT_DISPLAY_NAME, pcDisplayName);

        String selection = PARTICIPANT_CONTACT_ID + " = ? ";
        String[] selectionArgs = new String[]{contactId+""};

        if(openWritableDatabase()) {
            dbWriter.update(TABLE_PARTICIPANT_NAME, values, selection, selectionArgs);
        }
    }

    /**
     * Writes the URI, name and contact id back to the row with the participant's database id.
     * Status and session id are left as they are.
     */
    public void updateParticipant(Participant participant) {
        // Create a new row of values to insert.
        ContentValues values = new ContentValues();
        // Assign values for each row.
        values.put(PARTICIPANT_URI, participant.getUri());
        values.put(PARTICIPANT_DISPLAY_NAME, participant.getDisplayName());
        values.put(PARTICIPANT_CONTACT_ID,  participant.getContactId());

        String selection = _ID + " = ? ";
        String[] selectionArgs = new String[]{participant.getDatabaseID()+""};

        if(openWritableDatabase()) {
            dbWriter.update(TABLE_PARTICIPANT_NAME, values, selection, selectionArgs);
        }
    }

    /**
     * Loads the message without its content. The boolean is passed on to the IMMessage cursor
     * constructor.
     */
    public IMMessage getMessageByMessageDBID(long dbID){
        return getMessageByMessageDBID(dbID, false);
    }

    /**
     * The hasContent flag is forwarded to IMMessage, which decides whether the content column is
     * read. The result is null when the row is missing or the database cannot open.
     */
    public IMMessage getMessageByMessageDBID(long dbID, boolean hasContent){
        if(!openReadableDatabase()) {
            return null;
        }

        IMMessage message = null;

        String selection = _ID + " = ?";
        String[] selectionArgs = new String[]{Long.toString(dbID)};
        Cursor c = dbReader.query(TABLE_RAIMMESSAGE_NAME,
                null,
                selection,
                selectionArgs,
                null,
                null,
                null);
        if(c != null) {
            if(c.moveToFirst()) {
                message = new IMMessage(c, hasContent);
            }

            c.close();
        }

        return message;
    }

    public IMMessage getLastMessage(long sessionID){
        if(!openReadableDatabase()) {
            return null;
        }

        IMMessage message = null;

        String selection = IM_SESSION_ID + " = ? ";
        String[] selectionArgs = new String[]{Long.toString(sessionID)};

        // Sorted oldest first, so moveToLast below lands on the message with the latest date text.
        // Messages with equal dates keep whatever order SQLite gives them.
        Cursor c = dbReader.query(TABLE_RAIMMESSAGE_NAME,
                null,
                selection,
                selectionArgs,
                null,
                null,
                DATE_SORT_ORDER_ASC);
        if(c != null) {
            if(c.moveToLast()){
                message = new IMMessage(c);
            }

            c.close();
        }

        return message;
    }

    /**
     * Sets one message's error id only when the stored value differs, because the selection
     * requires errorId <> errorID. A row whose errorId is NULL also fails that test and is left
     * unchanged.
     */
    public void updateErrorIDForMesssageDBID(long dbID, long errorID){
        ContentValues values = new ContentValues();
        values.put(IMMESSAGE_ERROR_ID, String.valueOf(errorID));

       String selection = _ID  + " =? and " + IMMESSAGE_ERROR_ID + " <>? ";
       String[] selectionArgs = new String[]{String.valueOf(dbID), String.valueOf(errorID) };

        if(openWritableDatabase()) {
            dbWriter.update(TABLE_RAIMMESSAGE_NAME, values, selection, selectionArgs);
        }
    }

    /**
     * Moves every message that is pending (-1) or sending (-2), in every session, to the given
     * error id. It returns false only when the writer cannot open.
     */
    public boolean updateErrorIDForAllSendingImMessages(long errorID) {
        if(!openWritableDatabase()){
            return false;
        }

        // The arguments are in placeholder order: the new value after SET first, then the two
        // states being matched in WHERE.
        String[] selectionArgs = new String[]{ String.valueOf(errorID), String.valueOf(IM_ERROR_PENDING), String.valueOf(IM_ERROR_SENDING)};

        dbWriter.execSQL(
                "UPDATE " + TABLE_RAIMMESSAGE_NAME + " SET " + IMMESSAGE_ERROR_ID + " =? "
                        + " WHERE (" + IMMESSAGE_ERROR_ID + " = ? OR " + IMMESSAGE_ERROR_ID + " =?)",
                selectionArgs);

        return true;
    }

    /**
     * Works like updateErrorIDForAllSendingImMessages, limited to one session. The session id is
     * bound as the second argument, ahead of the two states being matched.
     */
    public void updateErrorIDForSendingImMessages(int sessionID, long errorID){
        if(!openWritableDatabase()){
            return;
        }

        String[] selectionArgs = new String[]{ String.valueOf(errorID),
                String.valueOf(sessionID),
                String.valueOf(IM_ERROR_PENDING),
                String.valueOf(IM_ERROR_SENDING)};

        dbWriter.execSQL(
                "UPDATE " + TABLE_RAIMMESSAGE_NAME + " SET " + IMMESSAGE_ERROR_ID + " =? "
                        + " WHERE (" + IM_SESSION_ID + " =? AND (" + IMMESSAGE_ERROR_ID + " =? OR " + IMMESSAGE_ERROR_ID + " =? ) )",
                selectionArgs);
    }

    /**
     * Looks up an error row by its id. It returns null when there is no row or the database cannot
     * open.
     */
    public IMError getIMErrorByID(long errorID){
        if(!openReadableDatabase()){
            return null;
        }

        IMError error = null;

        String selection = _ID + " = ? ";
        String[] selectionArgs = new String[]{Long.toString(errorID)};

        Cursor c = dbReader.query(TABLE_IMERROR_NAME,
                null,
                selection,
                selectionArgs,
                null,
                null,
                null);

        if(c != null) {
            if(c.moveToFirst()) {
                error = new IMError(c);
            }

            c.close();
        }

        return error;
    }

    /**
     * Works as get-or-create. It returns the id of the first row with this exact reason text, or
     * inserts a new row and returns that id. NOT_FOUND (-3) means the database or cursor could not
     * be used.
     */
    public long getIMErrorIDbyReason(String errorReason){
        String selection = IMERROR_REASON + " = ? ";
        String[] selectionArgs = new String[]{errorReason};

        if (!openReadableDatabase()) {
            return NOT_FOUND;
        }

        Cursor c = dbReader.query(TABLE_IMERROR_NAME,
                null,
                selection,
                selectionArgs,
                null,
                null,
                null);

        long searchErrorId = NOT_FOUND;
        if (c != null) {
            if (c.moveToFirst()) {
                int index = c.getColumnIndex(_ID);
                searchErrorId = c.getLong(index);
            }else{
                // The insert runs while the read cursor is still open. The new row's id, or
                // NOT_FOUND when the writer cannot open, becomes the result.
                searchErrorId = addNewIMErrror(errorReason);
            }

            c.close();
        }

        return searchErrorId;
    }

    /**
     * Inserts a reason row. The result starts as NOT_FOUND and is replaced by the insert's result
     * when the writer opens.
     */
    private long addNewIMErrror(String errorReason){
        long errorID = NOT_FOUND;
        // Create a new row of values to insert.
        ContentValues values = new ContentValues();

        values.put(IMERROR_REASON, errorReason);

        if(openWritableDatabase()){
            errorID = dbWriter.insert(TABLE_IMERROR_NAME, null, values);
        }

        return errorID;
    }

    /**
     * Only the errorId column is fetched. Both a missing message and a database that cannot open
     * give -3, which is the same value as NOT_FOUND.
     */
    public long getErrorIDByMessageDBID(long dbID) {
        String selection = _ID + " = ?";
        String[] selectionArgs = new String[]{Long.toString(dbID)};
        String[] projection = {IMMESSAGE_ERROR_ID};

        if(!openReadableDatabase()) {
            return NOT_FOUND;
        }

        Cursor c = dbReader.query(TABLE_RAIMMESSAGE_NAME,
                projection,
                selection,
                selectionArgs,
                null,
                null,
                null);
        // The starting value -3 matches NOT_FOUND, so callers can compare against that one
        // constant for every failure.
        long searchErrorId = -3;
        if (c != null) {
            if (c.moveToFirst()) {
                int index = c.getColumnIndex(IMMESSAGE_ERROR_ID);
                searchErrorId = c.getLong(index);
            }
            c.close();
        }

        return searchErrorId;//not found
    }

    /**
     * Returns all messages of one session, oldest first. The caller owns and closes the cursor.
     */
    public Cursor getIMConversationsBySessionDBID(long dbID){
        String selection = IM_SESSION_ID + " = ?";
        String[] selectionArgs = new String[]{Long.toString(dbID)};

        if(!openReadableDatabase()) {
            return null;
        }

        return dbReader.query(TABLE_RAIMMESSAGE_NAME,
                null,
                selection,
                selectionArgs,
                null,
                null,
                DATE_SORT_ORDER_ASC);
    }

    /**
     * Copies the cursor into a list in oldest-first order. The list is empty, not null, when there
     * are no messages or the database cannot open.
     */
    public List<IMMessage> getAllIMConversationsBySessionDBID(long dbID, boolean hasContent) {
        List<IMMessage> messages = new ArrayList<IMMessage>();

        Cursor c = getIMConversationsBySessionDBID(dbID);
        if(c != null) {
            if(c.moveToFirst()) {
                IMMessage message = null;
                do {
                    message = new IMMessage(c, hasContent);
                    messages.add(message);
                } while (c.moveToNext());
            }

            c.close();
        }

        return  messages;
    }

    /**
     * Any errorId other than IM_ERROR_NONE (-4) counts as unsent. This filter has no sender
     * filter, so messages from every sender are included. The result is null, not empty, when
     * nothing matches.
     */
    public List<IMMessage> getAllUnsendMessages() {
        if(!openReadableDatabase()) {
            return null;
        }
        List<IMMessage> messages = null;

        String selection = IMMESSAGE_ERROR_ID + " <> ?";
        String unsentError = String.valueOf(IM_ERROR_NONE);
        String[] selectionArgs = new String[] {unsentError};

        Cursor c = dbReader.query(TABLE_RAIMMESSAGE_NAME,
                null,
                selection,
                selectionArgs,
                null,
                null,
                null);
        if(c != null) {
            if(c.moveToFirst()) {
                messages = new ArrayList<IMMessage>();

                IMMessage message = null;
                do {
                    message = new IMMessage(c);
                    messages.add(message);
                } while (c.moveToNext());
            }

            c.close();
        }

        return messages;
    }

    //Get all non-conference session dbIds having own messages whose error id <> -4
    public List<Long> getAllSessionDBIDHaveUnsentMessages() {
        // The result is null, not empty, when no session qualifies or the database cannot open.
        if(!openReadableDatabase()) {
            return null;
        }
        List<Long> sessions = null;

        //SELECT _id FROM im_session_table,
        //      (SELECT im_session_id AS sessionId FROM im_raim_message_table  WHERE errorId <> -4 AND from_id = -3 GROUP BY im_session_id)
        //      WHERE bConference = 0 AND sessionId = _id
        String SelectSQL = String.format("SELECT %s AS sessionId FROM %s WHERE %s <> ? AND %s = %d GROUP BY %s",
                IM_SESSION_ID, TABLE_RAIMMESSAGE_NAME,
                IMMESSAGE_ERROR_ID,
               IMMESSAGE_FROM_ID, SELF_PARTICIPANT_DB_ID, IM_SESSION_ID);
        // The per-session grouping becomes a derived table that is cross-joined with the session
        // table. It exposes each session id as sessionId.
        SelectSQL = String.format("SELECT %s FROM %s, ( %s )",
                _ID, TABLE_IMSESSION_NAME, SelectSQL);
        // The final WHERE pairs each derived sessionId with its session row and drops conference
        // sessions. The single "?" left in the SQL binds to IM_ERROR_NONE.
        SelectSQL = String.format("%s WHERE %s = 0 AND sessionId = %s",
                SelectSQL, IMSESSION_BCONFERENCE, _ID);

        String unsentError = String.valueOf(IM_ERROR_NONE);
        String[] selectionArgs = new String[] {unsentError};

        Cursor c = dbReader.rawQuery(SelectSQL, selectionArgs);
        if(c != null) {
            if(c.moveToFirst()) {
                sessions = new ArrayList<Long>();

                do {
                    // Column 0 is the session's _id, the only column in the outer SELECT.
                    sessions.add(c.getLong(0));
                } while (c.moveToNext());
            }

            c.close();
        }
        closeDatabase();
        return sessions;
    }

    /**
     * Returns every unread message across all sessions. It returns null rather than an empty list
     * when there are none.
     */
    public List<IMMessage> getAllUnreadMessages() {
        if(!openReadableDatabase()) {
            return null;
        }
        List<IMMessage> messages = null;
//      boolean may be stored as "true" or as int 1, so both are matched
        String selection = IMMESSAGE_BNEW + " = ? or " + IMMESSAGE_BNEW + " = 1";
        String bNew = String.valueOf(true);
        String[] selectionArgs = new String[] {bNew};

        Cursor c = dbReader.query(TABLE_RAIMMESSAGE_NAME,
                null,
                selection,
                selectionArgs,
                null,
                null,
                null);
        if(c != null) {
            if(c.moveToFirst()) {
                messages = new ArrayList<IMMessage>();

                IMMessage message = null;
                do {
                    message = new IMMessage(c);
                    messages.add(message);
                } while (c.moveToNext());
            }

            c.close();
        }

        return messages;
    }

    /**
     * Counts sessions, not messages: DISTINCT leaves one row per session that has any unread
     * message. For example, 5 unread messages spread over 2 sessions give 2.
     */
    public int getNumberOfUnreadConversation(){
        if(!openReadableDatabase()) {
            return 0;
        }

//      boolean may be stored as "true" or as int 1, so both are matched
        String selection = "Select DISTINCT " + IM_SESSION_ID + " from " + TABLE_RAIMMESSAGE_NAME + " where "
                           + IMMESSAGE_BNEW + " = ? or " + IMMESSAGE_BNEW + " = 1";
        String isNew = String.valueOf(true);
        String[] selectionArgs = new String[]{isNew};
        Cursor c = dbReader.rawQuery(selection, selectionArgs);
        int count = 0;
        if(c != null) {
            count = c.getCount();
            c.close();
        }

        return count;
    }

    /**
     * Counts unread message rows in all sessions. It returns 0 both when there are none and when
     * the database cannot open.
     */
    public int getNumberOfUnreadMessage() {
        if(!openReadableDatabase()) {
            return 0;
        }

        String selection = IMMESSAGE_BNEW + " = ? or " + IMMESSAGE_BNEW + " = 1";
        String bNew = String.valueOf(true);
        String[] selectionArgs = new String[]{bNew};

        Cursor c = dbReader.query(TABLE_RAIMMESSAGE_NAME,
                   null,
                   selection,
                   selectionArgs,
                   null,
                   null,
                   null);
        int count = 0;

        if(c != null) {
            count = c.getCount();
            c.close();
        }

        return count;
    }

    //Gets the first own message with error id <> -4 in the session
    public IMMessage getFirstUnsentMessageBySessionDBID(long dbID){
        if(!openReadableDatabase()) {
            return null;
        }

        IMMessage message = null;

        // All three arguments are bound as strings: the session id, IM_ERROR_NONE, and the self
        // sender id -3. The query has no ORDER BY, so the row picked as first is whichever SQLite
        // yields first.
        String selection = IM_SESSION_ID + " = ? AND " + IMMESSAGE_ERROR_ID + " <> ? AND " + IMMESSAGE_FROM_ID + " = ?";
        String unsentError = String.valueOf(IM_ERROR_NONE);
        String fromId = String.valueOf(SELF_PARTICIPANT_DB_ID);
        String[] selectionArgs = new String[]{Long.toString(dbID), unsentError, fromId};
        Cursor c = dbReader.query(TABLE_RAIMMESSAGE_NAME,
                null,
                selection,
                selectionArgs,
                null,
                null,
                null);

        if(c != null) {
            if(c.moveToFirst()){
                message = new IMMessage(c);
            }

            c.close();
        }
        closeDatabase();

        return message;
    }

    /**
     * Works like getFirstUnsentMessageBySessionDBID but collects every match. The result is null
     * when there are none.
     */
    public List<IMMessage> getAllUnsendMessagesBySessionDBID(long dbID) {
        if(!openReadableDatabase()) {
            return null;
        }

        List<IMMessage> messages = null;

        String selection = IM_SESSION_ID + " = ? AND " + IMMESSAGE_ERROR_ID + " <> ?"
            + " and " + IMMESSAGE_FROM_ID + " = ?";
        String unsentError = String.valueOf(IM_ERROR_NONE);
        String fromId = String.valueOf(SELF_PARTICIPANT_DB_ID);
        String[] selectionArgs = new String[]{Long.toString(dbID), unsentError, fromId};

        Cursor c = dbReader.query(TABLE_RAIMMESSAGE_NAME,
                null,
                selection,
                selectionArgs,
                null,
                null,
                null);

        if(c != null) {
            if(c.moveToFirst()) {
                messages = new ArrayList<IMMessage>();

                IMMessage message = null;
                do {
                    message = new IMMessage(c);
                    messages.add(message);
                } while (c.moveToNext());
            }

            c.close();
        }

        return messages;
    }

    public List<IMMessage> getAllUnreadMessagesBySessionDBID(long dbID){
        if(!openReadableDatabase()) {
            return null;
        }

        List<IMMessage> messages = null;

        // The parentheses keep the session filter applied to both forms of the unread flag.
        // Without them, the OR would match unread messages from any session.
        String selection = IM_SESSION_ID + " = ? and (" + IMMESSAGE_BNEW + " = ? or " + IMMESSAGE_BNEW + " = 1)";
        String bNew = String.valueOf(true);
        String[] selectionArgs = new String[]{Long.toString(dbID), bNew};

        Cursor c = dbReader.query(TABLE_RAIMMESSAGE_NAME,
                null,
                selection,
                selectionArgs,
                null,
                null,
                null);

        if(c != null) {
            if(c.moveToFirst()) {
                messages = new ArrayList<IMMessage>();

                IMMessage message = null;
                do {
                    message = new IMMessage(c);
                    messages.add(message);
                } while (c.moveToNext());
            }

            c.close();
        }

        return messages;
    }

    /**
     * Delete the messages of a session older than the given date
     */
    private void deleteIMSessionMessageBeforeDate(Date date, long sessionId){
        // Removes only the messages older than the cut-off. The session and its participants stay.
        if (!openWritableDatabase()) {
            return;
        }

        String dateString = DateTimeFormatUtil.dateToString(date);
        // The column is written as IM_SESSION_ID but still matches im_session_id, because SQLite
        // identifiers are not case-sensitive. The date is compared with the cut-off formatted by
        // the same DateTimeFormatUtil that writes message dates.
        String selection = DATE + " < ? AND IM_SESSION_ID = ?";
        String[] selectionArgs = new String[]{dateString, String.valueOf(sessionId)};

        dbWriter.beginTransaction();

        dbWriter.delete(TABLE_RAIMMESSAGE_NAME,
                selection,
                selectionArgs);

        try{
            dbWriter.setTransactionSuccessful();
        }catch(Exception e){
            e.printStackTrace();
        }finally {
            dbWriter.endTransaction();
        }
    }

    /**
     * Delete all expired inactive session prior to a specific date
     */
    private void deleteInactiveSessionsBeforeDate(Date date){
        // Handles each inactive session in one of three ways: it deletes sessions with no
        // messages, deletes sessions whose newest message is before the cut-off, and otherwise
        // only trims the messages older than the cut-off.
        Cursor sessions = getInactiveIMSessions();
        if(sessions == null){
            return;
        }

        try {
            if(sessions.moveToFirst()) {
                long sessionId = 0;
                Cursor messageCursor = null;
                int columnIndex = 0;
                do {
                    columnIndex = sessions.getColumnIndex(_ID);
                    sessionId = sessions.getLong(columnIndex);

                    messageCursor = getIMConversationsBySessionDBID(sessionId);
                    // A session with no messages is deleted whatever its date. The continue inside
                    // the do-while still runs moveToNext, so the loop moves on to the next
                    // session.
                    if(messageCursor == null || messageCursor.getCount() == 0){
                        if(messageCursor != null) {
                            messageCursor.close();
                        }
                        deleteIMSession(sessionId);
                        continue;
                    }

                    // The message cursor is sorted oldest first, so its last row holds the
                    // session's newest date.
                    if(messageCursor.moveToLast()){
                        IMMessage imMessage = new IMMessage(messageCursor);
                        String dateString = imMessage.getDate();
                        Date messageDate = DateTimeFormatUtil.stringToDate(dateString);
                        // For example, with a 30-day cut-off, a session whose newest message is 40
                        // days old is removed entirely. A session whose newest message is 10 days
                        // old keeps that message and loses only the ones older than 30 days.
                        if(messageDate.before(date)){
                            deleteIMSession(sessionId);
                        } else {
                            deleteIMSessionMessageBeforeDate(date, sessionId);
                        }
                    }

                    messageCursor.close();
                    messageCursor = null;

                } while (sessions.moveToNext());
            }
        }finally {
            sessions.close();
        }
    }

    //Add message into database, if the message has no time stamp, use the system date.
    public long addMessageBySessionDBID(long sessionID, PeIMMessage message){
        // A missing message or missing text stores nothing and returns -1, as when the insert
        // cannot run.
        if(message == null || message.getMessage() == null)
            return -1;

        // Create a new row of values to insert.
        ContentValues values = new ContentValues();
        // Assign values for each row.

        values.put(IM_SESSION_ID, sessionID);
        values.put(IMMESSAGE_CONTENT, message.getMessage());

        // The sender's time stamp is stored as given. Only when it is empty is the current time
        // formatted and used.
        String timeStamp = message.getTimeStamp();
        if(TextUtils.isEmpty(timeStamp)){    //use system time the current time
            timeStamp = DateTimeFormatUtil.dateToString(new Date());
            values.put(DATE, timeStamp);
        }else{ //use received time
            values.put(DATE, timeStamp);
        }

        // Messages start as sent by self (-3) and read. They become unread and attributed to a
        // participant only when the check below finds a different sender.
        boolean isNew = false;
        long fromID = SELF_PARTICIPANT_DB_ID; // "-3" means the message is from self
        PeApiBuddy fromSide = message.getToFrom();
        // A sender counts as the other side only when the URI is not empty and differs from the
        // configured own user name. A message from the user's own URI is therefore stored as self
        // and read.
        if (fromSide != null &&
                !TextUtils.isEmpty(fromSide.getUri()) &&
                !PresenceUIEngine.areTwoPresenceIdsTheSame(configMgr.getStringValue(configMgr.RAConfigGroupPeEngine,
                        configParams.RA_S_PE_USRER_NAME), fromSide.getUri())){ //from other side
            isNew = true;
            // The sender is matched within this session by URI or contact id. It is -1 when the
            // sender has no participant row here.
            fromID = getParticipantDBIDBySessionDBID(sessionID, fromSide.getUri(), fromSide.getContactId());
        }

        values.put(IMMESSAGE_FROM_ID, fromID);
        // Every new message gets IM_ERROR_NONE (-4), so the unsent queries, which select errorId
        // <> -4, never pick it up.
        values.put(IMMESSAGE_ERROR_ID, IM_ERROR_NONE);
        values.put(IMMESSAGE_BNEW, isNew);

        long messageDBID = -1;
        if(openWritableDatabase()) {
            messageDBID = dbWriter.insert(TABLE_RAIMMESSAGE_NAME, null, values);
        }

        return messageDBID;
    }

    /**
     * Returns the UI engine singleton. notifyPeUiEngine checks it for null before use.
     */
    private RADialerUIEngine getUiEngine() {
        return RADialerUIEngine.getInstance();
    }

    //Add a copy of the message into database.
    public long addMessageBySessionDBID(long sessionID, IMMessage message){
        // Create a new row of values to insert.
        ContentValues values = new ContentValues();
        // Assign values for each row.
        values.put(IM_SESSION_ID, sessionID);
        // Copies every stored field of the message except its own _id, so the insert gets a new
        // row id under the given session.
        values.put(IMMESSAGE_BNEW, message.isNew());
        values.put(IMMESSAGE_ERROR_ID, message.getErrorID());
        values.put(IMMESSAGE_CONTENT, message.getContent());
        values.put(DATE, message.getDate());
        values.put(IMMESSAGE_FROM_ID, message.getFromID());

        long messageDBID = -1;
        if(openWritableDatabase()) {
            messageDBID = dbWriter.insert(TABLE_RAIMMESSAGE_NAME, null, values);
        }

        return messageDBID;
    }

    /**
     * Resolves the uiid first. When no session has that uiid, the message is added under session
     * id -1.
     */
    public long addMessageBySessionID(String sessionUIID, PeIMMessage message) {
        long sessionID = getSessionDBIDBySessionID(sessionUIID);

        return addMessageBySessionDBID(sessionID, message);
    }

    /**
     * This overload copies an existing IMMessage into the session resolved from the uiid, using
     * the same -1 rule when the uiid is unknown.
     */
    public long addMessageBySessionID(String sessionUIID, IMMessage message) {
        long sessionID = getSessionDBIDBySessionID(sessionUIID);

        return addMessageBySessionDBID(sessionID, message);
    }

    /**
     * The int error id and sender are widened to long and passed on with no time given, so the
     * current time is converted to UTC.
     */
    public long addSystemMessageBySessionID(String sessionUIID, String content, int errorID, int fromId) {
        long sessionID = getSessionDBIDBySessionID(sessionUIID);

        return addSystemMessageBySessionDBID(sessionID, content, errorID, fromId);
    }


    /**
     * A null time makes the five-argument overload take the message's default date and convert it
     * to UTC.
     */
    public long addSystemMessageBySessionDBID(long sessionID, String content, long errorID, long fromId) {
        return addSystemMessageBySessionDBID(sessionID, content, errorID, fromId, null);
    }

    //create System Message as new session
    public long addSystemMessageBySessionDBID(long sessionID, String content, long errorID, long fromId, String currentTime){
        // System messages are plain message rows whose sender and error id come from the caller.
        // Values such as JOIN_SYSTEM_MESSAGE (-6) can be passed as either one.
        IMMessage newMessage = new IMMessage();
        newMessage.setContent(content);
        newMessage.setFromID(fromId);
        newMessage.setErrorID(errorID);
        // The message is marked read, so system messages never count toward the unread totals.
        newMessage.setNew(false);
        // A time from the caller is stored unchanged. Without one, the date the new IMMessage
        // already holds is converted from local time to UTC before storage.
        if(!TextUtils.isEmpty(currentTime)){
            newMessage.setDate(currentTime);
        }else{
            currentTime = newMessage.getDate();
            currentTime = DateTimeFormatUtil.localTimeToUTC(currentTime);
            newMessage.setDate(currentTime);
        }

        return addMessageBySessionDBID(sessionID, newMessage);
    }

    //Set all messages in the session into read mode.
    public void setReadMessagesBySessionDBID(long dbID){
        // Create a new row of values to insert.
        ContentValues values = new ContentValues();
        // Assign values for each row.
        values.put(IMMESSAGE_BNEW, false);

        // Marks every message of the session as read in one update, including messages that are
        // already read.
        String selection = IM_SESSION_ID + " = ? ";
        String[] selectionArgs = new String[]{Long.toString(dbID)};

        if(openWritableDatabase()) {
            dbWriter.update(TABLE_RAIMMESSAGE_NAME, values, selection, selectionArgs);
        }
    }

    /**
     * Marks a single message read, chosen by its row id.
     */
    public void setReadMessagesByMessageDBID(long id){
        // Create a new row of values to insert.
        ContentValues values = new ContentValues();
        // Assign values for each row.
        values.put(IMMESSAGE_BNEW, false);

        String selection = _ID  + " = ? ";
        String[] selectionArgs = new String[]{Long.toString(id)};

        if(openWritableDatabase()) {
            dbWriter.update(TABLE_RAIMMESSAGE_NAME, values, selection, selectionArgs);
        }
    }

    public void updateMessage(IMMessage message){
        // Create a new row of values to insert.
        ContentValues values = new ContentValues();
        // Assign values for each row.
        values.put(IMMESSAGE_BNEW, message.isNew());
        values.put(IMMESSAGE_ERROR_ID, message.getErrorID());
        values.put(IMMESSAGE_CONTENT, message.getContent());
        values.put(DATE, message.getDate());
        values.put(IMMESSAGE_FROM_ID, message.getFromID());
        // The session id is written as well, so this update can move a message to another session.
        values.put(IM_SESSION_ID, message.getIMSessionID());

        String selection = _ID + " = ? ";
        String[] selectionArgs = new String[]{Long.toString(message.getDatabaseID())};

        if(openWritableDatabase()) {
            dbWriter.update(TABLE_RAIMMESSAGE_NAME, values, selection, selectionArgs);
        }
    }

    /**
     * Returns the database id of the 1:1 session for an SMS recipient, creating the session
     * if none exists yet.
     *
     * A positive contactId is matched against the participant's contact id, otherwise the
     * participant's phone number is used.
     */
    public long getOrCreateSessionForSms(String phoneNumber, long contactId, String contactDisplayName) {
        // Returns the session's row id, or -1 when a new session or its participant could not be
        // written.
        long sessionDbId;

        if (contactId > 0) {
            // look for session with specified contactId, so look in participant's ContactId field
            IMSession session = getOneToOneSessionByParticipantContactId(contactId);
            if (session != null) {
                sessionDbId = session.getDatabaseID();
            }
            else {
                // otherwise create new session for participant with contactId
                sessionDbId = createSessionForParticipantContactId(contactId, contactDisplayName);
            }
        }
        else {
            // look for session with specified phone number, so look in participant's PhoneNumber field
            IMSession session = getOneToOneSessionByParticipantPhoneNumber(phoneNumber);
            if (session != null) {
                sessionDbId = session.getDatabaseID();
                AxLog.d("IMDatabase.getOrCreateSessionForSms(): Found existing session for this phone number."
                                + " sessionDbId=%d phoneNumber=%s\n", sessionDbId, phoneNumber);
            }
            else {
                // otherwise create new session for participant with phone number
                sessionDbId = createSessionForParticipantPhoneNumber(phoneNumber);
                AxLog.d("IMDatabase.getOrCreateSessionForSms(): Created new session for this phone number."
                        + " sessionDbId=%d phoneNumber=%s\n", sessionDbId, phoneNumber);
            }
        }

        return sessionDbId;
    }

    // precondition: phoneNumber parameter must not be null
    private long createSessionForParticipantPhoneNumber(String phoneNumber) {
        // Create a new row of values to insert.
        ContentValues values = new ContentValues();

        // SMS sessions get only a date, state and flags. With no uiid and state 5, they fall in
        // the inactive set and are subject to history cleanup.
        values.put(DATE, DateTimeFormatUtil.dateToString(new Date()));
        values.put(IMSESSION_SES_STATE, 5);
        values.put(IMSESSION_BCONFERENCE, false);
        values.put(IMSESSION_BJOINABLE, false);

        if (!openWritableDatabase()) {
            return -1;
        }

        long sessionId = dbWriter.insert(TABLE_IMSESSION_NAME, null, values);
        AxLog.d("IMDatabase.createSessionForParticipantPhoneNumber(): Created session for phone number."
                + " sessionDbId=%d phoneNumber=%s\n", sessionId, phoneNumber);

        // The participant insert runs after the session insert. When it fails, the method returns
        // -1 instead of the session id.
        long participantId = createParticipantForPhoneNumberSession(sessionId, phoneNumber);
        if (participantId == -1) {
            AxLog.w(11, "IMDatabase.createSessionForParticipantPhoneNumber(): Failed to create participant for session."
                    + " sessionDbId=%d phoneNumber=%s\n", sessionId, phoneNumber);
            return -1;
        }

        return sessionId;
    }

    // precondition: contactId parameter must be a valid contact entry
    private long createSessionForParticipantContactId(long contactId, String contactDisplayName) {
        // Create a new row of values to insert.
        ContentValues values = new ContentValues();

        // This has the same row shape as the phone-number variant. The participant is then keyed
        // by contact id instead of phone number.
        values.put(DATE, DateTimeFormatUtil.dateToString(new Date()));
        values.put(IMSESSION_SES_STATE, 5);
        values.put(IMSESSION_BCONFERENCE, false);
        values.put(IMSESSION_BJOINABLE, false);

        if (!openWritableDatabase()) {
            return -1;
        }

        long sessionId = dbWriter.insert(TABLE_IMSESSION_NAME, null, values);
        AxLog.d("IMDatabase.createSessionForParticipantContactId(): Created session for contact."
                + " sessionDbId=%d contactId=%d contactDisplayName=%s\n",
                sessionId, contactId, contactDisplayName);

        // The single participant of the new session carries the contact id and name. The result is
        // -1 when that insert fails.
        long participantId = createParticipantForContactIdSession(sessionId, contactId, contactDisplayName);
        if (participantId == -1) {
            AxLog.w(11, "IMDatabase.createSessionForParticipantContactId(): Failed to create participant for session."
                    + " sessionDbId=%d contactId=%d contactDisplayName=%s\n",
                    sessionId, contactId, contactDisplayName);
            return -1;
        }

        return sessionId;
    }

    // called by getOrCreateSessionForSms in order to find if IMSession exists to send SMS to specific recipient
    public IMSession getOneToOneSessionByParticipantPhoneNumber(String phoneNumber) {
        if (!openReadableDatabase()) {
            return null;
        }

        IMSession session = null;

        // Finds the non-conference session having exactly one participant, whose phone number is the parameter.
        // Tables:
        // 1. TABLE_PARTICIPANT_NAME - all participants of all sessions
        // 2. ( SELECT IM_SESSION_ID ... - session IDs of participants with the given phone number
        // 3. ( SELECT _ID AS oneToOneId ... - IDs of all sessions with IMSESSION_BCONFERENCE == 0
        String queryString = "SELECT " + IM_SESSION_ID
                + " FROM " + TABLE_PARTICIPANT_NAME
                + " , ( SELECT " + IM_SESSION_ID + " AS id"
                + " FROM " + TABLE_PARTICIPANT_NAME
                + " WHERE " + PARTICIPANT_PHONE_NUMBER + " = ?"
                + " ) , ( SELECT " + _ID + " AS oneToOneId"
                + " FROM " + TABLE_IMSESSION_NAME
                + " WHERE " + IMSESSION_BCONFERENCE + " = 0"
                + " ) WHERE " + IM_SESSION_ID + " = id AND " + IM_SESSION_ID + " = oneToOneId"
                + " GROUP BY " + IM_SESSION_ID
                + " HAVING count(" + IM_SESSION_ID + ") = 1";

        // The HAVING count of 1 works as in getOneToOneSessionByParticipantUri. A session with one
        // participant whose number equals the argument gives 1 and is returned, while a session
        // with that number plus another participant gives 2. The number must match exactly as
        // stored.
        String[] selectionArgs = new String[] {phoneNumber};
        Cursor c = dbReader.rawQuery(queryString, selectionArgs);
        if(c == null) {
            return null;
        }

        if (c.moveToFirst()) {
            long id = c.getLong(c.getColumnIndex(IM_SESSION_ID));
            session = getIMSessionByDBID(id);
        }

        c.close();

        return session;
    }

    // Gets the 1:1 session whose single participant has the given contact id.
    public IMSession getOneToOneSessionByParticipantContactId(long contactId) {
        // Returns the 1:1 non-conference session whose only participant row has this contact id.
        // It returns null when there is none or the database cannot open.
        if (!openReadableDatabase()) {
            return null;
        }

        IMSession session = null;
        String[] selectionArgs = new String[] {Long.toString(contactId)};
        // This is the same three-way join and HAVING count = 1 as the URI and phone lookups, with
        // the inner filter on contact_id.
        String queryString = "SELECT " + IM_SESSION_ID
                + " FROM " + TABLE_PARTICIPANT_NAME
                + " , ( SELECT " + IM_SESSION_ID + " AS id"
                + " FROM " + TABLE_PARTICIPANT_NAME
                + " WHERE " + PARTICIPANT_CONTACT_ID + " = ?"
                + " ) , ( SELECT " + _ID + " AS oneToOneId"
                + " FROM " + TABLE_IMSESSION_NAME
                + " WHERE " + IMSESSION_BCONFERENCE + " = 0"
                + " ) WHERE " + IM_SESSION_ID + " = id AND " + IM_SESSION_ID + " = oneToOneId"
                + " GROUP BY " + IM_SESSION_ID
                + " HAVING count(" + IM_SESSION_ID + ") = 1";

        Cursor c = dbReader.rawQuery(queryString, selectionArgs);

        if (c == null) {
            return null;
        }

        if (c.moveToFirst()) {
            long id = c.getLong(c.getColumnIndex(IM_SESSION_ID));
            session = getIMSessionByDBID(id);
        }

        c.close();
        return session;

    }

    /**
     * Creates the single participant of an SMS session. The status column is not set, so it takes
     * the schema default, and the URI and contact id stay empty.
     */
    private long createParticipantForPhoneNumberSession(long sessionId, String phoneNumber) {
        ContentValues values = new ContentValues();

        // The display name is the number formatted by PhoneNumberUtils, while the raw number is
        // stored for exact matching in getOneToOneSessionByParticipantPhoneNumber.
        values.put(PARTICIPANT_DISPLAY_NAME, PhoneNumberUtils.formatForDisplay(phoneNumber));
        values.put(PARTICIPANT_PHONE_NUMBER, phoneNumber);
        values.put(IM_SESSION_ID, sessionId);

        if (!openWritableDatabase()) {
            return -1;
        }

        long participantId = dbWriter.insert(TABLE_PARTICIPANT_NAME, null, values);
        AxLog.d("IMDatabase.createParticipantForPhoneNumberSession(): Created participant."
                + " participantDbId=%d phoneNumber=%s sessionDbId=%d\n", participantId, phoneNumber, sessionId);

        return participantId;
    }

    /**
     * Creates the participant for a contact-based SMS session. The status column is not set, so it
     * takes the schema default, and the URI and phone number stay empty.
     */
    private long createParticipantForContactIdSession(long sessionId, long contactId, String displayName) {
        ContentValues values = new ContentValues();

        values.put(PARTICIPANT_DISPLAY_NAME, displayName);
        values.put(PARTICIPANT_CONTACT_ID, contactId);
        values.put(IM_SESSION_ID, sessionId);

        if (!openWritableDatabase()) {
            return -1;
        }

        long participantId = dbWriter.insert(TABLE_PARTICIPANT_NAME, null, values);
        AxLog.d("IMDatabase.createParticipantForContactIdSession(): Created participant."
                + " participantDbId=%d contactId=%d contactDisplayName='%s' sessionDbId=%d\n",
                participantId, contactId, displayName, sessionId);

        return participantId;
    }

    /**
     * Empties all four tables, messages first, with no transaction. The tables themselves stay,
     * and the AUTOINCREMENT counters are not reset by these deletes.
     */
    public void deleteDatabase() {
        if (openWritableDatabase()) {
            dbWriter.delete(TABLE_RAIMMESSAGE_NAME, null, null);
            dbWriter.delete(TABLE_PARTICIPANT_NAME, null, null);
            dbWriter.delete(TABLE_IMSESSION_NAME, null, null);
            dbWriter.delete(TABLE_IMERROR_NAME, null, null);
        }
    }

    /**
     * Reassigns the matching messages of the old session to the new one with a single update. The
     * old session row and its participants are not touched.
     */
    public void moveMesseagesToNewIMSession(long oldSessionDBID, long newSessionDBID) {
        ContentValues values = new ContentValues();
        values.put(IM_SESSION_ID, newSessionDBID);

        // only the messages not sent yet are moved
        String selection = IM_SESSION_ID + " = ? and " + IMMESSAGE_ERROR_ID + " <> -4";
        // -4 is the value of IM_ERROR_NONE. It is written into the SQL text, so only the old
        // session id is bound.
        String[] selectionArgs = new String[]{Long.toString(oldSessionDBID)};

        if(openWritableDatabase()) {
            dbWriter.update(TABLE_RAIMMESSAGE_NAME, values, selection, selectionArgs);
        }
    }

    /**
     * LIKE with no wildcard added matches the whole trimmed name. In SQLite it ignores case for
     * ASCII letters. An empty or null name returns an empty list without a query.
     */
    public List<Participant> getParticipantByParticipantName(String name) {
        List<Participant> participants = new ArrayList<Participant>();

        if(TextUtils.isEmpty(name)) {
            return participants;
        }

        // A "%" or "_" in the name is not escaped, so it still acts as a wildcard.
        String selection = PARTICIPANT_DISPLAY_NAME + " like ? ";
        String[] selectionArgs = new String[]{name.trim()};

        if(!openReadableDatabase()) {
            return participants;
        }

        Cursor c = dbReader.query(TABLE_PARTICIPANT_NAME,
                null,
                selection,
                selectionArgs,
                null,
                null,
                null);

        if(c != null) {
            if(c.moveToFirst()){
                do{
                    participants.add(new Participant(c));
                }while(c.moveToNext());
            }

            c.close();
        }

        return participants;
    }

    /**
     * Returns true as soon as one participant's session has an unread newest message. The list
     * must not be null, and an empty list gives false.
     */
    public boolean isNewMessageByParticipants(List<Participant> participants) {
        int size = participants.size();
        for (int i = 0; i < size; i++) {
            IMMessage lastMessage = getLastMessage(participants.get(i).getIMSessionID());
            if (lastMessage != null && lastMessage.isNew()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns the sessions of all participants whose name matches, newest first. It returns null
     * when nothing matches or the database cannot open.
     */
    public Cursor getIMSessionByDisplayName(String name) {
        if(!openReadableDatabase()) {
            return null;
        }

        List<Participant> participants = getParticipantByParticipantName(name);
        StringBuffer selection = new StringBuffer();
        int size = participants.size();
        if(size == 0) {
            return null;
        }

        // The session ids are numbers taken from the participant rows and appended straight into
        // the SQL text. For example, ids 4 and 9 give "_id = 4 or _id = 9", and no selection
        // arguments are needed.
        if(size >= 1) {
            selection.append(_ID + " = ");
            selection.append(participants.get(0).getIMSessionID());
            for(int i = 1; i < size; i++) {
                selection.append(" or " + _ID + " = ");
                selection.append(participants.get(i).getIMSessionID());
            }
        }

        return dbReader.query(TABLE_IMSESSION_NAME, null, selection.toString(), null, null, null, IMSESSION_SORT_ORDER);
    }

    // session ids whose participant names or message contents contain the text
    public Cursor findIMbyText(String text) {
        // The text is wrapped in "%" on both sides, so it matches anywhere in a name or message.
        // Any "%" or "_" inside the text still works as a wildcard.
        String pattern = "%" + text + "%";

        if(!openReadableDatabase()) {
            return null;
        }

        // The left join keeps sessions that have no messages, so they can still match by
        // participant name. DISTINCT and GROUP BY each leave one row per session id.
        String sql = "select DISTINCT im_participant_table.im_session_id from im_participant_table"
                + " left join im_raim_message_table on im_participant_table.im_session_id=im_raim_message_table.im_session_id"
                + " WHERE display_name like ? OR content like ?"
                + " GROUP BY im_participant_table.im_session_id";

        return dbReader.rawQuery(sql, new String[]{pattern, pattern});
    }

    public boolean hasAnyMessages() {
        if(!openReadableDatabase()) {
            return false;
        }

        // Fetches every message row just to read the count. The result is false when the database
        // cannot open.
        Cursor c = dbReader.query(TABLE_RAIMMESSAGE_NAME, null, null, null, null, null, null);
        int count = c.getCount();
        c.close();

        return count > 0;
    }

    /**
     * Opens the database file through SQLCipherOpenHelper. The schema is built on first creation,
     * and every table is rebuilt whenever the stored version differs.
     */
    private class DatabaseHelper  extends SQLCipherOpenHelper {

        public DatabaseHelper(Context context) {
            // The factory argument is null, and the name and version come from the outer
            // constants.
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            AxLog.i("IMDatabase.DatabaseHelper.onCreate(): Creating IM database.\n");

            //create im session table
            String cmd = "CREATE TABLE " + TABLE_IMSESSION_NAME + " ("
                    + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + DATE + " DATETIME, "
                    + IMSESSION_SES_STATE + " INTEGER, "
                    + IMSESSION_SUBJECT + " TEXT, "
                    + IMSESSION_UIID + " TEXT, "
                    + IMSESSION_LAST_KNOWN_UIID + " TEXT, "
                    + IMSESSION_BMODERATOR + " BOOLEAN DEFAULT false, "
                    + IMSESSION_CONFERENCE_URI + " TEXT, "
                    + IMSESSION_BCONFERENCE + " BOOLEAN DEFAULT false, "
                    + IMSESSION_BJOINABLE + " BOOLEAN DEFAULT false);";
            // The flags default to false, so a session inserted without bModerator, bConference or
            // bJoinable still has a defined value.
            db.execSQL(cmd);

            //create table for participant
            cmd = "CREATE TABLE " + TABLE_PARTICIPANT_NAME + " ("
                    + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + PARTICIPANT_DISPLAY_NAME + " TEXT, "
                    + PARTICIPANT_URI + " TEXT, "
                    + PARTICIPANT_STATUS + " BOOLEAN DEFAULT true, "
                    + IM_SESSION_ID + " INTEGER, "
                    + PARTICIPANT_PHONE_NUMBER + " TEXT, "
                    + PARTICIPANT_CONTACT_ID + " INTEGER);";
            db.execSQL(cmd);

            //create messages table from RAIMMessage
            cmd = "CREATE TABLE " + TABLE_RAIMMESSAGE_NAME + " ("
                    + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + IMMESSAGE_BNEW + " BOOLEAN, "
                    + IMMESSAGE_ERROR_ID + " INTEGER, "
                    + IMMESSAGE_CONTENT + " TEXT, "
                    + DATE + " DATETIME, "
                    + IMMESSAGE_FROM_ID + " INTEGER, "
                    + IM_SESSION_ID + " INTEGER);";
            db.execSQL(cmd);

            //create error table
            cmd = "CREATE TABLE " + TABLE_IMERROR_NAME + " ("
                    + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + IMERROR_REASON + " TEXT );";
            db.execSQL(cmd);

            // The metadata table is replaced with one that holds a single fixed locale row.
            db.execSQL("DROP TABLE IF EXISTS android_metadata");

            db.execSQL("CREATE TABLE android_metadata (locale TEXT DEFAULT 'en_US')");

            db.execSQL("INSERT INTO android_metadata VALUES ('en_US')");

            AxLog.i("IMDatabase.DatabaseHelper.onCreate(): IM database successfully created.\n");
        }

        /**
         * Every version change, whether up or down, drops all four tables and the metadata table
         * and then runs onCreate. Stored sessions, participants, messages and error reasons are
         * therefore lost.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            AxLog.i("IMDatabase.DatabaseHelper.onUpgrade(): Unrecognized database versions. Deleting IM database tables. oldVersion=%d newVersion=%d\n", oldVersion, newVersion);

            db.execSQL("DROP TABLE IF EXISTS " + TABLE_RAIMMESSAGE_NAME);

            db.execSQL("DROP TABLE IF EXISTS " + TABLE_PARTICIPANT_NAME);

            db.execSQL("DROP TABLE IF EXISTS " + TABLE_IMSESSION_NAME);

            db.execSQL("DROP TABLE IF EXISTS " + TABLE_IMERROR_NAME);

            db.execSQL("DROP TABLE IF EXISTS android_metadata");

            // Recreating through onCreate keeps the new schema identical to the schema of a fresh
            // install.
            onCreate(db);
        }

    }

    /**
     * A session uiid of -1 marks a session as terminated. cloneIMSession writes it as the text
     * "-1", and resetAllIMSessions writes it as a number.
     */
    private static final long IM_SESSION_TERMINATED_ID = -1;

    /**
     * These error ids are stored in the message errorId column. Only -1 (pending) and -2 (sending)
     * are rewritten in bulk, and -4 marks messages excluded from the unsent queries.
     */
    public static final long IM_ERROR_PRESENCE_NOT_AVAILABLE = 0;
    public static final long IM_ERROR_PENDING = -1;
    public static final long IM_ERROR_SENDING = -2;
    /**
     * IM_ERROR_NONE shares the value -4 with OTHER_SYSTEM_MESSAGE.
     * IM_ERROR_SESSION_TERMINATED_OR_LOST_REGISTER shares -5 with LEFT_SYSTEM_MESSAGE.
     */
    public static final long IM_ERROR_NONE = -4;
    public static final long IM_ERROR_SESSION_TERMINATED_OR_LOST_REGISTER = -5;

    /**
     * NOT_FOUND and SELF_PARTICIPANT_DB_ID are both -3. A -3 result means "not found" only in the
     * error-id lookups, and in from_id it means the local user.
     */
    public static final long NOT_FOUND = -3; //"-3" means not exists, so need to create a new entry
    public static final long JOIN_SYSTEM_MESSAGE = -6;
    public static final long LEFT_SYSTEM_MESSAGE = -5;
    /**
     * The system-message values are passed as the error id or sender of system messages.
     */
    public static final long OTHER_SYSTEM_MESSAGE = -4;
    public static final long REMOVE_SELF_PARTICIPANT_SYSTEM_MESSAGE = -7;
    /**
     * This value is stored as from_id for messages the local user sent. The unsent-message queries
     * filter on it.
     */
    public static final long SELF_PARTICIPANT_DB_ID = -3; //participant id used for self

    /**
     * This is the same -1 that the insert helpers return when no row could be written.
     */
    public static final long SAVE_DATABASE_FAILED = -1;

}
