package com.belneza.connect.search;

/**
 * Status of a finished search: a code and its reason.
 */
public class SearchError {
    public int mErrorCode;
    public String mReason;

    public SearchError(int errorCode, String reason) {
        mErrorCode = errorCode;
        mReason = reason;
    }
}
