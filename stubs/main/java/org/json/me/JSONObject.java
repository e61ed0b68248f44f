/*
 * Stand-in for the org.json.me library (JSON for Java ME): a JSON object that hands on to
 * Android's org.json.JSONObject, with the members the app calls.
 */
package org.json.me;

public class JSONObject {
    final org.json.JSONObject impl;

    public JSONObject() {
        impl = new org.json.JSONObject();
    }

    public JSONObject(String source) throws JSONException {
        try {
            impl = new org.json.JSONObject(source);
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    JSONObject(org.json.JSONObject impl) {
        this.impl = impl;
    }

    /** Unwraps this library's values into org.json's, and wraps org.json's into this library's. */
    static Object unwrap(Object value) {
        if (value instanceof JSONObject) return ((JSONObject) value).impl;
        if (value instanceof JSONArray) return ((JSONArray) value).impl;
        return value;
    }

    /**
     * get and remove pass values through here, so each one returns a fresh wrapper around a nested
     * object or array, not the instance that was put, unlike org.json.me; identity checks on those
     * results fail, but changes made through them still reach the same underlying data.
     */
    static Object wrap(Object value) {
        if (value instanceof org.json.JSONObject) return new JSONObject((org.json.JSONObject) value);
        if (value instanceof org.json.JSONArray) return new JSONArray((org.json.JSONArray) value);
        return value;
    }

    public static String quote(String string) {
        return org.json.JSONObject.quote(string);
    }

    public JSONObject put(String key, Object value) throws JSONException {
        try {
            impl.put(key, unwrap(value));
            return this;
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    public JSONObject put(String key, int value) throws JSONException {
        return put(key, Integer.valueOf(value));
    }

    public JSONObject put(String key, long value) throws JSONException {
        return put(key, Long.valueOf(value));
    }

    public JSONObject put(String key, boolean value) throws JSONException {
        return put(key, Boolean.valueOf(value));
    }

    public Object get(String key) throws JSONException {
        try {
            return wrap(impl.get(key));
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    public String getString(String key) throws JSONException {
        try {
            return impl.getString(key);
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    public int getInt(String key) throws JSONException {
        try {
            return impl.getInt(key);
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    public long getLong(String key) throws JSONException {
        try {
            return impl.getLong(key);
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    public boolean getBoolean(String key) throws JSONException {
        try {
            return impl.getBoolean(key);
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    /**
     * Like get, this makes a new wrapper on each call, unlike org.json.me, which returns the
     * stored instance, so two calls for one key give objects that are not ==.
     */
    public JSONObject getJSONObject(String key) throws JSONException {
        try {
            return new JSONObject(impl.getJSONObject(key));
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    public JSONArray getJSONArray(String key) throws JSONException {
        try {
            return new JSONArray(impl.getJSONArray(key));
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    public boolean has(String key) {
        return impl.has(key);
    }

    public boolean isNull(String key) {
        return impl.isNull(key);
    }

    public Object remove(String key) {
        return wrap(impl.remove(key));
    }

    public int length() {
        return impl.length();
    }

    public JSONArray names() {
        org.json.JSONArray names = impl.names();
        return names == null ? null : new JSONArray(names);
    }

    public JSONArray toJSONArray(JSONArray names) throws JSONException {
        try {
            org.json.JSONArray values = impl.toJSONArray(names == null ? null : names.impl);
            return values == null ? null : new JSONArray(values);
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    @Override
    public String toString() {
        return impl.toString();
    }

    public String toString(int indentFactor) throws JSONException {
        try {
            return impl.toString(indentFactor);
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }
}
