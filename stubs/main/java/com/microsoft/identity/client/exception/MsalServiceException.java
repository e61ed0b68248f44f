// Stand-in for MSAL Android (com.microsoft.identity.client): MsalServiceException.
package com.microsoft.identity.client.exception;

public class MsalServiceException extends MsalException {
    public MsalServiceException(String errorCode, String message) {
        super(errorCode, message);
    }
}
