package com.belneza.connect.search;

/**
 * Receives the result of a search started with SearchableService.doSearch.
 */
public interface SearchResultObserver {
    void onSearchComplete(SearchableService.SearchType type, long reqId, SearchResultSet<?> resultSet, SearchError error);
}
