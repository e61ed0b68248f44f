// Stand-in for MSAL Android (com.microsoft.identity.client): MsalUiRequiredException.
package com.microsoft.identity.client.exception;

public class MsalUiRequiredException extends MsalException {
    public MsalUiRequiredException(String errorCode, String message) {
        super(errorCode, message);
    }
}
