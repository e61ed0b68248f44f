// Stand-in for MSAL Android (com.microsoft.identity.client): result of an interactive token request.
package com.microsoft.identity.client;

public interface AuthenticationCallback extends SilentAuthenticationCallback {
    void onCancel();
}
