/*
 * Searches stored instant-message records by text in the background and reports a SearchResultSet
 * of IMEntry items to a SearchResultObserver. One shared manager cancels any earlier query task
 * before it starts a new one on the AsyncTask thread pool. It also fetches the IMDatabase lazily,
 * and both the task and the result set read from it. The task turns the filter into a cursor, and
 * the result set builds each IMEntry on demand. To fill in the text, display date and sort time,
 * it looks up the session's participants and last message, or the session's own date when there is
 * no message.
 */
package com.belneza.connect.search.service;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;

import com.belneza.connect.IMDatabase.IMDatabase;
import com.belneza.connect.IMDatabase.IMMessage;
import com.belneza.connect.IMDatabase.IMSession;
import com.belneza.connect.PresenceUIEngine;
import com.belneza.connect.RegisterService;
import com.belneza.connect.search.SearchEntry;
import com.belneza.connect.search.SearchResultObserver;
import com.belneza.connect.search.SearchResultSet;
import com.belneza.connect.search.SearchTask;
import com.belneza.connect.search.SearchableService;
import com.belneza.connect.ui.mainscreen.ChatScreen;
import com.belneza.connect.util.DateTimeFormatUtil;

import java.util.Date;

public class IMSearchManager implements SearchableService {
    /**
     * Created lazily by getInstance and reused for every later search.
     */
    private static IMSearchManager theInstance;

    private IMQueryTask mQueryTask;

    /**
     * Get an instance of IMSearchManager
     * 
     * @return an instance of IMSearchManager
     */
    public static IMSearchManager getInstance() {
        if (theInstance == null) {
            theInstance = new IMSearchManager();
        }
        return theInstance;
    }

    private IMSearchManager() {
    }

    @Override
    public boolean doSearch(Context context, SearchResultObserver listener, long reqId, String arg, Object params) {
        // Holding the lock makes cancelling the old task, setting up the database and starting the
        // new task one step for callers that share the manager.
        synchronized (this) {
            if (mQueryTask != null) {
                mQueryTask.cancel(true);
                mQueryTask = null;
            }

            // This must happen before the task starts, because doInBackground and
            // IMSearchResultSet.populateObject both use mIMDb without a null check, so a search
            // has to go through doSearch.
            if (mIMDb == null)
                mIMDb = IMDatabase.getInstance();

            mQueryTask = new IMQueryTask(context, listener, reqId);
            mQueryTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, arg);
        }

        return true;
    }

    /**
     * Shared by every task and result set this manager creates; once set, it is kept for later
     * searches.
     */
    private IMDatabase mIMDb;

    private final class IMQueryTask extends SearchTask {
        public IMQueryTask(Context context, SearchResultObserver listener, long reqId) {
            super(SearchType.IMS_SEARCH, context, listener, reqId);
        }

        @Override
        protected SearchResultSet<?> doInBackground(String... args) {
            // Checked only once, before the query, so a cancel that arrives during the database
            // read does not stop it.
            if (isCancelled())
                return null;

            String aFilter = null;
            if (args != null && args.length > 0) {
                aFilter = args[0];
            }

            Cursor cursor = null;

            // With no filter the cursor stays null, and the listener still gets a result set that
            // wraps no cursor rather than a null result.
            if (aFilter != null) {
                cursor = mIMDb.findIMbyText(aFilter);

                if (cursor != null)
                    Log.d("IMQueryTask", "count=" + cursor.getCount());
            }

            return doInBackgroundFinished(new IMSearchResultSet(cursor, 2, mContext.getContentResolver()));
        }

        /**
         * Runs on the UI thread after doInBackground(Params...). The specified result is the value returned by doInBackground(Params...) or null if the task was cancelled or an exception
         * occurred.
         */
        @Override
        protected void onPostExecute(SearchResultSet<?> queryResult) {

            if (mListener != null) {
                // The listener gets the search type, the request id from doSearch and the result
                // set; the last argument is always null.
                mListener.onSearchComplete(mSearchType, mReqId, queryResult, null);
            }
        }

    }

    public final class IMSearchResultSet extends SearchResultSet<IMEntry> {
        private final String[] DISPLAY_NAMES = new String[] { "_id", "participants", "message" };

        public IMSearchResultSet(Cursor c, int searchableType, ContentResolver cr) {
            super(c, searchableType);
        }

        @Override
        protected IMEntry populateObject() {
            IMEntry result = null;
            Cursor c = getCursor();
            if (c != null) {
                // The session id is found by column name, so column order does not matter, but the
                // cursor must contain an im_session_id column.
                int sessionDBID = c.getInt(c.getColumnIndex("im_session_id"));
                Log.d("IMSearchResultSet", "populateObject() - position= " + getPosition() + " - "
                        + c.getPosition() + " sessionDBID=" + sessionDBID);
                String participants = getParticipants(sessionDBID);
                // Defaults used when the session has neither a last message nor a stored session:
                // empty text and date, not new, and time 0.
                String lastMessage = "";
                String date = "";
                boolean hasNew = false;
                long dateInMsecs = 0;

                IMMessage message = mIMDb.getLastMessage(sessionDBID);
                if (message != null) {
                    // Messages whose sender id marks them as system messages are shown as the
                    // notice text that ChatScreen.systemNotice builds, not as their raw content.
                    lastMessage = IMMessage.isSystemMessage(message.getFromID())
                            ? ChatScreen.systemNotice(RegisterService.getService(), message) : message.getContent();
                    date = message.getDate();
                    hasNew = message.isNew();
                    // The stored date string is parsed once. Its millisecond value becomes the
                    // sort time, and the same Date is formatted again relative to the current time
                    // for display.
                    Date d = DateTimeFormatUtil.stringToDate(date);
                    dateInMsecs = d.getTime();
                    Date now = new Date();
                    date = DateTimeFormatUtil.dateToRAIMMessageDateTimeString(d, now);
                }
                else {
                    // When there is no message, the session's own date is used instead. Its text
                    // is displayed as stored, and its millisecond value still serves as the sort
                    // time.
                    IMSession session = mIMDb.getIMSessionByDBID((long)sessionDBID);
                    if (session != null) {
                        date = session.getDate();
                        dateInMsecs = DateTimeFormatUtil.stringToMilliseconds(date);
                    }
                }
                result = new IMEntry(sessionDBID, participants, lastMessage, date, hasNew,
                                     dateInMsecs);

                Log.d("IMEntry", "entry: " + result.toString());
            }
            return result;
        }

        @Override
        public String[] getColumnNames() {
            return DISPLAY_NAMES;
        }

        /**
         * Participant names come from the database and are shortened by PresenceUIEngine before
         * they reach the entry.
         */
        private String getParticipants(int sessionDBID) {
            // Show short names for IM

            String aString = PresenceUIEngine.shortenParticipantNames(mIMDb.getAllStatusParticipantsBySessionDBID(sessionDBID));
            return aString;
        }
    }

    public final class IMEntry extends SearchEntry {
        private int mSessionDBID;
        private String mParticipantNames;
        private String mLastMessage;
        private String mDate;
        private boolean mHasNew;
        // mTimeMsecs defined in superClass

        public IMEntry(int sessionDBID, String participantNames, String lastMessage, String date,
                boolean hasNew, long lastMessageDate) {
            mSessionDBID = sessionDBID;
            mParticipantNames = participantNames;
            mLastMessage = lastMessage;
            mDate = date;
            mHasNew = hasNew;
            // mTimeMsecs is inherited from SearchEntry and holds the last message's time or, when
            // there is none, the session's time.
            mTimeMsecs = lastMessageDate;
        }

        public int getSessionBDID() {
            return mSessionDBID;
        }

        public String getParticipants() {
            return mParticipantNames;
        }

        public String getLastMessages() {
            return mLastMessage;
        }

        public String getDate() {
            return mDate;
        }

        public boolean hasNewMessage() {
            return mHasNew;
        }

        @Override
        public String toString() {
            return "IM[session=" + mSessionDBID + "; parts=" + mParticipantNames + "; lastMsg="
                    + mLastMessage + "; date=" + mDate + "; mHasNew=" + mHasNew + "; mTimeMsecs="
                    + mTimeMsecs + "]";
        }
    }
}
