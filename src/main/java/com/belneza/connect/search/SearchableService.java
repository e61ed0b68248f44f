package com.belneza.connect.search;

import android.content.Context;

/**
 * A source of search results registered with GlobalSearchManager. doSearch starts the search and
 * reports to the observer under reqId when it completes.
 */
public interface SearchableService {
    enum SearchType {
        LOCAL_CONTACTS_SEARCH,
        FAVORITES_SEARCH,
        UIM_CONTACTS_SEARCH,
        ENTERPRISE_CONTACTS_SEARCH,
        MEETINGS_SEARCH,
        CALL_LOG_SEARCH,
        BUDDIES_SEARCH,
        IMS_SEARCH,
        TRANSFERS_SEARCH,
        VOICEMAIL_SEARCH
    }

    boolean doSearch(Context context, SearchResultObserver observer, long reqId, String query, Object extra);
}
