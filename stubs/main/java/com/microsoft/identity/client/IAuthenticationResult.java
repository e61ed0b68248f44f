// Stand-in for MSAL Android (com.microsoft.identity.client): a granted token.
package com.microsoft.identity.client;

public interface IAuthenticationResult {
    String getAccessToken();
}
