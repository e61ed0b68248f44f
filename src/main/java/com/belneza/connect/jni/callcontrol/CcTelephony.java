package com.belneza.connect.jni.callcontrol;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telecom.TelecomManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.belneza.connect.CallControlUIState;
import com.belneza.connect.RADialerApp;
import com.belneza.connect.RADialerUIEngine;
import com.belneza.connect.RegisterService;
import com.belneza.connect.jni.ax.AxLog;
import com.belneza.connect.jni.configmgr.configMgr;
import com.belneza.connect.jni.configmgr.configParams;
import com.belneza.connect.manager.AppPermissionManager;

import org.webrtc.voiceengine.AudioDeviceAndroid;

/**
 * This class manages the Android CellCall telephony interface.
 */
public class CcTelephony extends PhoneStateListener {

	private static final String TAG = "CcTelephony: ";

	/**
	 * Main-looper handler, so the make-call timeout always runs on the UI thread, whichever thread
	 * called makeCall.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());

	private TelephonyManager mTelephonyManager = null;
	private AudioManager mAudioManager = null;

	/**
	 * Starts at IDLE, so an initial IDLE callback is dropped as a repeat.
	 */
	private int mLastCallState = TelephonyManager.CALL_STATE_IDLE;
	private String mLastPhoneNumber = "";

	/**
	 * Set only by makeCall. It lets OFFHOOK tell a call placed from this app from one placed in
	 * the native dialer.
	 */
	private boolean mIsDialing;

	/**
	 * Needs RegisterService.getService() to be non-null when constructed.
	 */
	public CcTelephony() {
		mTelephonyManager = (TelephonyManager) RegisterService.getService()
		                                                      .getSystemService(Context.TELEPHONY_SERVICE);
		mAudioManager = (AudioManager) RegisterService.getService()
		                                              .getSystemService(Context.AUDIO_SERVICE);
	}

	private boolean isTelephonyAPIAvailable() {
		return mTelephonyManager != null;
	}

	/**
	 * Returns null while the service is not running.
	 */
	public static CcTelephony getInstance() {
		if (RegisterService.getService() == null) {
			return null;
		}
		return RegisterService.getService().getCcTelephony();
	}

	/**
	 *  Initializes the native CellCall telephony interface.
	 */
	public native void initializeJni();

	/**
	 * Register phone state listener.
	 */
	public void registerPhoneStateListener() {
		mTelephonyManager.listen(this, LISTEN_CALL_STATE);
	}

	/**
	 * Callback invoked when device call state changes.
	 * @param state call state
	 * @param incomingNumber incoming phone number.
	 */
	@Override
	public void onCallStateChanged(int state, String incomingNumber) {

		AxLog.d(TAG
				+ "onCallStateChanged(): state=%s(%d) number=%s lastState=%s\n",
				callStateToString(state), state, incomingNumber,
				callStateToString(mLastCallState));


		// A repeat IDLE is dropped whatever the number. A repeat RINGING is dropped only when the
		// number also matches, so a second caller is still reported.
		switch (state) {
			case TelephonyManager.CALL_STATE_IDLE: {
				if (state == mLastCallState) {
					AxLog.d(TAG
							+ "onCallStateChanged(): Same state received, do nothing.");
					return;
				}

				// The call ended before the 10 s timeout, so cancel it; otherwise the timeout
				// would report a second IDLE.
				cancelMakeCallTimeout();

				if (AudioDeviceAndroid.getInstance() != null) {
					AudioDeviceAndroid.getInstance().StopCallWaitingTone();
					AudioDeviceAndroid.restoreVibrationSetting();
					AudioDeviceAndroid.cellCallIdle();
				}
				break;
			}

			case TelephonyManager.CALL_STATE_RINGING: {
				if(state == mLastCallState && incomingNumber.equals(mLastPhoneNumber)) {
					AxLog.d(TAG
							+ "onCallStateChanged(): Same state received, do nothing.");
					return;
				}

				// Cleared so that the OFFHOOK that follows is accepted through the
				// last-state-RINGING path, not as an app dial.
				mIsDialing =  false;
				if (RADialerUIEngine.getInstance() != null && !RADialerUIEngine.getInstance().getUIState().isMidcallScreenDone()) {
					AudioDeviceAndroid.disableVibrationSetting();
					if (AudioDeviceAndroid.getInstance() != null) {
						AudioDeviceAndroid.getInstance().PlayCallWaitTone(3, incomingNumber);
					}
					RADialerUIEngine.getInstance().setRvNotificationOff(true);
				}
				else {
					AudioDeviceAndroid.requestAudioFocus();
				}
				break;
			}

			case TelephonyManager.CALL_STATE_OFFHOOK: {

				// Early return leaves mLastCallState unchanged. A native-dialer call therefore
				// stays unseen, and its closing IDLE is dropped as a repeat.
				if (!mIsDialing && mLastCallState != TelephonyManager.CALL_STATE_RINGING) {
					AxLog.d(TAG
							+ "onCallStateChanged(): Call is placed in native dialer, not from app, also not incoming call. Do nothing.");
					return;
				}

				mIsDialing =  false;

				cancelMakeCallTimeout();

				if (AudioDeviceAndroid.getInstance() != null) {
					AudioDeviceAndroid.getInstance().StopCallWaitingTone();
					AudioDeviceAndroid.restoreVibrationSetting();
				}
				break;
			}
		}

		// Any state not handled above still gets here and is reported.
		mLastCallState = state;
		mLastPhoneNumber = incomingNumber;
		CcTelephonyCallback(state, incomingNumber, -1);
	}

	/**
	 * Answers an incoming call.
	 */
	public int answer() {
		return -1;
	}

	/**
	 * Ends current call.
	 */
	public int endCall() {
		return -1;
	}

	/**
	 * Make a call.
	 * @param callee The callee number
	 * @param video Whether it is a video call.
	 * @return 0 if succeeded, otherwise -1.
	 */
	public int makeCall(String callee, boolean video) {

		// Fails at once in airplane mode instead of waiting for the timeout.
		if (Settings.System.getInt(RegisterService.getService().getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) != 0) {
			AxLog.e(TAG
					+ "makeCall() failed because airplane mode is turned on.");
			return -1;
		}

		CallControlUIState ccUiState = RADialerUIEngine.getInstance() != null ? RADialerUIEngine.getInstance().getUIState() : null;
		if (ccUiState != null && ccUiState.hasActiveCall() && ccUiState.isActiveCallCellCall()) {
			// Reject this call if already have active cell call.
			AxLog.e(TAG
					+ "makeCall() failed because phone already have active cell call.");
			return -1;
		}

		/** Report cell call failed if don't have sim card */
		boolean hasSimCard =
				RegisterService.getService() != null ? RegisterService.getService().getAxDevice().hasSimCard() : true;
		if (!hasSimCard) {
			AxLog.e(TAG
					+ "makeCall() failed because phone have no sim card.");
			return -1;
		}

		AxLog.d(TAG + "makeCall() number=" + callee);
		// Set, and the timeout armed, before startActivity, so an OFFHOOK that arrives at once is
		// accepted.
		mIsDialing =  true;
		startMakeCallTimeout();
		try {
			Intent intent = new Intent(Intent.ACTION_CALL);
			// Uri.encode keeps '#' from being read as a URI fragment, so codes such as "*21*5#"
			// reach the dialer intact.
			intent.setData(Uri.parse("tel:" + Uri.encode(callee)));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			RegisterService.getService().startActivity(intent);
			// A USSD code does not produce a call, so it is reported as failed even though the
			// activity was started.
			if (isUSSDCode(callee)) {
				AxLog.e(TAG
						+ "makeCall() USSD code run. Consider as failed case.");
			} else {
				return 0;
			}
		} catch (Exception e) {
			AxLog.e(TAG
					+ "makeCall() Failed to invoke call. e=" + e.toString());
		}

		// Reached on a USSD code or an exception: undo the dialing state so a later OFFHOOK is not
		// taken as this app's call.
		mIsDialing =  false;
		cancelMakeCallTimeout();
		return -1;
	}

	/**
	 * Show native cellular call UI.
	 * @return true if the in-call screen was shown, otherwise false;
	 */
	public boolean showNativeDialerUI() {
		// showInCallScreen requires READ_PHONE_STATE, so return false without it instead of
		// risking a SecurityException.
		TelecomManager telecomManager = (TelecomManager)RegisterService.getService().getSystemService(Context.TELECOM_SERVICE);
		if (telecomManager != null) {
			if (!AppPermissionManager.getCurrentInstance().isReadPhoneStatePermissionGranted(RADialerApp.theApp.getApplicationContext())) {
				return false;
			}

			telecomManager.showInCallScreen(false);
			return true;
		}

		return false;
	}

	/**
	 * Sets speaker mode on/off
	 * @param on
	 */
	public void setSpeakerMode(boolean on) {
		// No effect unless the last reported state is RINGING or OFFHOOK.
		if (isInCellCall()) {
			mAudioManager.setSpeakerphoneOn(on);
			int routeStatus = AudioDeviceAndroid.GetAudioRouteStatus(true);
			CcApi.getInstance().handleAudioRouteStatus(routeStatus, 1);
		}

	}

	/**
	 * Sets speaker mode on/off regardless of the cell call state
	 * @param on
	 */
	public void forceSpeakerMode(boolean on) {
		mAudioManager.setSpeakerphoneOn(on);
		int routeStatus = AudioDeviceAndroid.GetAudioRouteStatus(true);
		CcApi.getInstance().handleAudioRouteStatus(routeStatus, 1);
	}

	/**
	 * Sets Mute mode on/off
	 * @param on
	 */
	public void setMute(boolean on) {
		if (isInCellCall()) {
			mAudioManager.setMicrophoneMute(on);
		}

	}

	/**
	 * Fires 10 s after makeCall if neither IDLE nor OFFHOOK arrived. It reports IDLE with a null
	 * number but does not change mLastCallState.
	 */
	private Runnable mMakeCallTimeoutRunnable = new Runnable() {
		@Override
		public void run() {
			AxLog.d(TAG + "make call timeout.");
			CcTelephonyCallback(TelephonyManager.CALL_STATE_IDLE, null, -1);
			AudioDeviceAndroid.restoreVibrationSetting();
			AudioDeviceAndroid.cellCallIdle();
			mIsDialing =  false;
		}
	};

	private void startMakeCallTimeout() {
		// Cancel first so only one timeout is ever pending; a repeat makeCall restarts the 10 s
		// window.
		cancelMakeCallTimeout();
		mHandler.postDelayed(mMakeCallTimeoutRunnable, 10 * 1000);
	}

	private void cancelMakeCallTimeout() {
		mHandler.removeCallbacks(mMakeCallTimeoutRunnable);
	}

	/**
	 * Reports a cell call state to the native code layer.
	 * @param state call state
	 * @param phoneNumber phone number
	 * @param callId call id
	 */
	public native int CcTelephonyCallback(int state, String phoneNumber,
	                                       int callId);

	public int getLastCallState() {
		return mLastCallState;
	}

	/**
	 * Any other value gives "<unknown>".
	 */
	public static String callStateToString(int callState) {
		String state = "<unknown>";
		switch (callState) {
		case TelephonyManager.CALL_STATE_IDLE: {
			state = "IDLE";
			break;
		}
		case TelephonyManager.CALL_STATE_RINGING: {
			state = "RINGING";
			break;
		}
		case TelephonyManager.CALL_STATE_OFFHOOK: {
			state = "OFFHOOK";
			break;
		}
		}
		return state;

	}

	/**
	 * Static. False when no instance exists; RINGING counts as being in a call.
	 */
	public static boolean isInCellCall() {
		return (getInstance() != null && getInstance().getLastCallState() != TelephonyManager.CALL_STATE_IDLE) ;
	}

	private boolean isUSSDCode(String phoneNumber) {
		// One or more "*digits" groups and then '#': "*123#" and "*21*5#" match, "**21#" and
		// "123#" do not.
		String regexStr = "^(\\*\\d+)+#$";
		return phoneNumber.matches(regexStr);
	}

	/**
	 * Reports a number dialed through the native dialer to the native layer
	 * with the ringing state.
	 * @param phoneNumber
	 */
	public void notifyNativeDialing(String phoneNumber) {
		// Reports RINGING for an outgoing number and leaves mLastCallState unchanged.
		CcTelephonyCallback(TelephonyManager.CALL_STATE_RINGING, phoneNumber, -1);
	}

	/**
	 * Prefix match after removing '+' and '-' from both sides. Config "+1-800-555" becomes
	 * "1800555", number "+18005551234" becomes "18005551234", so true. An unset or empty value
	 * gives false.
	 */
	private boolean isTrunkNumber(String number, int group, String key) {
		boolean isTrunkNum = false;
		String trunkNumber = configMgr.getStringValue(group, key);
		if (trunkNumber != null && !trunkNumber.equals("")) {
			String trununk = trunkNumber.replace("+", "").replace("-", "");
			number = number.replace("+", "").replace("-", "");
			if (number.startsWith(trununk)) {
				isTrunkNum = true;
			}

		}

		return isTrunkNum;
	}

	/**
	 * Determines if dialed prefix matches reverse access number.
	 * 1. First check if whole number or its reduced version is reverse access number.
	 * 2. Second check manipulated phone number which is removed prefix and
	 * prepended with local country code.
	 * @param forDialNumber The number user would like to call.
	 * @return true if dialed number prefix match reverse access number
	 * so secure call control is performed. Otherwise false.
	 */
	private boolean isReverseAccessNumber(String forDialNumber) {
		if (isTrunkNumber(forDialNumber, configMgr.RAConfigGroupCallControl,
				configParams.RA_S_CC_CELL_REVERSEACCESSNUMBER)) {
			return true;
		}

		// Fetch local country code.
		String localCountryCode = configMgr.getStringValue(
				configMgr.RAConfigGroupCallControl,
				configParams.RA_S_CELL_LOCAL_COUNTRY_CODE);
		// Fetch national number prefix, or inter-cluster dialing prefix.
		String natNumPrefix = configMgr.getStringValue(
				configMgr.RAConfigGroupCallControl,
				configParams.RA_S_CELL_NAT_NUM_CODE);

		// Length of the national number prefix to strip.
		int keyLen = TextUtils.isEmpty(natNumPrefix) ? 0
				: natNumPrefix.length();
		// Drops the first keyLen characters whatever they are. A number no longer than the prefix
		// cannot be reformatted, so false.
		if (forDialNumber == null || forDialNumber.length() <= keyLen) {
			return false;
		}

		// Start with the local country code, if any.
		String manipulatedPhoneNum = TextUtils.isEmpty(localCountryCode) ? ""
				: localCountryCode;

		// Append the dial number without the national number prefix.
		manipulatedPhoneNum += forDialNumber.substring(keyLen);

		return isTrunkNumber(manipulatedPhoneNum,
				configMgr.RAConfigGroupCallControl,
				configParams.RA_S_CC_CELL_REVERSEACCESSNUMBER);
	}

	/**
	 * 1.whether number same with cellcall's accessnumber, 2.
	 * whether number same with cellcall's hand over number, 3.
	 * whether number same with cellcall's anonymous clid number, 4.
	 * whether number same with cellcall's HO number, 5. whether number same
	 * with cellcall's reverseaccess number.
	 *
	 * @param number
	 * @return true if the number matches one of the trunk numbers.
	 */
	private boolean isTrunkNumber(String number) {
		// Null or empty never matches.
		if (TextUtils.isEmpty(number)) {
			return false;
		}

		// Only '-' is removed here; '+' is removed in each per-key check.
		number = number.replaceAll("-", "");

		// Check the access number.
		if (isTrunkNumber(number, configMgr.RAConfigGroupCallControl,
				configParams.RA_S_CC_CELL_ACCESSNUMBER)) {
			return true;
		}

		if (isTrunkNumber(number, configMgr.RAConfigGroupCallControl,
				configParams.RA_S_CC_CELL_HANDOVERNUMBER)) {
			return true;
		}

		if (isTrunkNumber(number, configMgr.RAConfigGroupCallControl,
				configParams.RA_S_CC_CELL_ANONYMOUS_CLID)) {
			return true;
		}

		if (isTrunkNumber(number, configMgr.RAConfigGroupCallControl,
				configParams.RA_S_CC_HO_NUMBER)) {
			return true;
		}

		// Fetch local country code.
		String localCountryCode = configMgr.getStringValue(
				configMgr.RAConfigGroupCallControl,
				configParams.RA_S_CELL_LOCAL_COUNTRY_CODE);
		// Fetch national number prefix, or inter-cluster dialing prefix.
		String natNumPrefix = configMgr.getStringValue(
				configMgr.RAConfigGroupCallControl,
				configParams.RA_S_CELL_NAT_NUM_CODE);

		// Length of the national number prefix to strip.
		int keyLen = TextUtils.isEmpty(natNumPrefix) ? 0
				: natNumPrefix.length();
		// A number shorter than the prefix cannot be reformatted, so it does not match.
		if (number.length() < keyLen) {
			return false;
		}

		// Start with the local country code, if any.
		String manipulatedPhoneNum = TextUtils.isEmpty(localCountryCode) ? ""
				: localCountryCode;

		// Append the number without the national number prefix.
		manipulatedPhoneNum += number.substring(keyLen);

		// The reverse-access number is checked only against the reformatted number, built as in
		// isReverseAccessNumber.
		if (isTrunkNumber(manipulatedPhoneNum,
				configMgr.RAConfigGroupCallControl,
				configParams.RA_S_CC_CELL_REVERSEACCESSNUMBER)) {
			return true;
		}

		return false;
	}
}
