/*
 * Tracks whether Wi-Fi or cellular data is usable, reports the current local address to native
 * code, and decides when the native poll timer should be reset after a network change. Two
 * ConnectivityManager callbacks keep the mWiFiConnected and mCellDataConnected flags and a Wi-Fi
 * loss timestamp. That timestamp opens a short hysteresis window in which a lost Wi-Fi still
 * counts as connected. Each callback then runs pollIfNeeded, which picks a delay and calls
 * resetPollTimer. Native code calls onConnectionChange and onCertNeedConfirm, which fan out to the
 * registered listeners; the preferred Wi-Fi list is stored in configuration as comma-separated
 * network ids, where a "-1," prefix means any network. initialize must run first, because it
 * builds the configuration list that the id getters read and, when makeCalls is true, registers
 * the receivers that unregisterReceivers later removes.
 */
package com.belneza.connect.jni.commmgr;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.belneza.connect.RADialerApp;
import com.belneza.connect.RADialerUIEngine;
import com.belneza.connect.RegisterService;
import com.belneza.connect.jni.ax.AxLog;
import com.belneza.connect.jni.callcontrol.CcApi;
import com.belneza.connect.jni.configmgr.configMgr;
import com.belneza.connect.jni.configmgr.configParams;
import com.belneza.connect.jni.rastunnel.RASTunnel;
import com.belneza.connect.manager.AppPermissionManager;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.nio.channels.DatagramChannel;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/**
 * Holds per-instance network state; the flags and loss time are written from the network callbacks
 * and read by the check methods and pollIfNeeded.
 */
public class ComManager
{
	/**
	 * System broadcast action names that registerCellActionReceiver subscribes to; onReceive
	 * matches them by string equality and only logs their extras.
	 */
	private static final String	ACTION_ANY_DATA_CONNECTION_STATE_CHANGED	= "android.intent.action.ANY_DATA_STATE";
	private static final String	ACTION_RADIO_TECHNOLOGY_CHANGED				= "android.intent.action.RADIO_TECHNOLOGY";
	private static final String	ACTION_SIGNAL_STRENGTH_CHANGED				= "android.intent.action.SIG_STR";
	private static final String	ACTION_SERVICE_STATE_CHANGED				= "android.intent.action.SERVICE_STATE";
	private static final String	ACTION_DATA_CONNECTION_FAILED				= "android.intent.action.DATA_CONNECTION_FAILED";

	/**
	 * Values returned by getConnectedNetworkType; when both flags are set, Wi-Fi wins.
	 */
	public static final int CONNECTION_TYPE_NONE = -1;
	public static final int CONNECTION_TYPE_WIFI = 0;
	public static final int CONNECTION_TYPE_CELL_DATA = 1;

	/**
	 * Adapter codes accepted by checkConnectionInfo; any code other than WIFI_ADAPTER and
	 * CELLULAR_VOICE_ADAPTER, NULL_ADAPTER included, is logged as an error and yields false.
	 */
	public static final int WIFI_ADAPTER = 0;
	public static final int CELLULAR_VOICE_ADAPTER = 2;
	public static final int NULL_ADAPTER = 3;

	/**
	 * Registration codes passed as the connectivity argument of setCellTowerInfo; getCellTowerInfo
	 * picks between eCellNotRegistered, eCellRegisteredOnHomeNetwork and eCellRegisteredRoaming.
	 */
	public static final int eCellNotRegistered = 0;
	public static final int eCellNotRegisteredEmergencyOnly = 1;
	public static final int eCellRegisteredBusy = 2;
	public static final int eCellRegisteredOnHomeNetwork = 3;
	public static final int eCellRegisteredRoaming = 4;

	/**
	 * Default Wi-Fi loss window in milliseconds, restored on every Wi-Fi onAvailable.
	 */
	private static final int DEFAULT_WIFI_LOSS_HYSTERESIS = 5000;

	private WifiManager mWifiManager;
	private ConnectivityManager mConnManager = null;
	private TelephonyManager mTelephonyManager = null;
	private Context mCtx;
	private ArrayList<ConnectionStausListener> mConnectionStatusListener;
	private boolean mInitiated = false;

	/**
	 * Current loss window; onLost zeroes it when the Wi-Fi radio is switched off, and pollIfNeeded
	 * adds it to its disconnect delay.
	 */
	private int mWiFiLossHysteresis = DEFAULT_WIFI_LOSS_HYSTERESIS;
	/**
	 * elapsedRealtime of the last transition from connected to lost Wi-Fi; 0 means no loss has
	 * been recorded since the last Wi-Fi connect.
	 */
	private long mWiFiLossTime = 0;

	private boolean mWiFiConnected = false;
	private boolean mCellDataConnected = false;

	/**
	 * Set when a background disconnect led to a poll reset and cleared by resetPollHistory;
	 * pollIfNeeded reads it to log that a poll already happened.
	 */
	private boolean mPolledWhenDisconnectInBackground = false;

	/**
	 * True while the stored preferred list carries the "-1," any-network prefix.
	 */
	private boolean mIsAnyNetwork = false;

	/**
	 * One entry per configured Wi-Fi network, rebuilt from scratch by
	 * initializeConnectionConfigurations; null until that has run once.
	 */
	private ArrayList<ConnectionConfiguration> mConnectionConfigurations;

	/**
	 * Logs Wi-Fi state and RSSI broadcasts; the connection flags are driven by wifiChangeReceiver,
	 * not by this receiver.
	 */
	private final BroadcastReceiver wifiActionReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
				// Missing extras default to -1, which WifiState_str prints as "(unrecognized)".
				int newState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, -1);
				int prevState = intent.getIntExtra(WifiManager.EXTRA_PREVIOUS_WIFI_STATE, -1);
				AxLog.i(2, "ComManager.wifiActionReceiver.onReceive(): WiFi state changed. newState=%s(%d) prevState=%s(%d) ip=%s\n",
						WifiState_str(newState), newState, WifiState_str(prevState), prevState, getConnectedIpAddress());
			} else if (action.equals(WifiManager.RSSI_CHANGED_ACTION)) {
				int newRssiDbm = intent.getIntExtra(WifiManager.EXTRA_NEW_RSSI, -1);
				AxLog.d(2, "ComManager.wifiActionReceiver.onReceive(): action='%s' newRSSI=%d \n", action, newRssiDbm);
			} else {
				AxLog.d(2, "ComManager.wifiActionReceiver.onReceive(): action='%s'\n", action);
			}
		}
	};

	/**
	 * Logs telephony broadcasts only; none of its branches changes any field or triggers a poll.
	 */
	private final BroadcastReceiver cellActionReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (action.equals(Intent.ACTION_AIRPLANE_MODE_CHANGED)) {
				boolean airplaneModeOn = intent.getBooleanExtra("state", false);
				AxLog.i(2, "ComManager.cellActionReceiver.onReceive(): Airplane mode changed. state=%s\n", airplaneModeOn ? "TRUE" : "FALSE");
			}

			else if (action.equals(ACTION_SERVICE_STATE_CHANGED)) {
				// Bundle getters return 0, false or null for absent keys, so missing extras show
				// up as those values in the log line.
				Bundle bundle = intent.getExtras();
				int state = bundle.getInt("state");
				boolean roaming = bundle.getBoolean("roaming");
				String opLong = bundle.getString("operator-alpha-long");
				String opShort = bundle.getString("operator-alpha-short");
				String opNumeric = bundle.getString("operator-numeric");
				boolean manual = bundle.getBoolean("manual");

				AxLog.i(2,
						"ComManager.cellActionReceiver.onReceive(): Service state change. state=%s(%d) roaming=%s opLong='%s' opShort='%s' opNum='%s' manual=%s\n",
						ServiceState_str(state), state, roaming ? "TRUE" : "FALSE", opLong, opShort, opNumeric, manual ? "TRUE" : "FALSE");
			}

			else if (action.equals(ACTION_RADIO_TECHNOLOGY_CHANGED)) {
				String phoneType = intent.getStringExtra("phoneName");

				AxLog.i(2, "ComManager.cellActionReceiver.onReceive(): Radio change. name='%s'\n", phoneType);
			}

			else if (action.equals(ACTION_SIGNAL_STRENGTH_CHANGED)) {
				String phoneName = intent.getStringExtra("phoneName");
				// The asu value defaults to 0 when the extra is absent.
				int strength = intent.getIntExtra("asu", 0);

				AxLog.i(2, "ComManager.cellActionReceiver.onReceive(): Signal strength change. name='%s' asu=%d \n", phoneName, strength);
			}

			else if (action.equals(ACTION_ANY_DATA_CONNECTION_STATE_CHANGED)) {
				String apnName = intent.getStringExtra("apn");
				String apnType = intent.getStringExtra("apnType");
				String state = intent.getStringExtra("state");
				String reason = intent.getStringExtra("reason");
				boolean networkUnavailable = intent.getBooleanExtra("networkUnvailable", false);

				AxLog.i(2,
						"ComManager.cellActionReceiver.onReceive(): Data connection change. apnName='%s' apnType='%s' state='%s' reason='%s' networkUnavailable=%s\n",
						apnName, apnType, state, reason, networkUnavailable ? "TRUE" : "FALSE");
			}

			else if (action.equals(ACTION_DATA_CONNECTION_FAILED)) {
				String phoneName = intent.getStringExtra("phoneName");
				String state = intent.getStringExtra("state");
				String reason = intent.getStringExtra("reason");

				AxLog.i(2, "ComManager.cellActionReceiver.onReceive(): Data connection failed. name='%s' state='%s' reason='%s'\n", phoneName,
						state, reason);
			}

			else {
				AxLog.d(2, "ComManager.cellActionReceiver.onReceive(): Ignoring unrecognized action type. action='%s'\n", action);
			}
		}
	};

	/**
	 * Receives callbacks for every network with the Wi-Fi transport, as registered in
	 * registerReceivers.
	 */
	private final ConnectivityManager.NetworkCallback wifiChangeReceiver = new ConnectivityManager.NetworkCallback() {
		@Override
		public void onAvailable(Network network)
		{
			AxLog.i(2, "ComManager.wifiChangeReceiver.onAvailable()");
			// A reconnect clears the loss time and restores the default window, so any running
			// hysteresis ends at once and msToWifiLossHysteresis returns 0.
			mWiFiLossTime = 0;
			mWiFiConnected = true;
			mWiFiLossHysteresis = DEFAULT_WIFI_LOSS_HYSTERESIS;
			pollIfNeeded(true, false);
		}

		@Override
		public void onLost(Network network)
		{
			AxLog.i(2, "ComManager.wifiChangeReceiver.onLost()");

			// The timestamp is taken only on a transition from connected, so repeated onLost calls
			// do not restart the window.
			if (mWiFiConnected) {
				AxLog.d(2, "ComManager.wifiChangeReceiver.onLost(): loss of connect\n");
				mWiFiLossTime = SystemClock.elapsedRealtime();

				// When the radio itself is off, the window becomes 0 and isWiFiInLossHysteresis
				// stops treating the loss as temporary.
				if (!isWiFiEnabled())
					mWiFiLossHysteresis = 0;
			}

			// The flag is cleared after the check above so that check still sees the state from
			// before the loss.
			mWiFiConnected = false;
			pollIfNeeded(false, true);
		}
	};

	/**
	 * Cellular callbacks only flip mCellDataConnected; there is no hysteresis for cellular loss.
	 */
	private final ConnectivityManager.NetworkCallback cellDataChangeReceiver = new ConnectivityManager.NetworkCallback() {
		@Override
		public void onAvailable(Network network)
		{
			AxLog.i(2, "ComManager.cellDataChangeReceiver.onAvailable()");
			mCellDataConnected = true;
			pollIfNeeded(true, false);
		}

		@Override
		public void onLost(Network network)
		{
			AxLog.i(2, "ComManager.cellDataChangeReceiver.onLost()");
			mCellDataConnected = false;
			pollIfNeeded(false, true);
		}
	};

	/**
	 * Only looks up the system services; nothing is registered until initialize(true).
	 */
	public ComManager(Context context)
	{
		mCtx = context;
		mConnManager = (ConnectivityManager) mCtx.getSystemService(Context.CONNECTIVITY_SERVICE);
		mWifiManager = (WifiManager) mCtx.getSystemService(Context.WIFI_SERVICE);
		mTelephonyManager = (TelephonyManager) mCtx.getSystemService(Context.TELEPHONY_SERVICE);
		mConnectionStatusListener = new ArrayList<ComManager.ConnectionStausListener>();
	}

	/** Initialize native code, configuration, and event registrations. */
	public void initialize(boolean makeCalls)
	{
		// The configuration list is built whatever makeCalls is, so the id getters work after any
		// initialize call.
		initializeConnectionConfigurations();
		initializeJni(makeCalls);

		// Receivers and callbacks are registered only in this case, and mInitiated records that so
		// unregisterReceivers knows there is something to remove.
		if (makeCalls) {
			mInitiated = true;
			registerReceivers();
		}
	}

	/** Register system broadcast listeners/receivers. */
	private void registerReceivers()
	{
		// Broadcast receivers are for logging; the two network callbacks below are what drive
		// state and polling.
		registerWiFiActionReceiver();
		registerCellActionReceiver();

		// Separate requests per transport let each callback update its own flag; a matching
		// network fires onAvailable and onLost even when it is not the default network.
		NetworkRequest.Builder builder = new NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
		mConnManager.registerNetworkCallback(builder.build(), wifiChangeReceiver);

		builder = new NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
		mConnManager.registerNetworkCallback(builder.build(), cellDataChangeReceiver);
	}

	/**
	 * The mInitiated guard makes a second call, or a call without initialize(true), return early;
	 * unregistering a receiver that is not registered throws IllegalArgumentException.
	 */
	public void unregisterReceivers()
	{
		if (!mInitiated)
			return;

		mInitiated = false;

		if (mCtx != null) {
			if (wifiActionReceiver != null)
				mCtx.unregisterReceiver(wifiActionReceiver);
			// The SDK check mirrors registerCellActionReceiver, which registers this receiver only
			// on API 26 and above.
			if (cellActionReceiver != null && Build.VERSION.SDK_INT >= 26)
				mCtx.unregisterReceiver(cellActionReceiver);
		}

		if (mConnManager != null) {
			if (wifiChangeReceiver != null)
				mConnManager.unregisterNetworkCallback(wifiChangeReceiver);
			if (cellDataChangeReceiver != null)
				mConnManager.unregisterNetworkCallback(cellDataChangeReceiver);
		}
	}

	/**
	 * Implemented by UI code; both methods are invoked while the listener list lock is held.
	 */
	public interface ConnectionStausListener {
		public void onConnectionStausChange(boolean internet, boolean vpnConnected, boolean callAllowed, boolean dataConnected, String connInfo, String wifiAdd,
				String cellAdd, String vpnAdd);

		public void onCertificateNeedConfirm(int type, String certEntity);
	}

	// JNI interfaces
	public native void initializeJni(boolean initJni);

	/**
	 * Fed by getCellTowerInfo with sid and nid set to 0 and a registration code from the eCell
	 * constants.
	 */
	public native void setCellTowerInfo(String service, int sid, int nid, int connectivity);

	public void WiFiConnect()
	{
	}

	public void WiFiDisconnect()
	{
	}

	/**
	 * Fed by checkConnectionInfoWiFi with the raw WifiInfo address, whose lowest byte is the first
	 * octet, and the RSSI in dBm.
	 */
	public native void setConnectionInfo(boolean bBSSIDConnectionValid, String strBSSID, String strSSID, int nIPAdd, int nSignalStrenght);

	/**
	 * nIPAdd uses the same byte order as setConnectionInfo, as built by
	 * convertINetAddressFromHostToNetOrderIp.
	 */
	public native void setConnectionInfoCell(boolean bBSSIDConnectionValid, int nIPAdd);

	public native void appendPendingCertificateToTrustList();

	public native void notTrustPendingCertificate();

	public native int registerConnectionStatusObserver();

	public native int requestConnectionStatus();

	public native int unRegisterConnectionStatusObserver();

	public native boolean checkVoiceRSSI();

	public native void setAppState(int appState);

	/**
	 * pollIfNeeded passes a delay in milliseconds and calls this only when the delay is not
	 * negative.
	 */
	public native void resetPollTimer(int delayMs);

	public native void clearForceNetworkSelection();

	public native void setForceNetworkSelection(int networkId);

	public native void clearHandShakeCertificate();

	/**
	 * Removes every '<' and '>' and then one pair of enclosing double quotes, which
	 * WifiInfo.getSSID adds around UTF-8 names. For example "\"Home\"" becomes Home and "<unknown
	 * ssid>" becomes "unknown ssid"; null or empty input is returned unchanged.
	 */
	public String formatSSID(String SSID)
	{
		String retSSID;
		if (TextUtils.isEmpty(SSID)) {
			return SSID;
		}

		retSSID = SSID.replaceAll("[<>]", "");

		if (retSSID.startsWith("\"") && retSSID.endsWith("\"")) {
			retSSID = retSSID.substring(1, retSSID.length() - 1);
		}

		return retSSID;
	}

	/**
	 * A network id of -1 means no Wi-Fi association, and the method then returns an empty string.
	 * The int keeps the first octet in its lowest byte, so 0x0101A8C0 formats as 192.168.1.1.
	 */
	public String getConnectedIpAddress()
	{
		WifiInfo connectionInfo = mWifiManager.getConnectionInfo();

		if (connectionInfo != null && connectionInfo.getNetworkId() > -1) {
			int i = connectionInfo.getIpAddress();
			String ip = String.format("%d.%d.%d.%d", (i & 0xff), (i >> 8 & 0xff), (i >> 16 & 0xff), (i >> 24 & 0xff));
			return ip;
		}

		return "";
	}

	/**
	 * Removing before adding prevents duplicates and moves a listener that is already registered
	 * to the end of the notification order.
	 */
	public void addConnectionStatusListener(ConnectionStausListener listener)
	{
		synchronized (mConnectionStatusListener) {
			mConnectionStatusListener.remove(listener);
			mConnectionStatusListener.add(listener);
		}
	}

	public void removeConnectionStatusListener(ConnectionStausListener listener)
	{
		synchronized (mConnectionStatusListener) {
			mConnectionStatusListener.remove(listener);
		}
	}

	/**
	 * Notifies listeners in list order while holding the list lock, so add and remove calls from
	 * other threads wait until every listener has returned.
	 */
	public void onConnectionChange(boolean internet, boolean vpnConnected, boolean callAllowed, boolean dataConnected, String vpnIpAddress, String wifiIpAddress,
			String cellAddress, String publicAddress)
	{
		synchronized (mConnectionStatusListener) {
			int size = mConnectionStatusListener.size();
			for (int i = 0; i < size; i++) {
				mConnectionStatusListener.get(i).onConnectionStausChange(internet, vpnConnected, callAllowed, dataConnected, vpnIpAddress, wifiIpAddress,
						cellAddress, publicAddress);
			}
		}
	}

	/**
	 * Same locked fan-out as onConnectionChange, for certificate confirmation requests.
	 */
	public void onCertNeedConfirm(int certType, String certInfo)
	{
		synchronized (mConnectionStatusListener) {
			int size = mConnectionStatusListener.size();

			for (int i = 0; i < size; i++) {
				mConnectionStatusListener.get(i).onCertificateNeedConfirm(certType, certInfo);
			}
		}
	}

	public boolean isAnyPreferredNetwork()
	{
		return mIsAnyNetwork;
	}

	/** return true if the WiFi connection id is in the list of allowed connection ids */
	private boolean isPreferredConnection(int uid)
	{
		// -1 is the id WifiManager uses for no network, so it is never treated as preferred;
		// otherwise the first entry with a matching id decides.
		if (uid == -1)
			return false;

		for (ConnectionConfiguration ssid : mConnectionConfigurations) {
			if (ssid.GetUID() == uid)
				return ssid.preferred;
		}

		return false;
	}

	/** Load the current valid connection configurations and mark the preference for them. */
	private void initializeConnectionConfigurations()
	{
		// Resetting the flag before reading means an empty or missing stored list leaves
		// any-network mode off.
		mIsAnyNetwork = false;

		mConnectionConfigurations = new ArrayList<ConnectionConfiguration>();

		// Defaults to no ids, so with nothing stored every configured network is built with
		// preferred false.
		String[] storedNetworks = {};

		String preferredConnections = configMgr.getStringValue(configMgr.RAConfigGroupCommManager, configParams.RA_I_COMM_PREFERRED_SSIDLIST_WIFI);

		if (!TextUtils.isEmpty(preferredConnections)) {
			// The assignment inside the condition both sets the flag and strips the prefix:
			// "-1,3,7" gives mIsAnyNetwork true and ids "3" and "7", while "3,7" gives false with
			// the same ids.
			if (mIsAnyNetwork = preferredConnections.startsWith("-1,"))
				preferredConnections = preferredConnections.substring("-1,".length());

			storedNetworks = preferredConnections.split(",");
		}

		// check for fine location permission granted
		if (!AppPermissionManager.getCurrentInstance().isAccessFineLocationPermissionGranted(RADialerApp.theApp.getApplicationContext())) {
			return;
		}

		// getConfiguredNetworks may return null, which the check below turns into an empty list.
		List<WifiConfiguration> lwc = mWifiManager.getConfiguredNetworks();
		ConnectionConfiguration newNetwork;

		if (lwc != null) {
			for (WifiConfiguration wc : lwc) {
				newNetwork = new ConnectionConfiguration(wc.networkId, wc.SSID);
				mConnectionConfigurations.add(newNetwork);

				// Ids are matched as strings, so a stored token with spaces, such as " 3", does
				// not match network 3.
				for (String s : storedNetworks) {
					if (s.equals(String.valueOf(newNetwork.GetUID()))) {
						newNetwork.preferred = true;
						break;
					}
				}

			}
		}
	}

	/** Return the list of all valid connection configurations. */
	public ArrayList<ConnectionConfiguration> getConnectionConfigurations()
	{
		// Rebuilt on every call so the result reflects the current system configuration; the
		// caller gets the internal list, which the next rebuild replaces with a new one.
		initializeConnectionConfigurations();
		return mConnectionConfigurations;
	}

	/** Return the list of selected connection configuration ids as uids. */
	public ArrayList<Integer> getConnectionConfigurationIds()
	{
		// Reads the list as last built, so initialize or getConnectionConfigurations must have run
		// first.
		ArrayList <Integer> result = new ArrayList<>();

		for (ConnectionConfiguration ssid : mConnectionConfigurations) {
			if (ssid.preferred)
				result.add(ssid.GetUID());
		}

		return result;
	}

	/**
	 * A null ids means any network: the stored list is kept and only prefixed, so "3,7" is saved
	 * as "-1,3,7" and an empty value as "-1,". The existing selections are kept for later. A
	 * non-null list replaces the preferred flags and saves the ids without the prefix, for example
	 * [3, 7] as "3,7"; an empty list saves "" and turns any-network mode off.
	 */
	public void saveConnectionConfigurationIds(ArrayList<Integer> ids)
	{
		String networks;

		if (ids == null) {
			networks = configMgr.getStringValue(configMgr.RAConfigGroupCommManager, configParams.RA_I_COMM_PREFERRED_SSIDLIST_WIFI);

			if (networks == null)
				networks = "";

			if (!networks.startsWith("-1,"))
				networks = "-1," + networks;

			configMgr.setStringValue(configMgr.RAConfigGroupCommManager, configParams.RA_I_COMM_PREFERRED_SSIDLIST_WIFI, networks);
			mIsAnyNetwork = true;
		} else {
			for (ConnectionConfiguration ssid : mConnectionConfigurations) {
				ssid.preferred = false;
				for (Integer i : ids)
					if (i == ssid.GetUID()) {
						ssid.preferred = true;
						break;
					}
			}

			configMgr
					.setStringValue(configMgr.RAConfigGroupCommManager, configParams.RA_I_COMM_PREFERRED_SSIDLIST_WIFI, TextUtils.join(",", ids));
			mIsAnyNetwork = false;
		}
	}

/// Connection State Functions

	public int getConnectedNetworkType()
	{
		return getConnectedNetworkType(false);
	}

	/**
	 * Without verify, the answer comes from the callback flags with Wi-Fi checked first. With
	 * verify, it asks for the active network's capabilities; a null result, as when there is no
	 * active network, yields CONNECTION_TYPE_NONE. A network with both transports reports Wi-Fi.
	 */
	public int getConnectedNetworkType(boolean verify)
	{
		if (!verify)
			return (mWiFiConnected) ?
				CONNECTION_TYPE_WIFI :
				(mCellDataConnected) ?
					CONNECTION_TYPE_CELL_DATA :
					CONNECTION_TYPE_NONE;

		NetworkCapabilities capabilities = mConnManager.getNetworkCapabilities(mConnManager.getActiveNetwork());

		if (capabilities != null) {
			if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI))
				return CONNECTION_TYPE_WIFI;

			if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR))
				return CONNECTION_TYPE_CELL_DATA;
		}

		return CONNECTION_TYPE_NONE;
	}

	public boolean checkConnectionInfo(int adapterType)
	{
		if (adapterType == WIFI_ADAPTER)
			return checkConnectionInfoWiFi();

		if (adapterType == CELLULAR_VOICE_ADAPTER)
			return checkConnectionInfoCell();

		AxLog.e(2, "ComManager.checkConnectionInfo(): Unrecognized adapter type. type=%d\n", adapterType);
		return false;
	}

	public boolean isWiFiEnabled()
	{
		return mWifiManager.isWifiEnabled();
	}

	public boolean setWiFiEnabled(boolean active)
	{
		AxLog.i(2, "ComManager.setWiFiEnabled(): " + (active ? "Enabling" : "Disabling") + " WiFi.\n");
		return mWifiManager.setWifiEnabled(active);
	}

	/**
	 * Uses the cached flags, then the loss window, so Wi-Fi lost a moment ago still counts as
	 * connected.
	 */
	public boolean isWiFiConnected()
	{
		if (getConnectedNetworkType() == CONNECTION_TYPE_WIFI)
			return true;

		return isWiFiInLossHysteresis(true);
	}

	/**
	 * Return true if the current time is within the loss of WiFi connection hysteresis window.
	 * The hysteresis delay occurs to avoid thrashing from connect to disconnect rapidly.
	 */
	private boolean isWiFiInLossHysteresis(boolean checkState)
	{
		// With mWiFiLossTime at 0, the age equals the whole uptime and exceeds the window.
		// Example: lost at 100000 ms, checked at 103000 ms, age 3000 is below 5000, so the result
		// is true.
		long age = SystemClock.elapsedRealtime() - mWiFiLossTime;

		if (age < mWiFiLossHysteresis) {
			AxLog.d(2, "ComManager.isInWifiLossHysteresis() TRUE");
			return true;
		}

		// checkState also accepts the live flag; checkConnectionInfoCell passes false so that only
		// the loss window, not a connected Wi-Fi flag, blocks the cell path.
		if (mWiFiConnected && checkState) {
			AxLog.d(2, "ComManager.isInWifiLossHysteresis() TRUE with check state");
			return true;
		}

		return false;
	}

	/**
	 * Return the remaining number of milliseconds of WiFi loss hysteresis delay, or 0 if it has
	 * been reached (no delay).
	 */
	private int msToWifiLossHysteresis()
	{
		// No recorded loss means no delay.
		if (mWiFiLossTime == 0)
			return 0;

		long age = SystemClock.elapsedRealtime() - mWiFiLossTime;
		// Example: lost 2000 ms ago with a 5000 ms window leaves 3000; once the age passes the
		// window the result is 0, and the value never exceeds the window, so the int cast cannot
		// overflow.
		return (int) ((age <= mWiFiLossHysteresis) ? mWiFiLossHysteresis - age : 0);
	}

	/**
	 * Check/update if we are connected to WiFi.
	 */
	public boolean checkConnectionInfoWiFi()
	{
		// Check if connected to WiFi
		if (getConnectedNetworkType(true) == CONNECTION_TYPE_WIFI) {
			// Reached only when the verified active network is Wi-Fi; the SSID is cleaned by
			// formatSSID before it is handed to native code.
			WifiInfo connectionInfo = mWifiManager.getConnectionInfo();

			setConnectionInfo(true, connectionInfo.getBSSID(), formatSSID(connectionInfo.getSSID()), connectionInfo.getIpAddress(), connectionInfo.getRssi());
			return true;
		}

		// Check for a loss state hysteresis delay
		return isWiFiInLossHysteresis(true);
	}

	/**
	 * Check/update if we are connected to the cellular network. First check if cellular data is
	 * enabled. Second, check hysteresis. Third, check for an active network. Finally, check
	 * and update the connect configuration.
	 */
	public boolean checkConnectionInfoCell()
	{
		// Am I configured to use cellular data, roaming cellular data
		if (!isCellDataEnabled()) {
			AxLog.d(2, "ComManager.checkConnectionInfoCell() Cellular data usage is disabled.\n");
			return false;
		}

		// Verify not in WiFi connection loss hysteresis delay
		if (isWiFiInLossHysteresis(false)) {
			// While the Wi-Fi loss window runs, the cell path reports false and nothing is sent to
			// native code.
			return false;
		}

		// Verify we have an active network
		if (getConnectedNetworkType(true) == CONNECTION_TYPE_NONE) {
			AxLog.d(2, "ComManager.checkConnectionInfoCell() returned, no active network.\n");
			return false;
		}

		// The Wi-Fi address shares the byte order of getIpFromSocket, so the two ints can be
		// compared directly; no Wi-Fi info counts as 0.
		WifiInfo connectionInfo = mWifiManager.getConnectionInfo();
		int wifiIP = (connectionInfo != null ? connectionInfo.getIpAddress() : 0);

		// A null server address makes getIpFromSocket fall back to its default destination.
		String remoteAddress = configMgr.getStringValue(configMgr.RAConfigGroupCommon, configParams.RA_S_RASERVER_REMOTE_ADDRESS);
		int nIP = getIpFromSocket(remoteAddress);

		// The local address the system picks for reaching the server is accepted as cellular only
		// when it is nonzero and differs from the Wi-Fi address. If the route picks the Wi-Fi
		// address, the method returns false and nothing is reported.
		if (nIP != 0 && (wifiIP == 0 || nIP != wifiIP)) {
			setConnectionInfoCell(true, nIP);
			return true;
		}

		return false;
	}

	/**
	 * Returns true if data connections using cellular data are enabled, false otherwise.
	 */
	private boolean isCellDataEnabled()
	{
		// Roaming state chooses which pair of settings is read. A -1 in either setting is checked
		// first and allows data, so (0, -1) returns true. Otherwise both must equal 1, so (1, 0)
		// returns false.
		int cellDataEnabled;
		int cellDataAllowed;

		if (mTelephonyManager.isNetworkRoaming()) {
			cellDataEnabled = (int) configMgr.getIntValue(configMgr.RAConfigGroupCommManager, configParams.RA_I_COMM_ENABLE_CELLULAR_DATA_ROAMING);
			cellDataAllowed = (int) configMgr.getIntValue(configMgr.RAConfigGroupCommManager, configParams.RA_I_COMM_ALLOW_CELLULAR_DATA_ROAMING);
		} else {
			cellDataEnabled = (int) configMgr.getIntValue(configMgr.RAConfigGroupCommManager, configParams.RA_I_COMM_ENABLE_CELLULAR_PACKET_DATA);
			cellDataAllowed = (int) configMgr.getIntValue(configMgr.RAConfigGroupCommManager, configParams.RA_I_COMM_ALLOW_DATA_CONNECTION);
		}

		// If either values is not initialized
		if (cellDataEnabled == -1 || cellDataAllowed == -1)
			return true;

		// If either value is false
		if (cellDataEnabled != 1 || cellDataAllowed != 1)
			return false;

		return true;
	}

	// Obtain local IP address using socket
	public int getIpFromSocket(String destin)
	{
		// Connecting a UDP socket sends no packets; it only makes the system choose a route and a
		// local address. A hostname destination is resolved by getByName first. Any failure, or a
		// loopback local address, leaves the result at 0.
		int nAddr = 0;
		if (destin == null)
			destin = "8.8.8.8";

		try {
			InetAddress addr = InetAddress.getByName(destin);
			DatagramSocket socket = DatagramChannel.open().socket();
			try {
				socket.connect(new InetSocketAddress(addr, 53)); // 53=DNS port
				InetAddress localInetAddress = socket.getLocalAddress();
				if (!localInetAddress.isLoopbackAddress()) {
					byte[] localAddress = localInetAddress.getAddress();
					nAddr = convertINetAddressFromHostToNetOrderIp(localAddress);
				}
			} finally {
				// Closed in finally so the channel's socket is released even when resolving the
				// route fails.
				socket.close();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			AxLog.e(2, "getIpFromSocket(): exception getting local ip via socket: " + ex.toString());
		}
		return nAddr;
	}

	private int convertINetAddressFromHostToNetOrderIp(byte[] localAddress)
	{
		// Places byte 0 in the lowest byte, matching WifiInfo.getIpAddress: {192,168,1,1} gives
		// 0x0101A8C0. The masks drop the sign extension of bytes above 127. Only the first four
		// bytes are read, so an IPv6 address is reduced to its leading bytes.
		return (localAddress[0] & 0xFF) | ((localAddress[1] << 8) & 0xFF00) | ((localAddress[2] << 16) & 0xFF0000) | ((localAddress[3] << 24) & 0xFF000000);
	}

	/**
	 * Logs every address of every interface for diagnostics; a colon in the address text marks
	 * IPv6.
	 */
	public void enumerateInterfaceAddresses()
	{
		try {
			for (Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces(); interfaces.hasMoreElements();) {
				NetworkInterface networkInterface = interfaces.nextElement();
				Enumeration<InetAddress> inetAddresses = networkInterface.getInetAddresses();

				for (; inetAddresses.hasMoreElements();) {
					InetAddress inetAddress = inetAddresses.nextElement();
					String stringAddress = inetAddress.toString();
					boolean bIsIPv6 = stringAddress.contains(":");
					// For IPv6 addresses, this value reflects only the first four bytes.
					int ipAddress = convertINetAddressFromHostToNetOrderIp(inetAddress.getAddress());
					AxLog.d(
							2,
							"enumerateInterfaces(): interface=" + networkInterface.getName() + " inetAddress=" + stringAddress + " ip="
									+ Integer.toHexString(ipAddress) + " loopback=" + (inetAddress.isLoopbackAddress() ? "true" : "false") + " linklocal="
									+ (inetAddress.isLinkLocalAddress() ? "true" : "false") + " multicast=" + (inetAddress.isMulticastAddress() ? "true" : "false")
									+ " ipv6=" + bIsIPv6);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			AxLog.e(2, "enumerateInterfaces exception: " + ex.toString());
		}
	}

	public void getCellTowerInfo()
	{
		// Without READ_PHONE_STATE permission, nothing is sent to native code.
		if (!AppPermissionManager.getCurrentInstance().isReadPhoneStatePermissionGranted(RADialerApp.theApp.getApplicationContext()))
			return;

		// With no known radio network, the status depends on whether call control is registered
		// over a cellular data call type; otherwise it reports not registered.
		if (mTelephonyManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_UNKNOWN) {
			// check in sip are we registered with registration server
			boolean bRegd = false;
			if (RADialerUIEngine.getCcApi() != null && RADialerUIEngine.getCcApi().isRegistered()) {
				int regStatus = RADialerUIEngine.getInstance().sipRegisteredType();
				bRegd = (regStatus == CcApi.CallTypeCellData || regStatus == CcApi.CallTypeCellDataRV);
			}

			setCellTowerInfo(mTelephonyManager.getNetworkOperator(), 0, 0, (bRegd ? eCellRegisteredOnHomeNetwork : eCellNotRegistered));
		} else {
			// GSM and CDMA report the same roaming or home code, PHONE_TYPE_NONE reports not
			// registered, and any other phone type sends nothing.
			int nRegisterStatus = (mTelephonyManager.isNetworkRoaming() ? eCellRegisteredRoaming : eCellRegisteredOnHomeNetwork);

			if (mTelephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM)
				setCellTowerInfo(mTelephonyManager.getNetworkOperator(), 0, 0, nRegisterStatus);
			else if (mTelephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA)
				setCellTowerInfo(mTelephonyManager.getNetworkOperator(), 0, 0, nRegisterStatus);
			else if (mTelephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
				setCellTowerInfo(mTelephonyManager.getNetworkOperator(), 0, 0, eCellNotRegistered);
			}
		}
	}

/// Broadcast receiver registration methods

	private void registerWiFiActionReceiver()
	{
		// Only Wi-Fi state and RSSI changes are subscribed to, and both are logged by
		// wifiActionReceiver.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		intentFilter.addAction(WifiManager.RSSI_CHANGED_ACTION);

		mCtx.registerReceiver(wifiActionReceiver, intentFilter);
	}

	private void registerCellActionReceiver()
	{
		IntentFilter intentFilter = new IntentFilter(Intent.ACTION_AIRPLANE_MODE_CHANGED);
		intentFilter.addAction(ACTION_SERVICE_STATE_CHANGED);
		intentFilter.addAction(ACTION_RADIO_TECHNOLOGY_CHANGED);
		intentFilter.addAction(ACTION_SIGNAL_STRENGTH_CHANGED);
		intentFilter.addAction(ACTION_ANY_DATA_CONNECTION_STATE_CHANGED);
		intentFilter.addAction(ACTION_DATA_CONNECTION_FAILED);

		// Below API 26 the cell receiver is not registered; unregisterReceivers applies the same
		// check. The exported flag lets broadcasts from outside the app reach it.
		if (Build.VERSION.SDK_INT >= 26)
			mCtx.registerReceiver(cellActionReceiver, intentFilter, Context.RECEIVER_EXPORTED);
	}

	public void resetPollHistory()
	{
		mPolledWhenDisconnectInBackground = false;
	}

	/**
	 * On a network connect or disconnect, decide whether and when the poll timer should be reset.
	 */
	private void pollIfNeeded(boolean connected, boolean disconnected)
	{
		// A delay of -1 means the poll timer is left alone. With push support, a connect in the
		// foreground polls after 1000 ms and in the background not at all. A disconnect waits past
		// the loss window in the foreground, and in the background does so only while the tunnel
		// is connected. Without push, connects poll after 1000 ms and disconnects do nothing.
		int pollDueMs = 1000;

		RegisterService engine = RegisterService.getService();

		if (engine == null)
			return;

		RADialerUIEngine api = engine.getUIEngine();

		if (api == null)
			return;

		// No poll reset happens until the mid-call screen reports done, or when the service or UI
		// engine is missing.
		if (!api.isMidcallScreenDone())
			return;

		if (configMgr.isSupportPush()) {
			if (connected) {
				if (api.isAppInForeground()) {
					AxLog.i(2, "ComManager.pollIfNeeded() Network state changed to CONNECTED state, "
							+ "call Poll Engine to connect to server\n");
				} else {
					AxLog.i(2, "ComManager.pollIfNeeded() Network state changed to CONNECTED state, "
							+ "app in background and support push, don't need to reset polltimer\n");
					pollDueMs = -1; // no poll notification
				}

			} else if (disconnected) {
				if (api.isAppInForeground()) {
					AxLog.i(2, "ComManager.pollIfNeeded() Network state changed to DISCONNECTED state, "
							+ "call Poll Engine to disconnect to server\n");
					// With the default window this is 5500 ms; after the radio was switched off
					// the window is 0, giving 500 ms.
					pollDueMs = mWiFiLossHysteresis + 500; // wait past the WiFi loss
														   // hysteresis period
				} else {
					if (mPolledWhenDisconnectInBackground) {
						AxLog.i(2, "ComManager.pollIfNeeded() Network state changed to DISCONNECTED state, "
								+ "but recently polled. \n");
					}
					// A new RASTunnel object is created on each call just to query the tunnel
					// state.
					RASTunnel tunnel = new RASTunnel();

					if (tunnel.IsTunnelConnected()) {
						AxLog.i(2, "ComManager.pollIfNeeded() Network state changed to DISCONNECTED state, "
								+ "call Poll Engine to disconnect to server\n");
						pollDueMs = mWiFiLossHysteresis + 500; // wait past the WiFi loss
															   // hysteresis period
						mPolledWhenDisconnectInBackground = true;
					} else {
						AxLog.i(2, "ComManager.pollIfNeeded() Network state changed to DISCONNECTED state, tunnel already disconnected \n");
						// nothing to do
						pollDueMs = -1; // no poll notification
					}
				}
			} else {
				// nothing to do
				pollDueMs = -1; // no poll notification
			}
		} else {
			// poll on connect to register with the server
			if (connected) {
				AxLog.i(2, "ComManager.pollIfNeeded() Network state changed to CONNECTED state, "
						+ "call Poll Engine to register to server\n");
			} else {
				// nothing to do
				pollDueMs = -1; // no poll notification
			}
		}

		// If the Wi-Fi loss window is still running and the chosen delay would end inside it, the
		// delay moves to 500 ms past the window. Example: Wi-Fi was lost 1000 ms ago, so 4000 ms
		// remain; a cellular onAvailable asks for 1000 ms and gets 4500 ms.
		if (pollDueMs >= 0) {
			int hysteresis = msToWifiLossHysteresis();

			// If we current have a hysteresis delay, and the desired
			// polling delay is less than the remaining hysteresis delay.
			if (hysteresis > 0 && pollDueMs < hysteresis) {
				AxLog.i(2, "ComManager.pollIfNeeded() poll while Hysteresis, poll right after Hysteresis \n");
				pollDueMs = hysteresis + 500;
			}

			// The reset goes to the ComManager held by the service, which may be a different
			// object from this one.
			ComManager manager = engine.getComManager();

			if (manager != null)
				manager.resetPollTimer(pollDueMs);
		}
	}

/// Debug support

	public static String ServiceState_str(int serviceState)
	{

		// Maps ServiceState codes to names for log lines; unknown codes print "(unrecognized)".
		switch (serviceState) {
			case ServiceState.STATE_IN_SERVICE:
				return "STATE_IN_SERVICE";
			case ServiceState.STATE_OUT_OF_SERVICE:
				return "STATE_OUT_OF_SERVICE";
			case ServiceState.STATE_EMERGENCY_ONLY:
				return "STATE_EMERGENCY_ONLY";
			case ServiceState.STATE_POWER_OFF:
				return "STATE_POWER_OFF";
			default:
				return "(unrecognized)";
		}
	}

	public static String WifiState_str(int wifiState)
	{
		// Maps WifiManager state codes to names for log lines, including the -1 default used by
		// wifiActionReceiver.
		switch (wifiState) {
			case WifiManager.WIFI_STATE_DISABLING:
				return "WIFI_STATE_DISABLING";
			case WifiManager.WIFI_STATE_DISABLED:
				return "WIFI_STATE_DISABLED";
			case WifiManager.WIFI_STATE_ENABLING:
				return "WIFI_STATE_ENABLING";
			case WifiManager.WIFI_STATE_ENABLED:
				return "WIFI_STATE_ENABLED";
			case WifiManager.WIFI_STATE_UNKNOWN:
				return "WIFI_STATE_UNKNOWN";
			default:
				return "(unrecognized)";
		}
	}
}
