/*
 * Runs favorites searches in the background against FavoriteDatabase and hands the result to a
 * SearchResultObserver as a SearchResultSet of FavoriteEntry rows. One shared manager keeps a
 * single query task in flight: each doSearch cancels the task it started before, then starts a new
 * one on the AsyncTask thread pool. The task's background step fetches a cursor for the filter and
 * wraps it in a result set, whose populateObject turns the row at the cursor's current position
 * into a FavoriteEntry. The finished result set reaches the listener on the UI thread along with
 * the request id given to doSearch, so callers can match replies to requests.
 */
package com.belneza.connect.search.service;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;

import com.belneza.connect.FavoriteDatabase.FavoriteDatabase;
import com.belneza.connect.search.SearchResultObserver;
import com.belneza.connect.search.SearchResultSet;
import com.belneza.connect.search.SearchTask;
import com.belneza.connect.search.SearchableService;

public class FavoriteSearchManager implements SearchableService {

    /**
     * Created lazily by getInstance; with the constructor private, that method is the only way to
     * obtain a manager.
     */
    private static FavoriteSearchManager theInstance;

    /** The currently running {@link FavoriteQueryTask} instance. Used to allow cancelling the previous search in case a new
     *  search has been requested. */
    private FavoriteQueryTask mQueryTask;

    public static FavoriteSearchManager getInstance() {
        if (theInstance == null) {
            theInstance = new FavoriteSearchManager();
        }
        return theInstance;
    }

    private FavoriteSearchManager() {
    }

    @Override
    public boolean doSearch(Context context, SearchResultObserver listener, long reqId, String searchString, Object args) {
        // The lock makes the check, cancel and replacement of mQueryTask a single step for callers
        // that share this instance.
        synchronized (this) {
            if (mQueryTask != null) {
                // cancel(true) also interrupts the old task's thread if it is running, and
                // AsyncTask does not call onPostExecute for a cancelled task.
                mQueryTask.cancel(true);
                mQueryTask = null;
            }

            mQueryTask = new FavoriteQueryTask(context, listener, reqId);
            mQueryTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, searchString);
        }

        // Always true, because the search is only queued here and its outcome arrives later
        // through the listener.
        return true;
    }
    public final class FavoriteSearchResultSet extends SearchResultSet<FavoriteEntry> {
        private final String[] DISPLAY_NAMES = new String[] {"_id", "displayName", "favorite" };

        public FavoriteSearchResultSet(Cursor c, int searchableType, ContentResolver cr) {
            super(c, searchableType);
        }

        @Override
        public String[] getColumnNames() {
            return DISPLAY_NAMES;
        }

        @Override
        protected FavoriteEntry populateObject() {
            FavoriteEntry result = null;
            Cursor c = getCursor();
            if (c != null) {
                // Columns are read by position, so this depends on the favorites cursor's column
                // order: 0 database id, 1 contact id, 2 name, 3 type, 4 star column, 5 type label,
                // 6 star value. Type sits after name in the cursor but before it in the
                // constructor. With no cursor the entry is null.
                result = new FavoriteEntry(c.getLong(0), c.getLong(1), c.getInt(3), c.getString(2), c.getInt(4), c.getString(5), c.getString(6));
            }
            return result;
        }
    }

    public final class FavoriteEntry {
        private long mDatabaseId;
        private long mContactId;
        private int mType;
        private String mName;
        private int mStarColumn;
        private String mTypeLabel;
        private String mStarValue;

        public FavoriteEntry(long dbId, long contactId, int type, String name, int starcolumn, String typelabel, String starvalue) {
            mDatabaseId = dbId;
            mContactId = contactId;
            mType = type;
            mName = name;
            mStarColumn = starcolumn;
            mTypeLabel = typelabel;
            mStarValue = starvalue;
        }

        public long getDatabaseId() {
            return mDatabaseId;
        }

        public long getContactId() {
            return mContactId;
        }

        public int getType(){
            return mType;
        }

        public String getName(){
            return mName;
        }

        public int getStarColumn(){
            return mStarColumn;
        }

        public String getTypeLabel(){
            return mTypeLabel;
        }

        public String getStarValue(){
            return mStarValue;
        }

        @Override
        public String toString() {
            return "Contact[" +
                    "mDatabaseId=" + mDatabaseId +
                    ", mContactId=" + mContactId +
                    ", type=" + mType +
                    ", name=" + mName +
                    ", starColumn=" + mStarColumn +
                    ", typeLabel=" + mTypeLabel;
        }
    }

    /**
     * Non-static, so it can reach the outer manager; it is tagged FAVORITES_SEARCH so the listener
     * can tell which service answered.
     */
    private final class FavoriteQueryTask extends SearchTask {

        public FavoriteQueryTask(Context context, SearchResultObserver listener, long reqId) {
            super(SearchType.FAVORITES_SEARCH, context, listener, reqId);
        }

        @Override
        protected SearchResultSet<?> doInBackground(String... args) {
            // Cancellation is checked only once, before the query, so a cancel that arrives later
            // does not stop the database read.
            if (isCancelled()) return null;

            String aFilter = null;
            if (args != null && args.length > 0) {
                aFilter = args[0];
            }

            FavoriteDatabase favdbInstance = FavoriteDatabase.getInstance();
            // With no arguments the filter stays null and is passed to getAllFavorites unchanged.
            Cursor cursor = favdbInstance.getAllFavorites(aFilter);
            favdbInstance.closeDatabase();
            return doInBackgroundFinished(new FavoriteSearchResultSet(cursor, 2, mContext.getContentResolver()));
        }

        @Override
        protected void onPostExecute(SearchResultSet<?> queryResult) {
            // The listener gets the search type, the request id from doSearch and the result set;
            // the last argument is always null here.
            if (mListener != null) {
                mListener.onSearchComplete(mSearchType, mReqId, queryResult, null);
            }
        }

    }

    /**
     * Points at the Contacts provider's strequent list, which holds starred and frequently
     * contacted contacts.
     */
    protected Uri getSearchContentUri() {
        return ContactsContract.Contacts.CONTENT_STREQUENT_URI;
    }

}
