/*
 * Fetches the user's extension from the CAS server in the calling thread and stores it as the
 * active session's userDn, which MCMAllowedCAS later requires. runFG checks the session's URI and
 * id, posts a config/get-user-extension request to the Execute endpoint, checks the reply for
 * errors and reads its extension field. It always returns null; the result reaches callers only
 * through the session.
 */
package com.belneza.cas.network;

import org.json.me.JSONException;
import org.json.me.JSONObject;

public class UserDNCAS
{
    /**
     * Gets the user extension from CAS and stores it as the session's userDn. Runs in the calling thread.
     *
     * PRECONDITIONS:
     * Must specify session Id before call.
     * Must be in a background thread.
     *
     * @throws CASException
     * @throws InterruptedException
     *
     */
    public static String runFG(ISessionHost host) throws InterruptedException
    {
        Session activeSession = host.getActiveSession();

        if (activeSession.getHttpUri() == null || activeSession.getHttpUri().length() == 0) {
            throw new IllegalArgumentException("httpUri not specified!");
        }

        if (activeSession.sessionId == null) {
            throw new IllegalArgumentException("sessionId not specified!");
        }

        // Same Execute URL form as in SubscribeCAS and MCMAllowedCAS.
        String url = host.getActiveSession().getHttpUri() + "/Execute?SessionId=" + host.getActiveSession().sessionId;

        // JSON Request
        JSONObject request = new JSONObject();

        try {
            request.put("topic", "config");
            request.put("message", "get-user-extension");
        }
        catch (JSONException e) {
            // Both keys and values are constants, so a failure here is reported as a bug.
            host.getLogger().e("UserDNCAS.runFG()", "Exception when building JSON request. request='" + request.toString() + "' e=" + e.toString());
            throw new CASException("Bug! userDNCAS - failed to make JSON command. " + e.getMessage(), e);
        }

        String JSONreq = request.toString();

        host.getLogger().d("UserDNCAS.runFG()", "url=" + url);
        host.getLogger().d("UserDNCAS.runFG()", "jsonRequest=" + JSONreq);

        String respJSON = null;

        try {
            respJSON = host.runFGCASRequest(url, JSONreq);
        }
        catch (Exception ex) {
            // A failed request is passed on to the caller.
            if (ex instanceof InterruptedException) {
                throw (InterruptedException) ex;
            }
            // runFG declares only InterruptedException yet throws CASException, so CASException is
            // unchecked and is rethrown unchanged by this branch; only other checked exceptions
            // are wrapped.
            if (ex instanceof RuntimeException) {
                throw (RuntimeException) ex;
            }
            throw new CASException("UserDNCAS - request failed. " + ex.getMessage(), ex);
        }

        if (activeSession.hasActiveCommand()) {
            activeSession.throwIfCommandAborting();
        }

        // A null reply skips parsing and leaves userDn as it was.
        if (respJSON != null) {
            host.getLogger().d("UserDNCAS.runFG()", "response=" + respJSON);

            try {
                JSONObject resp = new JSONObject(respJSON);

                ProcessCAS.checkForError(resp, host.getLogger());

                // A missing extension field is a JSONException; the extension string is stored as
                // userDn unmodified.
                host.getActiveSession().userDn = resp.getString("extension");

            }
            catch (JSONException e) {
                // Parse failures clear the session credentials, so the Execute-based calls reject
                // the session until a new sessionId is set.
                if (host != null && host.getActiveSession() != null) {
                    host.getActiveSession().cleanSessionParams();
                }
                throw new CASException("Bug! UserDNCAS could not interpret response!");
            }
        }
        return null;
    }

}
