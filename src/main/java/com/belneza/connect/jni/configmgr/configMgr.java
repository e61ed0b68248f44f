/*
 * Wraps a native configuration store in which each value is addressed by a group ID and a
 * parameter name, with int and string getters and setters. The static helpers combine several
 * stored flags with the call-control registration state and the server image version string to
 * decide whether video, visual voicemail, presence, CAS and CloudLink features apply. The instance
 * method initialize binds the native layer and then syncs debug logging from the stored settings.
 * Some setters have side effects beyond the store: a new presence user name wipes the IM database,
 * and a CloudLink upgrade clears saved passwords.
 */
package com.belneza.connect.jni.configmgr;

import android.text.TextUtils;
import android.util.Patterns;

import com.belneza.connect.CloudLink.CloudLinkSystem;
import com.belneza.connect.IMDatabase.IMDatabase;
import com.belneza.connect.RADialerUIEngine;
import com.belneza.connect.RegisterService;
import com.belneza.connect.jni.ax.AxLog;
import com.belneza.connect.jni.ax.AxUtils;
import com.belneza.connect.jni.ax.LogItem;
import com.belneza.connect.jni.callcontrol.CcApi;

import java.util.Arrays;
import java.util.regex.Matcher;

public class configMgr {
	/**
	 * Compared against RA_I_APP_BUILD_TYPE, which is read with a default of 0, so an unset build
	 * type reads as UNKNOWN and all three isAppFrom checks return false.
	 */
	public static final int APP_BUILD_TYPE_UNKNOWN = 0;
	public static final int APP_BUILD_TYPE_PLAY_STORE = 1;
	public static final int APP_BUILD_TYPE_TEAM_CITY = 2;
	public static final int APP_BUILD_TYPE_DEVELOPER = 3;

	/**
	 * Group IDs passed as the first argument to the native getters and setters; they are non-final
	 * statics, so any code can reassign them.
	 */
	public static int RAConfigGroupCalibration = 1;
	public static int RAConfigGroupCommManager = 2;
	public static int RAConfigGroupUserDevice = 3;
	public static int RAConfigGroupCommon = 4;
	public static int RAConfigGroupDebug = 5;
	public static int RAConfigGroupPhoneCanvas = 6;
	public static int RAConfigGroupPeEngine = 7;
	public static int RAConfigGroupCAS=8;
	public static int RAConfigGroupMax = 9;

	/**
	 * The call-control group uses 0, outside the 1 to 8 range of the groups above.
	 */
	public static int RAConfigGroupCallControl = 0;
	
//=================================================================================
//   reverse dialing
//=================================================================================
	public static final int REVERSE_DIAL_MODE_AUTO = 0;
	public static final int REVERSE_DIAL_MODE_ON = 1;
	public static final int REVERSE_DIAL_MODE_OFF = 2;

//=================================================================================
//   Personal mode
//=================================================================================
	public static final int PERSONAL_MODE_DISABLE = 0;
	public static final int PERSONAL_MODE_ENABLE = 1;	
	
//=================================================================================
//   bluetooth settings
//=================================================================================

	public static final int bluetoothDefaultOption = 1;
	
	
   /**
    * The JNI binding comes first because both debug steps read through native getIntValue; the
    * restore runs before the reload so the logger picks up a mask that was just rebuilt.
    */
   public void initialize()
    {
        initializeJni();
        loadDefaultComponentDebug();
        reloadDebugConfig();
    }

	/**
	 * Pushes the stored logging switch (any non-zero value means on), the level and the
	 * component-group mask into AxUtils.
	 */
	private void reloadDebugConfig() {
		boolean bDebugLog = (int) getIntValue(RAConfigGroupDebug, configParams.RA_I_DBG_LOGGING) != 0;
		int DebugLevel = (int)getIntValue(RAConfigGroupDebug, configParams.RA_I_DBG_LOGGING_LEVELS);
		int DebugCompT = (int) getIntValue(RAConfigGroupDebug, configParams.RA_I_DBG_LOGGING_GRPS);
		
		AxUtils.axReloadDebugLogEnable(bDebugLog);
		AxUtils.axReloadDebugLogLevels(DebugLevel);
		AxUtils.axReloadDebugLogGroup(DebugCompT);
	}

	/**
	 * An all-ones mask (-1 once cast to int) triggers a rebuild of the group mask from the known
	 * log groups.
	 */
	private void loadDefaultComponentDebug() {
		
		int nVal = (int) getIntValue(RAConfigGroupDebug, configParams.RA_I_DBG_LOGGING_GRPS);
		if (nVal == 0xffffffff)
			restoreDefaultComponentDebug();
	}

	/**
	 * Builds a mask with the bit of every log group that AxUtils reports, so all components are
	 * logged; e.g. masks 0x1, 0x2 and 0x8 give 0xB.
	 */
	public static void restoreDefaultComponentDebug() {
		int nVal = 0, nOld = 0; 
		LogItem[] aLogItems = (LogItem[]) AxUtils.getLogGroups();
		int arrayLen = aLogItems.length;
		for (int i=0; i<arrayLen; i++) {	
			nVal = nVal | aLogItems[i].getBitMask();
		}
		
		// nOld stays 0, so the stored value equals the OR of all group bits.
		setIntValue(RAConfigGroupDebug, configParams.RA_I_DBG_LOGGING_GRPS, nVal ^ nOld);
			
	}

	/**
	 * Stores the presence login. When the stored name is null or differs from userName, the IM
	 * database is deleted and closed and the presence UI filter and order are reset before the new
	 * name is written.
	 */
	public static void setPresenceConfig(String userName, String userPassword) {
		//wipe the presence database if the login user name changed
		String oldUserNam = getStringValue(RAConfigGroupPeEngine, configParams.RA_S_PE_USRER_NAME);
		if (oldUserNam==null ||!oldUserNam.equals(userName)) {
			IMDatabase imDb = IMDatabase.getInstance();
			imDb.deleteDatabase();
			imDb.closeDatabase();
			
			//reset the filter and order flags for the order of the Pe UI engine
			RegisterService.getService().getUIEngine().getPeUIEngine().resetFilterAndOrder();
		}

		// The name is written after the comparison above; writing it first would make the change
		// check always see a match.
		setStringValue(RAConfigGroupPeEngine, configParams.RA_S_PE_USRER_NAME, userName);
		// A null password leaves the stored password and its save flag as they were. Otherwise the
		// password is stored in the form returned by AxUtils.encryptData and the save flag is set
		// to 1.
		if (userPassword != null) {
			setStringValue(RAConfigGroupPeEngine, configParams.RA_S_PE_USRER_PASSWORD, AxUtils.encryptData(userPassword));
			setIntValue(RAConfigGroupPeEngine, configParams.RA_I_PE_USRER_PASSWORD_SAVE, 1);
		}
		// Presence is enabled on every call, whether or not the name changed.
		setIntValue(RAConfigGroupPeEngine, configParams.RA_I_PE_ENABLED, 1);
	}
	
	public static void clearCasCredentials() {
		configMgr.setStringValue(RAConfigGroupCommon, configParams.RA_S_CAS_USR_NAME, "");
		configMgr.setStringValue(RAConfigGroupCommon, configParams.RA_S_CAS_USR_PASSWD, "");
	}

	/**
	 * All three of CAS, exchange-only and external-voicemail must be set (not -1), the local flag
	 * must be non-zero, CAS must be 1, and both the exchange-only and external flags must be 0.
	 * Any other combination gives false.
	 */
	public static boolean isVisualVoicemailAvailable(){
		int isCASSystem = (int) configMgr.getIntValue(RAConfigGroupCAS, configParams.RA_S_BELNEZA_ENABLED);
		int isLocalSMR = (int) configMgr.getIntValue(RAConfigGroupCAS, configParams.RA_S_BELNEZA_ENABLED_LOCAL);
		int isExchangeVoicemail = (int) configMgr.getIntValue(RAConfigGroupCAS, configParams.RA_S_BELNEZA_EXT_ONLY);
		int isExternalVoicemail = (int) configMgr.getIntValue(RAConfigGroupCAS, configParams.RA_S_BELNEZA_EXTERNAL_VM);
		if ((isCASSystem != -1) && (isExchangeVoicemail != -1) && (isExternalVoicemail != -1)) {
			if (isLocalSMR != 0) {
                return ((isCASSystem == 1) && (isExchangeVoicemail == 0) && (isExternalVoicemail == 0));
			}
			return false;
		}
		return false;
	}
	
	/**
	 * Three gates in turn: the server's video switch, then the per-transport server switch for the
	 * current SIP registration type, then a server image whose major version is at least 8.
	 */
	public static boolean isServerAvailableForVideo() {	
		// checking for switch settings from server of Video on Allow Video
		long isVideoonlocalpreference = getIntValue(RAConfigGroupCommManager, configParams.RA_I_COMM_SERV_ENABLE_VIDEO_CALL);
		// A server video switch of 0 rules video out before anything else is read.
		if (isVideoonlocalpreference == 0) {
			return false;
		} else if (RADialerUIEngine.getInstance() != null) {
			int sipRegisterType = RADialerUIEngine.getInstance().sipRegisteredType();
			switch (sipRegisterType) {
			// registered over cellular data
			case CcApi.CallTypeCellData:
			case CcApi.CallTypeCellDataRV:
				long isVideoOnCellData = configMgr.getIntValue(configMgr.RAConfigGroupCallControl, configParams.RA_I_CC_SERV_ENABLE_VIDEO_CELLDATA);
				// Cellular data needs the value to be exactly 1, while the Wi-Fi case below
				// accepts any non-zero value.
				if (isVideoOnCellData != 1) {
					return false;
				}
				break;
			// registered over wifi
			case CcApi.CallTypeSIP:
			case CcApi.CallTypeSIPData:
			case CcApi.CallTypeSIPRV:
			case CcApi.CallTypeSIPDataRV:
				long isVideoOnWifi = configMgr.getIntValue(configMgr.RAConfigGroupCallControl, configParams.RA_I_CC_SERV_ENABLE_VIDEO_WIFI);
				if (isVideoOnWifi == 0) {
					return false;
				}
				break;
			// Registration types other than the cellular-data and SIP ones never allow video.
			default:
				return false;
			}
		}
		// video needs a server image with major version 8 or later
		String isSuitableForVideo = configMgr.getStringValue(configMgr.RAConfigGroupCommon, configParams.RA_S_RAMP_CMN_IMGVERSION);
		if (isSuitableForVideo != null) {
			String[] arraySuit = isSuitableForVideo.split("\\.");
			if (arraySuit.length > 1) {
				int version = -1;
				try {
					version = Integer.valueOf(arraySuit[0]);
				} catch (NumberFormatException ex) {
				}
				if (version >= 8) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Same parsing as the video check, but the threshold is major version 9: "9.0" gives true and
	 * "8.5" gives false.
	 */
	public static boolean isServerCosmo() {
		String curServerVer = configMgr.getStringValue(configMgr.RAConfigGroupCommon, configParams.RA_S_RAMP_CMN_IMGVERSION);
		if (curServerVer != null) {
			String[] arrayVersion = curServerVer.split("\\.");
			if (arrayVersion.length > 1) {
				int version = -1;
				try {
					version = Integer.valueOf(arrayVersion[0]);
				} catch (NumberFormatException ex) {
				}
				if (version >= 9) {
					return true;
				}
			}
		}
		return false;
	}
	/**
	 * Each flag is read with a default of 1, so missing settings count as enabled; all three must
	 * equal exactly 1.
	 */
	public static boolean isVoIPSettingEnableAudioForWifi() {
		long allowVoIPOverWifi_CallControl = configMgr.getIntValue(configMgr.RAConfigGroupCallControl, configParams.RA_I_CC_SERV_ENABLE_VOIPWIFI, 1);
		long  enableVoIPSetting = configMgr.getIntValue(configMgr.RAConfigGroupCommManager, configParams.RA_I_COMM_ENABLE_VOIP_SETTING, 1);
		long allowVoIPOverWifi_CommManager = configMgr.getIntValue(configMgr.RAConfigGroupCommManager, configParams.RA_I_COMM_ENABLE_VOICE_OVER_WIFI, 1);
		if (allowVoIPOverWifi_CallControl == 1 && enableVoIPSetting == 1  && allowVoIPOverWifi_CommManager == 1 ) {
			return true;
		}
		return false;
	}
	
	/**
	 * Adds the client Wi-Fi video flag from the call-control group to the three audio conditions.
	 */
	public static boolean isVoIPSettingEnableVideoForWifi() {
		long allowVoIPOverWifi_CallControl = configMgr.getIntValue(configMgr.RAConfigGroupCallControl, configParams.RA_I_CC_SERV_ENABLE_VOIPWIFI, 1);
		long  enableVoIPSetting = configMgr.getIntValue(configMgr.RAConfigGroupCommManager, configParams.RA_I_COMM_ENABLE_VOIP_SETTING, 1);
		long allowVoIPOverWifi_CommManager = configMgr.getIntValue(configMgr.RAConfigGroupCommManager, configParams.RA_I_COMM_ENABLE_VOICE_OVER_WIFI, 1);
		long allowVideoOnWifi_CommManager = configMgr.getIntValue(configMgr.RAConfigGroupCallControl, configParams.RA_I_CC_CLIENT_ENABLE_VIDEO_WIFI, 1);
		if (allowVoIPOverWifi_CallControl == 1 && enableVoIPSetting == 1 && allowVoIPOverWifi_CommManager == 1 && allowVideoOnWifi_CommManager == 1 ) {
			return true;
		}
		return false;
	}
	
	public static boolean isVoIPSettingEnableAudioForCellData() {
		long allowVoIPOverCellData_CallControl = configMgr.getIntValue(configMgr.RAConfigGroupCallControl, configParams.RA_I_CC_SERV_ENABLE_VOIPOVERCELLDATA, 1);
		long  enableVoIPSetting = configMgr.getIntValue(configMgr.RAConfigGroupCommManager, configParams.RA_I_COMM_ENABLE_VOIP_SETTING, 1);
		// This GUI flag defaults to 0, so audio over cellular data stays off until it is
		// explicitly stored as 1.
		long allowVoIPOverCellData_CommManager = configMgr.getIntValue(configMgr.RAConfigGroupCommManager, configParams.RA_I_COMM_ENABLE_GUI_VOIPOVERCELLDATA, 0);
		if (allowVoIPOverCellData_CallControl == 1 && enableVoIPSetting == 1 && allowVoIPOverCellData_CommManager == 1 ) {
			return true;
		}
		return false;
	}
	
	public static boolean isVoIPSettingEnableVideoForCellData() {
		long allowVoIPOverCellData_CallControl = configMgr.getIntValue(configMgr.RAConfigGroupCallControl, configParams.RA_I_CC_SERV_ENABLE_VOIPOVERCELLDATA, 1);
		long  enableVoIPSetting = configMgr.getIntValue(configMgr.RAConfigGroupCommManager, configParams.RA_I_COMM_ENABLE_VOIP_SETTING, 1);
		long allowVoIPOverCellData_CommManager = configMgr.getIntValue(configMgr.RAConfigGroupCommManager, configParams.RA_I_COMM_ENABLE_GUI_VOIPOVERCELLDATA, 0);
		// The client cellular-data video flag also defaults to 0, so cellular video needs both GUI
		// flags set to 1.
		long allowVideoOnCellData_CommManager = configMgr.getIntValue(configMgr.RAConfigGroupCallControl, configParams.RA_I_CC_CLIENT_ENABLE_VIDEO_CELLDATA, 0);
		if (allowVoIPOverCellData_CallControl == 1 && enableVoIPSetting == 1 && allowVoIPOverCellData_CommManager == 1 && allowVideoOnCellData_CommManager ==  1) {
			return true;
		}
		return false;
	}
	
	/**
	 * The client video switch is checked first; a stored 0 short-circuits without touching the
	 * server checks.
	 */
	public static boolean isServerAndClientEnableForVideo() {
		// check for GUI setting enable/disable VIDEO
		long isVideoOnGUI = configMgr.getIntValue(configMgr.RAConfigGroupCommManager, configParams.RA_I_COMM_CLIENT_ENABLE_VIDEO_CALL);
		if (isVideoOnGUI == 0) {
			return false;
		}
		return isServerAvailableForVideo();
	}
	
	/**
	 * Requires exactly 1, whereas the local variant below treats any non-zero value, including -1,
	 * as enabled.
	 */
	public static boolean isBelneZaEnabled(){
		long isCASSystem = configMgr.getIntValue(RAConfigGroupCAS,configParams.RA_S_BELNEZA_ENABLED);
		return (isCASSystem == 1);
	}

	public static boolean isBelneZaLocalEnabled(){
        long isCASSystem = configMgr.getIntValue(RAConfigGroupCAS, configParams.RA_S_BELNEZA_ENABLED_LOCAL);
        return (isCASSystem != 0);
    }

	//this is used to judge if the outlook Calendar has been synced.
	public static boolean isOutlookCalendarSynced() {
		long isOutlookCalendarSynced = configMgr.getIntValue(RAConfigGroupCommon, configParams.RA_I_IS_OUTLOOK_CALENDAR_SYNCED);
		return (isOutlookCalendarSynced == 1);
	}
	
	/**
	 * Stores the caller's int unchanged; isOutlookCalendarSynced reports true only for 1.
	 */
	public static void setOutlookCalendarSynced(int isOutlookCanlendarSynced) {
		configMgr.setIntValue(RAConfigGroupCommon, configParams.RA_I_IS_OUTLOOK_CALENDAR_SYNCED, isOutlookCanlendarSynced);
	}
	
	/**
	 * Returns a status code: 2 when not registered, 3 in private mode, 4 when the server cannot do
	 * video, 5 when video is off for the current transport or by the client switch, 0 when video
	 * is allowed on Wi-Fi or cellular, and 1 otherwise.
	 */
	public static int getVideoCallAVailability() {
		CcApi uApi = CcApi.getInstance();
		boolean isRegistered = false;
		if ((uApi != null) && (uApi.isRegistered())) {
			isRegistered = true;
		}
		// check if current client registered or not
		if (!isRegistered) {
			return 2;
		}
		
		//check self in private mode or not.
		if (configMgr.getIntValue(RAConfigGroupCallControl, configParams.RA_S_PRIVATE_MODE) == 1) {
			return 3;
		}
		
		// check if server available
		if (!isServerAvailableForVideo()) {
			return 4;
		}

		// check if server and client enable for server
		boolean isServerAndClientEnableForVideo = true;
		RADialerUIEngine uiEngine = RADialerUIEngine.getInstance();
		if (null != uiEngine) {
			int sipRegisterType = uiEngine.sipRegisteredType();
			switch (sipRegisterType) {
			// registered over cellular data
			case CcApi.CallTypeCellData:
			case CcApi.CallTypeCellDataRV:
				isServerAndClientEnableForVideo = isVoIPSettingEnableVideoForCellData();
				break;
			// registered over wifi
			case CcApi.CallTypeSIP:
			case CcApi.CallTypeSIPData:
			case CcApi.CallTypeSIPRV:
			case CcApi.CallTypeSIPDataRV:
				isServerAndClientEnableForVideo = isVoIPSettingEnableVideoForWifi();
				break;
			default:
				break;
			}
		}
		// check if client set to enable video
		if (isServerAndClientEnableForVideo) {
			// check the client video switch is on or off
			long isVideoonlocalpreference = getIntValue(RAConfigGroupCommManager, configParams.RA_I_COMM_CLIENT_ENABLE_VIDEO_CALL);
			if (isVideoonlocalpreference == 0) {
				return 5;
			}
		} else {
			// when video cannot be transmitted with VOIP in current mode,regarded as it's turn off in the program.
			return 5;
		}

		//check if CC enable for server and client
		int alloewedVoiceCallTypes = uApi.callCtrlAllowedVoiceCallTypes();
		// bit 1: wifi calls allowed
		if ((alloewedVoiceCallTypes & 1) > 0
				&& (int) getIntValue(RAConfigGroupCallControl, configParams.RA_I_CC_SERV_ENABLE_VIDEO_WIFI) != 0
				&& (int) getIntValue(RAConfigGroupCallControl, configParams.RA_I_CC_CLIENT_ENABLE_VIDEO_WIFI) != 0) {
			return 0;
		}
		// bit 2: cellular calls allowed
		if ((alloewedVoiceCallTypes & 2) > 0
				&& (int) getIntValue(RAConfigGroupCallControl, configParams.RA_I_CC_SERV_ENABLE_VIDEO_CELLDATA) == 1
				&& (int) getIntValue(RAConfigGroupCallControl, configParams.RA_I_CC_CLIENT_ENABLE_VIDEO_CELLDATA, 1) == 1) {
			return 0;
		}
		
		return 1;	
	}
	
	/**
	 * Falls back to the user ID when the stored user name is null or empty.
	 */
	public static String getSelfName(){
		String tempStr = getStringValue(RAConfigGroupCommon, configParams.RA_S_RAMP_USR_NAME);
		if(TextUtils.isEmpty(tempStr)){
			tempStr = getStringValue(RAConfigGroupCommon,configParams.RA_S_RAMP_USR_ID);
		}
		return tempStr;
	}
	
	public static String getSelfUserID(){
		return getStringValue(RAConfigGroupCommon, configParams.RA_S_RAMP_USR_ID);
	}
	
	public static String getSelfUserDIDNumber() {
		// Defaults to an empty string when the enterprise number is not set.
		String selfUserDIDNumber = configMgr.getStringValue(configMgr.RAConfigGroupCallControl, configParams.RA_S_CC_LINE1_ENTERPRISENUMBER, "");
		return selfUserDIDNumber;
	}
	
	public static String getCountryCode() {
		// Defaults to "US" when no cell country code is stored.
		return configMgr.getStringValue(configMgr.RAConfigGroupCallControl, configParams.RA_S_CELL_COUNTRY_CODE, "US");
	}
	
	public static String getSelfNumber() {
		// Read without a default, so the result is whatever the native getter returns for a
		// missing value.
		return configMgr.getStringValue(configMgr.RAConfigGroupCallControl, configParams.RA_S_CC_LINE1_NUMBER);
	}

	public static boolean isUKMTServer(String serverAddr) {
		// Null or empty input gives false. Otherwise the trimmed address is compared exactly
		// against the production and dev UK server addresses; the AUS check below follows the same
		// pattern.
		return (!TextUtils.isEmpty(serverAddr)) && (CloudLinkSystem.UK.getAbcServerAddress().equals(serverAddr.trim()) || CloudLinkSystem.UK_DEV.getAbcServerAddress().equals(serverAddr.trim()));
	}

	public static boolean isAUSMTServer(String serverAddr) {
		return (!TextUtils.isEmpty(serverAddr)) && (CloudLinkSystem.AUS.getAbcServerAddress().equals(serverAddr.trim()) || CloudLinkSystem.AUS_DEV.getAbcServerAddress().equals(serverAddr.trim()));
	}
	
	/**
	 * A non-MT server always supports presence. On MT, a UK or AUS match on the user-entered
	 * address and then on the FQDN each return true, and only after both does the current
	 * CloudLink system decide.
	 */
	public static boolean isSupportPresenceIM() {
		if (!isMTSystem()) {
			return true;
		}

		String entered = configMgr.getStringValue(RAConfigGroupCommon, configParams.RA_S_USER_ENTERED_ADDRESS);
		if (isUKMTServer(entered) || isAUSMTServer(entered)) {
			return true;
		}

		String fqdn = configMgr.getStringValue(RAConfigGroupCommon, configParams.RA_S_RASERVER_ADDRESS_FQDN);
		if (isUKMTServer(fqdn) || isAUSMTServer(fqdn)) {
			return true;
		}

		CloudLinkSystem system = CloudLinkSystem.getSystem();

		// Falls through to false for any current system other than UK, UK_DEV, AUS and AUS_DEV.
		if ((system == CloudLinkSystem.ST_PRODUCTION &&
				system == CloudLinkSystem.ST_PUSH_DEV &&
				system == CloudLinkSystem.ST_PUSH_PRODUCTION) ||
				(system != CloudLinkSystem.UK &&
				system != CloudLinkSystem.UK_DEV &&
				system != CloudLinkSystem.AUS  &&
				system != CloudLinkSystem.AUS_DEV)) {
			return false;
		}
		return true;
	}
	
	/**
	 * An empty or missing URL is invalid. Otherwise the whole string must match Android's WEB_URL
	 * pattern, because matches() is used rather than find().
	 */
	public static boolean isCASValid() {
		String casURLString = configMgr.getStringValue(configMgr.RAConfigGroupCAS, configParams.RA_S_CAS_SERVER_URL);
		if (TextUtils.isEmpty(casURLString)) {
			return false;
		}
		Matcher matcher = Patterns.WEB_URL.matcher(casURLString);
		return matcher.matches();
	}

	/**
	 * Hidden only when the CAS URL is invalid on a non-MT server whose image major version is 9 or
	 * later.
	 */
	public static boolean isCASNeedHidden() {
		return !isCASValid() && !isMTSystem() && isServerCosmo();
	}

	/**
	 * On MT systems, an invalid CAS URL counts as an issue rather than as something to hide.
	 */
	public static boolean isCASIssue() {
		return !isCASValid() && isMTSystem();
	}

	/**
	 * Whether the server is flagged as an MT system.
	 */
	public static boolean isMTSystem() {
		// A missing flag reads as 0 and so as not MT; any positive value counts as MT.
		return configMgr.getIntValue(RAConfigGroupCommon, configParams.RA_S_RASERVER_IS_MT_SYSTEM, 0) > 0;
	}

	public static void setSupportCloudLink(boolean supportCloudLink) {
		configMgr.setIntValue(RAConfigGroupCommon, configParams.RA_I_IS_SUPPORT_CLOUDLINK, supportCloudLink ? 1 : 0);
	}

	/**
	 * Push support is the native CloudLink support check.
	 */
	public static boolean isSupportPush() {
		return isSupportCloudLink();
	}

	/**
	 * Checks run in order: an upgrade already recorded, then the MT requirement. After that, the
	 * entered server must map to a CloudLink-ready system other than the three ST ones, and the
	 * current system must not be OTHER_DEVELOPMENT.
	 */
	public static boolean needUpgradeToSupportCloudLink() {
		// already upgraded to CloudLink
		if (getIntValue(RAConfigGroupCommon, configParams.RA_I_IS_CLIENT_UPGRADED_TO_CLOUDLINK, 0) > 0) {
			return false;
		}
		if (!isMTSystem()) {
			return false;
		}
		CloudLinkSystem systemEntered = CloudLinkSystem.fromServerAddress(configMgr.getStringValue(RAConfigGroupCommon, configParams.RA_S_USER_ENTERED_ADDRESS, ""));
		if (systemEntered != CloudLinkSystem.ST_PRODUCTION && systemEntered != CloudLinkSystem.ST_PUSH_DEV && systemEntered != CloudLinkSystem.ST_PUSH_PRODUCTION
				&& Arrays.asList(CloudLinkSystem.CLOUDLINK_READY_SYSTEMS).contains(systemEntered)) {
			return CloudLinkSystem.getSystem() != CloudLinkSystem.OTHER_DEVELOPMENT;
		}
		return false;
	}

	/**
	 * Records the upgrade flag from native CloudLink support. When supported, saved passwords are
	 * also wiped and, with the flag at 1, needUpgradeToSupportCloudLink returns false from then
	 * on.
	 */
	public static void updateConfigToSupportCloudLink() {
		if (isSupportCloudLink())
		{
			setIntValue(RAConfigGroupCommon, configParams.RA_I_IS_CLIENT_UPGRADED_TO_CLOUDLINK, 1);
			deleteSavedPassword();
		}
		else
		{
			setIntValue(RAConfigGroupCommon, configParams.RA_I_IS_CLIENT_UPGRADED_TO_CLOUDLINK, 0);
		}
	}

	public static void deleteSavedPassword() {

		AxLog.d("configMgr.clearSavedPassword(): Delete all password in Keychain !");

		// Three password fields in the common group and the presence password are cleared by
		// storing empty strings.
		setStringValue(RAConfigGroupCommon, configParams.RA_S_CLIENT_USR_PASSWD, "");
		setStringValue(RAConfigGroupCommon, configParams.RA_S_RAMP_CAS_USR_PASSWD, "");
		setStringValue(RAConfigGroupCommon, configParams.RA_S_CAS_USR_PASSWD, "");
		setStringValue(RAConfigGroupPeEngine, configParams.RA_S_PE_USRER_PASSWORD, "");
	}
	

	public static boolean isAppFromPlayStore() {
		return getIntValue(RAConfigGroupCommon, configParams.RA_I_APP_BUILD_TYPE, 0) == APP_BUILD_TYPE_PLAY_STORE;
	}

	public static boolean isAppFromTeamCity() {
		return getIntValue(RAConfigGroupCommon, configParams.RA_I_APP_BUILD_TYPE, 0) == APP_BUILD_TYPE_TEAM_CITY;
	}

	public static boolean isAppFromDeveloper() {
		return getIntValue(RAConfigGroupCommon, configParams.RA_I_APP_BUILD_TYPE, 0) == APP_BUILD_TYPE_DEVELOPER;
	}

	/**
	 * Native feature queries and store accessors. Every get and set above goes through these, so
	 * the native side must be set up first, via initializeJni.
	 */
	public static native boolean isSupportCloudLink();
	public static native boolean isCMRSupportAddUIMContact();
	public static native boolean isSMRNonTMT();

	public static native long CreateInstanceProxy(String instanceName);
	public static native void prepareToExit();	
	/**
	 * Getters without a default return whatever the native layer supplies for an unset key;
	 * callers above compare the result against sentinels such as -1 or 0.
	 */
	public static native long getIntValue(int groupID, String paramName);
	public static native String getStringValue(int groupID, String paramName);
	public static native int setIntValue(int groupID, String paramName, long val);
	public static native int setStringValue(int groupID, String paramName, String val);
	public native void initializeJni();

	/**
	 * Overloads that take a default, used where an unset key must read as a specific value, for
	 * example 1 for the VoIP flags or 0 for the build type.
	 */
	public static native long getIntValue(int groupID, String paramName, long defValue);
	public static native String getStringValue(int groupID, String paramName, String defValue);
}
