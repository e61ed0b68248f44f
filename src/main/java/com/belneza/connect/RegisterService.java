/*
 * Android service that creates, holds and releases the app-wide engine components that the rest of
 * the app reaches through the static getService() or a local binder. Creation first checks the
 * required permissions, then loads native libraries and runs initialize(). initialize() builds a
 * fixed chain of components: device, config and alarm objects, then a background message thread
 * for the UI engine, then contacts, search, HTTP, transfer, communication and log utilities. Call
 * control, presence, the system broadcast receiver and calendar sync are added only when the app
 * is provisioned. The service also forces the Wi-Fi sleep policy to "never" after saving the
 * previous value, and posts meeting reminder notifications; prepareToShutdown() releases the
 * components in one pass.
 */
package com.belneza.connect;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Process;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.belneza.connect.CloudLink.CloudLinkHelper;
import com.belneza.connect.calendar.CalendarEventManager;
import com.belneza.connect.calendar.dao.MeetingDAO;
import com.belneza.connect.contact.ContactManager;
import com.belneza.connect.jni.ax.AxAlarmManager;
import com.belneza.connect.jni.ax.AxDevice;
import com.belneza.connect.jni.ax.AxHTTPClientAndroid;
import com.belneza.connect.jni.ax.AxUtils;
import com.belneza.connect.jni.callcontrol.CcApi;
import com.belneza.connect.jni.callcontrol.CcTelephony;
import com.belneza.connect.jni.commmgr.ComManager;
import com.belneza.connect.jni.configmgr.configMgr;
import com.belneza.connect.jni.configmgr.configParams;
import com.belneza.connect.jni.peEngine.PeApi;
import com.belneza.connect.jni.transmgr.TransMgrApi;
import com.belneza.connect.manager.AppPermissionManager;
import com.belneza.connect.manager.ReportMailManager;
import com.belneza.connect.search.GlobalSearchManager;
import com.belneza.connect.search.SearchableService;
import com.belneza.connect.search.service.BuddiesSearchManager;
import com.belneza.connect.search.service.CallLogSearchManager;
import com.belneza.connect.search.service.ContactSearchManager;
import com.belneza.connect.search.service.DirectorySearchManager;
import com.belneza.connect.search.service.FavoriteSearchManager;
import com.belneza.connect.search.service.IMSearchManager;
import com.belneza.connect.search.service.MeetingSearchManager;
import com.belneza.connect.search.service.TransferSearchManager;
import com.belneza.connect.search.service.UIMContactsSearchManager;
import com.belneza.connect.search.service.VoicemailSearchManager;

import org.webrtc.voiceengine.AudioDeviceAndroid;

public class RegisterService extends Service {
    // -----------------------------------------------------
    // - Definition -
    // -----------------------------------------------------
    private static final String TAG = "RegisterService";
    private static final int FOREGROUND_NOTIFICATION_ID = 290988;
    /**
     * Offset added to a meeting's event id to form its reminder notification id, so event 7 gets
     * notification 67.
     */
    private static final int MEETING_NOTIFICATION_ID = 60;
    // -----------------------------------------------------
    // - Private attributes -
    // -----------------------------------------------------
    private boolean m_initializationFailed = false;
    /**
     * Cleared at the start of initialize() and set only after every step has run, so a CcApi
     * failure still ends with this true; isSuccessfullyInitialized() also needs
     * m_initializationFailed to be false.
     */
    private boolean m_initialized = false;
    /**
     * Handles its messages on the HandlerThread created in initialize(); that thread's looper is
     * quit both when initialize() replaces the engine and in prepareToShutdown().
     */
    private RADialerUIEngine m_engine;
    private ContactManager m_contactManager;
    /**
     * Null means not registered: initialize() registers it only while null, and
     * prepareToShutdown() unregisters it and nulls it, so it is never registered or unregistered
     * twice.
     */
    private NativeCallListener m_receiver;
    private ComManager m_comManager;
    private AxDevice m_axDevice;
    private AxHTTPClientAndroid m_axHTTPClient;
    private ReportMailManager m_sendMailManager;
    private LogManager m_logMgr;
    private TransMgrApi m_transMgr;
    private AxAlarmManager m_alarmMgr;
    private CalendarEventManager mCalendarManager;
    private VideoManager m_VideoManager;
    private PeApi m_peApi;
    private AxUtils m_util;
    private CcApi m_ccApi;
    private configMgr m_cfgManager;
    // Included for Video support
    VidyoApi m_vidyoApi = null;

    // Last wifi policy rules (android.provider.Settings.Global)
    private int m_stateWifiSleepPolicy = Settings.Global.WIFI_SLEEP_POLICY_NEVER;

    // -----------------------------------------------------
    // - Additional services -
    // -----------------------------------------------------
    // Binder given to clients
    private final IBinder m_binder = new LocalBinder();

    /**
     * Set in onCreate() before the permission check, so getService() returns the instance even
     * when initialization was skipped; cleared in onDestroy().
     */
    static RegisterService m_service;

    @Override
    public void onCreate() {
        CrashHandler.Install();
        super.onCreate();
        LogManager.getInstance().info(TAG, "RegisterService.onCreate()(): start.\n");

        // Must be assigned before the Wi-Fi policy calls below, which reach the content resolver
        // through this static field.
        m_service = this;

        // With a required permission missing, no libraries are loaded and initialize() never runs,
        // so m_initialized stays false and every component getter returns null.
        if (!AppPermissionManager.getCurrentInstance().areAllMustPermissionsGranted()) {
            LogManager.getInstance().debug(TAG, "RegisterService.onCreate(): Must Permissions are not granted. Return\n");
            return;
        }

        // Loads the native libraries before initialize() builds the objects from the jni packages.
        RADialer.loadLibs(this);

        initialize();

        // Saving must come before forcing the policy; in the other order the saved value would
        // always be NEVER and the restore could not bring back the user's setting.
        saveStateWifiSleepPolicy();
        setStateWifiSleepPolicy(Settings.Global.WIFI_SLEEP_POLICY_NEVER);

        CleanIMHistoryManager.getInstance(this).startAlarm();

        // Assigned even when the app is not provisioned, so calendar callbacks have a manager;
        // onStart() is called only in the provisioned branch of initialize().
        mCalendarManager = CalendarEventManager.getInstance(this);
    }

    /**
     * Each step null-checks its field and then clears it, so a second call skips the parts already
     * released; the audio context is cleared every time, whether or not it was ever set.
     */
    public void prepareToShutdown() {
        LogManager.getInstance().debug(TAG, "RegisterService.prepareToShutdown() \n");

        if (m_receiver != null) {
            unregisterReceiver(m_receiver);
            m_receiver = null;
        }

        if (mCalendarManager != null) {
            mCalendarManager.onStop();
            mCalendarManager = null;
        }

        if (m_contactManager != null) {
            m_contactManager.prepareToShutdown();
            m_contactManager = null;
        }

        if (m_engine != null) {
            m_engine.removeConnectionStatusListener();
            // quitSafely() still delivers messages that are already due but drops delayed ones,
            // such as the five-minute message posted in initialize().
            m_engine.getLooper().quitSafely();
            m_engine = null;
        }

        if (m_comManager != null) {
            m_comManager.unregisterReceivers();
            m_comManager = null;
        }

        AudioDeviceAndroid.ClearContext();
    }

    @Override
    public void onDestroy() {
        // Components are released while the static reference is still set, and only then is
        // getService() made to return null.
        prepareToShutdown();

        m_service = null;

        LogManager.getInstance().info(TAG, "RegisterService.onDestroy(): Exiting.\n");

        // Uses the same permission check as onCreate(), so the native log flush runs only in the
        // case where onCreate() loaded the libraries.
        if (AppPermissionManager.getCurrentInstance().areAllMustPermissionsGranted()) {
            AxUtils.flushLog();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Ask the system to restart the service if it gets killed
        return START_STICKY;
    }

    /**
     * Class used for the client Binder. This service runs in the
     * same process as its clients, so no IPC is needed.
     */
    public class LocalBinder extends Binder {
        /**
         * Package-private, so only clients in this package can get the service instance through
         * the binder.
         */
        RegisterService getService() {
            // Return this instance of LocalService so clients can call public methods
            return RegisterService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Return the binder.
        return m_binder;
    }

    /**
     * On API 26 and later it creates a minimum-importance channel and builds an empty notification
     * on it; creating a channel that already exists does not change it. Older versions get a bare
     * Notification.
     */
    private Notification getForegroundNotification() {
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel("com.mitel.connect", "Mitel", NotificationManager.IMPORTANCE_MIN);
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
            return new Notification.Builder(this, "com.mitel.connect").build();
        } else {
            return new Notification();
        }
    }

    public void stopForeground() {
        // Passing true also removes the foreground notification.
        stopForeground(true);
    }

    public boolean isInitialized() {
        return m_initialized;
    }

    /**
     * True only when initialize() ran to the end and CcApi initialization did not fail; it stays
     * false when the app is not provisioned and initialize() has not completed.
     */
    public boolean isSuccessfullyInitialized() {
        return m_initialized && !m_initializationFailed;
    }

    /**
     * Registers one search service for each of ten search types with the global search manager;
     * initialize() calls it after the ContactManager is built and before that manager is
     * initialized.
     */
    private void startManagers() {
        GlobalSearchManager globalSearchManager = GlobalSearchManager.getInstance();
        globalSearchManager.registerSearchService(SearchableService.SearchType.LOCAL_CONTACTS_SEARCH, ContactSearchManager.getInstance());
        globalSearchManager.registerSearchService(SearchableService.SearchType.FAVORITES_SEARCH, FavoriteSearchManager.getInstance());
        globalSearchManager.registerSearchService(SearchableService.SearchType.UIM_CONTACTS_SEARCH, UIMContactsSearchManager.getInstance());
        globalSearchManager.registerSearchService(SearchableService.SearchType.ENTERPRISE_CONTACTS_SEARCH, DirectorySearchManager.getInstance());
        globalSearchManager.registerSearchService(SearchableService.SearchType.MEETINGS_SEARCH, MeetingSearchManager.getInstance());
        globalSearchManager.registerSearchService(SearchableService.SearchType.CALL_LOG_SEARCH, CallLogSearchManager.getInstance());
        globalSearchManager.registerSearchService(SearchableService.SearchType.BUDDIES_SEARCH, BuddiesSearchManager.getInstance());
        globalSearchManager.registerSearchService(SearchableService.SearchType.IMS_SEARCH, IMSearchManager.getInstance());
        globalSearchManager.registerSearchService(SearchableService.SearchType.TRANSFERS_SEARCH, TransferSearchManager.getInstance());
        globalSearchManager.registerSearchService(SearchableService.SearchType.VOICEMAIL_SEARCH, VoicemailSearchManager.getInstance());
    }

    /**
     * Public and repeatable: each call resets both status flags, builds new component objects and
     * replaces the engine thread. Status readers see m_initialized as false until the whole
     * sequence has run.
     */
    public void initialize() {
        m_initialized = false;
        m_initializationFailed = false;
        m_axDevice = new AxDevice(this);
        m_axDevice.initialize();
        m_cfgManager = new configMgr();
        m_cfgManager.initialize();
        m_alarmMgr = new AxAlarmManager(this);
        m_alarmMgr.initialize();

        // Runs after the config manager is initialized, because it reads and may write a config
        // value.
        updateAppBuildType();

        CloudLinkHelper.getInstance(this).prepareUpgrade();

        // A CAS ticket refresh is requested on every initialization, whether or not the app is
        // provisioned.
        configMgr.setIntValue(configMgr.RAConfigGroupCommon, configParams.RA_NEED_REFRESH_CAS_TICKET, 1);
        boolean appProvisioned = configMgr.getIntValue(configMgr.RAConfigGroupCommon, configParams.RA_APP_PROVISIONED, 0) == 1;
        boolean refreshingTicket = configMgr.getIntValue(configMgr.RAConfigGroupCommon, configParams.RA_REFRESHING_TICKET, 0) == 1;

        // Example: provisioned = 1 and refreshing = 1 gives true. The refreshing flag is then
        // cleared now, and RefreshingTicketHelper is started at the end, after m_initialized is
        // true.
        boolean needInitRefreshingTicketHelper = appProvisioned && refreshingTicket;

        // A pending ticket refresh is reset here and restarted once initialization is complete.
        if (needInitRefreshingTicketHelper) {
            configMgr.setIntValue(configMgr.RAConfigGroupCommon, configParams.RA_REFRESHING_TICKET, 0);
        }

        //Create a new thread.
        final String MESSAGE_QUEUE_NAME = "ServiceStartArguments";
        // The engine handles its messages on this background-priority thread, not on the main
        // thread. A new thread is started on every call, and the previous one is quit.
        if (m_engine != null) {
            m_engine.getLooper().quitSafely();
        }
        // A new thread on every call; the engine built on its looper processes all posted messages
        // there, including the delayed message below.
        HandlerThread thread = new HandlerThread(MESSAGE_QUEUE_NAME, Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        //We create the engine.
        m_engine = new RADialerUIEngine(thread.getLooper());

        //If the app is provisioned and presence is not configured yet, the presence config is reset.
        if ((appProvisioned) && ((int) (configMgr.getIntValue(configMgr.RAConfigGroupPeEngine, configParams.RA_I_PE_ENABLED)) == -1)) {
            configMgr.setPresenceConfig(configMgr.getStringValue(configMgr.RAConfigGroupCommon, configParams.RA_S_RAMP_USR_ID), null);
        }

        //The contact manager is initialized
        m_contactManager = new ContactManager(this);

        // Search services are registered between constructing the ContactManager and calling its
        // initialize().
        startManagers();

        //We prepare the contact manager.
        m_contactManager.initialize();

        //http client is initialized.
        m_axHTTPClient = new AxHTTPClientAndroid();
        m_axHTTPClient.initialize();

        //TransMgrApi is initialized.
        m_transMgr = new TransMgrApi();
        m_transMgr.initialize(null);

        //ComManager is initialized
        m_comManager = new ComManager(this);
        m_comManager.initialize(appProvisioned);

        //ReportEmailManager is initialized
        m_sendMailManager = new ReportMailManager(this);

        //Axutils has to be initialized with no path.
        m_util = new AxUtils();
        m_util.initialize();
        AxUtils.changeLogLocation(false);

        //In case the app is provisioned.
        if (appProvisioned) {
            // The audio context is set only for provisioned apps, but prepareToShutdown() clears
            // it in every case.
            AudioDeviceAndroid.SetContext(this);
            m_peApi = new PeApi();
            m_peApi.initialize();
            m_ccApi = new CcApi();
            // The engine is set as the message handler before CcApi.initialize() runs, so the
            // handler is already in place during initialization.
            m_ccApi.setMessageHandler(m_engine);

            // The video manager shares the same engine and so runs on the same background looper.
            m_VideoManager = new VideoManager(m_engine);

            // A failure only sets the flag; the receiver, calendar sync and the rest of
            // initialize() still run, and m_initialized still becomes true.
            if (!m_ccApi.initialize(this)) {
                // Mark initialization as failed if CcApi init failed
                LogManager.getInstance().error(TAG, "RegisterService.initialize(): Application initialization failed. CcApi.initialize() failed.\n");
                m_initializationFailed = true;
            }

            // The null guard keeps repeated initialize() calls from registering a second receiver
            // for the same actions.
            if (m_receiver == null) {
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                intentFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
                intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
                intentFilter.addAction(Intent.ACTION_USER_PRESENT);
                intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
                intentFilter.addAction(Intent.ACTION_SCREEN_ON);
                intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);

                m_receiver = new NativeCallListener();
                this.registerReceiver(m_receiver, intentFilter);
            }
            mCalendarManager = CalendarEventManager.getInstance(this);
            mCalendarManager.onStart();

            // Runs only when CcApi initialized and the app is in the background. It reports the
            // screen-off power state (2) to call control and posts message 102 to the engine after
            // 1000 * 60 * 5 = 300000 ms.
            if (!m_initializationFailed && !m_engine.isAppInForeground()) {
                // The application is not in the foreground so we set the power state to Screen off and set a delayed message.
                AxUtils.axLog(4, 1, "RegisterService callCtrlPePowerNotify: ePowerScreenoff\n");
                m_ccApi.callCtrlPePowerNotify(2);
                m_engine.sendEmptyMessageDelayed(102, 1000 * 60 * 5);// 5 minutes
            }

            // Log the state of radialer
            AxUtils.axLog(4, 1, "RADialer initialization complete\n");
        } else {
            // Log radialer in inactive state
            AxUtils.axLog(2, 1, "RADialer is not provisioned <<<<<\n");
        }

        // Set before the connection status listener and the ticket helper start, so anything they
        // trigger sees an initialized service.
        m_initialized = true;

        m_engine.addConnectionStatusListener();

        if (needInitRefreshingTicketHelper) {
            LogManager.getInstance().error(TAG, "RegisterService.initialize(): RefreshingTicketHelper start\n");
            RefreshingTicketHelper.getInstance().start();
        }
    }

    public CcApi getCcApi() {
        return m_ccApi;
    }

    /**
     * Returns null until a provisioned initialize() has created the CcApi.
     */
    public CcTelephony getCcTelephony() {
        CcTelephony cc = null;
        if (m_ccApi != null) {
            cc = m_ccApi.m_telephony;
        }
        return cc;
    }

    public AxDevice getAxDevice() {
        return m_axDevice;
    }

    public ComManager getComManager() {
        return m_comManager;
    }

    public RADialerUIEngine getUIEngine() {
        return m_engine;
    }

    public AxAlarmManager getAlarmManager() {
        return m_alarmMgr;
    }

    public PeApi getPeApi() {
        return m_peApi;
    }

    public ContactManager getContactManager() {
        return m_contactManager;
    }

    public ReportMailManager getSendMailManager() {
        return m_sendMailManager;
    }

    public LogManager getLogManager() {
        return m_logMgr;
    }

    public static RegisterService getService() {
        return m_service;
    }

    public VideoManager getVideoManager() {
        return m_VideoManager;
    }

    public void saveStateWifiSleepPolicy() {
        // Reads the current system value, falling back to the platform default when the setting is
        // absent; this uses m_service, so onCreate() must have set it first.
        m_stateWifiSleepPolicy = Settings.System.getInt(m_service.getContentResolver(), android.provider.Settings.Global.WIFI_SLEEP_POLICY, Settings.Global.WIFI_SLEEP_POLICY_DEFAULT);
    }

    public void setStateWifiSleepPolicy(int inPolicy) {
        Settings.System.putInt(m_service.getContentResolver(), android.provider.Settings.Global.WIFI_SLEEP_POLICY, inPolicy);
    }

    public void restoreStateWifiSleepPolicy() {
        // Writes back whatever the last save read; without a save this writes the initial NEVER.
        Settings.System.putInt(m_service.getContentResolver(), android.provider.Settings.Global.WIFI_SLEEP_POLICY, m_stateWifiSleepPolicy);
    }

    /**
     * Example: saved policy DEFAULT and a config flag of 0 gives true; the same policy with a flag
     * of 1, or any flag with a saved NEVER, gives false.
     */
    public boolean isNeedShowWifiSleepPolicyDialog() {
        boolean result = false;
        int notificationShownValue = (int) configMgr.getIntValue(configMgr.RAConfigGroupCommon, configParams.RA_I_WIFI_SLEEP_POLICY_NOTIFICATION_SHOWN);
        if ((m_stateWifiSleepPolicy != Settings.Global.WIFI_SLEEP_POLICY_NEVER) && (notificationShownValue == 0)) {
            result = true;
        }
        return result;
    }

    /**
     * Sync always stops and restarts only when isToSync is true; with no calendar manager, as when
     * permissions were missing, nothing happens.
     */
    public void onEventSettingChanged(boolean isToSync) {
        if (mCalendarManager != null) {
            mCalendarManager.onStop();
            if (isToSync) {
                mCalendarManager.onStart();
            }
        }
    }

    /**
     * Looks the meeting up by event id; an unknown id only logs a warning and shows nothing.
     */
    public void onEventStart(long eventId) {
        if (mCalendarManager != null) {
            MeetingDAO.MeetingEvent meetingEvent = mCalendarManager.findMeetingByEventId(eventId);
            if (meetingEvent != null) {
                showEventReminder(meetingEvent);
            } else {
                LogManager.getInstance().warning(TAG, "onEventStart() - Meeting not found. eventId= " + eventId);
            }
        }
    }

    /**
     * Request codes 2 * id for the open intent and 2 * id + 1 for the join intent keep the two
     * PendingIntents of an event apart. Event 7 gives codes 14 and 15 and notification id 67. The
     * int cast keeps only the low 32 bits of the event id.
     */
    private void showEventReminder(MeetingDAO.MeetingEvent meetingEvent) {
        long eventId = meetingEvent.getEventId();
        int intEventId = (int) eventId;
        int notificationId = intEventId + MEETING_NOTIFICATION_ID;
        Intent startAppIntent = new Intent(this, RADialer.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .setAction("EventObject_INTENT_ACTION")
                .putExtra("EventObjectId", eventId);
        PendingIntent startAppPending;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            startAppPending = PendingIntent.getActivity(this, intEventId * 2, startAppIntent, PendingIntent.FLAG_IMMUTABLE);
        } else {
            startAppPending = PendingIntent.getActivity(this, intEventId * 2, startAppIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        Notification.Builder builder = new Notification.Builder(this)
                .setSmallIcon(R.drawable.notification_icon)
                .setContentTitle(meetingEvent.getTitle())
                .setContentText(meetingEvent.getFormattedTime())
                .setContentIntent(PendingIntent.getActivity(this, intEventId * 2, startAppIntent, PendingIntent.FLAG_IMMUTABLE))
                .setAutoCancel(true).setShowWhen(false);

        String voipUrl = meetingEvent.getVoipUrl();
        // The Join action is added only when the meeting has a non-empty VoIP URL; its intent also
        // carries the join flag and the notification id to the activity.
        if (!TextUtils.isEmpty(voipUrl)) {
            startAppIntent = new Intent(this, RADialer.class)
                    .setAction("EventObject_INTENT_ACTION")
                    .putExtra("EventObjectId", eventId)
                    .putExtra("EventClickTojoin", true)
                    .putExtra("EventNotificationId", notificationId)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                startAppPending = PendingIntent.getActivity(this, intEventId * 2 + 1, startAppIntent, PendingIntent.FLAG_IMMUTABLE);
            } else {
                startAppPending = PendingIntent.getActivity(this, intEventId * 2 + 1, startAppIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            }
            builder.addAction(0, getString(R.string.join_button_label), startAppPending);
        }

        String notificationChannelID = "NotificationChannelId";
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // On API 26 and later the notification needs a channel, created here at high importance;
        // earlier versions have no channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(notificationChannelID);
            notificationManager.createNotificationChannel(new NotificationChannel(notificationChannelID, notificationChannelID, NotificationManager.IMPORTANCE_HIGH));
        }

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);

        // Briefly wake up the screen when the device is not interactive so the reminder gets shown
        if (!pm.isInteractive()) {
            // The wake lock carries a 3000 ms timeout, so it is released automatically without an
            // explicit release call.
            pm.newWakeLock(
                    PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
                    "RadialerWakeLock"
            ).acquire(3000);
        }

        // The tag plus the id identifies the notification, so a second reminder for the same event
        // replaces the first one.
        notificationManager.notify("EventAlarm", notificationId, builder.build());
    }

    /**
     * Destroy RADialer activity
     * Create and launch RADialer activity
     */
    public void destroyAndLaunchRadialer() {
        // Any running activity instance is finished first, then a fresh one is started in a new
        // task, which a service needs in order to launch an activity.
        if (RADialer.getInstance() != null) {
            RADialer.getInstance().finish();
        }
        Intent launchIntent = new Intent(this, RADialer.class);
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(launchIntent);
    }

    public void updateAppBuildType() {
        // A stored 0 means the build type is not decided yet; once a value is stored, the
        // installer is not checked again.
        int buildType = (int) configMgr.getIntValue(configMgr.RAConfigGroupCommon, configParams.RA_I_APP_BUILD_TYPE, 0);
        if (buildType == 0) {
            PackageManager pm = getPackageManager();
            //determine if our app was installed from the Google Play Store:
            String installerPackageName = pm.getInstallerPackageName("com.belneza.connect");
            LogManager.getInstance().debug(TAG, "app is installed from package " + installerPackageName);
            // Example: a matching installer gives 1; any other installer, or a null one
            // (equalsIgnoreCase returns false for null), gives 2.
            buildType = "com.android.vending".equalsIgnoreCase(installerPackageName) ? 1 : 2;
            configMgr.setIntValue(configMgr.RAConfigGroupCommon, configParams.RA_I_APP_BUILD_TYPE, buildType);
        }
    }
}
