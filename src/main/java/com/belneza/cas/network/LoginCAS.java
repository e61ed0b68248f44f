/*
 * Logs a session on to the CAS server in the calling thread and records the returned session id on
 * the active Session. runFG builds a JSON login request from either the session's ABC ticket or
 * its username and auth token, and posts it to the session's httpUri plus /Login through the host.
 * It then maps the numeric error field of the reply either to success or to one of several
 * CASException types. The active command's abort flag is checked after the request returns, so a
 * cancelled command surfaces as InterruptedException rather than as a result.
 */
package com.belneza.cas.network;

import org.json.me.JSONException;
import org.json.me.JSONObject;

@SuppressWarnings("JavadocReference")
public class LoginCAS
{

    /**
     * Values matched against the reply's error field in runFG; only E_CAS_AUTH_SUCCESS yields a
     * session id, and any code not listed here is reported as unrecognized.
     */
    public static final int E_CAS_AUTH_SUCCESS = 0;
    public static final int E_CAS_AUTH_TOO_MANY_LOGINS = -2147483647;
    public static final int E_CAS_AUTH_FAILURE = -2147483644;
    public static final int E_CAS_AUTH_INVALID_CRED = -2147483646;
    public static final int E_CAS_AUTH_SM_UNREACHABLE = -2147483645;
    public static final int E_CAS_NEED_SILENT_PROVISION = -2147483642;

    /**
     * Logs on to CAS with the ABC ticket or the user auth token. Runs in the calling thread.
     *
     * PRECONDITIONS:
     * Session object must be set before call.
     * Must be in a background thread.
     *
     * @return the new session id, or null if there was no response
     */
    public static String runFG(ISessionHost host) throws CASException, InterruptedException
    {
        Session activeSession = host.getActiveSession();

        // An empty or missing base URI is a caller bug, reported as IllegalArgumentException
        // rather than CASException.
        if (activeSession.getHttpUri() == null || activeSession.getHttpUri().length() == 0) {
            throw new IllegalArgumentException("httpUri not specified!");
        }

        String url = activeSession.getHttpUri() + "/Login";

        JSONObject request = new JSONObject();

        try {
            // ABC mode is chosen whenever the session holds a ticket; the ticket is sent Base64
            // encoded, and the username and auth token are not sent at all.
            if(activeSession.isABCEnabled()){
                host.getLogger().e("LoginCAS.runFG()", "Login with ABC Enabled");
                request.put("ticket", activeSession.abcTicketBase64Encoding());
                request.put("access-level", "individual-rw");
                request.put("client-type", 3);
            }else{
                // Only the token path requires auth_token; a missing or empty one throws
                // IllegalArgumentException, which the JSONException handler below does not catch.
                if (activeSession.auth_token == null || activeSession.auth_token.length() == 0) {
                    throw new IllegalArgumentException("auth_token not specified!");
                }
                request.put("username", activeSession.userNameShort);
                request.put("user-auth-token", activeSession.auth_token);
                request.put("user-role", "user_role");
            }

            // app-id is added in both modes.
            request.put("app-id", host.getClientID());
        }
        catch (JSONException e) {
            host.getLogger().e("LoginCAS.runFG()", "Exception when building JSON request. e=" + e.toString());
            String msg = "Bug! LoginCAS - failed to make JSON command. " + e.getMessage();
            throw new CASException(msg, e);
        }

        String JSONreq = request.toString();


        host.getLogger().d("LoginCAS.runFG()", "url=" + url);

        String respJSON = null;
        // The catch rethrows InterruptedException and any CASException unchanged, and wraps every
        // other exception, runtime ones included, in a CASException carrying the original message.
        try {
            respJSON = host.runFGCASRequest(url, JSONreq);
        } catch (Exception ex) {
            // A failed request is passed on to the caller.
            if (ex instanceof InterruptedException) {
                throw (InterruptedException) ex;
            }
            if (ex instanceof CASException) {
                throw (CASException) ex;
            }
            throw new CASException("Login request failed. " + ex.getMessage(), ex);
        }

        // The abort check runs only when a command is active; an aborting command turns the
        // finished request into InterruptedException, so its response is discarded.
        if (activeSession.hasActiveCommand()) {
            activeSession.throwIfCommandAborting();
        }

        // A null response skips parsing, and the method returns null without touching sessionId.
        if (respJSON != null) {
            host.getLogger().d("LoginCAS.runFG()", "result=" + respJSON);
            try {
                JSONObject resp = new JSONObject(respJSON);

                // getInt throws JSONException when error is missing or not numeric, which lands in
                // the catch at the end.
                int error = resp.getInt("error");
                if (error == E_CAS_AUTH_SUCCESS) {
                    String sessionId = resp.getString("SessionId");
                    // The id is stored on the active session as well as returned, so UserDNCAS,
                    // SubscribeCAS and MCMAllowedCAS can build their Execute URLs from it.
                    host.getActiveSession().sessionId = sessionId;

                    host.getLogger().d("LoginCAS.runFG()", "Login CAS successfully");
                    return sessionId;
                }
                else {
                    //Throw corresponding error with host
                    switch (error) {
                        // Every non-zero code ends in an exception, so a parsed reply never falls
                        // through to the final return.
                        case E_CAS_AUTH_TOO_MANY_LOGINS:
                            // FUTURE: Compute lockout time or attempts and hold into error message.
                            throw new CASException("Too many failed logins.");

                        case E_CAS_AUTH_SM_UNREACHABLE:
                            throw new CASException("Session manager unavailable.");

                        // Both invalid credentials and a generic authentication failure reach
                        // callers as InvalidCASCredentialsException.
                        case E_CAS_AUTH_INVALID_CRED:
                        case E_CAS_AUTH_FAILURE:
                            throw new InvalidCASCredentialsException();

                        case E_CAS_NEED_SILENT_PROVISION:
                            throw new CASNeedSilentProvisionException("Communicator login failed, need to Reprovision !");

                        // An unknown code, for example 5, gives a CASException whose message ends
                        // with Unrecognized CAS error code: 5.
                        default: {
                            String msg = "Bug! Unrecognized CAS error code: " + error;
                            throw new CASException(msg);
                        }
                    }
                }
            }
            catch (JSONException e) {
                // Malformed JSON, a missing error field or a success reply without SessionId all
                // become this user-facing CASException, with the parse error kept as its cause.
                throw new CASException("Cannot logon to server. Please check your Account settings or try again later.", e);
            }
        }
        // Reached only when the host returned no response body.
        return null;
    }
}
