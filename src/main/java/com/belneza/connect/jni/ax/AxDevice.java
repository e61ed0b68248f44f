package com.belneza.connect.jni.ax;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.belneza.connect.RADialerApp;

/**
 * Facts about the handset: app version, SIM and IMEI, MAC address, model, and the seeds of the
 * local database keys.
 */
public class AxDevice {
	private final Context mContext;
	private TelephonyManager mTelephonyManager;

	public AxDevice(Context context) {
		mContext = context;
	}

	public void initialize() {
		mTelephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
	}

	/**
	 * The versionName of the installed package, "" when it cannot be read.
	 */
	public String getAppVersion() {
		try {
			return mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	public boolean hasSimCard() {
		return mTelephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY;
	}

	/**
	 * Empty when the app may not read the phone state.
	 */
	public String getIMEI() {
		try {
			return mTelephonyManager.getImei();
		} catch (SecurityException e) {
			return "";
		}
	}

	public String getKeySeed() {
		return Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/**
	 * Databases of earlier versions were keyed with the MAC address.
	 */
	public String getOldKeySeed() {
		return getMacAddress(mContext);
	}

	public static String getMacAddress(Context context) {
		WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = (wifiManager != null) ? wifiManager.getConnectionInfo() : null;
		return (info != null) ? info.getMacAddress() : null;
	}

	public static String getDeviceModelName() {
		return Build.MODEL;
	}

	public static boolean isCDMA() {
		TelephonyManager telephonyManager = (TelephonyManager) RADialerApp.theApp.getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA;
	}
}
