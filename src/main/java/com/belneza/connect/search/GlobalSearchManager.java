/*
 * Routes each search to the service registered for its type and sends the result back to the
 * observer that asked. search numbers the request, records the observer under that id, then calls
 * the service. The service reports back through onSearchComplete with the same id, which looks up
 * the observer and removes it. mServices, mPending and mLastReqId are guarded by this object's
 * lock.
 */
package com.belneza.connect.search;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands a search to the service registered for its type and the result to the observer that asked
 * for it. cancelSearch drops an observer's pending searches, so their results are not delivered.
 */
public class GlobalSearchManager implements SearchResultObserver {
    public interface SearchObserver {
        void onSearchResults(SearchableService.SearchType type, SearchResultSet<?> resultSet, SearchError error);
    }

    private static GlobalSearchManager sInstance;

    private final Map<SearchableService.SearchType, SearchableService> mServices = new HashMap<>();
    private final Map<Long, SearchObserver> mPending = new HashMap<>();
    private long mLastReqId;

    public static synchronized GlobalSearchManager getInstance() {
        if (sInstance == null) {
            sInstance = new GlobalSearchManager();
        }
        return sInstance;
    }

    public synchronized void registerSearchService(SearchableService.SearchType type, SearchableService service) {
        mServices.put(type, service);
    }

    public void search(Context context, SearchObserver observer, SearchableService.SearchType type, String query) {
        search(context, observer, type, query, null);
    }

    public void search(Context context, SearchObserver observer, SearchableService.SearchType type, String query, Object extra) {
        SearchableService service;
        long reqId;
        synchronized (this) {
            service = mServices.get(type);
            // An unregistered type returns without any callback, so the observer hears nothing.
            if (service == null) {
                return;
            }
            // Ids start at 1 and rise with each search; the observer is recorded before doSearch,
            // so a result reported during that call still finds it.
            reqId = ++mLastReqId;
            mPending.put(reqId, observer);
        }
        if (!service.doSearch(context, this, reqId, query, extra)) {
            synchronized (this) {
                mPending.remove(reqId);
            }
        }
    }

    public synchronized void cancelSearch(SearchObserver observer) {
        // Matches by identity and removes every pending request of that observer.
        mPending.values().removeIf(o -> o == observer);
    }

    @Override
    public void onSearchComplete(SearchableService.SearchType type, long reqId, SearchResultSet<?> resultSet, SearchError error) {
        SearchObserver observer;
        synchronized (this) {
            observer = mPending.remove(reqId);
        }
        if (observer != null) {
            observer.onSearchResults(type, resultSet, error);
        } else if (resultSet != null) {
            // No observer is waiting, for example after cancelSearch, so the rows are released
            // here.
            resultSet.close();
        }
    }
}
