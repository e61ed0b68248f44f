/*
 * Wraps a private SharedPreferences file; each getter reads its key with an empty-string or false
 * default, and each setter writes it with apply(). Values written by apply() are seen by later
 * reads in the process at once, even before they reach disk. The session id is created lazily, and
 * the token is reachable only within this package.
 */
package com.belneza.connect.CloudLink;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * CloudLink state kept in the app's own preferences file: FCM token, subscription ids and flags,
 * the session id sent in tracking headers, and the saved token.
 */
public class CloudLinkPreferences {
	private static final String FILE = "CloudLinkPreferences";
	private static final String FCM_TOKEN = "fcmToken";
	private static final String SUBSCRIBED_CALL_NOTIFICATIONS = "subscribedCallNotifications";
	private static final String DELETED_OLD_SUBSCRIPTIONS = "deletedOldSubscriptions";
	private static final String CALL_SUBSCRIPTION_ID = "callSubscriptionId";
	private static final String VOICEMAIL_SUBSCRIPTION_ID = "voicemailSubscriptionId";
	private static final String SESSION_ID = "sessionId";
	private static final String TOKEN = "token";

	private final SharedPreferences mPrefs;

	public CloudLinkPreferences(Context ctx) {
		// Every instance opens the same file, so separate instances share the same values.
		mPrefs = ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE);
	}

	public String getFCMToken() {
		// An empty string means no token has been saved yet.
		return mPrefs.getString(FCM_TOKEN, "");
	}

	public void setFCMToken(String token) {
		mPrefs.edit().putString(FCM_TOKEN, token).apply();
	}

	public void setSubcribedCallNotifications(boolean subscribed) {
		mPrefs.edit().putBoolean(SUBSCRIBED_CALL_NOTIFICATIONS, subscribed).apply();
	}

	public boolean isDeletedOldSubcriptions() {
		return mPrefs.getBoolean(DELETED_OLD_SUBSCRIPTIONS, false);
	}

	public void setDeletedOldSubcriptions(boolean deleted) {
		mPrefs.edit().putBoolean(DELETED_OLD_SUBSCRIPTIONS, deleted).apply();
	}

	public String getCallSubscriptionId() {
		return mPrefs.getString(CALL_SUBSCRIPTION_ID, "");
	}

	public void setCallSubscriptionId(String id) {
		mPrefs.edit().putString(CALL_SUBSCRIPTION_ID, id).apply();
	}

	public String getVoicemailSubscriptionId() {
		return mPrefs.getString(VOICEMAIL_SUBSCRIPTION_ID, "");
	}

	public void setVoicemailSubscriptionId(String id) {
		mPrefs.edit().putString(VOICEMAIL_SUBSCRIPTION_ID, id).apply();
	}

	/**
	 * Created on first use and kept until renewSessionId.
	 */
	public String getSessionId() {
		String id = mPrefs.getString(SESSION_ID, "");
		// An empty stored id counts as missing, so the first call creates and stores a new random
		// UUID; later calls return it until renewSessionId replaces it.
		return id.isEmpty() ? renewSessionId() : id;
	}

	public String renewSessionId() {
		String id = UUID.randomUUID().toString();
		// The id is returned at once and is already what getSessionId reads, even while apply() is
		// still writing to disk.
		mPrefs.edit().putString(SESSION_ID, id).apply();
		return id;
	}

	/**
	 * Holds the token as a JSON string; empty when none has been saved.
	 */
	String getToken() {
		return mPrefs.getString(TOKEN, "");
	}

	void setToken(String json) {
		mPrefs.edit().putString(TOKEN, json).apply();
	}
}
