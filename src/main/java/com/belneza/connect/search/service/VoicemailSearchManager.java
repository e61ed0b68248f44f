/*
 * Searches voicemail on the server through VoicemailSearchCommand and reports the records to a
 * SearchResultObserver. doSearch cancels any earlier task, gets the session host on first use, and
 * starts a VoicemailQueryTask on the AsyncTask thread pool. The task's background thread sends the
 * command with itself as the response listener, then blocks on its own monitor until
 * commandResponseSuccess or commandResponseFail sets mResponseReceived and calls notifyAll.
 * Records from a success are wrapped in a VoicemailSearchResultSet; a failure's exception becomes
 * a SearchError in onPostExecute. The result set gives entries by cursor position under two column
 * names.
 */
package com.belneza.connect.search.service;

import android.content.Context;
import android.os.AsyncTask;

import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;
import com.belneza.cas.network.CASException;
import com.belneza.cas.network.CASResult;
import com.belneza.cas.network.ICASResponseListener;
import com.belneza.cas.network.android.AndroidSessionHost;
import com.belneza.cas.network.android.VoicemailSearchCommand;
import com.belneza.cas.network.command.NetworkCommand;
import com.belneza.connect.search.SearchError;
import com.belneza.connect.search.SearchResultObserver;
import com.belneza.connect.search.SearchResultSet;
import com.belneza.connect.search.SearchTask;
import com.belneza.connect.search.SearchableService;

import java.util.Vector;

public class VoicemailSearchManager implements SearchableService {

	private static VoicemailSearchManager theInstance = null;
	
	/**
	 * Fetched once, on the first search, and then handed to every task.
	 */
	private AndroidSessionHost mSessionHost;
	private VoicemailQueryTask mQueryTask;
	
	public static VoicemailSearchManager getInstance() {
		if (theInstance == null) {
			theInstance = new VoicemailSearchManager();
		}
		
		return theInstance;
	}
	
	private VoicemailSearchManager() {
		
	}
	
	@Override
	public boolean doSearch(Context context, SearchResultObserver resultObserver,
			long requestId, String searchStr, Object data) {
		synchronized (this) {
			// cancel previous query
			if (mQueryTask != null) {
				mQueryTask.cancel(true);
				mQueryTask = null;
			}
			
			if (mSessionHost == null) {
				mSessionHost = AndroidSessionHost.getInstance();
			}
			mQueryTask = new VoicemailQueryTask(context, resultObserver, requestId, mSessionHost);
			AsyncTaskInstrumentation.executeOnExecutor(mQueryTask, AsyncTask.THREAD_POOL_EXECUTOR, searchStr);
			return true;
		}
	}
	
	private final class VoicemailQueryTask extends SearchTask implements ICASResponseListener {

		private Vector<NetworkCommand.VoicemailEntry> mVoicemails;
		private CASException mException;
		/**
		 * Set only by the two response callbacks, under the task's monitor; it is what
		 * doInBackground waits on.
		 */
		private boolean mResponseReceived;
		private AndroidSessionHost mSessionHost;
		
		public VoicemailQueryTask(Context context, SearchResultObserver resultObserver, long requestId,
				AndroidSessionHost sessionHost) {
			super(SearchType.VOICEMAIL_SEARCH, context, resultObserver, requestId);
			mSessionHost = sessionHost;
			
		}

		@Override
		protected SearchResultSet<?> doInBackground(String... params) {
			if (isCancelled()) {
				return null;
			}
			
			String searchStr = null;
			
			if (params != null && params.length > 0) {
				searchStr = params[0];
			}

			SearchResultSet<?> result = null;
			
			if (searchStr != null) {
				// With a null context the search returns null and no command is sent.
				if (mContext == null) {
					return null;
				}
				VoicemailSearchCommand searchCmd = new VoicemailSearchCommand();
				searchCmd.searchForVoicemail(mSessionHost, this, searchStr);
				
				// wait for the command response callback
				synchronized(this){
					try {
						// Looping on the flag handles a response that arrives before wait starts,
						// since the flag is set under the same monitor, and guards against
						// spurious wakeups.
						while (!mResponseReceived) {
							wait();
						}
						// A success that carries no "vmRecords" leaves result null, as does a
						// failure; the field is cleared after wrapping.
						if (mVoicemails != null) {
							result = new VoicemailSearchResultSet(mVoicemails, 1);
							mVoicemails = null;
						}
					} catch (InterruptedException e) {
						// Restores the interrupt status, for example when cancel(true) interrupts
						// this thread during the wait, and gives up with null.
						Thread.currentThread().interrupt();
						return null;
					}
				}
			} else {
				// A null search string gives an empty result set whose getResultSize is 0.
				mVoicemails = null;
				result = new VoicemailSearchResultSet(mVoicemails, 1);
			}
			
			return doInBackgroundFinished(result);
		}

		@Override
		protected void onPostExecute(SearchResultSet<?> result) {
			// The exception is taken and cleared; any failure is reported with code -1 and the
			// exception's text.
			CASException exception = mException;
			mException = null;
			
			SearchError error = null; 
			if (exception != null) {
				error = new SearchError(-1, exception.toString());
			}
			
			if (mListener != null) {
				mListener.onSearchComplete(mSearchType, mReqId, result, error);
			}
		}

		@Override
		public void commandResponseSuccess(CASResult result) {
			// The records are stored before the synchronized block, so releasing the monitor makes
			// them visible to the thread waiting in doInBackground.
			mVoicemails = (Vector<NetworkCommand.VoicemailEntry>)result.get("vmRecords");
			synchronized(this){
				mResponseReceived = true;
				notifyAll();
			}
		}

		@Override
		public void commandResponseFail(CASException exception) {
			mException = exception;
			synchronized(this){
				mResponseReceived = true;
				notifyAll();
			}
		}

	}
	
	public final class VoicemailSearchResultSet extends SearchResultSet<NetworkCommand.VoicemailEntry> {
		
		private final String DISPLAY_NAMES[] = {"_id", "callerName"};
		
		private Vector<NetworkCommand.VoicemailEntry> mVmRecords;
		
		public VoicemailSearchResultSet(Vector<NetworkCommand.VoicemailEntry> voicemailRecords,
				int searchQueryStatus) {
			super(null, searchQueryStatus);
			mVmRecords = voicemailRecords;
		}
		
		public Vector<NetworkCommand.VoicemailEntry> getVoiceMailRecords() {
			return mVmRecords;
		}

		@Override
		protected NetworkCommand.VoicemailEntry populateObject() {
			NetworkCommand.VoicemailEntry entry = null;
			int curPos = getPosition();
			int count = getCount();
			
			// Returns the entry at the cursor position only within 0 to count-1, and null
			// otherwise.
			if (-1 < curPos && curPos < count) {
				entry = mVmRecords.elementAt(curPos);
			}
			
			return entry;
		}
		@Override
		public String[] getColumnNames() {
			return DISPLAY_NAMES;
		}
		
		@Override
		public int getResultSize() {
			int size = 0;
			// A null record list counts as size 0.
			if (mVmRecords != null) {
				size = mVmRecords.size();
			}
			return size;
		}

		@Override
		public int getColumnCount() {
			return DISPLAY_NAMES.length;
		}
	}

}
