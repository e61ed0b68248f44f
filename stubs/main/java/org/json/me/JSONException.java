/*
 * Stand-in for the org.json.me library (JSON for Java ME): its exception, handing on to
 * Android's org.json.
 */
package org.json.me;

public class JSONException extends Exception {
    public JSONException(String message) {
        super(message);
    }

    JSONException(org.json.JSONException cause) {
        super(cause.getMessage(), cause);
    }
}
