package com.belneza.connect.search;

/**
 * Base of every row a search hands back; mTimeMsecs is the row's time, used for ordering.
 */
public class SearchEntry {
    protected long mTimeMsecs;

    public SearchEntry() {
    }
}
