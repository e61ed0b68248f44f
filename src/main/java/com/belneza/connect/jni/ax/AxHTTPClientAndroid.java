package com.belneza.connect.jni.ax;

import com.belneza.connect.jni.rastunnel.RASTunnel;
import com.belneza.connect.jni.rastunnel.SyncHttpTunnel;
import com.belneza.connect.net.SyncHttp;

/**
 * Synchronous HTTP requests of the app: sent directly with SyncHttp, or with SyncHttpTunnel
 * while the RAS tunnel is up.
 */
public class AxHTTPClientAndroid {

	/**
	 * Thrown for an error reply when setRaiseExceptionOnError(true) was called.
	 */
	public static class HttpRequestErrorException extends Exception {
		private final AxHTTPClientAndroidObject.HTTPResponse mResult;

		HttpRequestErrorException(AxHTTPClientAndroidObject.HTTPResponse result) {
			super(result.getErrorMessage());
			mResult = result;
		}

		public AxHTTPClientAndroidObject.HTTPResponse getResult() {
			return mResult;
		}
	}

	private boolean mRaiseExceptionOnError;
	private AxHTTPClientAndroidObject mSender;

	/**
	 * Clears a cancel flag left by an earlier request, so new requests are sent.
	 */
	public void initialize() {
		SyncHttp.isCancelled = false;
		SyncHttpTunnel.isCancelled = false;
	}

	public void setRaiseExceptionOnError(boolean raise) {
		mRaiseExceptionOnError = raise;
	}

	public boolean isCancelled() {
		return (mSender instanceof SyncHttpTunnel) ? SyncHttpTunnel.isCancelled : SyncHttp.isCancelled;
	}

	/**
	 * @param tunnelWhenUp send through the RAS tunnel when it is connected
	 * @return the reply body
	 */
	public String IssueGetRequest(String url, boolean tunnelWhenUp) throws HttpRequestErrorException {
		mSender = sender(tunnelWhenUp);
		mSender.get(this, url);
		return result();
	}

	/**
	 * @param eventId upload event id reported with the request
	 * @param contentType SOAP action, or empty for a plain POST
	 * @param data request body
	 * @param tunnelWhenUp send through the RAS tunnel when it is connected
	 * @return the reply body
	 */
	public String IssuePostRequest(int eventId, String url, String contentType, String data, boolean tunnelWhenUp)
			throws HttpRequestErrorException {
		mSender = sender(tunnelWhenUp);
		mSender.post(this, url, data, contentType, null, false, eventId);
		return result();
	}

	private static AxHTTPClientAndroidObject sender(boolean tunnelWhenUp) {
		if (tunnelWhenUp && new RASTunnel().IsTunnelConnected()) {
			return new SyncHttpTunnel();
		}
		return new SyncHttp();
	}

	private String result() throws HttpRequestErrorException {
		AxHTTPClientAndroidObject.HTTPResponse response = mSender.getLastHTTPResponse();
		if (mRaiseExceptionOnError && response.isError()) {
			throw new HttpRequestErrorException(response);
		}
		return response.result;
	}
}
