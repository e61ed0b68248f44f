/*
 * Declares string keys for stored settings, each held in a public static String field, covering
 * SIP registration and ports, server addresses, audio flags, network roaming, logging, presence,
 * device identity and call routing. The class has no methods or instance state, and callers read a
 * key as configParams.FIELD. The fields are static but not final, so they are not compile-time
 * constants: the compiler does not inline them, they cannot serve as switch case labels, and an
 * assignment to one changes the key that every later reader gets. Several fields share identical
 * key text, so anything keyed by these strings treats each such pair as one entry.
 */
package com.belneza.connect.jni.configmgr;

/**
 * Every value is a literal assigned at class initialization, so no field is null before code first
 * reads it. Java supplies the public no-argument constructor, though nothing here needs an
 * instance.
 */
public class configParams {
	/**
	 * Separate from RA_I_CC_REVERSEDIAL_MODE, whose key reverseDialClientMode lacks the old
	 * prefix. The two keys are distinct strings and are read and written independently.
	 */
	public static String RA_I_CC_OLD_REVERSEDIAL_MODE = "oldreverseDialClientMode";
	/**
	 * Differs from RA_I_CC_CELL_CELLCONFSTATUS's key isCellAnsConfEnforced only by the Reverse
	 * infix. String keys compare exactly and case-sensitively, so a one-word edit here points at a
	 * different entry.
	 */
	public static String RA_I_CC_CELL_REVERSECELLCONFSTATUS = "isReverseCellAnsConfEnforced";
	public static String RA_I_CC_REVERSEDIAL_MODE = "reverseDialClientMode";
	public static String RA_I_CC_SIP_CALLFW_VM = "isFwdToVmActive";
	/**
	 * RA_S_CC_SIP_CALLFW_NUMBER's key fwdToNumber is a distinct string from this
	 * isFwdToNumberActive key. RA_I_CC_CALLFORWARD_NUMBER's callForwardNumber is a third key.
	 */
	public static String RA_I_CC_SIP_FWD2NUMSTATUS = "isFwdToNumberActive";
	public static String RA_S_CC_PRIMARYLINEMOBILITY = "primaryLineMobility";
	/*SIP/RAC*/
	public static String RA_I_CC_SIP_REG_DELTA = "registerDelta";
	public static String RA_I_CC_SIP_REG_EXPIRE = "registerExpires";
	/**
	 * Both expiry keys are independent literals; registerExpiresCellData is not built from
	 * registerExpires at runtime, so each must be set and read on its own.
	 */
	public static String RA_I_CC_SIP_REG_EXPIRE_CELLDATA = "registerExpiresCellData";
	/**
	 * The start and end of the local media port range sit under two keys, localMediaStartPort and
	 * localMediaEndPort. This class enforces no ordering or relation between them.
	 */
	public static String RA_I_CC_SIP_LOCAL_RTP_PORT = "localMediaStartPort";
	public static String RA_I_CC_SIP_LOCAL_RTP_PORT_END ="localMediaEndPort";
	/**
	 * The rac*Port keys here and the ras*Port keys below form two parallel UDP, TCP and TLS
	 * triples whose field names differ by one letter, so check the prefix when wiring a port.
	 */
	public static String RA_I_CC_SIP_RAC_UDPPORT = "racUdpPort";
	public static String RA_I_CC_SIP_RAC_TCPPORT = "racTcpPort";
	public static String RA_I_CC_SIP_RAC_TLSPORT = "racTlsPort";
	/**
	 * The field name ends in RAC_TRANSPORT but the key text is sipTransport; match stored data by
	 * that text, not by the field name.
	 */
	public static String RA_I_CC_SIP_RAC_TRANSPORT = "sipTransport";
	public static String RA_I_CC_SIP_RAS_UDPPORT = "rasUdpPort";
	public static String RA_I_CC_SIP_RAS_TCPPORT = "rasTcpPort";
	public static String RA_I_CC_SIP_RAS_TLSPORT = "rasTlsPort";
	public static String RA_I_CC_SIP_REMOTE_SIP_MODE = "remoteSipMode";
	/**
	 * The SIP connect timer uses handinConnectTimer and the SIP disconnect timer uses
	 * handoutDisconnectTimer. The cell counterparts RA_I_CC_CELL_HO_CONNECTINGTO and
	 * RA_I_CC_CELL_HO_WAITFORDISCONNECTTO use handoutConnectTimer and handinDisconnectTimer, so
	 * each SIP timer shares its handin or handout word with the opposite cell timer.
	 */
	public static String RA_I_CC_SIP_HO_CONNECTINGTO = "handinConnectTimer";
	public static String RA_I_CC_SIP_HO_WAITFORDISCONNECTTO = "handoutDisconnectTimer";
	/**
	 * These two fields hold only the key names digestUserid and digestPassword. The credential
	 * values themselves are not in this class.
	 */
	public static String RA_S_CC_SIP_AUTH_USERNAME = "digestUserid";
	public static String RA_S_CC_SIP_AUTH_PASSWORD = "digestPassword";
	public static String RA_I_CC_SIP_SECURITY_TYPE = "sipSecurity";


	/**
	 * The key is sipAccessNumber. RA_S_CC_CELL_HANDOVERNUMBER uses handoutNumber, which is a
	 * different entry.
	 */
	public static String RA_S_CC_HO_NUMBER = "sipAccessNumber";
	/**
	 * The Java literal escapes the backslash, so at runtime the key is Sip\ProxyAddress with one
	 * backslash character, 16 characters in all. Code that builds such a key by concatenation must
	 * insert a single backslash.
	 */
	public static String RA_S_CC_PROXYADDR = "Sip\\ProxyAddress";
	/**
	 * Resolves to Sip\CallFwMode at runtime, while the forward number beside it uses the flat key
	 * fwdToNumber, so mode and number use different key styles.
	 */
	public static String RA_S_CC_SIP_CALLFW_MODE = "Sip\\CallFwMode";
	public static String RA_S_CC_SIP_CALLFW_NUMBER = "fwdToNumber";
	public static String RA_I_CC_SIP_TRANSFER_TO_DESK = "Sip\\TransferToDesk";
	public static String RA_I_CC_SIP_CALL_IGNORE = "isCallIgnoreActive";
	/**
	 * Line one uses the flat key directoryNum, while the next three lines use backslash keys.
	 * RA_S_CC_LINE2_NUMBER maps to Line1\Number, LINE3 to Line2\Number and LINE4 to Line3\Number,
	 * so the digit in the field name and the digit in the key differ by one.
	 */
	public static String RA_S_CC_LINE1_NUMBER = "directoryNum";
	public static String RA_S_CC_LINE1_ENTERPRISENUMBER = "enterpriseNum";
	/**
	 * A distinct key from enterpriseNum, so the current and last-provisioned enterprise numbers
	 * are stored and read independently.
	 */
	public static String RA_S_CC_LINE1_LASTPROVISIONED_ENTERPRISENUMBER = "lastProvEnterpriseNum";
	public static String RA_S_CC_LINE1_EVM_NUMBER = "vmAccessNumber";
	public static String RA_S_CC_LINE2_NUMBER = "Line1\\Number";
	public static String RA_S_CC_LINE3_NUMBER = "Line2\\Number";
	public static String RA_S_CC_LINE4_NUMBER = "Line3\\Number";
	public static String RA_I_DBG_ACCESS_CODE = "RADebugCode";
	public static String RA_S_GEOS_USERNAME	= "geosUserName";
	public static String RA_S_GEOS_PASSWORD	= "geosPassword";

	/* GUI resources */
	public static String RA_I_USE_NATIVE_DIALER = "useNativeDialer";
	/**
	 * The tunnelled and non-tunnelled SSID lists are two separate keys. Nothing in this class
	 * keeps an SSID out of both.
	 */
	public static String RA_I_COMM_NONTUNNELLEDSSIDS = "nonTunnelledSSIDs" ;
	public static String RA_I_COMM_TUNNELLEDSSIDS = "tunnelledSSIDs";
	/**
	 * NetworkType and the cell field's BearerNetworkType are different keys despite the shared
	 * suffix.
	 */
	public static String RA_I_NETWORK_TYPE = "NetworkType";

	/* Utilities */
	public static String RA_I_LOCAL_ECHO_CANCELLATION = "localEchoCancellation";

	// DO NOT CHANGE THE BELOW VALUE NAME "bootstrapAddress"
	public static String RA_S_BOOTSTRAPSERVER_ADDRESS = "bootstrapAddress";

	// DO NOT CHANGE THE BELOW VALUE NAME "serverAddress"
	public static String RA_S_CAS_SERVER = "serverAddress";
	/**
	 * Each CAS address and port key has a twin with Local appended: serverAddress becomes
	 * serverAddressLocal, casPort becomes casPortLocal and serverPort becomes serverPortLocal. The
	 * twins are separate literals, so renaming a base key leaves its twin unchanged.
	 */
	public static String RA_S_CAS_SERVER_LOCAL = "serverAddressLocal";
	public static String RA_S_CAS_SERVER_URL = "casHomeUrl";
	public static String RA_S_CAS_PORT = "casPort";
	public static String RA_S_CAS_PORT_LOCAL = "casPortLocal";
	/**
	 * The key is serverPort, not casPort, so the CAS port and this login port are two different
	 * entries.
	 */
	public static String RA_S_CAS_SMLOGIN_PORT = "serverPort";
	public static String RA_S_CAS_SMLOGIN_PORT_LOCAL = "serverPortLocal";
	public static String RA_S_CAS_DEFAULT_DOMAIN = "defaultDomainName";


	/**
	 * Resolves to Sip\AccessPtSelection with a single backslash at runtime.
	 */
	public static String RA_I_CC_SIP_ACCESSPT_SELECTION = "Sip\\AccessPtSelection";


	/* Termial Feature Privilege */
	public static String RA_I_RESTRICTED_UI_FEATURE = "racUiPrivilege";

	/* AVBU */
	public static String RA_S_CLOUDLINK_ACCOUNT_ID = "cloudlinkAccountId";
	public static String RA_S_CLOUDLINK_HOST = "cloudlinkHost";
	public static String RA_S_CLOUDLINK_USER_ID = "cloudlinkUserId";
	public static String RA_I_IS_CLIENT_SUPPORT_TMT = "isClientSupportTMT";

	/* OFFICE365 */
	public static String RA_I_IS_OUTLOOK_CALENDAR_SYNCED = "isOutlookCalendarSynced";
	public static String RA_S_GRAPH_SERVICE_ROOT = "graphServiceRoot";

	/**
	 * These three field names carry neither an RA_I_ nor an RA_S_ marker. The keys are still plain
	 * strings like the rest.
	 */
	public static String RA_START_PROVISIONING = "startProvisioning";
	public static String RA_START_TUNNEL_TESTING = "startTunnelTesting";
	public static String RA_SYMBIAN_INCALL_OPTIONS = "inCallOptions";

	public static String RA_I_APP_BUILD_TYPE      = "appBuildType";
	/**
	 * needRefreshCasTicket and refreshingTicket are independent keys, and no code here keeps their
	 * values consistent.
	 */
	public static String RA_NEED_REFRESH_CAS_TICKET      = "needRefreshCasTicket";
	public static String RA_REFRESHING_TICKET      = "refreshingTicket";
	public static String RA_KEEP_SCREEN_ON_INCALL = "keepScreenOnDuringCall";
	public static String RA_FORCE_SOAP_TUNNEL = "ForceSOAPTunnel";
	public static String RA_I_RECENTLY_PROVISIONED = "RecentlyProvisioned";

	/**
	 * Receive and transmit variants use separate keys (rxNsDisabled and txNsDisabled,
	 * rxAgcDisabled and txAgcDisabled), so each direction is read on its own.
	 */
	public static String RA_I_AUDIO_RX_NS_DISABLED = "rxNsDisabled";
	public static String RA_I_AUDIO_VAD_DISABLED = "vadDisabled";
	public static String RA_I_AUDIO_RX_AGC_DISABLED = "rxAgcDisabled";
	public static String RA_I_AUDIO_TX_AGC_DISABLED = "txAgcDisabled";
	public static String RA_I_AUDIO_TX_NS_DISABLED = "txNsDisabled";
	public static String RA_I_AUDIO_STEREO_DISABLED = "stereoDisabled";
	public static String RA_I_AUDIO_PARAMS_VERSION = "audioParamsVersion";
	public static String RA_I_AUDIO_SAMPLING_FREQ = "samplingFreq";
	public static String RA_I_AUDIO_ROUTE_BEFORE_START = "audioRouteBeforeStart";
	public static String RA_I_AUDIO_RESTART_ON_ROUTE = "audioRestartOnRoute";
	public static String RA_I_AUDIO_RESTART_ON_BT = "audioRestartOnBtConnect";
	public static String RA_I_AUDIO_SOFT_AEC_DISABLED = "softAecDisabled";
	public static String RA_I_AUDIO_NATIVE_AUDIO_DISABLED = "nativeAudioDisabled";
	public static String RA_I_AUDIO_VOIP_RESUME = "audioVoipResume";
	public static String RA_I_AUDIO_CELL_RESTORE = "audioCellRestore";
	/**
	 * audioStreamingSync, used by RA_S_AUDIO_STREAMING_SYNC, is a prefix of this key. Exact
	 * matching keeps the two apart, but a prefix-based lookup on audioStreamingSync would match
	 * both.
	 */
	public static String RA_I_AUDIO_STREAMING_SYNC_TIME = "audioStreamingSyncTime";

	public static String RA_S_CELL_ENABLE_PERSONAL_MODE = "enablePersonalMode";
	public static String RA_I_COMM_ALLOW_CELLULAR_DATA_ROAMING = "allowCellularDataRoaming";
	public static String RA_I_COMM_ALLOW_DATA_CONNECTION = "allowDataConnection";
	public static String RA_I_COMM_ALLOW_ROAMING_CELLDATA_CONNECTION = "allowRoamingCellDataConnection";
	public static String RA_I_COMM_ALLOW_WIFI_CONNECTION = "allowWIFIConnection";

	public static String RA_I_COMM_COMMMGR_POLL_INTERVAL = "commMgrPollInterval";

	public static String RA_I_COMM_ENABLE_AP_ROAMING = "EnableAPRoamingAlgorithm";
	/**
	 * Shares the exact key text enableCellularDataRoaming with RA_I_PE_ENABLE_CELL_DATA_ROAMING,
	 * so both fields address one entry in any store keyed by these strings.
	 */
	public static String RA_I_COMM_ENABLE_CELLULAR_DATA_ROAMING = "enableCellularDataRoaming";
	/**
	 * Shares the key enableCellularPacketData with RA_I_PE_ENABLE_CELL_PACKET_DATA. Writing
	 * through either field changes what the other reads.
	 */
	public static String RA_I_COMM_ENABLE_CELLULAR_PACKET_DATA = "enableCellularPacketData";
	/**
	 * enableCellularVoice here, enableCellVoice in RA_I_CC_SERV_ENABLE_CELLULARVOICE and
	 * enableRoamingCellularVoice in RA_I_CC_ENABLE_ROAMING_CELLULAR_VOICE are three distinct keys.
	 */
	public static String RA_I_COMM_ENABLE_CELLULAR_VOICE = "enableCellularVoice";
	public static String RA_I_COMM_ENABLE_CELLULAR_VOICE_ROAMING = "enableCellularVoiceRoaming";
	public static String RA_I_COMM_ENABLE_FP_EVALUATION = "enableFingerprintEvaluation";

	/**
	 * These keys differ from enableVoipOverCellData and enableVoipOverCellDataRoaming only by the
	 * trailing Gui, so each is a separate entry.
	 */
	public static String RA_I_COMM_ENABLE_GUI_VOIPOVERCELLDATA = "enableVoipOverCellDataGui";
	public static String RA_I_COMM_ENABLE_GUI_VOIPOVERCELLDATAROAMING = "enableVoipOverCellDataRoamingGui";
	/**
	 * EnableLocalRoamInRSSI differs from roamInRssi in both wording and letter case. Java string
	 * equality is case-sensitive, so RSSI and Rssi never match.
	 */
	public static String RA_I_COMM_ENABLE_LOCAL_ROAMIN_RSSI = "EnableLocalRoamInRSSI";

	public static String RA_I_COMM_ENABLE_LOCAL_ROAMOUT_RSSI = "EnableLocalRoamOutRSSI";


	public static String RA_I_COMM_ENABLE_MEASUREMENT_SCALING = "EnableMeasurementScaling";
	public static String RA_I_COMM_ENABLE_NEIGHBOR_SCANNING = "enableNeighborScanning";

	public static String RA_I_COMM_ENABLE_REMOTE_WIFI_DATA = "enableRemoteWifiData";
	public static String RA_I_COMM_ENABLE_SECURE_REMOTE_VOICE = "enableSecureRemoteVoice";
	public static String RA_I_COMM_ENABLE_VOICEOVER3G = "enableVoiceOver3G";
	/**
	 * enableVoiceOverWiFi, enableVoipOverLocalWifi and enableVoipOverWifi are three different keys
	 * despite their similar wording.
	 */
	public static String RA_I_COMM_ENABLE_VOICE_OVER_WIFI = "enableVoiceOverWiFi";
	/**
	 * The key text enableVoipOverCellData is identical to RA_I_CC_SERV_ENABLE_VOIPOVERCELLDATA's,
	 * so the two fields name the same entry.
	 */
	public static String RA_I_COMM_ENABLE_VOIPOVERCELLDATA = "enableVoipOverCellData";
	/**
	 * Identical key text to RA_I_CC_SERV_ENABLE_VOIPOVERCELLDATAROAMING, so the two fields name
	 * the same entry.
	 */
	public static String RA_I_COMM_ENABLE_VOIPOVERCELLDATAROAMING = "enableVoipOverCellDataRoaming";
	public static String RA_I_COMM_ENABLE_VOIP_SETTING = "enableVoIPSetting";
	public static String RA_I_COMM_EXTRA_SSID = "ExtraSSID";
	public static String RA_I_COMM_EXTRA_SSID_ENABLE = "ExtraSSIDEnable";
	public static String RA_I_COMM_FICTIONAL_COUNT = "FictionalCount";
	public static String RA_I_COMM_MAIN_LOOP_POLL_INTERVAL = "MainLoopPollInterval";
	public static String RA_I_COMM_MAX_PACKET_LOSS = "maxPacketLoss";
	public static String RA_I_COMM_MIN_VOICE_RSSI = "minVoiceRssi";
	public static String RA_I_COMM_MSE_SUPPORT = "enableMse";
	public static String RA_I_COMM_NETWORK_SELECTION_MODE = "networkSelectionMode";
	public static String RA_I_COMM_PERIODIC_LOCATION_QUERY_PERIOD = "locQueryInterval";
	public static String RA_I_COMM_PINGPONG_THRESHOLD = "PingPongThreshold";
	public static String RA_I_COMM_PREFERRED_SSIDLIST_WIFI = "PreferredSSIDListWiFi";
	public static String RA_I_COMM_RAST_DTLS_KEEP_ALIVE_INTERVAL = "dtlsKeepAliveInterval";
	/**
	 * dtlsMtu, rastIpMtu and tlsMtu are three separate MTU keys. Only the IP one carries the rast
	 * prefix in its text.
	 */
	public static String RA_I_COMM_RAST_DTLS_MTU = "dtlsMtu";
	public static String RA_I_COMM_RAST_DTLS_SESSION_TIMEOUT = "dtlsSessionTimeout";
	public static String RA_I_COMM_RAST_ENABLE_TCP = "enableTcp";
	public static String RA_I_COMM_RAST_ENABLE_UDP = "enableUdp";
	public static String RA_I_COMM_RAST_IP_MTU = "rastIpMtu";
	/**
	 * The keys here are the bare tcpPort and udpPort, distinct from racTcpPort and rasTcpPort.
	 * Check for an existing key with the same text before adding a new short key.
	 */
	public static String RA_I_COMM_RAST_TCP_PORT = "tcpPort";
	public static String RA_I_COMM_RAST_TLS_MTU = "tlsMtu";
	public static String RA_I_COMM_RAST_TLS_SESSION_TIMEOUT = "tlsSessionTimeout";
	public static String RA_I_COMM_RAST_TUNNEL_TIMEOUT = "tunnelTimeout";
	public static String RA_I_COMM_RAST_UDP_PORT = "udpPort";
	public static String RA_I_COMM_ROAMIN_RSSI = "roamInRssi";
	public static String RA_I_COMM_ROAMOUT_RSSI = "roamOutRssi";
	public static String RA_I_COMM_SAVED_LOCATION_DATA = "SavedLocationData";
	public static String RA_I_COMM_SERV_ENABLE_VIDEO_CALL = "enableVideoCall";
	public static String RA_I_COMM_SERV_ENABLE_VOIPOVERWIFI = "enableVoipOverLocalWifi";
	public static String RA_I_COMM_SYMBIAN_POWER_SAVE_MODE = "powersaveMode";
	public static String RA_I_COMM_SYMBIAN_PREFERRED_IAP_LIST_CELLDATA = "SymbianPreferredIapListCellData";
	public static String RA_I_COMM_SYMBIAN_PREFERRED_IAP_LIST_WIFI = "SymbianPreferredIapListWiFi";
	public static String RA_I_COMM_TUNNEL_PROTOCOL_MODE = "tunnelProtocolMode";
	/**
	 * The key text is enableVideoThumnail exactly. Comparison is character for character, so any
	 * other spelling reads a different entry.
	 */
	public static String RA_I_COMM_VIDEO_THUMBNAIL_ENABLED = "enableVideoThumnail";
	/**
	 * The key is handoutWaitingTimer. The cellular counterpart RA_I_COMM_CELLULARROAM_HYSTERISIS
	 * uses handinWaitingTimer.
	 */
	public static String RA_I_COMM_WIFIROAM_HYSTERISIS = "handoutWaitingTimer";

	public static String RA_I_COMM_WIFISCAN_POLL_COUNT = "wifiScanPollCount";
	public static String RA_I_COMM_WIFI_ADAPTER_NAME = "WiFiAdapterName";
	/**
	 * The three CommMgr field names end in POLL_CNT while their keys end in PollInterval, so match
	 * stored data by the key text.
	 */
	public static String RA_I_COMM_WIFI_CONNECT_IDLE_POLL_CNT = "CommMgrNoCallNoConnPollInterval";

	public static String RA_I_COMM_WIFI_LASTTUNNELLED = "isWiFiLastTunnelled";
	public static String RA_I_COMM_WIFI_RECONNECT_CALL_ACTIVE_POLL_CNT = "CommMgrCallUpNoConnPollInterval";
	public static String RA_I_COMM_WIFI_RECONNECT_IDLE_POLL_CNT = "CommMgrNoCallNoConnReconnectPollInterval";
	public static String RA_I_CC_SERV_ENABLE_CELLULARVOICE = "enableCellVoice";
	public static String RA_I_CC_SERV_ENABLE_ROAMING_CELLULAR_VOICE = "enableCellVoiceRoaming";
	/**
	 * The server-side video keys have client-prefixed counterparts in the video fields further
	 * down. For example, enableVideoOverCellData pairs with clientEnableVideoOverCellData, and the
	 * two are separate entries.
	 */
	public static String RA_I_CC_SERV_ENABLE_VIDEO_CELLDATA = "enableVideoOverCellData";
	public static String RA_I_CC_SERV_ENABLE_VIDEO_CELLDATAROAMING = "enableVideoOverCellDataRoaming";
	public static String RA_I_CC_SERV_ENABLE_VIDEO_WIFI = "enableVideoOverWifi";
	public static String RA_I_CC_SERV_ENABLE_VOIPOVERCELLDATA = "enableVoipOverCellData";
	public static String RA_I_CC_SERV_ENABLE_VOIPOVERCELLDATAROAMING = "enableVoipOverCellDataRoaming";
	public static String RA_I_CC_SERV_ENABLE_VOIPWIFI = "enableVoipOverWifi";
	public static String RA_I_DBG_LOGGING = "EnableLogging";
	public static String RA_I_DBG_LOGGING_GRPS = "LogGroups";
	public static String RA_I_DBG_LOGGING_LEVELS = "RALogLevels";
	public static String RA_I_DBG_LOGGING_SIP = "EnableSiplog";
	public static String RA_I_DBG_LOGGING_VIDYO = "EnableVidyoLog";
	public static String RA_I_DBG_LOGGING_WEBRTC = "EnableWebRTClog";
	public static String RA_I_DBG_REDIRECT_LOGS_TO_LOGCAT = "EnableRedirectLogsToLogCat";
	/**
	 * The key text begins with Show although the field name begins with DONT_SHOW. Search stored
	 * data for ShowCellularVoiceRoamingWarning, not for the field name.
	 */
	public static String RA_I_DONT_SHOW_CELLULAR_VOICE_ROAMING_WARNING = "ShowCellularVoiceRoamingWarning";
	public static String RA_I_DONT_SHOW_CELLULAR_VOICE_WARNING = "ShowCellularVoiceWarning";
	public static String RA_I_DONT_SHOW_REG_STATUS = "ShowRegistrationStatus";

	/**
	 * As with the other DONT_SHOW fields, these keys are spelled Show..., so the key text and
	 * field name read differently.
	 */
	public static String RA_I_DONT_SHOW_VOIP_CELLDATAROAMING_WARNING = "ShowVoipOverCelldataRoamingWarning";
	public static String RA_I_DONT_SHOW_VOIP_CELLDATA_WARNING = "ShowVoipOverCelldataWarning";
	public static String RA_I_AUTH_DIRECTORY = "authDirectory";
	public static String RA_I_SEARCH_DIRECTORY = "searchDirectory";
	public static String RA_I_WIFI_SLEEP_POLICY_NOTIFICATION_SHOWN = "WSPNotificationShown";

	public static String RA_S_ABCSERVER_ADDRESS = "abcAddress";
	public static String RA_S_AUDIO_BLUETOOTH_HEADSET = "audioBluetoothHeadsetSupport";
	public static String RA_S_AUDIO_STREAMING_SYNC = "audioStreamingSync";
	public static String RA_S_BELNEZA_EXTERNAL_VM = "belnezaExternalVM";

	//configuration manager
	public static String RA_I_PHC_CONFIG = "RAPhCanvasConfig";
	public static String RA_I_PHC_ENABLED = "RAEnabled";
	/**
	 * The key is stored as ConnetionType, character for character. A key spelled any other way is
	 * a different entry.
	 */
	public static String RA_I_PHC_CONNECTION_TYPE = "ConnetionType";
	/**
	 * CallID and CallState are short generic keys, distinct from CallType and LastCallType.
	 */
	public static String RA_I_PHC_ACTIVE_CALL_ID = "CallID";
	public static String RA_I_PHC_ACTIVE_CALL_STATE = "CallState";

	public static String RA_I_PHC_INCALL_STATE = "InCallState";
	public static String RA_I_PHC_CONFERENCE_STATE = "ConferenceState";

	public static String RA_I_PHC_LAST_CALL_TYPE = "LastCallType";
	public static String RA_I_PHC_MWI = "MWI";

	// DO NOT CHANGE THE BELOW VALUE
	public static String RA_I_PHC_NUMBER_OF_ACTIVE_CALLS = "NumberOfCalls";
	/**
	 * CallType and LastCallType are separate entries, and neither is derived from the other here.
	 */
	public static String RA_I_PHC_ACTIVE_CALL_TYPE = "CallType";

	public static String RA_AUTO_START_ON_REBOOT = "autoStartOnReboot";
	public static String RA_CLIENT_ENABLED = "clientEnabled";
	public static String RA_I_PHC_SIP_REG_STATUS = "SipRegStatus";

	/**
	 * mseDomain and the key enableMse are independent, and this class does not link them.
	 */
	public static String RA_S_COMM_MSE_DOMAIN = "mseDomain";

	public static String RA_I_IS_CLIENT_UPGRADED_TO_CLOUDLINK = "isClientUpgradedToCloudLink";
	public static String RA_I_RAD_LOG_LOCATION = "RADLogLocation";

	/**
	 * The CAS credential keys differ only by suffix (CASUserpasswdSave, CASUsername,
	 * CASUserpasswd). Like the other credential fields, these hold key names only.
	 */
	public static String RA_S_CAS_USRER_PASSWORD_SAVE= "CASUserpasswdSave";
	public static String RA_S_CAS_USR_NAME= "CASUsername";
	public static String RA_S_CAS_USR_PASSWD = "CASUserpasswd";
	public static String RA_S_CAS_IS_CHM_ENABLE = "isCHMEnable";
	public static String RA_S_CAS_IS_ALLOW_EA = "isAllowEA";
	public static String RA_S_CLIENT_USR_PASSWD = "clientPassword";

	/**
	 * The presence credential keys pair with UserPasswordSavePresence in
	 * RA_I_PE_USRER_PASSWORD_SAVE.
	 */
	public static String RA_S_PE_USRER_NAME= "UserNamePresence";
	public static String RA_S_PE_USRER_PASSWORD = "UserPasswordPresence";

	public static String RA_S_PRIVATE_MODE = "PrivateMode";
	public static String RA_I_IS_SUPPORT_CLOUDLINK = "isSupportCloudlink";

	//Android Push Support
	public static String RA_I_IM_NOTIFICATION_ENABLED = "RAIMNotificationsEnabled";
	public static String RA_I_IM_HISTORY = "RAIMHistory";
	public static String RA_I_IM_SHOW_PREVIEW = "imShowPreview";

	//Android Runtime Mode Support
	public static String RA_S_RAMP_USR_ID = "userId";
	public static String RA_S_RAMP_USR_NAME = "fullname";
	public static String RA_S_RAMP_USR_PASSWD = "password";
	public static String RA_S_RAMP_CAS_USR_PASSWD = "rampCASpassword";
	public static String RA_S_RAMP_CMN_USRURI = "userPortalUri";
	public static String RA_S_RAMP_CMN_IMGVERSION = "imageVersion";
	public static String RA_S_RAMP_CMN_CFGVERSION = "configVersion";
	public static String RA_I_RAMP_DEV_PRIMARY = "primaryDevice";
	public static String RA_I_RAMP_DEV_COMM_ENABLED_DEVICE = "communicatorEnabledDevice";
	public static String RA_S_RAMP_DEV_ID = "deviceId";
	public static String RA_S_RAMP_DEV_MODEL = "deviceModelName";
	public static String RA_S_RAMP_DEV_IMEI = "imei";
	public static String RA_S_RAMP_DEV_IMSI = "imsi";
	public static String RA_S_RAMP_DEV_MAC = "mac";
	public static String RA_S_RAMP_DEV_LABEL = "provisionedName";
	public static String RA_S_RAMP_DEV_CELLNUM = "cellNum";
	public static String RA_S_RAMP_CELL_OPERATOR = "cellOperator";

	//Cell Call Support
	public static String RA_S_CELL_ENTERPRISE_PATTERN = "enterprisePattern";
	public static String RA_S_CELL_INCOMING_VIA_ENTERPRISE = "directViaEnterprise";
	public static String RA_S_CELL_COUNTRY_CODE = "countryCode";
	public static String RA_S_CELL_OUTGOING_FROM_CELL = "outgoingFromCell";
	public static String RA_S_CELL_DIRECT_PATTERN = "cellDirectPattern";
	public static String RA_S_CELL_SHORT_NUMBER_VIA_ENTERPRISE = "shortNumberViaEnterprise";
	/**
	 * A plain string key like the rest. This class holds no digit count itself.
	 */
	public static String RA_S_CELL_NUM_SHORT_NUMBER_DIGITS = "numShortNumberDigits";
	public static String RA_S_CELL_NEAR_ENTERPRISE_VIA_ENTERPRISE = "nearEnterpriseViaEnterprise";
	public static String RA_S_CELL_INCOMING_TO_CELL_VIA_ENTERPRISE = "incomingToCellViaEnterprise";
	public static String RA_S_CELL_CALLFW_ON_BUSY = "routeIncomingCellCallViaEnterprise";
	public static String RA_S_CELL_ENTERPRISE_FULL_PATTERN = "enterpriseFullPattern";
	public static String RA_S_CELL_ALLOW_USER_OVERRIDE = "allowUserOverride";
	public static String RA_S_CELL_EMERGENCY_PATTERN = "emergencyPattern";
	public static String RA_S_CELL_ENHANCED_EMERGENCY_PATTERN = "enhancedEmergencyPattern";
	public static String RA_S_CELL_INTL_PREFIX = "intlPrefix";
	public static String RA_S_CELL_INTL_NUMBER_VIA_ENTERPRISE = "intlNumberViaEnterprise";
	public static String RA_S_CELL_NAT_NUM_CODE = "nationalNumberCode";
	public static String RA_S_CELL_LOCAL_COUNTRY_CODE = "localCountryCode";
	/**
	 * belnezaExtEnabled, belnezaExtEnabledLocal and belnezaExtOnly are three separate keys.
	 */
	public static String RA_S_BELNEZA_ENABLED = "belnezaExtEnabled";
	public static String RA_S_MAILBOX_NUMBER = "UserMailBoxNumber";

	public static String RA_S_SIP_DND_DISABLED_TIME= "DnDDisabledTime";

	/**
	 * The field name says DONT_SHOW while the key is rvShowSuccessfulNotification, so match by key
	 * text.
	 */
	public static String RA_I_RV_DONT_SHOW_SUCCESSFULL_NOTIFICATION = "rvShowSuccessfulNotification";

	public static String RA_I_CALENDAR_CONF_DIALER     = "calendarConfDialer";
	public static String RA_I_CALENDAR_CONF_REMINDER = "calendarConfReminder";
	public static String RA_I_CALENDAR_CONF_REMINDER_SUPPORT = "calendarConfReminderSupport";

	public static String RA_S_RASERVER_DOMAINNAME= "RAServerDomainName";
	
	/**
	 * These keys form two address and FQDN pairs, rasAddress with rasFqdn and
	 * rasRemoteAccessAddress with rasRemoteAccessFqdn, each stored separately.
	 */
	public static String RA_S_RASERVER_ADDRESS = "rasAddress";
	public static String RA_S_RASERVER_ADDRESS_FQDN = "rasFqdn";
	public static String RA_S_RASERVER_REMOTE_ADDRESS = "rasRemoteAccessAddress";
	public static String RA_S_RASERVER_REMOTE_ADDRESS_FQDN = "rasRemoteAccessFqdn";
	public static String RA_S_RASERVER_IS_MT_SYSTEM = "rasServerIsMTSystem";
	
	public static String RA_I_DELAY_APP_UPDATE = "delayAppUpdate";
	
	public static String RA_I_CLOUDLINK_PHONE_SMS_ENABLED = "cloudlinkPhoneSmsEnabled";
	
	public static String RA_I_INCALL_ECMODE = "InCallEC";
	
	public static String RA_S_BELNEZA_ENABLED_LOCAL = "belnezaExtEnabledLocal";
	
	public static String RA_S_SUPPORT_PHONE_NUMBER = "supportPhoneNumber";
	public static String RA_S_SUPPORT_EMAIL_ADDRESS = "supportEmailAddress";
	
	public static String RA_I_CELLULAR_DATA_CONN_USAGE = "EnableCellularDataConnection";

	public static String RA_I_SYMBIAN_CALLLOG_ENABLE = "EnableCallLog";
	public static String RA_I_SYMBIAN_CALLLOG_MAX_SIZE = "CallLogMaxSize";
	public static String RA_I_SYMBIAN_CALLLOG_MAX_SIZE_CHANGED = "CallLogMaxSizeChanged";
	
	/*User Entered address while configuring the standalone application*/
	
	public static String RA_S_USER_ENTERED_ADDRESS = "userEnteredAddress";
	
	public static String RA_S_SECTIONS_ORDER = "sectionsOrder";
	
	public static String RA_I_PE_ENABLED = "RAPeEnabled";
	public static String RA_I_PE_AUTO_ACCEPT_WATCHERINFO = "autoAcceptWatcherInfo";
	public static String RA_I_PE_AUTOADD = "autoAddBuddys";
	/**
	 * The key is the bare word mode, so any other setting given the key text mode would address
	 * the same entry.
	 */
	public static String RA_I_PE_PRESENCE_LICENSED = "mode";
	public static String RA_I_PE_ENABLE_USRE_PRESENCE = "enableUserPresence";
	public static String RA_I_PE_ENABLE_REMOTE_WIFI = "enableRemoteWifi";
	/**
	 * The key text matches RA_I_COMM_ENABLE_CELLULAR_PACKET_DATA, and the next field's key matches
	 * RA_I_COMM_ENABLE_CELLULAR_DATA_ROAMING.
	 */
	public static String RA_I_PE_ENABLE_CELL_PACKET_DATA = "enableCellularPacketData";
	public static String RA_I_PE_ENABLE_CELL_DATA_ROAMING = "enableCellularDataRoaming";
	public static String RA_I_PE_LOCATION_ENABLED = "showlocation";
	public static String RA_I_PE_STATUS_ENABLED = "showStatus";
	public static String RA_I_PE_NOTE_ENABLED = "showNote";
	public static String RA_I_PE_EXPOSE_LOCATION = "exposeLocation";
	/**
	 * The key is kept exactly as autoAcceptAceesLevel, because lookups compare every character.
	 */
	public static String RA_I_PE_AUTO_ACCEPT_LEVEL = "autoAcceptAceesLevel";
	public static String RA_I_PE_USRER_PASSWORD_SAVE = "UserPasswordSavePresence";
	public static String RA_S_PE_NOTE = "RAPeNote";
	
	public static String RA_S_USER_PARTNER_LABEL = "userPartnerLabel";
	public static String RA_S_USER_PARTNER_LABEL_ID = "userPartnerLabelId";
	
	// configParams to store the status of Android Push/P2P push .
	public static String RA_I_ANDROID_PUSH_RUNNING = "androidPushRunning";
	public static String RA_VOIP_PUSH_RUNNING = "voipPushRunning";
	
	public static String RA_APP_DEADMAN_REBOOT = "DeadManReboot";
	public static String RA_APP_FORCE_REBOOT = "ForcedReboot";
	public static String RA_S_BELNEZA_EXT_ONLY = "belnezaExtOnly";
	public static String RA_APP_FIRST_RUN = "AppFirstRun";
	public static String RA_APP_INCONFERENCE = "InConference";
	
	//Symbian specific keys
	public static String RA_APP_DIALER_STATE = "DialerState";
	public static String RA_APP_CONTACTS_INITIALIZED = "ContactsInitialized";
	public static String RA_APP_PROVISIONED = "AppProvisioned";
	public static String RA_APP_HOMELOCATION = "HomeLocation";

	//Startup
	public static String RA_APP_STANDALONE_INSTALL   = "StandAloneInstall";
	public static String RA_APP_AUTOSTART = "AutoStartStatus";

	public static String RA_APP_DISCLAIMER_SHOWN   = "DisclaimerShown";
	
	public static String RA_I_COMM_CELLULARROAM_HYSTERISIS =  "handinWaitingTimer";
	
	public static String RA_APP_VOLUME_LEVEL = "AppVolumeLevel";

	/**
	 * TransferToDeskOption is a different key from Sip\TransferToDesk in
	 * RA_I_CC_SIP_TRANSFER_TO_DESK.
	 */
	public static String RA_APP_TRANSFERTODESK_OPTION = "TransferToDeskOption";
	public static String RA_APP_TRANSFER_OPTIONS_TWO_CALLS = "TransferOption";

	public static String RA_I_CC_SIP_SESSION_EXPIRES = "sessionExpires";
	
	//DND CHANGES
	public static String RA_I_CC_SIP_DND = "isDndActive";
	/**
	 * DnDEnabledMode, isDndActive and DnDDisabledTime are three separate keys, with mixed letter
	 * case that must be kept as is.
	 */
	public static String RA_I_CC_SIP_DND_ENABLED_MODE = "DnDEnabledMode";
	
	//IPTEC
	public static String RA_I_CC_MULTIPLECALLS_SUPPORTED = "isMultipleCallsSupported";
	public static String RA_I_CC_CONF_SUPPORTED = "isConferenceSupported";
	public static String RA_I_CC_XFER_NUM_SUPPORTED = "isXferToNumberSupported";
	public static String RA_I_CC_XFER_DESK_SUPPORTED = "isXferToDeskSupported";
	public static String RA_I_CC_XFER_2ndCALL_SUPPORTED = "isXfer2ndCallSupported";
	public static String RA_I_CC_CALL_FWD_SUPPORTED = "isCallFwdSupported";
	public static String RA_I_CC_CALL_HOLD_SUPPORTED = "isCallHoldSupported";
	public static String RA_I_CC_CALL_SWAP_SUPPORTED = "isSwapSupported";
	public static String RA_I_CC_DND_SUPPORTED = "isDndSupported";
	public static String RA_I_CC_EXPOSE_DIRNUM = "exposeDirectoryNum";
	
	
	public static String RA_I_CC_MWISTATUS = "MWIStatus";
	public static String RA_I_CC_ROAMMODE = "RoamMode";
	public static String RA_I_CC_NUMLINES = "NumLines";
	public static String RA_I_CC_AUTO_HANDOUT = "autoHandout";
	public static String RA_I_CC_BLOCKSRV_NOCELL = "blockRemoteVoipIfNoCellCoverage";
	public static String RA_I_CC_CALLFORWARD_NUMBER = "callForwardNumber";
	public static String RA_I_CC_ENABLE_ROAMING_CELLULAR_VOICE = "enableRoamingCellularVoice";
	public static String RA_I_CC_ENABLE_SIP_EMERGENCY = "allowEmergencyCallOverVoip";
	public static String RA_I_CC_FORWARDDIAL_CELLCONF = "waitForDtmfForwardDial";
	public static String RA_I_CC_FORWARDDIAL_NOTIFY = "enableForwardDialNotify";
	public static String RA_I_CC_FORWARDDIAL_NOTIFY_REQUEST_TIMER = "forwardDialNotifyRequestTimer";
	public static String RA_S_CC_MCCACCESSPARAMETERLIST = "mccAccessParameterList";
	public static String RA_S_CC_PBXTYPE = "pbxType";
	public static String RA_S_CC_ROUTE_PERSONAL_ON_WIFI = "routePersonalContactsOnWifiWhenRoaming";
	public static String RA_I_CC_VE_NRSTATUS = "nrStatus";
	public static String RA_I_CC_VE_NRPOLICY = "nrPolicy";
	public static String RA_I_CC_VE_LOCATION_CODECTYPE = "locationCodecType";
	public static String RA_I_CC_VE_LOCATION_CODECLIST = "locationCodecList";
	public static String RA_I_CC_VE_LOCATION_PKTDURATION = "locationPktDuration";
	/**
	 * enableAgc and enableVad are distinct from the audio keys rxAgcDisabled, txAgcDisabled and
	 * vadDisabled.
	 */
	public static String RA_I_CC_VE_AGCSTATUS = "enableAgc";
	public static String RA_I_CC_VE_DTMFTYPE = "dtmfTxMethod";
	public static String RA_I_CC_VE_ECSTATUS = "ecStatus";
	public static String RA_I_CC_VE_ECTYPE = "ecLevel";
	public static String RA_I_CC_VE_PACKETSIZEMS = "codecFrameSize";
	public static String RA_I_CC_VE_PREF_CODEC = "preferredCodec";
	public static String RA_I_CC_VE_TOSFIELD = "qosTosValue";
	public static String RA_I_CC_VE_VADSTATUS = "enableVad";
	
	public static String RA_I_CC_CELL_CELLVMSTATUS = "isCellVmiSupported";
	public static String RA_I_CC_CELL_CELLCONFSTATUS = "isCellAnsConfEnforced";
	public static String RA_I_CC_CELL_DTMFAUTHSTATUS = "isDtmfPinAuthOptional";
	/**
	 * BearerNetworkType is distinct from NetworkType in RA_I_NETWORK_TYPE.
	 */
	public static String RA_I_CC_CELL_NETWORK_TYPE = "BearerNetworkType";
	public static String RA_I_CC_CELL_DTMFFEC = "dtmfFec";
	public static String RA_I_CC_CELL_DTMF_TO = "dtmfAccessCallTimer";
	public static String RA_I_CC_CELL_DTMF_ANSTIMER = "dtmfAnswerCallTimer";
	public static String RA_I_CC_CELL_CELLID_ENCODING = "cellClidEncodeOption";
	public static String RA_S_CC_CELL_DEFAULTMCC = "mcc";
	public static String RA_S_CC_CELL_ACCESSNUMBER = "cellAccessNumber";
	public static String RA_S_CC_CELL_ANONYMOUS_CLID = "anonymousClidNumber";
	public static String RA_S_CC_CELL_HANDOVERNUMBER = "handoutNumber";
	public static String RA_S_CC_CELL_PREFIXNUMBER = "cellClidPrefix";
	public static String RA_S_CC_CELL_REVERSEACCESSNUMBER = "reverseAccessNumber";
	public static String RA_I_CC_CELL_HO_CONNECTINGTO = "handoutConnectTimer";
	public static String RA_I_CC_CELL_HO_WAITFORDISCONNECTTO = "handinDisconnectTimer";
	/**
	 * enableReverseDial and enableReverseDialClient differ only by the Client suffix and are
	 * separate entries.
	 */
	public static String RA_I_CC_REVERSEDIAL_ADMIN = "enableReverseDial";
	public static String RA_I_CC_REVERSEDIAL_CLIENT 		= "enableReverseDialClient";
	public static String RA_I_CC_REVERSEDIAL_MATCHCALLERID = "enforceReverseCallerId";
    public static String RA_I_CC_REVERSEDIAL_ABORT  		= "reverseDialAbortTimer";
    public static String RA_I_CC_REVERSEDIAL_NOTIFY_DISCONNECT = "reverseNotifyCallDisconnectTimer";
    /**
     * Holds the key name pin, not a PIN value.
     */
    public static String RA_S_CC_CELL_USR_PIN = "pin";

    //VIDYO VARIABLES
    public static String RA_I_CC_CLIENT_ENABLE_VIDEO_WIFI = "clientEnableVideoOverWifi";
    public static String RA_I_CC_CLIENT_ENABLE_VIDEO_CELLDATAROAMING = "clientEnableVideoOverCellDataRoaming";
    /**
     * clientEnableVideoCall is separate from enableVideoCall in RA_I_COMM_SERV_ENABLE_VIDEO_CALL.
     */
    public static String RA_I_COMM_CLIENT_ENABLE_VIDEO_CALL = "clientEnableVideoCall";
    public static String RA_I_CC_CLIENT_ENABLE_VIDEO_CELLDATA = "clientEnableVideoOverCellData";
}
