/*
 * Loads call-log items on a background thread pool and returns them to a search observer, using
 * the same cancel-and-restart pattern as the other search managers. doSearch cancels the previous
 * task under the instance lock, turns the option into an integer mode, and starts a new task. The
 * task reads either all items or only missed items from the CallLogDatabase singleton and closes
 * the database. It then wraps the list in a result set that onPostExecute passes to the listener.
 * The projection and column index constants describe a call-log row layout for other code to
 * share.
 */
package com.belneza.connect.search.service;

import android.content.Context;
import android.os.AsyncTask;
import android.provider.CallLog;

import com.belneza.connect.CallLogDatabase.CallLogDatabase;
import com.belneza.connect.CallLogDatabase.CallLogItem;
import com.belneza.connect.search.SearchResultObserver;
import com.belneza.connect.search.SearchResultSet;
import com.belneza.connect.search.SearchTask;
import com.belneza.connect.search.SearchableService;
import com.belneza.connect.ui.PeUIGroup;

import java.util.ArrayList;

/**
 * The CallLog Search management class
 */
public class CallLogSearchManager implements SearchableService {
    public static final int DEFAULT_TYPE = -1;
    public static final int ANSWER_ELSEWHERE_TYPE = 100;
    public static final int VIDEO_ANSWER_ELSEWHERE_TYPE = 101;
    public static final int VIDEO_INCOMING_TYPE         = 102;
    public static final int VIDEO_OUTGOING_TYPE         = 103;
    public static final int VIDEO_MISSED_TYPE           = 104;
    
    public static final int BUDDY_FAVORITES_MODE = -2;
    
    /**
     * Only FILTER_TYPE_MISSED_CALLS changes what the task loads; every other value, including the
     * default -1, returns all call-log items.
     */
    public static final int FILTER_TYPE_ALL_CALLS               = 0;
    public static final int FILTER_TYPE_MISSED_CALLS            = 1;
    public static final int FILTER_TYPE_INCOMING_CALLS          = 2;
    public static final int FILTER_TYPE_OUTGOING_CALLS          = 3;
    
    public static final int FILTER_TYPE_DELETE_CALL_HISTORY     = 4;
    public static final int FILTER_TYPE_NEW_MISSED_CALLS        = 5;
    
    /**
     * Column order here fixes the index constants below; inserting or moving a column means
     * shifting the matching index constants too.
     */
    public static final String[] CALL_LOG_PROJECTION_NEW = new String[] {
            CallLog.Calls._ID,                  // 0-Clients id for log item 
            CallLog.Calls.NUMBER,               // 1-Original number
            CallLog.Calls.DATE,                 // 2-Time stamp
            CallLog.Calls.DURATION,             // 3-If applicable
            CallLog.Calls.TYPE,                 // 4-Type
            CallLog.Calls.CACHED_NAME,          // 5-CNAM if known
            CallLog.Calls.FEATURES,             // 6-Extra info, for complex call types
            CallLog.Calls.GEOCODED_LOCATION,    // 7-Geocoded location
            CallLog.Calls.COUNTRY_ISO,          // 8-Country ISO code where call originated from.
            CallLog.Calls.CACHED_NUMBER_LABEL,  // 9-Label for the number that matched the lookup. (Home, Work)
    };

    /**
     * Each index is the position of its column in CALL_LOG_PROJECTION_NEW; for example
     * CALL_TYPE_COLUMN_INDEX 4 reads CallLog.Calls.TYPE.
     */
    public static final int ID_COLUMN_INDEX             = 0;
    public static final int NUMBER_COLUMN_INDEX         = 1;
    public static final int DATE_COLUMN_INDEX           = 2;
    public static final int DURATION_COLUMN_INDEX       = 3;
    public static final int CALL_TYPE_COLUMN_INDEX      = 4;
    public static final int CALLER_NAME_COLUMN_INDEX    = 5;
    public static final int EXTRA_TYPE_COLUMN_INDEX     = 6;
    public static final int GEO_LOCATION_COLUMN_INDEX   = 7;
    public static final int COUNTRY_ISO_COLUMN_INDEX    = 8;
    public static final int CALLER_NUMBERLABEL_COLUMN_INDEX = 9;
     
    private static CallLogSearchManager theInstance = null;
    /**
     * Latest task started by doSearch, replaced under the instance lock so that a new search
     * cancels the running one.
     */
    private CallLogQueryTask mQueryTask = null;
    
    /** singleton access */
    public static CallLogSearchManager getInstance() {
        if (theInstance == null) {
            theInstance = new CallLogSearchManager();
        }
        return theInstance;
    }

    @Override
    public boolean doSearch(Context context, SearchResultObserver listener, long id, String query,  Object option) {
        // cancel(true) interrupts the old task, and AsyncTask then skips its onPostExecute, so
        // only the newest request reaches its listener.
        synchronized (this) {
            if (mQueryTask != null) {
                mQueryTask.cancel(true);
                mQueryTask = null;
            }
            mQueryTask = new CallLogQueryTask(context, listener, id);
            
            // A missing or non-Integer option gives -1, which loads all calls; Integer 1 becomes
            // "1" here and selects missed calls in the task.
            int mode = -1;
            if (option != null && option instanceof Integer) {
                mode = (int) option;
            }
            
            mQueryTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, String.valueOf(mode), query);
        }
        return true;
    }

    private final class CallLogQueryTask extends SearchTask {
        public CallLogQueryTask(Context context, SearchResultObserver listener, long id) {
            super(SearchType.CALL_LOG_SEARCH, context, listener, id);
        }

        @Override
        protected SearchResultSet<?> doInBackground(String... params) {
            // Checked only once, before the database read; a cancel arriving later does not stop
            // the read.
            if (isCancelled()) {
                return null;
            }
            
            int mode = Integer.parseInt(params[0]);
            
            ArrayList<CallLogItem> callList;
            CallLogDatabase db = CallLogDatabase.getInstance();
            
            // Example: mode 1 reads only missed items, while modes 0, 2, 3 and -1 all fall to the
            // full list.
            if (mode != FILTER_TYPE_MISSED_CALLS) {
                callList = db.getAllCalLogItems();
            } else {
                callList = db.getAllMissedCalLogItems();
            }
            // Closed right after the read on this worker thread; the list already returned is used
            // after the close.
            db.closeDatabase();
 
            // A null list from the database becomes an empty list inside the result set, so the
            // listener never sees a null call list.
            SearchResultSet<?> resultSet = new CallLogSearchResultSet(callList, 1);
            return doInBackgroundFinished(resultSet);
        }

        @Override
        protected void onPostExecute(SearchResultSet<?> result) {
            if (mListener != null) {
                mListener.onSearchComplete(mSearchType, mReqId, result, null);
            }
        }
    }
    
    /**
     * Exposes the loaded call-log items through getCallLogList; the list is never null after
     * construction.
     */
    public final class CallLogSearchResultSet extends SearchResultSet<PeUIGroup> {
        private final String[] DISPLAY_NAMES = new String[] { 
                "_id", 
                "displayName",
                "calllog"
           };
        private ArrayList<CallLogItem> mList;
        
        public CallLogSearchResultSet(ArrayList<CallLogItem> list, int type) {
            super(null, type);
            
            mList = list;
            if (mList == null) {
                mList = new ArrayList<CallLogItem>(); 
            }
        }
        
        public ArrayList<CallLogItem> getCallLogList() {
            return mList;
        }
        
        @Override
        public String[] getColumnNames() {
            return DISPLAY_NAMES;
        }

        @Override
        protected PeUIGroup populateObject() {
            return null;
        }
    }
}
