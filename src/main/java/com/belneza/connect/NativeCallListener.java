package com.belneza.connect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.belneza.connect.jni.ax.AxLog;
import com.belneza.connect.jni.ax.AxUtils;
import com.belneza.connect.jni.callcontrol.CcApi;
import com.belneza.connect.jni.callcontrol.CcTelephony;
import com.belneza.connect.jni.configmgr.configMgr;
import com.belneza.connect.jni.configmgr.configParams;

/**
 * This class will listen to the calls outside of RAD and send a notify to the
 * passthrough object with the relevant number.
 */
public class NativeCallListener extends BroadcastReceiver {
	/**
	 * For an outgoing call, getResultData() holds the dialed number; null means the call was
	 * cancelled. The screen actions only update the RADialer flag.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		String number = getResultData();

		if (action.equals(Intent.ACTION_NEW_OUTGOING_CALL) && number != null) {

			// startService is asynchronous, so getService() below may still be null, which leaves
			// tel null.
			if (RegisterService.getService() == null) {

				RADialer.loadLibs(context);
				AxLog.i("NativeCallListener.onReceive(): Starting the service.\n");
				context.startService(new Intent(context, RegisterService.class));
			}

			final RegisterService service = RegisterService.getService();
			final CcTelephony tel = (service != null) ? RegisterService.getService().getCcTelephony() : null;

			boolean intercept = ((int) configMgr.getIntValue(
					configMgr.RAConfigGroupCommon,
					configParams.RA_I_USE_NATIVE_DIALER) == 1);
			SharedPreferences sharedPref = PreferenceManager
					.getDefaultSharedPreferences(context);
			// Private mode is stored as an int: 1 means on and -1 means it was never set.
			boolean isPrivateMode = (sharedPref.getInt(
					configParams.RA_S_PRIVATE_MODE, -1) == 1L);

			Log.i("NativeCallListener", "number= "+ number
					+ ", intercept= "+intercept
					+ ", isPrivateMode= "+isPrivateMode);

			// A call that is not intercepted goes ahead natively: with calls in progress and either
			// no active call or an active call of type 2, the dial is reported to telephony;
			// otherwise it is only logged. An intercepted call goes to RADialer and the native
			// call is cancelled.
			if ( !intercept || isPrivateMode || !RADialer.isProvisioned()
					|| tel == null ) {

				if  (tel != null && service.getUIEngine() != null) {

					CallControlUIState state = service.getUIEngine().getUIState();
					int activeCalls = state.getNumCalls();
					CcApi.callStateObject activeCallState = state.getActiveCall();

					if (activeCalls != 0 && (activeCallState == null || activeCallState.type == CcApi.CallTypeCell)) {
						AxUtils.axLog(8, 1, "NativeCallListener notifyNativeDialing\n");
						tel.notifyNativeDialing(number);
					} else {
						AxUtils.axLog(8, 1, "NativeCallListener set number from intent\n");
					}

				}
			} else {
				makeCallByRADialer(context, number);
				setResultData(null);
			}

		} else if (action.equals(Intent.ACTION_SCREEN_ON)) {
			RADialer.setScreenDisplayOn(true);
		} else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
			RADialer.setScreenDisplayOn(false);
		}

	}

	private void makeCallByRADialer(Context context, String number) {
		Intent intent = new Intent(context, RADialer.class);
		intent.putExtra("call_to_number", number);
		intent.putExtra("is_make_video_call", false);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

}
