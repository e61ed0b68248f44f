/*
 * Receives Firebase token refreshes and data pushes, and uses each push to wake the dialer so it
 * can re-register and take an incoming SIP call. On a new token it saves the token, clears the
 * subscription flag and, once the native libraries are loaded, asks CloudLinkHelper to upgrade and
 * resubscribe. For each push, a PushEvent times how long registration and an offering non-cellular
 * call take after the push arrives. While it waits, it holds the "cloudlink_push_lock" wait and
 * the push-running config flag, and it reports at most once to NewRelicHelpers. A static thread
 * returns the app state to background 30 seconds after the latest push unless the app is in the
 * foreground.
 */
package com.belneza.connect.fcm;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.belneza.connect.CloudLink.CloudLinkHelper;
import com.belneza.connect.CloudLink.CloudLinkPreferences;
import com.belneza.connect.RADialer;
import com.belneza.connect.RADialerUIEngine;
import com.belneza.connect.RADialerUIListener;
import com.belneza.connect.RefreshingTicketHelper;
import com.belneza.connect.RegisterService;
import com.belneza.connect.jni.ax.AxLog;
import com.belneza.connect.jni.callcontrol.CcApi;
import com.belneza.connect.jni.configmgr.configMgr;
import com.belneza.connect.jni.configmgr.configParams;
import com.belneza.connect.util.DateTimeFormatUtil;
import com.belneza.connect.util.LockManager;
import com.belneza.connect.util.NewRelicHelpers;

public class AppFirebaseMessagingService extends FirebaseMessagingService {
    /**
     * The same 30000 ms is used three ways: as the push age limit, as the PushEvent timeout (minus
     * 2 ms), and as the sleep before the app state is reset.
     */
    public static final int PUSH_WAITING_TIME_MS = 30000;
    /**
     * Shared by all pushes; each new push interrupts the previous thread, so only the latest
     * push's thread gets to reset the app state.
     */
    private static Thread mResetAppStateThread = null;

    @Override
    public void onNewToken(String token) {
        AxLog.d("AppFirebaseMessagingService.onNewToken() A new FCM Token is received from server.");
        CloudLinkPreferences preferences = new CloudLinkPreferences(this);
        preferences.setFCMToken(token); // Save the token new

        // Reset the subscription flag so the new token gets subscribed again.
        preferences.setSubcribedCallNotifications(false);

        // The token save and the flag reset above still happen when the libraries are not loaded;
        // only the server-side steps are skipped.
        if (!RADialer.isLibsLoaded()) {
            AxLog.e("AppFirebaseMessagingService.onNewToken() Lib is not loaded.");
            return;
        }

        // Currently call upgrade to force server upgrade subcription a new FCM
        // if the current FCM has not been subcribed yet
        CloudLinkHelper.getInstance(this).prepareUpgrade();
        // prepareUpgrade runs for every new token, but subscribing runs only when configMgr
        // reports push support.
        if (configMgr.isSupportPush()) {
            CloudLinkHelper.getInstance(this).doSubcribeNotifications();
        }
    }

    /**
     * Observes registration and call-state events from RADialerUIEngine, recording only the first
     * registration and the first incoming SIP call after one push.
     */
    static class PushEvent implements RADialerUIEngine.RADialerRegisterListener, RADialerUIListener {

        /**
         * The event for the most recent push, swapped under the class lock in createInstance.
         */
        static PushEvent mLastInstance;

        Context ctx;
        Handler handler;
        Runnable timeoutCallback;

        boolean requireAuthentication;
        /**
         * -1 means the moment has not happened yet; msFromStartTime turns any -1 into a reported
         * -1.
         */
        long timeWhenReceivedPush = -1;
        long timeWhenRegistered = -1;
        long timeWhenSipCallIncoming = -1;
        /**
         * Set by stop; once true, recordEventIfNeeded returns before reporting, so each event is
         * reported at most once.
         */
        boolean isRecordedEvent;

        /**
         * The previous event is force-recorded as a timeout before it is replaced, so an
         * unfinished event is still reported with whatever times it has.
         */
        static PushEvent createInstance(Context ctx) {
            PushEvent newEvent = new PushEvent(ctx);
            synchronized (PushEvent.class) {
                if (mLastInstance != null) {
                    // Force to record last event
                    mLastInstance.recordEventIfNeeded(true);
                }

                // Continue processing new event
                mLastInstance = newEvent;

                return newEvent;
            }
        }

        PushEvent(Context ctx) {
            this.ctx = ctx;

            // Posting to the main looper makes whenTimeout run on the main thread, not on the
            // messaging thread.
            handler = new Handler(Looper.getMainLooper());
            timeoutCallback = new Runnable() {
                @Override
                public void run() {
                    whenTimeout();
                }
            };
        }

        /**
         * If the engine does not exist yet, no observers are added and only the timeout or the
         * next push can end this event.
         */
        void start() {
            if (RADialerUIEngine.getInstance() != null) {
                RADialerUIEngine.getInstance().addRegisterObserver(this);
                RADialerUIEngine.getInstance().addRADialerUIObserver(this);
            }

            // Set waiting time a bit lesser than limit 30 secs
            handler.postDelayed(timeoutCallback, PUSH_WAITING_TIME_MS - 2);

            // Notify to configMgr that SDK is receiving and handling push
            configMgr.setIntValue(configMgr.RAConfigGroupCommon,
                    configParams.RA_I_ANDROID_PUSH_RUNNING, 1);

            // Wait until the push lock is available
            try {
                // Blocks the thread that called whenReceivedPush until the lock is free; if
                // interrupted, it releases the lock and carries on instead of failing.
                LockManager.waitForAvailable("cloudlink_push_lock");
            } catch (InterruptedException ex) {
                LockManager.notifyAvailable("cloudlink_push_lock");
            }
        }

        /**
         * Reached either from recordEventIfNeeded, which holds this event's monitor, or directly
         * for a stale push; both release the lock and clear the running flag.
         */
        void stop() {
            // Notify waiting threads on the push lock to continue working
            LockManager.notifyAvailable("cloudlink_push_lock");
            // Notify to configMgr that SDK is finishing push processing
            configMgr.setIntValue(configMgr.RAConfigGroupCommon,
                    configParams.RA_I_ANDROID_PUSH_RUNNING, 0);

            isRecordedEvent = true;
            handler.removeCallbacks(timeoutCallback);
            if (RADialerUIEngine.getInstance() != null) {
                RADialerUIEngine.getInstance().removeRegisterObserver(this);
                RADialerUIEngine.getInstance().removeRADialerUIObserver(this);
            }
        }

        @Override
        public void eventRegisterReceived() {
            CcApi sip = CcApi.getInstance();
            // Only the first registered notification is timed; later ones fail the -1 check.
            if (sip != null && sip.isRegistered() && timeWhenRegistered == -1) {
                timeWhenRegistered = System.currentTimeMillis();
                AxLog.d("PushEvent eventRegisterReceived timeWhenRegistered="
                        + msFromStartTime(timeWhenRegistered));
                recordEventIfNeeded(false);
            }
        }

        @Override
        public void audioRouteEventReceived(int newAudioRoute, int prevAudioRoute) {}

        @Override
        public void callStateObjectReceived(CcApi.callStateObject call) {
            // Cellular calls and non-offering states are ignored, and only the first matching call
            // is timed.
            if (call.state == CcApi.CallStateOffering
                    && call.type != CcApi.CallTypeCell
                    && timeWhenSipCallIncoming == -1) {
                timeWhenSipCallIncoming = System.currentTimeMillis();
                AxLog.d("PushEvent eventReceived timeWhenSipCallIncoming="
                        + msFromStartTime(timeWhenSipCallIncoming));
                recordEventIfNeeded(false);
            }
        }

        void whenReceivedPush(RemoteMessage remoteMessage) {
            timeWhenReceivedPush = System.currentTimeMillis();
            AxLog.d(String.format(
                    "PushEvent timeWhenReceivedPush=%s", formatTime(timeWhenReceivedPush)));

            start();
        }

        /**
         * Stops without reporting; because stop sets isRecordedEvent, later timeout or replacement
         * calls also report nothing for a stale push.
         */
        void whenMessageTimeout() {
            AxLog.d("PushEvent messageTimeout");
            stop();
        }

        void whenTimeout() {
            AxLog.d("PushEvent timeout");
            recordEventIfNeeded(true);
        }

        /**
         * Only logs; the event stays open until the timeout callback or the next push's
         * createInstance records it.
         */
        void whenRefreshingTicket() {
            AxLog.d("PushEvent refreshingTicket, postponse record event until event time out");
        }

        void whenRequireAuthentication() {
            AxLog.d("PushEvent requireAuthentication");
            requireAuthentication = true;
            recordEventIfNeeded(true);
        }

        /**
         * Without a timeout, both the registration and the call must have been seen; a timeout
         * records whatever is known, e.g. registered after 1200 ms with no call reports 1200 and
         * -1.
         */
        void recordEventIfNeeded(boolean isTimeout) {
            if (!isTimeout && (timeWhenRegistered == -1 || timeWhenSipCallIncoming == -1)) {
                // If not timeout and not yet record the event, just return immediately
                return;
            }

            // Locking on this lets a timeout and an observer callback race safely to a single
            // stop; the report is sent outside the lock.
            synchronized (this) {
                if (isRecordedEvent) {
                    return;
                }

                stop();
            }

            NewRelicHelpers.recordPushEvent(formatTime(timeWhenReceivedPush),
                    msFromStartTime(timeWhenRegistered),
                    msFromStartTime(timeWhenSipCallIncoming), requireAuthentication);
        }

        String formatTime(long ms) {
            return DateTimeFormatUtil.millisecondsToUTCInISOFormat(ms);
        }

        /**
         * Push at 1000 and registration at 2500 gives 1500; a missing time, or an end before the
         * push, gives -1.
         */
        long msFromStartTime(long endTime) {
            if (timeWhenReceivedPush == -1 || endTime == -1 || timeWhenReceivedPush > endTime) {
                return -1;
            }

            return endTime - timeWhenReceivedPush;
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        AxLog.d("FCM Message type=%s originalPri=%s pri=%s time=%s",
                remoteMessage.getMessageType(),
                priorityToText(remoteMessage.getOriginalPriority()),
                priorityToText(remoteMessage.getPriority()),
                DateTimeFormatUtil.millisecondsToString(remoteMessage.getSentTime()));

        if (remoteMessage.getData().size() > 0) {
            AxLog.d("FCM Message data payload: " + remoteMessage.getData());
        }
        if (remoteMessage.getNotification() != null) {
            AxLog.d("FCM Message Notification Body: "
                    + remoteMessage.getNotification().getBody());
        }

        // Make sure service is running, otherwise we cannot re-login and put in LifeCycle event
        if (RegisterService.getService() == null) {
            // Libraries are loaded before the service start so the check below can pass on this
            // same push.
            AxLog.d("FCM Message: RegisterService is NULL, start service again");
            RADialer.loadLibs(this);
            startService(new Intent(this, RegisterService.class));
        }

        // If the libraries are still not loaded, the push is dropped without any PushEvent.
        if (!RADialer.isLibsLoaded()) {
            return;
        }

        // Record and ensure always record an event in timeout
        PushEvent pushEvent = PushEvent.createInstance(this);
        // When notification received, inform it immediately
        pushEvent.whenReceivedPush(remoteMessage);

        // For example, a message sent 31000 ms ago is older than now minus 30000 and counts as
        // stale.
        if (remoteMessage.getSentTime() < System.currentTimeMillis() - PUSH_WAITING_TIME_MS) {
            // Messages older than the waiting limit are ignored
            AxLog.d("FCM Message must be received within 30s from sender. Return instead.");
            pushEvent.whenMessageTimeout();
            return;
        }

        if (RADialer.isUpdatingOrChangingPassword()) {
            // Require user to re-authenticate manually.
            // Just returns and don't re-login for now.
            AxLog.d("FCM Message. Require user authentication manual. Return instead.");
            pushEvent.whenRequireAuthentication();
            return;
        }

        // A value of 1 means a ticket refresh is under way; the event is left to time out instead
        // of re-logging in now.
        if (configMgr.getIntValue(configMgr.RAConfigGroupCommon,
                configParams.RA_REFRESHING_TICKET,0) == 1) {
            AxLog.d("FCM Message. App is getting new ticket. Return instead.");
            pushEvent.whenRefreshingTicket();
            return;
        }

        RefreshingTicketHelper.getInstance().checkTicketExpiredThenStartTunnel();

        AxLog.d("FCM Message: wake up and register");
        // Set before the reset thread is started, so the thread's later check can only move the
        // state back to background.
        RADialer.setAppState(true); // Wake up app

        if (mResetAppStateThread != null) {
            mResetAppStateThread.interrupt();
        }

        mResetAppStateThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // After time waiting for FCM push message, turn back to false.
                // A newer message interrupts this thread and starts its own.
                try {
                    Thread.sleep(PUSH_WAITING_TIME_MS);
                } catch (InterruptedException ex) {
                    return;
                }

                // Runs only if the sleep finished without a newer push interrupting it, and leaves
                // the state alone while the app is in the foreground.
                if (RADialer.getInstance() != null
                        && !RADialerUIEngine.getInstance().isAppInForeground()) {
                    // If app is not in foreground, resume app state to BACKGROUND
                    RADialer.setAppState(false);
                }
            }
        });
        mResetAppStateThread.start();
    }

    /**
     * Turns the priority constants into log text; any other value becomes an empty string.
     */
    private String priorityToText(int priority) {
        switch (priority) {
            case RemoteMessage.PRIORITY_NORMAL:
                return "NORMAL";
            case RemoteMessage.PRIORITY_HIGH:
                return "HIGH";
            case RemoteMessage.PRIORITY_UNKNOWN:
                return "UNKNOWN";
            default:
                return "";
        }
    }
}
