/*
 * Everything here is gated on the native libraries and the provisioned flag: without both,
 * onCreate sends the user to ProvisionActivity and does nothing else. startUi can be called from
 * three places: the service connection, onResume and the permission result. Its work runs once,
 * and only after the service exists and has a UI engine. Every later resume goes to
 * catchUpWithEngine. Notification intents are handled by handleIntent and then wiped so they act
 * once. The static mInstance lets static helpers reach the live activity, and mResumed decides
 * whether startUi catches up at once or leaves that to the next onResume. Dialogs are registered
 * with DialogManager so onDestroy can dismiss them, and small flags persist in one private
 * preferences file.
 */
package com.belneza.connect;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.belneza.cas.network.android.AndroidSessionHost;
import com.belneza.connect.calendar.CalendarEventManager;
import com.belneza.connect.calendar.CalendarUtils;
import com.belneza.connect.calendar.EventMeetingObj;
import com.belneza.connect.calendar.dao.MeetingDAO;
import com.belneza.connect.dialog.DialogManager;
import com.belneza.connect.jni.ax.AxLog;
import com.belneza.connect.jni.callcontrol.CcApi;
import com.belneza.connect.jni.callcontrol.CcTelephony;
import com.belneza.connect.jni.commmgr.ComManager;
import com.belneza.connect.jni.configmgr.configMgr;
import com.belneza.connect.jni.configmgr.configParams;
import com.belneza.connect.manager.AppPermissionManager;
import com.belneza.connect.manager.AppUpgradeManager;
import com.belneza.connect.manager.EventOutlookDataManager;
import com.belneza.connect.manager.ScreenManager;
import com.belneza.connect.ui.ExpiredPasswordDialog;
import com.belneza.connect.ui.ReverseDialNotificationManager;
import com.belneza.connect.ui.UpdatePasswordDialog;
import com.belneza.connect.ui.mainscreen.InCallScreen;
import com.belneza.connect.ui.mainscreen.MessagesScreen;
import com.belneza.connect.ui.mainscreen.VideoScreen;
import com.belneza.connect.ui.slidingmenu.framework.RADialerScreenAbstract;
import com.belneza.connect.util.DateTimeFormatUtil;

/**
 * The main activity. Unprovisioned, it hands over to ProvisionActivity. Otherwise it starts and
 * binds RegisterService, and once the service is up it opens the dashboard and replays what the
 * engine kept while no UI was there (line status, force-open screen, reverse dial).
 */
public class RADialer extends FragmentActivity {

    /**
     * All keys below live in this one private preferences file. The static reverse dial helpers
     * open it from any Context, and the instance getters open it through getPreferences.
     */
    private static final String PREF_NAME = "RADialerSharedPref";
    private static final String PREF_OLD_REVERSE_DIAL_MODE = "OldReverseDialMode";
    private static final String PREF_OUTLOOK_SYNC_CHOSEN = "AlreadyChosenForOutlookSync";
    private static final String PREF_HIDE_NEW_DOT_SETTING = "HideNewDotOnDashboardSetting";
    private static final String TEAMWORK_PACKAGE = "com.belneza.teamwork";
    /** Dialog ids of MainSettingScreen's Outlook entry: ask to sync, or ask to unlink. */
    private static final int DIALOG_OUTLOOK_SYNC = 21;
    private static final int DIALOG_OUTLOOK_UNLINK = 22;
    /** A call keeps the screen on and shows over the lock screen. */
    private static final int SCREEN_ON_FLAGS = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
            | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;

    /**
     * Set in onCreate only after the provisioning check passes, and cleared in onDestroy only if
     * it still points at the activity being destroyed. A stale activity finishing late therefore
     * cannot null out a newer one. Static helpers read it and must expect null.
     */
    private static RADialer mInstance;
    /**
     * Written only inside the synchronized loadLibs. isProvisioned tests it first, so configMgr is
     * never queried before its library is loaded.
     */
    private static boolean mLibsLoaded = false;
    private static boolean mScreenDisplayOn = true;
    /**
     * Created lazily by getSessionHost under the class lock from the application context, so one
     * host outlives any single activity object.
     */
    private static AndroidSessionHost mSessionHost;

    public static boolean mIsSupportVideo = false;
    /**
     * Refreshed on every onResume, so a change to the system date format made while the app was in
     * the background is picked up.
     */
    public static int mCurrentOSDateFormatType = DateTimeFormatUtil.DATE_FORMAT_TYPE_US;
    public static RAMPRequestTask m_requestTask;
    public static RAMPRequestTask mUpdateGroupTask;
    public static boolean mIsUpgradeToSMCTMT = false;
    public static boolean mIsCloudLinkUserInfoRefreshed = false;

    /**
     * Set once by startUi after the engine is available and never reset in this class.
     * onNewIntent, onKeyUp, onKeyDown, onResume and onPause all use it to tell whether the
     * dashboard and ScreenManager are ready.
     */
    private boolean mUiStarted = false;
    /**
     * True between onResume and onPause. startUi runs catchUpWithEngine itself only while this is
     * true; otherwise the next onResume does it.
     */
    private boolean mResumed = false;
    /**
     * Holds the result of bindService. onDestroy unbinds only when it is true, because unbinding a
     * connection that was never bound throws IllegalArgumentException.
     */
    private boolean mServiceBound = false;
    private int mCallUsingLastChoice = -1;
    private String mLastDigits = "";
    /**
     * Zero until showNativeCallUiIfNeeded launches the phone's call screen for the current
     * cellular call, then one until resetLaunchNativeCallCounter.
     */
    private int mLaunchNativeCallCounter = 0;
    /**
     * At most one reverse dial dialog is kept. showReverseNotification dismisses the old one
     * before building a new one, and closeReverseNotification dismisses it and also clears the
     * engine's stored notice.
     */
    private AlertDialog mReverseDialDialog;

    /**
     * Disconnection is ignored, so mUiStarted stays true and the screens already opened remain.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is not used; startUi reaches the running service through
            // RegisterService.getService().
            startUi();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    /**
     * Null before onCreate passes the provisioning check, for an activity that went to
     * provisioning, and after onDestroy.
     */
    public static RADialer getInstance() {
        return mInstance;
    }

    /**
     * Loads the engine libraries once, each library before the ones that use it.
     */
    public static synchronized void loadLibs(Context context) {
        // The method is synchronized, so concurrent callers load the libraries once and later
        // calls return here.
        if (mLibsLoaded) {
            return;
        }
        System.loadLibrary("ax");
        System.loadLibrary("configmgr");
        System.loadLibrary("commmgr");
        System.loadLibrary("transmgr");
        System.loadLibrary("rastunnel");
        System.loadLibrary("cas");
        System.loadLibrary("peEngine");
        System.loadLibrary("callcontrol");
        System.loadLibrary("fpdatamgr");
        System.loadLibrary("voiceengine");
        System.loadLibrary("vidyoapi");
        // The flag is set only after every load succeeded. If any loadLibrary throws
        // UnsatisfiedLinkError, it stays false and a later call starts again from the first
        // library.
        mLibsLoaded = true;
        AxLog.i("RADialer.loadLibs(): Libraries loaded.\n");
    }

    public static boolean isLibsLoaded() {
        return mLibsLoaded;
    }

    public static boolean isProvisioned() {
        // Short-circuits to false while libraries are unloaded. Only the exact value 1 counts, and
        // a missing key reads as 0, meaning not provisioned.
        return mLibsLoaded && configMgr.getIntValue(configMgr.RAConfigGroupCommon, configParams.RA_APP_PROVISIONED, 0) == 1;
    }

    public static boolean isUpdatingOrChangingPassword() {
        return UpdatePasswordDialog.getInstance().isUpdating() || ExpiredPasswordDialog.getInstance().isChanging();
    }

    /**
     * CAS is only talked to by a provisioned, running client, and not while a password is being
     * changed.
     */
    public static boolean isCasInteractionAllowed() {
        RegisterService service = RegisterService.getService();
        // Each check guards the next: configMgr is read only with libraries loaded, and
        // isInitialized is called only on a non-null service.
        return isProvisioned() && service != null && service.isInitialized() && !isUpdatingOrChangingPassword();
    }

    /** A login dialog also needs the main activity to show on. */
    public static boolean isCasInteractionAllowed(boolean enableLoginDialog) {
        // With enableLoginDialog false, this equals the no-argument check. With true, it also
        // fails when mInstance is null or finishing, because there is nothing to show the dialog
        // on.
        return isCasInteractionAllowed() && (!enableLoginDialog || (mInstance != null && !mInstance.isFinishing()));
    }

    public static boolean isScreenDisplayOn() {
        return mScreenDisplayOn;
    }

    public static void setScreenDisplayOn(boolean on) {
        mScreenDisplayOn = on;
    }

    /** Tells the connection manager whether the app is active (1) or in the background (0). */
    public static void setAppState(boolean active) {
        RegisterService service = RegisterService.getService();
        // Before the service exists or has a connection manager, the call does nothing.
        ComManager comManager = service != null ? service.getComManager() : null;
        if (comManager != null) {
            comManager.setAppState(active ? 1 : 0);
        }
    }

    /** Undoes setScreenOn once no call needs the screen. */
    public static void clearAllFlagsScreenOn() {
        // The static field is copied to a local so the Runnable acts on the same activity even if
        // mInstance is cleared before it runs. Window flags are changed on the UI thread because
        // callers may be on other threads.
        final RADialer activity = mInstance;
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    activity.getWindow().clearFlags(SCREEN_ON_FLAGS);
                }
            });
        }
    }

    public static void dismissDialogs() {
        DialogManager.getInstance().dismissAll();
    }

    /** Stops the service and closes the app; the next start initializes the engines again. */
    public static void doExit(RADialer activity) {
        if (activity != null) {
            // A service that is both started and bound stops only once no bindings remain, so it
            // actually goes away after onDestroy unbinds mServiceConnection.
            activity.stopService(new Intent(activity, RegisterService.class));
            activity.finishAndRemoveTask();
        }
    }

    public static void showExitDialog(final RADialer activity) {
        // The dialog cannot be cancelled, so Exit is the only way out. Registering it lets
        // dismissAll in onDestroy close it.
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setIcon(R.drawable.alert_dialog_icon)
                .setTitle(R.string.app_name)
                .setMessage(R.string.radialer_initialization_failed)
                .setCancelable(false)
                .setPositiveButton(R.string.exit, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        doExit(activity);
                    }
                }).create();
        DialogManager.getInstance().addDialog(dialog);
        dialog.show();
    }

    public static void markAskedTurnOnCallOverCellData(boolean asked, SharedPreferences settings) {
        // commit writes synchronously, so the flag is on disk before the method returns.
        settings.edit().putBoolean(ProvisionHelper.ASKED_TURN_ON_CALL_OVER_CELL_DATA, asked).commit();
    }

    /** The reverse dial mode kept by saveOldReversedialMode, -1 if none was kept. */
    public static int getOldReversedialMode(Context context) {
        return context.getSharedPreferences(PREF_NAME, MODE_PRIVATE).getInt(PREF_OLD_REVERSE_DIAL_MODE, -1);
    }

    public static void saveOldReversedialMode(Context context) {
        // Takes the current call control reverse dial mode so getOldReversedialMode can hand it
        // back later.
        int mode = (int) configMgr.getIntValue(configMgr.RAConfigGroupCallControl, configParams.RA_I_CC_REVERSEDIAL_MODE);
        context.getSharedPreferences(PREF_NAME, MODE_PRIVATE).edit().putInt(PREF_OLD_REVERSE_DIAL_MODE, mode).commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        CrashHandler.Install();
        super.onCreate(savedInstanceState);
        // Must come before isProvisioned, which reports false while libraries are unloaded;
        // reversing the order would send every start to provisioning.
        loadLibs(this);
        // The unprovisioned path never sets mInstance or binds the service, so onDestroy for this
        // object skips both its unbind and its teardown block.
        if (!isProvisioned()) {
            AxLog.i("RADialer.onCreate(): Not provisioned, starting ProvisionActivity.\n");
            startActivity(new Intent(this, ProvisionActivity.class));
            finish();
            return;
        }
        // mInstance is assigned only past the provisioning check, so static helpers never see a
        // provisioning-bound activity.
        mInstance = this;
        mIsSupportVideo = getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
        setContentView(R.layout.radialer_main);
        // ScreenManager needs the activity before startUi opens the dashboard through it.
        ScreenManager.getInstance().setFragmentActivity(this);
        // The answer arrives in onRequestPermissionsResult, which calls startUi again because
        // startUi does nothing useful until the must-have permissions are granted.
        AppPermissionManager.getInstance(this).checkAndRequestPermissions();

        Intent service = new Intent(this, RegisterService.class);
        // Started as well as bound, so unbinding in onDestroy alone does not end the service;
        // doExit stops it. The bind delivers onServiceConnected, which calls startUi.
        startService(service);
        mServiceBound = bindService(service, mServiceConnection, BIND_AUTO_CREATE);
        new AppUpgradeManager(this).start();
    }

    /**
     * Runs once the service exists and has an engine: opens the dashboard and catches up with the
     * engine. Without the must-have permissions the service stays uninitialized and this waits.
     */
    private void startUi() {
        RegisterService service = RegisterService.getService();
        // startUi is reached from the connection, onResume and the permission result. Once it has
        // run, or while the service is missing or the activity is finishing, repeated calls return
        // here.
        if (mUiStarted || service == null || isFinishing()) {
            return;
        }
        // Initialization runs only when it has not happened and all must-have permissions are
        // granted. Otherwise the engine may still be null below, and startUi waits for another
        // call.
        if (!service.isInitialized() && AppPermissionManager.getInstance(this).areAllMustPermissionsGranted()) {
            service.initialize();
        }
        RADialerUIEngine engine = service.getUIEngine();
        // mUiStarted is left false here, so a later call from onResume or the permission result
        // tries again.
        if (engine == null) {
            return;
        }
        // From here on, onResume, onNewIntent and the key handlers treat the UI as up.
        mUiStarted = true;
        ScreenManager.getInstance().openScreen(ScreenManager.DASHBOARD_SCREEN, Boolean.valueOf(true));
        ScreenManager.getInstance().checkAndInitContactCard();
        ScreenManager.getInstance().loadConnectionStatusBar(true, true);
        // If the connection arrives while paused, catch-up is skipped here and the next onResume
        // performs it, because mUiStarted is then true.
        if (mResumed) {
            catchUpWithEngine(engine);
        }
        // Picks up the launch intent, or one stored by onNewIntent before the UI was ready, which
        // onNewIntent itself skipped.
        handleIntent(getIntent());
    }

    /**
     * The engine learns that this activity is current, then re-handles what it kept meanwhile:
     * the line status, queued contact changes, a force-open screen and a reverse dial notice.
     */
    private void catchUpWithEngine(RADialerUIEngine engine) {
        // The engine is told which activity is current before it replays queued messages and
        // requests that may reach this activity.
        engine.onActivityResume(this);
        engine.handlePendingMessages();
        engine.resumePendingRequestMessage();

        // The bundle is cleared before acting on it, so the next resume does not open the same
        // screen again.
        Bundle bundle = engine.getForceOpenScreenBundle();
        if (bundle != null) {
            engine.setForceOpenScreenBundle(null);
            // A missing key yields UNKNOWN_SCREEN, which matches no case, so nothing opens. Only
            // the chat screen receives the bundle as extra data.
            switch (bundle.getInt("force_show_screen", ScreenManager.UNKNOWN_SCREEN)) {
                case ScreenManager.MESSAGES_SCREEN:
                    openScreen(ScreenManager.MESSAGES_SCREEN);
                    break;
                case ScreenManager.IN_CALL_SCREEN:
                    engine.openInCallScreen();
                    break;
                case ScreenManager.VIDEO_CALL_SCREEN:
                    engine.openVideoScreen();
                    break;
                case ScreenManager.CHAT_SCREEN:
                    openScreen(ScreenManager.CHAT_SCREEN, bundle);
                    break;
            }
        }
        if (engine.needRvNotificationShow()) {
            showReverseNotification(engine.getRvNotification());
        }
        // Runs after any forced screen above, so the bar reflects the screen now on top; it hides
        // over the in-call and video screens.
        loadActiveCallBar();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stored so getIntent returns it. If the UI is not up yet, startUi handles it later
        // through getIntent.
        setIntent(intent);
        if (mUiStarted) {
            handleIntent(intent);
        }
    }

    /** Acts on the notification actions and call extras, then clears them so they run once. */
    private void handleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        RADialerUIEngine engine = RADialerUIEngine.getInstance();
        String action = intent.getAction();
        // Only the first matching action runs. The extras below are checked independently, so one
        // intent can both open a screen and offer a call.
        if (RADialerUIEngine.VOICEMAIL_NOTIFICATION.equals(action)) {
            engine.setCurrentMessagesFilterType(MessagesScreen.FILTER_TYPE_VOICEMAIL);
            openScreen(ScreenManager.MESSAGES_SCREEN);
        } else if (RADialerUIEngine.MISSED_CALL_NOTIFICATION.equals(action)) {
            engine.resetNumberMissedCalls();
            openScreen(ScreenManager.RECENT_SCREEN);
        } else if (ExpiredPasswordDialog.EXPIRED_PASSWORD_NOTIFICATION.equals(action)) {
            ExpiredPasswordDialog.getInstance().onNotificationClicked();
        } else if (UpdatePasswordDialog.UPDATE_PASSWORD_NOTIFICATION.equals(action)) {
            UpdatePasswordDialog.getInstance().onNotificationClicked();
        } else if (CalendarEventManager.EVENT_REMINDER_INTENT_ACTION.equals(action)) {
            openEventFromNotification(intent);
        }

        // A number handed in by intent is never dialed directly; confirmCall asks first.
        String number = intent.getStringExtra("call_to_number");
        if (!TextUtils.isEmpty(number)) {
            confirmCall(number, intent.getBooleanExtra("is_make_video_call", false));
        }
        // The cancel-download prompt appears only while the DownloadService instance still exists.
        if (intent.getBooleanExtra(DownloadService.DOWNLOADING_KEY, false) && DownloadService.getservice() != null) {
            showCancelDownloadDialog();
        }
        // The default of -1 means no tab to hide. For example, when hide_tab equals the current
        // screen's type, the dashboard replaces it; any other value leaves the screen alone.
        int hideTab = intent.getIntExtra("hide_tab", -1);
        RADialerScreenAbstract current = getCurrentPage();
        if (hideTab >= 0 && current != null && current.getScreenType() == hideTab) {
            openScreen(ScreenManager.DASHBOARD_SCREEN);
        }
        // Action and extras are wiped so a later getIntent, for example in startUi, does not
        // repeat a call prompt or screen switch already handled.
        intent.setAction(null);
        intent.replaceExtras((Bundle) null);
    }

    /** Asks the user before dialing a number handed over in an intent. */
    private void confirmCall(final String number, final boolean video) {
        // The message is the raw number. Cancel closes the dialog without dialing, and OK chooses
        // a video or voice call from the flag passed in.
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.app_name).setMessage(number)
                .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (video) {
                            RADialerUIEngine.getInstance().makeVideoCall(number);
                        } else {
                            RADialerUIEngine.getInstance().makeCall(number);
                        }
                    }
                })
                .setNegativeButton(R.string.alert_dialog_cancel, null).create();
        DialogManager.getInstance().addDialog(dialog);
        dialog.show();
    }

    /** A meeting reminder: Join dials the meeting, the reminder itself opens the meeting. */
    private void openEventFromNotification(Intent intent) {
        // -1 when the reminder carries no event id.
        long eventId = intent.getLongExtra(CalendarEventManager.EVENT_OBJECT_ID, -1);
        // For Join, the reminder notification is cancelled by its tag and id. The meeting is
        // joined only when it is found and has a non-empty URL; otherwise control falls through to
        // the detail screen.
        if (intent.getBooleanExtra(CalendarEventManager.EVENT_CLICK_TO_JOIN, false)) {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            nm.cancel(CalendarEventManager.EVENT_NOTIFICATION_TAG, intent.getIntExtra(CalendarEventManager.EVENT_NOTIFICATION_ID, -1));
            MeetingDAO.MeetingEvent meeting = CalendarEventManager.getInstance(this).findMeetingByEventId(eventId);
            if (meeting != null && !TextUtils.isEmpty(meeting.getVoipUrl())) {
                CalendarUtils.joinMeeting(this, meeting.getVoipUrl(), false);
                return;
            }
        }
        EventMeetingObj meetingObj = new EventMeetingObj();
        // The detail screen receives the id as a string with the local event type.
        meetingObj.mEventID = String.valueOf(eventId);
        meetingObj.mEventType = CalendarEventManager.EVENT_TYPE_LOCAL;
        ScreenManager.getInstance().openCalendarDetailScreen(meetingObj);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set before startUi, so a startUi that succeeds here also performs the catch-up.
        mResumed = true;
        mCurrentOSDateFormatType = DateTimeFormatUtil.getCurrentOSDateFormatType(this);
        DateTimeFormatUtil.updateAllTimePatternsFor24hOr12h(this, DateFormat.is24HourFormat(this));
        ExpiredPasswordDialog.getInstance().onActivityResume();
        UpdatePasswordDialog.getInstance().onActivityResume();
        RADialerUIEngine engine = RADialerUIEngine.getInstance();
        // Exactly one of the two runs: startUi, which catches up when it succeeds, or a direct
        // catch-up once the UI is already up.
        if (!mUiStarted) {
            startUi();
        } else if (engine != null) {
            catchUpWithEngine(engine);
        }
        // Checked again because startUi just above may have set it.
        if (mUiStarted) {
            ScreenManager.getInstance().registerBadgeCountObserver();
            if (configMgr.isSupportPush()) {
                setAppState(true);
            }
            ExpiredPasswordDialog.getInstance().showIfNeeded();
            UpdatePasswordDialog.getInstance().showIfNeeded();
            // Runs on every resume while mIsCloudLinkUserInfoRefreshed is false; this class never
            // sets that flag.
            if (configMgr.isSupportCloudLink() && !mIsCloudLinkUserInfoRefreshed) {
                com.belneza.connect.CloudLink.CloudLinkHelper.getInstance().doRefreshCurrentUserInfo(true);
            }
            if (PresenceUIEngine.getInstance() != null && PresenceUIEngine.getInstance().isShowPresenceLoginDialog()) {
                com.belneza.connect.ui.PresenceLogInDialog.createDialog(this);
            }
            showNativeCallUiIfNeeded();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cleared first, so a startUi reached while paused leaves catch-up to the next resume.
        mResumed = false;
        RADialerUIEngine engine = RADialerUIEngine.getInstance();
        if (mUiStarted && engine != null) {
            engine.onActivityPause(this);
            ScreenManager.getInstance().unRegisterBadgeCountObserver();
            ScreenManager.getInstance().pauseOverlayPlayVoicemailLayout();
            // With a call still in progress the app keeps reporting itself active; it reports
            // background only when no calls exist.
            if (configMgr.isSupportPush() && engine.getUIState().getNumCalls() == 0) {
                setAppState(false);
            }
        }
    }

    @Override
    protected void onDestroy() {
        if (mServiceBound) {
            unbindService(mServiceConnection);
            mServiceBound = false;
        }
        // Only the activity that still owns mInstance tears down the shared managers, dialogs and
        // reverse dial notice.
        if (mInstance == this) {
            ScreenManager.getInstance().onMainActivityDestroy();
            ExpiredPasswordDialog.getInstance().onActivityDestroy();
            UpdatePasswordDialog.getInstance().onActivityDestroy();
            // Also clears the engine's stored notice, so a new activity does not replay it through
            // needRvNotificationShow.
            closeReverseNotification();
            DialogManager.getInstance().dismissAll();
            mInstance = null;
        }
        super.onDestroy();
    }

    /**
     * Back closes an overlay first, then lets the screen take it, then goes back a screen; with
     * nowhere to go back to, the app goes to the background and keeps running.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Keys other than Back, and Back before startUi has run, get default handling.
        if (keyCode != KeyEvent.KEYCODE_BACK || !mUiStarted) {
            return super.onKeyUp(keyCode, event);
        }
        ScreenManager screenManager = ScreenManager.getInstance();
        // The voicemail overlay is asked only when the detail overlay did not consume the key;
        // either one ends handling here.
        if (screenManager.hideOverlayDetailScreenByHardBackButton() || screenManager.hideOverlayPlayVMlayoutByHardBackButton()) {
            return true;
        }
        // Hiding the rating overlay does not consume the key; handling continues to the current
        // screen.
        screenManager.hideOverlayRatingLayout();
        RADialerScreenAbstract current = getCurrentPage();
        if (current instanceof RADialerScreenAbstract.ActivityKeyUpListener
                && ((RADialerScreenAbstract.ActivityKeyUpListener) current).onBackKeyUp()) {
            return true;
        }
        // With no previous screen, the task moves to the background instead of finishing, so the
        // service and engine keep running.
        if (!screenManager.backToPreviousScreen()) {
            moveTaskToBack(true);
        }
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is handled on key up.
        return (keyCode == KeyEvent.KEYCODE_BACK && mUiStarted) || super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Each camera result is passed to the video manager, with granted or denied, so it can
        // finish or drop the action that needed the camera.
        for (int i = 0; i < permissions.length; i++) {
            if (android.Manifest.permission.CAMERA.equals(permissions[i]) && RegisterService.getService() != null
                    && RegisterService.getService().getVideoManager() != null) {
                RegisterService.getService().getVideoManager().doPendingCameraPermissionAction(
                        grantResults[i] == PackageManager.PERMISSION_GRANTED);
            }
        }
        // startUi is retried only when verification says all are granted or that it is fine to go
        // on; other results leave the UI waiting.
        int result = AppPermissionManager.getInstance(this).verifyPermissions(requestCode, permissions, grantResults);
        if (result == AppPermissionManager.VERIFY_RESULT_ALL_PERMISSIONS_GRANTED
                || result == AppPermissionManager.VERIFY_RESULT_OK_TO_GO_NEXT) {
            startUi();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        final EventOutlookDataManager outlook = EventOutlookDataManager.getInstance(this);
        // The default Cancel is overridden by the sync dialog's second setNegativeButton, which
        // replaces it with Not now. The unlink dialog keeps Cancel.
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.outlook)
                .setNegativeButton(R.string.alert_dialog_cancel, null);
        if (id == DIALOG_OUTLOOK_SYNC) {
            builder.setMessage(R.string.radialer_outlook_sync_message)
                    .setPositiveButton(R.string.sync, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            outlook.onEventUserChooseSync();
                        }
                    })
                    .setNegativeButton(R.string.radialer_not_now, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            outlook.onEventUserChooseNotNow();
                        }
                    });
        } else if (id == DIALOG_OUTLOOK_UNLINK) {
            builder.setMessage(R.string.radialer_outlook_unlink_message)
                    .setPositiveButton(R.string.unlink, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            outlook.onEventUserChooseUnlink();
                        }
                    });
        } else {
            // Unknown ids go to the superclass, which builds no dialog.
            return super.onCreateDialog(id);
        }
        return builder.create();
    }

    public RADialerScreenAbstract openScreen(int screenId) {
        return openScreen(screenId, null);
    }

    public RADialerScreenAbstract openScreen(int screenId, Object extraData) {
        return ScreenManager.getInstance().openScreen(screenId, extraData);
    }

    public RADialerScreenAbstract openScreen(int screenId, Object extraData, boolean ignoreIfSameScreen) {
        return ScreenManager.getInstance().openScreen(screenId, extraData, ignoreIfSameScreen);
    }

    /** An extend screen leaves the back history together with the screen opened after it. */
    public RADialerScreenAbstract openScreenAsExtend(int screenId) {
        // The flag travels as the screen's extra data, so ScreenManager can tie this screen's back
        // history to the next one.
        Bundle args = new Bundle();
        args.putBoolean(RADialerScreenAbstract.ARG_EXTEND_SCREEN, true);
        return openScreen(screenId, args);
    }

    public RADialerScreenAbstract getCurrentPage() {
        return ScreenManager.getInstance().getCurrentFragment();
    }

    public boolean isScreenActive(Fragment screen) {
        return ScreenManager.getInstance().isScreenActive(screen);
    }

    public void displaySoftKeyBoard(TextView view, boolean show) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // The view takes focus before showSoftInput, since the keyboard is shown for the focused
        // view. Hiding uses the window token and needs no focus.
        if (show) {
            view.requestFocus();
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        } else {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /** The routing last picked in the call-using menu, -1 when none. */
    public int getCallUsingLastChoice() {
        return mCallUsingLastChoice;
    }

    public void setCallUsingLastChoice(int choice) {
        mCallUsingLastChoice = choice;
    }

    public String getLastDigits() {
        return mLastDigits;
    }

    public void saveLastDigits(String digits) {
        mLastDigits = digits;
    }

    /** The bar leading back to a call shows while calls exist and their screen is not on top. */
    public void loadActiveCallBar() {
        RADialerUIEngine engine = RADialerUIEngine.getInstance();
        RADialerScreenAbstract current = getCurrentPage();
        // For example, one call with the dashboard on top shows the bar; the same call with
        // InCallScreen on top hides it; no engine or zero calls hides it.
        boolean show = engine != null && engine.getUIState().getNumCalls() > 0
                && !(current instanceof InCallScreen) && !(current instanceof VideoScreen);
        ScreenManager.getInstance().showActiveCallIndicatorBar(show);
    }

    /** Keeps the screen on and shows the call over the lock screen. */
    public void setScreenOn() {
        // The same SCREEN_ON_FLAGS are cleared by clearAllFlagsScreenOn once no call needs them.
        getWindow().addFlags(SCREEN_ON_FLAGS);
    }

    /**
     * Coming back to the app during a cellular call shows the phone's own call screen, once per
     * call; the in-call screen resets the count when the call ends.
     */
    private void showNativeCallUiIfNeeded() {
        RADialerUIEngine engine = RADialerUIEngine.getInstance();
        RegisterService service = RegisterService.getService();
        CcTelephony telephony = service != null ? service.getCcTelephony() : null;
        // showNativeDialerUI is evaluated last, so it is tried only when every other condition
        // holds. The counter rises only when it returns true, so a failed launch is tried again on
        // the next resume.
        if (telephony != null && engine != null && mLaunchNativeCallCounter == 0
                && engine.getUIState().hasActiveCall() && engine.getUIState().isActiveCallCellCall()
                && telephony.showNativeDialerUI()) {
            mLaunchNativeCallCounter++;
        }
    }

    public void resetLaunchNativeCallCounter() {
        mLaunchNativeCallCounter = 0;
    }

    public boolean canCloseRvNotificationWhenCallEnds() {
        RADialerUIEngine engine = RADialerUIEngine.getInstance();
        CcApi.reverseDialMsgObj obj = engine != null ? engine.getRvNotification() : null;
        // False when no engine or no stored notice exists; otherwise
        // ReverseDialNotificationManager decides from the notice's status code.
        return obj != null && ReverseDialNotificationManager.canCloseRvNotificationWhenCallEnds(obj.statusCode);
    }

    public void closeReverseNotification() {
        if (mReverseDialDialog != null) {
            mReverseDialDialog.dismiss();
            mReverseDialDialog = null;
        }
        RADialerUIEngine engine = RADialerUIEngine.getInstance();
        // The engine may be gone, for example during onDestroy after the service ended.
        if (engine != null) {
            engine.setRvNotification(null);
        }
    }

    /** Shows the reverse dial state; states that turn the notice off close it instead. */
    public void showReverseNotification(final CcApi.reverseDialMsgObj obj) {
        // Callers may be on engine threads; the dialog work below runs on the UI thread.
        runOnUiThread(new Runnable() {
            public void run() {
                if (mReverseDialDialog != null) {
                    mReverseDialDialog.dismiss();
                    mReverseDialDialog = null;
                }
                RADialerUIEngine engine = RADialerUIEngine.getInstance();
                // The notice is stored first and then the engine is asked whether this state turns
                // the notice off. If it does, the stored copy is cleared and no dialog shows.
                engine.setRvNotification(obj);
                if (engine.needRvNotificationOff()) {
                    engine.setRvNotification(null);
                    return;
                }
                mReverseDialDialog = ReverseDialNotificationManager.createNotificationDialog(RADialer.this, obj);
                // When no dialog is built or the activity is finishing, the stored notice is
                // cleared so the next resume does not replay it.
                if (mReverseDialDialog != null && !isFinishing()) {
                    mReverseDialDialog.show();
                } else {
                    engine.setRvNotification(null);
                }
            }
        });
    }

    /** Offers the new client version; Download hands the URL to DownloadService. */
    public void promptDownLoadNewVersionDialog(final String newVersion, final String imageUrl) {
        // The prompt may be requested from background threads, so it is built on the UI thread.
        // Download passes the URL to DownloadService under the ApkUrl extra.
        runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog dialog = new AlertDialog.Builder(RADialer.this).setTitle(R.string.app_name)
                        .setMessage(getString(R.string.radialer_new_version_message, newVersion))
                        .setPositiveButton(R.string.radialer_download, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                startService(new Intent(RADialer.this, DownloadService.class).putExtra("ApkUrl", imageUrl));
                            }
                        })
                        .setNegativeButton(R.string.alert_dialog_cancel, null).create();
                DialogManager.getInstance().addDialog(dialog);
                dialog.show();
            }
        });
    }

    private void showCancelDownloadDialog() {
        // OK cancels the running download and removes its notifications; Cancel lets it continue.
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.notification_downloading_new_version)
                .setMessage(R.string.radialer_cancel_download_message)
                .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        DownloadService download = DownloadService.getservice();
                        if (download != null) {
                            download.setCancelled();
                            download.removeAllNotification();
                        }
                    }
                })
                .setNegativeButton(R.string.alert_dialog_cancel, null).create();
        DialogManager.getInstance().addDialog(dialog);
        dialog.show();
    }

    /** Turns VoIP over cell data on or off for audio and video. */
    public void setCallOverCellData(boolean on) {
        // Audio and video use separate config groups; both get the same 1 or 0.
        configMgr.setIntValue(configMgr.RAConfigGroupCommManager, configParams.RA_I_COMM_ENABLE_GUI_VOIPOVERCELLDATA, on ? 1 : 0);
        configMgr.setIntValue(configMgr.RAConfigGroupCallControl, configParams.RA_I_CC_CLIENT_ENABLE_VIDEO_CELLDATA, on ? 1 : 0);
    }

    /** The server disabled this client: it has to be provisioned again. */
    public void showConfigInvalidDialog() {
        runOnUiThread(new Runnable() {
            public void run() {
                // A finishing activity cannot show a dialog, so the prompt is skipped.
                if (isFinishing()) {
                    return;
                }
                // The dialog cannot be cancelled, so OK, which opens ProvisionActivity and
                // finishes this activity, is the only way out.
                AlertDialog dialog = new AlertDialog.Builder(RADialer.this).setIcon(R.drawable.alert_dialog_icon)
                        .setTitle(R.string.app_name).setMessage(R.string.radialer_config_invalid_message)
                        .setCancelable(false)
                        .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                startActivity(new Intent(RADialer.this, ProvisionActivity.class));
                                finish();
                            }
                        }).create();
                DialogManager.getInstance().addDialog(dialog);
                dialog.show();
            }
        });
    }

    private void openPlayStore(String packageName) {
        // The market scheme opens the Play Store app. When no app handles it,
        // ActivityNotFoundException leads to the web page instead.
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    public void launchPlayStoreForTeamwork() {
        openPlayStore(TEAMWORK_PACKAGE);
    }

    /** The settings advertise the team app on cloud systems while it is not installed. */
    public boolean isNeedAdvertiseTeamwork() {
        // When configMgr.isMTSystem() is false, nothing is ever advertised.
        if (!configMgr.isMTSystem()) {
            return false;
        }
        try {
            // getPackageInfo throws NameNotFoundException when the package is not installed, which
            // is the only case that returns true.
            getPackageManager().getPackageInfo(TEAMWORK_PACKAGE, 0);
            return false;
        } catch (PackageManager.NameNotFoundException e) {
            return true;
        }
    }

    public void launchPlayStoreForFeedback() {
        openPlayStore(getPackageName());
    }

    private SharedPreferences getPreferences() {
        return getSharedPreferences(PREF_NAME, MODE_PRIVATE);
    }

    /** The "new" dot on the dashboard's settings icon shows until settings were opened once. */
    public void setHideNewDotOnDashboardSetting() {
        // Nothing here sets the flag back to false, so once settings have been opened the dot
        // stays hidden.
        getPreferences().edit().putBoolean(PREF_HIDE_NEW_DOT_SETTING, true).commit();
    }

    public boolean isNeedShowDotOnDashboardSetting() {
        // The default of false means the dot shows on a fresh install.
        return !getPreferences().getBoolean(PREF_HIDE_NEW_DOT_SETTING, false);
    }

    public void setAlreadyChosenForOutlookSync(boolean chosen) {
        getPreferences().edit().putBoolean(PREF_OUTLOOK_SYNC_CHOSEN, chosen).commit();
    }

    public boolean isAlreadyChosenForOutlookSync() {
        return getPreferences().getBoolean(PREF_OUTLOOK_SYNC_CHOSEN, false);
    }

    /** Anything but digits, such as "+", "*", "#" or a dash. */
    public boolean isContainsSpecialCharacters(String number) {
        // For example, "5551234" gives false, while "+1-555" and "*72" give true. Null gives
        // false.
        return number != null && !number.matches("[0-9]*");
    }

    /** CAS availability changed: the bar and its badges are drawn again. */
    public void reloadBottomNavBar() {
        // Called on availability changes that may arrive off the UI thread, so both refreshes are
        // posted to it.
        runOnUiThread(new Runnable() {
            public void run() {
                ScreenManager.getInstance().refreshBottomBarIcons();
                ScreenManager.getInstance().refreshRecentBadgeCount();
            }
        });
    }

    public AndroidSessionHost getSessionHost() {
        // Uses the same class lock as the static synchronized loadLibs, so two activity objects
        // never create two hosts.
        synchronized (RADialer.class) {
            if (mSessionHost == null) {
                mSessionHost = new AndroidSessionHost(getApplicationContext());
            }
            return mSessionHost;
        }
    }
}
