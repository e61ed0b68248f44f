package com.belneza.connect.fcm;

import com.google.firebase.iid.FirebaseInstanceId;
import com.belneza.connect.jni.ax.AxLog;

public class FCMHelper {

	/**
	 * Drops the current FCM registration and asks for a new one; the new token arrives in
	 * AppFirebaseMessagingService.onNewToken. Blocks, so it runs off the main thread.
	 */
	public static void refreshFCMToken() {
		try {
			FirebaseInstanceId.getInstance().deleteInstanceId();
			FirebaseInstanceId.getInstance().getInstanceId();
		} catch (Exception e) { // IOException, or IllegalStateException when Firebase is not set up
			AxLog.e("FCMHelper.refreshFCMToken() Failed. e=" + e);
		}
	}
}
