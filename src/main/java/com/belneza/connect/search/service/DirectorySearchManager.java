/*
 * Searches the enterprise directory by name on a background task. It looks either only in the
 * local DirectoryDatabase or asks the directory server through TransMgrApi and then reloads the
 * database from the reply. doSearch cancels any running DirectoryQueryTask under mSynchedObj and
 * starts a new one. The task fills a DirectorySearchResultSet, and onPostExecute passes it to the
 * observer with a SearchError built from the request status and reason. A separate list of
 * DirectorySearchListener objects is called through notifyResetDirectorySearch.
 */
package com.belneza.connect.search.service;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import com.belneza.connect.DirectoryDatabase;
import com.belneza.connect.jni.transmgr.DirectoryUserEntry;
import com.belneza.connect.jni.transmgr.DirectoryUserQueryRsp;
import com.belneza.connect.jni.transmgr.TransMgrApi;
import com.belneza.connect.search.SearchError;
import com.belneza.connect.search.SearchResultObserver;
import com.belneza.connect.search.SearchResultSet;
import com.belneza.connect.search.SearchTask;
import com.belneza.connect.search.SearchableService;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

public class DirectorySearchManager implements SearchableService {
    /**
     * Created by the first getInstance call; all callers share it and its running task.
     */
    private static DirectorySearchManager theInstance = null;
    private static final String[] PROJECTION = new String[] {
        "_id",
        "user_id",
        "full_name",
        "dir_num",
        "enterprise_num",
        "email",
        "im_address",
        "cell_num",
        "home_num",
        "contact_id",
    };
    /**
     * Bound with a "%...%" pattern for substring matches on full_name; rows come back sorted by
     * full name in ascending order.
     */
    private static final String SELECTION = "full_name like ?";
    private static final String SORT_ORDER = "full_name ASC";
    
    /**
     * The current running query
     */
    private DirectoryQueryTask mQueryTask;
    /**
     * Lock that makes cancelling and replacing mQueryTask in doSearch one step.
     */
    private Object mSynchedObj = new Object();
    /**
     * Copy-on-write, so notifyResetDirectorySearch iterates a snapshot even while listeners are
     * added or removed.
     */
    private CopyOnWriteArrayList<DirectorySearchListener> mDirSearchObservers;
    
    public interface DirectorySearchListener {
    	public void resetToDirectorySearch();
    }
    
    /*
     * Constructor
     */
    private DirectorySearchManager() {
    	super();
    	
    	mDirSearchObservers = new CopyOnWriteArrayList<DirectorySearchListener>();
    }
    
    public static DirectorySearchManager getInstance() {
        if (null == theInstance) {
            theInstance = new DirectorySearchManager();
        }

        return theInstance;
    }
    
    /**
     * Only a Boolean true extra object selects the local-database search; false, null or any other
     * type sends the query to the directory server. Always returns true, and results arrive
     * through the observer.
     */
    @Override
    public boolean doSearch(Context context,
            SearchResultObserver listener,
            long reqId,
            String query,
            Object extraObject) {
    	
        synchronized (mSynchedObj) {
            if (null != mQueryTask) {
                mQueryTask.cancel(true);
                mQueryTask = null;
            }
            
            boolean localSearch = false;
            if (extraObject instanceof Boolean) {
            	localSearch = ((Boolean) extraObject).booleanValue();
            }
            
            mQueryTask = new DirectoryQueryTask(context, listener, reqId, localSearch);
            mQueryTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, query);
        }

        return true;
    }

    /**
     * Queries the directory, either the local database or the directory server.
     */
    private final class DirectoryQueryTask extends SearchTask { 
    	private boolean mLocalSearch;
    	/**
    	 * Stays -1 when no server reply was obtained; it becomes 0 for a local search and the
    	 * server's status otherwise.
    	 */
    	private int mReqStatus = -1;
    	private String mReqReason;
    	
        /**
         * Constructor
         * 
         * @param context
         * @param listener - receives the results
         * @param reqId - the request id
         * @param localSearch - true to search only the local directory database
         */
        public DirectoryQueryTask(Context context, SearchResultObserver listener, long reqId, boolean localSearch) {
            super(SearchType.ENTERPRISE_CONTACTS_SEARCH, context, listener, reqId);
            
            mLocalSearch = localSearch;
        }

        @Override
        protected void onPreExecute() {
        }
        
        /**
         * The local path binds "%query%", so a null query becomes the pattern "%null%". The server
         * path sends only the name. When the reply has a user list, the stored directory is wiped,
         * refilled with those users and every row with a non-null full_name is read back, so the
         * result reflects the reply with no further filtering. A reply without a user list gives a
         * null set. The database is closed before returning.
         */
        @Override
        protected SearchResultSet<?> doInBackground(String... name) {
            if (isCancelled()) return null;

        	DirectorySearchResultSet resultSet = null;
            String query = null;
            if (null != name && name.length > 0) {
            	query = name[0];
            }
            
            DirectoryDatabase dirDb = DirectoryDatabase.getInstance(mContext);
            if (mLocalSearch) {
                // Look for name containing name argument
                String[] selectionArgs = new String[] { "%" + query + "%" };
            	Cursor cursor = dirDb.queryDatabase(PROJECTION, SELECTION, selectionArgs, SORT_ORDER);
            	resultSet = new DirectorySearchResultSet(cursor, 1);
            	
            	mReqStatus = 0;
            	mReqReason = "";
            } else {
	            // Request contacts from the Directory Server and insert them in our Database.
	            DirectoryUserQueryRsp rspMsg = TransMgrApi.DirectoryUserQueryProxy(
	            		query,
	            		null,
	                    null,
	                    null,
	                    null,
	                    null,
	                    null,
	                    null,
	                    null
	            	);
	            
	            // A null reply keeps status -1, sets a reason and leaves the result set null.
	            if (rspMsg == null) {
	            	mReqReason = "Failed to create directory query request";
	            } else {
	            	mReqStatus = rspMsg.getStatus();
	            	mReqReason = rspMsg.getReason();

		            ArrayList<DirectoryUserEntry> users = rspMsg.getUserList();
		            
		            // Replace the stored directory with the returned users and read them all back
		            if (users != null) {
		            	dirDb.deleteDatabase();
	            		dirDb.save(users);
	            		
	            		String query1 = "%%";	// query all in the database
	            		String []argList = new String[]{ query1 };
	            		
	                	Cursor cursor = dirDb.queryDatabase(PROJECTION, SELECTION, argList, SORT_ORDER);
	                	resultSet = new DirectorySearchResultSet(cursor, 1);
		             }
	            }
            }
            
            dirDb.close();
            
            return doInBackgroundFinished(resultSet);
        }

        @Override
        protected void onPostExecute(SearchResultSet<?> resultSet) {
            // Hand the results to the listener, if there is one; otherwise release them
            if (null != mListener) {
            	// The error object is built on success too; a local search reports status 0 and an
            	// empty reason.
            	SearchError searchError = new SearchError(mReqStatus, mReqReason);
                mListener.onSearchComplete(mSearchType, mReqId, resultSet, searchError);
            } else if (resultSet != null) {
            	resultSet.close();
            }
        }
    }
    
    public final class DirectorySearchResultSet extends SearchResultSet<DirectoryUserEntry> {
    	// Directory Database Row/Column information
        private final String[] DISPLAY_NAMES = new String[] {
                "_id", "fullName"
            };
    	
    	public DirectorySearchResultSet(Cursor cursor, int defaultSort) {
            super(cursor, defaultSort);
        }

		/**
		 * Reads each field by column name, so the order of PROJECTION does not matter; returns
		 * null when the set wraps no cursor.
		 */
		@Override
		protected DirectoryUserEntry populateObject() {
			DirectoryUserEntry dirObj = null;
            Cursor cursor = this.getCursor();
            if (null != cursor) {
            	dirObj = new DirectoryUserEntry();
            	dirObj.setId(cursor.getInt(cursor.getColumnIndex("_id")));
            	dirObj.setUserId(cursor.getString(cursor.getColumnIndex("user_id")));
            	dirObj.setFullName(cursor.getString(cursor.getColumnIndex("full_name")));
            	dirObj.setDirNum(cursor.getString(cursor.getColumnIndex("dir_num")));
            	dirObj.setEnterpriseNum(cursor.getString(cursor.getColumnIndex("enterprise_num")));
            	dirObj.setEmail(cursor.getString(cursor.getColumnIndex("email")));
            	dirObj.setImAddress(cursor.getString(cursor.getColumnIndex("im_address")));
            	dirObj.setCellNum(cursor.getString(cursor.getColumnIndex("cell_num")));
            	dirObj.setHomeNum(cursor.getString(cursor.getColumnIndex("home_num")));

            	dirObj.setContactId(cursor.getString(cursor.getColumnIndex("contact_id")));
            }
            
            return dirObj;
		}

		@Override
		public String[] getColumnNames() {
			return DISPLAY_NAMES;
		}

		/**
		 * Reports the two display names, not the ten columns in the cursor's projection.
		 */
		@Override
		public int getColumnCount() {
			return DISPLAY_NAMES.length;
		}
    }
    
    /**
     * Removing first keeps at most one copy of a listener and moves a re-added one to the end of
     * the notification order.
     */
    public void addDirectorySearch(DirectorySearchListener observer) {
    	mDirSearchObservers.remove(observer);
    	mDirSearchObservers.add(observer);
    }
    
    public void removeDirectorySearch(DirectorySearchListener observer) {
    	mDirSearchObservers.remove(observer);
    }
    
    /**
     * Calls every registered listener in registration order, iterating a snapshot of the list.
     */
    public void notifyResetDirectorySearch() {
    	for (DirectorySearchListener observer : mDirSearchObservers) {
    		observer.resetToDirectorySearch();
    	}
    }
}
