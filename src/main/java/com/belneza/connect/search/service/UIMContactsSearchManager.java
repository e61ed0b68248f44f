/*
 * Runs contact searches against PresenceUIMEngine on a background thread and reports the results
 * to a SearchResultObserver. doSearch cancels any query still running and starts a new
 * UIMContactQueryTask on the AsyncTask thread pool, passing the mode and search string as string
 * parameters. The task picks favorite or all contacts by mode, sorts them by display name ignoring
 * case, and wraps them in a UIMContactsSearchResultSet that onPostExecute hands to the listener
 * with no error. The singleton holds only the current task, and doSearch changes it under the
 * instance lock.
 */
package com.belneza.connect.search.service;

import android.content.Context;
import android.os.AsyncTask;

import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;
import com.belneza.connect.PresenceUIMEngine;
import com.belneza.connect.search.SearchResultObserver;
import com.belneza.connect.search.SearchResultSet;
import com.belneza.connect.search.SearchTask;
import com.belneza.connect.search.SearchableService;
import com.belneza.connect.ui.PeUIGroup;
import com.belneza.connect.uim.UIMContact;

import java.util.ArrayList;

/**
 * Responsible for helping to search for UIM Contacts.
 */
public class UIMContactsSearchManager implements SearchableService {

	/**
	 * Passed as doSearch's data to search only favorite contacts; any other Integer, or data that
	 * is not an Integer (which leaves the default of -1), searches all contacts.
	 */
	public static final int UIM_CONTACT_FAVORITES_MODE = -2;
	private static UIMContactsSearchManager theInstance = null;
	private UIMContactQueryTask mQueryTask;
	
	/**
	 * Creates the single instance lazily on first call; this check is not synchronized.
	 */
	public static UIMContactsSearchManager getInstance() {
		if (theInstance == null) {
			theInstance = new UIMContactsSearchManager();
		}
		
		return theInstance;
	}
	
	private UIMContactsSearchManager() {
		
	}

	@Override
	public boolean doSearch(Context context, SearchResultObserver resultObserver,
			long requestId, String searchStr, Object data) {
		synchronized (this) {
			// cancel previous query
			if (mQueryTask != null) {
				// A cancelled AsyncTask gets onCancelled instead of onPostExecute, so the replaced
				// request is never reported to its observer.
				mQueryTask.cancel(true);
				mQueryTask = null;
			}
			mQueryTask = new UIMContactQueryTask(context, resultObserver, requestId);
			int mode = -1;
			if (data != null && data instanceof Integer){
				mode = ((Integer)data).intValue();
			}
			// The mode travels as a string because the task's params are Strings; for example data
			// Integer(-2) becomes "-2" and is parsed back in doInBackground, which selects
			// favorites.
			AsyncTaskInstrumentation.executeOnExecutor(mQueryTask, AsyncTask.THREAD_POOL_EXECUTOR, String.valueOf(mode), searchStr);
			return true;
		}
	}
	
	
	public final class UIMContactsSearchResultSet extends SearchResultSet<PeUIGroup> {
		
		private ArrayList<UIMContact> mContacts;
		
		public UIMContactsSearchResultSet(ArrayList<UIMContact> contacts, int searchQueryStatus) {
			super(null, searchQueryStatus);
			mContacts = contacts;
			// A null list from the task becomes an empty one, so getContacts never returns null.
			if (mContacts == null) {
				mContacts = new ArrayList<UIMContact>();
			}
		}
		
		public ArrayList<UIMContact> getContacts() {
			return mContacts;
		}

		/**
		 * Contacts are read through getContacts; the column and row methods here return null.
		 */
		@Override
		public String[] getColumnNames() {
			return null;
		}

		@Override
		protected PeUIGroup populateObject() {
			return null;
		}
		
	}
	
	private final class UIMContactQueryTask extends SearchTask {

		public UIMContactQueryTask(Context context, SearchResultObserver resultObserver, long requestId) {
			super(SearchType.UIM_CONTACTS_SEARCH, context, resultObserver, requestId);
		}

		@Override
		protected SearchResultSet<?> doInBackground(String... params) {
			ArrayList<UIMContact> contacts = null;
			String queryStr = null;
			if (isCancelled()) {
				return null;
			}
			
			// params[0] holds the mode and params[1] the query; with a null query no lookup runs
			// and the result set ends up with an empty list.
			int mode = Integer.parseInt(params[0]);
			if (params != null && params.length > 0) {
				queryStr = params[1];
			}
			if (queryStr != null) {
				if (mode == UIM_CONTACT_FAVORITES_MODE){
					contacts = PresenceUIMEngine.getInstance().getFavoriteContacts(queryStr);
				} else{
					contacts = PresenceUIMEngine.getInstance().getContacts(queryStr);
				}
				sortUIMContactsList(contacts);
			}
			
			return doInBackgroundFinished(new UIMContactsSearchResultSet(contacts, 1));
		}

		@Override
		protected void onPostExecute(SearchResultSet<?> result) {
			if (mListener != null) {
				//Search complete without any error
				mListener.onSearchComplete(mSearchType, mReqId, result, null);
			}
		}
	}
	
	/**
	 * Sorts in place by display name ignoring case. Each position i is compared with every later
	 * entry, and any smaller entry is swapped into i; pivotName then follows the new entry at i.
	 * Example: ["bob","Al","carl"] at i=0 swaps "Al" in, giving ["Al","bob","carl"] with pivot
	 * "Al", and "carl" stays. A null list is left alone.
	 */
	private void sortUIMContactsList(ArrayList<UIMContact> contactsList) {
		if (contactsList != null) {
			int size = contactsList.size();
			for (int i = 0; i < size - 1; i++) {
				String pivotName = contactsList.get(i).getDisplayName();
				
				for (int j = i + 1; j < size; j++) {
					String name = contactsList.get(j).getDisplayName();
					if (name.compareToIgnoreCase(pivotName) < 0) {
						// swap
						UIMContact tmp = contactsList.get(i);
						contactsList.set(i, contactsList.get(j));
						contactsList.set(j, tmp);
						pivotName = name;
					}
				}
			}
		}
	}
}
