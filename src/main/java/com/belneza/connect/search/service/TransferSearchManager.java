/*
 * Searches transfer records held in TransferDatabase by text in the background and reports a
 * SearchResultSet of TransferEntry items to a SearchResultObserver. One shared manager cancels any
 * earlier query task and starts a new one on the AsyncTask thread pool, fetching the database
 * lazily on the first search. The task turns the filter into a cursor. The result set then builds
 * each TransferEntry from named columns of the row at the cursor's current position, using the
 * transfer time as the entry's sort time.
 */
package com.belneza.connect.search.service;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;

import com.belneza.connect.TransferDatabase.TransferDatabase;
import com.belneza.connect.search.SearchEntry;
import com.belneza.connect.search.SearchResultObserver;
import com.belneza.connect.search.SearchResultSet;
import com.belneza.connect.search.SearchTask;
import com.belneza.connect.search.SearchableService;

public class TransferSearchManager implements SearchableService {
    /**
     * Created lazily by getInstance and reused for every later search.
     */
    private static TransferSearchManager theInstance;

    private TransferQueryTask mQueryTask;

    /**
     * Get an instance of TransferSearchManager
     * 
     * @return an instance of TransferSearchManager
     */
    public static TransferSearchManager getInstance() {
        if (theInstance == null) {
            theInstance = new TransferSearchManager();
        }
        return theInstance;
    }

    private TransferSearchManager() {
    }

    @Override
    public boolean doSearch(Context context, SearchResultObserver listener, long reqId, String arg, Object params) {
        // The lock makes cancelling the old task, fetching the database and starting the new task
        // one step for callers that share the manager.
        synchronized (this) {
            if (mQueryTask != null) {
                // cancel(true) interrupts a running old task, and AsyncTask then skips its
                // onPostExecute, so the superseded request never reaches its listener through it.
                mQueryTask.cancel(true);
                mQueryTask = null;
            }

            // mIMDb holds the TransferDatabase here. It is set before the task runs because
            // doInBackground reads it without a null check.
            if (mIMDb == null)
                mIMDb = TransferDatabase.getInstance();

            mQueryTask = new TransferQueryTask(context, listener, reqId);
            mQueryTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, arg);
        }

        return true;
    }

    /**
     * Set on the first doSearch and kept for every later search by this manager.
     */
    private TransferDatabase mIMDb;

    private final class TransferQueryTask extends SearchTask {
        public TransferQueryTask(Context context, SearchResultObserver listener, long reqId) {
            super(SearchType.TRANSFERS_SEARCH, context, listener, reqId);
        }

        @Override
        protected SearchResultSet<?> doInBackground(String... args) {
            // Checked only once, so a cancel that comes during the query does not interrupt the
            // read.
            if (isCancelled())
                return null;

            String aFilter = null;
            if (args != null && args.length > 0) {
                aFilter = args[0];
            }

            Cursor cursor = null;

            // With no filter there is no query: the cursor stays null, and the listener still
            // receives a result set that wraps no cursor.
            if (aFilter != null) {
                cursor = mIMDb.findTransfers(aFilter);

                if (cursor != null)
                    Log.d("TransferQueryTask", "count=" + cursor.getCount());
            }

            return doInBackgroundFinished(new TransferSearchResultSet(cursor, 0, mContext.getContentResolver()));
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

    public final class TransferSearchResultSet extends SearchResultSet<TransferEntry> {
        public TransferSearchResultSet(Cursor c, int searchableType, ContentResolver cr) {
            super(c, searchableType);
        }

        @Override
        protected TransferEntry populateObject() {
            TransferEntry result = null;
            Cursor c = getCursor();
            if (c != null) {
                // Columns are found by name, so their order in the cursor does not matter, but the
                // cursor must contain _id, transfer_name, transfer_number and transfer_time.
                int id = c.getInt(c.getColumnIndex("_id"));
                String name = c.getString(c.getColumnIndex("transfer_name"));
                String number = c.getString(c.getColumnIndex("transfer_number"));
                // transfer_time is read as a long and stored as the entry's mTimeMsecs.
                long time = c.getLong(c.getColumnIndex("transfer_time"));
                result = new TransferEntry(id, name, number, time);

                Log.d("TransferEntry", "entry: " + result.toString());
            }
            return result;
        }

        @Override
        public String[] getColumnNames() {
            return null;
        }

    }

    public final class TransferEntry extends SearchEntry {
        private int mId;
        private String mTransferName;
        private String mTransferNumber;
        // mTimeMsecs defined in superClass

        public TransferEntry(int id, String name, String number, long transferTime) {
            mId = id;
            mTransferName = name;
            mTransferNumber = number;
            // mTimeMsecs is inherited from SearchEntry; for transfers it carries the transfer time
            // read from the cursor.
            mTimeMsecs = transferTime;
        }

        public int getId() {
            return mId;
        }

        /**
         * This is the only setter: the name can be replaced after construction, while the id,
         * number and time stay as they were built.
         */
        public void setTransferName(String name) {
            mTransferName = name;
        }

        public String getTransferName() {
            return mTransferName;
        }

        public String getTransferNumber() {
            return mTransferNumber;
        }

        @Override
        public String toString() {
            return "Transfer[id=" + mId + "; mTransferName=" + mTransferName + "; mTransferNumber=" + mTransferNumber
                    + "; mTimeMsecs=" + mTimeMsecs + "]";
        }
    }
}
