/*
 * Connects the CAS network layer to the Android app. It builds the Session kept on the application
 * object and supplies the logger, utilities, sequence IDs, client ID and blocking HTTP requests.
 * Login first tries stored credentials through AuthenticateCAS.validateCredentials. It then
 * broadcasts intents to CASReceiver to show dialogs or alerts, and blocks the calling thread on a
 * CASCredentials holder until it is filled in or canceled. After a successful login it records the
 * server that answered as a home server in configMgr, and later failures against that home fall
 * back to the configured CAS server.
 */
package com.belneza.cas.network.android;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.belneza.cas.network.AuthenticateCAS;
import com.belneza.cas.network.CAS400ResponseException;
import com.belneza.cas.network.CASException;
import com.belneza.cas.network.CASRequestCanceledException;
import com.belneza.cas.network.ILogger;
import com.belneza.cas.network.ISessionHost;
import com.belneza.cas.network.IUtils;
import com.belneza.cas.network.InvalidCASCredentialsException;
import com.belneza.cas.network.Session;
import com.belneza.connect.CASCredentials;
import com.belneza.connect.CASReceiver;
import com.belneza.connect.RADialer;
import com.belneza.connect.RADialerApp;
import com.belneza.connect.RegisterService;
import com.belneza.connect.jni.ax.AxHTTPClientAndroid;
import com.belneza.connect.jni.ax.AxLog;
import com.belneza.connect.jni.ax.AxUtils;
import com.belneza.connect.jni.configmgr.configMgr;
import com.belneza.connect.jni.configmgr.configParams;
import com.belneza.connect.manager.ScreenManager;

import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.Vector;

public class AndroidSessionHost implements ISessionHost {
	/**
	 * Counts constructions across all instances under the class lock; a count above one only logs
	 * an error, and construction still goes ahead.
	 */
	private static int createCounter = 0;
	/**
	 * Intent actions broadcast to CASReceiver; each one selects which dialog or alert the receiver
	 * handles.
	 */
	public static final String CAS_INTENT_SHOW_LOGIN_DIALOG = "Cas.trigger_show_login_dialog";
	public static final String CAS_INTENT_DISMISS_LOGIN_DIALOG = "Cas.trigger_dismiss_login_dialog";
	public static final String CAS_INTENT_VALIDATE_FAILED = "Cas.trigger_validate_failed";
	public static final String CAS_INTENT_MOBILE_ACCESS_NOT_ALLOWED = "Cas.trigger_mobile_access_not_allowed";
	
	public static final String CAS_INTENT_TRIGGER_COMMUNICATOR_LOGIN = "Cas.trigger_communicator_login";

	public AndroidSessionHost(Context context) {
		this.mContext = context;
		// The application object holds the active session, the credentials holder and the access
		// and registration flags that the methods below read and write, so every host built on the
		// same application shares them.
		app = (RADialerApp)mContext.getApplicationContext();
        synchronized(AndroidSessionHost.class) {
            if (++createCounter > 1) {
                AxLog.e("AndroidSessionHost.AndroidSessionHost(): Likely bug. AndroidSessionHost was created more than once. createCounter=%d\n", createCounter);
            }
        }	
	}
	
	/**
	 * Returns null while RADialer has no instance, so callers must check the result.
	 */
	public static AndroidSessionHost getInstance() {
		RADialer radialer = RADialer.getInstance();
		return radialer == null ? null : radialer.getSessionHost();
	}
	
	private Context mContext;
	private RADialerApp app;
	private ILogger logger = new AndroidLogger();
	private IUtils utils = new AndroidUtils();

	/**
	 * Set when the user cancels the retry dialog, which stops retryCASLogin from prompting again;
	 * guessCredentials clears it on success, and so does the setter at the end.
	 */
	private boolean casLoginCanceledByUser = false;
	
	public boolean isAllowMobileAccess() {
		return app.isAllowMobileAccess;
	}

 	/**
 	 * Flags read outside this class; guessCASCredentialsInProgress is true only while initSession
 	 * is running guessCredentials.
 	 */
 	public class GuessingState
	{
		public boolean casCredentialsDialogCanceled = false;
		public boolean guessCASCredentialsInProgress = false;
	}
 	
 	public final GuessingState casGuessingState = new GuessingState();

	@Override
	public Session getActiveSession() {
		return app.activeSession;
	}

	@Override
	public ILogger getLogger() {
		return logger;
	}

	@Override
	public IUtils getUtils() {
		return utils;
	}

	public RADialerApp getApp() {
		return app;
	}
	
	@Override
	public String runFGCASRequest(String url, String postParams)
	{
		logger.d("AndroidSessionHost.runFGCASRequest()", "url=" + url);
		AxHTTPClientAndroid httpClient = null;
		String result = null;
		try
		{
			httpClient = new AxHTTPClientAndroid();
			// This makes HTTP errors arrive as HttpRequestErrorException, which the 400 check
			// below depends on.
			httpClient.setRaiseExceptionOnError(true);
	        if (postParams == null) {
	        	result = httpClient.IssueGetRequest(url, true);
	        }
	        else {
	        	result = httpClient.IssuePostRequest(0, url, "", postParams, true);
	        }
		}
		catch (AxHTTPClientAndroid.HttpRequestErrorException e)
		{
			if (e.getResult().responseCode == HttpURLConnection.HTTP_BAD_REQUEST)
			{
				throw new CAS400ResponseException();
			}
			else
			{
				throw new CASException("Unable to process the request due to lost connectivity. Please try again.");
			}
		}
		catch (Exception e)
		{
			throw new CASException(e);
		}
		
		return result;
	}

	/**
	 * Creates a session if none exists, tries the stored credentials, and then prompts the user.
	 * It returns normally after a successful login, or after all guesses fail when isServerCosmo
	 * is true. In every other case it throws CASRequestCanceledException on a cancel or interrupt,
	 * or CASException otherwise.
	 */
	public void guessCredentials() throws CASRequestCanceledException, CASException
	{
		app = (RADialerApp)mContext.getApplicationContext();
		if (app.activeSession == null) {
			app.activeSession = createSession();
			// A new session is not registered yet, so the flag is reset together with it.
			app.isCommunicatorRegistered = false;
		}
		
		// Build up a vector of potential credentials.
		Vector<Credential> credentialsToTry = new Vector<Credential>();
		
		String defaultDomain = configMgr.getStringValue(configMgr.RAConfigGroupCAS, configParams.RA_S_CAS_DEFAULT_DOMAIN);
		
		// Check if Physical Extension is enabled.  If so, add the Physical Extension credentials as the first entry.
		int paPhysicalExtensionEnabled = (int)configMgr.getIntValue(configMgr.RAConfigGroupPeEngine, configParams.RA_I_PE_ENABLED); 
	    // Reduces the config value to 0 or 1: -1 and every other non-positive value mean disabled,
	    // and any positive value means enabled.
	    if ((paPhysicalExtensionEnabled == -1) || (paPhysicalExtensionEnabled <= 0)) {
	    	paPhysicalExtensionEnabled = 0;
	    }
	    else {
	    	paPhysicalExtensionEnabled = 1;
	    }
		if (paPhysicalExtensionEnabled != 0)
		{
			// Physical Extension is enabled, if the Physical Extension credentials exist, use them.
			String credentialsValue = configMgr.getStringValue(configMgr.RAConfigGroupPeEngine, configParams.RA_S_PE_USRER_NAME);
			if ((credentialsValue != null) && (credentialsValue.length() > 0))
			{
				String username = credentialsValue;
				credentialsValue = configMgr.getStringValue(configMgr.RAConfigGroupPeEngine, configParams.RA_S_PE_USRER_PASSWORD);
				String password = "";
				if ((credentialsValue != null) && (credentialsValue.length() != 0))
				{
					// The stored password is decrypted before use; an absent or empty value leaves
					// the password empty.
					password = AxUtils.decryptData(credentialsValue);
				}
				if ((defaultDomain != null) && (defaultDomain.length() > 0))
				{
					credentialsToTry.addElement(new Credential(defaultDomain + "\\" + username, password));
				}
				credentialsToTry.addElement(new Credential(username, password));
			}
		}
		
		// If there's a RAMP username present, add it to the potential credentials collection.
		String rampUserName = configMgr.getStringValue(configMgr.RAConfigGroupCommon, configParams.RA_S_RAMP_USR_ID);
		// The first-character check also rejects a string that starts with a NUL character, which
		// the length test alone would let through.
		if (rampUserName != null && rampUserName.length() > 0 && rampUserName.charAt(0) != 0)
		{
			String password = "";
			try {
				String rampPassword = configMgr.getStringValue(configMgr.RAConfigGroupCommon, configParams.RA_S_RAMP_CAS_USR_PASSWD);
				if ((rampPassword != null) && (rampPassword.length() != 0)) {
					password = AxUtils.decryptData(rampPassword);
				}	
			}
			catch (Exception e) {
				// Errors reading the password are ignored; an empty password is used instead.
			}
			if ((defaultDomain != null) && (defaultDomain.length() > 0))
			{
				credentialsToTry.addElement(new Credential(defaultDomain + "\\" + rampUserName, password));
			}
			credentialsToTry.addElement(new Credential(rampUserName, password));
		}
		
		// Try each of the potential credentials provided.
		String bestGuessUserName = null;
		String bestGuessPassword = null;
		// Starts at -2 so that a first result of -1 or higher becomes the best guess. Any result
		// of 0 or more other than 1 ends guessing at once: 0 first runs onMobileAccessNotAllowed,
		// and a result such as 2 throws straight away. A result of -1 only records the user name
		// and moves on to the next candidate.
		int lastImportantReturnCode = -2;
		for (int i = 0, n = credentialsToTry.size(); i < n; i++)
		{
			Credential credential = (Credential)credentialsToTry.elementAt(i);
			// The candidate is placed on the shared active session before validation, because
			// validateCredentials is given only this host.
			setCASUserName(app.activeSession, credential.userName);
			app.activeSession.password = credential.password;
			try
			{
				int result = AuthenticateCAS.validateCredentials(this);
				// 1 means valid: the name and the encrypted password are saved with
				// remember-password set, both cancel flags are cleared and mobile access is
				// enabled.
				if (result == 1)
				{
					// If stored credentials are valid, persist CAS username, password, and remember password preference.
					logger.t("AndroidSessionHost.guessCredentials()", "Successfully guessed CAS credentials. userName=" + credential.userName);
					configMgr.setStringValue(configMgr.RAConfigGroupCommon, configParams.RA_S_CAS_USR_NAME, (String)credential.userName);
					String password = AxUtils.encryptData(credential.password);
					configMgr.setStringValue(configMgr.RAConfigGroupCommon, configParams.RA_S_CAS_USR_PASSWD, password);
					configMgr.setIntValue(configMgr.RAConfigGroupCommon, configParams.RA_S_CAS_USRER_PASSWORD_SAVE, 1);
					casLoginCanceledByUser = false;
					casGuessingState.casCredentialsDialogCanceled = false;
					app.isAllowMobileAccess = true;
					// Credentials were guessed and login succeeded, so we are all done; perform
					// tasks related to successful authentication and then return.
					onAuthenticationSuccessful();
					return;
				}
				else if (result > lastImportantReturnCode)
				{
					// The highest return code seen so far: remember these credentials as the best guess.
					bestGuessUserName = credential.userName;
					lastImportantReturnCode = result;
					if (result >= 0)
					{
						bestGuessPassword = credential.password;
						if (result == 0)
						{
							onMobileAccessNotAllowed();
						}
						// The CASException clause below rethrows this, so guessing ends here
						// without any prompt.
						throw new CASException("");
					}
				}
			}
			catch (InvalidCASCredentialsException e)
			{
				// Attempt to guess the CAS credentials failed. Loop to guess some others (RAMP username, etc).
				logger.t("AndroidSessionHost.guessCredentials()", "Wrongly guessed CAS credentials. userName=" + credential.userName);
			}
			catch (CASException e)
			{
				throw e;
			}
			catch (Exception e)
			{
				throw new CASException(e);	
			}
		}
		
		// No credentials prompt on Cosmo servers
		if (configMgr.isServerCosmo())
		{
			// When every candidate has failed, the session keeps the last candidate's credentials
			// and onAuthenticationSuccessful is not called.
			return; 	
		}
		
		// Keep prompting the user until valid credentials are entered, the dialog is canceled or an error occurs.
		while (true)
		{
			// If the guessed credentials aren't valid (or don't exist) prompt the user for their credentials.
			logger.t("AndroidSessionHost.guessCredentials()", "Prompting user for CAS credentials.");
			// A fresh holder is installed on each round, so the dialog and this thread share it,
			// pre-filled with the current best guess.
			app.credentials = new CASCredentials(bestGuessUserName, bestGuessPassword);
			Intent it = new Intent(mContext, CASReceiver.class);
			it.setAction(CAS_INTENT_SHOW_LOGIN_DIALOG);
			mContext.sendBroadcast(it);
			try
			{
				// Blocks until the holder is filled in or canceled.
				app.credentials.waitForProducer();
			}
			catch (InterruptedException e)
			{
				// On interrupt the dialog is dismissed and the interrupt flag is restored before
				// the cancel is reported, so callers higher up can still see the interrupt.
				it = new Intent(mContext, CASReceiver.class);
				it.setAction(CAS_INTENT_DISMISS_LOGIN_DIALOG);
				mContext.sendBroadcast(it);
				Thread.currentThread().interrupt();
				throw new CASRequestCanceledException();
			}
			catch (CASException e)
			{
				throw e;
			}
			catch (Exception e)
			{
				throw new CASException(e);
			}
			if (app.credentials.getCanceled()) {
				logger.t("AndroidSessionHost.guessCredentials()", "User canceled CAS credentials dialog.");
	    		throw new CASRequestCanceledException();
			}
			String activeUserName = app.credentials.getUserName();
			// An empty name, or one that starts with NUL, prompts again with blank fields.
			if ((activeUserName == null) || (activeUserName.length() <= 0) || (activeUserName.charAt(0) == 0))
			{
				logger.d("AndroidSessionHost.guessCredentials()", "Empty CAS user name, prompting again.");
				bestGuessUserName = null;
				bestGuessPassword = null;
				continue;
			}
			else
			{
				setCASUserName(app.activeSession, activeUserName);
				app.activeSession.password = app.credentials.getPassword();
				try
				{
					// Here 1 means success, 0 means the mobile-access alert followed by an error,
					// and any other code prompts again.
					int result = AuthenticateCAS.validateCredentials(this);
					if (result == 1)
					{
						logger.t("AndroidSessionHost.guessCredentials()", "User provided valid CAS credentials. casUserName=" + activeUserName);
						app.isAllowMobileAccess = true;
						onAuthenticationSuccessful();
						break;
					}
					else if (result == 0)
					{
						logger.t("AndroidSessionHost.guessCredentials()", "User provided valid CAS credentials but account is not enabled for mobile Communicator. casUserName=" + activeUserName);
						 onMobileAccessNotAllowed();
						 // The empty message makes the catch below rethrow this as is, without the
						 // validate-failed alert.
						 throw new CASException("");
					}
					else
					{
						// Validation failed; clear the best guess so that we prompt again.
						logger.t("AndroidSessionHost.guessCredentials()", "Invalid CAS credentials provided by user. casUserName=" + activeUserName);
						bestGuessUserName = null;
						bestGuessPassword = null;
						continue;
					}
				}
				catch (CASException e)
				{
					logger.w("AndroidSessionHost.guessCredentials()", "Failed to validate CAS credentials. casUserName='" + activeUserName + "' e=" + e.getMessage());
					String validateExceptionMessage = e.getMessage();
					// Only a CASException that carries a message is shown through
					// onValidateFailed, which blocks until the alert ends; guessing then stops
					// with an empty-message CASException.
					if ((validateExceptionMessage == null) || (validateExceptionMessage.length() <= 0))
					{
						throw e;
					}
					
					bestGuessUserName = null;
					bestGuessPassword = null;
					
					this.onValidateFailed(validateExceptionMessage);
					throw new CASException("");
				}
			}
		}
	}
	
	/**
	 * A candidate user name with its clear-text password, used only inside guessCredentials.
	 */
	class Credential
	{
		public Credential(String userName, String password)
		{
			this.userName= userName;
			this.password = password;
		}
		public String userName;
		public String password;
	}
	

	private void setCASUserName(Session session, String casUserName) {
		session.userName = URLEncode(casUserName);
		session.userNameShort = AndroidSessionHost.getUserNameShort(session.userName);
	}

	/**
	 * Returns the text after the first encoded backslash, or the name unchanged if it has none.
	 * For "CORP%5Cuser1", indexOf gives 4, start becomes 7 and the result is "user1".
	 */
	static String getUserNameShort(String userName) {
		String ret = userName;
		int start = userName.indexOf("%5C");
		if (start >= 0) {
			start += 3;
			// Strip the URL-encoded domain prefix
			ret = userName.substring(start, userName.length());
		}
		return ret;
	}
	
	/**
	 * Uses the home server if one is set, otherwise the configured CAS server, and reads both
	 * ports from CAS config. A saved user name and its decrypted password are loaded when present;
	 * if decryption fails, the password is empty.
	 */
	protected Session createSession() {
		Session session = new Session();
		String casServer = getHomeServer();
		if (TextUtils.isEmpty(casServer)) {
			casServer = getConfigCasServer();
		}
		session.serverName = casServer;
		
		String casSMLoginPort = configMgr.getStringValue(configMgr.RAConfigGroupCAS, configParams.RA_S_CAS_SMLOGIN_PORT);
		session.serverPort = casSMLoginPort;
		String casPort = configMgr.getStringValue(configMgr.RAConfigGroupCAS, configParams.RA_S_CAS_PORT);
		session.cas_port = casPort;
				
		String casUser = configMgr.getStringValue(configMgr.RAConfigGroupCommon, configParams.RA_S_CAS_USR_NAME);
		// An empty saved name still passes this check; initSession then treats it as missing and
		// starts guessing.
		if(casUser != null)
		{
			setCASUserName(session, casUser);
			try {
				String password = "";
				try {
					String casPassword = configMgr.getStringValue(configMgr.RAConfigGroupCommon, configParams.RA_S_CAS_USR_PASSWD);
					if ((casPassword != null) && (casPassword.length() != 0))
						password = AxUtils.decryptData(casPassword);
				} catch (Exception e) {		}
				session.password = password;
			} catch (Exception e) {
				logger.d("AndroidSessionHost.createSession()", "Failed to retrieve CAS password from PersistenceManager. Using empty password.");
			}
		}

		return session;
	}

	@Override
	public synchronized boolean initSession() {
		if (configMgr.isCASNeedHidden())
			return false;
		
		if (getActiveSession() != null)
			return true;
		
		
		app.activeSession = createSession();
		String userName = app.activeSession.userName;
		// A saved user name is used without validation here; guessing runs only when no name is
		// stored.
		if ((userName != null) && (userName.length() != 0)) {
		} else {
			try {
				casGuessingState.guessCASCredentialsInProgress = true;
			    guessCredentials();

			} catch (Exception e) {
				logger.w("AndroidSessionHost.initSession()", "Failed. Exception in guessCredentials(). e=" + e.toString());
				// Any failure, including a user cancel, drops the session so that the next call
				// starts over.
				app.activeSession = null;
				app.isCommunicatorRegistered = false;
			} finally {
				casGuessingState.guessCASCredentialsInProgress = false;
			}
		}

        return true;
	}
	
	@Override
	public boolean retryCASLogin() {
		Session session = app.activeSession;
		
		
		// The fallback needs both a user name and a password. For example, with configured
		// "cas.a", home "cas.b" and a session on "cas.b", the home is cleared, the session moves
		// to "cas.a" and true is returned without a prompt.
		if (!TextUtils.isEmpty(session.userName) && !TextUtils.isEmpty(session.password)) {
			
			String homeServer = getHomeServer();
			if (!TextUtils.isEmpty(homeServer)) {
				String serverName = session.getServer();
				if (serverName == null)
					serverName = session.serverName;
				String configCasServer = getConfigCasServer();
				if (serverName.equalsIgnoreCase(homeServer)) {
					
					if (!serverName.equalsIgnoreCase(configCasServer)) {
						//Failed attempt to call the persisted CAS home.
						//Retry with configured CAS to authenticate and discover home again
						setHomeServer("");
						app.activeSession.serverName = configCasServer;
						app.activeSession.setUri(null);
	
						return true;
						
					}

				}
			}
			
		}
		
		// An earlier cancel suppresses every further dialog until the flag is cleared.
		if (casLoginCanceledByUser) {
			logger.d("AndroidSessionHost.retryCASLogin()", "The previous login request was canceled, won't show CAS login dialog again.\n");
			return false;
		}
		
		//create the credentials holder before the login dialog shows up
		CASCredentials credentials = new CASCredentials();
		app.credentials = credentials;
		
		//prompt for login dialog
		Intent it = new Intent(mContext, CASReceiver.class);
		it.setAction(CAS_INTENT_SHOW_LOGIN_DIALOG);
		mContext.sendBroadcast(it);
		
		try {
			//wait for user to input CAS credentials
			credentials.waitForProducer();
		} catch (InterruptedException e) {
			it = new Intent(mContext, CASReceiver.class);
			it.setAction(CAS_INTENT_DISMISS_LOGIN_DIALOG);
			mContext.sendBroadcast(it);
			Thread.currentThread().interrupt();
			return false;
		} catch (CASException e) {
			throw e;
		} catch (Exception e) {
			throw new CASException(e);
		}
		
		if (credentials.getCanceled())
		{
			/*
			 * the user has clicked on the "Cancel" button From a UI point of view,
			 * it means he does not want to log into CAS.
			 */
			logger.t("AndroidSessionHost.retryCASLogin", "User canceled the login dialog.\n");
			// Remains set until guessCredentials succeeds or setCasLoginCanceledByUser(false) is
			// called.
			casLoginCanceledByUser = true;
			return false;
		}
		
		//store the entered credentials to the session
		setCASUserName(app.activeSession, credentials.getUserName());
		app.activeSession.password = credentials.getPassword();

		return true;
	}
	
	@Override
	public void onMobileAccessNotAllowed() {
		logger.d("AndroidSessionHost", "AndroidSessionHost.onMobileAccessNotAllowed");
		// The alert is broadcast only on a change from allowed to not allowed; with no alert,
		// the wait below is ended at once.
		final boolean canShowAlert = app.isAllowMobileAccess == true;
		app.isAllowMobileAccess = false;
		RADialer ra = RADialer.getInstance();
		if (null != ra) {
			ra.reloadBottomNavBar();
		}
		//warn the user only if mobile access was allowed before
		CASCredentials credentials = new CASCredentials();
		app.credentials = credentials;
		if (canShowAlert) {
			Intent it = new Intent(mContext, CASReceiver.class);
			it.setAction(CAS_INTENT_MOBILE_ACCESS_NOT_ALLOWED);
			mContext.sendBroadcast(it);
		} else {
			credentials.notifyCancel(); // no alert to close: nothing else would end the wait below
		}
		
		try {
			//wait for user to input CAS credentials
			credentials.waitForProducer();
		} catch (InterruptedException e) {
			Intent it = new Intent(mContext, CASReceiver.class);
			it.setAction(CAS_INTENT_DISMISS_LOGIN_DIALOG);
			mContext.sendBroadcast(it);
			// restore the interrupted status
			Thread.currentThread().interrupt();
			return;
		} catch (CASException e) {
			throw e;
		} catch (Exception e) {
			throw new CASException(e);
		}

		Intent homeIntent = new Intent(mContext, RADialer.class);
	    homeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    homeIntent.putExtra("hide_tab", ScreenManager.PEOPLE_SCREEN);
		RegisterService.getService().startActivity(homeIntent);	

	}

	/**
	 * Broadcasts the message as an alert, then blocks until the alert releases the fresh holder.
	 * On an interrupt it dismisses the dialog and returns.
	 */
	public void onValidateFailed(String message) {
		CASCredentials credentials = new CASCredentials();
		app.credentials = credentials;
		Intent it = new Intent(mContext, CASReceiver.class);
		it.setAction(CAS_INTENT_VALIDATE_FAILED);
		it.putExtra("alert", message);
		mContext.sendBroadcast(it);
		
		try {
			//wait for user to input CAS credentials
			credentials.waitForProducer();
		} catch (InterruptedException e) {
			it = new Intent(mContext, CASReceiver.class);
			it.setAction(CAS_INTENT_DISMISS_LOGIN_DIALOG);
			mContext.sendBroadcast(it);
			Thread.currentThread().interrupt();
			return;
		} catch (CASException e) {
			throw e;
		} catch (Exception e) {
			throw new CASException(e);
		}
	}
	
	@Override
	public void onAuthenticationSuccessful() {
		// If the server has changed, save the new server as persisted CAS server, so we can try this one first
		// on future logins.
		String actualServer = app.activeSession.getServer();
		
		// Registration is marked before the server bookkeeping, which can throw if both server
		// values are null.
		app.isCommunicatorRegistered = true;
		
		if (actualServer == null) {
			actualServer = app.activeSession.serverName;
		}
		
		String configCasServer = getConfigCasServer();
		
		if (actualServer.equalsIgnoreCase(configCasServer)) {
			setHomeServer("");
		} else {
			// authentication redirected to a server other than the configured one
			if (!actualServer.equalsIgnoreCase(getHomeServer())) {
				logger.d("AndroidSessionHost.onAuthenticationSuccessful()", "Authentication redirected to a different server. Persisting new CAS home server. homeServer=" + actualServer);
				setHomeServer(actualServer);
			}
		}
	}

	/** Called by SessionManager when command redirection fails
	 * Will retry with configured CAS  */
	@Override
	public boolean onSessionManagerCallFailed(Exception cause) {
		// Returns true only when the session is on the persisted home server and that server
		// differs from the configured one; it then switches to the configured server just as
		// retryCASLogin does. A null server name returns false.
		String activeSessionServer = app.activeSession.serverName;
		if (activeSessionServer == null || !activeSessionServer.equalsIgnoreCase(getHomeServer())) {
			return false;
		}
		
		String configCasServer = getConfigCasServer();
		if (activeSessionServer.equalsIgnoreCase(configCasServer)) {
			return false;
		}
		
		logger.d("AndroidSessionHost.onSessionManagerCallFailed()", "Failed attempt to call persisted CAS home server. Retrying with configured CAS server. activeSession.serverName='" + app.activeSession.serverName + "' configuredCASServer=" + configCasServer);
		setHomeServer("");
		app.activeSession.serverName = configCasServer;
		app.activeSession.setUri(null);

		return true;
	}


	private String getConfigCasServer() {
		return configMgr.getStringValue(configMgr.RAConfigGroupCAS, configParams.RA_S_CAS_SERVER);
	}

	/**
	 * The home server is kept under its own key; an empty value means none, and createSession then
	 * uses the configured server.
	 */
	private String getHomeServer() {
		return configMgr.getStringValue(configMgr.RAConfigGroupCAS, configParams.RA_S_CAS_SERVER_LOCAL);
	}
	
	private void setHomeServer(String value) {
		configMgr.setStringValue(configMgr.RAConfigGroupCAS, configParams.RA_S_CAS_SERVER_LOCAL, value);
	}

	/**
	 * Form-encodes in UTF-8, so spaces become '+' and a backslash becomes %5C.
	 */
	String URLEncode(String incoming)
	{
		// Returns null if encoding fails
		String encoded = null; 
		try
		{
			encoded = URLEncoder.encode(incoming, "UTF-8");
		}
		catch (Exception e)
		{
			AxLog.w("AndroidSessionHost.URLEncode(): Failed. Exception in URLEncoder.encode(). e=%s value='%s'\n", e, incoming);
		}
		return encoded;
	}

	@Override
	public void clearActiveSession() {
        // Refuses while a command is active by throwing an empty-message CASException, which
        // leaves the session and flag unchanged.
        if(app.activeSession != null && app.activeSession.hasActiveCommand()) {
            AxLog.w("AndroidSessionHost.clearActiveSession() called when a command is active! ");
            throw new CASException("");
        }
        app.activeSession = null;
        app.isCommunicatorRegistered = false;
	}

	/**
	 * Per-host counter starting at 0; the lock makes each call return a distinct, increasing
	 * value: "0", "1", and so on.
	 */
	private long sequenceId = 0;
	private Object sequenceIdLock = new Object();

	@Override
	public String getSequenceID() {
	    synchronized(sequenceIdLock) {
	        long id = sequenceId++;
	        return Long.toString(id);
	    }
	}

	@Override
	public String getClientID() {
		// The fixed prefix is followed by the app version reported by the device object.
		return "SRAC-Android-" + RegisterService.getService().getAxDevice().getAppVersion();

	}

	public boolean isCasLoginCanceledByUser() {
		return casLoginCanceledByUser;
	}

	public void setCasLoginCanceledByUser(boolean casLoginCanceledByUser) {
		this.casLoginCanceledByUser = casLoginCanceledByUser;
	}
}
