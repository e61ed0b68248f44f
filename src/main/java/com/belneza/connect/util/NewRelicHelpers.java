/*
 * Collects app analytics for the New Relic mobile agent. start() stores the activity, opens a
 * private SharedPreferences file and starts the agent, and applyGlobalAttributes() sets user and
 * device dimensions, read from configMgr, on the agent. Each public record method builds a fresh
 * attribute map and hands it to recordEvent(). recordEvent() sends the event at once when
 * canSendEvent() allows, and otherwise persists it into the shared preferences through the nested
 * Event encoding. resendEvents(), also run on every resume(), replays the stored events on a
 * background thread and writes back only those that still fail. The mPrefs object is both the
 * store and the lock for these background writers, so start() must run before anything can be
 * saved.
 */
package com.belneza.connect.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.newrelic.agent.android.NewRelic;
import com.belneza.connect.CloudLink.CloudLinkSystem;
import com.belneza.connect.jni.ax.AxLog;
import com.belneza.connect.jni.ax.AxUtils;
import com.belneza.connect.jni.callcontrol.CcApi;
import com.belneza.connect.jni.callcontrol.CcTelephony;
import com.belneza.connect.jni.configmgr.configMgr;
import com.belneza.connect.jni.configmgr.configParams;
import com.belneza.connect.manager.ScreenManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.TimeZone;

/**
 * All members are static, so the class acts as one process-wide recorder shared by every caller.
 */
public class NewRelicHelpers {

    public static final String NEWRELIC_APPLICATION_TOKEN = "YOUR_NEWRELIC_APPLICATION_TOKEN";

    public static final String PREF_NAME = "NewRelicSharedPref";
    /**
     * Store for events that could not be sent. It is null until start() runs, and while it is null
     * saveEvent() drops events and resendEvents() returns early. It is also the monitor that both
     * background threads synchronize on.
     */
    private static SharedPreferences mPrefs;
    /**
     * Activity passed to the last start() call, used there to open the preferences and to reach
     * the Application for the agent.
     */
    private static Activity mActivity;
    /**
     * Set true by resume() and false by pause().
     */
    private static boolean mAppInForeground;

    /* Global Attributes (dimensions) */
    private static final String NR_ATTR_APP_BUILD_CONFIGURATION = "appBuildConfiguration";
    /**
     * Global attribute names set by applyGlobalAttributes(). The plain username attribute is set
     * only on development cloud systems, while its SHA-256 hash is set on every call.
     */
    private static final String NR_ATTR_USERNAME = "username";
    private static final String NR_ATTR_USERID_HASH = "userIdHash";
    private static final String NR_ATTR_USERNAME_DOMAIN = "usernameDomain";
    private static final String NR_ATTR_SMR_VERSION = "smrVersion";
    private static final String NR_ATTR_ENTERPRISE_PHONE_NUMBER = "enterprisePhoneNumber";
    private static final String NR_ATTR_ENTERPRISE_EXTENSION = "enterpriseExtension";
    private static final String NR_ATTR_CELL_PHONE_NUMBER = "cellPhoneNumber";
    private static final String NR_ATTR_SMR_IP_ADDRESS = "smrIpAddress";
    private static final String NR_ATTR_SMR_DEVICE_ID = "smrDeviceId";
    private static final String NR_ATTR_IS_PRIMARY_DEVICE = "isPrimaryDevice";
    private static final String NR_ATTR_IS_COMMUNICATOR_CONTROLLED_DEVICE = "isCommunicatorControlledDevice";
    private static final String NR_ATTR_IS_CLOUD_USER = "isCloudUser";
    private static final String NR_ATTR_USER_GUID = "userGuid";    // <username hash>-<smr ip address hash>-<enterprise phone number hash>-<enterprise extension hash>

    /* Events */
    // Video
    private static final String NR_EVENT_SWITCH_MEDIA_TYPES = "SwitchMediaTypes";
    private static final String NR_ATTR_MEDIA_TYPES = "MediaTypes";

    private static final String NR_EVENT_VIDEO_CALL = "VideoCallEvents";
    private static final String NR_ATTR_CURRENT_SCREEN = "CurrentScreen";
    private static final String NR_ATTR_USER_ACTIONS = "UserActions";

    // Audio
    private static final String NR_EVENT_AUDIO_ROUTE = "AudioRouteEvents";
    private static final String NR_EVENT_AUDIO_CALL = "AudioCallEvents";

    // Normal life cycle
    private static final String NR_EVENT_NAVIGATE_SCREEN = "NavigateToScreen";
    private static final String NR_ATTR_NEXT_SCREEN = "NextScreen";

    // Call scenarios
    private static final String NR_EVENT_CALL_COMMON = "CallCommonEvents";
    private static final String NR_ATTR_CALL_DURATION = "CallDuration";
    private static final String NR_ATTR_CODEC_TYPE = "CodecType";
    private static final String NR_ATTR_CALL_TYPES = "CallTypes";
    private static final String NR_ATTR_PHONE_NUMBER = "PhoneNumber";
    private static final String NR_ATTR_TRANSFER_TYPES = "TransferTypes";

    private static final String NR_EVENT_TRANSFER_CALLS = "TransferCallEvents";

    // Handover scenarios
    private static final String NR_ATTR_HANDOVER_MODES = "HandoverModes";
    private static final String NR_ATTR_HANDOVER_TYPES = "HandoverTypes";
    private static final String NR_ATTR_HANDOVER_CALL_TYPES = "HandoverCallTypes";
    private static final String NR_ATTR_HANDOVER_RESULT = "HandoverResult";
    private static final String NR_ATTR_HANDOVER_REASON = "HandoverReason";

    private static final String NR_EVENT_HANDOVER = "HandoverEvents";

    /**
     * Screen names reported as CurrentScreen or NextScreen values. convertScreenTypeToString()
     * maps ScreenManager ids onto all of these except VIDEO_SCREEN.
     */
    public static final String DASHBOARD_SCREEN = "DashboardScreen";
    public static final String RECENT_SCREEN = "RecentScreen";
    public static final String CONTACTS_SCREEN = "ContactsScreen";
    public static final String MESSAGES_SCREEN = "MessagesScreen";
    public static final String EVENTS_SCREEN = "EventsScreen";
    public static final String INCALL_SCREEN = "IncallScreen";
    public static final String KEYPAD_SCREEN = "KeypadScreen";
    public static final String TRANSFER_SCREEN = "TransferScreen";
    public static final String VIDEO_SCREEN = "VideoScreen";

    // Search directory scenarios
    private static final String NR_EVENT_SEARCH = "SearchAttempt";
    private static final String NR_ATTR_SEARCH_TEXTS = "SearchTexts";
    private static final String NR_ATTR_SEARCH_TYPES = "SearchTypes";
    private static final String NR_ATTR_SEARCH_RESULTS = "SearchResults";

    private static final String NR_EVENT_PROVISION_SUCCEEDED = "ProvisionSucceeded";
    private static final String NR_ATTR_CONNECTION_TYPE = "connectionType";
    private static final String NR_ATTR_PROVISIONING_TYPE = "provisioningType";
    private static final String NR_ATTR_URL = "url";

    private static final String NR_EVENT_PUSH = "PushEvent";
    private static final String NR_ATTR_TIME_WHEN_RECEIVED_PUSH = "timeReceivePush";
    private static final String NR_ATTR_DURATION_TO_REGISTER = "durationPushToRegister";
    private static final String NR_ATTR_DURATION_TO_SIP_CALL = "durationPushToCall";
    private static final String NR_ATTR_REQUIRE_AUTHENTICATION = "requireAuthentication";

    private static final String NR_EVENT_REGISTER_DURATION = "RegisterDuration";
    private static final String NR_ATTR_REGISTER_DURATION = "duration";

    private static final String NR_EVENT_OPEN_SETTINGS = "OpenSettings";

    private static final String NR_EVENT_SEND_MESSAGE_ATTEMPT = "SendMessageAttempt";
    private static final String NR_ATTR_TEXT_VALUE = "textValue";
    private static final String NR_ATTR_CONVERSATION_ID = "conversationId";

    private static final String NR_EVENT_CSTA_ATTEMPT = "CstaAttempt";

    private static final String NR_EVENT_SET_CHM_ATTEMPT = "SetCallHandlingModeAttempt";

    private static final String NR_EVENT_SET_EA_ATTEMPT = "SetExternalAssignmentAttempt";
    private static final String NR_ATTR_NUMBER_VALUE = "numberValue";
    private static final String NR_ATTR_DESTINATION_PHONE_NUMBER = "destinationPhoneNumber";

    private static final String NR_ATTR_BOOLEAN_VALUE = "booleanValue";
    private static final String NR_EVENT_SET_USE_NATIVE_DIALER = "SetUseNativeDialer";

    private static final String NR_EVENT_OPEN_VOICEMAIL_ATTEMPT = "OpenVoicemailAttempt";
    private static final String NR_ATTR_UI_ORIGIN = "uiOrigin";

    private static final String NR_EVENT_VOICE_OVER_CELL_DATA_DIALOG = "VoiceOverCellDataDialogEvent";
    private static final String NR_ATTR_USER_EVENT = "userEvent";
    private static final String NR_ATTR_CLICKED_YES = "clickedYes";
    private static final String NR_ATTR_CLICKED_NO = "clickedNo";

    private static final String NR_EVENT_APP_UPDATE_DIALOG = "AppUpdateDialogEvent";
    private static final String NR_ATTR_CLICKED_UPDATE = "clickedUpdate";
    private static final String NR_ATTR_CLICKED_NOT_NOW = "clickedNotNow";

    private static final String NR_EVENT_VOICEMAIL_ATTEMPT = "VoicemailAttempt";
    private static final String NR_ATTR_MESSAGE_ID = "MessageId";
    /**
     * View name used as CurrentScreen by the four voicemail playback recorders.
     */
    public static final String PLAY_VOICEMAIL_VIEW = "PlayVoicemailView";

    /* App rating events */
    private static final String NR_EVENT_APP_RATING = "AppRating";
    private static final String NR_ATTR_CLICKED_CROSS = "clickedCross";
    private static final String NR_ATTR_CLICKED_GREAT = "clickedGreat";
    private static final String NR_ATTR_CLICKED_NOT_GREAT = "clickedNotGreat";
    private static final String NR_ATTR_CLICKED_SEND_FEEDBACK = "clickedSendFeedback";
    private static final String NR_ATTR_CLICKED_GO_TO_PLAYSTORE = "clickedGoToPlayStore";
    private static final String NR_ATTR_CLICKED_DISMISS = "clickedDismiss";

    /* Call attempt events */
    private static final String NR_EVENT_CALL_ATTEMPT = "CallAttempt";
    private static final String NR_ATTR_CALL_ROUTE = "callRoute";

    /**
     * Must be called before events can be persisted, because it is the only place mPrefs is set.
     * The agent is started on the Application object. With resetGlobalAttributes true, the agent's
     * attributes are cleared and rebuilt from the current configuration.
     */
    public static void start(Activity activity, boolean resetGlobalAttributes) {
        AxLog.i("NewRelicHelpers.start()");
        mActivity = activity;
        mPrefs = mActivity.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

        NewRelic.withApplicationToken(NEWRELIC_APPLICATION_TOKEN)
                .withLogLevel(6)
                .start(mActivity.getApplication());

        if (resetGlobalAttributes) {
            resetGlobalAttributes();
        }
    }

    /**
     * Shuts the agent down. mPrefs and mActivity stay set, so failed events can still be stored
     * after this call.
     */
    public static void stop() {
        NewRelic.shutdown();
    }

    /**
     * Each return to the foreground is a retry point: saved events are replayed whenever the
     * network and call state allow it.
     */
    public static void resume() {
        mAppInForeground = true;
        resendEvents();
    }

    public static void pause() {
        mAppInForeground = false;
    }

    /**
     * In-memory form of one stored event, so that one SharedPreferences string pair holds a whole
     * attribute map. The key is '<epoch millis>-<type>' and the value is
     * 'name:encoded,name:encoded'. For example, an AppRating event with a single userEvent
     * attribute saved at 12345 ms gets the key '12345-AppRating' and a value of 'userEvent:'
     * followed by the base64 text.
     */
    static class Event {
        StringBuilder key;
        StringBuilder value;
        String type;
        Map<String, Object> attrs;

        Event() {
        }

        /**
         * Builds the stored form from a live event. Null values are skipped, and each non-null
         * value is stored as the base64 of its toString(), so value types are lost: an Integer
         * numberValue of 2 comes back from storage as the string '2'.
         */
        Event(String type, Map<String, Object> attrs) {
            this.type = type;
            this.attrs = attrs;
            // The millisecond timestamp separates events over time. Two events of the same type
            // saved in the same millisecond get the same key, though, and the second write
            // replaces the first.
            this.key = new StringBuilder(String.format("%d-%s",
                    (long) System.currentTimeMillis(),
                    type));
            this.value = new StringBuilder();
            // Every pair is written with a leading comma, and the first comma is removed
            // afterwards. Two attributes give 'a:X,b:Y', and a map whose values are all null gives
            // an empty value. Pair order follows HashMap iteration, which does not matter because
            // parsing rebuilds a map.
            for (Map.Entry<String, Object> entry : attrs.entrySet()) {
                if (entry.getValue() == null) continue;
                value.append(String.format(
                        ",%s:%s",
                        entry.getKey(),
                        AxUtils.encodeWithBase64(entry.getValue().toString())));
            }
            // The guard is needed because deleteCharAt(0) on an empty builder throws.
            if (value.length() > 0) {
                value.deleteCharAt(0);
            }
        }

        /**
         * Rebuilds an event from a stored key/value pair. The type is everything after the first
         * '-', so '12345-AppRating' gives 'AppRating'; a key without '-' yields the whole key,
         * because indexOf returns -1 and substring(0) keeps everything. Tokens are split on ','
         * and then on their first ':', so attribute names must contain neither character and
         * encoded values must contain no ','.
         */
        Event(String key, String value) {
            this.key = new StringBuilder(key);
            this.value = new StringBuilder(value);
            this.type = key.substring(key.indexOf("-") + 1);
            Scanner scanner = null;
            attrs = new HashMap<String, Object>();
            scanner = new Scanner(value);
            scanner.useDelimiter(",");  // split by character ','
            // An empty stored value produces no tokens, leaving attrs empty.
            while (scanner.hasNext()) {
                String token = scanner.next();
                int position = token.indexOf(":");
                String attrKey = token.substring(0, position);
                // Decoded values are put back as strings whatever their original type was.
                String attrVal = AxUtils.decodeWithBase64(token.substring(position + 1));
                attrs.put(attrKey, attrVal);
            }
            scanner.close();
        }
    }

    /**
     * Gate for every live send and for the whole replay. It requires a network connection and,
     * when the telephony singleton exists, a last call state of 0; any other state is treated as
     * an ongoing native call, as the log says.
     */
    private static boolean canSendEvent() {
        if (!CommonUtils.isNetworkConnected()) {
            AxLog.w("NewRelicHelpers.canSendEvent() Network is unvailable.");
            return false;
        }

        if (CcTelephony.getInstance() != null && CcTelephony.getInstance().getLastCallState() != 0) {
            AxLog.w("NewRelicHelpers.canSendEvent() Having native call.");
            return false;
        }

        return true;
    }

    /**
     * Single path from the public recorders to the agent. A send is tried only when canSendEvent()
     * passes. A closed gate or a false return from recordCustomEvent both lead to saveEvent(), so
     * an event is either accepted by the agent or queued, unless mPrefs is still null.
     */
    private static void recordEvent(final String type, final Map<String, Object> attrs) {
        if (canSendEvent()) {
            if (NewRelic.recordCustomEvent(type, attrs)) {
                AxLog.d("NewRelicHelpers.recordEvent() OK type=" + type);
                return;
            }
        }
        AxLog.w("NewRelicHelpers.recordEvent() Failed, will re-send later. type=" + type);
        saveEvent(type, attrs);
    }

    /**
     * Persists on a new thread so the caller does not wait for commit(), which writes
     * synchronously. Holding the mPrefs monitor keeps this write out of the middle of
     * resendEvents()'s clear-and-rewrite, where it would otherwise be erased.
     */
    private static void saveEvent(final String type, final Map<String, Object> attrs) {
        if (mPrefs == null) return;
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (mPrefs) {
                    AxLog.d("NewRelicHelpers.saveEvent() type=" + type);
                    Event event = new Event(type, attrs);
                    mPrefs.edit()
                            .putString(event.key.toString(), event.value.toString())
                            .commit();
                }
            }
        }).start();
    }

    /**
     * Replays everything stored in mPrefs. The gate is checked once here and again for each event,
     * so if the network drops or a call starts partway through, the remaining events go back into
     * storage instead of to the agent.
     */
    public static void resendEvents() {
        if (!canSendEvent())
            return;
        if (mPrefs == null)
            return;
        // Runs on a new thread so the caller does not wait for the parse, send and synchronous
        // commit() calls.
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (mPrefs) {
                    AxLog.d("NewRelicHelpers.resendEvents() count=" + mPrefs.getAll().size());
                    ArrayList<Event> failedEvents = new ArrayList<Event>();
                    for (Map.Entry<String, ?> entry : mPrefs.getAll().entrySet()) {
                        final String key = entry.getKey();
                        // String.valueOf turns any stored value into text before it is parsed back
                        // into an Event.
                        final String value = String.valueOf(entry.getValue());
                        Event event = new Event(key, value);
                        AxLog.d("NewRelicHelpers.resendEvents() type=" + event.type);

                        // Entries whose key yields an empty type are neither sent nor added to
                        // failedEvents, so the clear below discards them.
                        if (!TextUtils.isEmpty(event.type)) {
                            if (canSendEvent() && NewRelic.recordCustomEvent(event.type, event.attrs)) {
                                AxLog.d("NewRelicHelpers.resendEvents() OK type=" + event.type);
                            } else {
                                AxLog.w("NewRelicHelpers.resendEvents() Failed, will re-send later. type=" + event.type);
                                failedEvents.add(event);
                            }
                        }
                    }
                    // Clearing everything and writing back only the failures removes the sent
                    // events. Because the whole block holds the mPrefs monitor, no saveEvent()
                    // thread can add an entry between the two commits. Failures keep their
                    // original keys, so their timestamps are preserved.
                    mPrefs.edit().clear().commit();
                    // Save re-send failed events
                    SharedPreferences.Editor editor = mPrefs.edit();
                    for (Event event : failedEvents) {
                        editor.putString(event.key.toString(), event.value.toString());
                    }
                    // One commit writes back all failures; when there are none, the store stays
                    // empty.
                    editor.commit();
                    AxLog.d("NewRelicHelpers.resendEvents() DONE count=" + mPrefs.getAll().size());
                }
            }
        }).start();
    }

    /**
     * Clears every attribute the agent holds and then sets them again from configuration, so a
     * changed user or line shows up on later events. A failure while clearing is logged, and the
     * re-apply still runs.
     */
    public static void resetGlobalAttributes() {
        try {
            NewRelic.removeAllAttributes();
        } catch (Exception e) {
            Log.e("NewRelicHelpers.resetGlobalAttributes", "resetGlobalAttributes: " + e);
        }
        applyGlobalAttributes();
    }

    /**
     * Reads identity and device settings from configMgr and sets one agent attribute per value.
     * The build configuration is reported as 'release' on every call.
     */
    public static void applyGlobalAttributes() {
        AxLog.d("NewRelicHelpers.applyGlobalAttributes() BuildConfig.DEBUG:false");

        NewRelic.setAttribute(NR_ATTR_APP_BUILD_CONFIGURATION, "release");

        // The username feeds the plain attribute, its hash, the domain fallback and the user GUID.
        String username = configMgr.getStringValue(configMgr.RAConfigGroupCommon, configParams.RA_S_RAMP_USR_ID, "");

        // The plain username is attached only when the system is both an MT system and a
        // development system; the hash below is set in every case.
        if (configMgr.isMTSystem() && CloudLinkSystem.isDevelopmentSystem()) {
            NewRelic.setAttribute(NR_ATTR_USERNAME, username);
        }
        NewRelic.setAttribute(NR_ATTR_USERID_HASH, computeHash(username));

        String domain = configMgr.getStringValue(configMgr.RAConfigGroupCAS, configParams.RA_S_CAS_DEFAULT_DOMAIN);
        // When no default domain is configured, the part after the first '@' of the username is
        // used, so 'name@corp' gives 'corp'. When neither source gives a domain, the domain
        // attribute is not set at all.
        if (TextUtils.isEmpty(domain) && username.indexOf('@') > -1) {
            domain = username.substring(username.indexOf('@') + 1);
        }
        if (!TextUtils.isEmpty(domain)) {
            NewRelic.setAttribute(NR_ATTR_USERNAME_DOMAIN, domain);
        }

        String enterprisePhoneNumber = configMgr.getStringValue(configMgr.RAConfigGroupCallControl, configParams.RA_S_CC_LINE1_ENTERPRISENUMBER);
        NewRelic.setAttribute(NR_ATTR_ENTERPRISE_PHONE_NUMBER, enterprisePhoneNumber);

        String enterpriseExtension = configMgr.getStringValue(configMgr.RAConfigGroupCallControl, configParams.RA_S_CC_LINE1_NUMBER);
        NewRelic.setAttribute(NR_ATTR_ENTERPRISE_EXTENSION, enterpriseExtension);

        NewRelic.setAttribute(NR_ATTR_CELL_PHONE_NUMBER, configMgr.getStringValue(
                configMgr.RAConfigGroupCommon, configParams.RA_S_RAMP_DEV_CELLNUM));

        // The remote address is kept in a variable because it is also one of the user GUID inputs.
        String address = configMgr.getStringValue(configMgr.RAConfigGroupCommon, configParams.RA_S_RASERVER_REMOTE_ADDRESS);
        NewRelic.setAttribute(NR_ATTR_SMR_IP_ADDRESS, address);
        NewRelic.setAttribute(NR_ATTR_SMR_DEVICE_ID, configMgr.getStringValue(configMgr.RAConfigGroupCommon, configParams.RA_S_RAMP_DEV_ID));
        NewRelic.setAttribute(NR_ATTR_SMR_VERSION, configMgr.getStringValue(configMgr.RAConfigGroupCommon, configParams.RA_S_RAMP_CMN_IMGVERSION));
        // These two values are sent as the integers configMgr returns, not as text.
        NewRelic.setAttribute(NR_ATTR_IS_PRIMARY_DEVICE, configMgr.getIntValue(configMgr.RAConfigGroupCommon, configParams.RA_I_RAMP_DEV_PRIMARY));
        NewRelic.setAttribute(NR_ATTR_IS_COMMUNICATOR_CONTROLLED_DEVICE, configMgr.getIntValue(configMgr.RAConfigGroupCommon, configParams.RA_I_RAMP_DEV_COMM_ENABLED_DEVICE));
        // Cloud membership is sent as a long 1 or 0.
        NewRelic.setAttribute(NR_ATTR_IS_CLOUD_USER, configMgr.isMTSystem() ? 1L : 0L);

        // construct user id from cloudlink user id, enterprise number, enterprise extension and smr ip address.
        NewRelic.setAttribute(NR_ATTR_USER_GUID, createGloballyUniqueUserId(username, address, enterprisePhoneNumber, enterpriseExtension));
    }

    /**
     * Joins the String.hashCode() of each input as four 8-digit lowercase hex groups, using 0 for
     * a null input. %08x prints the int's two's complement bits, so negative hashes still take 8
     * digits; a hash of -1 prints as 'ffffffff'. For username 'a' (hash 97) and three null inputs,
     * the result is '00000061-00000000-00000000-00000000'. Equal inputs give equal ids across
     * runs, because the String.hashCode formula is fixed by the Java specification.
     */
    private static String createGloballyUniqueUserId(String username,
                                                     String rampIpAddress,
                                                     String enterPriseNumber,
                                                     String enterPriseExtension)
    {
        // Built from {CloudLink Username, SMR ip, Enterprise Number, Enterprise Extension}.
        int firstHexNumber = 0;
        if(username != null)
            firstHexNumber = username.hashCode();

        int secondHexNumber = 0;
        if(rampIpAddress != null)
            secondHexNumber = rampIpAddress.hashCode();

        int thirdHexNumber = 0;
        if(enterPriseNumber != null)
            thirdHexNumber = enterPriseNumber.hashCode();

        int fourthHexNumber = 0;
        if(enterPriseExtension != null)
            fourthHexNumber = enterPriseExtension.hashCode();

        return String.format("%08x-%08x-%08x-%08x", firstHexNumber, secondHexNumber, thirdHexNumber, fourthHexNumber);
    }

    /**
     * Lowercases before hashing so that names differing only in letter case give the same hash,
     * and lowercases the hex digest so the result has one fixed case.
     */
    private static String computeHash(String input) {
        return AxUtils.getSHA256(input.toLowerCase()).toLowerCase();
    }

    /**
     * Convert milliseconds to M:SS format, or HH:MM:SS when at least one hour;
     * returns an empty string for negative input.
     */
    public static String formatDuration(long ms) {
        // Negative input yields an empty string; recordPushEvent relies on this to treat -1 as no
        // measurement.
        if (ms < 0) {
            return "";
        }

        // GMT keeps the device's time zone offset out of the hour field.
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        // Rounds to the nearest whole second. 61499 ms becomes 61000 and prints '1:01', while
        // 61500 ms becomes 62000 and prints '1:02'.
        cal.setTimeInMillis((ms + 500) / 1000 * 1000);
        int hour, minute, second, millis;
        hour = cal.get(Calendar.HOUR_OF_DAY);
        minute = cal.get(Calendar.MINUTE);
        second = cal.get(Calendar.SECOND);
        millis = cal.get(Calendar.MILLISECOND);
        second = second + Math.round(millis / (float) 1000);

        // Minutes are not zero-padded in the short form, so 5000 ms gives '0:05', while 3725000 ms
        // gives '01:02:05'.
        if (hour > 0) {
            return String.format("%02d:%02d:%02d", hour, minute, second);
        } else {
            return String.format("%d:%02d", minute, second);
        }
    }

    /**
     * The four video recorders share the VideoCallEvents type and differ only in the UserActions
     * value.
     */
    public static void recordBackFromVideoScreen() {
        final Map<String, Object> attrs = new HashMap<String, Object>();
        attrs.put(NR_ATTR_CURRENT_SCREEN, VIDEO_SCREEN);
        attrs.put(NR_ATTR_USER_ACTIONS, "ClickBackButton");
        recordEvent(NR_EVENT_VIDEO_CALL, attrs);
    }

    public static void recordSwitchCameraInVideoScreen(boolean back) {
        final Map<String, Object> attrs = new HashMap<String, Object>();
        attrs.put(NR_ATTR_CURRENT_SCREEN, VIDEO_SCREEN);
        attrs.put(NR_ATTR_USER_ACTIONS, back ? "ClickSwitchToBackCamera" : "ClickSwitchToFrontCamera");
        recordEvent(NR_EVENT_VIDEO_CALL, attrs);
    }

    public static void recordClickOpenCameraFromVideoScreen(boolean turnCameraOn) {
        final Map<String, Object> attrs = new HashMap<String, Object>();
        attrs.put(NR_ATTR_CURRENT_SCREEN, VIDEO_SCREEN);
        attrs.put(NR_ATTR_USER_ACTIONS, turnCameraOn ? "ClickCameraPreviewOn" : "ClickCameraPreviewOff");
        recordEvent(NR_EVENT_VIDEO_CALL, attrs);
    }

    public static void recordClickEndButtonFromVideo() {
        final Map<String, Object> attrs = new HashMap<String, Object>();
        attrs.put(NR_ATTR_CURRENT_SCREEN, VIDEO_SCREEN);
        attrs.put(NR_ATTR_USER_ACTIONS, "ClickEndVideoCall");
        recordEvent(NR_EVENT_VIDEO_CALL, attrs);
    }

    /**
     * true reports an escalation to video and false a video drop.
     */
    public static void recordSwitchMediaTypes(boolean mediaVideo) {
        final Map<String, Object> attrs = new HashMap<String, Object>();
        attrs.put(NR_ATTR_MEDIA_TYPES, mediaVideo ? "EscalateToVideo" : "DropVideo");
        recordEvent(NR_EVENT_SWITCH_MEDIA_TYPES, attrs);
    }

    /**
     * The action text is passed through unchanged as UserActions, paired with the in-call screen.
     */
    public static void recordUserInteractionInAutioCall(String action) {
        final Map<String, Object> attrs = new HashMap<String, Object>();
        attrs.put(NR_ATTR_CURRENT_SCREEN, INCALL_SCREEN);
        attrs.put(NR_ATTR_USER_ACTIONS, action);
        recordEvent(NR_EVENT_AUDIO_CALL, attrs);
    }

    /**
     * Phone number and media are added only when non-empty, so an unknown mediaType, which
     * convertMediaType maps to an empty string, is omitted. The codec is reported only alongside a
     * non-empty duration and only when codecType is not -1. CallTypes is put in every case; a null
     * value is held by the HashMap but skipped if the event is stored.
     */
    public static void recordCallCommonEvents(String phoneNumber, int mediaType, String callType, String callDuration, int codecType) {
        final Map<String, Object> attrs = new HashMap<String, Object>();
        String media = convertMediaType(mediaType);

        if (!TextUtils.isEmpty(phoneNumber)) attrs.put(NR_ATTR_PHONE_NUMBER, phoneNumber);
        if (!TextUtils.isEmpty(media)) {
            attrs.put(NR_ATTR_MEDIA_TYPES, media);
        }
        if (!TextUtils.isEmpty(callDuration)) {
            attrs.put(NR_ATTR_CALL_DURATION, callDuration);
            if (codecType != -1) {
                attrs.put(NR_ATTR_CODEC_TYPE, CcApi.codecTypeToString(codecType));
            }
        }
        attrs.put(NR_ATTR_CALL_TYPES, callType);
        recordEvent("CallCommonEvents", attrs);
    }

    /**
     * viaESET true reports a consult transfer, false a blind transfer.
     */
    public static void recordTransferEvents(boolean viaESET, String phoneNumber) {
        final Map<String, Object> attrs = new HashMap<String, Object>();
        attrs.put(NR_ATTR_CURRENT_SCREEN, TRANSFER_SCREEN);
        if (!TextUtils.isEmpty(phoneNumber)) {
            attrs.put(NR_ATTR_PHONE_NUMBER, phoneNumber);
        }
        attrs.put(NR_ATTR_TRANSFER_TYPES, viaESET ? "ConsultTransfer" : "BlindTransfer");
        recordEvent(NR_EVENT_TRANSFER_CALLS, attrs);
    }
    /**
     * The mode, type, call type, result and reason entries are put on every call; only the phone
     * number is optional. Any network type other than 4 is reported as Wi-Fi.
     */
    public static void recordHandoverEvents(String phoneNumber, int commNetworkType, boolean handout, boolean manualMode, boolean isSuccess, String reason)
    {
        final Map<String, Object> attrs = new HashMap<String, Object>();
        if (!TextUtils.isEmpty(phoneNumber)) {
            attrs.put(NR_ATTR_PHONE_NUMBER, phoneNumber);
        }
        attrs.put(NR_ATTR_HANDOVER_MODES, manualMode ? "Manual" : "Auto");
        attrs.put(NR_ATTR_HANDOVER_TYPES, handout ? "Handout" : "Handin");
        // network type 4 is cellular data
        attrs.put(NR_ATTR_HANDOVER_CALL_TYPES, commNetworkType == 4 ? "CellData" : "Wi-Fi");
        attrs.put(NR_ATTR_HANDOVER_RESULT, isSuccess ? "Success" : "Fail");
        attrs.put(NR_ATTR_HANDOVER_REASON, reason);
        recordEvent(NR_EVENT_HANDOVER, attrs);
    }

    /**
     * Search text and results are optional. The search type is set on every call from
     * isEnterpriseContact.
     */
    public static void recordSearchDirectoryEvents(String textSearch, String results, boolean isEnterpriseContact) {
        final Map<String, Object> attrs = new HashMap<String, Object>();
        if (!TextUtils.isEmpty(textSearch)) attrs.put(NR_ATTR_SEARCH_TEXTS, textSearch);
        if (!TextUtils.isEmpty(results)) attrs.put(NR_ATTR_SEARCH_RESULTS, results);
        attrs.put(NR_ATTR_SEARCH_TYPES, isEnterpriseContact ? "Enterprise Contact" : "Local Contact");
        recordEvent(NR_EVENT_SEARCH, attrs);
    }

    /**
     * The four audio route recorders share AudioRouteEvents and take the screen name from the
     * caller as any string.
     */
    public static void recordClickMute(String currentScreen, boolean on) {
        final Map<String, Object> attrs = new HashMap<String, Object>();
        attrs.put(NR_ATTR_CURRENT_SCREEN, currentScreen);
        attrs.put(NR_ATTR_USER_ACTIONS, on ? "MuteOn" : "MuteOff");
        recordEvent(NR_EVENT_AUDIO_ROUTE, attrs);
    }

    public static void recordClickHandset(String currentScreen, boolean on) {
        final Map<String, Object> attrs = new HashMap<String, Object>();
        attrs.put(NR_ATTR_CURRENT_SCREEN, currentScreen);
        attrs.put(NR_ATTR_USER_ACTIONS, on ? "HandsetOn" : "HandsetOff");
        recordEvent(NR_EVENT_AUDIO_ROUTE, attrs);
    }

    public static void recordClickBluetooth(String currentScreen, boolean on) {
        final Map<String, Object> attrs = new HashMap<String, Object>();
        attrs.put(NR_ATTR_CURRENT_SCREEN, currentScreen);
        attrs.put(NR_ATTR_USER_ACTIONS, on ? "BluetoothOn" : "BluetoothOff");
        recordEvent(NR_EVENT_AUDIO_ROUTE, attrs);
    }

    public static void recordClickSpeaker(String currentScreen, boolean on) {
        final Map<String, Object> attrs = new HashMap<String, Object>();
        attrs.put(NR_ATTR_CURRENT_SCREEN, currentScreen);
        attrs.put(NR_ATTR_USER_ACTIONS, on ? "SpeakerOn" : "SpeakerOff");
        recordEvent(NR_EVENT_AUDIO_ROUTE, attrs);
    }

    /**
     * Takes ScreenManager screen ids and records only when both ids map to a known name. A
     * transition involving an id outside convertScreenTypeToString's cases is skipped without a
     * log.
     */
    public static void recordNavigateToScreen(int currentScreen, int nextScreen) {
        String currentScreenStr = convertScreenTypeToString(currentScreen);
        String nextScreenStr = convertScreenTypeToString(nextScreen);
        if (!TextUtils.isEmpty(currentScreenStr) && !TextUtils.isEmpty(nextScreenStr)) {
            final Map<String, Object> attrs = new HashMap<String, Object>();
            attrs.put(NR_ATTR_CURRENT_SCREEN, currentScreenStr);
            attrs.put(NR_ATTR_NEXT_SCREEN, nextScreenStr);
            recordEvent(NR_EVENT_NAVIGATE_SCREEN, attrs);
        }
    }

    /**
     * The four voicemail view recorders differ only in the action; the message id is included only
     * when non-null.
     */
    public static void recordPlayVoicemailFromVoicemailView(String messageID) {
        final Map<String, Object> attrs = new HashMap<String, Object>();
        attrs.put(NR_ATTR_CURRENT_SCREEN, PLAY_VOICEMAIL_VIEW);
        attrs.put(NR_ATTR_USER_ACTIONS, "PlayVoicemail");
        if (messageID != null) attrs.put(NR_ATTR_MESSAGE_ID, messageID);
        recordEvent(NR_EVENT_VOICEMAIL_ATTEMPT, attrs);
    }

    public static void recordDeleteVoicemailFromVoicemailView(String messageID) {
        final Map<String, Object> attrs = new HashMap<String, Object>();
        attrs.put(NR_ATTR_CURRENT_SCREEN, PLAY_VOICEMAIL_VIEW);
        attrs.put(NR_ATTR_USER_ACTIONS, "DeleteVoicemail");
        if (messageID != null) attrs.put(NR_ATTR_MESSAGE_ID, messageID);
        recordEvent(NR_EVENT_VOICEMAIL_ATTEMPT, attrs);
    }

    public static void recordPauseVoicemailFromVoicemailView(String messageID) {
        final Map<String, Object> attrs = new HashMap<String, Object>();
        attrs.put(NR_ATTR_CURRENT_SCREEN, PLAY_VOICEMAIL_VIEW);
        attrs.put(NR_ATTR_USER_ACTIONS, "PauseVoicemail");
        if (messageID != null) attrs.put(NR_ATTR_MESSAGE_ID, messageID);
        recordEvent(NR_EVENT_VOICEMAIL_ATTEMPT, attrs);
    }

    public static void recordReplayVoicemailFromVoicemailView(String messageID) {
        final Map<String, Object> attrs = new HashMap<String, Object>();
        attrs.put(NR_ATTR_CURRENT_SCREEN, PLAY_VOICEMAIL_VIEW);
        attrs.put(NR_ATTR_USER_ACTIONS, "ReplayVoicemail");
        if (messageID != null) attrs.put(NR_ATTR_MESSAGE_ID, messageID);
        recordEvent(NR_EVENT_VOICEMAIL_ATTEMPT, attrs);
    }

    /**
     * Records only the notification origin; there is no screen or action attribute.
     */
    public static void recordOpenVoicemailScreenFromVoicemailNotification() {
        final Map<String, Object> attrs = new HashMap<String, Object>();
        attrs.put(NR_ATTR_UI_ORIGIN, "voicemailNotification");
        recordEvent(NR_EVENT_OPEN_VOICEMAIL_ATTEMPT, attrs);
    }

    /**
     * The url is optional; connection and provisioning type are recorded on every call.
     */
    public static void recordSuccessfulProvisioning(String url, boolean remote, boolean reprovisioning) {
        final Map<String, Object> attrs = new HashMap<String, Object>();
        if (url != null) {
            attrs.put(NR_ATTR_URL, url);
        }
        attrs.put(NR_ATTR_CONNECTION_TYPE, remote ? "remote" : "local");
        attrs.put(NR_ATTR_PROVISIONING_TYPE, reprovisioning ? "reprovision" : "initial");
        recordEvent(NR_EVENT_PROVISION_SUCCEEDED, attrs);
    }

    /**
     * Call attempt from different screens
     */
    public static void recordCallAttemptFromTodayScreen(String url) {
        // Each CallAttempt recorder below records nothing when its url or phone number is null,
        // instead of sending an attempt without a destination. They differ in the uiOrigin value
        // and in whether a callRoute is added.
        final Map<String, Object> attrs = new HashMap<String, Object>();
        if (url != null) {
            attrs.put(NR_ATTR_UI_ORIGIN, "todayScreen");
            attrs.put(NR_ATTR_URL, url);
            recordEvent(NR_EVENT_CALL_ATTEMPT, attrs);
        }
    }

    public static void recordCallAttemptFromCalendarEventDetailScreen(String url) {
        final Map<String, Object> attrs = new HashMap<String, Object>();
        if (url != null) {
            attrs.put(NR_ATTR_UI_ORIGIN, "eventDetailScreen");
            attrs.put(NR_ATTR_URL, url);
            recordEvent(NR_EVENT_CALL_ATTEMPT, attrs);
        }
    }

    public static void recordCallAttemptFromMeetingsSearch(String url) {
        final Map<String, Object> attrs = new HashMap<String, Object>();
        if (url != null) {
            attrs.put(NR_ATTR_UI_ORIGIN, "meetingsSearch");
            attrs.put(NR_ATTR_URL, url);
            recordEvent(NR_EVENT_CALL_ATTEMPT, attrs);
        }
    }

    public static void recordCallAttemptFromMissedCallNotification(String url) {
        final Map<String, Object> attrs = new HashMap<String, Object>();
        if (url != null) {
            attrs.put(NR_ATTR_UI_ORIGIN, "missedCallNotification");
            attrs.put(NR_ATTR_URL, url);
            recordEvent(NR_EVENT_CALL_ATTEMPT, attrs);
        }
    }

    public static void recordCallAttemptFromRecentCallsScreen(String phoneNumber) {
        final Map<String, Object> attrs = new HashMap<String, Object>();
        if (phoneNumber != null) {
            attrs.put(NR_ATTR_UI_ORIGIN, "recentCallsScreen");
            attrs.put(NR_ATTR_PHONE_NUMBER, phoneNumber);
            recordEvent(NR_EVENT_CALL_ATTEMPT, attrs);
        }
    }

    public static void recordCallAttemptFromRecentCallDetailScreen(String phoneNumber) {
        final Map<String, Object> attrs = new HashMap<String, Object>();
        if (phoneNumber != null) {
            attrs.put(NR_ATTR_UI_ORIGIN, "recentCallDetailScreen");
            attrs.put(NR_ATTR_PHONE_NUMBER, phoneNumber);
            recordEvent(NR_EVENT_CALL_ATTEMPT, attrs);
        }
    }

    public static void recordCallAttemptFromContactListScreen(String phoneNumber) {
        final Map<String, Object> attrs = new HashMap<String, Object>();
        if (phoneNumber != null) {
            attrs.put(NR_ATTR_UI_ORIGIN, "contactListScreen");
            attrs.put(NR_ATTR_PHONE_NUMBER, phoneNumber);
            recordEvent(NR_EVENT_CALL_ATTEMPT, attrs);
        }
    }

    /**
     * Overload that adds the call route as the text from CcApi.callRoutingToText.
     */
    public static void recordCallAttemptFromContactListScreen(String phoneNumber, int callRouting) {
        final Map<String, Object> attrs = new HashMap<String, Object>();
        if (phoneNumber != null) {
            attrs.put(NR_ATTR_UI_ORIGIN, "contactListScreen");
            attrs.put(NR_ATTR_PHONE_NUMBER, phoneNumber);
            attrs.put(NR_ATTR_CALL_ROUTE, CcApi.callRoutingToText(callRouting));
            recordEvent(NR_EVENT_CALL_ATTEMPT, attrs);
        }
    }

    public static void recordCallAttemptFromDetailContactScreen(String phoneNumber) {
        final Map<String, Object> attrs = new HashMap<String, Object>();
        if (phoneNumber != null) {
            attrs.put(NR_ATTR_UI_ORIGIN, "contactDetailsScreen");
            attrs.put(NR_ATTR_PHONE_NUMBER, phoneNumber);
            recordEvent(NR_EVENT_CALL_ATTEMPT, attrs);
        }
    }

    public static void recordCallAttemptFromFavoritesListScreen(String phoneNumber) {
        final Map<String, Object> attrs = new HashMap<String, Object>();
        if (phoneNumber != null) {
            attrs.put(NR_ATTR_UI_ORIGIN, "favoritesListScreen");
            attrs.put(NR_ATTR_PHONE_NUMBER, phoneNumber);
            recordEvent(NR_EVENT_CALL_ATTEMPT, attrs);
        }
    }

    public static void recordCallAttemptFromFavoritesListScreen(String phoneNumber, int callRouting) {
        final Map<String, Object> attrs = new HashMap<String, Object>();
        if (phoneNumber != null) {
            attrs.put(NR_ATTR_UI_ORIGIN, "favoritesListScreen");
            attrs.put(NR_ATTR_PHONE_NUMBER, phoneNumber);
            attrs.put(NR_ATTR_CALL_ROUTE, CcApi.callRoutingToText(callRouting));
            recordEvent(NR_EVENT_CALL_ATTEMPT, attrs);
        }
    }

    public static void recordCallAttemptFromVoicemailScreen(String phoneNumber) {
        final Map<String, Object> attrs = new HashMap<String, Object>();
        if (phoneNumber != null) {
            attrs.put(NR_ATTR_UI_ORIGIN, "voicemailScreen");
            attrs.put(NR_ATTR_PHONE_NUMBER, phoneNumber);
            recordEvent(NR_EVENT_CALL_ATTEMPT, attrs);
        }
    }

    public static void recordCallAttemptFromConversationScreen(String phoneNumber) {
        final Map<String, Object> attrs = new HashMap<String, Object>();
        if (phoneNumber != null) {
            attrs.put(NR_ATTR_UI_ORIGIN, "conversationScreen");
            attrs.put(NR_ATTR_PHONE_NUMBER, phoneNumber);
            recordEvent(NR_EVENT_CALL_ATTEMPT, attrs);
        }
    }

    public static void recordCallAttemptFromUACSTAEvent(String phoneNumber) {
        final Map<String, Object> attrs = new HashMap<String, Object>();
        if (phoneNumber != null) {
            attrs.put(NR_ATTR_UI_ORIGIN, "csta");
            attrs.put(NR_ATTR_PHONE_NUMBER, phoneNumber);
            recordEvent(NR_EVENT_CALL_ATTEMPT, attrs);
        }
    }

    public static void recordCallAttemptFromReverseDialNotificationDialog(String phoneNumber, int callRouting) {
        final Map<String, Object> attrs = new HashMap<String, Object>();
        if (phoneNumber != null) {
            attrs.put(NR_ATTR_UI_ORIGIN, "reverseDialNotificationDialog");
            attrs.put(NR_ATTR_PHONE_NUMBER, phoneNumber);
            attrs.put(NR_ATTR_CALL_ROUTE, CcApi.callRoutingToText(callRouting));
            recordEvent(NR_EVENT_CALL_ATTEMPT, attrs);
        }
    }

    public static void recordCallAttemptFromDialer(String phoneNumber) {
        final Map<String, Object> attrs = new HashMap<String, Object>();
        if (phoneNumber != null) {
            attrs.put(NR_ATTR_UI_ORIGIN, "dialerScreen");
            attrs.put(NR_ATTR_PHONE_NUMBER, phoneNumber);
            recordEvent(NR_EVENT_CALL_ATTEMPT, attrs);
        }
    }

    public static void recordCallAttemptFromSupportScreen(String phoneNumber, int callRouting) {
        final Map<String, Object> attrs = new HashMap<String, Object>();
        if (phoneNumber != null) {
            attrs.put(NR_ATTR_UI_ORIGIN, "supportScreen");
            attrs.put(NR_ATTR_PHONE_NUMBER, phoneNumber);
            attrs.put(NR_ATTR_CALL_ROUTE, CcApi.callRoutingToText(callRouting));
            recordEvent(NR_EVENT_CALL_ATTEMPT, attrs);
        }
    }

    public static void recordCallAttemptFromCallUsingPopUp(String phoneNumber, int callRouting) {
        final Map<String, Object> attrs = new HashMap<String, Object>();
        if (phoneNumber != null) {
            attrs.put(NR_ATTR_UI_ORIGIN, "callUsingPopUp");
            attrs.put(NR_ATTR_PHONE_NUMBER, phoneNumber);
            attrs.put(NR_ATTR_CALL_ROUTE, CcApi.callRoutingToText(callRouting));
            recordEvent(NR_EVENT_CALL_ATTEMPT, attrs);
        }
    }

    public static void recordCallAttemptToEnterpriseVoicemail(String phoneNumber) {
        final Map<String, Object> attrs = new HashMap<String, Object>();
        if (phoneNumber != null) {
            attrs.put(NR_ATTR_UI_ORIGIN, "voiceMailButton");
            attrs.put(NR_ATTR_PHONE_NUMBER, phoneNumber);
            recordEvent(NR_EVENT_CALL_ATTEMPT, attrs);
        }
    }

    /**
     * The two generic attempt recorders carry no uiOrigin.
     */
    public static void recordCallAttempt(String phoneNumber) {
        final Map<String, Object> attrs = new HashMap<String, Object>();
        if (phoneNumber != null) {
            attrs.put(NR_ATTR_PHONE_NUMBER, phoneNumber);
            recordEvent(NR_EVENT_CALL_ATTEMPT, attrs);
        }
    }

    public static void recordCallAttempt(String phoneNumber, int callRouting) {
        final Map<String, Object> attrs = new HashMap<String, Object>();
        if (phoneNumber != null) {
            attrs.put(NR_ATTR_PHONE_NUMBER, phoneNumber);
            attrs.put(NR_ATTR_CALL_ROUTE, CcApi.callRoutingToText(callRouting));
            recordEvent(NR_EVENT_CALL_ATTEMPT, attrs);
        }

    }

    /**
     * The text is optional; the origin is set on every call.
     */
    public static void recordSendMessageAttemptFromNewConversationScreen(String text) {
        final Map<String, Object> attrs = new HashMap<String, Object>();
        attrs.put(NR_ATTR_UI_ORIGIN, "newConversationScreen");
        if (text != null) attrs.put(NR_ATTR_TEXT_VALUE, text);
        recordEvent(NR_EVENT_SEND_MESSAGE_ATTEMPT, attrs);
    }

    public static void recordSendMessageAttemptFromConversationScreen(String conversationId, String text) {
        final Map<String, Object> attrs = new HashMap<String, Object>();
        attrs.put(NR_ATTR_UI_ORIGIN, "conversationScreen");
        if (conversationId != null) attrs.put(NR_ATTR_CONVERSATION_ID, conversationId);
        if (text != null) attrs.put(NR_ATTR_TEXT_VALUE, text);
        recordEvent(NR_EVENT_SEND_MESSAGE_ATTEMPT, attrs);
    }

    /**
     * Both the readable state name and its number are sent, so an unmapped state still keeps its
     * value: state 7 gives textValue 'unknown' and numberValue '7'.
     */
    public static void recordSetCallHandlingModeAttemptFromAvailabilityStateScreen(int state) {
        final Map<String, Object> attrs = new HashMap<String, Object>();
        attrs.put(NR_ATTR_UI_ORIGIN, "availabilityStateScreen");
        attrs.put(NR_ATTR_TEXT_VALUE, availabilityStateAsText(state));
        attrs.put(NR_ATTR_NUMBER_VALUE, String.valueOf(state));
        recordEvent(NR_EVENT_SET_CHM_ATTEMPT, attrs);
    }

    /**
     * Sends both the mode name and its number; mode 0 gives textValue 'unknown' and numberValue
     * '0'.
     */
    public static void recordSetCallHandlingModeAttemptFromChmScreen(int callHandlingMode) {
        final Map<String, Object> attrs = new HashMap<String, Object>();
        attrs.put(NR_ATTR_UI_ORIGIN, "chmScreen");
        attrs.put(NR_ATTR_TEXT_VALUE, chmAsText(callHandlingMode));
        attrs.put(NR_ATTR_NUMBER_VALUE, String.valueOf(callHandlingMode));
        recordEvent(NR_EVENT_SET_CHM_ATTEMPT, attrs);
    }

    /**
     * Unlike the other recorders, this one stores numberValue as an Integer, not a String. Only 0
     * and 2 have names; any other value, such as 1, is recorded as 'unknown'. The destination
     * number is attached only in the external case and only when non-null.
     */
    public static void recordSetEaAttemptFromEaScreen(int ea, String phoneNumber) {
        final Map<String, Object> attrs = new HashMap<String, Object>();
        attrs.put(NR_ATTR_UI_ORIGIN, "eaScreen");
        attrs.put(NR_ATTR_NUMBER_VALUE, ea);
        switch (ea) {
            case 0:
                attrs.put(NR_ATTR_TEXT_VALUE, "primary");
                break;
            case 2:
                attrs.put(NR_ATTR_TEXT_VALUE, "external");
                if (phoneNumber != null) {
                    attrs.put(NR_ATTR_DESTINATION_PHONE_NUMBER, phoneNumber);
                }
                break;
            default:
                attrs.put(NR_ATTR_TEXT_VALUE, "unknown");
                break;
        }
        recordEvent(NR_EVENT_SET_EA_ATTEMPT, attrs);
    }

    /**
     * The flag is sent as the text 'true' or 'false'.
     */
    public static void recordSetUseNativeDialerfromSetupSettingsScreen(boolean state) {
        final Map<String, Object> attrs = new HashMap<String, Object>();
        attrs.put(NR_ATTR_UI_ORIGIN, "setupSettingsScreen");
        attrs.put(NR_ATTR_BOOLEAN_VALUE, String.valueOf(state));
        recordEvent(NR_EVENT_SET_USE_NATIVE_DIALER, attrs);
    }

    /**
     * The text is put even when null; a stored copy of the event would skip it.
     */
    public static void recordOpenSettingsFromGlobalSearchScreen(String text) {
        final Map<String, Object> attrs = new HashMap<String, Object>();
        attrs.put(NR_ATTR_UI_ORIGIN, "globalSearchScreen");
        attrs.put(NR_ATTR_TEXT_VALUE, text);
        recordEvent(NR_EVENT_OPEN_SETTINGS, attrs);
    }

    /**
     * Shares the SearchAttempt type with recordSearchDirectoryEvents but sets uiOrigin instead of
     * SearchTypes.
     */
    public static void recordSearchEnterpriseDirectoryAttempt(String text) {
        final Map<String, Object> attrs = new HashMap<String, Object>();
        attrs.put(NR_ATTR_UI_ORIGIN, "searchEnterpriseDirectoryButton");
        if (text != null) {
            attrs.put(NR_ATTR_TEXT_VALUE, text);
        }
        recordEvent(NR_EVENT_SEARCH, attrs);
    }

    /**
     * The three popup-shown recorders set uiOrigin, while the click recorders below set userEvent,
     * all under the AppRating type.
     */
    public static void recordShowRatingPromptForUser() {
        final Map<String, Object> attrs = new HashMap<String, Object>();
        attrs.put(NR_ATTR_UI_ORIGIN, "ratingPromptShown");
        recordEvent(NR_EVENT_APP_RATING, attrs);
    }

    public static void recordShowFeedbackPopupForUser() {
        final Map<String, Object> attrs = new HashMap<String, Object>();
        attrs.put(NR_ATTR_UI_ORIGIN, "feedbackPopupShown");
        recordEvent(NR_EVENT_APP_RATING, attrs);
    }

    public static void recordShowGoToPlayStorePopupForUser() {
        final Map<String, Object> attrs = new HashMap<String, Object>();
        attrs.put(NR_ATTR_UI_ORIGIN, "goToPlayStorePopupShown");
        recordEvent(NR_EVENT_APP_RATING, attrs);
    }


    /**
     * Each click recorder sends the attribute-name constant itself as the userEvent value.
     */
    public static void recordClickedCrossButtonFromRatingPrompt() {
        final Map<String, Object> attrs = new HashMap<String, Object>();
        attrs.put(NR_ATTR_USER_EVENT, NR_ATTR_CLICKED_CROSS);
        recordEvent(NR_EVENT_APP_RATING, attrs);
    }

    public static void recordUserClickedGreatButtonFromRatingPrompt() {
        final Map<String, Object> attrs = new HashMap<String, Object>();
        attrs.put(NR_ATTR_USER_EVENT, NR_ATTR_CLICKED_GREAT);
        recordEvent(NR_EVENT_APP_RATING, attrs);
    }

    public static void recordUserClickedNotGreatButtonFromRatingPrompt() {
        final Map<String, Object> attrs = new HashMap<String, Object>();
        attrs.put(NR_ATTR_USER_EVENT, NR_ATTR_CLICKED_NOT_GREAT);
        recordEvent(NR_EVENT_APP_RATING, attrs);
    }

    public static void recordUserClickedSendFeedbackButtonFromFeedbackPopup() {
        final Map<String, Object> attrs = new HashMap<String, Object>();
        attrs.put(NR_ATTR_USER_EVENT, NR_ATTR_CLICKED_SEND_FEEDBACK);
        recordEvent(NR_EVENT_APP_RATING, attrs);
    }

    public static void recordUserClickedGoToPlayStoreButtonFromPopup() {
        final Map<String, Object> attrs = new HashMap<String, Object>();
        attrs.put(NR_ATTR_USER_EVENT, NR_ATTR_CLICKED_GO_TO_PLAYSTORE);
        recordEvent(NR_EVENT_APP_RATING, attrs);
    }

    public static void recordUserClickedDismissButtonFromPopup() {
        final Map<String, Object> attrs = new HashMap<String, Object>();
        attrs.put(NR_ATTR_USER_EVENT, NR_ATTR_CLICKED_DISMISS);
        recordEvent(NR_EVENT_APP_RATING, attrs);
    }

    /**
     * Sends both the mapped action name and the raw number; unmapped actions such as 5 are sent as
     * 'unrecognized'.
     */
    public static void recordCstaAttempt(int action) {
        final Map<String, Object> attrs = new HashMap<String, Object>();
        attrs.put(NR_ATTR_TEXT_VALUE, cstaActionString(action));
        attrs.put(NR_ATTR_NUMBER_VALUE, String.valueOf(action));
        recordEvent(NR_EVENT_CSTA_ATTEMPT, attrs);
    }

    /**
     * The duration goes through formatDuration, so a negative value is sent as an empty string.
     */
    public static void recordRegisterDuration(long msToRegister) {
        final Map<String, Object> attrs = new HashMap<String, Object>();
        attrs.put(NR_ATTR_REGISTER_DURATION, formatDuration(msToRegister));
        recordEvent(NR_EVENT_REGISTER_DURATION, attrs);
    }

    /**
     * A duration of -1 or less marks a missing measurement and leaves that attribute out, while 0
     * is still reported, as '0:00'. The log line formats both durations too and shows an empty
     * string for missing ones.
     */
    public static void recordPushEvent(final String timeWhenReceivedPush, final long msToRegister, long msToCall, boolean requireAuthentication) {
        AxLog.d(String.format("recordPushEvent timeWhenReceivedPush=%s msToRegister=%s msToCall=%s requireAuthentication=%b",
                timeWhenReceivedPush,
                formatDuration(msToRegister),
                formatDuration(msToCall),
                requireAuthentication));
        final Map<String, Object> attrs = new HashMap<String, Object>();
        if (!TextUtils.isEmpty(timeWhenReceivedPush)) {
            attrs.put(NR_ATTR_TIME_WHEN_RECEIVED_PUSH, timeWhenReceivedPush);
        }
        if (msToRegister > -1) {
            attrs.put(NR_ATTR_DURATION_TO_REGISTER, formatDuration(msToRegister));
        }
        if (msToCall > -1) {
            attrs.put(NR_ATTR_DURATION_TO_SIP_CALL, formatDuration(msToCall));
        }
        // requireAuthentication goes out as '1' or '0'.
        attrs.put(NR_ATTR_REQUIRE_AUTHENTICATION, requireAuthentication ? "1" : "0");
        recordEvent(NR_EVENT_PUSH, attrs);
    }

    /**
     * The yes/no and update/not-now choices reuse attribute-name constants as userEvent values.
     */
    public static void recordVoiceOverCellDataDialogEvent(boolean clickedYes) {
        final Map<String, Object> attrs = new HashMap<String, Object>();
        attrs.put(NR_ATTR_USER_EVENT, clickedYes ? NR_ATTR_CLICKED_YES : NR_ATTR_CLICKED_NO);
        recordEvent(NR_EVENT_VOICE_OVER_CELL_DATA_DIALOG, attrs);
    }

    public static void recordAppUpdateDialogEvent(boolean clickedYes) {
        final Map<String, Object> attrs = new HashMap<String, Object>();
        attrs.put(NR_ATTR_USER_EVENT, clickedYes ? NR_ATTR_CLICKED_UPDATE : NR_ATTR_CLICKED_NOT_NOW);
        recordEvent(NR_EVENT_APP_UPDATE_DIALOG, attrs);
    }

    /**
     * Maps call handling mode numbers to names. Any number not listed, including 0 and negatives,
     * gives 'unknown'.
     */
    private static String chmAsText(final int chm) {
        switch (chm) {
            case 1:
                return "standard";
            case 4:
                return "extendedAbsence";
            case 3:
                return "outOfOffice";
            case 2:
                return "inAMeeting";
            case 5:
                return "custom";
            default:
                return "unknown";
        }
    }

    /**
     * Maps availability numbers to names. Any number not listed, including 0 and anything above 6,
     * gives 'unknown'.
     */
    private static String availabilityStateAsText(final int availability) {
        switch (availability) {
            case 1:
                return "available";
            case 3:
                return "outOfOffice";
            case 4:
                return "vacation";
            case 2:
                return "inAMeeting";
            case 6:
                return "doNotDisturb";
            case 5:
                return "custom";
            default:
                return "unknown";
        }
    }

    /**
     * 5, negatives and anything above 7 have no case and give 'unrecognized'.
     */
    private static String cstaActionString(int action) {
        switch (action) {
            case 0:
                return "makeCall";
            case 1:
                return "answerCall";
            case 2:
                return "holdCall";
            case 3:
                return "unHoldCall";
            case 4:
                return "singleStepTransferCall";
            case 7:
                return "muteCall";
            case 6:
                return "conferenceCall";
            default:
                return "unrecognized";

        }
    }

    /**
     * Returns an empty string for values outside 0 to 3, which recordCallCommonEvents treats as no
     * media attribute.
     */
    public static String convertMediaType(int mediaType) {
        String strMediaType = "";
        switch (mediaType) {
            case 0:
                strMediaType = "CallMediaNone";
                break;
            case 1:
                strMediaType = "CallMediaAudioOnly";
                break;
            case 2:
                strMediaType = "CallMediaVideoOnly";
                break;
            case 3:
                strMediaType = "CallMediaVideoAudio";
                break;
            default:
                break;
        }

        return strMediaType;
    }

    /**
     * The switch cases require ScreenManager's ids to be distinct compile-time constants. Ids
     * without a case return an empty string, which recordNavigateToScreen uses to skip the event.
     */
    public static String convertScreenTypeToString(int screenType) {
        String strScreentType = "";
        switch (screenType) {
            case ScreenManager.DASHBOARD_SCREEN:
                strScreentType = DASHBOARD_SCREEN;
                break;
            case ScreenManager.RECENT_SCREEN:
                strScreentType = RECENT_SCREEN;
                break;
            case ScreenManager.PEOPLE_SCREEN:
                strScreentType = CONTACTS_SCREEN;
                break;
            case ScreenManager.EVENTS_SCREEN:
                strScreentType = EVENTS_SCREEN;
                break;
            case ScreenManager.MESSAGES_SCREEN:
                strScreentType = MESSAGES_SCREEN;
                break;
            case ScreenManager.IN_CALL_SCREEN:
                strScreentType = INCALL_SCREEN;
                break;
            case ScreenManager.KEYPAD_SCREEN:
                strScreentType = KEYPAD_SCREEN;
                break;
            case ScreenManager.TRANSFER_SCREEN:
                strScreentType = TRANSFER_SCREEN;
                break;
            default:
                break;
        }
        return strScreentType;
    }
}
