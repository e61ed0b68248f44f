/*
 * Obtains, refreshes and checks OAuth-style access tokens for a cloud service, and uses them to
 * make authorized REST calls for user info and for push-notification subscriptions. authenticate()
 * is the hub: runRequest() calls it before every request, and it routes rejected refresh tokens,
 * expired passwords and user conflicts to an interactive portal flow. That flow blocks its caller
 * until another thread posts a result through a named LockManager slot. Named locks also serialize
 * authentication, the one-time upgrade, subscription and server-error back-off across threads. A
 * single shared instance holds the context, preferences, back-off state and last correlation id.
 */
package com.belneza.connect.CloudLink;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.belneza.connect.CloudLinkAuthActivity;
import com.belneza.connect.LogManager;
import com.belneza.connect.R;
import com.belneza.connect.RADialer;
import com.belneza.connect.RegisterService;
import com.belneza.connect.fcm.FCMHelper;
import com.belneza.connect.jni.ax.AxUtils;
import com.belneza.connect.jni.configmgr.configMgr;
import com.belneza.connect.jni.configmgr.configParams;
import com.belneza.connect.jni.rastunnel.RASTunnel;
import com.belneza.connect.jni.transmgr.TransMgrApi;
import com.belneza.connect.ui.ExpiredPasswordDialog;
import com.belneza.connect.ui.UpdatePasswordDialog;
import com.belneza.connect.util.CommonUtils;
import com.belneza.connect.util.DateTimeFormatUtil;
import com.belneza.connect.util.JsonRestClient;
import com.belneza.connect.util.LockManager;
import com.belneza.connect.util.RestClient.RequestMethod;

import java.io.IOException;
import java.net.ConnectException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Entry point for token handling and authorized REST calls. Callers normally go through
 * getInstance(), so this state is shared.
 */
public class CloudLinkHelper {

	/**
	 * Process-wide instance. It is created by the first getInstance(ctx) call and reused by every
	 * later call.
	 */
	private static CloudLinkHelper mInstance;
	private Context mCtx;
	private CloudLinkPreferences mPrefs;
	private CloudLinkSystem mSystem;
	/**
	 * Static, so once upgrade() sees a valid token, no instance runs the upgrade again for the
	 * life of the process.
	 */
	private static boolean mIsUpgradeDone;
	/**
	 * Shared back-off counter. throwIfRequestFailed() resets it on any success, and
	 * onServerError() advances it.
	 */
	private RequestExponentialBackOff mRequestBackOff;
	/**
	 * Holds the correlation id most recently sent by addTrackingHeaders(), so a failed token
	 * request can be logged with it.
	 */
	private String xMitelCorrelationId="";
	private String TAG = "CloudLinkHelper";

	/**
	 * Builds preferences from the given context and takes the current system from CloudLinkSystem.
	 * The instance is only usable once the context is set.
	 */
	public CloudLinkHelper(Context context) {
		mCtx = context;
		mPrefs = new CloudLinkPreferences(mCtx);
		mSystem = CloudLinkSystem.getSystem();
		mRequestBackOff = new RequestExponentialBackOff();
	}

	public static CloudLinkHelper getInstance() {
		return getInstance(RADialer.getInstance());
	}

	/**
	 * Later calls refresh the system but keep the first context unless it was null. The ctx
	 * argument only takes effect on the first call or after a null context.
	 */
	public static CloudLinkHelper getInstance(Context ctx) {
		if (mInstance == null)
			mInstance = new CloudLinkHelper(ctx);
		else {
			mInstance.updateInstance(ctx);
		}

		return mInstance;
	}

	/**
	 * Replaces the context and preferences only when none is held yet. The system is re-read on
	 * every call, so a config change made by prepareUpgrade() or elsewhere is picked up.
	 */
	public void updateInstance(Context ctx) {
		if (mCtx == null) {
			mCtx = ctx;
			mPrefs = new CloudLinkPreferences(mCtx);
		}
		mSystem = CloudLinkSystem.getSystem();
	}

	/**
	 * Loads the bundled CA certificate from a raw resource and compares it against every entry in
	 * the Android CA store. Any keystore, certificate or I/O exception is printed and ends in
	 * false.
	 */
	public boolean isDevCertInstalled() {
		try {
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			X509Certificate cert = (X509Certificate) cf.generateCertificate(mCtx.getResources().openRawResource(R.raw.belneza_teamwork_dev_ca));

			KeyStore keyStore = KeyStore.getInstance("AndroidCAStore");
			if (keyStore != null) {
				keyStore.load(null, null);
				Enumeration<String> aliases = keyStore.aliases();
				while (aliases.hasMoreElements()) {
					String alias = aliases.nextElement();
					// In the Android CA store, user-installed certificates have aliases beginning
					// with "user", so only certificates the user added can match, not system ones.
					if (alias.startsWith("user") && cert.equals((X509Certificate) keyStore.getCertificate(alias))) {
						return true;
					}
				}
			}
		} catch (KeyStoreException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (CertificateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	/********************************************************************
	 * Authentication
	 *******************************************************************/

	public void doAuthenticate(final boolean force) {
		// Runs authenticate() off the caller's thread and discards the token. Use it where only
		// the side effect of refreshing the saved token is needed.
		new Thread(new Runnable() {
			public void run() {
				authenticate(force);
			}
		}).start();
	}

	/**
	 * Same as authenticate(force, false), meaning no call is arriving.
	 */
	public CloudLinkToken authenticate(boolean force) {
		return authenticate(force, false);
	}

	/**
	 * Returns the saved token, or refreshes it with the refresh-token grant when it has expired or
	 * force is true. On failure it returns CloudLinkToken.EMPTY or the result of a portal flow.
	 * The finally block always releases the authenticate lock, including on the early return.
	 */
	public CloudLinkToken authenticate(boolean force, boolean answering) {
		CloudLinkToken token = CloudLinkToken.EMPTY;
		try {
			// Serializes authentication, so concurrent callers do not refresh the same token
			// twice. A second caller waits here and then sees the token the first one saved.
			LockManager.waitForAvailable("cloudlink_authenticate_lock");
			// The upgrade must finish before any token is read, because it may be what creates the
			// first token.
			waitForUpgradeDone();

			// While a call is arriving and a password dialog is already in progress, returns at
			// once instead of stacking another portal flow.
			if (answering && RADialer.isUpdatingOrChangingPassword()) {
				return CloudLinkToken.EMPTY;
			}

			token = CloudLinkToken.fromLocal();

			// With force=true the refresh happens even for an unexpired token. Without force, a
			// valid unexpired token is returned unchanged and no network call is made.
			if (token.isExpired() || force) {
				LogManager.getInstance().warning(TAG,"CloudLinkHelper.authenticate() Token expired.");
				// A missing refresh token is handled by the same catch block as a 401 from the
				// server, so both lead to the portal or to EMPTY.
				if (TextUtils.isEmpty(token.getRefreshToken()))
					throw new UnauthorizedException("No refresh token to use.");

				LogManager.getInstance().debug(TAG,"CloudLinkHelper.authenticate() Use Refresh Token to retrieve new set Token.");
				JSONObject json = new JSONObject();
				try {
					json.put("grant_type", "refresh_token")
							.put("token", token.getRefreshToken());
				} catch (JSONException e) {
				}
				// Saved straight away, so the next fromLocal() call, including those in
				// runRequest() retries, sees the new token.
				token = getTokenFromServer(json);
				token.saveToLocal();
			}
		} catch (InterruptedException e) {
		} catch (UnauthorizedException e) { // refresh token missing or rejected

			// Clears a rejected refresh token, so later calls fail fast without asking the server
			// again.
			if (!TextUtils.isEmpty(token.getRefreshToken())) {
				token.setRefreshToken("");
				token.saveToLocal();
			}

			// Only when configMgr.isMTSystem() is true does the user get the portal; otherwise the
			// caller gets EMPTY. Passing answering as 1 or 0 tells the dialog whether a call is
			// arriving.
			if (configMgr.isMTSystem()) {
				LogManager.getInstance().warning(TAG,"CloudLinkHelper.authenticate() Failed to using refresh key, try open portal for updating password.");
				token = alertAuthenticateOnPortal(answering ? 1 : 0);
			} else {
				LogManager.getInstance().warning(TAG,"CloudLinkHelper.authenticate() Failed - UnauthorizedException ST system:" + e.getMessage());
				token = CloudLinkToken.EMPTY;
			}
		} catch (PasswordExpiredException e) { // open auth portal for password change
			// A 422 from the token endpoint, mapped by throwIfRequestFailed(), leads here to the
			// change-password flow.
			LogManager.getInstance().warning(TAG,"CloudLinkHelper.authenticate() Failed to using refresh key, try open portal for changing password.");
			token = alertChangePasswordOnPortal(answering ? 1 : 0);
		} catch (UserConflictException e) { // user conflict
			// A 409 is treated as a conflict: the app logs out and the caller gets EMPTY.
			LogManager.getInstance().error(TAG,"CloudLinkHelper.authenticate() User conflict. Do logout.");
			logout();
			token = CloudLinkToken.EMPTY;
		} catch (ServerErrorException e) {
			// A 5xx makes this thread sleep for the current back-off interval before returning
			// EMPTY, so repeated failures are spaced out.
			onServerError(e.getREST());
			token = CloudLinkToken.EMPTY;
		} catch (CloudLinkException e) {
			LogManager.getInstance().error(TAG,"CloudLinkHelper.authenticate() Failed. msg=" + e.getMessage());
			token = CloudLinkToken.EMPTY;
		} finally {
			LockManager.notifyAvailable("cloudlink_authenticate_lock");
		}

		return token;
	}

	/**
	 * Sends a POST to the auth URL plus "/token" with the given grant JSON and parses the response
	 * into a token. A transport exception is recorded as the client's error message, so
	 * throwIfRequestFailed() still classifies it as a failure.
	 */
	private CloudLinkToken getTokenFromServer(JSONObject json) throws CloudLinkException {
		String url = mSystem.getAuthUrl().concat("/token");
		LogManager.getInstance().debug(TAG,"CloudLinkHelper.getTokenFromServer() urrl request"+url);
		// For configMgr.isMTSystem() systems, every grant type gets the extra scope field.
		if (configMgr.isMTSystem()) {
			Log.d(TAG, "getTokenFromServer: config: "+ configMgr.isMTSystem());
			try {
				json.put("scope", "abc");
			} catch (JSONException e) {
			}
		}

		JsonRestClient rest = new JsonRestClient(url);
		rest.setJson(json);
		addTrackingHeaders(rest);
		LogManager.getInstance().debug(TAG,"CloudLinkHelper.getTokenFromServer() rest  API grant_type="+json.optString("grant_type"));

		// Exceptions are swallowed here so that failure handling happens in one place,
		// throwIfRequestFailed(), whose typed exceptions the callers rely on.
		try {
			rest.execute(RequestMethod.POST);
		} catch (Exception e) {
			LogManager.getInstance().error(TAG,"CloudLinkHelper.getTokenFromServer() exception. e=" + e.getMessage()+", x-mitel-correlation-id="+xMitelCorrelationId);
			rest.setErrorMessage(e.getMessage());
		}

		// Throws the typed exception for a non-2xx status. Only a successful response goes on to
		// be parsed.
		throwIfRequestFailed(rest);
		LogManager.getInstance().error(TAG,"CloudLinkHelper.getTokenFromServer() response received");

		return CloudLinkToken.fromServer(rest.getResponse());
	}

	// 1.  get token from authorized code
	public CloudLinkToken getTokenFromAuthorizedCode(String code) {
		// Exchanges a code from the portal for a token using the authorization_code grant. Any
		// failure is logged and turned into EMPTY, and nothing is saved here.
		JSONObject json = new JSONObject();
		try {
			json.put("grant_type", "authorization_code")
					.put("code", code)
					.put("client_id", mSystem.getClientId());
		} catch (JSONException e) {
		}

		// Unlike authenticate(), this goes straight to the server and does not take the
		// authenticate lock or check the upgrade.
		try {
			return getTokenFromServer(json);
		} catch (CloudLinkException e) {
			LogManager.getInstance().error("CloudLinkHelper.getTokenFromAuthorizedCode() Failed. msg=" + e.getMessage(), "");
		}

		return CloudLinkToken.EMPTY;
	}

	// 2. get token from saved credentials
	public CloudLinkToken getTokenFromUserCredentials() throws CloudLinkException {

		// Reads the saved user id and the decrypted saved password. If either is empty, no request
		// is made and the portal flow is used instead.
		String username = configMgr.getStringValue(configMgr.RAConfigGroupCommon, configParams.RA_S_RAMP_USR_ID, "");
		String password = AxUtils.decryptData(configMgr.getStringValue(configMgr.RAConfigGroupCommon, configParams.RA_S_CLIENT_USR_PASSWD, ""));

		// Mapping empty credentials to the portal flow means upgrade() does not need to treat them
		// as an error.
		if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
			LogManager.getInstance().warning("CloudLinkHelper.getTokenFromUserCredentials() No username or password to use.", "");
			return alertAuthenticateOnPortal();
		}

		JSONObject json = new JSONObject();
		try {
			json.put("grant_type", "password")
					.put("username", username)
					.put("password", password);

		} catch (JSONException e) {
		}
		return getTokenFromServer(json);
	}

	private void waitForUpgradeDone() {
		// Returns at once once the config no longer asks for the upgrade, so after a successful
		// upgrade this costs only a config check.
		if (!configMgr.needUpgradeToSupportCloudLink()) {
			return;
		}

		upgrade();
	}

	/**
	 * Prepares the config for the upgrade: it works out the system from the address the user
	 * entered and, for most systems, saves it and turns support on. It does nothing unless the app
	 * is provisioned and the config still needs the upgrade.
	 */
	public void prepareUpgrade() {
		if (!RADialer.isProvisioned()) {
			return;
		}
		if (configMgr.needUpgradeToSupportCloudLink()) {
			// mSystem is replaced here, so later URLs come from the system matched to the entered
			// address.
			mSystem = CloudLinkSystem.fromServerAddress(configMgr.getStringValue(configMgr.RAConfigGroupCommon, configParams.RA_S_USER_ENTERED_ADDRESS));
			// For CloudLinkSystem.ST_PRODUCTION, ST_PUSH_DEV and ST_PUSH_PRODUCTION, the system is
			// neither saved nor marked as supported.
			if (mSystem != CloudLinkSystem.ST_PRODUCTION && mSystem != CloudLinkSystem.ST_PUSH_DEV && mSystem != CloudLinkSystem.ST_PUSH_PRODUCTION) {
				mSystem.saveToConfig();
				configMgr.setSupportCloudLink(true);
			}
		}
	}

	/**
	 * Background variant of upgrade(). The token it produces is not returned to anyone.
	 */
	public void doUpgrade() {
		new Thread(new Runnable() {
			public void run() {
				upgrade();
			}
		}).start();
	}

	/**
	 * Gets a first token from the saved credentials, falling back to the portal, and on success
	 * updates the config and sets mIsUpgradeDone. It runs under its own lock, so concurrent
	 * callers wait and then take the early return.
	 */
	private CloudLinkToken upgrade() {
		CloudLinkToken token = CloudLinkToken.EMPTY;
		try {
			LockManager.waitForAvailable("cloudlink_upgrade_lock");

			// A second caller that waited on the lock finds the flag already set and just reads
			// the saved token.
			if (mIsUpgradeDone) {
				token = CloudLinkToken.fromLocal();
				return token;
			}

			LogManager.getInstance().debug(TAG,"CloudLinkHelper.upgrade() Starting.");

			// UnauthorizedException and UserConflictException both send the user to the login
			// portal and delete the saved password; PasswordExpiredException sends them to the
			// change-password portal. Any other CloudLinkException ends the upgrade with EMPTY.
			try {
				token = getTokenFromUserCredentials();
			} catch (UnauthorizedException e) { // open auth portal for login
				LogManager.getInstance().warning(TAG,"CloudLinkHelper.upgrade() Failed to using credentials, try to open portal for updating password.");
				token = alertAuthenticateOnPortal();
				// The stored password was rejected, so it is removed and will not be tried again
				// on the next upgrade attempt.
				configMgr.deleteSavedPassword();
			} catch (PasswordExpiredException e) { // open auth portal for password change
				LogManager.getInstance().warning(TAG,"CloudLinkHelper.upgrade() Failed to using credentials, try to open portal for changing password.");
				token = alertChangePasswordOnPortal();
			} catch (UserConflictException e) {
				LogManager.getInstance().error(TAG,"CloudLinkHelper.upgrade() User conflict. try open portal.");
				token = alertAuthenticateOnPortal();
				configMgr.deleteSavedPassword();
			}

			// Only a valid token completes the upgrade. Otherwise both the flag and the config
			// stay unchanged and the next authenticate() tries again.
			if (token.isValid()) {
				LogManager.getInstance().debug(TAG,"CloudLinkHelper.upgrade() Success with password or portal. Update config.");
				configMgr.updateConfigToSupportCloudLink();
				mIsUpgradeDone = true;
			}
		} catch (InterruptedException e) {
			LogManager.getInstance().error(TAG,"CloudLinkHelper.upgrade() Interrupted.");
		} catch (CloudLinkException e) {
			LogManager.getInstance().error(TAG,"CloudLinkHelper.upgrade() Failed. msg=" + e.getMessage());
		} finally {
			LockManager.notifyAvailable("cloudlink_upgrade_lock");
		}

		return token;
	}

	// A1. Consent screen
	public CloudLinkToken alertAuthenticateOnPortal() {
		// Entry point for a manual password update, using mode 2 for the dialog.
		return alertAuthenticateOnPortal(2);
	}

	/**
	 * Shows the update-password dialog, or skips it, and then blocks the calling thread until a
	 * token or EMPTY is posted under the alert result lock. Any exception while waiting gives
	 * EMPTY.
	 */
	private CloudLinkToken alertAuthenticateOnPortal(int onCallArriving) {
		// onCallArriving == 1 while a call is arriving, 0 otherwise, 2 on manual update password
		if (configMgr.isSupportCloudLink()) {
			// When support is already on, the dialog is only prepared and the portal opens by
			// itself after a 1000 ms delay, without waiting for the user to tap Next.
			UpdatePasswordDialog.getInstance().prepare();
			openAuthPortal(1000);
		} else {
			LogManager.getInstance().debug(TAG,"CloudLinkHelper.alertAuthenticateOnPortal() != isSupportCloudLink");
			// The dialog's two buttons decide the result. Next opens the portal at once, and Close
			// posts EMPTY so the waiting thread below is released.
			UpdatePasswordDialog.getInstance().show(new UpdatePasswordDialog.DialogListener() {
				@Override
				public void onUpdateDialogActionNext() {
					openAuthPortal(0);
				}

				@Override
				public void onUpdateDialogActionClose() {
					// Without this post, the caller blocked in waitForResult below would never
					// return.
					LockManager.notifyForResult("cloudlink_alert_authenticate_on_portal_result_lock", CloudLinkToken.EMPTY);
				}
			}, onCallArriving, mCtx);
		}

		// The blocking wait must run on a thread other than the one that handles the dialog
		// buttons, or neither button could post a result.
		try {
			return (CloudLinkToken) LockManager.waitForResult("cloudlink_alert_authenticate_on_portal_result_lock");
		} catch (Exception e) {
			return CloudLinkToken.EMPTY;
		}
	}

	/**
	 * Waits the given number of milliseconds on a new thread, runs the portal sign-in, and posts
	 * its token to the alert result lock that alertAuthenticateOnPortal() is waiting on. An
	 * interrupted sleep is logged, and the portal still opens.
	 */
	public void openAuthPortal(final long sleep) {
		new Thread(new Runnable() {
			public void run() {

				try {
					LogManager.getInstance().debug(TAG,"CloudLinkHelper.openAuthPortal() thread sleep 1 second.");
					// Callers pass 1000 for the automatic path and 0 when the user tapped Next.
					Thread.sleep(sleep);
				} catch (InterruptedException e) {
					LogManager.getInstance().debug(TAG,"CloudLinkHelper.openAuthPortal() thread sleep interrupted.");
					e.printStackTrace();
				}

				// authenticateOnPortal() blocks too, which is why it runs on this extra thread and
				// not on the UI thread.
				LockManager.notifyForResult("cloudlink_alert_authenticate_on_portal_result_lock", authenticateOnPortal());
			}
		}).start();
	}

	// A2. open auth portal
	private CloudLinkToken authenticateOnPortal() {
		// Needs both a context and the dialer activity to launch the portal; without either, fails
		// with EMPTY at once.
		if (mCtx != null && RADialer.getInstance() != null) {
			Intent intent = new Intent(mCtx, CloudLinkAuthActivity.class);
			// Login uses taskName 1 and request code 1; changePasswordOnPortal() uses 2 for both.
			intent.putExtra("taskName", 1);
			RADialer.getInstance().startActivityForResult(intent, 1);
		} else
			return CloudLinkToken.EMPTY;

		CloudLinkToken token;
		try {
			// Blocks until the portal result is posted under this lock name. An interrupt is
			// treated as failure.
			token = (CloudLinkToken) LockManager.waitForResult("cloudlink_authenticate_on_portal_result_lock");
		} catch (InterruptedException e) {
			token = CloudLinkToken.EMPTY;
		}

		// ownership check, compare AD username from token and username in config
		String configUsername = configMgr.getStringValue(configMgr.RAConfigGroupCommon, configParams.RA_S_RAMP_USR_ID, "").toLowerCase().trim();
		// The token is only accepted if it belongs to the configured user. Both sides are
		// lowercased and trimmed, so " Alice" in the config matches "alice" in the token, while an
		// empty token username always fails.
		String tokenUsername = token.getAbcTicketObject().getUsername();
		// The empty if-branch is the pass case; only a mismatch replaces the token with EMPTY.
		if (!TextUtils.isEmpty(tokenUsername) && tokenUsername.toLowerCase().trim().equals(configUsername)) { //pass
		} else {
			LogManager.getInstance().debug(TAG,"CloudLinkHelper.authenticateOnPortal() username in token is empty or different from stored one. Consider fail case." + configUsername + "vs" + tokenUsername);
			token = CloudLinkToken.EMPTY;
		}

		// Success clears the dialog's updating flag, which isUpdatingOrChangingPassword() is
		// presumably based on and authenticate() checks for arriving calls.
		if (token.isValid()) {
			LogManager.getInstance().debug(TAG,"CloudLinkHelper.authenticateOnPortal() Success.");
			UpdatePasswordDialog.getInstance().setUpdating(false);
		} else {
			LogManager.getInstance().error(TAG,"CloudLinkHelper.authenticateOnPortal() Fail.");
		}

		return token;
	}

	// B1. Consent screen change password
	private CloudLinkToken alertChangePasswordOnPortal() {
		// Manual change-password entry point, using mode 2.
		return alertChangePasswordOnPortal(2);
	}

	/**
	 * Shows the expired-password dialog and blocks until a token or EMPTY is posted under the
	 * change-password alert lock. Next runs the portal on a new thread, and Close posts EMPTY.
	 */
	private CloudLinkToken alertChangePasswordOnPortal(int onCallArriving) {
		// onCallArriving = 1 while a call is arriving, 0 otherwise, 2 on manual change password

		ExpiredPasswordDialog.getInstance().show(new ExpiredPasswordDialog.DialogListener() {
			@Override
			public void onExpiredDialogActionNext() {
				// changePasswordOnPortal() blocks waiting for the portal result, so it must not
				// run on the thread that delivers the dialog callback.
				new Thread(new Runnable() {
					public void run() {
						LockManager.notifyForResult("cloudlink_alert_change_password_on_portal_result_lock", changePasswordOnPortal());
					}
				}).start();
			}

			@Override
			public void onExpiredDialogActionClose() {
				// Close posts EMPTY, so the waiting caller in this method returns failure.
				LockManager.notifyForResult("cloudlink_alert_change_password_on_portal_result_lock", CloudLinkToken.EMPTY);
			}
		}, onCallArriving, mCtx);

		// An interrupt while waiting gives EMPTY, the same as Close.
		try {
			return (CloudLinkToken) LockManager.waitForResult("cloudlink_alert_change_password_on_portal_result_lock");
		} catch (InterruptedException e) {
			return CloudLinkToken.EMPTY;
		}
	}

	// B2. open change password portal
	private CloudLinkToken changePasswordOnPortal() {
		// Opens the portal in change-password mode through the dialer activity and waits for its
		// token, then applies the same ownership check as authenticateOnPortal().
		Intent intent = new Intent(RADialer.getInstance(), CloudLinkAuthActivity.class);
		// taskName 2 with request code 2 tells the portal activity to run the change-password
		// task.
		intent.putExtra("taskName", 2);
		RADialer.getInstance().startActivityForResult(intent, 2);

		CloudLinkToken token;
		try {
			// Blocks until a token is posted under the change-password lock. An interrupt counts
			// as failure.
			token = (CloudLinkToken) LockManager.waitForResult("cloudlink_change_password_on_portal_result_lock");
		} catch (InterruptedException e) {
			token = CloudLinkToken.EMPTY;
		}

		// ownership check, compare AD username from token and username in config
		String configUsername = configMgr.getStringValue(configMgr.RAConfigGroupCommon, configParams.RA_S_RAMP_USR_ID, "").toLowerCase().trim();
		// Same ownership check as in the login portal: usernames are compared lowercased and
		// trimmed, and an empty token username fails.
		String tokenUsername = token.getAbcTicketObject().getUsername();
		// The empty if-branch is the pass case; only a mismatch replaces the token with EMPTY.
		if (!TextUtils.isEmpty(tokenUsername) && tokenUsername.toLowerCase().trim().equals(configUsername)) { //pass
		} else {
			LogManager.getInstance().debug(TAG,"CloudLinkHelper.changePasswordOnPortal() username in token is empty or different from stored one. Consider fail case." + configUsername + "vs" + tokenUsername);
			token = CloudLinkToken.EMPTY;
		}

		// Success clears the dialog's changing flag, ending the in-progress state.
		if (token.isValid()) {
			LogManager.getInstance().debug(TAG,"CloudLinkHelper.changePasswordOnPortal() Success.");
			ExpiredPasswordDialog.getInstance().setChanging(false);
		} else {
			LogManager.getInstance().error(TAG,"CloudLinkHelper.changePasswordOnPortal() Fail.");
		}

		return token;
	}

	/********************************************************************
	 * User information
	 *******************************************************************/

	public void doRefreshCurrentUserInfo(boolean async) {
		// With async false, the network call runs on the caller's thread, so it must not be used
		// from the UI thread.
		if (!async) {
			refreshCurrentUserInfo();
			return;
		}

		// The async path drops the resulting user object.
		new Thread(new Runnable() {
			public void run() {
				refreshCurrentUserInfo();
			}
		}).start();
	}

	/**
	 * Sends an authorized GET to the admin URL plus "/users/me". Any failure gives an empty
	 * CloudLinkUser instead of null.
	 */
	private CloudLinkUser refreshCurrentUserInfo() {
		LogManager.getInstance().debug(TAG,"CloudLinkHelper.refreshCurrentUserInfo()");

		// runRequest() handles the token, retries and back-off, so this method only maps the
		// result.
		String url = mSystem.getAdminUrl().concat("/users/me");
		JsonRestClient rest = runRequest(url, null, RequestMethod.GET);
		// Callers can rely on a non-null user; failure is seen only through its empty fields.
		return rest.isSuccess() ? CloudLinkUser.fromServer(rest.getJSONResponse()) : new CloudLinkUser();
	}

	/**
	 * Asks the native transport layer to reload its configuration on a background thread. Nothing
	 * is done unless the tunnel is connected.
	 */
	public void doRefreshSMRConfigurations() {
		new Thread(new Runnable() {
			public void run() {
				// Without a connected tunnel, the refresh is skipped rather than queued.
				if (!new RASTunnel().IsTunnelConnected()) {
					LogManager.getInstance().warning(TAG,"CloudLinkHelper.doRefreshSMRConfigurations() tunnel is not ready. Return instead.");
					return;
				}
				LogManager.getInstance().debug(TAG,"CloudLinkHelper.doRefreshSMRConfigurations()");
				// A status of 0 from the proxy call counts as success; any other value is logged
				// as a failure.
				if (TransMgrApi.GetRacConfigProxy(0, true).getStatus() == 0) {
					LogManager.getInstance().debug(TAG,"CloudLinkHelper.doRefreshSMRConfigurations(). Success.");
				} else {
					LogManager.getInstance().error(TAG,"CloudLinkHelper.doRefreshSMRConfigurations(). Fail.");
				}
			}
		}).start();
	}

	/********************************************************************
	 * Notification
	 *******************************************************************/

	public void doSubcribeNotifications() {
		// Subscribing needs the provisioned config, which supplies the line numbers.
		if (!RADialer.isProvisioned()) {
			LogManager.getInstance().error(TAG,"CloudLinkHelper.subcribeCallNotifications() App is not provisioned. Return instead.");
			return;
		}
		// All the network work happens on a background thread, so this call returns at once.
		new Thread(new Runnable() {
			public void run() {
				try {
					// The named lock makes overlapping calls run one after another. The finally
					// block releases it even if the thread is interrupted.
					LockManager.waitForAvailable("cloudlink_subscribe_lock");    //prevent from double subscription
					subscribeNotifications();
				} catch (InterruptedException e) {
				} finally {
					LockManager.notifyAvailable("cloudlink_subscribe_lock");
				}
			}
		}).start();
	}

	/**
	 * Subscribes for call notifications first and then voicemail notifications. Before the first
	 * subscription since the flag was last cleared, it purges every server-side subscription with
	 * the same topic.
	 */
	private void subscribeNotifications() {
		// The flag is set only when the purge listing succeeded, so a failed purge is tried again
		// on the next subscribe.
		if (!mPrefs.isDeletedOldSubcriptions()) {
			// unsubcribeNotifications() clears this flag, so the purge also runs again after every
			// unsubscribe.
			if (deleteAllSubscription()) {
				mPrefs.setDeletedOldSubcriptions(true);
			}
		}

		// Each subscription checks for the FCM token on its own, so either one can fail without
		// stopping the other.
		subcribeCallNotifications();
		subcribeVoicemailNotifications();
	}

	private void subcribeVoicemailNotifications() {
		// Without an FCM token the server has no device to deliver to, so nothing is sent.
		String fcmToken = mPrefs.getFCMToken();

		if(TextUtils.isEmpty(fcmToken)) {
			LogManager.getInstance().error(TAG,"CloudLinkHelper.subcribeVoicemailNotifications() FCM Token is not available. Return instead.");
			return;
		}

		LogManager.getInstance().debug(TAG,"CloudLinkHelper.subcribeVoicemailNotifications() Starting.");
		String number = configMgr.getStringValue(configMgr.RAConfigGroupCallControl, configParams.RA_S_CC_LINE1_ENTERPRISENUMBER, "");

		if (number.equals("")) {
			number = configMgr.getStringValue(configMgr.RAConfigGroupCallControl, configParams.RA_S_CC_LINE1_NUMBER, "");
		}

		// 29 days is 29 × 24 × 60 × 60 × 1000 = 2,505,600,000 ms, which is more than the int
		// maximum of 2,147,483,647, so the 29L literal keeps the product in long arithmetic.
		long expiryInMillis = System.currentTimeMillis() + 29L * 24 * 60 * 60 * 1000;
		// The same endpoint serves both call and voicemail subscriptions; topic and subjectFilter
		// tell them apart.
		String subcribeNotificationURL = mSystem.getNotifyUrl().concat("/subscriptions");
		JSONObject json = new JSONObject();

		// If the dialer activity is not available, the JSON is left empty and the POST still goes
		// out.
		if(RADialer.getInstance() != null) {
			// When the number is flagged as containing special characters, '+' is removed before
			// it goes into the filter; for example "+15551234" becomes "15551234".
			if (RADialer.getInstance().isContainsSpecialCharacters(number)) {

				// Only '+' is stripped; any other characters stay in the filter.
				String tmpNumber = number.replace("+", "");

				try {
					json.put("topic", "connect-cloud-smr")
							.put("methodFilter", "POST")
							.put("subjectFilter", "^/2017-09-01/endpoints/" + tmpNumber + "/voicemails")
							.put("transport", "fcm")
							.put("deviceId", fcmToken)
							.put("applicationId", mSystem.getVOIPAppId())
							.put("titleKey", "voice_mail_fcm_notification_title")
							.put("bodyKey", "voice_mail_fcm_notification_body")
							.put("actionKey", "VoiceMail_Notification")
							.put("expiryDateTime", DateTimeFormatUtil.millisecondsToUTCInISOFormat(expiryInMillis));
				} catch (JSONException e) {
				}
			} else {
				try {
					json.put("topic", "connect-cloud-smr")
							.put("methodFilter", "POST")
							.put("subjectFilter", "^/2017-09-01/endpoints/" + number + "/voicemails")
							.put("transport", "fcm")
							.put("deviceId", fcmToken)
							.put("applicationId", mSystem.getVOIPAppId())
							.put("titleKey", "voice_mail_fcm_notification_title")
							.put("bodyKey", "voice_mail_fcm_notification_body")
							.put("actionKey", "VoiceMail_Notification")
							.put("expiryDateTime", DateTimeFormatUtil.millisecondsToUTCInISOFormat(expiryInMillis));

				} catch (JSONException e) {
				}
			}
		}

		// The filter is a regular expression matched against the event path, so it only matches
		// POSTs to this endpoint's voicemails path.
		JsonRestClient rest = runRequest(subcribeNotificationURL, json, RequestMethod.POST);
		if (rest.isSuccess()) {
			LogManager.getInstance().debug(TAG,"CloudLinkHelper.subcribeVoicemailNotifications() success.");
			// The id is stored so unsubcribeNotifications() can delete exactly this subscription.
			// A response without an id stores "".
			mPrefs.setVoicemailSubscriptionId(rest.getJSONResponse().optString("subscriptionId", ""));

			// The alarm fires at the same instant the subscription expires, which gives the
			// receiver the chance to renew it.
			if(RegisterService.getService() != null && RegisterService.getService().getAlarmManager() != null) {
				RegisterService.getService().getAlarmManager().setBroastcastAlarm("com.belneza.connect.action.NOTIFY_CLOUDLINK_SUBSCRIPTION_EXPIRED_ACTION", expiryInMillis);
			}

		} else {
			LogManager.getInstance().error(TAG,"CloudLinkHelper.subcribeVoicemailNotifications() failed. code=" + rest.getResponseCode() + " msg=" + rest.getErrorMessage());
		}
	}

	/**
	 * Same flow as the voicemail subscription, but for call-notification events, which have a
	 * different path version and no localization keys.
	 */
	private void subcribeCallNotifications() {
		String fcmToken = mPrefs.getFCMToken();

		if(TextUtils.isEmpty(fcmToken)) {
			LogManager.getInstance().error(TAG,"CloudLinkHelper.subcribeCallNotifications() FCM Token is not available. Return instead.");
			return;
		}

		LogManager.getInstance().debug(TAG,"CloudLinkHelper.subcribeCallNotifications() Starting.");
		String number = configMgr.getStringValue(configMgr.RAConfigGroupCallControl, configParams.RA_S_CC_LINE1_ENTERPRISENUMBER, "");
		if (number.equals(""))
			number = configMgr.getStringValue(configMgr.RAConfigGroupCallControl, configParams.RA_S_CC_LINE1_NUMBER, "");

		// Same 29-day expiry of 2,505,600,000 ms as the voicemail subscription.
		long expiryInMillis = System.currentTimeMillis() + 29L * 24 * 60 * 60 * 1000;
		String subcribeNotificationURL = mSystem.getNotifyUrl().concat("/subscriptions");
		JSONObject json = new JSONObject();

		// Unlike the voicemail path, a missing dialer activity also takes the '+'-stripping
		// branch, so the JSON is always filled in.
		if (RADialer.getInstance() == null || RADialer.getInstance().isContainsSpecialCharacters( number)) {

			// Only '+' is removed, for example "+15551234" becomes "15551234".
			String tmpNumber = number.replace("+", "");

			try {
				json.put("topic", "connect-cloud-smr")
						.put("methodFilter", "POST")
						.put("subjectFilter", "^/2018-03-20/endpoints/" + tmpNumber + "/call-notifications/[0-9a-fA-F-]+$")
						.put("transport", "fcm")
						.put("deviceId", fcmToken)
						.put("applicationId", mSystem.getVOIPAppId())
						.put("expiryDateTime", DateTimeFormatUtil.millisecondsToUTCInISOFormat(expiryInMillis));
			} catch (JSONException e) {
			}
		} else {
			try {
				json.put("topic", "connect-cloud-smr")
						.put("methodFilter", "POST")
						.put("subjectFilter", "^/2018-03-20/endpoints/" + number + "/call-notifications/[0-9a-fA-F-]+$")
						.put("transport", "fcm")
						.put("deviceId", fcmToken)
						.put("applicationId", mSystem.getVOIPAppId())
						.put("expiryDateTime", DateTimeFormatUtil.millisecondsToUTCInISOFormat(expiryInMillis));
			} catch (JSONException e) {
			}
		}

		// The subject filter ends in [0-9a-fA-F-]+$, so it matches a single trailing id made of
		// hex digits and hyphens after call-notifications/.
		JsonRestClient rest = runRequest(subcribeNotificationURL, json, RequestMethod.POST);

		if (rest.isSuccess()) {
			LogManager.getInstance().debug(TAG,"CloudLinkHelper.subcribeCallNotifications() success.");
			// Stored for later deletion by unsubcribeNotifications(). An absent id is stored as
			// "".
			mPrefs.setCallSubscriptionId(rest.getJSONResponse().optString("subscriptionId", ""));

			// Schedules the expiry broadcast at the subscription's expiry time, only while the
			// service is running.
			if(RegisterService.getService() != null) {
				RegisterService.getService().getAlarmManager().setBroastcastAlarm("com.belneza.connect.action.NOTIFY_CLOUDLINK_SUBSCRIPTION_EXPIRED_ACTION", expiryInMillis);
			}

		} else {
			LogManager.getInstance().error(TAG,"CloudLinkHelper.subcribeCallNotifications() failed. code=" + rest.getResponseCode() + " msg=" + rest.getResponse());
		}
	}

	/**
	 * Background wrapper. unsubcribeNotifications() can also be called directly, as onLogout()
	 * does.
	 */
	public void doUnsubcribeCallNotifications() {
		new Thread(new Runnable() {
			public void run() {
				unsubcribeNotifications();
			}
		}).start();
	}

	/**
	 * Deletes the stored call and voicemail subscriptions, clears each stored id only when its
	 * delete succeeds, and marks the old-subscription purge as pending again.
	 */
	public void unsubcribeNotifications() {
		// Reads the saved token without refreshing it, so this never triggers a portal flow during
		// logout.
		CloudLinkToken token = CloudLinkToken.fromLocal();

		// An invalid or expired token ends the unsubscribe before any request, and the stored ids
		// are kept.
		if (!token.isValid() || token.isExpired()) {
			LogManager.getInstance().warning(TAG,"CloudLinkHelper.unsubcribeNotifications() failed. Token is invalid or expired.");
			return;
		}

		LogManager.getInstance().debug(TAG,"CloudLinkHelper.unsubcribeNotifications() Starting.");

		String callNotiSubId = mPrefs.getCallSubscriptionId();
		String voicemailNotiSubId = mPrefs.getVoicemailSubscriptionId();

		// A failed delete keeps the id, so it is retried on the next unsubscribe or caught by the
		// purge in subscribeNotifications().
		if (deleteSubscription(callNotiSubId)) {
			mPrefs.setCallSubscriptionId("");
		}

		if (deleteSubscription(voicemailNotiSubId)) {
			mPrefs.setVoicemailSubscriptionId("");
		}

		// Forces the next subscribeNotifications() to purge every same-topic subscription on the
		// server.
		mPrefs.setDeletedOldSubcriptions(false);
	}

	/**
	 * Sends a DELETE to the subscriptions URL plus "/" and the id, and returns whether it
	 * succeeded.
	 */
	private boolean deleteSubscription(String subId) {
		// An empty id returns false without any network call, so callers keep their empty stored
		// value.
		if (TextUtils.isEmpty(subId))
			return false;

		// The id is appended without encoding, so it must already be safe to use as a path
		// segment.
		String url = mSystem.getNotifyUrl().concat("/subscriptions").concat("/" + subId);
		JsonRestClient rest = runRequest(url, null, RequestMethod.DELETE);
		if (rest.isSuccess()) {
			LogManager.getInstance().debug(TAG,"CloudLinkHelper.deleteSubscription() success. id=" + subId);
			return true;
		} else {
			LogManager.getInstance().error(TAG,"CloudLinkHelper.deleteSubscription() failed. code=" + rest.getResponseCode() + " msg=" + rest.getErrorMessage());
			return false;
		}
	}

	/**
	 * Lists all server-side subscriptions with the same topic and deletes each one. It returns
	 * true when the listing succeeded and parsed, whatever the individual deletes returned.
	 */
	private boolean deleteAllSubscription() {

		// appendQueryParameter encodes the OData-style $filter value, including its spaces and
		// quotes.
		String url = Uri.parse(mSystem.getNotifyUrl().concat("/subscriptions"))
				.buildUpon().appendQueryParameter("$filter", "topic eq 'connect-cloud-smr'")
				.build()
				.toString();

		// Like every call here, it goes through runRequest(), which adds the token and retries on
		// a 401.
		JsonRestClient rest = runRequest(url, null, RequestMethod.GET);

		if (rest.isSuccess()) {
			try {
				// A missing count is read as 0, and then the item list is not read at all.
				int count = rest.getJSONResponse().optInt("count", 0);

				if (count > 0) {
					// With count > 0, a missing _embedded or items member throws JSONException, so
					// the purge reports false.
					JSONArray items = rest.getJSONResponse().getJSONObject("_embedded").getJSONArray("items");

					// An item without a subscriptionId gives "", which deleteSubscription() skips
					// without a request.
					for (int i = 0; i < items.length(); i++) {
						deleteSubscription(items.getJSONObject(i).optString("subscriptionId", ""));
					}
				}

				LogManager.getInstance().debug(TAG,"CloudLinkHelper.deleteOldSubscriptions() success.");
				// Returning true lets subscribeNotifications() mark the purge as done, even if
				// some deletes failed.
				return true;
			} catch (JSONException e) {
				LogManager.getInstance().error(TAG,"CloudLinkHelper.deleteOldSubscriptions() failed. e=" + e.getMessage());
				return false;
			}
		} else {
			LogManager.getInstance().error(TAG,"CloudLinkHelper.deleteOldSubscriptions() failed. code=" + rest.getResponseCode() + " msg=" + rest.getErrorMessage());
			return false;
		}
	}

	/********************************************************************
	 * System
	 *******************************************************************/

	private void logout() {
		// Pre-logout work runs even when the activity is missing; only the dialog is skipped.
		CommonUtils.doPreLogout();

		// The dialer activity is needed only to show the dialog; without it, the logout ends after
		// the pre-logout step.
		final RADialer act = RADialer.getInstance();
		if (act == null) {
			LogManager.getInstance().error(TAG,"CloudLinkHelper.logout() No activity to use.");
			return;
		}

		// showDialog must run on the UI thread, and this method is reached from background threads
		// through authenticate().
		act.runOnUiThread(new Runnable() {
			public void run() {
				act.showDialog(19);
			}
		});
	}

	/**
	 * Ends the local session. With notifyServer true, it first deletes the server subscriptions on
	 * the calling thread, which is a blocking network call.
	 */
	public void onLogout(boolean notifyServer) {
		// Unsubscribing first still uses the current token, before the user config is removed.
		if (notifyServer) {
			unsubcribeNotifications();
		}
		// Removes the stored user data, so later user lookups start empty.
		CloudLinkUser.deleteConfig();
		// A new session id makes later tracking headers report a new session.
		mPrefs.renewSessionId();

		// The FCM token is refreshed on a background thread, so the next subscription uses a fresh
		// device id.
		new Thread(new Runnable() {
			public void run() {
				FCMHelper.refreshFCMToken();
			}
		}).start();
	}

	/********************************************************************
	 * Private helpers
	 *******************************************************************/

	private void addTrackingHeaders(JsonRestClient rest) {

		// Builds the two tracking headers for a request: a per-request correlation id and an app
		// description. The correlation id is also kept in a field for logging.
		String model = android.os.Build.MODEL;
		// A new UUID on each call means every request, retries included, gets its own correlation
		// id.
		String correlationId = UUID.randomUUID().toString();
		// The app version is empty when the service is not running.
		String version = RegisterService.getService() == null ? "" : RegisterService.getService().getAxDevice().getAppVersion();
		String osVersion = Build.VERSION.RELEASE;
		String sessionId = mPrefs.getSessionId();
		// Has the form "ConnectAndroid-<model>--<uuid>" before the characters outside the allowed
		// class are removed.
		String xMitelCorrelationIdHeaderValue = String.format("%s-%s--%s", "ConnectAndroid", model, correlationId);
		String xMitelAppHeaderValue = String.format("app=%s/%s;platform=android/%s;session=%s;","ConnectAndroid", version, osVersion,sessionId);
		// Removes characters outside the allowed class, such as spaces. A model "Pixel 7" becomes
		// "Pixel7" in the header.
		xMitelCorrelationIdHeaderValue=xMitelCorrelationIdHeaderValue.replaceAll("[^a-zA-Z0-9-*_]","");
		// The whole app header is lowercased, session id included, for example
		// "app=connectandroid/<version>;platform=android/<os>;session=<id>;".
		xMitelAppHeaderValue=xMitelAppHeaderValue.toLowerCase();
		rest.addHeader("x-mitel-correlation-id", xMitelCorrelationIdHeaderValue);
		// Kept so getTokenFromServer() can put this id in its failure log.
		xMitelCorrelationId= xMitelCorrelationIdHeaderValue;
		rest.addHeader("x-mitel-app", xMitelAppHeaderValue);

		LogManager.getInstance().debug(TAG,"CloudLinkHelper.addTrackingHeaders()"+" x-mitel-correlation-id="+xMitelCorrelationIdHeaderValue+"x-mitel-app="+xMitelAppHeaderValue);
	}

	/**
	 * Runs an authorized request and always returns the client, whose success flag and error
	 * message tell the caller the outcome. It retries after a 401 by invalidating the saved token,
	 * up to three times. A 5xx waits out the back-off and does not retry.
	 */
	private JsonRestClient runRequest(String url, JSONObject json, RequestMethod method) {
		JsonRestClient rest = new JsonRestClient(url);
		// Only POST carries a body; for GET and DELETE the json argument is ignored.
		if (method == RequestMethod.POST)
			rest.setJson(json);

		// Counts re-authentications, so one request runs at most four times: the first attempt
		// plus three retries after a 401.
		int reauthenticateCount = 0;

		// The loop repeats only through continue after a 401; every other path reaches break.
		while (true) {
			try {
				// authenticate() catches its own failures, so any UnauthorizedException below
				// comes from this request's response, not from token retrieval.
				CloudLinkToken token = authenticate(false);
				// An expired token here means the refresh failed, so the request is not sent.
				if (token.isExpired()) {
					LogManager.getInstance().error(TAG,"CloudLinkHelper.runRequest() token is expired.");
					break;
				}

				// The access token is sent as the whole Authorization value, with nothing in front
				// of it.
				rest.addHeader("Authorization", token.getAccessToken());
				addTrackingHeaders(rest);
				rest.execute(method);
				throwIfRequestFailed(rest);
			} catch (UnauthorizedException e) {
				// The retry limit stops a loop when the server keeps rejecting freshly refreshed
				// tokens.
				if (reauthenticateCount < 3) {
					reauthenticateCount++;
					LogManager.getInstance().warning(TAG,"CloudLinkHelper.runRequest() Unauthorized. Trying re-authenticate. count=" + reauthenticateCount);
					// Invalidating the saved token makes the next authenticate() treat it as
					// expired and refresh it.
					CloudLinkToken.fromLocal().invalidate();
					continue;
				}

				LogManager.getInstance().warning(TAG,"CloudLinkHelper.runRequest() Unauthorized. Max trying reached. Return instead.");
			} catch (ServerErrorException e) {
				// Waits out the back-off on this thread and then returns the failed client without
				// retrying.
				onServerError(e.getREST());
			} catch (CloudLinkException e) {
				// The message is copied onto the client, so a caller that only sees the client can
				// log why it failed.
				LogManager.getInstance().error(TAG,"CloudLinkHelper.runRequest() exception. e=" + e.getMessage());
				rest.setErrorMessage(e.getMessage());
			} catch (Exception e) {
				LogManager.getInstance().error(TAG,"CloudLinkHelper.runRequest() exception. e=" + e.getMessage());
				rest.setErrorMessage(e.getMessage());
			}
			// Every path except the 401 retry ends the loop after one pass.
			break;
		}
		return rest;
	}

	/**
	 * Logs the failure and sleeps for the next back-off interval under a named lock, so concurrent
	 * threads hitting server errors wait one after another and each takes a longer interval.
	 */
	private void onServerError(JsonRestClient rest) {
		LogManager.getInstance().error(TAG,"CloudLinkHelper.onServerError() code=" + rest.getResponseCode() + "msg=" + rest.getErrorMessage());

		try {
			// While one thread sleeps, others block here, and each then takes the next, doubled
			// interval.
			LockManager.waitForAvailable("cloudlink_server_error_lock");
			// With no success in between, successive waits are 20,000, 40,000 and then 80,000 ms,
			// because each call doubles the multiplier.
			Thread.sleep(mRequestBackOff.nextBackOffMillis());
			LockManager.notifyAvailable("cloudlink_server_error_lock");

		} catch (InterruptedException e) {
			LogManager.getInstance().error(TAG,"CloudLinkHelper.onServerError() interrupted lock");
		}
	}

	/**
	 * Returns normally only on success. Otherwise it throws the exception type that callers use to
	 * choose between retry, portal or logout.
	 */
	private void throwIfRequestFailed(JsonRestClient rest) throws CloudLinkException {
		if (rest.isSuccess()) {
			// Any success, token or data request alike, brings the next server-error wait back to
			// 20,000 ms.
			mRequestBackOff.reset();
			return;
		}

		// Server errors are checked before the specific 4xx codes, so a 5xx is always treated as
		// back-off.
		if (rest.isServerError()) {
			throw new ServerErrorException(rest);
		}

		if (rest.isUnauthorized()) {
			throw new UnauthorizedException(rest);
		}

		// 422 from the token endpoint leads authenticate() and upgrade() to the change-password
		// portal.
		if (rest.getResponseCode() == 422) {
			throw new PasswordExpiredException(rest);
		}

		// 409 leads authenticate() to log out and upgrade() to the login portal.
		if (rest.getResponseCode() == 409) {
			throw new UserConflictException(rest);
		}
		// Any other failure, including a transport error recorded by the caller, becomes a generic
		// CloudLinkException.
		throw new CloudLinkException(rest);
	}

	/**
	 * Doubling back-off: each wait is the multiplier times 20,000 ms, and the multiplier doubles
	 * after each use until reset() sets it back to 1.
	 */
	private static class RequestExponentialBackOff {
		/**
		 * Base wait of 20 seconds per step.
		 */
		static final int SLOT_TIME_IN_MS = 20000;
		/**
		 * Current multiplier: 1 after reset, then 2, 4, 8 and so on.
		 */
		int nextExponential;

		RequestExponentialBackOff() {
			reset();
		}

		/**
		 * Returns the current wait and then doubles the multiplier. The first call after a reset
		 * returns 20,000 ms and leaves the multiplier at 2.
		 */
		long nextBackOffMillis() {
			// Both operands are int, so the product is computed in int before it is widened to
			// long.
			final long r = nextExponential * SLOT_TIME_IN_MS;
			increase();
			return r;
		}

		/**
		 * Called from the constructor and after every successful request.
		 */
		void reset() {
			nextExponential = 1;
		}

		/**
		 * Called only after a wait has been handed out, so the first wait is the base slot.
		 */
		void increase() {
			nextExponential = nextExponential * 2;
		}
	}

	/**
	 * Raised for a 401 response or for a missing refresh token. It triggers refresh retries in
	 * runRequest() and the portal in authenticate().
	 */
	public static class UnauthorizedException extends CloudLinkException {
		private static final long serialVersionUID = -2958976300174489706L;

		public UnauthorizedException(JsonRestClient rest) {
			super(rest);
		}

		public UnauthorizedException(String msg) {
			super(msg);
		}
	}

	/**
	 * Raised for a 422 response. Callers answer it with the change-password portal.
	 */
	public static class PasswordExpiredException extends CloudLinkException {
		private static final long serialVersionUID = 2946681514803763836L;

		public PasswordExpiredException(JsonRestClient rest) {
			super(rest);
		}
	}

	/**
	 * Raised for a 409 response. authenticate() logs out and upgrade() opens the login portal.
	 */
	public static class UserConflictException extends CloudLinkException {
		private static final long serialVersionUID = -2013940526258571482L;

		public UserConflictException(JsonRestClient rest) {
			super(rest);
		}
	}

	/**
	 * Raised for a server-error response. It leads to a back-off wait via onServerError() with the
	 * attached client.
	 */
	public static class ServerErrorException extends CloudLinkException {
		private static final long serialVersionUID = -4119359630220076634L;

		public ServerErrorException(JsonRestClient rest) {
			super(rest);
		}
	}

	/**
	 * Base of the typed failures. It carries the failed client and a message, and since
	 * ConnectException is an IOException, it is a checked exception.
	 */
	private static class CloudLinkException extends ConnectException {
		private static final long serialVersionUID = 5265864452676582689L;
		private JsonRestClient rest;
		private String msg;

		public CloudLinkException(JsonRestClient rest) {
			super();
			this.rest = rest;
			// Prefers the client's error message, such as one recorded from a transport exception,
			// and falls back to the raw response body.
			this.msg = TextUtils.isEmpty(rest.getErrorMessage()) ? rest.getResponse() : rest.getErrorMessage();
		}

		public CloudLinkException(String msg) {
			super();
			// A placeholder client is created so getREST() never returns null, even for failures
			// raised without a response.
			rest = new JsonRestClient("");
			this.msg = msg;
		}

		public String getMessage() {
			return msg;
		}

		public JsonRestClient getREST() {
			return rest;
		}
	}
}
