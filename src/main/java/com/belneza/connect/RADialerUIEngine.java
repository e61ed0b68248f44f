/*
 * Turns numbered messages from the call engine into UI effects: call-state updates, notifications,
 * toasts, dialogs and screen changes. It also carries UI requests back down, as makeCall, answer,
 * endCall and the other wrappers call CcApi. The class is a Handler, so handleMessage runs on the
 * looper given at construction. CallControlUIState m_uiState is the shared model of all calls, and
 * both directions read and update it. Observer vectors fan events out to listeners, and
 * onActivityResume and onActivityPause keep the foreground flag, which decides between
 * notifications and dialogs, between direct delivery and parked contact notices, and whether the
 * repeating idle report to the engine runs.
 */
package com.belneza.connect;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.graphics.drawable.Icon;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.provider.CallLog;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.belneza.connect.TransferDatabase.TransferDatabase;
import com.belneza.connect.cas.CasManager;
import com.belneza.connect.common.CMRBasicConfig;
import com.belneza.connect.dialog.DialogManager;
import com.belneza.connect.jni.ax.AxUtils;
import com.belneza.connect.jni.callcontrol.CcApi;
import com.belneza.connect.jni.commmgr.ComManager;
import com.belneza.connect.jni.configmgr.configMgr;
import com.belneza.connect.jni.configmgr.configParams;
import com.belneza.connect.jni.transmgr.DirectoryUserEntry;
import com.belneza.connect.manager.AppPermissionManager;
import com.belneza.connect.manager.CrossLaunchManager;
import com.belneza.connect.manager.LocalizationManager;
import com.belneza.connect.manager.ScreenManager;
import com.belneza.connect.manager.VoicemailDataManager;
import com.belneza.connect.search.ContactNumberEntry;
import com.belneza.connect.ui.IMRingtone;
import com.belneza.connect.ui.ReverseDialNotificationManager;
import com.belneza.connect.ui.mainscreen.InCallScreen;
import com.belneza.connect.ui.mainscreen.VideoScreen;
import com.belneza.connect.ui.menuscreen.SettingLoggingScreen;
import com.belneza.connect.ui.slidingmenu.framework.RADialerScreenAbstract;
import com.belneza.connect.util.CommonUtils;
import com.belneza.connect.util.NewRelicHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.webrtc.voiceengine.AudioDeviceAndroid;

/**
 * The class is also the proximity SensorEventListener fallback, the receiver of connection-status
 * and certificate callbacks from ComManager, and the tick listener that CallTime uses to refresh
 * the ongoing call notification.
 */
public class RADialerUIEngine extends Handler
		implements SensorEventListener,ComManager.ConnectionStausListener,CallTime.OnTickListener {
	private static String TAG = "RADialerUIEngine";
    private static final int NOTIFICATION_ID = 1;
    /**
     * Notifications are identified by a tag and id pair. cancel must use the same pair as notify,
     * as the voicemail case in handleMessage does with VOICEMAIL_TAG and
     * VOICEMAIL_NOTIFICATION_ID. The missed-call notification is posted with
     * MISSED_CALL_NOTIFICATION as its tag.
     */
    public static final String VOICEMAIL_NOTIFICATION = "VoiceMail_Notification";
    public static final int VOICEMAIL_NOTIFICATION_ID = 10;
    public static final String MISSED_CALL_NOTIFICATION = "MissedCall_Notification";
    public static final int MISSED_SIP_CALL_NOTIFICATION_ID = 11;
    public static final String MISSED_CALL_TAG = "MissedCall";
    public static final String VOICEMAIL_TAG = "VoiceMail";
	/**
	 * The ongoing call notification is posted without a tag under this id, so each tick replaces
	 * it, and updateCallNotification cancels it by this id alone once no live call remains.
	 */
	private static final int CALL_DURATION_NOTIFICATION = 123;
	/**
	 * onSensorChanged counts a reading as near only when it is below this value and below the
	 * sensor's maximum range. For example, 3.0 on a sensor with range 5.0 is near, and 5.0 on the
	 * same sensor is far.
	 */
	private static final float PROXIMITY_THRESHOLD = 8.0f;
	
    private static final int APPLICATION_GO_TO_BACKGROUND_TIMER = 750;

    /**
     * Only read in readyForInCallAppBringToForeground. While it is null, every window flag change
     * there is skipped.
     */
    private static Window window;

    public static String MENU_SCREEN = "menu_screen";
    public static String MAIN_SCREEN = "main_screen";
    public static String IDENTITY_PRIMARY_STACK_FRAGMENT = "identity_primary_statck_selection";
    public static String GLOBAL_SEARCH_FRAGMENT = "identity_primary_statck_selection_menu_screen";
	
    /**
     * Maps CcApi disconnect reasons to string resources for the end-of-call toast in
     * updateCallStatus. A reason missing from the map falls back to the CallStateReasonNormal
     * entry.
     */
    private static final HashMap<Integer, Integer> mDisconnectReasonMap = new HashMap<Integer, Integer>();
	/**
	 * Maps numeric cause codes to string resources. Codes not listed, for example 11 through 16,
	 * fall back to the entry for 0 in updateCallStatus.
	 */
	private static final HashMap<Integer, Integer>  mQ850CauseMap= new HashMap<Integer, Integer>();

	static {
		// Both maps are filled once when the class loads and are only read afterwards, so lookups
		// from any thread see the complete table.
		mDisconnectReasonMap.put(CcApi.CallStateReasonNormal, R.string.CallStateReasonNormal);
		mDisconnectReasonMap.put(CcApi.CallStateReasonBusy, R.string.CallStateReasonBusy);
		mDisconnectReasonMap.put(CcApi.CallStateReasonNetworkBusy, R.string.CallStateReasonNetworkBusy);
		mDisconnectReasonMap.put(CcApi.CallStateReasonRetrieved, R.string.CallStateReasonRetrieved);
		mDisconnectReasonMap.put(CcApi.CallStateReasonTransfering, R.string.CallStateReasonTransfering);
		mDisconnectReasonMap.put(CcApi.CallStateReasonTransfered, R.string.CallStateReasonTransfered);
		mDisconnectReasonMap.put(CcApi.CallStateReasonTransferFailed, R.string.CallStateReasonTransferFailed);
		mDisconnectReasonMap.put(CcApi.CallStateReasonHandover, R.string.CallStateReasonHandover);
		mDisconnectReasonMap.put(CcApi.CallStateReasonHangupNotAllowed, R.string.CallStateReasonHangupNotAllowed);
		mDisconnectReasonMap.put(CcApi.CallStateReasonDirectCall, R.string.CallStateReasonDirectCall);
		mDisconnectReasonMap.put(CcApi.CallStateReasonDoesNotExist, R.string.CallStateReasonDoesNotExist);
		mDisconnectReasonMap.put(CcApi.CallStateReasonUserNotFound, R.string.CallStateReasonUserNotFound);
		mDisconnectReasonMap.put(CcApi.CallStateReasonMediaError, R.string.CallStateReasonMediaError);
		mDisconnectReasonMap.put(CcApi.CallStateReasonPrivateCall, R.string.CallStateReasonPrivateCall);
		mDisconnectReasonMap.put(CcApi.CallStateReasonReverseDialCall, R.string.CallStateReasonReverseDialCall);
		mDisconnectReasonMap.put(CcApi.CallStateReasonCallAdmissionControlBusy, R.string.CallStateReasonCallAdmissionControlBusy);
		mDisconnectReasonMap.put(CcApi.CallStateReasonServerError, R.string.CallStateReasonServerError);
		mDisconnectReasonMap.put(CcApi.CallStateReasonOfferingSilence, R.string.CallStateReasonOfferingSilence);
		mDisconnectReasonMap.put(CcApi.CallStateReasonCallRejected, R.string.CallStateReasonCallRejected);
		mDisconnectReasonMap.put(CcApi.CallStateReasonBadRequest, R.string.CallStateReasonBadRequest);
		mDisconnectReasonMap.put(CcApi.CallStateReasonAnsweredElsewhere, R.string.CallStateReasonAnsweredElsewhere);
		mDisconnectReasonMap.put(CcApi.CallStateReasonReverseDialCallRequired, R.string.CallStateReasonReverseDialCallRequired);

		mQ850CauseMap.put(0, R.string.q850_0);
		mQ850CauseMap.put(1, R.string.q850_1);
		mQ850CauseMap.put(2, R.string.q850_2);
		mQ850CauseMap.put(3, R.string.q850_3);
		mQ850CauseMap.put(4, R.string.q850_4);
		mQ850CauseMap.put(5, R.string.q850_5);
		mQ850CauseMap.put(6, R.string.q850_6);
		mQ850CauseMap.put(7, R.string.q850_7);
		mQ850CauseMap.put(8, R.string.q850_8);
		mQ850CauseMap.put(9, R.string.q850_9);
		mQ850CauseMap.put(10, R.string.q850_10);
		mQ850CauseMap.put(17, R.string.q850_17);
		mQ850CauseMap.put(18, R.string.q850_18);
		mQ850CauseMap.put(19, R.string.q850_19);
		mQ850CauseMap.put(20, R.string.q850_20);
		mQ850CauseMap.put(21, R.string.q850_21);
		mQ850CauseMap.put(22, R.string.q850_22);
		mQ850CauseMap.put(26, R.string.q850_26);
		mQ850CauseMap.put(27, R.string.q850_27);
		mQ850CauseMap.put(28, R.string.q850_28);
		mQ850CauseMap.put(29, R.string.q850_29);
		mQ850CauseMap.put(30, R.string.q850_30);
		mQ850CauseMap.put(31, R.string.q850_31);
		mQ850CauseMap.put(34, R.string.q850_34);
		mQ850CauseMap.put(35, R.string.q850_35);
		mQ850CauseMap.put(38, R.string.q850_38);
		mQ850CauseMap.put(39, R.string.q850_39);
		mQ850CauseMap.put(40, R.string.q850_40);
		mQ850CauseMap.put(41, R.string.q850_41);
		mQ850CauseMap.put(42, R.string.q850_42);
		mQ850CauseMap.put(43, R.string.q850_43);
		mQ850CauseMap.put(44, R.string.q850_44);
		mQ850CauseMap.put(46, R.string.q850_46);
		mQ850CauseMap.put(47, R.string.q850_47);
		mQ850CauseMap.put(49, R.string.q850_49);
		mQ850CauseMap.put(50, R.string.q850_50);
		mQ850CauseMap.put(52, R.string.q850_52);
		mQ850CauseMap.put(53, R.string.q850_53);
		mQ850CauseMap.put(54, R.string.q850_54);
		mQ850CauseMap.put(55, R.string.q850_55);
		mQ850CauseMap.put(57, R.string.q850_57);
		mQ850CauseMap.put(58, R.string.q850_58);
		mQ850CauseMap.put(62, R.string.q850_62);
		mQ850CauseMap.put(63, R.string.q850_63);
		mQ850CauseMap.put(65, R.string.q850_65);
		mQ850CauseMap.put(66, R.string.q850_66);
		mQ850CauseMap.put(69, R.string.q850_69);
		mQ850CauseMap.put(70, R.string.q850_70);
		mQ850CauseMap.put(79, R.string.q850_79);
		mQ850CauseMap.put(81, R.string.q850_81);
		mQ850CauseMap.put(82, R.string.q850_82);
		mQ850CauseMap.put(83, R.string.q850_83);
		mQ850CauseMap.put(84, R.string.q850_84);
		mQ850CauseMap.put(85, R.string.q850_85);
		mQ850CauseMap.put(86, R.string.q850_86);
		mQ850CauseMap.put(87, R.string.q850_87);
		mQ850CauseMap.put(88, R.string.q850_88);
		mQ850CauseMap.put(90, R.string.q850_90);
		mQ850CauseMap.put(91, R.string.q850_91);
		mQ850CauseMap.put(95, R.string.q850_95);
		mQ850CauseMap.put(96, R.string.q850_96);
		mQ850CauseMap.put(97, R.string.q850_97);
		mQ850CauseMap.put(98, R.string.q850_98);
		mQ850CauseMap.put(99, R.string.q850_99);
		mQ850CauseMap.put(100, R.string.q850_100);
		mQ850CauseMap.put(101, R.string.q850_101);
		mQ850CauseMap.put(102, R.string.q850_102);
		mQ850CauseMap.put(103, R.string.q850_103);
		mQ850CauseMap.put(110, R.string.q850_110);
		mQ850CauseMap.put(111, R.string.q850_111);
		mQ850CauseMap.put(127, R.string.q850_127);
	}
	
	/**
	 * Each add method removes the listener before adding it, so a listener registered twice is
	 * still notified once. The notify loops re-read size() on every pass, so they do not hold the
	 * list's lock during callbacks.
	 */
	Vector<RADialerUIListener> m_UIObservers = new Vector<RADialerUIListener>();
	Vector<RADialerRegisterListener> m_RegisterObservers = new Vector<RADialerRegisterListener>();
	Vector<VoicMailListener> m_VoiceMailObservers = new Vector<VoicMailListener>();
	Vector<RTPStatisticsListener> m_RTPStatisticsListeners = new Vector<RTPStatisticsListener>();
	Vector<ContactManagerListener> m_ContactManagerObservers = new Vector<ContactManagerListener>();
	/**
	 * Keyed by eContactChangeNotification, eVoiceMailNotification or eRTPStatisticsNotification.
	 * Each list holds observers whose notice was deferred while the app was in the background,
	 * with no observer listed twice.
	 */
	HashMap<Integer, ArrayList<Object>> m_PendingRequestMessages = new HashMap<Integer, ArrayList<Object>>();
	/**
	 * Shared model of every known call. handleCallState, makeCall, endCall and the video methods
	 * update it, and screens read it through getUIState.
	 */
	CallControlUIState m_uiState = new CallControlUIState();

    private CMRBasicConfig cmrBasicConfig;

	private boolean midCallScreenUp = false;
	/**
	 * The registration call type from the last successful line-status message, where arg1 is 0 and
	 * arg2 carries the type. makeCall maps it to a routing mode when the last-choice preference is
	 * 1 or 2.
	 */
	private int m_sipRegisteredType = CcApi.CallTypeUnknown;
	/**
	 * Set by onActivityResume and cleared by onActivityPause. Several paths check it against
	 * RADialer to decide whether to open a screen now or defer it through the force-open bundle.
	 */
	private Activity m_currentActivity = null;
    /**
     * Set by message 6. showConfigInvalidDialog consumes it once an activity is current, so a
     * dialog requested while no activity was up appears on the next resume.
     */
    private boolean m_userDisabledNeedReprovision = false;
	/**
	 * Holds the call media of each missed SIP call since resetNumberMissedCalls. Its size is the
	 * count shown in the notification, and its contents decide whether every missed call was
	 * video.
	 */
	private ArrayList<Integer> mMissCallsCallMediaList = new ArrayList<Integer>();
	private NotificationManager mNotificationManager;
	/**
	 * Changes only in onActivityResume and onActivityPause. It picks notification or dialog for
	 * new voicemail, delivery or parking for contact notices, and whether the idle report repeats.
	 */
	private boolean m_appInForeground = false;

	private PresenceUIEngine m_peUIEngine = new PresenceUIEngine();
	private boolean m_disconnectToastShowing = false;
	private boolean m_rvNotificationOff=false;
	/**
	 * The count passed to the previous notifyNewVoicemail call. A new alert is raised only when a
	 * later count is higher than this value.
	 */
	private int mCurrentUnHeardVMCount = 0;
	/**
	 * Both fields stay -1 until the first audio-route message (what 2) stores its arg1 and arg2.
	 */
	private int mCallAudioRoute = -1;
	private int mCallAudioRouteState = -1;
	
	/**
	 * Call-failed reasons arrive in arg1 of message 8 as offsets from this base, from 201 to 211.
	 * eGetConfigDeviceFailed and eCallBusy lie outside that range and are matched separately in
	 * the same switch.
	 */
	public static final int eRAErrorStart = 200; 
	
	public static final int eCallHandoutFailed = eRAErrorStart + 1; 
	public static final int eCallInterfaceNone = eRAErrorStart + 2; 
	public static final int eCallInterfaceNoneForVideo = eRAErrorStart + 3; 
	public static final int eCallNetworkError = eRAErrorStart + 4;	
	public static final int eCallFailed = eRAErrorStart + 5; 
	public static final int eCallNoLocalCodec = eRAErrorStart + 6; 
	
	public static final int eCallVideoFailed = eRAErrorStart + 7;
	public static final int eCallVideoRejectedTryAgain = eRAErrorStart + 8;
	public static final int eCallVideoDropped = eRAErrorStart + 9;
	public static final int eCallVideoRejected = eRAErrorStart + 10;
	public static final int eCallVideoAnswerAudioOnly = eRAErrorStart + 11;
	
	public static final int eGetConfigDeviceFailed = 115; 
	public static final int eCallBusy = 400;
	
	public static final int eRAErrorEnd = eRAErrorStart + 99; 
	
	private boolean m_registeredProximitySensor = false;
	/**
	 * Passed as the wake-lock level in initProximityForTurningScreenOff. If creating that lock
	 * throws, the handle stays null and the code registers a sensor listener instead.
	 */
	private int PROXIMITY_SCREEN_OFF_WAKE_LOCK = 32;
	private PowerManager.WakeLock m_proximityWakeLock = null;
	private KeyguardManager.KeyguardLock mKeyguardLock = null;
	private SensorManager m_sensorManager = null;
	private Sensor m_proximitySensor = null;
	/**
	 * Set when the sensor listener is registered, so onSensorChanged discards the first reading
	 * after each registration.
	 */
	private boolean m_proximityEventFirstTime = false;
	
	public static final int TRIGGER_CAS_REFRESH = 900;
	public static final int UPDATE_CAS_STATUS = 901;
	/**
	 * A message this class posts to itself. While the app stays in the background, each delivery
	 * reports power state 1 to CcApi and re-posts itself NOTIFY_USER_IDLE_INTERVAL later.
	 * onActivityResume removes it.
	 */
	public static final int NOTIFY_USER_IDLE = 0x66;//102
	public static final int NOTIFY_USER_IDLE_INTERVAL = 5 * 60 * 1000;//5*60*1000 5 minutes
	/**
	 * After setWaitForVoicemail(true), the wait flag clears itself after 20000 ms unless
	 * setWaitForVoicemail(false) removes the timer first.
	 */
	private static final long VOICEMAIL_REQUEST_DELAY_INTERVAL = 20000L;
	
	/**
	 * Static, so other code can read it without the engine. handleCallState rewrites it on every
	 * call-state update: true only when the update's type is cell data and the active call is not
	 * idle.
	 */
	private static boolean SetCellDataCall = false;
	/**
	 * Created lazily by the first setWaitForVoicemail(true). new Handler() binds to the Looper of
	 * that calling thread, so the reset runs there.
	 */
	private Handler mVoicemailRequestDelayHandler;
	
	private static final int VOICEMAIL_REQUEST_DELAY_WHAT = 0;
	private boolean bluetoothSwap = false;

	public boolean isRestart = false;

	/**
	 * Every message posted to this engine is handled by handleMessage on the thread that owns the
	 * looper given here.
	 */
	RADialerUIEngine(Looper looper) {
		super(looper);
	}

	public boolean isBluetoothSwap() {
		return bluetoothSwap;
	}

	public void setBluetoothSwap(boolean bluetoothSwap) {
		this.bluetoothSwap = bluetoothSwap;
	}

	public boolean ismPersonalAndCellular() {
		return mPersonalAndCellular;
	}

	public void setmPersonalAndCellular(boolean mPersonalAndCellular) {
		this.mPersonalAndCellular = mPersonalAndCellular;
	}

	/**
	 * When true, askTurnOnCallOverCellData places calls without prompting about cellular data.
	 */
	private boolean mPersonalAndCellular = false;
	/**
	 * Holds 0 or 1 from the MWI flag of a voicemail message, but only when CAS is hidden.
	 * Otherwise it keeps whatever setCurrentMWI last stored.
	 */
	private int mCurrentMWI = 0;
	public int getCurrentMWI() {
		return mCurrentMWI;
	}

	public void setCurrentMWI(int mCurrentMWI) {
		this.mCurrentMWI = mCurrentMWI;
	}

	public void setCurrentUnHeardVMCount(int mCurrentUnHeardVMCount) {
		this.mCurrentUnHeardVMCount = mCurrentUnHeardVMCount;
	}

	/**
	 * The route and route state are stored exactly as received in message 2. The engine does not
	 * interpret them itself.
	 */
	public int GetCallAudioRoute()
	{
		return mCallAudioRoute;
	}


	public void SetCallAudioRoute(int mCallAudioRoute) {
		this.mCallAudioRoute = mCallAudioRoute;
	}


	public int GetCallAudioRouteState() {
		return mCallAudioRouteState;
	}


	public void SetCallAudioRouteState(int mCallAudioRouteState) {
		this.mCallAudioRouteState = mCallAudioRouteState;
	}


	public static void SetSetCellDataCall(boolean bSetCellDataCall)
	{
		SetCellDataCall = bSetCellDataCall;
	}
	public static boolean isCellDataCall()
	{
		return SetCellDataCall;
	}

	/**
	 * Returns null while the service is not running, so any caller outside the service lifetime
	 * must check the result before use.
	 */
	public static RADialerUIEngine getInstance(){

		RegisterService service = RegisterService.getService();
		return (service != null)?service.getUIEngine():null;
	}

	/**
	 * Precondition: RegisterService and its ComManager must already exist. Registers this engine
	 * for onConnectionStausChange and onCertificateNeedConfirm.
	 */
	public void addConnectionStatusListener() {
		RegisterService.getService().getComManager().addConnectionStatusListener(this);
		RegisterService.getService().getComManager().registerConnectionStatusObserver();
	}

	/**
	 * Skips both steps when ComManager is null. RegisterService.getService() itself must still be
	 * non-null.
	 */
	public void removeConnectionStatusListener() {
		if (RegisterService.getService().getComManager() != null){
			RegisterService.getService().getComManager().removeConnectionStatusListener(this);
			RegisterService.getService().getComManager().unRegisterConnectionStatusObserver();
		}
	}

	public Activity getCurrentActivity() {
		return m_currentActivity;
	}

	/**
	 * Every change of current activity retries the deferred config-invalid dialog, so a dialog
	 * requested while nothing was on screen shows once an activity becomes current.
	 */
	private void setCurrentActivity(Activity activity) {
		m_currentActivity = activity;
		showConfigInvalidDialog();
	}
	
	public int sipRegisteredType()
	{
		return m_sipRegisteredType;
	}

	/**
	 * Uses the service context, so it needs no activity on screen but does need a running service.
	 */
	public void showToast(CharSequence text) {
		Toast.makeText(RegisterService.getService(), text, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * RADialer must be alive: the custom layout is inflated through its inflater, and its toast
	 * root view is used as the parent.
	 */
	public void showCompletedTransferToast() {
        View layout = RADialer.getInstance().getLayoutInflater().inflate(R.layout.toast_complete_transfer_layout,(ViewGroup) RADialer.getInstance().findViewById(R.id.toast_layout_root));
        
        final Toast toast = new Toast(RADialer.getInstance());
        toast.setGravity(Gravity.FILL, 0, 0);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(layout);
        toast.show();
        
	}

		
	/**
	 * Builds an IMRingtone on the service context with the system default notification sound. It
	 * plays only if that new instance does not already report playing.
	 */
	public void playReverseNotificationRingtone(Context context)
	{
		IMRingtone imRingtone= new IMRingtone(RegisterService.getService(), RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
		if (imRingtone.isPlaying() == false)
		{
			imRingtone.play();
		}
	}
	
	/**
	 * Copies of a line-status message (what 0) and a new-voicemail message (what 4) that arrived
	 * before RADialer or the service existed. handlePendingMessages replays them.
	 */
	private Message mMessageLinePendingMessage = null;
	private Message pendingMessageNewVoiceMail = null;
	
	/**
	 * Replays the held messages through handleMessage, line status before voicemail, and sets each
	 * field to null afterwards, so a second call does nothing until new messages are held.
	 */
	public void handlePendingMessages() {
		/*
		 * Handle pending MessageLineStatus
		 */
		if (mMessageLinePendingMessage != null) {
			LogManager.getInstance().debug(TAG, "RADialerUIEnding.handlePendingMessage(): mMessageLinePendingMessage ="+ mMessageLinePendingMessage 
        			+ "[what=" + mMessageLinePendingMessage.what + "arg1=" + mMessageLinePendingMessage.arg1 + "arg2=" + mMessageLinePendingMessage.arg2 + "]");
			// An arg2 of 0 is only logged. The message is replayed either way.
			if (mMessageLinePendingMessage.arg2 == 0) {
				//Registration failed or lost
				LogManager.getInstance().error(TAG,"RADialerUIEnding.handlePendingMessage(): Unknown registration type.\n");
			}
			handleMessage(mMessageLinePendingMessage);
			mMessageLinePendingMessage = null;
		}
		
		if (pendingMessageNewVoiceMail != null) {
			int what = pendingMessageNewVoiceMail.what;
			String pendingVMInfo = "pendingMessageNewVoiceMail="+ pendingMessageNewVoiceMail + "[what=" + what + "]";
			LogManager.getInstance().debug(TAG, "RADialerUIEnding.handlePendingMessage():"+ pendingVMInfo);
			
			handleMessage(pendingMessageNewVoiceMail);
			pendingMessageNewVoiceMail = null;
			
		}
	}

	/**
	 * 
	 * @param msg
	 * handleMessage is received from main engine.
	 */

    @Override
	public void handleMessage(Message msg) {
		// Codes 0 to 17 come from the engine. TRIGGER_CAS_REFRESH, UPDATE_CAS_STATUS and
		// NOTIFY_USER_IDLE can be posted directly, and any other code reaches the default case and
		// is ignored.
		int msgType = msg.what;
		LogManager.getInstance().warning(TAG, "RADialerUIEngine.handleMessage(): what:" + msgType);
		// Presence engine events (7) are processed even without the UI
		if (msgType != 7 && RADialer.getInstance() == null)
		{
			LogManager.getInstance().warning(TAG,"RADialerUIEngine.handleMessage(): Failed. mInstance not available.\n");
			/*
			 * The initialization of UI is asynchronous since it takes time to load the library, only keep the line status message (0) for now.
			 */		
			if (msgType == 0) {
				LogManager.getInstance().debug(TAG,"RADialerUIEngine.handleMessage(): Temporary keep the message to re-handle it in RADialer.onResume(). msg.what=CcApi.MessageLineStatus(0)\\n");
                //Received the initial call registered SIP message, keep in temp for later processing
				 if (msg.arg1 == 0) {
		        	m_sipRegisteredType = msg.arg2;
		        
		        	LogManager.getInstance().debug(TAG,"RADialerUIEngine.handleMessage(): CcApi.MessageLineStatus. Registered with Mobility Router. m_sipRegisteredType=" 
	        				+ CcApi.callTypeToText(m_sipRegisteredType) + "(" + m_sipRegisteredType + ")\n");
		        	
			       getPeUIEngine().setShowDisabledPresenceServerNotify(false);
		        	
		        	if (RegisterService.getService() != null)
		        	{
		        		LogManager.getInstance().debug(TAG, "RADialerUIEnding.handleMessage() - what:" + msgType);
		        		RefreshingTicketHelper.getInstance().quickRefreshTicket();
		        	}
		        	//set broadcast to call login if not already login
					triggerCASRefresh();
		        } else {
		        	LogManager.getInstance().debug(TAG,"RADialerUIEngine.handleMessage(): CcApi.MessageLineStatus. Registration with Mobility Router failed.\n");
		        }
		        
		        //when the main UI display the presence horizontal bar in so needs to synchronize with the disable or enable status of register.
		        boolean registerStatus = msg.arg1 == 0;
		        m_peUIEngine.updateLine(registerStatus);
		 		
				notifyRegisterListeners();
				// copyFrom is needed because the framework recycles msg after handleMessage
				// returns, so keeping a reference to msg itself would later see reused fields.
				mMessageLinePendingMessage = new Message();
				mMessageLinePendingMessage.copyFrom(msg);
				// Returning skips the switch below for this message. Message types other than 0
				// that arrive without a UI fall through to the switch instead.
				return;
			}
		}
		
		switch (msgType) {
    	case 1: { // call status
            if (!(msg.obj instanceof CcApi.callStateObject)) {
                LogManager.getInstance().warning(TAG,"RADialerUIEngine.handleMessage(): received CcApi.MessageCallStatus but msg.obj is not an instance of CcApi.callStateObject.\n");
                break;
            }
    		final CcApi.callStateObject obj = (CcApi.callStateObject)msg.obj;
    		if ((obj.state == CcApi.CallStateDisconnected) || (obj.state == CcApi.CallStateIdle)) {
    			/*
                * Since we applied invite with replace but release the replaced first, when
                * media called again, sometime the event of CallMediaInterface will not get called.
                * So dismiss the connectingDialog whatever it is
                */
                dismissConnectingDialog();
    			// Disconnected and idle states reach handleCallState and updateCallStatus only 500
    			// ms later, through a Handler bound to the current thread's Looper. Other states
    			// are applied at once, so a later non-ending update can be handled before an
    			// ending one that is still waiting.
    			new Handler().postDelayed(
                        new Runnable() {
                            public void run() {
                            	handleCallState(obj);
                	    		updateCallStatus(obj);
                        
                            }
                        },500);
    			
    		}
    		else {
    			handleCallState(obj);
	    		updateCallStatus(obj);
    		}
    		break;
    	}
    	case 0: { // line status
    		// arg1 of 0 means registered, with the call type in arg2. Any other arg1 is handled as
    		// a failed or lost registration.
    		if (msg.arg1 == 0) {
	        	m_sipRegisteredType = msg.arg2;
	        	LogManager.getInstance().debug(TAG,"RADialerUIEngine.handleMessage(): CcApi.MessageLineStatus. Registered with Mobility Router. m_sipRegisteredType=" 
        				+ CcApi.callTypeToText(m_sipRegisteredType) + "(" + m_sipRegisteredType + ")\n");

		       getPeUIEngine().setShowDisabledPresenceServerNotify(false);
		
	        	if (RegisterService.getService() != null)
	        	{
	        		LogManager.getInstance().debug(TAG, "RADialerUIEnding.handleMessage() - what:" + msgType);
	        		RefreshingTicketHelper.getInstance().quickRefreshTicket();
	        	}

	        	//set broadcast to call login if not already login
				triggerCASRefresh();
				// The flag starts true and every failed registration sets it again, so the first
				// successful registration, and the first one after each loss, refetches UIM groups
				// and contacts and resubscribes to events.
				if (mIsNeedGetUIMContact){
					PresenceUIMEngine.getInstance().getGroupsAndContactsFromServer();
					PresenceUIMEngine.getInstance().eventsSubscription();
					mIsNeedGetUIMContact = false;
				}
	        
	        } else {
	        	LogManager.getInstance().debug(TAG,"RADialerUIEngine.handleMessage(): CcApi.MessageLineStatus. Registration with Mobility Router failed.\n");
				// Losing registration aborts all CAS work and marks voicemail data for a refresh.
				mIsNeedGetUIMContact = true;
				CasManager.getInstance().abortAll("Mobility router connection lost.");

				VoicemailDataManager.getInstance().setNeedRefresh(true);
			}
	        
	        //when the main UI display the presence horizontal bar in so needs to synchronize with the disable or enable status of register.
	        boolean registerStatus = msg.arg1 == 0;
	        m_peUIEngine.updateLine(registerStatus);
			
			notifyRegisterListeners();
			
    		break;
    	}

    	case 2: { // audio routes

			// Both values are stored before listeners run, so a listener that reads
			// GetCallAudioRoute during the callback sees the new route.
			mCallAudioRoute = msg.arg1;
			mCallAudioRouteState = msg.arg2;

			for(int i = 0; i < m_UIObservers.size(); i++)
			{
				m_UIObservers.elementAt(i).audioRouteEventReceived(mCallAudioRoute,mCallAudioRouteState);
			}
    		break;
    	}
    		
    	case 3: { // new client version
    		// Reads the new version text and the image URL from the bundle keys newVersion and
    		// imgUrl. Without RADialer the prompt is dropped, not held for later.
    		Bundle bundle = msg.getData();
    		String cr = bundle.getString("newVersion");
    		String up = bundle.getString("imgUrl");
    		if(RADialer.getInstance() == null){
    			return;
    		}
    		RADialer.getInstance().promptDownLoadNewVersionDialog(cr,up);
    		break;
    	}

    	case 4: { // new voice mail
            Context context = RegisterService.getService();
            if (context == null) {
                // No service context yet, so a copy of the message is kept for handlePendingMessages.
                pendingMessageNewVoiceMail = new Message();
                pendingMessageNewVoiceMail.copyFrom(msg);
                break;
            }

    		Bundle data =msg.getData();
    		boolean mwi = data.getBoolean("mwi");
    		
    		int newVmail = data.getInt("newVmail");
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Without the MWI flag, the voicemail notification is removed. With it, any existing
            // notification is left as it is.
            if (!mwi) {
                notificationManager.cancel(VOICEMAIL_TAG, VOICEMAIL_NOTIFICATION_ID);
			}

			// When CAS is hidden, listeners receive 0 or 1 from the MWI flag, and the same value
			// goes into mCurrentMWI. Otherwise they receive the newVmail count, and mCurrentMWI is
			// not changed.
			if (configMgr.isCASNeedHidden()) {
                LogManager.getInstance().debug(TAG, "RADialerUIEngine.handleMessage(): CcApi.MessageNewVoiceMail_MWI: " + (mwi ? 1 : 0));
                notifyVoiceMailListeners(mwi ? 1 : 0);
                setCurrentMWI(mwi ? 1 : 0);
            } else {

                LogManager.getInstance().debug(TAG,"RADialerUIEngine.handleMessage(): CcApi.MessageNewVoiceMail: " + newVmail);
                notifyVoiceMailListeners(newVmail);

            }
    		break;	
    	}

    	case 5: { // troubleshooting log request status
    		// Passes arg1 as the status to the troubleshooting log request held by
    		// SettingLoggingScreen, if one is in progress.
    		int status = msg.arg1;
    		if (SettingLoggingScreen.m_requestTaskTroubleShooting != null) {
    			((LogfileRequest) SettingLoggingScreen.m_requestTaskTroubleShooting.getRequest()).setRequestEventStatus(status);
    		}
    		break;
    	}

    	case 6: { // user disabled, needs reprovisioning
    		// The flag is set before the dialog call, so when no activity is current the dialog
    		// waits for the next onActivityResume.
    		m_userDisabledNeedReprovision = true;
    		CommonUtils.doPreLogout(false, true);
    		showConfigInvalidDialog();
    		break;
    	}

    	case 7: { // presence engine event
    		Bundle bundle = msg.getData();
    		int type = msg.arg1;
    		m_peUIEngine.processPeEvent(type, bundle);
    		break;
    	}
    		
    	case 8: { // call failed
    		LogManager.getInstance().debug(TAG, "RADialerUIEngine.handleMessage(): CcApi.MessageCallFailedEvent.\n");
    		// Without RADialer a call-failed message is dropped, because every text below is read
    		// from its resources.
    		if (RADialer.getInstance() == null) {
    			
    			break;
    		}

    		// The video reasons also dismiss the connecting dialog, and set a text only when video
    		// availability is 0. A null or empty text means no toast. An unknown code is formatted
    		// into unknown_error, so arg1 250 produces that template filled with 250.
    		String message = null;
    		switch(msg.arg1)
    		{
    			case eCallHandoutFailed:
    				message = RADialer.getInstance().getString(R.string.call_failed_reason_No_interface_to_handout);
    				break;
    			case eCallInterfaceNone:
    				message = RADialer.getInstance().getString(R.string.call_failed_reason_no_interface_available);
    				break;
    			case eCallInterfaceNoneForVideo:
    				dismissConnectingDialog();
        			if (configMgr.getVideoCallAVailability() == 0) {
        				message = RADialer.getInstance().getString(R.string.call_failed_reason_no_interface_for_video_available);
        			}
    				break;
    			case eCallNetworkError:
    				message = RADialer.getInstance().getString(R.string.call_failed_reason_network);
    				break;
    			case eCallFailed:
    				message = RADialer.getInstance().getString(R.string.call_failed_reason_default);
    				break;
    			case eCallNoLocalCodec:
    				message = RADialer.getInstance().getString(R.string.call_failed_reason_local_codec);
        			break;
    			case eGetConfigDeviceFailed:
    				message = RADialer.getInstance().getString(R.string.GetConfigDeviceFailed);
    				break;
    			case eCallVideoFailed:
    			case eCallVideoRejectedTryAgain:
    			case eCallVideoDropped:
    			case eCallVideoRejected:
    				dismissConnectingDialog();
    				if (configMgr.getVideoCallAVailability() == 0) {
    					message = RADialer.getInstance().getString(R.string.video_failed_reason_default);
    				}
    				break;
    			case eCallVideoAnswerAudioOnly:
    				dismissConnectingDialog();
    				if (configMgr.getVideoCallAVailability() == 0) {
    					message = RADialer.getInstance().getString(R.string.video_failed_answer_audio_only);
    				}
    				break;
    			case eCallBusy:
    				message = RADialer.getInstance().getString(R.string.CallStateNumberBusy);
    				break;
    			default:
    				message = String.format(RADialer.getInstance().getString(R.string.unknown_error), msg.arg1);

    		}
    		if(!TextUtils.isEmpty(message)) {
    			showAlertToast(message, R.drawable.alert_dialog_icon);
    		}
    		break;
    	}

    	case 9: { // call control API error
    		handleCcApiErrorMsg((CcApi.guimsgApiErrorConfigObject) msg.obj);
    		break;
    	}

    	case 10: { // reverse dial
    		// With no service context or no object, the object is stored through setRvNotification
    		// instead of being shown. Otherwise status codes 9 and 1 play the notification sound,
    		// and RADialer, if present, shows the notice.
    		final CcApi.reverseDialMsgObj reverseDialObj = (CcApi.reverseDialMsgObj)msg.obj;
            LogManager.getInstance().debug(TAG, "RADialerUIEngine.handleMessage(): CcApi.MessageReverseDialEvent. statusCode=" + reverseDialObj.statusCode + "\n");
    		Context context = RegisterService.getService();
    		if (context == null || reverseDialObj == null)
    		{
    			setRvNotification(reverseDialObj);
    		}
    		else
    		{
	    		if (reverseDialObj.statusCode == 9 || reverseDialObj.statusCode == 1)
        		{
	    			playReverseNotificationRingtone(context);
        		}
	        	
	    		
        		if (RADialer.getInstance() == null)
				{
					break;
				}

	    		RADialer.getInstance().showReverseNotification(reverseDialObj);
    		}
    		break;
    	}

        case 11: { // UACSTA event
        	processUACSTAEvent(msg);
        	break;
        }
        
        case 12: { // remote add video request
        	// Ignored while video is already active. Otherwise the request is rejected unless
        	// there is exactly one call, the app supports video, video availability is 0, and the
        	// video call id is -1 or equals this call's id.
        	VideoManager videoManager = RegisterService.getService().getVideoManager();
        	if(videoManager.getVideoActive()){
	    		break;
	    	}
	    	
	    	int callid = (Integer) msg.obj;
	    	int videoCallId = RegisterService.getService().getVideoManager().getVideoCallId();
	    	
	    	if(m_uiState.mNumCalls != 1
	    			|| !RADialer.mIsSupportVideo
						|| configMgr.getVideoCallAVailability() != 0
						|| (videoCallId != -1 && videoCallId != callid)) {
	    		rejectAddVideo(callid);
	    		break;
	    	}
	    	
	    	showIncomingAddVideoDialog(callid); 
	    	
        	break;
        }
        case 13: // automatic handout
        {
        	// Handout happens only when the config flag is 1 and the active call exists and allows
        	// handover. Then network selection 2 is forced and handover starts. Every other case
        	// ends the active call.
        	long autoHandoutFlag = configMgr.getIntValue(configMgr.RAConfigGroupCallControl,configParams.RA_I_CC_AUTO_HANDOUT, 0);
        	boolean activeCall = m_uiState.hasActiveCall();

        	activeCall = activeCall && m_uiState.isHandoverAllowed();
        	if(autoHandoutFlag == 1 && activeCall )
        	{
        		
        		RegisterService.getService().getComManager().setForceNetworkSelection(2);
        		CcApi.getInstance().callCtrlBeginHandover(2, 0);
        		
        	}
        	else
        	{
        		endCall();
        	}
        	break;
        	
        }
        case 14: { // network status

            // Stores the latest network status on the service's engine, then passes it to the
            // video screen if that screen is the current page.
            RegisterService registerService = RegisterService.getService();
            RADialerUIEngine uiEngine = registerService.getUIEngine();
            CcApi.NetworkStatusMsgObj networkStatusObj = (CcApi.NetworkStatusMsgObj) msg.obj;
            if (uiEngine != null)
                uiEngine.setNetworkStatusObj(networkStatusObj);
            if(RADialer.getInstance()!= null) {
                RADialerScreenAbstract screen = RADialer.getInstance().getCurrentPage();
                if (screen instanceof VideoScreen) {
                    VideoScreen videoSceen = (VideoScreen) screen;
                    videoSceen.updateNetworkStatus(networkStatusObj);
                }
            }
            break;
        }
        case 15: { // ticket refresh
        	RefreshingTicketHelper.getInstance().start();
        	break;
        }
        case TRIGGER_CAS_REFRESH: {
        	triggerCASRefresh();
        	break;
        }
        case UPDATE_CAS_STATUS: {
        	updateCASStatus();
        	break;
        }
        case NOTIFY_USER_IDLE: {
        	/*
        	 * Notify server when App is in background
        	 */
			if (m_appInForeground == false) {
				CcApi ccapi = CcApi.getInstance();
				// Re-posting depends on CcApi existing, so if the API is missing at one delivery
				// the repeating report stops until the next onActivityPause starts it again.
				if (ccapi != null) {
					ccapi.callCtrlPePowerNotify(1);
                    sendEmptyMessageDelayed(NOTIFY_USER_IDLE, NOTIFY_USER_IDLE_INTERVAL);
				}
				
			}
			
			break;
        }
        case 16:{ // RTP statistics
			// Only strings that contain both cumulativeLost and jitterSamples reach listeners. A
			// null obj becomes an empty string and is dropped.
			String stats = "";
			if (msg.obj != null) {
				stats = msg.obj.toString();
			}
			if (!TextUtils.isEmpty(stats)
					&& stats.contains("cumulativeLost")
					&& stats.contains("jitterSamples")) {
				LogManager.getInstance().debug(TAG,
						"CcApi.notifyRTPStatistics(): " + stats);
				notifyRTPStatisticsListeners(stats);
			}

			break;
        }
        case 17: { // UIM contact data
        	Bundle bundle = msg.getData();
        	int type = msg.arg1;
        	m_peUIEngine.processUIMContactData(type, bundle);
        	break;
        }
        default:
        	break;
    	}
    	
	}
	
	/**
	 * Alerts only when the count rises above the last one seen. For example, 2 then 3 alerts once,
	 * while 3, then 1, then 2 alerts again at 2, because the stored count dropped to 1. In the
	 * background it posts a notification, and in the foreground it shows a dialog on RADialer's UI
	 * thread.
	 */
	public void notifyNewVoicemail(int nDefaultVoiceMailCount){
        Context context = RegisterService.getService();
        if(context == null){
            return;
        }
		if (nDefaultVoiceMailCount > mCurrentUnHeardVMCount) {
			LogManager.getInstance().debug(TAG, "RADialerUIEngine.notifyNewVoicemail(): some new VM(s).\n");
			final NotificationManager notificationManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);

			if (!m_appInForeground) {
				String icon = context.getString(R.string.app_name);
				CharSequence tickerText = context
						.getString(R.string.new_voice_mail);
				long when = System.currentTimeMillis();

				CharSequence contentText = tickerText;

				Intent notificationIntent = new Intent(context, RADialer.class);
				notificationIntent
						.setAction(RADialerUIEngine.VOICEMAIL_NOTIFICATION);
				PendingIntent contentIntent ;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
					contentIntent = PendingIntent.getActivity(context, 0, notificationIntent,
							PendingIntent.FLAG_IMMUTABLE);
				} else {
					contentIntent = PendingIntent.getActivity(context, 0, notificationIntent,
							PendingIntent.FLAG_IMMUTABLE);

				}
				Notification.Builder notificationBuilder = new Notification.Builder(context)
						.setSmallIcon(R.drawable.tabs_voicemail).setContentTitle(icon)
						.setContentText(contentText).setContentIntent(contentIntent)
						.setTicker(tickerText).setWhen(when)
						.setAutoCancel(true).setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
				// From API 26 a notification must name a channel. Creating a channel with an id
				// that already exists does not add a second one, so it is created before each
				// notify.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					notificationBuilder.setChannelId("NotificationChannelId");
					NotificationChannel chan = new NotificationChannel("NotificationChannelId", "NotificationChannelId", NotificationManager.IMPORTANCE_HIGH);
					notificationManager.createNotificationChannel(chan);
				}
				notificationManager.notify(VOICEMAIL_TAG,
						VOICEMAIL_NOTIFICATION_ID, notificationBuilder.build());

			} else if(RADialer.getInstance() != null) {
				RADialer.getInstance().runOnUiThread(new Runnable(){

					@Override
					public void run() {
						showNewVoiceMailDialog(RADialer.getInstance());
					}
					
				});
			}
		}
        mCurrentUnHeardVMCount = nDefaultVoiceMailCount;
	}

	
	/**
	 * Sends the login broadcast to CASReceiver only when CAS is not hidden, the current activity
	 * is RADialer and RADialer allows CAS interaction. Any failed check returns without a
	 * broadcast.
	 */
	private void triggerCASRefresh() {
		if (configMgr.isCASNeedHidden()) {
			return;
		}

		if (!(m_currentActivity instanceof RADialer)) {
			return;
		}

		//restricting this operation to RADialer only.
		
		if (!RADialer.isCasInteractionAllowed()) {
        	LogManager.getInstance().debug(TAG, "RADialerUIEngine.triggerCASRefresh(): Ignored, CAS interaction not permitted.\n");
        	return;
        }
		if (RADialer.getInstance() != null) {
			Intent intent = new Intent(RADialer.getInstance(), CASReceiver.class);
			intent.setAction("Cas.trigger_communicator_login");
			RADialer.getInstance().sendBroadcast(intent);
		}
		
	}
	// Calls CasManager to perform updateStatus
	
	private void updateCASStatus() {
		CasManager.getInstance().updateStatus(true,true);
	}

	/**
	 * Order matters: m_uiState is updated first, so the cell-data flag, the call notification and
	 * the cleanup read the new state, and listeners hear last, after cleanup.
	 */
	private void handleCallState(final CcApi.callStateObject obj)
	{
		
		m_uiState.updateState(obj);
		// getActiveCall is dereferenced here, so after updateState the model must hold an active
		// call.
		if(obj.type == CcApi.CallTypeCellData &&  m_uiState.getActiveCall().state != CcApi.CallStateIdle){
			AxUtils.axLog(8, 1, "RADialerUIEngine.handleCallState(): Setting Vo3G Call call state.\n" + obj.state + "Call Type" + obj.callType);
			SetSetCellDataCall(true);
		}
		else{
			AxUtils.axLog(8, 1, "RADialerUIEngine.handleCallState(): Setting Non Vo3G Call call state.\n" + obj.state + "Call Type" + obj.callType);
			SetSetCellDataCall(false);
		}
		
		// An incoming call that is not a cell call brings up the in-call screen, either directly
		// or through the force-open bundle.
		if(obj.state == CcApi.CallStateOffering && obj.type != CcApi.CallTypeCell)
		{
			AxUtils.axLog(8, 1, "RADialerUIEngine.handleCallState(): Incoming non-cell call. Starting MidCallScreen.\n");
			startMidCallScreen();
		}
		
    	updateCallNotification();
    	if (obj.state == CcApi.CallStateDisconnected || obj.state == CcApi.CallStateIdle)
    	{
    		
    		if (obj.state == CcApi.CallStateDisconnected)
    		{
	    		// Proximity handling, screen-on flags and the active-call bar are torn down only
	    		// once m_uiState reports the mid-call screen done. With push support, the app
	    		// state is then re-sent from the foreground flag.
	    		if (isMidcallScreenDone()) {
	    			deinitProximityForTurningScreenOff();
					RADialer.clearAllFlagsScreenOn();
                    if(ScreenManager.getInstance() != null) {
                        ScreenManager.getInstance().showActiveCallIndicatorBar(false);
                    }
					if (configMgr.isSupportPush()) {
						RADialer.setAppState(isAppInForeground());
					}
	    		}	
    		}
    		
    		if (obj.state == CcApi.CallStateIdle)
    		{
    			m_uiState.resetTransferValues();
				// When a call goes idle and calls remain, 100 ms later the active call is
				// retrieved if it is on hold and was not held before a transfer.
				if (m_uiState.getNumCalls() > 0) {
					new Handler().postDelayed(new Runnable(){
                        public void run() {
                            if(m_uiState.isActiveCallOnHold() && !m_uiState.callIsHoldBeforeTransferring()){
                                getCcApi().callCtrlRetrieveCall(m_uiState.getActiveCallId());
                            }
                        }
					}, 100);	
				}
    		}
    		// Any ending state clears the whisper-page flag. It also frees the video call id when
    		// that id belongs to this call.
    		setWhisperPage(false);
	    	
	    	if(obj.callId == RegisterService.getService().getVideoManager().getVideoCallId()) {
				RegisterService.getService().getVideoManager().setVideoCallId(-1);
			}
	    	
    	}
    	notifyCallStateListeners(obj);
    	
	}
	
	/**
	 * CallTime drives the ongoing notification. While the active call exists and is not done, its
	 * state is handed over and ticks come back through onTickForCallTimeElapsed. Otherwise the
	 * notification is cancelled and the timer stopped.
	 */
	private void updateCallNotification(){
		if(mNotificationManager == null) {
			mNotificationManager= (NotificationManager)RegisterService.getService().getSystemService(Context.NOTIFICATION_SERVICE);
		}
    	CcApi.callStateObject ongoingCall = m_uiState.getActiveCall();
		CallTime ct = CallTime.getInstance("RADialerUIEngine",this);
    	if (ongoingCall != null && ongoingCall.isDone() == false) {
    		ct.updateCallState(ongoingCall);
    	} else {
    		mNotificationManager.cancel(CALL_DURATION_NOTIFICATION);
    		ct.cancelTimer();
    	}
	}

	@Override
	public void onTickForCallTimeElapsed(CcApi.callStateObject callState){
		String temp;
		if (callState.state == CcApi.CallStateConnected){
			final String totalRunTime = DateUtils.formatElapsedTime(CallTime.getCallDuration(callState) / 1000);
			temp =RegisterService.getService().getString(R.string.current_call, totalRunTime );
		}else{
			temp = CcApi.stateToText(callState.state, true);
		}
		final String title = temp;
		String contactNumber = callState.partyName;
		String partyNumber = callState.partyNumber;
		final String LINE1_EVM_NUMBER = configMgr.getStringValue(configMgr.RAConfigGroupCallControl,configParams.RA_S_CC_LINE1_EVM_NUMBER);
		if (!TextUtils.isEmpty(partyNumber)) {
			String pureNumber = PhoneNumberUtils.extractNetworkPortion(partyNumber);
			if (pureNumber.equals(LINE1_EVM_NUMBER)) {
				contactNumber = "Enterprise Voicemail";
			}
		}
		final String text = LocalizationManager.getInstance().getLocalizeTextForCall(contactNumber);
		boolean isVideoCall = callState.isVideoCall;
		updateCallDurationNotification(callState, title, text,isVideoCall);
	}

	/**
	 * Tapping opens ScreenNavigationActivity on the video or in-call screen. In the foreground
	 * that is a plain content intent. In the background it becomes a full-screen call
	 * notification, and a ringing call adds Decline plus either a video answer or an audio answer
	 * action. Separate request codes keep the action PendingIntents apart, because intents that
	 * differ only in extras would otherwise match and share one.
	 */
	private void updateCallDurationNotification(final CcApi.callStateObject callState, String title, String text, boolean isVideoCall) {
		RegisterService rs = RegisterService.getService();
		CharSequence contentTitle = title;
		CharSequence contentText = text;
		Intent notificationIntent= new Intent(rs,ScreenNavigationActivity.class);
		Bundle extraData = new Bundle();
		extraData.putInt("Navigate To Screen", isVideoCall ? ScreenNavigationActivity.NAVIGATE_TO_VIDEO_SCREEN : ScreenNavigationActivity.NAVIGATE_TO_IN_CALL_SCREEN);
		notificationIntent.putExtra("data", extraData);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		PendingIntent mPendingIntent ;
		final int CONTENT_REQUEST_ID = 10;
		final int DECLINE_REQUEST_ID = 11;
		final int ANSWER_VIDEO_REQUEST_ID = 12;
		final int ANSWER_AUDIO_REQUEST_ID = 13;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			mPendingIntent = PendingIntent.getActivity(rs, CONTENT_REQUEST_ID, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
		}else {
			mPendingIntent = PendingIntent.getActivity(rs, CONTENT_REQUEST_ID, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		}

		Notification.Builder notificationBuilder=new Notification.Builder(rs)
				.setSmallIcon(R.drawable.notification_icon)
				.setContentTitle(contentTitle)
				.setContentText(contentText)
				.setWhen(System.currentTimeMillis())
				.setAutoCancel(false)
				.setOngoing(true)
				.setOnlyAlertOnce(true);
		// Reflects the latest onActivityResume or onActivityPause, not what is actually on screen.
		if(isAppInForeground()){
			notificationBuilder.setContentIntent(mPendingIntent);
		}else{
			notificationBuilder.setFullScreenIntent(mPendingIntent,true);
			notificationBuilder.setCategory(Notification.CATEGORY_CALL);

			// A ringing call in the background gets a full-screen call notification at max priority
			// with Decline and Answer actions.
			if(callState.state == CcApi.CallStateOffering){
				notificationBuilder.setPriority(Notification.PRIORITY_MAX);
				Intent declineItem = new Intent(rs,ScreenNavigationActivity.class);
				Bundle extraDataD = new Bundle();
				extraDataD.putInt("Navigate To Screen", ScreenNavigationActivity.NAVIGATE_TO_IN_CALL_SCREEN);
				extraDataD.putInt("Do sub action", ScreenNavigationActivity.SUB_ACTION_END_CALL);
				declineItem.putExtra("data", extraDataD);
				declineItem.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				PendingIntent pendingItem;
				if(Build.VERSION.SDK_INT >= 31) {
					pendingItem = PendingIntent.getActivity(rs, DECLINE_REQUEST_ID, declineItem, PendingIntent.FLAG_IMMUTABLE);
				}else{
					pendingItem = PendingIntent.getActivity(rs, DECLINE_REQUEST_ID, declineItem, PendingIntent.FLAG_UPDATE_CURRENT);
				}
				Notification.Action action = new Notification.Action.Builder(
						Icon.createWithResource(rs,R.drawable.icon_end_call), rs.getString(R.string.decline),pendingItem).build();
				notificationBuilder.addAction(action);
				// callMedia 3 is video, as makeVideoCall uses it. The video answer action also
				// needs app video support and video availability 0.
				boolean isVideo = callState.callMedia == 3;
				if (RADialer.mIsSupportVideo && isVideo && configMgr.getVideoCallAVailability() == 0) {
					/**
					 * add answerVideo Call
					 */
					Intent item2 = new Intent(rs,ScreenNavigationActivity.class);
					Bundle extraDataD2 = new Bundle();
					extraDataD2.putInt("Navigate To Screen", ScreenNavigationActivity.NAVIGATE_TO_VIDEO_SCREEN);
					extraDataD2.putInt("Do sub action", ScreenNavigationActivity.SUB_ACTION_ANSWER_VIDEO_CALL);
					item2.putExtra("data", extraDataD2);
					item2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					PendingIntent pendingItem2;
					if(Build.VERSION.SDK_INT >= 31) {
						pendingItem2 = PendingIntent.getActivity(rs, ANSWER_VIDEO_REQUEST_ID, item2, PendingIntent.FLAG_IMMUTABLE);
					}else{
						pendingItem2 = PendingIntent.getActivity(rs, 0, item2, PendingIntent.FLAG_ONE_SHOT);
					}
					Notification.Action action2 = new Notification.Action.Builder(
							Icon.createWithResource(rs,R.drawable.icon_answer_video_call), rs.getString(R.string.tab_bar_title_Video),pendingItem2).build();
					notificationBuilder.addAction(action2);
				} else {
					/**
					 * add answer Call
					 */
					Intent itemAk = new Intent(rs,ScreenNavigationActivity.class);
					Bundle extraDataAk = new Bundle();
					extraDataAk.putInt("Navigate To Screen", ScreenNavigationActivity.NAVIGATE_TO_IN_CALL_SCREEN);
					extraDataAk.putInt("Do sub action", ScreenNavigationActivity.SUB_ACTION_ANSWER_AUDIO_CALL);
					itemAk.putExtra("data", extraDataAk);
					itemAk.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					PendingIntent pendingItemA;
					if(Build.VERSION.SDK_INT >= 31) {
						pendingItemA = PendingIntent.getActivity(rs, ANSWER_AUDIO_REQUEST_ID, itemAk, PendingIntent.FLAG_IMMUTABLE);
					}else{
						pendingItemA = PendingIntent.getActivity(rs, ANSWER_AUDIO_REQUEST_ID, itemAk, PendingIntent.FLAG_UPDATE_CURRENT);
					}
					Notification.Action actionA = new Notification.Action.Builder(
							Icon.createWithResource(rs,R.drawable.icon_answer), rs.getString(R.string.answer),pendingItemA).build();
					notificationBuilder.addAction(actionA);
				}
			}
		}

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			notificationBuilder.setChannelId("NotificationChannelId");
			NotificationChannel chan = new NotificationChannel("NotificationChannelId", "NotificationChannelId", NotificationManager.IMPORTANCE_HIGH);
			mNotificationManager.createNotificationChannel(chan);
		}
		// The same id is used every time, so each tick replaces the earlier notification, and
		// setOnlyAlertOnce keeps the updates after the first silent.
		mNotificationManager.notify(CALL_DURATION_NOTIFICATION, notificationBuilder.build());
	}

	public CallControlUIState getUIState()
	{
		return m_uiState;
	}
	
	private int currentMessagesFilterType = 1;
	private int currentPeopleFilterType = 2;
	public boolean mUnmuteCallWhenIncallScreenSelected = false;
	/**
	 * Holds force_show_screen, set by startVideoScreen or readyForInCallAppBringToForeground when
	 * no RADialer is current. showMissedSipCallNotification checks it for the in-call screen.
	 */
	private Bundle forceOpenScreenBundle = null;

	public int getCurrentMessagesFilterType() {
		return currentMessagesFilterType;
	}


	public void setCurrentMessagesFilterType(int currentMessagesFilterType) {
		this.currentMessagesFilterType = currentMessagesFilterType;
	}


	public int getCurrentPeopleFilterType() {
		return currentPeopleFilterType;
	}


	public void setCurrentPeopleFilterType(int currentPeopleFilterType) {
		this.currentPeopleFilterType = currentPeopleFilterType;
	}


	public boolean isUnmuteCallWhenIncallScreenSelected() {
		return mUnmuteCallWhenIncallScreenSelected;
	}


	public void setUnmuteCallWhenIncallScreenSelected(boolean mUnmuteCallWhenIncallScreenSelected) {
		this.mUnmuteCallWhenIncallScreenSelected = mUnmuteCallWhenIncallScreenSelected;
	}


	public Bundle getForceOpenScreenBundle() {
		return forceOpenScreenBundle;
	}


	public void setForceOpenScreenBundle(Bundle forceOpenScreenBundle) {
		this.forceOpenScreenBundle = forceOpenScreenBundle;
	}

	/**
	 * Set from UACSTA call commands when arg2 is 1, and cleared by handleCallState whenever a call
	 * is disconnected or idle.
	 */
	private boolean mIsWhisperPage = false;

	public boolean isWhisperPage() {
		return mIsWhisperPage;
	}

	public void setWhisperPage(boolean isWhisperPage) {
		this.mIsWhisperPage = isWhisperPage;
	}

	private boolean waitForVoiceMail = false;

	public boolean isWaitForVoicemail() {
		return waitForVoiceMail;
	}


	/**
	 * Setting true posts a message that resets the flag after 20000 ms. Setting false removes any
	 * pending reset before storing false.
	 */
	public void setWaitForVoicemail(boolean waitForVoicemail) {
		if (waitForVoicemail) {
			if (mVoicemailRequestDelayHandler == null) {
				mVoicemailRequestDelayHandler = new Handler() {

					@Override
					public void handleMessage(Message msg) {
						if (msg.what == VOICEMAIL_REQUEST_DELAY_WHAT) {
							RADialerUIEngine.this.waitForVoiceMail = false;
						}
					}

				};
			}
			mVoicemailRequestDelayHandler
					.sendEmptyMessageDelayed(VOICEMAIL_REQUEST_DELAY_WHAT,
							VOICEMAIL_REQUEST_DELAY_INTERVAL);
		} else {
			if (mVoicemailRequestDelayHandler != null) {
				mVoicemailRequestDelayHandler
						.removeMessages(VOICEMAIL_REQUEST_DELAY_WHAT);
			}
		}
		this.waitForVoiceMail = waitForVoicemail;
	}
	
	private void notifyCallStateListeners(CcApi.callStateObject callStateObj) 	
	{
		for(int i=0;i<m_UIObservers.size();i++)
		{
			m_UIObservers.elementAt(i).callStateObjectReceived(callStateObj);
		}
	}
	
	/**
	 * RADialer must be alive. An imageId of 0 keeps the layout's own image, and updateCallStatus
	 * passes 0 for calls answered elsewhere.
	 */
	private void showAlertToast(final String text, final int imageId)
	{
        LayoutInflater inflater = RADialer.getInstance().getLayoutInflater();
        View layout = inflater.inflate(R.layout.toast_layout,(ViewGroup) RADialer.getInstance().findViewById(R.id.toast_layout_root));
        if (imageId != 0) {
            ImageView image = (ImageView) layout.findViewById(R.id.image);
            image.setImageResource(imageId);
        }
        TextView textView = (TextView) layout.findViewById(R.id.text);
        textView.setText(text);
        
        final Toast toast = new Toast(RADialer.getInstance());
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);
        toast.show();
        
	}

	/**
	 * True while an in-call screen was requested with no RADialer current. openInCallScreen uses
	 * it to move the task back when nothing remains to show, and showMissedSipCallNotification
	 * clears it.
	 */
	private boolean mAppInBackgroundWhenCalling = false;

	public boolean isAppInBackgroundWhenCalling() {
		return mAppInBackgroundWhenCalling;
	}

	public void setAppInBackgroundWhenCalling(boolean isAppInBackground) {
		mAppInBackgroundWhenCalling = isAppInBackground;
	}
	
	/**
	 * Compares the package of the top task's top activity with this package. An empty task list
	 * returns false.
	 */
	public boolean isApplicationSentToBackground(final Context context) {
	    ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	    List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
	    if (!tasks.isEmpty()) {
	        ComponentName topActivity = tasks.get(0).topActivity;
	        if (!topActivity.getPackageName().equals(context.getPackageName())) {
	            return true;
	        }
	    }

	    return false;
	}

	/**
	 * The transfer target that consultTransferComplete writes to TransferDatabase. It is not
	 * cleared after being written.
	 */
	private ContactNumberEntry mWaitToAddDatabaseEnty;

	public ContactNumberEntry getWaitToAddDatabaseTransferEnty() {
		return mWaitToAddDatabaseEnty;
	}


	public void setWaitToAddTransferDatabaseEnty(ContactNumberEntry mWaitToAddDatabaseEnty) {
		this.mWaitToAddDatabaseEnty = mWaitToAddDatabaseEnty;
	}

	private int mThumbnailPosition = 0;

	public int getThumbnailPosition() {
		return mThumbnailPosition;
	}


	public void setThumbnailPosition(int thumbnailPosition) {
		this.mThumbnailPosition = thumbnailPosition;
	}

	/**
	 * The latest network status from message 14, kept for screens that read it later.
	 */
	private CcApi.NetworkStatusMsgObj mNetworkStatusObj = null;

	public CcApi.NetworkStatusMsgObj getNetworkStatusObj() {
		return mNetworkStatusObj;
	}

	public void setNetworkStatusObj(CcApi.NetworkStatusMsgObj mNetworkStatusObj) {
		this.mNetworkStatusObj = mNetworkStatusObj;
	}

	/**
	 * Same split as startMidCallScreen: open now, or leave VIDEO_CALL_SCREEN in the force-open bundle.
	 */
	public void startVideoScreen()
	{
		if(m_currentActivity != null && m_currentActivity instanceof RADialer)
		{
			
			openVideoScreen();
		}
		else
		{
		Bundle bundle = new Bundle();
		bundle.putInt("force_show_screen", ScreenManager.VIDEO_CALL_SCREEN);
		RegisterService.getService().getUIEngine().setForceOpenScreenBundle(bundle);
		}
	}
	
	/**
	 * Does nothing without RADialer, or once m_uiState reports the mid-call screen done.
	 */
	public void openVideoScreen()
	{
		if (RADialer.getInstance() != null)
		{	
			if (m_uiState.isMidcallScreenDone()) {
	    		LogManager.getInstance().debug(TAG, "RADialerUIEngine.openInCallScreen() isMidcallScreenDone, return\n" );
	    		return;
	    	}
			RADialer.getInstance().openScreen(ScreenManager.VIDEO_CALL_SCREEN);
		}
	}
	
	/**
	 * With the main activity current, the in-call screen opens directly. Otherwise a force-open
	 * bundle for IN_CALL_SCREEN is left to be used when the UI next comes up.
	 */
	public void startMidCallScreen() {
		// Cleared first, so only the deferred branch marks this call as started with the app in
		// the background.
		mAppInBackgroundWhenCalling = false;
		if(m_currentActivity != null && m_currentActivity instanceof RADialer)
		{
			openInCallScreen();
		}
		else
		{
			readyForInCallAppBringToForeground();
		}
	}
	
	/**
	 * Leaves IN_CALL_SCREEN in the force-open bundle and briefly wakes the display. The bright
	 * wake lock with ACQUIRE_CAUSES_WAKEUP turns the screen on when acquired and is released at
	 * the end of the method. Window flags apply only when the static window is set, and from API
	 * 27 show-when-locked and turn-screen-on are set on the current activity instead of as flags.
	 */
	private void readyForInCallAppBringToForeground() {
		LogManager.getInstance().debug(TAG, "RADialerUIEngine.pushInCallScreenToForeground()\n");
		
		mAppInBackgroundWhenCalling = true;
		Bundle bundle = new Bundle();
		bundle.putInt("force_show_screen", ScreenManager.IN_CALL_SCREEN);

		setForceOpenScreenBundle(bundle);
		
		LogManager.getInstance().warning(TAG, "RADialer.setScreenOn()\n");
        
        PowerManager pm = (PowerManager)RegisterService.getService().getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "TAG");
        wakeLock.acquire();
      
        if (window != null) {

            Context context =  RegisterService.getService();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                m_currentActivity.setShowWhenLocked(true);
                m_currentActivity.setTurnScreenOn(true);
            } else {
                window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
                window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
            }

        	window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        	window.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        	window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            window.addFlags(WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES);
            window.setFormat(PixelFormat.RGBX_8888);
        }

        wakeLock.release();
	}
	
	
	/**
	 * From a service context NEW_TASK is required to start an activity, and REORDER_TO_FRONT
	 * brings an existing RADialer forward instead of stacking a new one.
	 */
	public void bringAppToFront() {
		Intent intent = new Intent(RegisterService.getService(), RADialer.class);
	  	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	  	intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
	  	RegisterService.getService().startActivity(intent);
	}
	
	
	public void openInCallScreen()
	{
		if (RADialer.getInstance() != null)
		{	
			// When the mid-call screen is done and the call began with the app in the background,
			// the task is moved back instead of opening the screen.
			if (m_uiState.isMidcallScreenDone()) {
	    		LogManager.getInstance().debug(TAG, "RADialerUIEngine.openInCallScreen() isMidcallScreenDone, return\n" );
	    		if (mAppInBackgroundWhenCalling) {
	    			RADialer.getInstance().moveTaskToBack(true);
	    		}
	    		return;
	    	}
			RADialer.getInstance().openScreen(ScreenManager.IN_CALL_SCREEN);
			//logic for broken conference to treat it as an active call.
			if (m_uiState.getNumCalls() == 2 && m_uiState.getActiveCall().callType == CallLog.Calls.INCOMING_TYPE && m_uiState.getTransferringCallId() > -1
					&& m_uiState.getTransferringCallId() != m_uiState.getActiveCallId()) {
		 		    m_uiState.endCallTransfer();
	         }
		}
	}
	
	public void openVoiceMailScreen()
	{
		if (RADialer.getInstance() != null)
		{	
			RADialer.getInstance().openScreen(ScreenManager.VOICE_MAIL_SCREEN);
		}
	}

    private AlertDialog mIncomingAddVideoDialog = null;

    /**
     * to show incoming add video dialog
     * @param nCallID is an incoming add video request callid
     */
    private void showIncomingAddVideoDialog(final int nCallID) {

    	// The caller is shown as name(number), so name Desk with number 1234 gives Desk(1234). A
    	// null or empty name shows the number alone. No dialog appears if the call is no longer in
    	// the model.
    	CcApi.callStateObject call = m_uiState.getCallByCallId(nCallID);
    	if(call == null)
    		return;
    	String callerID = call.partyName;
		if(callerID != null && callerID.length() != 0){
			callerID += "(" + call.partyNumber + ")";
		}else{
			callerID = call.partyNumber;
		}
		
		String addVideoMsg = RADialer.getInstance().getString(R.string.incoming_add_video, callerID);
		
    	AlertDialog.Builder builder = new AlertDialog.Builder(RADialer.getInstance());
		builder.setMessage(addVideoMsg);
		builder.setTitle(R.string.tab_bar_title_Video);
		/*When called if another user added video, audio user can press 'OK' to
		accept the add video request*/
		/*Or when called if another user added video, audio user can press 'Cancel'
		 to reject the add video request;*/
		/*Or if both audio user and video user cancel, the request will be
		 auto-rejected after about 10 seconds.*/
		builder.setPositiveButton(R.string.alert_dialog_ok,new DialogInterface.OnClickListener()  {
			public void onClick(DialogInterface dialog, int whichButton)  {

				//Remove auto dismiss event
				if (mAutoDismissDialogHanler != null) {
					mAutoDismissDialogHanler.removeMessages(REJECT_ADD_VIDEO_WHAT);
				}

				dialog.dismiss();
				mIncomingAddVideoDialog = null;
				// Without camera permission, accepting only requests it, with code 2 and the call
				// id as text. acceptAddVideo is not called on this path.
				if (!AppPermissionManager.getCurrentInstance().isCameraPermissionAllowed()) {
					LogManager.getInstance().error(TAG, "RADialerUIEngine.showIncomingAddVideoDialog(): accept incoming add video request but Camera permission is not granted. Ask for it\n");
					AppPermissionManager.getCurrentInstance().checkAndAskForCameraPermission(2, "" + nCallID);
					return;
				} else {
					// The call is looked up again because it may have ended while the dialog was
					// open.
					if (m_uiState.getCallByCallId(nCallID) != null) {
						acceptAddVideo(nCallID);
					}
				}
			}
		});
		builder.setNegativeButton(R.string.alert_dialog_cancel,new DialogInterface.OnClickListener()  {
			public void onClick(DialogInterface dialog, int whichButton)  {

				//Remove auto dismiss event
				if (mAutoDismissDialogHanler != null) {
					mAutoDismissDialogHanler.removeMessages(REJECT_ADD_VIDEO_WHAT);
				}

				dialog.dismiss();
				mIncomingAddVideoDialog = null;
				if (m_uiState.getCallByCallId(nCallID) != null) {
					rejectAddVideo(nCallID);
				}
			}
		});
		// Back acts like Cancel and rejects the request. Other keys are not consumed.
		builder.setOnKeyListener(new Dialog.OnKeyListener(){
		    @Override
		    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		            if(keyCode==KeyEvent.KEYCODE_BACK){
						if (mAutoDismissDialogHanler != null) {
							mAutoDismissDialogHanler.removeMessages(REJECT_ADD_VIDEO_WHAT);
						}
						dialog.dismiss();
						mIncomingAddVideoDialog = null;
						if (m_uiState.getCallByCallId(nCallID) != null) {
							rejectAddVideo(nCallID);
						}
						return true;
		            }
		            return false;
		    }       
		});
		mIncomingAddVideoDialog = builder.create();

		mIncomingAddVideoDialog.show();

		// Armed after show, with the call id in arg1 of the timeout message so the handler can
		// reject the right call.
		resetAutoRejectAddVideoDialog(nCallID);
    }

    ProgressDialog mConnectingVideoDialog = null;
    
    /**
     * Runs on RADialer's UI thread. Each call posts another 11000 ms timeout, builds the dialog
     * only once, and shows it only if it is not already showing. The back key is consumed, so the
     * user cannot close it.
     */
    public void showConnectingVideoDialog() {
    	if (RADialer.getInstance() != null) {
    	RADialer.getInstance().runOnUiThread(new Runnable() {
			public void run() {
				RegisterService.getService().getVideoManager().setConnectingDialogShowing(true);

				resetAutoDismissConnectingDialog();
	    		if (mConnectingVideoDialog == null) {
					mConnectingVideoDialog = new ProgressDialog(RADialer.getInstance());
					mConnectingVideoDialog.setTitle(R.string.tab_bar_title_Video);
					mConnectingVideoDialog.setCanceledOnTouchOutside(false);
					mConnectingVideoDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					mConnectingVideoDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
						@Override
						public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
							return keyCode == KeyEvent.KEYCODE_BACK;
						}
					});
	    		}

				if (mConnectingVideoDialog != null && !mConnectingVideoDialog.isShowing()) {
					DialogManager.getInstance().addDialog(mConnectingVideoDialog);
					mConnectingVideoDialog.show();
				}


			}
    	});
    	}
    }
    
    /**
     * Only a showing dialog is dismissed and dropped, together with its timeout. A dialog that was
     * built but not showing is kept for reuse.
     */
    public void dismissConnectingDialog() {
    	if (RADialer.getInstance() != null) {
	    	RADialer.getInstance().runOnUiThread(new Runnable() {
				public void run() {
					RegisterService.getService().getVideoManager().setConnectingDialogShowing(false);
		    		if (mConnectingVideoDialog != null) {
						if (mConnectingVideoDialog.isShowing()) {
							if (mAutoDismissDialogHanler != null) {
								mAutoDismissDialogHanler.removeMessages(DISMISS_VIDEO_CONNECTING_WHAT);
							}
							mConnectingVideoDialog.dismiss();
							mConnectingVideoDialog = null;
						}		    			
		    		}
				}
	    	});
    	}
    }

	/**
	 * When called,if another user added video,audio user can press OK to accept the add video request;
	 * Or when called,if another user added video,audio user can press Cancel to reject the add video
	 * request;Or if both audio user and video user cancel,the request will be auto-rejected after about 10 seconds.
	 */
	private void resetAutoRejectAddVideoDialog(final int nCallIDAddVideo) {
		checkAutoDismissDialogHandler();
		//ensure rejectAddVideo only be called once
		//Or if both audio user and video user cancel, the request will be auto-rejected after about 10 seconds.
		if (mAutoDismissDialogHanler != null) {
			mAutoDismissDialogHanler.removeMessages(REJECT_ADD_VIDEO_WHAT);
			Message msg = Message.obtain();
			msg.what = REJECT_ADD_VIDEO_WHAT;
			msg.arg1 = nCallIDAddVideo;
			mAutoDismissDialogHanler.sendMessageDelayed(msg, DISMISS_ADD_VIDEO_DIALOG_INTERVAL);
		}
	}

	/**
	 * On expiry the handler drops video if it is still connecting, shows a timeout toast, and
	 * dismisses the dialog.
	 */
	private void resetAutoDismissConnectingDialog() {
		checkAutoDismissDialogHandler();
		if (mAutoDismissDialogHanler != null) {
			Message msg = Message.obtain();
			msg.what = DISMISS_VIDEO_CONNECTING_WHAT;
			mAutoDismissDialogHanler.sendMessageDelayed(msg, DISMISS_CONNECTING_DIALOG_INTERVAL);
		}
	}

	/**
	 * Private codes for mAutoDismissDialogHanler only. They cannot clash with the engine's message
	 * codes because that is a separate Handler.
	 */
	private final int REJECT_ADD_VIDEO_WHAT = 1;
	private final int DISMISS_VIDEO_CONNECTING_WHAT = 2;

	private final int DISMISS_ADD_VIDEO_DIALOG_INTERVAL = 10 * 1000;
	private final int DISMISS_CONNECTING_DIALOG_INTERVAL = 11 * 1000;

	private Handler  mAutoDismissDialogHanler = null;

	/**
	 * Created lazily on the calling thread's Looper. The callback returns false, so the Handler's
	 * own handleMessage also runs, and a plain Handler leaves that empty.
	 */
	private void checkAutoDismissDialogHandler() {
		if (mAutoDismissDialogHanler == null) {
			mAutoDismissDialogHanler = new Handler(new Handler.Callback() {
				@Override
				public boolean handleMessage(Message msg) {

					switch(msg.what) {
						case REJECT_ADD_VIDEO_WHAT:
						{
							if(mIncomingAddVideoDialog!=null)
								mIncomingAddVideoDialog.dismiss();
							int nCallID = msg.arg1;
							if (m_uiState.getCallByCallId(nCallID) != null) {
								rejectAddVideo(nCallID);
							}
							break;
						}
						case DISMISS_VIDEO_CONNECTING_WHAT:
						{
							VideoManager videoManager = RegisterService.getService().getVideoManager();
							if (videoManager.getVideoConnecting()) {
								// Tell the user about what happened.
								showToast(RADialer.getInstance().getString(R.string.video_time_out_drop_video));
                                //should drop video, which may get video media even answer audio only.
								dropVideo(videoManager.getVideoCallId());
							}
							dismissConnectingDialog();
						}
					}
					return false;
				}
			});
		}
	}

    /**
     * Normalizes a dialed phone number.
     * @param phoneNumber
     * @return
     */
    private String refractorCallNumber(String phoneNumber) {
    	// Decodes URI escapes, maps lowercase w to ; and lowercase p to a comma, then strips
    	// dashes and spaces. For example, 555-12%2034p1 becomes 5551234,1, while an uppercase P is
    	// kept.
    	phoneNumber = Uri.decode(phoneNumber);
    	String rv = phoneNumber.replace('w', ';');
    	rv = rv.replace('p', ',');
    	rv = rv.replaceAll("[-\\ ]", "");
    	return rv;
    }
	
    public void makeAudioCall(String number) {
    	// call media 1 is audio
    	makeCall(number, 0, 1);
    }
    
	/**
	 * Video is tried only when no call exists and the app supports video. Otherwise a toast
	 * appears and an audio call is placed. A last-choice preference of 4 also places audio. With
	 * availability 0 the video call is placed unless another video is active. Other values show a
	 * dialog whose text depends on the voice signal check and on the value: 2, 3 or any other.
	 */
	public void makeVideoCall(String number) {
		/*
		 * Only 1 v call allowed currently
		 */
		if (m_uiState.getNumCalls() <= 0 && RADialer.mIsSupportVideo) {

			if (RADialer.getInstance() != null) {
				int lastCallType = RADialer.getInstance().getCallUsingLastChoice();

				if ( lastCallType == 4) {
					makeAudioCall(number);
					return;
				}
			}
			int videoEnable = configMgr.getVideoCallAVailability();
			if (videoEnable == 0) {
				VideoManager videoManager = RegisterService.getService().getVideoManager();
				if (videoManager.getVideoActive()) {
					final AlertDialog videoDialog = createAnotherVideoCallExistedDialog();
					DialogManager.getInstance().addDialog(videoDialog);
					videoDialog.show();

				} else {
					// call media 3 is video
					makeCall(number, 0, 3);
				}
			} else {
				int errorMsgId = R.string.unknow_error;
				ComManager comManager = RegisterService.getService().getComManager();
				if (comManager.checkVoiceRSSI()) {
					switch (videoEnable) {
					case 2:
						errorMsgId = R.string.video_setting_not_possible_not_registered;
						break;
					case 3:
						errorMsgId = R.string.video_setting_not_possible_personal_mode_on;
						break;
					default:
						errorMsgId = R.string.video_setting_not_possible;
					}
				} else {
					errorMsgId = R.string.video_wifi_signal_low;
				}
				final AlertDialog alertDialog = createVideoSettingDisableDialog(errorMsgId);

				DialogManager.getInstance().addDialog(alertDialog);
				alertDialog.show();
			}
		} else {
			showToast(RegisterService.getService().getString(R.string.make_audio_call_instead));
			makeAudioCall(number);
		}
	}
	
	/**
	 * Built on the current activity, or on RADialer when no activity is current.
	 */
	private AlertDialog createAnotherVideoCallExistedDialog() {
		Activity act = null;
		if (null == m_currentActivity) {
			act = RADialer.getInstance();
		} else {
			act = m_currentActivity;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(act);
		builder.setMessage(R.string.another_video_call_existed);
		builder.setTitle(R.string.tab_bar_title_Video);
		builder.setPositiveButton(R.string.alert_dialog_ok,new DialogInterface.OnClickListener()  {
			public void onClick(DialogInterface dialog, int whichButton)  {
				dialog.cancel();
			}
		});
		AlertDialog alertDialog = builder.create();
		return alertDialog;
	}

	private AlertDialog createVideoSettingDisableDialog(int errorMsgId) {
		Activity act = null;
		if (null == m_currentActivity) {
			act = RADialer.getInstance();
		} else {
			act = m_currentActivity;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(act);
		builder.setMessage(errorMsgId);
		builder.setTitle(R.string.tab_bar_title_Video);
		builder.setPositiveButton(R.string.alert_dialog_ok,new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
			}
		});
		AlertDialog alertDialog = builder.create();
		return alertDialog;
	}
	/**
	 * @param number
	 * @return
	 */
	public boolean isEmergencyNumber(String number) {
		return CcApi.getInstance().isEmergencyNumber(number);
	}

    /**
     * Defaults: mode 0 and call media 1, which is audio.
     */
    public void makeCall(String number) {
        makeCall(number,0);
    }
    
    public void makeCall(String number, int mode) {
        makeCall(number, mode, 1);
    }
    /**
     * A two-pass guard for makeCall. While it is false, makeCall goes through
     * askTurnOnCallOverCellData, which sets it true and calls makeCall again. The second pass
     * resets it to false for the next call. mPendingCheckCallOverNetwork carries the caller's
     * doCheckCallOverNetwork across that detour, including any dialog wait.
     */
    private boolean askedCallCellData = false;
    private boolean mPendingCheckCallOverNetwork = false;
    private void askTurnOnCallOverCellData(String number, int mode, int callMediaType) {

		int wispretwork = RegisterService.getService().getComManager().getConnectedNetworkType(true);
		// RADialer must be alive even for the shortcut, because the preferences are read through
		// it before any check.
		SharedPreferences settings = RADialer.getInstance().getSharedPreferences("RADialerSharedPref",Activity.MODE_PRIVATE);
		long mEnableVOIPSetting = configMgr.getIntValue(
				configMgr.RAConfigGroupCommManager,
				configParams.RA_I_COMM_ENABLE_VOIP_SETTING, 1);
		// Only ask when a VoIP call would go over cellular data (network type 1) while registered
		if (mPersonalAndCellular || mode == 16 || mode == 4 || mEnableVOIPSetting != 1 || wispretwork != 1 || !CcApi.getInstance().isRegistered()) {
			// Shortcut: no prompt is needed when the call will not use cellular data as VoIP. That
			// covers personal+cellular, mode 16 or 4, the VoIP setting off, a network type other
			// than 1, or no registration. The call is placed at once. The re-entry restores
			// doCheckCallOverNetwork from the first entry.
			askedCallCellData = true;
			makeCall(number, false, mode, callMediaType);
			return;
		}
        boolean wasAsked = settings.getBoolean(
                "AskedTurnOnCallCellData", false);
        
        long VoIPOverCellData = configMgr.getIntValue(
				configMgr.RAConfigGroupCallControl, 
				configParams.RA_I_CC_SERV_ENABLE_VOIPOVERCELLDATA, 1);
        long GUIEnableVoIPOverCellData = configMgr.getIntValue(
				configMgr.RAConfigGroupCommManager,
				configParams.RA_I_COMM_ENABLE_GUI_VOIPOVERCELLDATA,0);
        // Auto-enable needs both the server switch (default 1) and the GUI switch (default 0) set
        // to 1. With neither configured, the user is asked.
        boolean autoTurnOn = true;
        
        if(VoIPOverCellData != 1 || GUIEnableVoIPOverCellData != 1)
        {
        	autoTurnOn = false;
        }
        
		if (wasAsked) {
			/*
            * saved setting indicates that the user already saw the dialog
            * asking for call over network ask
            */
			askedCallCellData = true;
			makeCall(number, false, mode, callMediaType);
			return;
        } else if (autoTurnOn) {
            /*
             * local settings indicate this should be automatically turned on
             * without asking
             */
            RADialer.getInstance().markAskedTurnOnCallOverCellData(true, settings);
            askedCallCellData = true;
            makeCall(number, false, mode, callMediaType);
            return;
        } else {
            /*
             * saved settings indicate that the user has not made a
             * selection
             */
            AlertDialog.Builder builder = new AlertDialog.Builder(RADialer.getInstance());
            builder.setMessage(R.string.voice_over_cell_alert_message);
            builder.setTitle(R.string.voice_over_cell_alert_title);
            // Not cancelable, because the waiting call is placed only from one of the two buttons.
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.confirm_yes, new DialogInterface.OnClickListener() {
 
                public void onClick(DialogInterface dialog, int which) {

                    dialog.dismiss();
                    /*
                     * Since this setting will get used for the next call too
                     * the app will remember that the user was asked
                     */
                    RADialer.getInstance().markAskedTurnOnCallOverCellData(true, settings);
                    // Only Yes turns call over cellular data on. No only stops future prompts, and
                    // the call is still placed.
                    RADialer.getInstance().setCallOverCellData(true);
                    NewRelicHelpers.recordVoiceOverCellDataDialogEvent(true);
                    askedCallCellData = true;
                    makeCall(number, false, mode, callMediaType);
                }
            });
 
            builder.setNegativeButton(R.string.confirm_no, new DialogInterface.OnClickListener() {
                
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                    /*
                     * Since this setting will get used for the next call too
                     * if you have selected No once, the app will remember that
                     */
                    RADialer.getInstance().markAskedTurnOnCallOverCellData(true, settings);
                    NewRelicHelpers.recordVoiceOverCellDataDialogEvent(false);
                    askedCallCellData = true;
                    makeCall(number, false, mode, callMediaType);
                }
            });
            AlertDialog alert = builder.create();
            DialogManager.getInstance().addDialog(alert);
 
            alert.show();
        }
    }

    public void makeCall(String number, int mode, int callMediaType) {
        makeCall(number, false, mode, callMediaType);
    }
    
    /**
     * The main call path. It passes the cell-data guard, checks camera and video state for media
     * 3, normalises the number, and takes a call slot: the transferring call's id, or an idle one.
     * It then derives a routing type and dials, transfers or cross-launches.
     */
    public void makeCall(String number, boolean doCheckCallOverNetwork, int mode, int callMediaType) {

        if (!askedCallCellData) {
            mPendingCheckCallOverNetwork = doCheckCallOverNetwork;
            askTurnOnCallOverCellData(number, mode, callMediaType);
            return;
        }
        // Restores the value saved on the first pass. Every re-entry from
        // askTurnOnCallOverCellData passes false.
        doCheckCallOverNetwork = mPendingCheckCallOverNetwork;
        askedCallCellData = false;

		if (callMediaType == 3) {
			if (!AppPermissionManager.getCurrentInstance().isCameraPermissionAllowed()) {
				LogManager.getInstance().error(TAG, "RADialerUIEngine.makeCall(): Make video call but Camera permission is not granted. Ask for it\n");
				AppPermissionManager.getCurrentInstance().checkAndAskForCameraPermission(0, number);
				return;
				
			}
			if (!RegisterService.getService().getVideoManager().isVideoCallEnded()) {
				showAlertToast(RADialer.getInstance().getString(R.string.operation_not_allowed_video_call_not_end), R.drawable.alert_dialog_icon);
				return;
			}
		}
        if(!isCcApiAvailable()) {
        	LogManager.getInstance().warning(TAG,"RADialerUIEngine.makeCall(): Cannot place the call. Call control API is not available. RegisterService.getService()=" + RegisterService.getService() + "\n");
        	return;
        }
        number = refractorCallNumber(number);
        
		// If no slot is found, id stays -1 and the rest of the method places nothing.
		boolean isTransferring = m_uiState.isTransferringCall();
		int id = -1;
		if(isTransferring){
            id = m_uiState.getTransferringCallId();
        }
        else{
            id = m_uiState.findCallByState(CcApi.CallStateIdle);
        }
        if(m_uiState.isActiveCallCellCall()){
			//We allow the consult loop if it is inviting this call from active call
        	if (!isTransferring || m_uiState.isConsultTransfer()) {
        		LogManager.getInstance().info(TAG,"RADialerUIEngine.makeCall(): Cell call is active, reject new outgoing call.\n");
	        	showToast(RegisterService.getService().getString(R.string.operation_not_allowed_cell_call_is_active));
	        	return;
        	}
        }
		if (id != -1) {
			/*
			 * Check the last call choice preference
			 */
			if (RADialer.getInstance() != null) {
				// Preference values 1 and 2 set mode 1 for SIP registration types and mode 2 for
				// cell-data types, and leave other types unchanged. Any other positive value
				// becomes the mode. A value of 0 or less keeps the caller's mode.
				int callusingLastChoice = RADialer.getInstance().getCallUsingLastChoice();
				if(callusingLastChoice > 0) {
					if (callusingLastChoice == 1 || callusingLastChoice == 2) {
						switch(m_sipRegisteredType) {
							case CcApi.CallTypeSIP:
							case CcApi.CallTypeSIPData:
							case CcApi.CallTypeSIPRV:
							case CcApi.CallTypeSIPDataRV:
								mode = 1;
								break;
							case CcApi.CallTypeCellData:
							case CcApi.CallTypeCellDataRV:
								mode = 2;
								break;
							default:
								break;
						}
					} else {
						mode = callusingLastChoice;
					}
					LogManager.getInstance().info(TAG, "RADialerUIEngine.makeCall(): Force call by callUsingLastChoice:" + callusingLastChoice
							+ "- routingType:" + mode
							+ "- m_sipRegisteredType:" + m_sipRegisteredType
							+ "\n");
				}
			}
			// Mode 0 with the network check becomes routing 16. Mode 16 turns the check on, which
			// matters in the offline branch at the end.
			int routingType = mode;
			if (mode == 0) {
				if (doCheckCallOverNetwork) {
					routingType = 16;
				}
			} else if (mode == 16) {
				doCheckCallOverNetwork = true;
			}
			// The 40-character limit applies after normalisation and only once a slot was found.
			if (number.length() > 40) {
				showAlertToast(
						RADialer.getInstance().getString(R.string.call_failed_reason_number),
						R.drawable.alert_dialog_icon);
				return;
			}

			// Routing 0 picks the VoIP setting by network type and media. Type 0 gives routing 1
			// when Wi-Fi VoIP is on, type 1 gives routing 2 when cell-data VoIP is on, and any
			// other type stays at 0 with VoIP treated as off.
			if (routingType == 0) {
				int netWorkType = RegisterService.getService().getComManager().getConnectedNetworkType(true);
				boolean isVoipEnabled = false;
				switch (netWorkType) {
					case 0: // Wi-Fi
						isVoipEnabled = callMediaType == 3 ? configMgr.isVoIPSettingEnableVideoForWifi() : configMgr.isVoIPSettingEnableAudioForWifi();
						if (isVoipEnabled) {
							routingType = 1;
						}
						break;
					case 1: // cellular data
						isVoipEnabled = callMediaType == 3 ? configMgr.isVoIPSettingEnableVideoForCellData() : configMgr.isVoIPSettingEnableAudioForCellData();
						if (isVoipEnabled) {
							routingType = 2;
						}
						break;
					default:
						break;
				}
				// During a transfer with VoIP allowed, a non-consult transfer completes at once
				// through callCtrlTransfer, and a consult transfer dials the new leg. With VoIP
				// off only a toast appears.
				if (isTransferring) {
					if (isVoipEnabled) {
						if (!m_uiState.isConsultTransfer()) {
							LogManager.getInstance().info(TAG, "RADialerUIEngine.makeCall(): This call completes a transfer.\n");
							getCcApi().callCtrlTransfer(id, number, false);
							showCompletedTransferToast();
						} else {
							doMakeCall(id, number, routingType, callMediaType);
						}
					} else {
						showAlertToast(
								RegisterService.getService().getString(R.string.setting_not_allow),
								R.drawable.alert_dialog_icon);
					}
				} else {
					// Outside a transfer, a VoIP call goes through CrossLaunchManager with the
					// routing chosen above. Without VoIP, or without RADialer, it is dialled with
					// routing 4.
					if (isVoipEnabled && null != RADialer.getInstance()) {
						CrossLaunchManager.getInstance(RADialer.getInstance()).doMakeCall(id, number, routingType, callMediaType);
					} else {
						doMakeCall(id, number, 4, callMediaType);
					}
				}
			} else if (CommonUtils.isNetworkConnected()) {
				doMakeCall(id, number, routingType, callMediaType);
			} else {
				doMakeCall(id, number, doCheckCallOverNetwork ? routingType : 4, callMediaType);
			}
		}
    }
    
    /**
     * Asks CcApi to dial, then writes a Dialling entry for the slot into m_uiState at once, so the
     * in-call screen opens with the number before the engine reports back. Routing 16 sets
     * callRouting 1, and any other mode sets 0. When this is the only call and Bluetooth is
     * connected, audio moves to Bluetooth.
     */
    public void doMakeCall(int id, String number, int mode, int callMediaType) {
		getCcApi().callCtrlMakeCall(0, number,mode, m_uiState.isConsultTransfer(), callMediaType);
		CcApi.callStateObject newCall = new CcApi.callStateObject();
		newCall.state = CcApi.CallStateDialling;
		newCall.callId = id;
		newCall.callRouting = mode == 16 ? 1 : 0;
		
		if (m_uiState.isConsultTransfer()) {
			m_uiState.startCallConsultTransferring();
		}

		newCall.partyNumber = number;
		m_uiState.updateState(newCall);
        startMidCallScreen();
        if(getUIState().getNumCalls() == 1 && AudioDeviceAndroid.isBluetoothConnected()) {
        	setBluetooth(true);
        }
	}
    
    public static boolean isSmrConnectionAvailable() {
    	// True only when CcApi exists and reports that it is registered.
    	return isCcApiAvailable() && getCcApi().isRegistered();
    }
    
    public static boolean isCcApiAvailable() {
    	return getCcApi() != null;
    }
    
    public static CcApi getCcApi() {
    	return CcApi.getInstance();
    }
    
    /**
     * Answers the ringing call. A video answer without camera permission only requests it, with
     * code 3. A call already flagged as both answering and answered is not answered again.
     * Otherwise it is marked incoming with the start time set to now before the engine is told,
     * and a video answer shows the connecting dialog first.
     */
    public void answer(int callMedia) {

		if (callMedia == 3 && !AppPermissionManager.getCurrentInstance().isCameraPermissionAllowed()) {
			LogManager.getInstance().error(TAG, "RADialerUIEngine.answer(): Answer video call but Camera permission is not granted. Ask for it\n");
			AppPermissionManager.getCurrentInstance().checkAndAskForCameraPermission(3, null);
			return;
		}

    	int id = m_uiState.findCallIdByState(CcApi.CallStateOffering);
        if(id == -1)
        {
        	AxUtils.axLog(2, 1, "RADialerUIEngine.answer(): Failed. No call is in ringing state.\n");
        	return;
        }
        else
        {
	        CcApi ccapi = getCcApi(); 
	        if (ccapi != null){
				int index = m_uiState.findCallByCallId(id);
				CcApi.callStateObject callStateObj = m_uiState.getCallStateObjects()[index];
				if (callStateObj.isAnswering && callStateObj.isAnswer) {
					AxUtils.axLog(2, 1, "RADialerUIEngine.answer(): Already answering this call.\n");
					return;
				} else {
					callStateObj.callType = CallLog.Calls.INCOMING_TYPE;
					callStateObj.startTime = System.currentTimeMillis();
					callStateObj.isAnswer = true;
					callStateObj.isAnswering = true;
					/*
                     * It will be hide later, if it indeeds a vo3g to answer
                     */
					if(callMedia == 3){
						showConnectingVideoDialog();
					}
					ccapi.callCtrlAnswerCall(id, callMedia);
				}
	        }else{
	        	LogManager.getInstance().error(TAG, "RADialerUIEngine.answer(): Failed. Call control API not available.\n");
	        }
        }
    }
    
    public void ignoreCall(int id) {
        getCcApi().callCtrlIgnoreCall(id);
    }
    
	/**
	 * A ringing active call is ignored, not released. The local Disconnecting state is written at
	 * once unless there are two or more calls and both the active and the inactive call are cell
	 * calls. In that case the engine's status message is awaited.
	 */
	public void endCall() {
    	int id = m_uiState.getActiveCallId();
		
        if (id != -1) {
            CcApi.callStateObject currentCall=m_uiState.getActiveCall();
            if(currentCall.state == CcApi.CallStateOffering)        	
                getCcApi().callCtrlIgnoreCall(id);
            else
            	getCcApi().callCtrlReleaseCall(id);
            
            /*
             * Manually end the call if there is not an active SCC call
             * going, otherwise wait till the SCC CcApi.MessageCallstatus for
             * the other call.
             */
            if (m_uiState.getNumCalls() <= 1 || ((m_uiState.getActiveCall().type != CcApi.CallTypeCell)
                    		|| (m_uiState.getInactiveCall().type != CcApi.CallTypeCell))) {
                CcApi.callStateObject newCall = new CcApi.callStateObject();
                newCall.callId = id;
	            newCall.state = CcApi.CallStateDisconnecting;
	            m_uiState.updateState(newCall);
	        }
        }
    }
	
	/**
	 * @param callMedia - answers with video if equal to 3, otherwise with audio
	 */
	public void answerAndEnd(int callMedia) {
		// When video is already active, a video answer is only prepared: the next video is awaited
		// and the ringing call is flagged answering but not answered, with no engine request here.
		// The inactive call is then ended the way endCall ends the active one.
		if(callMedia == 3 && RegisterService.getService().getVideoManager().getVideoActive()){
			RegisterService.getService().getVideoManager().setWaitForNextVideo(true);
			int id = m_uiState.findCallIdByState(CcApi.CallStateOffering);
	        if(id != -1){
	        	CcApi ccapi =  getCcApi(); 
		        if (ccapi != null){
					int index = m_uiState.findCallByCallId(id);
					if(index != -1){
						CcApi.callStateObject callStateObj = m_uiState.getCallStateObjects()[index];
						callStateObj.callType = CallLog.Calls.INCOMING_TYPE;
						callStateObj.isAnswer = false;
						callStateObj.isAnswering = true;
					}
		        }
	        }
		}else {
			answer(callMedia);
		}
		
		CcApi.callStateObject inactiveCall = m_uiState.getInactiveCall();

        if(inactiveCall != null)
        {
	        int id = inactiveCall.callId;
	        if(id != -1)
	        {
	            if(inactiveCall.state == CcApi.CallStateOffering)        	
	                getCcApi().callCtrlIgnoreCall(id);
	            else
	            	getCcApi().callCtrlReleaseCall(id);
	            
	            /*
	             * Manually end the call if there is not an active SCC call
	             * going, otherwise wait till the SCC CcApi.MessageCallstatus for
	             * the other call.
	             */
	            if (m_uiState.getNumCalls() <= 1 || ((inactiveCall.type != CcApi.CallTypeCell)
	                    		|| (inactiveCall.type != CcApi.CallTypeCell))) {
	                CcApi.callStateObject newCall = new CcApi.callStateObject();
	                newCall.callId = id;
		            newCall.state = CcApi.CallStateDisconnecting;
		            m_uiState.updateState(newCall);
		        }
	        }
        }
    }
    
    public void retrieveCall(int id) {
        // An id of -1 is ignored.
        if (id != -1) {
            getCcApi().callCtrlRetrieveCall(id);
        }
    }

    /**
     * Writes the stored transfer target to TransferDatabase and closes it, if one was stored. The
     * success toast is shown before the engine is asked to complete the transfer, so it does not
     * wait for the result.
     */
    public void consultTransferComplete() {
    	CallControlUIState uiState = m_uiState;
        CcApi.callStateObject callStateObj = uiState.getActiveCall();
        // only complete if there is a call that can be transferred
		if (callStateObj != null && callStateObj.callId != -1) {
			if(null != mWaitToAddDatabaseEnty){
				TransferDatabase tdb = TransferDatabase.getInstance();
				tdb.addTransfer("", mWaitToAddDatabaseEnty.mPhoneNumber, System.currentTimeMillis());
				tdb.closeDatabase();
				
			}
			showCompletedTransferToast();
			getCcApi().callCtrlConsultTransferComplete(callStateObj.callId);
        } else {
        	LogManager.getInstance().warning(TAG,"RADialerUIEngine.consultTransferComplete(): Failed. No active call.\n");
        }
    }
    
    /**
     * Without camera permission it only requests it, with code 1. With an active call, the
     * connecting dialog is shown before the engine request, so its 11000 ms timeout covers the
     * wait.
     */
    public void addVideo() {
		if (!AppPermissionManager.getCurrentInstance().isCameraPermissionAllowed()) {
			LogManager.getInstance().error(TAG, "RADialerUIEngine.addVideo(): Add video call but Camera permission is not granted. Ask for it\n");
			AppPermissionManager.getCurrentInstance().checkAndAskForCameraPermission(1, null);
			return;
		}
    	CcApi.callStateObject callStateObj = m_uiState.getActiveCall();
        // only add video if there is an active call
		if (callStateObj != null && callStateObj.callId != -1) {
			showConnectingVideoDialog();
			getCcApi().callCtrlAddVideo(callStateObj.callId);
			NewRelicHelpers.recordSwitchMediaTypes(true);
        }
    }
    
    public void acceptAddVideo(int callId) {
    	showConnectingVideoDialog();
    	getCcApi().callCtrlAcceptAddVideo(callId);
    	NewRelicHelpers.recordSwitchMediaTypes(true);
    }
    
    public void rejectAddVideo(int callId) {
    	RegisterService.getService().getVideoManager().clearPendingCameraPermissionActions();
    	getCcApi().callCtrlRejectAddVideo(callId);

    }
    
    public void dropVideo(int callId) {
		getCcApi().callCtrlDropVideo(callId);
		NewRelicHelpers.recordSwitchMediaTypes(false);
    }
    
    public void pauseVideo(int callId) {
		getCcApi().callCtrlPauseVideo(callId);
       
    }
    
	/**
	 * Toggles the active call: a held call is retrieved and any other state is put on hold. The
	 * analytics event is named after the action taken.
	 */
	public void holdOrRetrieve() {
		CcApi.callStateObject callStateObj = m_uiState.getActiveCall();
		if (callStateObj != null && callStateObj.callId != -1) {
		    if (callStateObj.state == CcApi.CallStateOnHold) {
		    	getCcApi().callCtrlRetrieveCall(callStateObj.callId);
		    	NewRelicHelpers.recordUserInteractionInAutioCall("UnHoldCall");

		    } else {
		        getCcApi().callCtrlHoldCall(callStateObj.callId);
		        NewRelicHelpers.recordUserInteractionInAutioCall("HoldCall");
		    }
		    
		} else {
			LogManager.getInstance().warning(TAG,"RADialerUIEngine.holdOrRetrieve(): Failed. No active call.\n");
		}
	}
	
    public void swap() {
        getCcApi().callCtrlSwap();
    }
    
    public void mergeCalls() {
        getCcApi().callCtrlMergeCalls();
    }

    /**
     * on is sent as 1 or 0. fromUser is false when a UACSTA command mutes.
     */
    public void mute(boolean on, boolean fromUser) {
        getCcApi().callCtrlSetMute((on ? 1 : 0), fromUser);
    }

    /**
     * Each audio-route method first stores the last selection in AudioDeviceAndroid as a pair of
     * Bluetooth and speaker flags, with handset stored as neither, then tells the engine.
     */
    public void activeHandset() {
    	if(AudioDeviceAndroid.getInstance()!=null)
        	AudioDeviceAndroid.getInstance().SetLastAudioSelection(false,false);
        
        getCcApi().callCtrlActivateHandset();
    }
    
    public void setSpeakerPhone(boolean on) {
        if(AudioDeviceAndroid.getInstance()!=null)
        	AudioDeviceAndroid.getInstance().SetLastAudioSelection(false,on);
        
        getCcApi().callCtrlActivateSpeaker(on ? 1 : 0);
    }
    
    public void setBluetooth(boolean on) {
        if(AudioDeviceAndroid.getInstance()!=null)
        	AudioDeviceAndroid.getInstance().SetLastAudioSelection(on,false);
        getCcApi().callCtrlActivateBluetooth(on ? 1 : 0);
    }
    
    public void keyPressed(int keyCode) {
        // DTMF goes only to the active call, and only while m_uiState allows the dial pad.
        int id = m_uiState.getActiveCallId();
        if (id != -1 && m_uiState.isShowDialpadAllowed() && getCcApi() != null) {
			getCcApi().callCtrlSendDTMF(id,keyCode);
		}
    }
    
    public void keyPressed(final String key) {
	}
    
    public void keyAction(final String actionId, final String time) { 
	}
    /**
     * The in-call screen is requested again only while RADialer exists.
     */
    public void endTransfer() {
    	m_uiState.endCallTransfer();
    	if(RADialer.getInstance() != null)
    		startMidCallScreen();
    }
    
	/**
	 * Returns false only when desk transfer is unsupported in config or not allowed in the current
	 * call state. The target is the configured desk number, or else the line-1 number.
	 */
	public boolean transferdesk() {
		if (configMgr.getIntValue(configMgr.RAConfigGroupCallControl,
				configParams.RA_I_CC_XFER_DESK_SUPPORTED) == 0) {
			return false;
		}
		if (!m_uiState.isTransferAllowed()) {
			return false;
		}

		String transferTo = configMgr.getStringValue(
				configMgr.RAConfigGroupCallControl,
				configParams.RA_I_CC_SIP_TRANSFER_TO_DESK);

		if (transferTo == null || transferTo.length() == 0) {
			transferTo = configMgr.getStringValue(
					configMgr.RAConfigGroupCallControl,
					configParams.RA_S_CC_LINE1_NUMBER);
		}
		int id = m_uiState.getActiveCallId();

		// Only the connected call or the held call can move. It is marked as moving to another
		// device before the engine transfer and the screen refresh.
		if (id != -1) {
			// only an active (6) or held (7) call can be moved to the desk phone
			if ((id == m_uiState.findCallIdByState(CcApi.CallStateConnected))
					|| (id == m_uiState
							.findCallIdByState(CcApi.CallStateOnHold))) {
				m_uiState.callMovingToOtherDevice(m_uiState.mActiveCall);

				getCcApi().callCtrlTransfer(id, transferTo, true);
				updateInCallScreenState();

			}
			return true;
		}
		return true;
	}


    /**
     * RADialer must be alive. The state refreshes only when the in-call screen is the current
     * page.
     */
    public void updateInCallScreenState()
    {
    	RADialerScreenAbstract screen = RADialer.getInstance().getCurrentPage();
    	if (screen instanceof InCallScreen)
		{
    		InCallScreen InCallScreen =(InCallScreen)screen;
    		InCallScreen.updateState();
		}
    }
    
    /**
     * Two passes. msgType 4 with a general error, and any msgType 14, show their own toast and
     * return. Everything else maps the error code to a string. Argument errors, general errors and
     * CC_ERROR_NOTALLOWED produce no toast, while CC_SUCCESS does show one.
     */
    private void handleCcApiErrorMsg(CcApi.guimsgApiErrorConfigObject errorObj)	
    {
    	String msg= null;
    	int icon = R.drawable.alert_dialog_icon;
    	switch(errorObj.msgType)
		{
		case 4: // network status
		{
			if (errorObj.error == CcApi.CC_ERROR_GENERAL){
				showAlertToast(String.format(RADialer.getInstance().getString(R.string.call_failed_reason), RADialer.getInstance().getString(R.string.CallStateReasonNetworkError)), icon);
				return;
			}
			break;
		}
		case 14: // transfer failed
		{
            showAlertToast(String.format(RADialer.getInstance().getString(R.string.call_failed_reason), RADialer.getInstance().getString(R.string.CallStateReasonTransferFailed)), icon);
			return;
		}
		default:
			break;
		}
		switch(errorObj.error)
    	{
    		case CcApi.CC_SUCCESS:
    			msg = RADialer.getInstance().getString(R.string.cc_success);
    			break;
    		
    		case CcApi.CC_ERROR_ARGS:
    		case CcApi.CC_ERROR_GENERAL:
    			break;
    		
    		case CcApi.CC_ERROR_NOTSUPPORTED:
    			msg = RADialer.getInstance().getString(R.string.cc_error_notsupported);
    			break;
    			
    		case CcApi.CC_ERROR_NOTALLOWED:
        		LogManager.getInstance().debug(TAG, "RADialerUIEngine.handleCcApiErrorMsg(): CC_ERROR_NOTALLOWED");
    			break;
    		
    		case CcApi.CC_ERROR_NORESOURCE:
        		msg= RADialer.getInstance().getString(R.string.cc_error_noresource);
    			break;
    			
    		case CcApi.CC_ERROR_NOINTERFACE:
        		msg= RADialer.getInstance().getString(R.string.cc_error_nointerface);
    			break;
    			
    		case CcApi.CC_ERROR_VOICEENGINE:
        		msg= RADialer.getInstance().getString(R.string.cc_error_voiceengine);
    			break;
    		
    		case CcApi.CC_ERROR_RADVISION:
        		msg= RADialer.getInstance().getString(R.string.cc_error_radvision);
    			break;
    		
    		case CcApi.CC_ERROR_RV_MISSINGCONDITION:
        		msg= RADialer.getInstance().getString(R.string.cc_error_rv_missingcondition);
    			break;
    		
    		case CcApi.CC_ERROR_RV_NOACTIVE_CELLULARTUNNEL:
        		msg= RADialer.getInstance().getString(R.string.cc_error_rv_noactive_cellulartunnel);
    			break;
    		
    		case CcApi.CC_ERROR_SWAP_NOT_POSSIBLE:
        		msg= RADialer.getInstance().getString(R.string.cc_error_swap_not_possible);
    			break;
    		
    		case CcApi.CC_ERROR_ADDVIDEO_TO_CELLULARVOICE:
    			msg = RADialer.getInstance().getString(R.string.cc_error_addvideo_to_cellularvoice);
    		break;
    		
    		case CcApi.CC_ERROR_EMERGENCY_INPROGRESS:
        		msg= RADialer.getInstance().getString(R.string.cc_error_emergency_inprogress);
    			break;
    		
    		case CcApi.CC_ERROR_ANOTHERCALL_INITIATING:
        		msg= RADialer.getInstance().getString(R.string.cc_error_anothercall_initiating);
    			break;
    		
    		case CcApi.CC_ERROR_CONFERENCE_ON_CDMA:
        		msg= RADialer.getInstance().getString(R.string.cc_error_conference_on_cdma);
    			break;
    		
    		case CcApi.CC_ERROR_REINVITE_FAILED:
        		msg= RADialer.getInstance().getString(R.string.cc_error_reinvite_failed);
    			break;
    	
    		default:
        		msg = RADialer.getInstance().getString(R.string.cc_error_default);
    			break;
    	}
		if (!TextUtils.isEmpty(msg)) {
			showAlertToast(msg,icon);
		}
	}

    /**
     * Keys for m_PendingRequestMessages, one for each observer kind that can be parked.
     */
    private final int eContactChangeNotification = 1;
	private final int eVoiceMailNotification = 2;
	private final int eRTPStatisticsNotification=3;
    public interface ContactManagerListener {
		public void onChangeContactManager(int notificationType);
	}
	
	public interface VoicMailListener {
		public void onChangeVoiceMail(int voicemailCount);
	}
	
	public interface RTPStatisticsListener {
		public void onReceiveRTPStatistics(String stats);
	}
	
	public void setMidCallScreenUp(boolean isUp) {
		midCallScreenUp = isUp;
	}
	
	public boolean isMidcallScreenUp()
	{
		return midCallScreenUp;
	}

	public boolean isMidcallScreenDone()
	{
		return m_uiState.isMidcallScreenDone();
	}
	
	public void addRADialerUIObserver(RADialerUIListener UIObserver) {
		m_UIObservers.remove(UIObserver);
		m_UIObservers.add(UIObserver);
	}

	public void removeRADialerUIObserver(RADialerUIListener UIObserver) {
		m_UIObservers.remove(UIObserver);
	}

    private void showConfigInvalidDialog() {
        if (m_userDisabledNeedReprovision && m_currentActivity != null) {
            if (m_currentActivity instanceof RADialer ) {
                ((RADialer)m_currentActivity).showConfigInvalidDialog();
            }
            m_userDisabledNeedReprovision = false;
        }
    }
    
    /**
     * When a deferred in-call screen was pending, the background-calling mark is cleared, even if
     * the notice is suppressed. Only missed calls that are not cell calls are notified. Each one
     * is added to the media list, so the text shows the name for one call or a count for several,
     * and the title says video only when every call so far was video.
     */
    public void showMissedSipCallNotification(final CcApi.callStateObject call, boolean suppressNotify) {
    	/*
    	 * App is currently in InCallScreen, don't need alert user or show notification bar
    	 */
		if (mAppInBackgroundWhenCalling) {
			Bundle bundle = getForceOpenScreenBundle();
			if (bundle != null && bundle.getInt("force_show_screen") == ScreenManager.IN_CALL_SCREEN) {
				// clean app in background status
				mAppInBackgroundWhenCalling = false;
			}
		}

		if (suppressNotify) {
			return;
		}
        if (call.callType != CallLog.Calls.MISSED_TYPE || call.type == CcApi.CallTypeCell) {
        	return;
        }


        Context context= RegisterService.getService(); 
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

		int callMedia = call.callMedia;
		mMissCallsCallMediaList.add(callMedia);

        String callerName = null;
        // The name comes from a party name with visible characters, then the directory user for
        // the number, then the number, then the unknown string. A blank name with number 1234 and
        // no directory match shows 1234.
        if ((call.partyName != null) && TextUtils.isGraphic(call.partyName)) {
            callerName = call.partyName;
        } else if (!TextUtils.isEmpty(call.partyNumber)) {
        	DirectoryDatabase db = DirectoryDatabase.getInstance(context);
        	DirectoryUserEntry user = null;
        	user = db.getDirectoryUserEntryByNumber(call.partyNumber);
        	if (user != null) {
        		callerName = user.getFullName();
        	} else {
        		callerName = call.partyNumber;
        	}
        	db.close();
        } else {
        	callerName = context.getString(R.string.unknown);
        }
        String localizedName = LocalizationManager.getInstance().getLocalizeTextForCall(callerName);
		boolean isAllVideoCall = true;
		Iterator<Integer> iterator = mMissCallsCallMediaList.iterator();
		while (iterator.hasNext()) {
			if (iterator.next().intValue() != 3) {
				isAllVideoCall = false;
				break;
			}
		}

		int numCalls = mMissCallsCallMediaList.size();

		int messageId;
		final CharSequence text;
		if (numCalls == 1) {
			text = localizedName;
			messageId = isAllVideoCall ? R.string.notification_missedVideoCallTitle : R.string.notification_missedCallTitle;
		} else {
			text = RegisterService.getService().getString(R.string.notification_missedCallsMsg, numCalls);
			messageId = isAllVideoCall ? R.string.notification_missedVideoCallsTitle : R.string.notification_missedCallsTitle;
		}

		CharSequence contentTitle = context.getText(messageId);
		CharSequence contentText = text;

		Intent notificationIntent = new Intent(context, RADialer.class);
		notificationIntent
				.setAction(RADialerUIEngine.MISSED_CALL_NOTIFICATION);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		int tickerTextMessageId = R.string.notification_missedCallTicker;
		if (call.callMedia == 3) {
			tickerTextMessageId = R.string.notification_missedVideoCallTicker;
		}

		PendingIntent contentIntent;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			contentIntent = PendingIntent.getActivity(context, 0, notificationIntent,
					PendingIntent.FLAG_IMMUTABLE);
		} else {
			contentIntent = PendingIntent.getActivity(context, 0, notificationIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);
		}
		// The time shown is the call's own date, not the time of posting.
		Notification.Builder notificationBuilder = new Notification.Builder(context)
				.setSmallIcon(R.drawable.tabs_calls).setContentTitle(contentTitle)
				.setContentText(contentText).setContentIntent(contentIntent)
				.setTicker(context.getString(tickerTextMessageId, localizedName))
				.setWhen(call.date).setAutoCancel(true);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			notificationBuilder.setChannelId("NotificationChannelId");
			NotificationChannel chan = new NotificationChannel("NotificationChannelId", "NotificationChannelId", NotificationManager.IMPORTANCE_HIGH);
			notificationManager.createNotificationChannel(chan);
		}
		// The same tag and id every time, so the notification is replaced with the running total.
		notificationManager.notify(MISSED_CALL_NOTIFICATION,
				MISSED_SIP_CALL_NOTIFICATION_ID, notificationBuilder.build());

		ScreenManager.getInstance().refreshRecentBadgeCount();
	}
	
	/**
	 * Starts a new missed-call tally. The posted notification is not cancelled here.
	 */
	public void resetNumberMissedCalls() {
		mMissCallsCallMediaList.clear();
	}
	
	public PresenceUIEngine getPeUIEngine() {
		return m_peUIEngine;
	}

    public CMRBasicConfig getCMRBasicConfig() {
        return cmrBasicConfig;
    }

    public void setCMRBasicConfig(CMRBasicConfig cmrBasicConfig) {
        this.cmrBasicConfig = cmrBasicConfig;
    }
    
    /**
     * Stops the repeating idle report. Only on a move from the background does it report power
     * state 0, before marking the app as in the foreground.
     */
    public void onActivityResume(Activity act) {
        
    	setCurrentActivity(act);
    	
    	if (hasMessages(NOTIFY_USER_IDLE)) {
    		removeMessages(NOTIFY_USER_IDLE);
    	}
    	
    	if (m_appInForeground == false) {
			CcApi ccapi = getCcApi();
			if (ccapi != null) {
				ccapi.callCtrlPePowerNotify(0);
			}
		}
    	
		m_appInForeground = true;

    }
    
    /**
     * Reports power state 2 and starts the idle report only on a real move out of the foreground,
     * so a second pause does not post a second repeating message. Presence message notifications
     * are removed on every pause.
     */
    public void onActivityPause(Activity act) {
        setCurrentActivity(null);
        
        if (m_appInForeground) {
        	// notify now, then keep reporting idle while in background
        	CcApi ccapi = CcApi.getInstance();
        	if (ccapi != null) {
        		ccapi.callCtrlPePowerNotify(2);
        		sendEmptyMessageDelayed(NOTIFY_USER_IDLE, NOTIFY_USER_IDLE_INTERVAL);
        	}
        }
        
        m_peUIEngine.removeAllMessageNotifications();
        m_appInForeground = false;
    }
    
    public boolean  isAppInForeground() {
    	return m_appInForeground;
    }
    
    /**
     * True when the flag is set, or when ReverseDialNotificationManager says the stored object's
     * status code needs the notice off. With no stored object only the flag counts.
     */
    public boolean needRvNotificationOff()
    {
    	boolean reverseDialing= false;
    	if(m_rvObj ==null)
    	{
    		reverseDialing = false;
    	}else
    	{
    		reverseDialing = ReverseDialNotificationManager.needRVNotificationOff(m_rvObj.statusCode);
    	}
    	return m_rvNotificationOff || reverseDialing;
    }
    
    /**
     * Turning the flag off also drops any stored reverse-dial object.
     */
    public void setRvNotificationOff(boolean isOff)
    {
    	m_rvNotificationOff = isOff;
    	if(m_rvNotificationOff==false && needRvNotificationShow())
    	{
    		removeRvNotification();
    	}
    }
    
    public boolean needRvNotificationShow() {
		return (m_rvObj != null) ? true : false;
	}

	public void setRvNotification(CcApi.reverseDialMsgObj obj) {
		m_rvObj = obj;
	}
	
	public void removeRvNotification() {
		setRvNotification(null);
	}
	
	public CcApi.reverseDialMsgObj getRvNotification() {
		return m_rvObj;
	}
	
	private CcApi.reverseDialMsgObj m_rvObj;
	
	/*
	 * Registration
	 */	
	public interface RADialerRegisterListener {
		public void eventRegisterReceived();
	}
	
	public void addRegisterObserver(RADialerRegisterListener registerObserver) {
		m_RegisterObservers.remove(registerObserver);
		m_RegisterObservers.add(registerObserver);
	}

	public void removeRegisterObserver(RADialerRegisterListener registerObserver) {
		m_RegisterObservers.remove(registerObserver);
	}
	
	private void notifyRegisterListeners() 	
	{
		for(int i=0;i<m_RegisterObservers.size();i++)
		{
			m_RegisterObservers.elementAt(i).eventRegisterReceived();
		}
	}
	
	public void addRTPStatisticsObserver(RTPStatisticsListener rtpStatObserver) {
		m_RTPStatisticsListeners.remove(rtpStatObserver);
		m_RTPStatisticsListeners.add(rtpStatObserver);
	}
	
	public void removeRTPStatisticsObserver(
			RTPStatisticsListener rtpStatObserver) {
		// Removing an observer also drops any pending entry it had under its type.
		m_RTPStatisticsListeners.remove(rtpStatObserver);

		popPendingRequest(eRTPStatisticsNotification,
				rtpStatObserver);
	}
	
	public synchronized void notifyRTPStatisticsListeners(String stats) {
		for (int i = 0; i < m_RTPStatisticsListeners.size(); i++) {
			m_RTPStatisticsListeners.elementAt(i).onReceiveRTPStatistics(stats);
		}
	}

	/* 
	 * VoiceMail
	 */	
	public void addVoiceMailObserver(VoicMailListener voiceMailObserver) {
		m_VoiceMailObservers.remove(voiceMailObserver);
		m_VoiceMailObservers.add(voiceMailObserver);
	}

	public void removeVoiceMailObserver(VoicMailListener voiceMailObserver) 
	{
		m_VoiceMailObservers.remove(voiceMailObserver);
		popPendingRequest(eVoiceMailNotification, voiceMailObserver);
	}
	
	public void notifyVoiceMailListeners(int count) {
		for (int i = 0; i < m_VoiceMailObservers.size(); i++) {
			m_VoiceMailObservers.elementAt(i).onChangeVoiceMail(count);
		}
	}
	
	/*
	 * Contact manager
	 */
	public void addContactManagerObserver(ContactManagerListener observer) {
		m_ContactManagerObservers.remove(observer);
		m_ContactManagerObservers.add(observer);
	}

	public void removeContactManagerObserver(ContactManagerListener observer) 
	{
		m_ContactManagerObservers.remove(observer);
		popPendingRequest(eContactChangeNotification, observer);
		
	}

	/**
	 * Delivers onChangeContactManager(2) to each parked contact observer, whatever type was first
	 * notified, and then removes the list. Voicemail and RTP entries are left in place.
	 */
	public synchronized void resumePendingRequestMessage() {
		if (this.m_PendingRequestMessages.containsKey(eContactChangeNotification)) {
			ArrayList<Object> observers = m_PendingRequestMessages.get(eContactChangeNotification);
			int obsSize = observers.size();
			for (int i = 0; i < obsSize; i++) {
				ContactManagerListener observer = (ContactManagerListener)observers.get(i);
				observer.onChangeContactManager(2);
			}
		}
		m_PendingRequestMessages.remove(eContactChangeNotification);
	}
	
	/**
	 * Creates the list on first use. An observer is added at most once per type.
	 */
	public synchronized void pushNotificationIntoPending(Integer eType, Object observer) 
	{
		ArrayList <Object> obsList = m_PendingRequestMessages.get(eType);
		if (null == obsList) {   
			obsList = new ArrayList<Object>();
			obsList.add(observer);
			m_PendingRequestMessages.put(eType, obsList);
		} else {
			if (obsList.contains(observer) == false) {
				obsList.add(observer);
			}
		}
	}
	
	public synchronized void popPendingRequest(Integer eType, Object observer) 
	{
		ArrayList <Object> obsList = m_PendingRequestMessages.get(eType);
		if (obsList != null) {
			if (obsList.contains(observer)) {
				obsList.remove(observer);
			}
		}
	}

	/**
	 * Nothing is delivered or parked while no activity is current. In the foreground every
	 * observer is called at once. Otherwise each observer is parked for
	 * resumePendingRequestMessage.
	 */
	public synchronized void notifyContactManagerObservers(int notificationType) {
		if (m_currentActivity == null) {
			return;
		}
		if (m_appInForeground) 
		{
			for (int i = 0; i < m_ContactManagerObservers.size(); i++) {
				m_ContactManagerObservers.elementAt(i).onChangeContactManager(notificationType);
			}
		}
		else
		{
			for (int i = 0; i < m_ContactManagerObservers.size(); i++) {
				pushNotificationIntoPending(eContactChangeNotification, m_ContactManagerObservers.elementAt(i));
			}
		}
	}
	
	/**
	 * Runs commands from message 11, with the command in arg1, and records each attempt first.
	 * Case 0 dials obj and, once a call is active, sets whisper mode from arg2 being 1. Case 3
	 * parses obj as the call id, so a non-numeric id throws NumberFormatException.
	 */
	public void processUACSTAEvent(Message msg) {

		NewRelicHelpers.recordCstaAttempt(msg.arg1);

        switch (msg.arg1) {
        	case 0: // call
        		if (msg.obj != null) {
		        	String callID = msg.obj.toString();
                    boolean voiceCfg = (msg.arg2 == 1);
					makeCall(callID);
					NewRelicHelpers.recordCallAttemptFromUACSTAEvent(callID);
                    if(m_uiState.getActiveCall() != null){
                        setWhisperPage(voiceCfg);
                    }
		        }
		        break;
		        
			case 1: // answer
		        answer(1);
		        break;
		        
			case 2: // hold
		        holdOrRetrieve();
		        break;
		        
			case 3: // retrieve
		        if (msg.obj != null) {
		        	String callID = msg.obj.toString();
		        	retrieveCall(Integer.parseInt(callID));
		        }
		        break;
		        
			case 4: // transfer
		        if (msg.obj != null) {
		        	// The call id comes from arg2 and the number from obj. The success toast
		        	// appears before the engine request.
		        	int callID = msg.arg2;
		        	String number = msg.obj.toString();
		        	showCompletedTransferToast();
		        	
		        	getCcApi().callCtrlTransfer(callID, number, false);
		        }
		        break;
        
			// Only shows the toast. No engine request is made here.
			case 5: // consult transfer complete
	
		        showCompletedTransferToast();   
		        break;
        
			// The local model merges first, then the engine is asked to merge.
			case 6: // merge
		        m_uiState.mergeCalls();
		        mergeCalls();
		        break;
        
			case 7: // mute
		        // obj only has to be non-null; its value is not read. The command flips the
		        // current mute state.
		        if (msg.obj != null) {
		        	boolean mute = !m_uiState.isMute();
		        	if (mute != m_uiState.isMute()) {
		        		m_uiState.setMute(mute);
		        		mute(mute, false);
		        		updateInCallScreenState();
		        	}
		        }	
		        break;

			default:
				LogManager.getInstance().debug(TAG, "RADialerUIEnding.processUACSTAEvent(): Unknown UACSTA Event = " + msg.arg1);		
	        }
	}
	
	//****************************************************************
	//	
	// Proximity Sensor Handling
	//
	//****************************************************************
	public void initProximityForTurningScreenOff() {
        if (RegisterService.getService().getVideoManager().isVideoScreenShowing()) {
            return;
        }
		LogManager.getInstance().debug(TAG,"initProximityForTurningScreenOff()");
			if((int)configMgr.getIntValue(configMgr.RAConfigGroupCommon,
				configParams.RA_KEEP_SCREEN_ON_INCALL) == 1)
			{
				return;
			}
			
			Context context = RegisterService.getService();
			
			if (m_sensorManager == null) {
				m_sensorManager = (SensorManager) context
						.getSystemService(Context.SENSOR_SERVICE);
			}
			
			if (m_proximitySensor == null) {			
				m_proximitySensor = m_sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
			}
			
			if (m_proximitySensor == null)
			{
				AxUtils.axLog(4, 0, "Device doesn't support proximity sensor\n");	
				return;
			}
			
			if (m_proximityWakeLock == null) {
				PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
				
				if (pm != null) {
					try {
						m_proximityWakeLock = pm.newWakeLock(
								PROXIMITY_SCREEN_OFF_WAKE_LOCK,
								"com.belneza.CallProximity");
						mKeyguardLock = ((KeyguardManager)context.getApplicationContext().getSystemService(Context.KEYGUARD_SERVICE)).newKeyguardLock("com.belneza.CallKeyguardLock");
						mKeyguardLock.disableKeyguard();
					} catch (Exception e) {
						AxUtils.axLog(4, 0, "Can't get proximity wakelock\n");
					}
				}
			}
			
			if (m_proximityWakeLock != null) {
				AxUtils.axLog(4, 0, "Proximity wakelock is available\n");
				// Wake locks are reference counted by default, so the isHeld check keeps repeated
				// init calls from acquiring more than once.
				if (!m_proximityWakeLock.isHeld()) {
					m_proximityWakeLock.acquire();
					AxUtils.axLog(8, 0, "Proximity wakelock acquired\n");
				}
				
			} else {
				AxUtils.axLog(4, 0, "Proximity wakelock is unavailable, so using proximity sensor\n");
				if (m_registeredProximitySensor == false) {
					m_sensorManager.registerListener(this, m_proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
					m_proximityEventFirstTime = true;	//Ignore first event
					m_registeredProximitySensor = true;
				}
			}
	}
	
	/**
	 * Undoes whichever mode init used: the wake lock is released and dropped, or the listener is
	 * unregistered. The keyguard is re-enabled, and the sensor handles are cleared so the next
	 * init looks them up again.
	 */
	public void deinitProximityForTurningScreenOff() {
		LogManager.getInstance().debug(TAG,"deinitProximityForTurningScreenOff()");

		if (m_proximityWakeLock != null)
		{
			if (m_proximityWakeLock.isHeld()) {
				m_proximityWakeLock.release();
				AxUtils.axLog(8, 0, "Proximity wakelock released\n");
			}
			
			m_proximityWakeLock = null;
		}
		else
		{
			if ((m_sensorManager != null) && (m_proximitySensor != null)) {
				m_sensorManager.unregisterListener(this);
				m_proximityEventFirstTime = false;
				m_registeredProximitySensor = false;
				
				AxUtils.axLog(8, 0, "Proximity sensor unregistered\n");
			}				
		}
		if(mKeyguardLock !=null)
		{
			mKeyguardLock.reenableKeyguard();
			mKeyguardLock = null;
		}		
		m_proximitySensor = null;
		m_sensorManager = null;
	}


	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		//Ignore all the proximity sensor's accuracies
	}
	
	@Override
	public void onSensorChanged(SensorEvent event) {
		
		if (m_proximityEventFirstTime) {
			m_proximityEventFirstTime = false;
			return;
		}
		Activity activity = RADialer.getInstance();
		
		float distance = event.values[0];
		// Near means the distance is at least 0, below 8 and below the sensor's maximum range. A
		// sensor reporting only 0 or 5 with maximum 5 maps 0 to near and 5 to far.
		boolean close = (distance >= 0.0 && distance < PROXIMITY_THRESHOLD && distance < event.sensor.getMaximumRange());
		
		// Near hides the status bar by going fullscreen, and far restores it. Only window flags
		// change here, and RADialer must exist.
		if (close == true) {
			
			Window mWindow = activity.getWindow();
	        mWindow.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);		
	        mWindow.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		} else {
			Window mWindow = activity.getWindow();
			mWindow.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			mWindow.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}

	
    Dialog mShowNewVoicemailDialog = null;

    /**
     * Skips destroyed or finishing activities and a dialog that is already showing, so repeated
     * voicemail alerts do not stack dialogs.
     */
    public void showNewVoiceMailDialog(Activity act) {
        if(act == null || act.isDestroyed() || act.isFinishing()){
            return;
        }

        if(mShowNewVoicemailDialog != null && mShowNewVoicemailDialog.isShowing()){
            return;
        }
        mShowNewVoicemailDialog = new AlertDialog.Builder(act)
                .setTitle(R.string.voicemail)
                .setMessage(R.string.new_voice_mail)
                .setPositiveButton(R.string.alert_dialog_cancel_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .setCancelable(false)
                .create();
        mShowNewVoicemailDialog.setCanceledOnTouchOutside(false);
            // show can throw if the activity window is gone. The dialog is registered with
            // DialogManager only after show succeeds.
            try {
                mShowNewVoicemailDialog.show();
                DialogManager.getInstance().addDialog(mShowNewVoicemailDialog);
            } catch (Exception e) {
                // The activity may already be gone
            }
    }



	public ConnectionObject getCurrentConnectionObject() {
		return mCurrentConnectionObject;
	}

	public long getPreRegisterCheckingTime() {
		return mPreRegisterCheckingTime;
	}

	/**
	 * A value of 0 disables checkForceSendRegister until the next status change stamps a new time.
	 */
	public void resetPreRegisterCheckingTime() {
		mPreRegisterCheckingTime = 0;
	}

	private ConnectionObject mCurrentConnectionObject = null;
	private long mPreRegisterCheckingTime = 0;
	@Override
	public void onConnectionStausChange(boolean registered, boolean isUsingVPN, boolean enabled, boolean cert, String status_str, String error_str, String extra1, String extra2) {
		LogManager.getInstance().debug(TAG,"RADialerUIEngine.onConnectionStausChange - registered:" + registered + " - isUsingVPN:" + isUsingVPN + " - error_str:" + error_str + "\n");
		mCurrentConnectionObject = new ConnectionObject(enabled, registered, isUsingVPN, cert, status_str, error_str, extra1, extra2);
		if(registered && getCcApi()!=null) {
			getCcApi().setRegistered();
		}
		mPreRegisterCheckingTime = System.currentTimeMillis();
		if(m_currentActivity != null) {
			m_currentActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					ScreenManager.getInstance().loadConnectionStatusBar(false, false);
				}
			});
		}
	}

	/**
	 * Forces a SIP REGISTER only when presence IM is supported, the network is up, a status time
	 * exists, more than 180000 ms have passed since it, and no password change is in progress. A
	 * status at t=0 and a check at t=200000 ms sends it, and a check at t=170000 ms does not.
	 */
	public void checkForceSendRegister() {
        CcApi ccapi = getCcApi();

        //Do force send register in Dual mode
        if(ccapi!=null && configMgr.isSupportPresenceIM() && CommonUtils.isNetworkConnected()) {
            final long EXTRA_WAITING_TIME = 3*60*1000;
            if(mPreRegisterCheckingTime>0 && (System.currentTimeMillis() - mPreRegisterCheckingTime > EXTRA_WAITING_TIME) && !RADialer.isUpdatingOrChangingPassword()) {
                LogManager.getInstance().debug(TAG, "RADialerUIEngine.checkForceSendRegister - No connection status in 3 minutes - Do force send REGISTER\n");
                ccapi.callCtrlSIPRegister();
            }
        }
	}

	private boolean mIsNeedGetUIMContact = true;
	public AlertDialog mCerttificateDialog = null;
	/**
	 * Set when the user rejects a certificate. While it is set, ProvisionActivity gets no new
	 * certificate prompt.
	 */
	private boolean mIsJustRejectCertiicate = false;

	@Override
	public void onCertificateNeedConfirm(int sslErrorCode, String error_str) {
		// Uses ProvisionActivity when it exists, otherwise RADialer, and returns if neither is
		// present. It also returns when a certificate dialog is already showing, or after a reject
		// on the provisioning screen. Unlisted SSL codes use the generic invalid text, and an
		// empty server address shows nothing.
		LogManager.getInstance().debug(TAG, "RADialerUIEngine.onCertificateNeedConfirm sslErrorCode:" + sslErrorCode + " - errorStr:" + error_str + "\n");
		Activity activity = null;
		if(ProvisionActivity.getContext() != null){
			activity = ProvisionActivity.getContext();
		}else{
			activity = RADialer.getInstance();
		}

		if(activity != null){
			if(mCerttificateDialog != null && mCerttificateDialog.isShowing()){
				return;
			}

			if(activity instanceof ProvisionActivity && mIsJustRejectCertiicate){
				LogManager.getInstance().debug(TAG, "RADialerUIEngine.onCertificateNeedConfirm this is ProvisionActivity and we just reject the cert, no need to display the pop-up again\n");
				return;
			}

			int messageId = R.string.cert_invalid;

			//Network's SSL error
			switch (sslErrorCode){
				case 10: // cert expired
					messageId = R.string.cert_expired;
					break;
				case 18: //self signed cert
				case 19:
					messageId = R.string.cert_self_signed;
					break;
				case 27: // signed by non-trusted authority
					messageId = R.string.cert_signed_by_non_trusted_authority;
					break;
				case 29: // CERT_SERVER_MISMATCH
				case 30:
				case 31:
					messageId = R.string.cert_mismatch;
					break;
				default:
					messageId = R.string.cert_invalid;
					break;
			}

			String server_address = configMgr.getStringValue(configMgr.RAConfigGroupCommon,configParams.RA_S_RASERVER_ADDRESS);

			if(activity  instanceof  ProvisionActivity){
				server_address = ((ProvisionActivity)activity).getUserEnteredAddress();
			}

			if(TextUtils.isEmpty(server_address) ){
				return;
			}

			final String message = String.format(activity.getResources().getString(messageId), server_address);
			final Activity act = activity;

			// Provisioning tasks are stopped, or the ticket refresh cancelled, before the dialog
			// appears. Accept resumes the refresh for RADialer.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(act != null && !act.isFinishing()) {
						if(act instanceof  ProvisionActivity) {
							((ProvisionActivity) act).stopAllRunningTasks();
						}else if(act instanceof RADialer){
							RefreshingTicketHelper.getInstance().cancel(false);
						}
						showCertificateDialog(act, message);
					}
				}
			});
		}
	}

	/**
	 * Replaces any earlier dialog. Accept trusts the pending certificate and then continues
	 * provisioning or resumes the ticket refresh. Reject distrusts it, sets the reject flag and,
	 * from RADialer, logs out and opens ProvisionActivity. Back distrusts the certificate but
	 * leaves the dialog open, and every key is consumed.
	 */
	private void showCertificateDialog(final Activity activity, String message) {
		if(mCerttificateDialog != null) {
			mCerttificateDialog.dismiss();
			mCerttificateDialog = null;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(message);
		builder.setTitle(R.string.certificate_error);
		builder.setPositiveButton(R.string.alert_dialog_accept, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				RegisterService service = RegisterService.getService();
				if(service != null){
					ComManager comManager = service.getComManager();
					if(comManager!=null) {
						comManager.appendPendingCertificateToTrustList();
					}
				}

				if(activity instanceof ProvisionActivity) {
					((ProvisionActivity) activity).continueSMRProvisioning();
				}else if(activity instanceof RADialer){
					RefreshingTicketHelper.getInstance().resume();
				}
			}
		});
		builder.setNegativeButton(R.string.alert_dialog_reject, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				RegisterService service = RegisterService.getService();
				if(service != null){
					ComManager comManager = service.getComManager();
					if(comManager!=null) {
						comManager.notTrustPendingCertificate();
					}
				}
				mIsJustRejectCertiicate = true;
				if (activity instanceof RADialer) {
					LogManager.getInstance().debug(TAG, "showCertificateDialog do Logout because user reject dialog");
					CommonUtils.doPreLogout(false, false);

					Intent newIntent = new Intent(activity,ProvisionActivity.class);
					activity.startActivity(newIntent);
				}
			}
		});

		builder.setOnKeyListener(new Dialog.OnKeyListener(){
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if(keyCode==KeyEvent.KEYCODE_BACK){
					RegisterService service = RegisterService.getService();
					if (service != null){
						ComManager comManager = service.getComManager();
						if(comManager!=null) {
							comManager.notTrustPendingCertificate();
						}
					}
					return true;
				}
				return true;
			}
		});
		mCerttificateDialog = builder.create();
		mCerttificateDialog.setCanceledOnTouchOutside(false);
		mCerttificateDialog.show();
	}

	public void setIsJustRejectCertiicate(boolean isJustRejectCertiicate){
		mIsJustRejectCertiicate = isJustRejectCertiicate;
	}

	public boolean getIsJustRejectCertiicate(){
		return mIsJustRejectCertiicate;
	}

	/**
	 * All three conditions must hold: PE enabled (above 0, with -1 excluded), user presence
	 * exactly 1, and UC not disabled. With no engine or presence engine, UC counts as disabled and
	 * the result is false.
	 */
	public static boolean isPresenceUiNeeded(){
		boolean needPresence = false;
		long supportPE = configMgr.getIntValue(configMgr.RAConfigGroupPeEngine, configParams.RA_I_PE_ENABLED);
		if(supportPE != -1 && supportPE > 0 ){
			needPresence = true;
		}

		long supportUserPe = configMgr.getIntValue(configMgr.RAConfigGroupPeEngine, configParams.RA_I_PE_ENABLE_USRE_PRESENCE );
		needPresence = needPresence && supportUserPe == 1;

		boolean disableUc = true;
		RegisterService registerService = RegisterService.getService();
		if(registerService.getUIEngine() !=null && registerService.getUIEngine().getPeUIEngine() != null){
			disableUc = registerService.getUIEngine().getPeUIEngine().isUCDisabled();
		}
		needPresence = needPresence && !disableUc;
		return  needPresence;
	}

	/**
	 * Audio focus follows the mid-call screen: it is requested while calls show, then released
	 * with the vibration settings restored once done. A toast follows only for a disconnected call
	 * with an abnormal reason or a non-zero cause. Private calls are skipped, as are calls
	 * arriving while a disconnect toast is flagged.
	 */
	private void updateCallStatus(CcApi.callStateObject obj) {
		boolean isMidCallDone = RegisterService.getService().getUIEngine().getUIState().isMidcallScreenDone();
		LogManager.getInstance().warning(TAG, "RADialerUIEngine.handleMessage(): received CcApi.MessageCallStatus + isMidCallDone 509: "+ isMidCallDone);
		if(isMidCallDone) {
			AudioDeviceAndroid.abandonAudioFocus();
			AudioDeviceAndroid.restoreVibrationSetting();
			AudioDeviceAndroid.restoreNotificationVibrationSetting();
		} else {
			AudioDeviceAndroid.disableNotificationVibrationSetting();
			AudioDeviceAndroid.requestAudioFocus();
		}
		/*
    	 *  Show the disconnect reason only when the call ended (9), not when it is cleared (0)
    	 */
    	
    	if (obj.state == CcApi.CallStateDisconnected
    			&& ((obj.reason != CcApi.CallStateReasonNormal && obj.reason != CcApi.CallStateReasonTransfered) || obj.q850 != 0))
        {
        	if (RADialer.getInstance() != null && obj.reason != CcApi.CallStateReasonPrivateCall && m_disconnectToastShowing == false)
        	{
                    boolean showToast = true;
            
            		// Missing keys fall back to the Normal reason and to cause 0, so both lookups
            		// always produce a string resource.
            		int disConnectMsgRId = mDisconnectReasonMap.containsKey(obj.reason) ? mDisconnectReasonMap.get(obj.reason) : mDisconnectReasonMap.get(CcApi.CallStateReasonNormal);
            		
            		int q850MsgRId = mQ850CauseMap.containsKey(obj.q850) ? mQ850CauseMap.get(obj.q850) : mQ850CauseMap.get(0);
                    String reasonMsg = RADialer.getInstance().getString(disConnectMsgRId);
                    String q850Msg = RADialer.getInstance().getString(q850MsgRId);
                    int icon = R.drawable.alert_dialog_icon;
                    
               		// Text priority: answered elsewhere keeps the plain reason text with no icon,
               		// and cause 16 or a failed transfer shows nothing. After those come the
               		// engine's q850Reason, the mapped reason, the mapped cause, and finally the
               		// unknown text. Reason Normal with cause 17 and no q850Reason uses the q850_17
               		// string.
               		if(obj.reason == CcApi.CallStateReasonAnsweredElsewhere) {
                        icon = 0;
                    }
            		else if(obj.q850 == 16 || obj.reason == CcApi.CallStateReasonTransferFailed) {
                        reasonMsg = null;
                        showToast = false;
                    } else if(obj.q850Reason != null){
            			reasonMsg = String.format(RADialer.getInstance().getString(R.string.call_failed_reason), obj.q850Reason);
                    } else if (obj.reason != CcApi.CallStateReasonNormal){
            			reasonMsg = String.format(RADialer.getInstance().getString(R.string.call_failed_reason), reasonMsg);
                    } else if (obj.reason == CcApi.CallStateReasonNormal && obj.q850 != 0){
            			reasonMsg = String.format(RADialer.getInstance().getString(R.string.call_failed_reason), q850Msg);
            		} else if(obj.reason == CcApi.CallStateReasonNormal && obj.q850 == 0){
            			reasonMsg = String.format(RADialer.getInstance().getString(R.string.call_failed_reason), RADialer.getInstance().getString(R.string.call_status_failed_reason_unknown));
                    } else {
                        reasonMsg = null;
                    }

                    if(showToast)
            		   showAlertToast(reasonMsg,icon);
                    
        	}
        }
	}
}
