package com.belneza.connect.search;

import android.content.Context;
import android.os.AsyncTask;

/**
 * Background run of one search. Subclasses build the result set in doInBackground, pass it
 * through doInBackgroundFinished and report it to mListener in onPostExecute.
 */
public abstract class SearchTask extends AsyncTask<String, Void, SearchResultSet<?>> {
    protected SearchableService.SearchType mSearchType;
    protected Context mContext;
    protected SearchResultObserver mListener;
    protected long mReqId;

    public SearchTask(SearchableService.SearchType searchType, Context context, SearchResultObserver listener, long reqId) {
        mSearchType = searchType;
        mContext = context;
        mListener = listener;
        mReqId = reqId;
    }

    /**
     * A task cancelled while it searched releases its result and hands back null.
     */
    protected SearchResultSet<?> doInBackgroundFinished(SearchResultSet<?> resultSet) {
        if (isCancelled() && resultSet != null) {
            resultSet.close();
            return null;
        }
        return resultSet;
    }

    /** A task cancelled after its search hands its result here, where no one takes it, so it is released. */
    @Override
    protected void onCancelled(SearchResultSet<?> resultSet) {
        if (resultSet != null) {
            resultSet.close();
        }
    }
}
