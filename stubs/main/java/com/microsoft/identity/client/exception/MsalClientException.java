// Stand-in for MSAL Android (com.microsoft.identity.client): MsalClientException.
package com.microsoft.identity.client.exception;

public class MsalClientException extends MsalException {
    public MsalClientException(String errorCode, String message) {
        super(errorCode, message);
    }
}
