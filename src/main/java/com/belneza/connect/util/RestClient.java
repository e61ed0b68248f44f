/*
 * Sends one HTTP request with the stored headers and, for POST only, the stored body. It then
 * keeps the status code and the reply text for the getters. execute must run before getResponse or
 * the status checks mean anything. Subclasses set body and contentType directly.
 */
package com.belneza.connect.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One HTTP exchange over HttpURLConnection: headers and an optional body go out, the status code
 * and the body (error body for 4xx/5xx) come back. A header added twice keeps the last value.
 */
public class RestClient {

	public enum RequestMethod { GET, POST, DELETE }

	private static final int TIMEOUT_MS = 30000;

	private final String url;
	private final Map<String, String> headers = new LinkedHashMap<String, String>();
	protected String body;
	protected String contentType;
	/**
	 * Stays -1 until execute reads a status, so all status checks are false before that.
	 */
	private int responseCode = -1;
	private String response = "";
	private String errorMessage = "";

	public RestClient(String url) {
		this.url = url;
	}

	public void addHeader(String name, String value) {
		headers.put(name, value);
	}

	public void execute(RequestMethod method) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setRequestMethod(method.name());
			conn.setConnectTimeout(TIMEOUT_MS);
			conn.setReadTimeout(TIMEOUT_MS);
			for (Map.Entry<String, String> h : headers.entrySet()) {
				conn.setRequestProperty(h.getKey(), h.getValue());
			}
			// GET and DELETE never send a body; POST sends one only when body is set.
			if (method == RequestMethod.POST && body != null) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", contentType);
				OutputStream out = conn.getOutputStream();
				out.write(body.getBytes("UTF-8"));
				out.close();
			}
			responseCode = conn.getResponseCode();
			// A 4xx or 5xx reply has its text on the error stream, which can be null; null gives
			// an empty response.
			InputStream in = responseCode < 400 ? conn.getInputStream() : conn.getErrorStream();
			response = in == null ? "" : read(in);
		} finally {
			// In finally, so the connection is released even when reading throws.
			conn.disconnect();
		}
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		// Stops when read returns -1 at the end of the stream.
		for (int n; (n = in.read(b)) > 0; ) {
			buf.write(b, 0, n);
		}
		in.close();
		return buf.toString("UTF-8");
	}

	public String getResponse() {
		return response;
	}

	public int getResponseCode() {
		return responseCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public boolean isSuccess() {
		return responseCode >= 200 && responseCode < 300;
	}

	public boolean isUnauthorized() {
		return responseCode == HttpURLConnection.HTTP_UNAUTHORIZED;
	}

	public boolean isServerError() {
		// Any code of 500 or above, not only the defined 5xx codes.
		return responseCode >= 500;
	}
}
