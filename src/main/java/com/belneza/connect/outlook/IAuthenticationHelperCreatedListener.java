/*
 * Hears whether creation of the shared AuthenticationHelper succeeded or failed, with the error.
 */
package com.belneza.connect.outlook;

import com.microsoft.identity.client.exception.MsalException;

public interface IAuthenticationHelperCreatedListener {
    void onCreated(AuthenticationHelper authenticationHelper);

    void onError(MsalException exception);
}
