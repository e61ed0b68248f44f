/*
 * Subscribes the session to events for one user DN in the calling thread. runFG posts a
 * subscribe-events request to the session's Execute endpoint and succeeds unless the reply's
 * response field is non-zero or unparsable; a null reply also counts as success.
 */
package com.belneza.cas.network;

import org.json.me.JSONException;
import org.json.me.JSONObject;

public class SubscribeCAS
{
    /**
     * Subscribe presence roster. Runs in the calling thread.
     * PRECONDITIONS:
     * Must specify session Id before call.
     * Must be in a background thread.
     *
     * @throws CASException
     * @throws InterruptedException
     *
     */
    public static void runFG(ISessionHost host, String userDN) throws CASException, InterruptedException
    {
        Session activeSession = host.getActiveSession();

        if (activeSession.getHttpUri() == null || activeSession.getHttpUri().length() == 0) {
            throw new IllegalArgumentException("httpUri not specified!");
        }

        // LoginCAS is what stores sessionId, so login must run first.
        if (activeSession.sessionId == null) {
            throw new IllegalArgumentException("sessionId not specified!");
        }

        String url = activeSession.getHttpUri() + "/Execute?SessionId=" + activeSession.sessionId;

        // JSON SubscribePresence Request
        String JSONreq = "{"
                + "\"topic\":\"subscribe\","
                + "\"message\":\"subscribe-events\","
                + "\"subscribe\":"
                + "[["
                + JSONObject.quote(userDN)
                + "]]"
                + "}";

        // The body built above nests userDN, escaped and quoted by JSONObject.quote, inside an
        // array within an array; for example, a DN x gives [["x"]].
        host.getLogger().d("SubscribeCAS.runFG()", "url=" + url);
        host.getLogger().d("SubscribeCAS.runFG()", "jsonRequest=" + JSONreq);
        String respJSON = host.runFGCASRequest(url, JSONreq);

        // Unlike the other request classes, this abort check runs even with no active command;
        // isActiveCommandAborting then returns false, so the outcome is the same.
        activeSession.throwIfCommandAborting();

        // A null reply is not treated as an error: the method returns without checking anything.
        if (respJSON != null) {
            host.getLogger().d("SubscribeCAS.runFG()", "result=" + respJSON);

            // TODO: Update this code? Refactor with UserDNCAS parsing.
            try {
                JSONObject resp = new JSONObject(respJSON);
                // A missing or non-numeric response field is a JSONException, wrapped below as a
                // CASException.
                int response = resp.getInt("response");
                if(response != 0) {
                    throw new CASException("SubscribeCAS failed");
                }
            }
            catch (JSONException e) {
                throw new CASException(e);
            }
        }
    }
}
