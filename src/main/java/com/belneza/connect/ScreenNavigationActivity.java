/*
 * Routes a starting intent to one of the app's screens. onCreate reads an action code, an optional
 * sub-action and a session database id from the Bundle extra under DATA, then dispatches on the
 * action. Each screen request builds a bundle with a force_show_screen value and stores it in the
 * RADialerUIEngine singleton when one exists. RADialer is then always started, and this activity
 * finishes one second later. For in-call and video requests, a sub-action can also answer or end
 * the active call.
 */
package com.belneza.connect;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import com.belneza.connect.jni.ax.AxLog;
import com.belneza.connect.manager.ScreenManager;

public class ScreenNavigationActivity extends RADActivity {

    /**
     * Key of the Bundle extra in the starting intent that holds all the keys below; onCreate reads
     * nothing else from the intent.
     */
    public static final String DATA = "data";
    public static final String NAVIGATE_TO_SCREEN = "Navigate To Screen";
    public static final String DO_SUB_ACTION = "Do sub action";
    public static final String PARTICIPANT_NAME = "participant_name";
    public static final String SESSION_UI_ID = "session_ui_id";
    public static final String SESSION_DB_ID = "session_db_id";

    public static final String IM_MESSAGE = "im_message";

    /**
     * Action codes read from the NAVIGATE_TO_SCREEN entry; NAVIGATE_str maps each to its constant
     * name for logging.
     */
    public static final int NAVIGATE_NOT = 0;
    public static final int NAVIGATE_TO_CHAT_SCREEN = 1;
    public static final int NAVIGATE_TO_IN_CALL_SCREEN = 2;
    public static final int NAVIGATE_TO_MESSAGES_SCREEN = 3;
    public static final int NAVIGATE_TO_VIDEO_SCREEN = 4;

    /**
     * Sub-action codes from DO_SUB_ACTION. ANSWER_AUDIO is acted on only with the in-call action,
     * ANSWER_VIDEO only with the video action, and END_CALL with either.
     */
    public static final int SUB_ACTION_ANSWER_AUDIO_CALL = 6;
    public static final int SUB_ACTION_ANSWER_VIDEO_CALL = 7;
    public static final int SUB_ACTION_END_CALL = 8;

    /**
     * Holds the last instance to run onCreate; onDestroy sets it back to null.
     */
    private static ScreenNavigationActivity mInstance = null;

    private long mSessionDBID;

    public static ScreenNavigationActivity getActiveInstance() {
        return mInstance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        CrashHandler.Install();
        super.onCreate(savedInstanceState);

        mInstance = this;

        Intent i = getIntent();
        Bundle data = i.getBundleExtra(DATA);
        // Missing keys default to -1, which fails both the action >= 0 test and the subAction > 0
        // test, so an intent without them does nothing.
        int action = data.getInt(NAVIGATE_TO_SCREEN, -1);
        int subAction = data.getInt(DO_SUB_ACTION, -1);
        mSessionDBID = data.getLong(SESSION_DB_ID, -1);

        // Only non-negative action values are handled; any other value leaves the activity open and
        // does nothing.
        if (action >= 0) {

            switch (action) {
                case NAVIGATE_NOT:
                    AxLog.i("ScreenNavigationActivity.onCreate(): Activating the app. navigateToScreen=%s(%d)\n",
                            NAVIGATE_str(action), action);
                    activateApp();
                    break;

                case NAVIGATE_TO_CHAT_SCREEN:
                    AxLog.i("ScreenNavigationActivity.onCreate(): Navigate to chat screen. mSessionDBID=%d navigateToScreen=%s(%d)\n",
                            mSessionDBID, NAVIGATE_str(action), action);
                                    
                    // On device models matching this pattern, when RADialer has no instance and
                    // the screen display is off, the chat screen is opened 250 ms later on a
                    // Handler bound to this thread instead of at once.
                    if (Build.MODEL.matches("XT10(85|9[2-7])") && RADialer.getInstance() == null && !RADialer.isScreenDisplayOn()) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                openChatScreen();
                            }
                        }, 250);
                    } else
                        openChatScreen();
                    break;

                case NAVIGATE_TO_IN_CALL_SCREEN:
                    AxLog.i("ScreenNavigationActivity.onCreate(): Navigate to in-call screen. navigateToScreen=%s(%d). subAction=%d\n",
                            NAVIGATE_str(action), action, subAction);
                    // The screen request is made before the sub-action, so answer or endCall runs
                    // right after RADialer has been asked to start, without waiting for it.
                    openInCallScreen();

                    // The sub-action runs only when the engine, its UI state and an active call
                    // all exist; otherwise only the screen is opened. For example, subAction 7
                    // matches no case here and does nothing.
                    if (subAction > 0 &&
                            RADialerUIEngine.getInstance() != null &&
                            RADialerUIEngine.getInstance().getUIState() != null &&
                            RADialerUIEngine.getInstance().getUIState().getActiveCall() != null) {
                        switch (subAction) {
                            case SUB_ACTION_ANSWER_AUDIO_CALL:
                                RADialerUIEngine.getInstance().answer(1);
                                break;

                            case SUB_ACTION_END_CALL:
                                RADialerUIEngine.getInstance().endCall();
                                // Finishes at once instead of waiting for the finish that
                                // activateApp posted; that posted call still runs later.
                                this.finish();
                                break;
                        }
                    }
                    break;

                case NAVIGATE_TO_MESSAGES_SCREEN:
                    AxLog.i("ScreenNavigationActivity.onCreate(): Navigate to Messages screen. navigateToScreen=%s(%d)\n",
                            NAVIGATE_str(action), action);
                    openMessagesScreen();
                    break;

                case NAVIGATE_TO_VIDEO_SCREEN:
                    AxLog.i("ScreenNavigationActivity.onCreate(): Navigate to video screen. navigateToScreen=%s(%d). subAction=%d\n",
                            NAVIGATE_str(action), action, subAction);
                    openVideoScreen();

                    if (subAction > 0 &&
                            RADialerUIEngine.getInstance() != null &&
                            RADialerUIEngine.getInstance().getUIState() != null &&
                            RADialerUIEngine.getInstance().getUIState().getActiveCall() != null) {
                        switch (subAction) {
                            case SUB_ACTION_ANSWER_VIDEO_CALL:
                                RADialerUIEngine.getInstance().answer(3);
                                break;

                            case SUB_ACTION_END_CALL:
                                RADialerUIEngine.getInstance().endCall();
                                this.finish();
                                break;
                        }
                    }
                    break;

                // Reached for action values 5 and above; only a warning is logged, and the
                // activity stays open.
                default:
                    AxLog.w("ScreenNavigationActivity.onCreate(): Failed to navigate. Unexpected value. navigateToScreen=%s(%d)\n",
                            NAVIGATE_str(action), action);
            }
        }
    }

    /**
     * Starts RADialer and posts finish() 1000 ms later on a Handler bound to this thread, so this
     * activity ends whether or not RADialer was already running.
     */
    private void activateApp() {
        Intent launchNewIntent = new Intent(this, RADialer.class);
        startActivity(launchNewIntent);

        // Even if the main dialer is being brought to foreground, let it finish
        // this activity.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                finish();
            }
        }, 1000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mInstance = null;
    }

    private void openChatScreen() {
        Bundle extras = new Bundle();
        extras.putInt("force_show_screen", ScreenManager.CHAT_SCREEN);
        // Only the chat request carries the session id, which is -1 when the intent had none.
        extras.putLong(SESSION_DB_ID, mSessionDBID);
        startOpenScreenActivity(extras);
    }

    /**
     * Every screen request ends here. The bundle is stored in the UI engine when one exists, and
     * RADialer is started in both cases, so a missing engine only loses the target screen.
     */
    private void startOpenScreenActivity(Bundle extras) {
        if (!setForceOpenScreenBundle(extras)) {
            AxLog.w("ScreenNaviationActivity.startOpenScreenActivity(): UI engine not accessible, cannot navigate to screen. Bringing app to foreground instead.\n");
        }           
        activateApp();
    }

    private boolean setForceOpenScreenBundle(Bundle data) {
        RADialerUIEngine uiEngine = RADialerUIEngine.getInstance();

        if (uiEngine != null) {
            uiEngine.setForceOpenScreenBundle(data);
            return true;
        }
        else {
            return false;
        }
    }

    private void openInCallScreen() {
        Bundle extras = new Bundle();
        extras.putInt("force_show_screen", ScreenManager.IN_CALL_SCREEN);     
        startOpenScreenActivity(extras);
    }

    private void openVideoScreen() {
        Bundle extras = new Bundle();
        extras.putInt("force_show_screen", ScreenManager.VIDEO_CALL_SCREEN);
        startOpenScreenActivity(extras);
    }

    private void openMessagesScreen() {
        Bundle extras = new Bundle();
        extras.putInt("force_show_screen", ScreenManager.MESSAGES_SCREEN);
        startOpenScreenActivity(extras);
    }

    /**
     * Returns the constant name for a known action code, otherwise "(unrecognized)". For example,
     * 2 gives NAVIGATE_TO_IN_CALL_SCREEN and -1 gives "(unrecognized)". onCreate uses it only in
     * log lines.
     */
    public static String NAVIGATE_str(int number) {
        String identifier = "(unrecognized)";
        switch (number) {
            case NAVIGATE_NOT:
                identifier = "NAVIGATE_NOT";
                break;

            case NAVIGATE_TO_CHAT_SCREEN:
                identifier = "NAVIGATE_TO_CHAT_SCREEN";
                break;

            case NAVIGATE_TO_IN_CALL_SCREEN:
                identifier = "NAVIGATE_TO_IN_CALL_SCREEN";
                break;

            case NAVIGATE_TO_MESSAGES_SCREEN:
                identifier = "NAVIGATE_TO_MESSAGES_SCREEN";
                break;

            case NAVIGATE_TO_VIDEO_SCREEN:
                identifier = "NAVIGATE_TO_VIDEO_SCREEN";
                break;
        }
        return identifier;
    }
}
