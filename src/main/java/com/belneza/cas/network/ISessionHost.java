/*
 * Environment the CAS request classes run in: it supplies the active Session, the client id and
 * the logger, and performs the HTTP exchange through runFGCASRequest, which LoginCAS,
 * MCMAllowedCAS, SubscribeCAS and UserDNCAS all call.
 */
package com.belneza.cas.network;

public interface ISessionHost
{
    public void clearActiveSession();

    public Session getActiveSession();

    public String getClientID();

    public ILogger getLogger();

    public String getSequenceID();

    public IUtils getUtils();

    public boolean initSession();

    public void onAuthenticationSuccessful();

    public void onMobileAccessNotAllowed();

    public boolean onSessionManagerCallFailed(Exception error);

    public boolean retryCASLogin();

    public String runFGCASRequest(String url, String req) throws CAS400ResponseException;
}
