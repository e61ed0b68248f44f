package com.belneza.connect.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * RestClient that sends a JSON body and reads the reply as JSON.
 */
public class JsonRestClient extends RestClient {

	public JsonRestClient(String url) {
		super(url);
	}

	public void setJson(JSONObject json) {
		body = json == null ? null : json.toString();
		contentType = "application/json";
	}

	/**
	 * Never null: an empty or non-JSON reply gives an empty object.
	 */
	public JSONObject getJSONResponse() {
		try {
			return new JSONObject(getResponse());
		} catch (JSONException e) {
			return new JSONObject();
		}
	}
}
