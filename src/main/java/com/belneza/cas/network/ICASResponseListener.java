/*
 * Receives a CAS command's outcome: a CASException on failure, or a CASResult on success.
 */
package com.belneza.cas.network;

public interface ICASResponseListener
{
    void commandResponseFail(CASException e);

    void commandResponseSuccess(CASResult result);
}
