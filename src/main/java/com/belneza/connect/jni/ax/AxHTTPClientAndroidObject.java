/*
 * Defines the contract for a platform HTTP client used with AxHTTPClientAndroid: GET and POST that
 * return strings, cancel, and a last-response record whose HTTPResponse type decides what counts
 * as a failure and builds its message.
 */
package com.belneza.connect.jni.ax;

import java.net.HttpURLConnection;

public abstract class AxHTTPClientAndroidObject {
	
	public static class HTTPResponse {
		public int responseCode = -1;
		public String message = null;
		public String result = null;
		public Exception exception = null;
		public boolean isError() {
			// Any exception, a 301 or 302, or any code of 400 and above counts as an error; the
			// default -1 with no exception does not.
			if (exception != null || responseCode == HttpURLConnection.HTTP_MOVED_PERM || responseCode == HttpURLConnection.HTTP_MOVED_TEMP || responseCode >= 400) {
				return true;
			}
			return false;
		}
		
		public String getErrorMessage() {
			if (!isError())
				return "";
			
			if (exception != null)
				return exception.getMessage();
			if (responseCode == HttpURLConnection.HTTP_MOVED_PERM || responseCode == HttpURLConnection.HTTP_MOVED_TEMP) {
				// Example: a 302 with message "Found" yields "Found. Too many redirects."
				return message != null ? message + ". Too many redirects." : "Too many redirects.";
			}
			// Other errors return the stored message, which may be null.
			return message;
		}
	}
	
	public abstract String get(AxHTTPClientAndroid _clientAndroid, String sURL);
	public abstract String post(AxHTTPClientAndroid _clientAndroid, String sURL, String sData, String contentType, String accept, boolean bAuthOnRedirects, long contentLength);

	/**
	 * Stays null until something assigns it; getLastHTTPResponse returns whatever is stored.
	 */
	protected HTTPResponse lastHTTPResponse = null;
	public HTTPResponse getLastHTTPResponse() {
		return lastHTTPResponse;
	}
	
	public abstract void cancel();

}
