/*
 * Wraps a VidyoApi instance and forwards most video calls to it, while keeping some dialer-side
 * video state of its own. That state is a single pending action waiting on a camera permission
 * result, flags for the video screen and the connecting dialog, and a counter that caps custom
 * toasts. A caller records a pending action through a setter; doPendingCameraPermissionAction
 * later runs it against RADialerUIEngine with the permission outcome and then clears it. Showing
 * the video screen or activating video turns off proximity screen blanking. Hiding the video
 * screen turns it back on, unless the midcall screen is done.
 */
package com.belneza.connect;

import android.content.Context;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.belneza.connect.dialog.DialogManager;
import com.belneza.connect.jni.ax.AxLog;

/**
 * Supporting to handle video call commands
 *
 */

public class VideoManager {

	public static final int VIDEO_SETTING_AVAILABLE = 0; // start video means
															// it's ok to start
															// video action

	public static final int VIDEO_SETTING_NOT_AVAILABLE = 1;

	public static final int VIDEO_SETTING_NOT_REGISTER = 2;

	public static final int VIDEO_SETTING_PERSONAL_MODE_ON = 3;

	public static final int VIDEO_SETTING_SERVER_NOT_AVAILABLE_FOR_VIDEO = 4;

	public static final int VIDEO_SETTING_CLIENT_NOT_AVAILABLE_FOR_VIDEO = 5;

	/**
	 * Codes for mPendingCameraPermissionAction; only one pending action is held at a time, and
	 * each setter call overwrites the previous one.
	 */
	public static final int PENDING_PERMISSION_NO_ACTION = -1;

	public static final int PENDING_PERMISSION_ACTION_MAKE_VIDEO_CALL = 0;

	public static final int PENDING_PERMISSION_ACTION_ADD_VIDEO = 1;

	public static final int PENDING_PERMISSION_ACTION_ACCEPT_INCOMING_ADD_VIDEO = 2;

	public static final int PENDING_PERMISSION_ACTION_ANSWER_VIDEO_CALL = 3;

	public static final int PENDING_PERMISSION_ACTION_ANSWER_END_VIDEO_CALL = 4;

	/**
	 * Read only by the make-video-call action; null when nothing is pending.
	 */
	private String mPendingPermissionMakeVideoExtension = null;

	/**
	 * -1 means no call; the accept action is skipped unless this is above -1.
	 */
	private int mPendingAcceptIncomingAddVideoCallID = -1;

	/**
	 * Starts at -1, equal to PENDING_PERMISSION_NO_ACTION, so an early
	 * doPendingCameraPermissionAction matches no case and only clears state.
	 */
	private int mPendingCameraPermissionAction = -1;

	private RADialerUIEngine mRaUIEngine;

	/**
	 * Caps custom toasts between resets and also sets the re-show timer length: 3 times 2 times
	 * 1000 gives 6000 ms.
	 */
	private static final int SHOW_TOAST_MAX_TIME = 3;

	private VidyoApi m_vidyoApi = null;

	private boolean mIsVideoScreenShowing;

	private boolean mIsConnectingDialogShowing;

	private int mShowToastCount = 0;

	public VideoManager(RADialerUIEngine uiEngine) {
		mRaUIEngine = uiEngine;
		// Created once here; every delegating method below uses it, so it is non-null after
		// construction.
		m_vidyoApi = new VidyoApi(uiEngine);
		startUp();
	}

	public void startUp() {
		mIsVideoScreenShowing = false;
		mIsConnectingDialogShowing = false;
	}

	public void setPendingCameraPermissionMakeVideoCall(String extension) {
		mPendingCameraPermissionAction = PENDING_PERMISSION_ACTION_MAKE_VIDEO_CALL;
		mPendingPermissionMakeVideoExtension = extension;
	}

	public void setPendingCameraPermissionAcceptIncomingAddVideo(int callId) {
		mPendingCameraPermissionAction = PENDING_PERMISSION_ACTION_ACCEPT_INCOMING_ADD_VIDEO;
		mPendingAcceptIncomingAddVideoCallID = callId;
	}

	/**
	 * For actions that need no extra data, such as add video or answer; any stored extension or
	 * call ID is left as it was.
	 */
	public void setPendingCameraPermissionAction(int permissionAction) {
		mPendingCameraPermissionAction = permissionAction;
	}

	public void clearPendingCameraPermissionActions() {
		mPendingPermissionMakeVideoExtension = null;
		mPendingAcceptIncomingAddVideoCallID = -1;
		mPendingCameraPermissionAction = PENDING_PERMISSION_NO_ACTION;
	}

	/**
	 * Runs the recorded action, using the permission outcome to choose between a video and an
	 * audio variant, then clears the pending state so each recorded action runs at most once.
	 */
	public void doPendingCameraPermissionAction(boolean cameraPermissionGranted) {
		AxLog.d("VideoManager.doPendingPermissionActions() - mPendingCameraPermissionAction:"
				+ mPendingCameraPermissionAction
				+ " - mPendingPermissionMakeVideoExtension:"
				+ mPendingPermissionMakeVideoExtension
				+ " - mPendingAcceptIncomingAddVideoCallID:"
				+ mPendingAcceptIncomingAddVideoCallID + "\n");

		switch (mPendingCameraPermissionAction) {

		// Make Video Call
		case PENDING_PERMISSION_ACTION_MAKE_VIDEO_CALL:
			// A null or empty extension places no call at all, neither video nor audio.
			if (!TextUtils.isEmpty(mPendingPermissionMakeVideoExtension)) {
				if (cameraPermissionGranted)
					mRaUIEngine
							.makeVideoCall(mPendingPermissionMakeVideoExtension);
				else
					mRaUIEngine
							.makeAudioCall(mPendingPermissionMakeVideoExtension);
			}
			break;

		// Add Video
		case PENDING_PERMISSION_ACTION_ADD_VIDEO:
			// Without permission, add video is simply not attempted and the call continues as it
			// is.
			if (cameraPermissionGranted)
				mRaUIEngine.addVideo();
			break;

		// Accept Add Video
		case PENDING_PERMISSION_ACTION_ACCEPT_INCOMING_ADD_VIDEO:
			if (mPendingAcceptIncomingAddVideoCallID > -1) {
				// The call may have ended while the permission prompt was open, so it is looked up
				// again; if it is missing, neither accept nor reject is sent.
				if (mRaUIEngine.getUIState()
						.getCallByCallId(mPendingAcceptIncomingAddVideoCallID) != null) {
					if (cameraPermissionGranted)
						mRaUIEngine
								.acceptAddVideo(mPendingAcceptIncomingAddVideoCallID);
					else
						mRaUIEngine
								.rejectAddVideo(mPendingAcceptIncomingAddVideoCallID);
				}
			}
			break;

		// Answer (3 = with video, 1 = audio only)
		case PENDING_PERMISSION_ACTION_ANSWER_VIDEO_CALL:
			if (cameraPermissionGranted)
				mRaUIEngine.answer(3);
			else
				mRaUIEngine.answer(1);
			break;

		// Answer & End
		case PENDING_PERMISSION_ACTION_ANSWER_END_VIDEO_CALL:
			if (cameraPermissionGranted)
				mRaUIEngine.answerAndEnd(3);
			else
				mRaUIEngine.answerAndEnd(1);
			break;

		}

		// Runs even when no case matched, for example with -1 or an unknown code.
		clearPendingCameraPermissionActions();
	}

	public boolean isVideoScreenShowing() {
		return mIsVideoScreenShowing;
	}

	public void setVideoScreenShowing(boolean isVideoScreenShowing) {
		this.mIsVideoScreenShowing = isVideoScreenShowing;

		// While video is on screen, proximity blanking stays off so the display stays lit. Setting
		// false during a call turns it back on, but not once isMidcallScreenDone is true.
		if (mIsVideoScreenShowing) {
			mRaUIEngine.deinitProximityForTurningScreenOff();
		} else {
			// Turn proximity back on (turn off screen when near an object)
			// unless the midcall screen is already done
			if (!mRaUIEngine.getUIState().isMidcallScreenDone())
				mRaUIEngine.initProximityForTurningScreenOff();

		}
	}

	public boolean isConnectingDialogShowing() {
		return mIsConnectingDialogShowing;
	}

	public void setConnectingDialogShowing(boolean isConnectingDialogShowing) {
		this.mIsConnectingDialogShowing = isConnectingDialogShowing;
		// Any change of the dialog flag, shown or hidden, restarts the toast budget at zero.
		resetShowToastCount();
	}

	public void showDialogContent(String title, String content) {
		showCustomToast(title, content);
	}

	public boolean isVideoCallEnded() {
		// A video call ID of -1 counts as ended; any other value, including 0, counts as ongoing.
		return (getVideoCallId() == -1);
	}

	public boolean getVideoActive() {
		return m_vidyoApi.getVideoActive();
	}

	public boolean getVideoConnecting() {
		return m_vidyoApi.getVideoConnecting();
	}

	public void notifyVideoActived(boolean actived) {
		// reset to show toast count
		resetShowToastCount();

		// connected -> dismiss the connecting dialog
		if (actived) {
			// Activation dismisses the connecting dialog and disables proximity blanking; a false
			// notification only resets the toast counter.
			mRaUIEngine.dismissConnectingDialog();

			mRaUIEngine.deinitProximityForTurningScreenOff();

			// Wake up the screen
			PowerManager pm = (PowerManager) RADialer.getInstance()
					.getSystemService(Context.POWER_SERVICE);

			// ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is acquired, and
			// ON_AFTER_RELEASE keeps it on briefly after the immediate release below. This wakes
			// the display without holding the lock.
			@SuppressWarnings("deprecation")
			android.os.PowerManager.WakeLock wl = pm.newWakeLock(
					PowerManager.SCREEN_BRIGHT_WAKE_LOCK
							| PowerManager.ACQUIRE_CAUSES_WAKEUP
							| PowerManager.ON_AFTER_RELEASE, "tag");

			wl.acquire();
			wl.release();
		}
	}

	public void resetShowToastCount() {
		mShowToastCount = 0;
	}

	/**
	 * Returns STATE_SHOW_NOTHING once the cap is reached and STATE_SHOW_TOAST otherwise. For
	 * example, after a reset the first three calls show toasts and the fourth returns
	 * STATE_SHOW_NOTHING without touching the UI.
	 */
	public int showCustomToast(String title, String content) {
		// show at most SHOW_TOAST_MAX_TIME toasts until the count is reset
		if (mShowToastCount >= SHOW_TOAST_MAX_TIME)
			return DialogManager.STATE_SHOW_NOTHING;
		else
			++mShowToastCount;

		// Inflate the custom toast layout
		LayoutInflater inflater = RADialer.getInstance().getLayoutInflater();
		// Both the inflater and the root view come from RADialer.getInstance(), so that instance
		// must be non-null whenever a toast is allowed.
		View layout = inflater.inflate(R.layout.toast_custom_layout,
				(ViewGroup) RADialer.getInstance().findViewById(
						R.id.toast_layout_root));

		// Set the Title and content
		TextView localTitle = (TextView) layout.findViewById(R.id.title);
		localTitle.setText(title);
		TextView localContent = (TextView) layout.findViewById(R.id.content);
		localContent.setText(content);

		// create Toast
		final Toast toast = new Toast(RADialer.getInstance());
		toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.setView(layout);

		// Show toast
		toast.show();

		// Count down timer to auto-show Toast
		new CountDownTimer(SHOW_TOAST_MAX_TIME * 2 * 1000, 1000) {
			public void onTick(long millisUntilFinished) {
				toast.show();
			}

			public void onFinish() {
				toast.show();
			}
		}.start();

		return DialogManager.STATE_SHOW_TOAST;
	}

	public void initialize(RADialer RADialer, int guiState, Handler handler,
			int width, boolean mediaOnly) {
		m_vidyoApi.initialize(RADialer, guiState, handler, width, mediaOnly);
	}

	public void uninitialize() {
		m_vidyoApi.uninitialize();
	}

	public void SetHandler(Handler handler) {
		m_vidyoApi.SetHandler(handler);
	}

	public int getCameraState() {
		return m_vidyoApi.getCameraState();
	}

	public void setCameraState(int cameraState) {
		m_vidyoApi.setCameraState(cameraState);
	}

	public int getGuiState() {
		return m_vidyoApi.getGuiState();
	}

	public int getVideoCallId() {
		return m_vidyoApi.getVideoCallId();
	}

	/**
	 * Stored in VidyoApi and read back by getVideoCallId and isVideoCallEnded.
	 */
	public void setVideoCallId(int intExtra) {
		m_vidyoApi.setVideoCallId(intExtra);
	}

	public void setWaitForNextVideo(boolean flag) {
		m_vidyoApi.setWaitForNextVideo(flag);
	}

	public boolean isWaitForNextVideo() {
		return m_vidyoApi.isWaitForNextVideo();
	}

	public void initializeMediaOnly(RADialer RADialer, int minimalWidth,
			Handler handler, int number, boolean mediaOnly) {
		m_vidyoApi.initializeMediaOnly(RADialer, minimalWidth, handler, number,
				mediaOnly);
	}

	public void endCall() {
		m_vidyoApi.endCall();
	}

	public void dismissVideoScreen() {
		m_vidyoApi.dismissVideoScreen();
	}

	public void notifyCameraState() {
		m_vidyoApi.notifyCameraState();
	}

	public void notifyGuiState() {
		m_vidyoApi.notifyGuiState();
	}

	public void startVideoCall(int callId, String address, int guiType,
			String type, int systemID, String remote, int width, int height) {
		m_vidyoApi.startVideoCall(callId, address, guiType, type, systemID,
				remote, width, height);
	}

	public void mediaOnlyCommand(int callId, String calledNumber,
			int appGuiState, int deviceId, int LMap) {
		m_vidyoApi.mediaOnlyCommand(callId, calledNumber, appGuiState,
				deviceId, LMap);

	}

	public void vidyoApiResume() {
		m_vidyoApi.resume();
	}

	public void setOrientation(int displayRotation) {
		m_vidyoApi.setOrientation(displayRotation);
	}

	public void renderPreview() {
		m_vidyoApi.renderPreview();
	}

	public void renderRemote() {
		m_vidyoApi.renderRemote();
	}

	public void renderRelease(int cameraState) {
		m_vidyoApi.renderRelease(cameraState);
	}

	public void resize(int localViewPos, int hasAudioCall, int appState) {
		m_vidyoApi.resize(localViewPos, hasAudioCall, appState);
	}

	public void touchEvent(int action, int i, int j, int k) {
		m_vidyoApi.touchEvent(action, i, j, k);
	}

	public void toggleCamera() {
		m_vidyoApi.toggleCamera();
	}

	public void startCamera(int cameraState) {
		m_vidyoApi.startCamera(cameraState);
	}

	public void stopCamera(int cameraState) {
		m_vidyoApi.stopCamera(cameraState);
	}

	public void setRemoteName(String username) {
		m_vidyoApi.setRemoteName(username);
	}

	public void videoApiCmd(int code, int velocity, int values) {
		m_vidyoApi.videoApiCmd(code, velocity, values);
	}

	public void holdOrRetrieve(CallControlUIState callState) {
		m_vidyoApi.holdOrRetrieve(callState);
	}

	public String getAppClientGuiStateString(int callState) {
		return m_vidyoApi.getAppClientGuiStateString(callState);
	}

	public void mediaOnlyClientStopSendVideo(int callId) {
		m_vidyoApi.mediaOnlyClientStopSendVideo(callId);

	}

	public boolean isUseBackCamera() {
		return m_vidyoApi.isUseBackCamera();
	}
}
