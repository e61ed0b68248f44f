package com.belneza.cas.network;

import android.text.TextUtils;

import com.belneza.cas.network.command.NetworkCommand;
import com.belneza.connect.CloudLink.CloudLinkToken;
import com.belneza.connect.ProvisionHelper;
import com.belneza.connect.jni.configmgr.configMgr;
import com.belneza.connect.jni.configmgr.configParams;
import com.belneza.connect.util.LockManager;

import org.json.me.JSONArray;
import org.json.me.JSONException;
import org.json.me.JSONObject;

/**
 * The ProcessCAS class is responsible for preparing or formulating a CAS network
 * command (request). Once generated, the request in sent to the CAS server, and
 * the response is parsed into a JSON object and provided back to the calling class.
 */
public class ProcessCAS
{
    /**
     * These limits count retries, not attempts. The counter is incremented before it is compared,
     * so a limit of 3 allows up to 4 requests.
     */
    private static int CAS_LOGIN_MAX_RETRIES = 3;
    private static int CAS_400_ERROR_MAX_RETRIES = 3;
    private static int CAS_EXCEPTION_MAX_RETRIES = 1;

    public static void runFG(ISessionHost sessionHost, NetworkCommand nc, String jsonRequest)
    {
        // "Execute" becomes the URI path segment, between the host URI and the SessionId query.
        runFGImpl(sessionHost, nc, "Execute", jsonRequest);
    }

    public static void runFGImpl(ISessionHost sessionHost, NetworkCommand nc, String action, String jsonRequest) {
        sessionHost.getLogger().d("ProcessCAS.runFGImpl()", "nc=" + nc.toString());
        sessionHost.initSession();
        Session session;

        try {
            sessionHost.getActiveSession().waitToStartCommand(sessionHost.getLogger(), nc);

            LockManager.waitForAvailableNonLock("cloudlink_push_lock");

            // If we don't currently have a valid session ID, then authenticate so that
            // we have a context in which to run the request. When LoginCAS is invoked
            // it will also retrieve UserDN and Subscribe to various events (i.e. MWI).

            boolean doAuth = sessionHost.getActiveSession().sessionId == null;

            // Each of the requests needs to use the current session ID. If the request
            // fails, then try to re-authenticate and then try the request again.

            JSONObject response = null;

            int exception_retries = 0;
            int auth_error_retries = 0;
            int cas_400_error_retries = 0;

            // Each error kind has its own counter. The loop only ends through a return on success,
            // the mobile-access return, or a throw once a counter passes its limit.
            do {
                boolean error_requires_login = false;

                try {
                    authenticate(sessionHost, doAuth);

                    // The session ID is read after authenticate(), so a retry after re-login uses
                    // the new ID.
                    String uri = sessionHost.getActiveSession().getHttpUri()
                            + "/" + action + "?SessionId=" + sessionHost.getActiveSession().sessionId;

                    sessionHost.getLogger().d("ProcessCAS.runFGImpl()", "url=" + uri);
                    sessionHost.getLogger().d("ProcessCAS.runFGImpl()", "jsonRequest=" + jsonRequest);

                    String responseString = sessionHost.runFGCASRequest(uri, jsonRequest);

                    sessionHost.getActiveSession().throwIfCommandAborting();

                    if (responseString == null) {
                        throw new CASException("Unexpected: Empty response from CAS request.");
                    }

                    JSONArray respArray = null;

                    try {
                        // An empty string makes charAt(0) throw an index exception rather than a
                        // JSONException. That skips the retry handlers and reaches the outer
                        // catch-all.
                        if (responseString.charAt(0) == '[') {
                            // The response is an array...

                            respArray = new JSONArray(responseString.toString());
                            // Array responses are wrapped under "array" so onSuccess always
                            // receives a JSONObject.
                            response = new JSONObject();
                            response.put("array", respArray);
                        }
                        else {
                            // The response is a single object...

                            response = new JSONObject(responseString);
                        }
                    }
                    catch (JSONException e) {
                        throw new CASException(e);
                    }

                    if (respArray == null) {
                        checkForError(response, sessionHost.getLogger());
                    }
                    else {
                        // The response is an array. Each element of the array may carry
                        // its own error, so check every element.

                        for (int jj=0;jj<respArray.length();jj++) {
                            // The first element that carries an error throws and stops the check.
                            // A non-object element raises JSONException, which goes straight to
                            // onFailure with no retry.
                            checkForError(respArray.getJSONObject(jj), sessionHost.getLogger());
                        }
                    }

                }
                catch (CAS400ResponseException e) {
                    // With a limit of 3, the fourth 400 error aborts and the message reports 4
                    // attempts.
                    if (++cas_400_error_retries > CAS_400_ERROR_MAX_RETRIES) {
                        sessionHost.getLogger().e("ProcessCAS.runFGImpl()", "Max retries for CAS 400 errors reached - aborting!nc=" + nc.toString());
                        throw new CASException("Failed after " + cas_400_error_retries + " attempts: " + e.getMessage(), e);
                    }
                    else {
                        sessionHost.getLogger().d("ProcessCAS.runFGImpl()", "CAS returned 400 error - retrying.nc=" + nc.toString());
                        sessionHost.getActiveSession().cleanSessionParams();
                        error_requires_login = true;
                    }
                }
                catch (InvalidCASCredentialsException e) {
                    // CAS login failures trigger a retry (forcing re-authentication when the
                    // auth directory setting is 3). Abort once the retry limit is exceeded.
                    if (configMgr.getIntValue(configMgr.RAConfigGroupCommon, configParams.RA_I_AUTH_DIRECTORY, -1L) == 3L) {
                        // Once set, doAuth is never reset, so every later attempt in this call
                        // forces re-authentication.
                        doAuth = true;
                    }

                    if (++auth_error_retries > CAS_LOGIN_MAX_RETRIES) {
                        sessionHost.getLogger().e("ProcessCAS.runFGImpl()", "Max retries for CAS login failures reached - aborting!nc=" + nc.toString());
                        throw new CASException("Failed after " + auth_error_retries + " attempts: " + e.getMessage(), e);
                    }
                    else {
                        sessionHost.getLogger().d("ProcessCAS.runFGImpl()", "CAS login failed - retrying.nc=" + nc.toString());
                        sessionHost.getActiveSession().cleanSessionParams();
                        error_requires_login = true;
                    }
                }
                catch (CASMobileAccessNotAllowedException e) {
                    // Notify UI layer and fail fast here
                    sessionHost.onMobileAccessNotAllowed();
                    if (sessionHost.getActiveSession() != null) {
                        sessionHost.getActiveSession().activeCommandCompleted(sessionHost.getLogger());
                    }
                    return;
                }
                catch (CASNeedSilentProvisionException e) {
                    // If the config refresh succeeds, the request is retried without touching any
                    // retry counter.
                    if (!new ProvisionHelper(null).refreshSMRConfig()) {
                        sessionHost.getLogger().e("ProcessCAS.runFGImpl()", "Fail when refresh SMR Config - aborting!nc=" + nc.toString());
                        throw new CASException("Try to silent Provision failed !", e);
                    }
                    error_requires_login = true;
                }
                catch (CASException e) {
                    // With a limit of 1, a second generic CASException is rethrown to the outer
                    // handler, which passes it to onFailure.
                    if (++exception_retries > CAS_EXCEPTION_MAX_RETRIES) {
                        throw e;
                    }

                    // The current command failed.  Re-authenticate, then try to re-run the command a single time.
                    sessionHost.getLogger().d("ProcessCAS.runFGImpl()", "CAS Command failed - retrying after reauthentication." + "nc=" + nc.toString() + " e=" + e.toString());

                    if (null != sessionHost.getActiveSession()) {
                        sessionHost.getActiveSession().cleanSessionParams();
                    }

                    doAuth = true;
                    error_requires_login = true;
                }

                if (!error_requires_login) {
                    nc.onSuccess(response);
                    return;
                }

            } while (true);
        }
        catch (InterruptedException e) {
            // The interrupt flag is restored for callers. Neither onSuccess nor onFailure is
            // called on this path.
            Thread.currentThread().interrupt();

            sessionHost.getLogger().d("ProcessCAS.runFGImpl()", "Command aborted.nc=" + nc.toString());
        }
        catch (CASException e) {
            nc.onFailure(e);
        }
        catch (Exception e) {
            nc.onFailure(new CASException(e));
        }
        finally {
            // This runs on every exit, including the success return and the mobile-access return.
            if (sessionHost != null) {
                session = sessionHost.getActiveSession();
                if (session != null) {
                    session.activeCommandCompleted(sessionHost.getLogger());
                }
            }
        }
    }

    /**
     * Errors are looked for both at top level and nested under "system.config.response". A nested
     * value that is not an object is turned into a CASException.
     */
    static void checkForError(JSONObject response, ILogger logger) throws CASException {
        if (response.has("error")) {
            NetworkCommand.throwCASExceptionOnError(response, logger);
        }

        if (response.has("system.config.response")) {
            try {
                JSONObject respObj = response.getJSONObject("system.config.response");

                if (respObj.has("error")) {
                    NetworkCommand.throwCASExceptionOnError(respObj, logger);
                }
            }
            catch (JSONException e) {
                logger.w("ProcessCAS.checkForError()", "Error parsing JSON in system.config.response. e=" + e.toString());
                throw new CASException(e);
            }
        }
    }

    /**
     * Returns true only when a full AuthenticateCAS and LoginCAS sequence ran. This happens when
     * there is no session ID or when prepareAuth forces it.
     */
    static boolean authenticate(ISessionHost sessionHost, boolean prepareAuth) throws InterruptedException
    {
        boolean accountReset = false;

        // If we don't have a session ID, or re-authentication is forced...
        if (sessionHost.getActiveSession().sessionId == null || prepareAuth)
        {
            // The ABC ticket is only refreshed from the local CloudLink token when there is no
            // auth token. If renewal is still needed afterwards, the session ID is cleared.
            if (sessionHost.getActiveSession().auth_token == null && sessionHost.getActiveSession().isABCTicketNeedRenewal())
            {
                Session activeSession = sessionHost.getActiveSession();
                if (!activeSession.isABCEnabled())
                {
                    String ticket = CloudLinkToken.fromLocal().getABCTicket();
                    if (!TextUtils.isEmpty(ticket))
                    {
                        activeSession.setAbcTicket(ticket);
                    }
                }
                if (sessionHost.getActiveSession().isABCTicketNeedRenewal())
                {
                    sessionHost.getActiveSession().sessionId = null;
                }

            }

            accountReset = true;

            // Get the Auth token, which is used to Login to CAS and return a session ID...

            AuthenticateCAS.runFG(sessionHost);

            // Login to CAS.  Internally, upon success the session ID will be retrieved
            // from the response (if successfull) and stored for use during subsequent requests.

            LoginCAS.runFG(sessionHost);

            // A login that yields no session ID is raised as a CASException. In runFGImpl that is
            // handled as a generic failure and retried once.
            if (sessionHost.getActiveSession().sessionId == null) {
                throw new CASException("LoginCAS did not return a SessionID");
            }

            sessionHost.getActiveSession().throwIfCommandAborting();

            // Post Login clean up
            ProcessCAS.runQuestsAfterLoginDone(sessionHost);
        }
        return accountReset;
    }

    static void runQuestsAfterLoginDone(final ISessionHost sessionHost) {
        // The post-login lookups run on a separate thread so the current command is not delayed.
        // Their failures are logged.
        new Thread() {
            @Override
            public void run() {
                try {
                    // Lookup the user dn if it's not already cached
                    if (sessionHost.getActiveSession().userDn == null) {
                        // The user DN must be in place before subscribing, because the
                        // subscription is skipped while userDn is null.
                        UserDNCAS.runFG(sessionHost);
                    }

                    // Subscribe for any server MWI events
                    if (sessionHost.getActiveSession().userDn != null) {
                        SubscribeCAS.runFG(sessionHost, "vm");
                    }
                    MCMAllowedCAS.runFG(sessionHost);
                }
                catch (Exception e) {
                    sessionHost.getLogger().w("ProcessCAS.runQuestsAfterLoginDone()", "Post-login request failed. e=" + e.toString());
                }
            }
        }.start();
    }
} //end ProcessCAS class
