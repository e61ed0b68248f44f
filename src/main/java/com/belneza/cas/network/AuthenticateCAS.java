/*
 * Signs a user in to CAS by one of two routes chosen from configuration: an ABC ticket taken from
 * a local token or a ticket server, or a SessionManager login request whose JSON reply supplies
 * the user DN, auth token and home server. validateCredentials runs the chosen route, then obtains
 * the CAS session ID and user DN if they are absent and checks mobile access, mapping the outcome
 * to a CREDENTIALS_* code. runFG runs only the route and reports failure through exceptions,
 * asking the host for new credentials in a loop. All state passes between steps through the host's
 * active Session object.
 */
package com.belneza.cas.network;

import android.text.TextUtils;

import com.belneza.cas.CASConnect.Jumble;
import com.belneza.cas.CASConnect.Md5;
import com.belneza.connect.CloudLink.CloudLinkHelper;
import com.belneza.connect.CloudLink.CloudLinkToken;
import com.belneza.connect.ProvisionHelper;
import com.belneza.connect.RADialer;
import com.belneza.connect.RefreshingTicketHelper;
import com.belneza.connect.jni.ax.AxLog;
import com.belneza.connect.jni.configmgr.configMgr;
import com.belneza.connect.jni.configmgr.configParams;
import com.belneza.connect.jni.transmgr.AbcTicketRsp;
import com.belneza.connect.jni.transmgr.TransMgrApi;
import com.belneza.connect.ui.CASServerLoginDialog;
import com.belneza.connect.ui.ExpiredPasswordDialog;
import com.belneza.connect.ui.UpdatePasswordDialog;

import org.json.me.JSONArray;
import org.json.me.JSONException;
import org.json.me.JSONObject;

/**
 * Authenticate CAS using SessionManager.
 * User Name and Password must have been set in the Session object before
 * calling either runFG() or validateCredentials().
 */
public class AuthenticateCAS {

	/**
	 * Codes read from the error field of the first entry in a SessionManager reply's results
	 * array.
	 */
	static final int SM_RESULT_SUCCESS = 0;
	static final int SM_RESULT_ERROR_INVALID_USER_ID = -112;
	static final int SM_RESULT_ERROR_MISSING_USER_ID = -119;
	static final int SM_RESULT_ERROR_INVALID_ACCESS_LEVEL = -113;

	/**
	 * Codes read from the top-level error field of a SessionManager reply; getAuthenticationError
	 * turns them into log text.
	 */
	static final int SM_AUTH_SUCCESS = 0;
	static final int SM_AUTH_FAILED_INVALID_USER = 1;
	static final int SM_AUTH_FAILED_INVALID_CREDENTIALS = 2;
	static final int SM_AUTH_FAILED_USER_NOT_AD_ENABLED = 4;
	static final int SM_AUTH_FAILED_SYSTEM_NOT_AD_ENABLED = 7;
	static final int SM_AUTH_FAILED_INVALID_CHARACTERS_IN_USERNAME = 10;
	static final int SM_AUTH_FAILED_TOO_MANY_REQUESTS = 12;
	/**
	 * True when the name holds a backslash, either raw or URL-encoded as %5C, e.g. corp\ann or
	 * corp%5Cann. Such users send the jumbled plaintext password instead of a jumbled MD5 digest.
	 * A null name throws instead of returning false.
	 */
	private static boolean userNameLooksLikeDomainUser(String userName) {
		if (userName == null) throw new NullPointerException("userName cannot be null");
		return userName.indexOf('\\') != -1 || userName.indexOf("%5C") != -1;
	}

	/**
	 * Return values of validateCredentials: the two negative values are rejections, and 0 means
	 * the user authenticated but lacks mobile access.
	 */
	public static final int CREDENTIALS_INVALID_PASSWORD = -1;
	public static final int CREDENTIALS_INVALID_USER = -2;
	public static final int CREDENTIALS_OK_BUT_NO_MOBILE_ACCESS = 0;
	public static final int CREDENTIALS_OK = 1;

	public static boolean isABCSupported() {
		// The -1 default applies when the setting is absent, so an unconfigured system takes the
		// SessionManager route.
		long authenticationType = configMgr.getIntValue(configMgr.RAConfigGroupCommon,
				configParams.RA_I_AUTH_DIRECTORY, -1L);
		// 3 is the ABC authentication directory type.
		return authenticationType == 3L;
	}

	/**
	 * Validates Username and password against CAS/SessionManager. As an added bonus, if the authentication
	 * is successful then this method also retrieves the user's DN, auth token, home server address,
	 * CAS session ID, and checks whether the user has been enabled for Communicator Mobile access.
	 */
	static public int validateCredentials(ISessionHost sessionHost) {
		// On the ABC route, failures surface as CASException from authenticateViaABC rather than
		// as a return code.
		if(isABCSupported()) {
			authenticateViaABC(sessionHost);
		} else {
			// SessionManager rejections return early with CREDENTIALS_INVALID_PASSWORD or
			// CREDENTIALS_INVALID_USER; other failures throw.
			int authResult = validateCredentialsViaSessionManager(sessionHost);
			if (authResult != CREDENTIALS_OK) {
				return authResult;
			}
		}
		// Captured once for log messages only; the checks below re-read getActiveSession() each
		// time, so they see any session the host swaps in.
		final Session session = sessionHost.getActiveSession();
		boolean retry;
		// Repeats only after a silent provisioning refresh succeeds; every other path returns or
		// throws out of the loop.
		do {
			retry = false;
			try {
				// Each step runs only while its value is still null in the session, and a value
				// that is still null after the step is treated as a failure.
				if (sessionHost.getActiveSession().sessionId == null) {
					LoginCAS.runFG(sessionHost);
					if (sessionHost.getActiveSession().sessionId == null) {
						String msg = "Failed to log in to CAS with this username. " +
								"Unexpected: LoginCAS.runFG() did not return a Session ID. " +
								"userName=" + session.userName;
						sessionHost.getLogger().w("AuthenticateCAS.validateCredentials()", msg);
						throw new CASException("LoginCAS did not return a SessionID");
					}
				}
				sessionHost.getLogger().t("AuthenticateCAS.validateCredentials()",
						"CAS login successful. userName=" + session.userName);
				if (sessionHost.getActiveSession().userDn == null) {
					UserDNCAS.runFG(sessionHost);
					if (sessionHost.getActiveSession().userDn == null) {
						throw new CASException("UserDNCAS did not return a userDn");
					}
				}
				// Runs on every pass; a user without mobile access is reported through
				// CASMobileAccessNotAllowedException, which is handled below.
				MCMAllowedCAS.runFG(sessionHost);
			}
			// handle failure
			catch (InterruptedException e) {
				// Restores the interrupt flag so callers further up can still see the
				// interruption; the attempt is then reported as an invalid user.
				Thread.currentThread().interrupt(); // set the interrupt status
				return CREDENTIALS_INVALID_USER;
			} catch(CASMobileAccessNotAllowedException e) {
				// An unexpected failure of the access check is rethrown, while an ordinary refusal
				// becomes CREDENTIALS_OK_BUT_NO_MOBILE_ACCESS.
				if (e.isUnexpected()) {
					sessionHost.getLogger().w("AuthenticateCAS.validateCredentials()",
							"Failed to check Communicator Mobile access for this user. userName="
									+ session.userName + " e=" + e.getMessage());
					throw e; //to be caught by upper layers that handle this type of exception.
				} else {
					// The user authenticated but does not have Communicator Mobile access enabled.
					sessionHost.getLogger().w("AuthenticateCAS.validateCredentials()",
							"Communicator Mobile access is disabled for this user. userName="
									+ session.userName);
					return CREDENTIALS_OK_BUT_NO_MOBILE_ACCESS;
				}
			} catch (CASNeedSilentProvisionException e)
			{
				// Refreshes the SMR configuration. A failed refresh ends the loop with a
				// CASException that wraps the original exception.
				ProvisionHelper silentProvision = new ProvisionHelper(null);
				boolean ok = silentProvision.refreshSMRConfig();
				if(!ok)
				{
					String err = "Fail when refresh SMR Config - aborting!";
					sessionHost.getLogger().e("AuthenticateCAS.validateCredentials()", err);
					throw new CASException("Try to silent Provision failed !", e);
				}
				// Config refreshed; try again.
				retry = true;
			}
			finally
			{
				// Runs after every attempt, including successes, retries and thrown exceptions.
				if(sessionHost != null && sessionHost.getActiveSession() != null)
					sessionHost.getActiveSession().cleanSessionParams();
			}
		} while (retry);

		sessionHost.getLogger().t("AuthenticateCAS.validateCredentials()",
				"Communicator Mobile access is enabled for this user. userName=" +
						session.userName);
		return CREDENTIALS_OK;
	}

	/**
	 * Validates Username and password against CAS/SessionManager. As an added bonus, if the authentication
	 * is successful then this method also retrieves the user's DN, auth token, and home server address.
	 */
	private static int validateCredentialsViaSessionManager(ISessionHost sessionHost) {

		Session session = sessionHost.getActiveSession();
		String result;

		// Preconditions are checked in order, and each failure throws IllegalArgumentException. A
		// username whose first character is NUL counts as unset, while an empty password passes
		// and is still sent.
		if (session.serverName == null || session.serverName.length() == 0) {
			throw new IllegalArgumentException("BelneZa server address not set.");
		} else if (session.serverPort == null || session.serverPort.length() == 0) {
			throw new IllegalArgumentException("BelneZa server port not set.");
		} else if  (session.cas_port == null || session.cas_port.length() == 0) {
			throw new IllegalArgumentException("BelneZa server CAS port not set.");
		} else if (session.userName == null || session.userName.length() == 0 ||
				session.userName.charAt(0) == 0) {
			throw new IllegalArgumentException("BelneZa username not set.");
		} else if (session.password == null) {
			throw new IllegalArgumentException("BelneZa password not set.");
		}

		String hash, str;
		// Builds the sm_login.asp GET URL. For a non-empty password that does not already start
		// with char 0x7f, the jumble output is lowercase hex beginning with 7f. The user name is
		// inserted exactly as stored.
		if (userNameLooksLikeDomainUser(session.userName)) {
			hash = Jumble.plainToHexJumble(session.password);
			str = "http://" + session.serverName + ":" + session.serverPort + "/sm_login/sm_login.asp?user-id=" + session.userName + "&password=" + hash + "&app-id=" + sessionHost.getClientID();
		} else {
			hash = Jumble.plainToHexJumble(Md5.MD5StringToDigestString(sessionHost.getUtils(), session.password));
			str = "http://" + session.serverName + ":" + session.serverPort + "/sm_login/sm_login.asp?user-id=" + session.userName + "&password=" + hash + "&ismd5=1" + "&app-id=" + sessionHost.getClientID();
		}

		// A null reply is treated as an unexpected failure, not as a rejection.
		result = sessionHost.runFGCASRequest(str, null);
		if(result == null)
		{
			throw new CASException("Unexpected: null response from SessionManager authentication request!");
		}

		try {
			// A missing or non-integer error field, a missing results array, an empty array or a
			// missing field in the first entry raises JSONException, which is rethrown as
			// CASException below.
			JSONObject root= new JSONObject(result);
			// authentication result.
			int error = root.getInt("error");
			int authErrorCode = error;
			// Name and password rejections return a code. Success and every other value fall
			// through; any non-zero value then throws after being turned into readable text.
			switch (error) {
				case SM_AUTH_SUCCESS:
					break;
				case SM_AUTH_FAILED_INVALID_USER:
					// drop-through-intentional
				case SM_AUTH_FAILED_USER_NOT_AD_ENABLED:
					// drop-through-intentional
				case SM_AUTH_FAILED_SYSTEM_NOT_AD_ENABLED:
					// drop-through-intentional
				case SM_AUTH_FAILED_INVALID_CHARACTERS_IN_USERNAME:
					String msg = "Invalid username. userName='" + session.userName + "' authErrorCode=" + authErrorCode;
					sessionHost.getLogger().w("AuthenticateCAS.validateCredentials()", msg);
					return CREDENTIALS_INVALID_USER;
				case SM_AUTH_FAILED_INVALID_CREDENTIALS:
					//Incorrect Password!
					String msg2 = "Incorrect password. userName=" + session.userName;
					sessionHost.getLogger().t("AuthenticateCAS.validateCredentials()", msg2);
					return CREDENTIALS_INVALID_PASSWORD;
				default:
					// drop through to string based error checking.
			}
			// Example: error 6 logs "Unauthorized IP Address(6)" and throws; an unknown 42 logs
			// "Unrecognized error code: 42(42)".
			String authErrorStr = getAuthenticationError(authErrorCode);

			if (error != SM_AUTH_SUCCESS)
			{
				//Any other SessionManager error
				String msg = "Failed to validate username. SessionManager error. " +
						"userName='" + session.userName +
						"' authErrorCode=" + authErrorStr +
						"(" + authErrorCode + ")";
				sessionHost.getLogger().w("AuthenticateCAS.validateCredentials()", msg);
				throw new CASException("SessionManager error: " + authErrorStr);
			}

			//Only the first [0] entry of "results" is used
			JSONArray array = root.getJSONArray("results");
			JSONObject result2 = array.getJSONObject(0);

			// A top-level success can still carry a per-result error. Code -112 maps to
			// CREDENTIALS_INVALID_USER and any other non-zero code throws; an absent or zero error
			// field means success.
			if (result2.has("error") && result2.getInt("error") != 0)
			{
				int resultsErrorCode = result2.getInt("error");
				String resultsErrorStr = getResultsError(resultsErrorCode);

				if(resultsErrorCode == SM_RESULT_ERROR_INVALID_USER_ID)
				{
					String msg = "Username invalid. userName='" + session.userName + "'";
					sessionHost.getLogger().t("AuthenticateCAS.validateCredentials()", msg);
					return CREDENTIALS_INVALID_USER;
				}

				// another error?
				String msg = "Failed to validate username. Authentication error. " +
						"userName='" + session.userName + "' resultsErrorCode=" +
						resultsErrorStr + "(" + resultsErrorCode + ")";
				sessionHost.getLogger().w("AuthenticateCAS.validateCredentials()", msg);
				throw new CASException("Authentication error: " + resultsErrorStr);
			}

			//This is OK
			sessionHost.getActiveSession().userDn = result2.getString("user-dn");
			sessionHost.getActiveSession().auth_token = result2.getString("session-id");
			sessionHost.getActiveSession().setHomeServer(result2.getString("home-server"));

		} catch (JSONException e)
		{
			String msg = "Failed to validate username. Invalid JSON returned from SessionManager. " +
					"userName='" + session.userName + "' e=" + e.toString();
			sessionHost.getLogger().w("AuthenticateCAS.validateCredentials()", msg);
			throw new CASException("Invalid JSON from SessionManager.", e);
		}

		sessionHost.getLogger().t("AuthenticateCAS.validateCredentials()", "Authentication successful. userName=" + session.userName);
		return CREDENTIALS_OK;
	}
	/**
	 * Always returns null. Success is signalled by returning normally with the session filled in,
	 * and failure by an exception.
	 */
	public static String runFG(ISessionHost host) throws CASException, InterruptedException
	{
		if(isABCSupported()) {
			authenticateViaABC(host);
		} else {
			runFGViaSessionManager(host);
		}
		return null;
	}

	/**
	 * Makes sure the session holds an ABC ticket and points it at the configured CAS server URL. A
	 * locally stored ticket is loaded first when the session is not ABC-enabled. A new ticket is
	 * fetched only when the session reports that one needs renewal.
	 */
	private static void authenticateViaABC(ISessionHost host) {
		Session session = host.getActiveSession();
		if(!session.isABCEnabled()) {
			CloudLinkToken cloudLinkToken = CloudLinkToken.fromLocal();
			String abcTicket = cloudLinkToken.getABCTicket();
			if(!TextUtils.isEmpty(abcTicket)) {
				session.setAbcTicket(abcTicket);
			}
		}
		// Ticket retrieval is refused while the dialer reports that a password update or change is
		// in progress.
		if(RADialer.isUpdatingOrChangingPassword()) {
			AxLog.d("authenticateViaABC() not allow to get ticket");
			throw new CASException("Ticket retrieval is forbidden");
		}
		if(session.isABCTicketNeedRenewal()) {
			AxLog.d("authenticateViaABC() Ticket expired. TRY TO RENEW");
			AbcTicketRsp rsp;
			// Ticket source: MT systems that are not SMR non-TMT use CloudLink when it is
			// supported, failing at once on an unsuccessful reply, and ProvisionHelper otherwise.
			// All other systems ask TransMgrApi.
			if(configMgr.isMTSystem() && !configMgr.isSMRNonTMT()) {
				if(configMgr.isSupportCloudLink()) {
					rsp = CloudLinkHelper.getInstance().authenticate(false).getAbcTicketRspObject();
					if(!rsp.isSuccess()) {
						throw new CASException("Failed authentication");
					}
				} else {
					rsp = ProvisionHelper.getTicketFromABCServer();
				}
			} else {
				rsp = TransMgrApi.GetABCTicket();
			}
			// Response codes 5 and 12 open a credentials dialog and abort, and code 17 opens the
			// expired-password dialog and aborts. Any other code continues only if a non-empty
			// ticket came back.
			if(rsp.getCode()==5
					||rsp.getCode()==12) {
				if(configMgr.isSMRNonTMT()) {
					// The login dialog is created on the UI thread, and only while the dialer
					// activity exists and is not finishing. Otherwise no dialog appears, but the
					// exception below is still thrown.
					if(RADialer.getInstance()!=null && !RADialer.getInstance().isFinishing()) {
						RADialer.getInstance().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								CASServerLoginDialog.createDialog(RADialer.getInstance());
							}
						});
					}
				} else {
					UpdatePasswordDialog.getInstance().show(RefreshingTicketHelper.getInstance());
				}
				throw new CASException("Invalid credentials");
			}else if (rsp.getCode()==17) {
				// With code 17, the ticket field is passed to the dialog as the user name.
				String userName = rsp.getTicket();
				ExpiredPasswordDialog.getInstance().show(RefreshingTicketHelper.getInstance(), userName);
				throw new CASException("Password is expired");
			}
			if(TextUtils.isEmpty(rsp.getTicket())){
				throw new CASException("Can not get ticket from server");
			}
			session.setAbcTicket(rsp.getTicket());
		}
		// Set on every call, whether or not a new ticket was fetched.
		String casHomeUrl = configMgr.getStringValue(configMgr.RAConfigGroupCAS, configParams.RA_S_CAS_SERVER_URL);
		AxLog.d("authenticateViaABC() casHomeUrl= "+casHomeUrl);
		session.setUri(casHomeUrl);
	}
	/**
	 * Authenticates against SessionManager, asking the host for new credentials
	 * when needed. Blocks until it succeeds or fails.
	 */
	private static void runFGViaSessionManager(ISessionHost sessionHost) throws CASException, InterruptedException
	{
		Session session = sessionHost.getActiveSession();

		boolean retry = false;

		// Last authentication error code returned by SessionManager.
		int authErrorCode = 0;

		// Each pass ends in one of three ways: it returns after storing session values, it throws,
		// or it sets retry. Retry is set after a failure the host handles or after the host
		// supplies new credentials.
		do {
			retry = false;

			// Validate the required server preferences.
			if (session.serverName == null || session.serverName.length() == 0) {
				// Unlike validateCredentials, missing server settings here throw CASException
				// rather than IllegalArgumentException.
				throw new CASException("BelneZa server address not set.");
			} else if (session.serverPort == null || session.serverPort.length() == 0) {
				throw new CASException("BelneZa server port not set.");
			} else if  (session.cas_port == null || session.cas_port.length() == 0) {
				throw new CASException("BelneZa server CAS port not set.");
			}
			// An empty password, or one starting with NUL, sends no request. The host is asked for
			// credentials instead, and declining cancels the login.
			if (session.password == null || session.password.length() == 0 || session.password.charAt(0) == 0) {
				sessionHost.getLogger().t("AuthenticateCAS.runFG()", "Empty CAS password - requesting CAS credentials.");

				// When the last recorded SessionManager code was too-many-requests, the host is
				// not asked and the login is canceled.
				if (authErrorCode == SM_AUTH_FAILED_TOO_MANY_REQUESTS) {
					retry = false;
				} else {
					retry = sessionHost.retryCASLogin();
				}

				if (!retry) {
					sessionHost.getLogger().t("AutheticateCAS.runFG()", "CAS login canceled.");
					throw new CASRequestCanceledException();
				} else {
					// Picks up the credentials the host placed in the new or updated active
					// session.
					session = sessionHost.getActiveSession();
				}
			} else {

				int resultsErrorCode = 0;

				String hash, str;
				if (userNameLooksLikeDomainUser(session.userName)) {
					// Domain user: the plaintext password is jumbled, not MD5 digested.
					hash = Jumble.plainToHexJumble(session.password);
					str = "http://" + session.serverName + ":" + session.serverPort + "/sm_login/sm_login.asp?user-id=" + session.userName + "&password=" + hash + "&app-id=" + sessionHost.getClientID();
				} else {
					// Local user: the plaintext password is MD5 digested and the hex digest is jumbled.
					hash = Jumble.plainToHexJumble(Md5.MD5StringToDigestString(sessionHost.getUtils(), session.password));
					str = "http://" + session.serverName + ":" + session.serverPort + "/sm_login/sm_login.asp?user-id=" + session.userName + "&password=" + hash + "&ismd5=1" + "&app-id=" + sessionHost.getClientID();
				}

				boolean succeeded = false;
				String result = null;
				// Request failures go to onSessionManagerCallFailed: true repeats the whole pass
				// and false rethrows. Because CASException is a RuntimeException, one thrown by
				// runFGCASRequest also passes through this handler.
				try {
					result = sessionHost.runFGCASRequest(str, null);
				} catch (CAS400ResponseException casEx) {
					// An HTTP 400 response is handed to the host, which decides whether to retry.
					if (!sessionHost.onSessionManagerCallFailed(casEx)) {
						throw new CASException("SessionManager error. " + casEx.getMessage());
					}
					retry = true;
				} catch (RuntimeException rte) {
					if (!sessionHost.onSessionManagerCallFailed(rte)) {
						throw rte;
					}
					retry = true;
				}


				// Runs after the request, whether it succeeded or failed, and before any retry or
				// parsing.
				sessionHost.getActiveSession().throwIfCommandAborting();

				if(retry) {
					sessionHost.getLogger().d("AuthenticateCAS.runFG()", "Retrying.");
				} else {
					if (result != null) {
						sessionHost.getLogger().d("AuthenticateCAS.runFG()", "result received, length=" + result.length());

						try {
							JSONObject root= new JSONObject(result);
							// authentication result.
							int error = root.getInt("error");
							// Kept across passes so the empty-password branch can see the last
							// code.
							authErrorCode = error;

							if (error == SM_AUTH_SUCCESS) {
								succeeded = true;
							} else {
								String authErrorStr = getAuthenticationError(authErrorCode);
								sessionHost.getLogger().w("AuthenticateCAS.runFG()", "SessionManager authentication failed. authErrorCode=" + authErrorStr + "(" + authErrorCode + ")");
								// Name and password rejections only log and leave succeeded false,
								// which leads to the credentials prompt below. Too-many-requests
								// and unrecognized codes throw.
								switch (error) {
									case SM_AUTH_FAILED_INVALID_USER:
										// drop-through-intentional
									case SM_AUTH_FAILED_USER_NOT_AD_ENABLED:
										// drop-through-intentional
									case SM_AUTH_FAILED_SYSTEM_NOT_AD_ENABLED:
										// drop-through-intentional
									case SM_AUTH_FAILED_INVALID_CHARACTERS_IN_USERNAME:
										break;
									case SM_AUTH_FAILED_INVALID_CREDENTIALS:
										break;
									case SM_AUTH_FAILED_TOO_MANY_REQUESTS:
										// Report a friendlier message than the server's.
										sessionHost.getLogger().d("AuthenticateCAS.runFG()", "Too many requests to SessionManager. User should wait.");
										throw new CASException("Server is busy. Try again later.");
									default:
										throw new CASException("SessionManager error: " + authErrorStr);
								}
							}

							if(succeeded)
							{
								//Only the first [0] entry of "results" is used
								JSONArray array = root.getJSONArray("results");
								JSONObject result2 = array.getJSONObject(0);

								// An absent or zero per-result error means success: the values are
								// stored, the host is notified and the method returns.
								if (!result2.has("error") || result2.getInt("error") == 0) {
									sessionHost.getActiveSession().userDn = result2.getString("user-dn");
									sessionHost.getActiveSession().auth_token = result2.getString("session-id");
									sessionHost.getActiveSession().setHomeServer(result2.getString("home-server"));
									sessionHost.onAuthenticationSuccessful();
									sessionHost.getLogger().d("AuthenticateCAS.runFG()", "SessionManager authentication successful.");
									return;	// **************************************************************
								} else {
									resultsErrorCode = result2.getInt("error");
									String resultsErrorStr = getResultsError(resultsErrorCode);
									sessionHost.getLogger().w("AuthenticateCAS.runFG()", "SessionManager error. resultsErrorCode=" + resultsErrorStr + "(" + resultsErrorCode + ")");
									// A -112 result leads to the credentials prompt below; any
									// other non-zero code throws.
									if (resultsErrorCode == SM_RESULT_ERROR_INVALID_USER_ID) {
										succeeded = false;
									} else {
										throw new CASException("Authentication error: " + resultsErrorStr);
									}
								}
							}

							if (!succeeded) {
								// Credentials were rejected; ask the host for new ones.
								retry = sessionHost.retryCASLogin();
								sessionHost.getActiveSession().throwIfCommandAborting();

								if (!retry) {
									sessionHost.getLogger().d("AuthenticateCAS.runFG()", "Retry explicitly canceled for CAS login.");
									throw new CASRequestCanceledException();
								}

								session = sessionHost.getActiveSession();
								sessionHost.getLogger().d("AuthenticateCAS.runFG()", "Retrying SessionManager authentication with updated credentials. userName=" + session.userName);
							}
						} catch (JSONException e) {
							// A malformed reply is offered to the host like a request failure;
							// true repeats the pass.
							if (sessionHost.onSessionManagerCallFailed(e)) {
								// Handled by the host; try again.
								retry = true;
							} else {
								throw new CASException("Invalid JSON response from CAS authentication request", e);
							}
						} catch (RuntimeException rte) {
							if (sessionHost.onSessionManagerCallFailed(rte)) {
								// Handled by the host; try again.
								retry = true;
							} else {
								throw rte;
							}
						}
					} else {
						// A null reply that came without an exception is not retried.
						throw new CASException("Unexpected: null response from SessionManager authentication request!");
					}

					if (retry) {
						sessionHost.getLogger().d("AuthenticateCAS.runFG()", "Retrying.");
					}
				}
			}
		} while (retry);
	}

	/**
	 * Maps top-level SessionManager codes 1 to 10 to log text. Other values give the unrecognized
	 * message, so code 12 logs as "Unrecognized error code: 12(12)" in runFG.
	 */
	private static String getAuthenticationError(int error)
	{
		switch (error)
		{
			case 1: return "User not found in DB";
			case 2: return "LDAP authentication failed or invalid DB password";
			case 3: return "Error creating session";
			case 4: return "User is not AD enabled";
			case 5: return "Invalid request";
			case 6: return "Unauthorized IP Address";
			case 7: return "System is not enabled for AD authentication";
			case 8: return "Invalid security token";
			case 9: return "Invalid session ID";
			case 10: return "Invalid characters in username";
		}
		return "Unrecognized error code: " + error;
	}

	/**
	 * Maps results-entry codes -100 to -122 to log text, e.g. -112 to "user-id is invalid".
	 * Anything else gives "Unrecognized error code: " followed by the number.
	 */
	private static String getResultsError(int error)
	{
		switch (error)
		{
			case -100: return "General Exception";
			case -101: return "Invalid action";
			case -102: return "Action exception";
			case -103: return "Invalid request";
			case -104: return "Missing app-id";
			case -105: return "Request is from an unauthorized IP";
			case -106: return "Client IP (browser-ip) is missing";
			case -107: return "Client nonce (client-nonce) is missing";
			case -108: return "app-id or user-id must be set";
			case -109: return "Missing security token";
			case -110: return "Invalid security token";
			case -111: return "Cannot grant role";
			case -112: return "user-id is invalid";
			case -113: return "Requested access level cannot be assigned";
			case -114: return "Access level is not valid";
			case -115: return "Timeout is not valid";
			case -116: return "Missing session ID";
			case -117: return "Invalid session ID";
			case -118: return "Invalid session type";
			case -119: return "Missing user-id";
			case -120: return "Unauthorized access";
			case -121: return "Cannot validate remote session";
			case -122: return "Remote SM access failed";
		}
		return "Unrecognized error code: " + error;
	}


}
