package com.belneza.connect.abc;

import android.content.Context;
import android.content.SharedPreferences;

import com.belneza.connect.jni.ax.AxLog;

public class AbcSettings {

	// Bootstrapper server address
	static final String PROPERTY_BOOTSTRAPPER_SERVER_ADDRESS = "bootstrapper_server_address";

	
	/**
	 * Store the given bootstrapper address to the application
	 *
	 * @param context  application context
	 * @param value  bootstrapper address to save to Sharedpref file
	 */
	public static void storeBootstrapperAddress(Context context, String value){
		if(context == null) {
			AxLog.e("AbcSettings.storeBootstrapperAddress(): Failed. context=null\n");
			return;
		}

		// Reads and writes use the same "RADialerSharedPref" file and key, so both methods must
		// change together.
		SharedPreferences prefs = context.getSharedPreferences("RADialerSharedPref", Context.MODE_PRIVATE);
		AxLog.d("SmsSettings.storeBootstrapperAddress(): value=%s\n", value != null ? value : "(null)");
		SharedPreferences.Editor editor = prefs.edit();
		// A null value is stored as an empty string, so a later read cannot tell a cleared address
		// from one never set.
		editor.putString(PROPERTY_BOOTSTRAPPER_SERVER_ADDRESS, value != null ? value : "");
		// commit() writes synchronously, so the value is persisted before this method returns.
		editor.commit();
	}

	/**
	 * Return bootstrap address stored into app
	 * @param context application context
	 * @return bootstrapper address if found from Settings file, null on invalid context
	 */
	public static String getBootstrapperAddress(Context context){
		if(context == null) {
			AxLog.e("AbcSettings.getBootstrapperAddress(): Failed. context=null\n");
			return null;
		}

		SharedPreferences prefs = context.getSharedPreferences("RADialerSharedPref", Context.MODE_PRIVATE);
		// Returns "" when nothing was stored; null comes only from a null context.
		return prefs.getString(PROPERTY_BOOTSTRAPPER_SERVER_ADDRESS, "");
	}
}
