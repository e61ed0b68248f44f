/*
 * Stand-in for the org.json.me library (JSON for Java ME): a JSON array that hands on to
 * Android's org.json.JSONArray, with the members the app calls.
 */
package org.json.me;

public class JSONArray {
    final org.json.JSONArray impl;

    public JSONArray() {
        impl = new org.json.JSONArray();
    }

    public JSONArray(String source) throws JSONException {
        try {
            impl = new org.json.JSONArray(source);
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    JSONArray(org.json.JSONArray impl) {
        this.impl = impl;
    }

    public JSONArray put(Object value) {
        impl.put(JSONObject.unwrap(value));
        return this;
    }

    public JSONArray put(int value) {
        impl.put(value);
        return this;
    }

    public JSONArray put(long value) {
        impl.put(value);
        return this;
    }

    public JSONArray put(boolean value) {
        impl.put(value);
        return this;
    }

    public JSONArray put(int index, Object value) throws JSONException {
        try {
            impl.put(index, JSONObject.unwrap(value));
            return this;
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    /**
     * Each call makes a new wrapper around a nested array or object, so two gets at one index give
     * objects that are not ==, unlike org.json.me, which returns the stored instance; both
     * wrappers still share the same underlying data.
     */
    public Object get(int index) throws JSONException {
        try {
            return JSONObject.wrap(impl.get(index));
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    public String getString(int index) throws JSONException {
        try {
            return impl.getString(index);
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    public int getInt(int index) throws JSONException {
        try {
            return impl.getInt(index);
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    public long getLong(int index) throws JSONException {
        try {
            return impl.getLong(index);
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    public boolean getBoolean(int index) throws JSONException {
        try {
            return impl.getBoolean(index);
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    public JSONObject getJSONObject(int index) throws JSONException {
        try {
            return new JSONObject(impl.getJSONObject(index));
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    public JSONArray getJSONArray(int index) throws JSONException {
        try {
            return new JSONArray(impl.getJSONArray(index));
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    public int length() {
        return impl.length();
    }

    @Override
    public String toString() {
        return impl.toString();
    }
}
