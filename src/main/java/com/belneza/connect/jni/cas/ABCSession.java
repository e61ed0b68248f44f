/*
 * Keeps one current authentication session per process in a static slot and exposes its native
 * request methods, both blocking (returning a string and filling an error code) and asynchronous.
 * Results of the asynchronous requests come back through the four public on* methods, which pass
 * them on to an AbcSessionCallbackHandler. Creating a new session terminates the previous one, and
 * terminateInstance clears the slot entirely.
 */
package com.belneza.connect.jni.cas;

import com.belneza.connect.ProvisionActivity;
import com.belneza.connect.RADialer;
import com.belneza.connect.jni.ax.AxErrorCode;

public class ABCSession {

	public static String DEFAULT_SKY_AUTHENTICATOR_ADDRESS = "clientstart.sky.vendor.example";
	public static String DEFAULT_SKY_BOOTSTRAP_ADDRESS = DEFAULT_SKY_AUTHENTICATOR_ADDRESS;

	/**
	 * The match is case-insensitive and checks for two substrings anywhere in the input, not an
	 * exact host. A null input throws NullPointerException.
	 */
	public static Boolean IS_SKY_BOOTSTRAPPER(String input) {
		String s = input.toLowerCase();
		return s.contains("start.") && s.contains("vendor.example");
	}


	public interface AbcSessionCallbackHandler {

		void onObtainAuthenticationTicket(String ticket);

		void onLocationUrlUpdated(String url);

		void onRequestFailed(int errorLevel, int errorCode, String errorMessage);

		void onChangePasswordSuccess();
	}

	private static ABCSession mInstance;

	/**
	 * The handler is cleared before the native terminate. The static slot is then emptied, so the
	 * next constructor finds no earlier instance to terminate.
	 */
	public static void terminateInstance() {
		if (mInstance != null) {
			mInstance.setHandler(null);
			mInstance.terminate();
			mInstance = null;
		}
	}

	private AbcSessionCallbackHandler mHandler = null;

	public AbcSessionCallbackHandler getHandler() {
		return mHandler;
	}

	public void setHandler(AbcSessionCallbackHandler handler) {
		mHandler = handler;
	}

	/**
	 * An existing instance is terminated on the native side and replaced in the static slot. Its
	 * own handler field is left unchanged.
	 */
	public ABCSession(AbcSessionCallbackHandler handler) {
		if (mInstance != null) {
			mInstance.terminate();
		}

		mInstance = this;

		mHandler = handler;
	}

	public native String startWithRequestSynchronous(AxErrorCode error, String userName,
	                                                 String password, String domain);

	public native void startWithRequest(String userName, String password, String domain);

	public native String lookupLocationSynchronous(AxErrorCode error, String userName,
	                                               String locationUrl, String ticket);

	public native void lookupLocation(String userName, String uniquePassword,
	                                  String locationUrl);

	public native void changePassword(
			String userName,
			String currentPassword, String newPassword,
			String locationUrl);

	public native void cancel();

	public native void terminate();



	/**
	 * Each on* method follows the same pattern: it first runs checkAndGetHandler, then forwards to
	 * the handler if one is set. With no handler, the event is dropped.
	 */
	public void onObtainAuthenticationTicket(final String ticket) {

		checkAndGetHandler();

		if (mHandler != null) {
			mHandler.onObtainAuthenticationTicket(ticket);
		}
	}

	public void onLocationUrlUpdated(final String locationUrl) {

		checkAndGetHandler();

		if (mHandler != null) {
			mHandler.onLocationUrlUpdated(locationUrl);
		}

	}

	public void onRequestFailed(final int errorLevel, final int errorCode,
	                               final String errorMessage) {

		checkAndGetHandler();

		if (mHandler != null) {
			mHandler.onRequestFailed(errorLevel, errorCode, errorMessage);
		}

	}

	public void onChangePasswordSuccess() {

		checkAndGetHandler();

		if (mHandler != null) {
			mHandler.onChangePasswordSuccess();
		}
	}

	/**
	 * Fills only an empty handler, and only while the app is not provisioned and a provisioning
	 * context exists. The cast requires that context to be a ProvisionActivity implementing the
	 * callback interface. Once set, this fallback handler stays in place.
	 */
	private void checkAndGetHandler() {
		// Fall back to the provisioning screen as handler while not provisioned
		if (mHandler == null ) {
			if (!RADialer.isProvisioned() && ProvisionActivity.getContext() != null){
				mHandler = (ProvisionActivity)ProvisionActivity.getContext();
			}
		}
	}
}
