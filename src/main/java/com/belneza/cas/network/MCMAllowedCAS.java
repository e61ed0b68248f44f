/*
 * Asks the CAS server, in the calling thread, whether the active session's user may use mobile
 * Communicator access, and returns normally only when it may. runFG validates the session, sends
 * one system/config read action keyed by the session's userDn to the Execute endpoint for its
 * session id, checks the reply's topic, message and first result for errors, and reads the
 * MCMAllowed flag. Any exception other than InterruptedException clears the session's credentials
 * through cleanSessionParams before propagating, while an interruption leaves the session intact.
 */
package com.belneza.cas.network;

import com.belneza.cas.network.command.NetworkCommand;

import org.json.me.JSONArray;
import org.json.me.JSONException;
import org.json.me.JSONObject;

@SuppressWarnings("JavadocReference")
public class MCMAllowedCAS
{
    /**
     * Checks in the calling thread whether the user is allowed mobile Communicator access.
     * <p>
     * PRECONDITIONS:
     * Session object must be set before call.
     * sessionID and userDN must be set.
     * Must be in a background thread.
     *
     * @throws CASMobileAccessNotAllowedException
     * @throws InterruptedException
     *
     */
    public static void runFG(ISessionHost host) throws CASMobileAccessNotAllowedException, InterruptedException
    {
        // The outer try lets the handlers at the end clear session credentials on any failure; the
        // InterruptedException handler comes first, so an abort keeps them.
        try {
            Session activeSession = host.getActiveSession();
            if (activeSession == null) {
                throw new IllegalArgumentException("Bug! activeSession not set.");
            }

            if (activeSession.getHttpUri() == null || activeSession.getHttpUri().length() == 0) {
                throw new IllegalArgumentException("httpUri not specified!");
            }

            // Each precondition failure is an IllegalArgumentException, which the RuntimeException
            // handler rethrows after clearing the session, if there is one.
            if (activeSession.sessionId == null) {
                throw new IllegalArgumentException("sessionId not specified!");
            }

            // UserDNCAS.runFG sets userDn from the server's reply, so it has to run, after login,
            // before this check can pass.
            if (activeSession.userDn == null || activeSession.userDn.length() == 0) {
                throw new IllegalArgumentException("Bug! activeSession.UserDN must be set before calling MCMAllowedCAS.runFG()");
            }

            JSONObject request = new JSONObject();

            try {
                // The request carries a single action: read the User object whose key is the
                // session's userDn.
                JSONArray arrActions = new JSONArray();

                JSONObject action = new JSONObject();
                JSONObject key = new JSONObject();
                key.put("UserDN", activeSession.userDn);
                action.put("key", key);
                action.put("action", "read");
                action.put("object", "User");

                arrActions.put(action);

                request.put("topic", "system");
                request.put("message", "config");
                request.put("actions", arrActions);
                // With ABC enabled the Base64 ticket is attached here too, as in LoginCAS.
                if (activeSession.isABCEnabled()) {
                    request.put("ticket", activeSession.abcTicketBase64Encoding());
                }
            }
            catch (JSONException e) {
                host.getLogger().e("MCMAllowedCAS.runFG()", "Exception when building JSON request. e=" + e.toString());
                // A build failure becomes an unexpected CASMobileAccessNotAllowedException, so its
                // own handler below clears the session.
                throw new CASMobileAccessNotAllowedException(e);
            }

            String JSONreq = request.toString();

            // Execute requests pass the session id as a query parameter; sessionId was checked to
            // be non-null above.
            String url = activeSession.getHttpUri() + "/Execute?SessionId=" + activeSession.sessionId;

            host.getLogger().d("MCMAllowedCAS.runFG()", "url=" + url);
            host.getLogger().d("MCMAllowedCAS.runFG()", "jsonRequest=" + JSONreq);
            String respJSON = host.runFGCASRequest(url, JSONreq);

            if (activeSession.hasActiveCommand()) {
                activeSession.throwIfCommandAborting();
            }

            // Unlike in LoginCAS, a null body is an error here; runFG declares only two exception
            // types yet throws CASException, so CASException is unchecked and this one reaches the
            // RuntimeException handler, which clears the session.
            if (respJSON == null) {

                host.getLogger().e("MCMAllowedCAS.runFG()", "Unexpected error: Empty response from CAS request.");
                throw new CASException("Unexpected: Empty response from CAS request.");
            }

            host.getLogger().d("MCMAllowedCAS.runFG()", "response=" + respJSON);

            try {
                JSONObject resp = new JSONObject(respJSON);

                ProcessCAS.checkForError(resp, host.getLogger());

                // Topic and message are compared ignoring case, so SYSTEM or Config also pass.
                String topic = resp.getString("topic");
                if (!topic.equalsIgnoreCase("system")) {
                    throw new CASMobileAccessNotAllowedException("Unexpected: CAS response does not have topic='system'");
                }

                String message = resp.getString("message");
                if (!message.equalsIgnoreCase("config")) {
                    throw new CASMobileAccessNotAllowedException("Unexpected: CAS response does not have message='config'");
                }

                JSONObject configRes = resp.getJSONObject("system.config.response");
                JSONArray arrRes = configRes.getJSONArray("results");
                // Only the first result is read, matching the single action sent; an empty results
                // array makes getJSONObject(0) throw JSONException, which the catch below handles.
                JSONObject res = arrRes.getJSONObject(0);
                if (res == null) {
                    throw new CASMobileAccessNotAllowedException("Unexpected: CAS response does not have action in system.config.response");
                }

                // Errors inside the result are checked separately from the top-level ones checked
                // by ProcessCAS.
                NetworkCommand.throwCASExceptionOnError(res, host.getLogger());

                JSONObject values = res.getJSONObject("values");
                // A missing values object or MCMAllowed field is a JSONException, not a refusal;
                // only an explicit false throws the default refusal, for which isUnexpected
                // reports false.
                boolean mcmAllowed = values.getBoolean("MCMAllowed");

                if (!mcmAllowed) {
                    throw new CASMobileAccessNotAllowedException();
                }
                // On success the session keeps all its credentials.
                return;
            }
            catch (JSONException e) {
                // Unparsable replies clear the session here, and the unchecked CASException thrown
                // next passes through the RuntimeException handler, which clears it again; that
                // changes nothing, since cleanSessionParams only sets fields to null.
                if (host != null && host.getActiveSession() != null) {
                    host.getActiveSession().cleanSessionParams();
                }
                throw new CASException("Bug! MCMAllowedCAS could not interpret response!");
            }
        }
        catch (InterruptedException e) {
            // Interruptions, including aborts detected by throwIfCommandAborting, leave session
            // credentials in place.
            throw e; //Pass on interruptions
        }
        catch (CASMobileAccessNotAllowedException e) {
            // Refusals and check failures null auth_token, sessionId, userDn and the ABC ticket,
            // so the Execute-based calls reject the session until a new sessionId is set.
            if (host != null && host.getActiveSession() != null) {
                host.getActiveSession().cleanSessionParams();
            }
            throw e;
        }
        catch (RuntimeException e) {
            // Also reached by every CASException other than the refusal type, including those
            // raised by ProcessCAS and NetworkCommand checks.
            if (host != null && host.getActiveSession() != null) {
                host.getActiveSession().cleanSessionParams();
            }
            throw e;
        }
    }

}
