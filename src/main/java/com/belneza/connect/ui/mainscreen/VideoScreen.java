/*
 * Runs the full-screen in-call video view. It shows remote video in an LmiDeviceManagerView, a
 * local preview in a ThumbnailView, and hold, end, DTMF, mute, camera and audio-route controls.
 * The video manager reports changes as messages on message_handler (dismiss, camera state, GUI
 * state), and updateCameraState and updateGuiCallState turn these into view visibility. Call-state
 * events from the UI engine pause, stop or end video when another call appears or the video call
 * disconnects. onCreate takes a wake lock and registers as a UI observer. onResume attaches the
 * handler, sensors and call timer only when the video call exists and video is active, and onPause
 * and onDestroy undo this unless the root view is tagged as no longer used.
 */
package com.belneza.connect.ui.mainscreen;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belneza.connect.CallControlUIState;
import com.belneza.connect.CallTime;
import com.belneza.connect.ConnectionObject;
import com.belneza.connect.DTMFTwelveKeyDialer;
import com.belneza.connect.DTMFTwelveKeyDialerView;
import com.belneza.connect.R;
import com.belneza.connect.RADialer;
import com.belneza.connect.RADialerUIEngine;
import com.belneza.connect.RADialerUIListener;
import com.belneza.connect.RegisterService;
import com.belneza.connect.VideoManager;
import com.belneza.connect.jni.ax.AxLog;
import com.belneza.connect.jni.ax.AxUtils;
import com.belneza.connect.jni.callcontrol.CcApi;
import com.belneza.connect.jni.configmgr.configMgr;
import com.belneza.connect.jni.configmgr.configParams;
import com.belneza.connect.manager.ScreenManager;
import com.belneza.connect.ui.KeypadButton;
import com.belneza.connect.ui.ThumbnailView;
import com.belneza.connect.ui.adapter.OverlayOptionsAdapter;
import com.belneza.connect.ui.slidingmenu.framework.RADialerMainScreenAbstract;
import com.belneza.connect.util.NewRelicHelpers;
import com.vidyo.LmiDeviceManager.LmiDeviceManagerView;
import com.vidyo.LmiDeviceManager.LmiVideoCapturer;
import com.vidyo.LmiDeviceManager.LmiVideoCapturerDeviceInfo;
import com.vidyo.LmiDeviceManager.LmiVideoCapturerManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.webrtc.voiceengine.AudioDeviceAndroid;

/**
 * Acts as the click listener for every button, the render, touch and click callback of the remote
 * video view, the audio route list listener, a UI engine observer, a sensor listener and the
 * receiver of call-time ticks.
 */
public class VideoScreen extends RADialerMainScreenAbstract implements View.OnClickListener, LmiDeviceManagerView.Callback,
        AdapterView.OnItemClickListener, RADialerUIListener, SensorEventListener, CallTime.OnTickListener {

    /**
     * Message.what codes handled by message_handler, which onResume passes to the video manager
     * through SetHandler.
     */
    public static final int DISMISS_SCREEN = 0;
    public static final int CAMERA_STATE_MSG = 1;
    public static final int GUI_STATE_MSG = 2;
    private static final String TAG = "VideoScreen";
    /**
     * setScreenNoLongerUse puts this tag on mRootView. onPause and onDestroy test it with ==, so
     * only this same constant instance matches, not an equal string.
     */
    private static final String NO_LONGER_USE_TAG = "NoLongerUse";

    /**
     * Maps camera state codes to display strings. A code that is not in the map is shown as its
     * plain number, so state 7 shows "7".
     */
    private static final HashMap<Integer, Integer> mCameraStateMap = new HashMap<Integer, Integer>();

    /**
     * Shortest gap wanted between stopping the camera in the background and starting it again.
     * startCameraWhenComingFromBackground adds the remaining part of this gap to its start delay.
     */
    private static int FORGROUND_WAIT_FOR_START_CAMERA_INTERVAL = 2000; // milliseconds

    // camera states: 0 = stopped, 1 = starting, 2 = started
    static {
        mCameraStateMap.put(0, R.string.video_camera_state_stopped);
        mCameraStateMap.put(1, R.string.video_camera_state_starting);
        mCameraStateMap.put(2, R.string.video_camera_state_started);
    }

    /**
     * Shared call-control UI state from the engine. onCreate marks its active call as a video
     * call, and the mute and call-count checks read it.
     */
    private CallControlUIState m_uiState;

    // context & config class
    private RADialerUIEngine mRaUIEngine;
    /**
     * Assigned near the end of onCreate, after message_handler is built. The handler only
     * dereferences it when a message is handled, and messages start arriving after SetHandler in
     * onResume.
     */
    private VideoManager mVideoManager;
    /**
     * Obtained in onResume only when the video call is found, and cancelled in onPause. It stays
     * null if no successful resume has happened yet.
     */
    private CallTime mCallTime;

    /**
     * Surface that renders remote video. Its render, resize, touch and click callbacks come back
     * to this class, and onViewResume and updateCameraState re-add it to mRemoteLayout.
     */
    private LmiDeviceManagerView mLmiView;
    private LmiVideoCapturerManager mVcManager;
    /**
     * Starts as an empty array, so it is non-null even before onCreate reads the device list.
     */
    private LmiVideoCapturerDeviceInfo[] mCameras = new LmiVideoCapturerDeviceInfo[0];

    // views
    private RelativeLayout mAudioRoutingLayout;
    private ListView mAudioRoutingListView;
    /**
     * Container that always holds the single mLmiView child. It is cleared and refilled whenever
     * the remote view is re-attached.
     */
    private FrameLayout mRemoteLayout;
    private FrameLayout mInCallVideoTopLayout;
    /**
     * Bottom control bar. Its visibility is the state that displayInCallButtonsLayout toggles and
     * that the good-quality network indicator copies.
     */
    private FrameLayout mInCallVideoBottomLayout;
    private LinearLayout mDTMFLayout;
    private DTMFTwelveKeyDialerView mDialerView;
    /**
     * Dialer logic bound to this fragment and to the always-visible dialer view. endVideoCall
     * clears its digits.
     */
    private DTMFTwelveKeyDialer mDialer;
    /**
     * Local camera preview. Its visibility follows the thumbnail config flag in onResume and the
     * camera state in updateCameraState.
     */
    private ThumbnailView mThumbnailView;
    private TextView mVideoCallState;
    private TextView mCameraState;
    private ProgressBar mVideoProgress;
    private View mBackView;
    private Button mEndVideoBtn;
    private Button mHoldCallBtn;
    private Button mEndCallBtn;
    private Button mToggleCameraBtn;
    private Button mDTMFBtn;
    private Button mHideDTMFBtn;
    private Button mAudioBtn;
    private Button mMuteAudioBtn;
    private Button mDisplayThumbnailBtn;

    /**
     * Updated once per call-time tick while the call is connected, and emptied in onPause.
     */
    private TextView mElapseTime;

    // device sensor manager
    private SensorManager mSensorManager;

    // keeps the screen on during the video call
    private PowerManager.WakeLock wl = null;

    // for managing audio route
    private boolean m_speaker = false;
    /**
     * m_speaker and m_bluetooth mirror the last audio-route events. audioRouteEventReceived keeps
     * at most one of them true, and they drive the route icon and the checks in onItemClick.
     */
    private boolean m_bluetooth = false;

    /**
     * Created on the thread that runs onCreate, so video manager messages are handled on that
     * looper.
     */
    private Handler message_handler;

    /**
     * The auto-hide message is pending only while the control bars are shown: showing them posts
     * it and hiding them removes it. When it fires after 5000 ms, the toggle therefore hides the
     * bars.
     */
    private final int HIDE_INCALL_BUTTON_WHAT = 1;
    private final int HIDE_INCALL_BUTTON_INTERVAL = 5 * 1000;
    private Handler mHideIncallButtonsHandler;

    // use in network staus
    private View mNetworkLayout;
    private View mNetworkImg;
    private TextView mNetworkTypeStr;
    private TextView mNetworkStr;
    /**
     * Last network quality code. 0 and 1 count as good and 2 and 3 as weak, and a missing status
     * object is treated as 1.
     */
    private int mNetState;

    /**
     * Set when DISMISS_SCREEN is handled so onDestroy does not drop video a second time. Each
     * onResume clears it again.
     */
    private boolean mIsReceivedDismissScreen = false;

    /**
     * After this call, onPause skips all its teardown and onDestroy doesn't drop the video; the
     * UI observer is still removed and the wake lock released at destroy. Call it only once
     * mRootView has been created.
     */
    public void setScreenNoLongerUse() {
        // The tag persists on the view, so every later onPause and onDestroy sees it. Nothing in
        // this class removes it.
        mRootView.setTag(NO_LONGER_USE_TAG);
    }

    /**
     * Creates the fragment and stores the screen id through packInitParams before the framework
     * calls onCreate.
     */
    public static VideoScreen newInstance(int screen) {
        VideoScreen fragment = new VideoScreen();
        fragment.packInitParams(screen);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AxLog.d(TAG + " onCreate Begin");
        super.onCreate(savedInstanceState);

        // All later engine calls use this instance. getActiveCall must return a call here, or the
        // next statement fails.
        mRaUIEngine = RegisterService.getService().getUIEngine();
        m_uiState = mRaUIEngine.getUIState();
        m_uiState.getActiveCall().isVideoCall = true;
        WindowManager wmgr = mContext.getWindowManager();
        DisplayMetrics metrics = new DisplayMetrics();
        wmgr.getDefaultDisplay().getMetrics(metrics);

        PowerManager pm = (PowerManager) mContext
                .getSystemService(Context.POWER_SERVICE);
        // The wake lock is acquired without a timeout and released only in onDestroy, so it stays
        // held across every pause and resume in between.
        wl = pm.newWakeLock(10, "Video");
        wl.acquire();

        mSensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);

        // Passing this as the callback routes the view's render, resize, touch and click events to
        // the LmiDeviceManagerView.Callback methods below.
        mLmiView = new LmiDeviceManagerView(mContext, this, true);
        mVcManager = LmiVideoCapturerManager.getInstance();
        // Reads the capture devices once at creation. Devices that appear later are not picked up
        // here.
        mCameras = mVcManager.getDevices();

        message_handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // Teardown runs in this order: stop observing engine events, pause the
                    // capturer, reset the thumbnail size flag, and detach the handler so no
                    // further video messages reach this screen.
                    case DISMISS_SCREEN:
                        AxLog.d(TAG + " DISMISS_SCREEN");
                        mIsReceivedDismissScreen = true;
                        mManuallyChangeCamera = -1;
                        mRaUIEngine.removeRADialerUIObserver(VideoScreen.this);
                        onLmiViewPause();
                        mThumbnailView.setInitThumnbnailSize(false);
                        mVideoManager.SetHandler(null);
                        mRaUIEngine.removeRADialerUIObserver(VideoScreen.this);
                        ScreenManager.getInstance().dismisVideoScreen();
                        // Dismissal through ScreenManager always happens, but the screen navigates
                        // back only when it is the page currently in front.
                        if (mContext.getCurrentPage() instanceof VideoScreen) {
                            AxLog.d(TAG + " DISMISS_SCREEN page is active");
                            backToPreviousScreen();
                        }
                        break;
                    case CAMERA_STATE_MSG:
                        AxLog.d(TAG + " CAMERA_STATE_MSG:" + msg.arg1);
                        // The text is set from the map when the code is known. updateCameraState
                        // then changes visibility for the same code.
                        if (mCameraStateMap.containsKey(msg.arg1)) {
                            mCameraState.setText(mCameraStateMap.get(msg.arg1));
                        } else {
                            mCameraState.setText(String.valueOf(msg.arg1));
                        }
                        updateCameraState(msg.arg1);
                        break;
                    case GUI_STATE_MSG:
                        // The video manager supplies the state text. updateGuiCallState then
                        // decides whether the status line and remote view are visible.
                        String str = mVideoManager.getAppClientGuiStateString(msg.arg1);
                        AxLog.d(TAG + " GUI_STATE_MSG:" + str);
                        mVideoCallState.setText(str);
                        updateGuiCallState(msg.arg1);
                        break;
                }
            }
        };
        mVideoManager = RegisterService.getService().getVideoManager();
        // Closes other dialogs before this screen starts observing engine events.
        RADialer.dismissDialogs();
        mRaUIEngine.addRADialerUIObserver(this);

        boolean isDeviceBluetoothAvailable = AudioDeviceAndroid.isBluetoothAvailable();
        boolean isConnected = AudioDeviceAndroid.isBluetoothConnected();
        // Speaker output is turned on unless a Bluetooth device is both available and connected.
        // If only one of the two is true, the speaker is still selected.
        if (!isDeviceBluetoothAvailable || !isConnected) {
            mRaUIEngine.setSpeakerPhone(true);
        }
        AxLog.d(TAG + " onCreate End");
    }

    @Override
    public void loadHeader() {
        AxLog.d(TAG + " loadHeader Begin");
        super.createHeader(-1);
    }

    @Override
    public void refreshActionBarContent() {
        // The header stays hidden because the video view uses the whole screen.
        mHeaderLayout.setVisibility(View.GONE);
    }

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AxLog.d(TAG + " onCreateContentView Begin");
        // Hidden before inflation too, so the header is gone before the content exists.
        mHeaderLayout.setVisibility(View.GONE);
        // mRootView is the field that setScreenNoLongerUse tags and that onPause and onDestroy
        // check.
        mRootView = inflater.inflate(R.layout.video_screen_status, container, false);

        mRemoteLayout = (FrameLayout) mRootView.findViewById(R.id.remote_layout);
        mAudioRoutingLayout = (RelativeLayout) mRootView.findViewById(R.id.audio_routing_layout);
        mAudioRoutingListView = (ListView) mRootView.findViewById(R.id.audio_routing_listview);
        mInCallVideoTopLayout = (FrameLayout) mRootView.findViewById(R.id.incall_video_top_layout);
        mInCallVideoBottomLayout = (FrameLayout) mRootView.findViewById(R.id.incall_video_bottom_layout);
        mDTMFLayout = (LinearLayout) mRootView.findViewById(R.id.dtmf_layout);
        mThumbnailView = (ThumbnailView) mRootView.findViewById(R.id.lmiSurface);
        mThumbnailView.setVideoScreen(this); // Init
        mVideoCallState = (TextView) mRootView.findViewById(R.id.videoCallStatus);
        mCameraState = (TextView) mRootView.findViewById(R.id.cameraState);
        mVideoProgress = (ProgressBar) mRootView.findViewById(R.id.videoProgressBar);
        // Taps on the bottom bar only restart the auto-hide timer, as handled in onClick.
        mInCallVideoBottomLayout.setOnClickListener(this);
        mDialerView = (DTMFTwelveKeyDialerView) mRootView.findViewById(R.id.non_drawer_dtmf_dialer);
        mDialer = new DTMFTwelveKeyDialer(this, mDialerView);
        // The dialer view stays visible inside mDTMFLayout, and the dtmf and hide buttons control
        // that layout instead.
        mDialerView.setVisibility(View.VISIBLE);

        mBackView = mRootView.findViewById(R.id.img_back);
        mNetworkLayout = mRootView.findViewById(R.id.network_status_layout);
        mNetworkImg = mRootView.findViewById(R.id.networkStatusImg);
        mNetworkTypeStr = (TextView) mRootView.findViewById(R.id.network_quality_type);
        mNetworkStr = (TextView) mRootView.findViewById(R.id.networkStatusStr);
        mElapseTime = (TextView) mRootView.findViewById(R.id.call_time);
        mEndVideoBtn = (Button) mRootView.findViewById(R.id.end_video_btn);
        mEndVideoBtn.setOnClickListener(this);
        mHoldCallBtn = (Button) mRootView.findViewById(R.id.hold_call_btn);
        mHoldCallBtn.setOnClickListener(this);
        mDTMFBtn = (Button) mRootView.findViewById(R.id.dtmf_btn);
        mDTMFBtn.setOnClickListener(this);
        mHideDTMFBtn = (Button) mRootView.findViewById(R.id.hide_dtmf_btn);
        mHideDTMFBtn.setOnClickListener(this);
        mEndCallBtn = (Button) mRootView.findViewById(R.id.end_call_btn);
        mEndCallBtn.setOnClickListener(this);

        mToggleCameraBtn = (Button) mRootView.findViewById(R.id.toggle_camera_btn);
        mToggleCameraBtn.setOnClickListener(this);

        mAudioBtn = (Button) mRootView.findViewById(R.id.audio_routing_btn);
        mAudioBtn.setOnClickListener(this);
        mMuteAudioBtn = (Button) mRootView.findViewById(R.id.audio_mute_btn);
        mMuteAudioBtn.setOnClickListener(this);
        mDisplayThumbnailBtn = (Button) mRootView.findViewById(R.id.display_thumbnail_btn);
        mDisplayThumbnailBtn.setOnClickListener(this);

        mRootView.setVisibility(View.VISIBLE);
        mVideoCallState.setVisibility(View.VISIBLE);

        mCameraState.setVisibility(View.VISIBLE);
        mVideoProgress.setVisibility(View.VISIBLE);

        // The remote view stays hidden until the GUI state reaches 4 or the camera reports state
        // 2.
        mLmiView.setVisibility(View.GONE);

        mBackView.setOnClickListener(this);
        mRemoteLayout.setOnClickListener(this);
        // Hidden with INVISIBLE rather than GONE, so its space in the layout is kept.
        mRootView.findViewById(R.id.dtmf_close).setVisibility(View.INVISIBLE);

        KeypadButton keypad_one = (KeypadButton) mRootView.findViewById(R.id.one);
        KeypadButton keypad_two = (KeypadButton) mRootView.findViewById(R.id.two);
        KeypadButton keypad_three = (KeypadButton) mRootView.findViewById(R.id.three);
        KeypadButton keypad_four = (KeypadButton) mRootView.findViewById(R.id.four);
        KeypadButton keypad_five = (KeypadButton) mRootView.findViewById(R.id.five);
        KeypadButton keypad_six = (KeypadButton) mRootView.findViewById(R.id.six);
        KeypadButton keypad_seven = (KeypadButton) mRootView.findViewById(R.id.seven);
        KeypadButton keypad_eight = (KeypadButton) mRootView.findViewById(R.id.eight);
        KeypadButton keypad_nine = (KeypadButton) mRootView.findViewById(R.id.nine);
        KeypadButton keypad_star = (KeypadButton) mRootView.findViewById(R.id.star);
        KeypadButton keypad_zero = (KeypadButton) mRootView.findViewById(R.id.zero);
        KeypadButton keypad_pound = (KeypadButton) mRootView.findViewById(R.id.pound);
        // Each key gets its DTMF character. The second argument is left null for every key.
        keypad_one.setStringData("1", null); // Init
        keypad_two.setStringData("2", null); // Init
        keypad_three.setStringData("3", null);
        keypad_four.setStringData("4", null);
        keypad_five.setStringData("5", null);
        keypad_six.setStringData("6", null);
        keypad_seven.setStringData("7", null);
        keypad_eight.setStringData("8", null);
        keypad_nine.setStringData("9", null);
        keypad_star.setStringData("*", null);
        keypad_zero.setStringData("0", null);
        keypad_pound.setStringData("#", null);

        // The order of this list fixes the positions that onItemClick handles: 1 speaker, 2
        // Bluetooth and 3 handset. Position 0 is the title row and only closes the picker.
        ArrayList<String> list = new ArrayList<String>();
        list.add(mContext.getResources().getString(R.string.audio_options));
        list.add(mContext.getResources().getString(R.string.phone_speaker));
        list.add(mContext.getResources().getString(R.string.bluetooth));
        list.add(mContext.getResources().getString(R.string.phone));
        OverlayOptionsAdapter adapter = new OverlayOptionsAdapter(list);
        mAudioRoutingListView.setAdapter(adapter);
        mAudioRoutingListView.setOnItemClickListener(this);

        // Built here rather than in onCreate, so the auto-hide timer exists once the views it
        // toggles exist.
        mHideIncallButtonsHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == HIDE_INCALL_BUTTON_WHAT) {
                    displayInCallButtonsLayout();
                }
            }
        };

        return mRootView;
    }

    @Override
    public void onResume() {
        AxLog.d(TAG + " onResume()");
        super.onResume();
        // Clearing the flag means an onDestroy after this resume drops video again unless another
        // dismiss arrives.
        mIsReceivedDismissScreen = false;
        int id = mVideoManager.getVideoCallId();
        CcApi.callStateObject videoCallStateObject = m_uiState.getCallByCallId(id);
        // Setup runs only when the video call id maps to a call in the UI state and video is
        // active. Otherwise, if this screen is in front, it navigates back.
        if (videoCallStateObject != null && mVideoManager.getVideoActive()) {
            AxLog.d(TAG + " onResume setVideoClientType:" + videoCallStateObject.videoClient +
                    " camera=" + mVideoManager.getCameraState() + " guicallstate=" + mVideoManager.getGuiState());
            mVideoManager.setVideoScreenShowing(true);
            // From here, camera, GUI-state and dismiss messages reach message_handler.
            mVideoManager.SetHandler(message_handler);
            Sensor accelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            Sensor magfield = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
            // Both sensors are registered at the normal rate. onPause and endVideoCall unregister
            // the listener.
            mSensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
            mSensorManager.registerListener(this, magfield, SensorManager.SENSOR_DELAY_NORMAL);
            // Start measuring call time
            mCallTime = CallTime.getInstance("VideoScreen", this);
            // Seeds the timer with the video call's state so ticks report that call's duration.
            mCallTime.updateCallState(videoCallStateObject);

            // A non-zero config value shows the thumbnail and zero hides it.
            int videoScreenEnabled = (int) configMgr.getIntValue(configMgr.RAConfigGroupCommManager, configParams.RA_I_COMM_VIDEO_THUMBNAIL_ENABLED);

            mThumbnailView.validatePositionMode();

            if (videoScreenEnabled != 0) {
                mThumbnailView.setVisibility(View.VISIBLE);
            } else {
                mThumbnailView.setVisibility(View.GONE);
            }
            updateMuteAudioState();
            CcApi.NetworkStatusMsgObj networkStatusObj = mRaUIEngine.getNetworkStatusObj();
            // Shows the engine's last network status. A null status object is handled as good
            // quality inside updateNetworkStatus.
            updateNetworkStatus(networkStatusObj);
            int guistate = mVideoManager.getGuiState();
            mVideoCallState.setText(mVideoManager.getAppClientGuiStateString(guistate));
            int cameraState = mVideoManager.getCameraState();
            // Same lookup as CAMERA_STATE_MSG: known codes show their string and unknown codes
            // show the number.
            if (mCameraStateMap.containsKey(cameraState)) {
                mCameraState.setText(mCameraStateMap.get(cameraState));
            } else {
                mCameraState.setText(String.valueOf(cameraState));
            }

            // gui states: 4 = connected, 0 = not available
            if (guistate == 4) {
                mVideoProgress.setVisibility(View.GONE);
                mLmiView.setVisibility(View.VISIBLE);
                mCameraState.setVisibility(View.GONE);
                mVideoCallState.setVisibility(View.GONE);
            } else if (guistate == 0) {
                mVideoCallState.setVisibility(View.GONE);
            }

            // Replays the current camera and GUI states through the same handlers the messages
            // use, so the views match the manager's state without waiting for a new message.
            updateCameraState(cameraState);
            updateGuiCallState(guistate);

            if (guistate == 4) { // render the remote view
                mLmiView.setVisibility(View.VISIBLE);

                //start preview when remote view exist
                mThumbnailView.onVisible(true);
            }

            // A stopped camera is restarted only when mIsPauseWhenAppInBackground is set. That
            // flag starts true, so the first resume with a stopped camera also starts it.
            if (cameraState == 0) {
                startCameraWhenComingFromBackground();
            }

            // Posted 500 ms later on a Handler bound to the current looper. The sizing and z-order
            // work in initRemoteAndThumnbnail runs after this resume returns.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    initRemoteAndThumnbnail();
                }
            }, 500);

            // Replays the engine's current route and state so the route flags and icon match it on
            // resume.
            audioRouteEventReceived(mRaUIEngine.GetCallAudioRoute(), mRaUIEngine.GetCallAudioRouteState());

            // video is only kept while there is a single call
            int numOfCalls = RADialerUIEngine.getInstance().getUIState().getNumCalls();
            // With two or more calls, video is ended right after setup and the audio call is left
            // to the engine.
            if (numOfCalls > 1) {
                AxLog.d(TAG + " onResume number of call is over 1, don't allow to init Video \n");
                endVideoOnly();
            }
        } else if (mContext.getCurrentPage() instanceof VideoScreen) {
            // just go back if the call id cannot be found in the active video screen
            Log.d(TAG, "VideoScreen backToPreviousScreen because can't find active call for this");
            backToPreviousScreen();
        }
    }

    @Override
    public void onPause() {
        AxLog.d(TAG + " onPause()");
        super.onPause();
        // A tagged screen skips all teardown below, but super.onPause has already run.
        if (mRootView.getTag() != null && mRootView.getTag() == NO_LONGER_USE_TAG) {
            return;
        }
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(this);
        }
        if (mCallTime != null) {
            mCallTime.cancelTimer();
        }
        mElapseTime.setText("");
        // INVISIBLE keeps the remote view's layout space while it is hidden.
        mLmiView.setVisibility(View.INVISIBLE);
        mThumbnailView.onVisible(false);
        mVideoManager.setVideoScreenShowing(false);
        mAudioRoutingLayout.setVisibility(View.GONE);
        // This must run before stopCamera is computed, because it updates mIsAppSentToBackground
        // from the engine.
        onLmiViewPause();

        // The camera is stopped only when the app went to the background and the camera is not
        // already stopped. The timestamp and flag let the next onResume restart it after the wait
        // in startCameraWhenComingFromBackground.
        boolean stopCamera = mIsAppSentToBackground && mVideoManager.getCameraState() != 0;
        if (stopCamera) {
            mTimeWhenBackgroundStopCamera = getCurrentTimeInMillis();

            mVideoManager.stopCamera(mVideoManager.getVideoCallId());

            mIsPauseWhenAppInBackground = true;
        }
    }

    @Override
    public void onDestroy() {
        AxLog.d(TAG + " onDestroy mIsReveivedDismissScreen:" + mIsReceivedDismissScreen);
        // Video is dropped only when the screen is not tagged and no dismiss message was handled.
        // Removing the observer and releasing the wake lock happen in every case.
        if (!(mRootView.getTag() != null && mRootView.getTag() == NO_LONGER_USE_TAG)) {
            if (!mIsReceivedDismissScreen) {
                RegisterService.getService().getUIEngine().dropVideo(mVideoManager.getVideoCallId());
            }
        }
        mRaUIEngine.removeRADialerUIObserver(this);

        if (wl != null) {
            wl.release();
        }
        super.onDestroy();
    }

    /**
     * clear dtmf digits, unregister device sensor and end the video call
     */
    private void endVideoCall() {
        // Unlike endVideoOnly, this does not call dropVideo. The disconnect path in
        // callStateObjectReceived uses it on its own.
        mDialer.clearDigits();
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(this);
        }
        if (mVideoManager != null) {
            // we need to end video
            mVideoManager.endCall();
        }
    }


    /**
     * Written by onLmiViewPause and read by onPause to decide whether to stop the camera.
     */
    private boolean mIsAppSentToBackground = false;

    private void onLmiViewPause() {
        AxLog.d(TAG + " onLmiViewPause()");
        LmiVideoCapturer.onActivityPause();

        // The engine decides whether the app has gone to the background. Each pause of the
        // capturer refreshes this answer.
        mIsAppSentToBackground = mRaUIEngine.isApplicationSentToBackground(mContext);
    }

    private void onLmiViewResume() {
        AxLog.d(TAG + " onLmiViewResume()");
        // Resumes the capturer and then the manager's video API. updateCameraState calls this when
        // the camera reports state 2.
        LmiVideoCapturer.onActivityResume();
        mVideoManager.vidyoApiResume();
    }

    /**
     * attach the remote view and resume the thumbnail preview
     */
    private void onViewResume() {
        Log.d(TAG, "VideoScreen onViewResume()");

        boolean display = (mThumbnailView.getDisplayMode() == 0);
        // displayRemoteView sizes the remote container as a centred square before the view is
        // re-attached.
        displayRemoteView(display);

        int videoScreenEnabled = (int) configMgr.getIntValue(configMgr.RAConfigGroupCommManager, configParams.RA_I_COMM_VIDEO_THUMBNAIL_ENABLED);

        // Only the order differs by platform version. From Android O the remote view is
        // re-attached before the thumbnail resumes, and on older versions after it.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // in android 8, this must be called where the tree view is modify.
            mRemoteLayout.removeAllViews();
            mRemoteLayout.addView(mLmiView);
            if (videoScreenEnabled != 0) {
                mThumbnailView.onResume();
            }
        } else {
            if (videoScreenEnabled != 0) {
                mThumbnailView.onResume();
            }

            mRemoteLayout.removeAllViews();
            mRemoteLayout.addView(mLmiView);
        }
    }

    /**
     * toggle the incall video top and bottom layouts between shown and hidden
     */
    private void displayInCallButtonsLayout() {

        // Flips the bars: visible becomes gone and anything else becomes visible.
        int visibility = mInCallVideoBottomLayout.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE;

        // The thumbnail's bottom margin is 88 dp while the bars are shown, so it sits above the
        // bottom bar, and 16 dp otherwise. At density 2.0, 88 dp becomes 176 px.
        int bottomMarginInDip = 16;
        if (visibility == View.VISIBLE) {
            // Showing the bars starts the 5-second auto-hide timer, and hiding them cancels any
            // pending hide.
            resetAutoHideButtonsWaitingTime();
            bottomMarginInDip = 88;
        } else {
            removeAutoHideButtonsMsg();
        }

        //change marginBottom dynamically
        int marginBottom = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, bottomMarginInDip, mContext.getResources().getDisplayMetrics()));
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mThumbnailView.getLayoutParams();
        lp.bottomMargin = marginBottom;
        mThumbnailView.setLayoutParams(lp);


        mInCallVideoTopLayout.setVisibility(visibility);
        mInCallVideoBottomLayout.setVisibility(visibility);
        // network states 0 and 1 count as good quality
        if ((visibility == View.GONE) && (mNetState == 1
                || mNetState == 0)) {
            // The network indicator hides with the bars only when quality is good. Weak quality
            // keeps it visible.
            mNetworkLayout.setVisibility(visibility);
        } else {
            mNetworkLayout.setVisibility(View.VISIBLE);
        }
    }


    /**
     * The flag is not used in sizing. Each side is mDeviceScreenHeight plus twice
     * mNotificationBarHeight, so a height of 1920 px and a bar of 72 px give a 2064 px square
     * centred in the parent.
     */
    public void displayRemoteView(boolean display) {

        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mRemoteLayout.getLayoutParams();
        layoutParams.width = layoutParams.height
                = mDeviceScreenHeight + (2 * mNotificationBarHeight);
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
        mRemoteLayout.setLayoutParams(layoutParams);
    }

    /**
     * Implements of RADialerUIListener interface
     */
    @Override
    public void callStateObjectReceived(CcApi.callStateObject callState) {
        AxUtils.axLog(8, 1, String.format(
                "VideoScreen.eventReceived(): state='%s'(%d)", CcApi.stateToText(callState.state, false), callState.state));
        // The first three cases act only when there is more than one call, the event is for a
        // different call than the video call, and video is active.
        switch (callState.state) {
            case CcApi.CallStateDialling:
                // Another call dialling pauses the camera through onVideoActivePause, which
                // remembers to restart it.
                if (m_uiState.getNumCalls() > 1 && callState.callId != mVideoManager.getVideoCallId() && mVideoManager.getVideoActive()) {
                    onVideoActivePause();
                }
                break;
            case CcApi.CallStateOffering:
                if (m_uiState.getNumCalls() > 1 && callState.callId != mVideoManager.getVideoCallId() && mVideoManager.getVideoActive()) {
                    onVideoActivePause();
                }
                break;
            case CcApi.CallStateConnected: // active
                // Another call becoming connected ends video completely instead of pausing it.
                if (m_uiState.getNumCalls() > 1 && callState.callId != mVideoManager.getVideoCallId() && mVideoManager.getVideoActive()) {
                    endVideoOnly();
                }
                break;
            case CcApi.CallStateDisconnected: // released
                // The video call's own disconnect pauses the capturer and then ends video,
                // provided video is still active.
                if (mVideoManager != null && callState.callId == mVideoManager.getVideoCallId() && mVideoManager.getVideoActive()) {
                    onLmiViewPause();
                    endVideoCall();
                }
                break;
        }
    }

    @Override
    public void audioRouteEventReceived(int audioRoute, int audioState) {
        Log.d(TAG, "audioRouteEventReceived: route=" + audioRoute + " state=" + audioState);

        // audio state 1 means the route is active
        if (audioRoute == 4) { // bluetooth
            // Bluetooth follows the state, and Bluetooth going active clears the speaker flag. An
            // event (4, 0) clears Bluetooth and leaves the speaker flag as it was.
            m_bluetooth = (audioState == 1);
            if (m_bluetooth) {
                m_speaker = false;
            }
        } else if (audioRoute == 1) { // speaker
            // An event (1, 1) sets the speaker flag, clears Bluetooth, and updateAudioRouteIcon
            // then shows the speaker-on icon.
            m_speaker = (audioState == 1);
            if (m_speaker) {
                m_bluetooth = false;
            }
        } else if (audioRoute == 2) {
            // Route 2 or 3 becoming active clears both flags. An inactive event for either changes
            // nothing.
            if (audioState == 1) {
                m_speaker = false;
                m_bluetooth = false;
            }
        } else if (audioRoute == 3) {
            if (audioState == 1) {
                m_speaker = false;
                m_bluetooth = false;
            }
        } else {
            Log.d(TAG, "unknown audio route event");
        }

        updateAudioRouteIcon();
    }

    /**
     * update audio route icon show correctly
     */
    private void updateAudioRouteIcon() {

        // The speaker icon is checked before Bluetooth. The route handler keeps at most one flag
        // true, so the order only matters if the flags are changed elsewhere.
        if (m_speaker) {
            mAudioBtn.setBackgroundResource(R.drawable.icon_video_speaker_on);
        } else if (m_bluetooth) {
            mAudioBtn.setBackgroundResource(R.drawable.icon_bluetooth_active);
        } else {
            mAudioBtn.setBackgroundResource(R.drawable.icon_video_speaker);
        }
    }


    private void openMainView(int screen) {
        AxLog.d(TAG + " openMainView:" + screen);
        // Opens the given screen id through the hosting activity.
        mContext.openScreen(screen);
    }

    /**
     * -1 means no manual action. START is set when the user starts the camera, and STOP when the
     * user stops it or for one second after a camera switch.
     */
    private int mManuallyChangeCamera = -1;
    private final int MANUALLY_CHANGE_CAMERA_START = 0;
    private final int MANUALLY_CHANGE_CAMERA_STOP = 1;

    private void updateCameraState(int arg1) {
        // While STOP is set, any non-zero camera state causes another stopCamera call and returns
        // before any view changes. A state of 1 arriving after the user stopped the camera is
        // stopped again.
        if (mManuallyChangeCamera == MANUALLY_CHANGE_CAMERA_STOP &&
                arg1 != 0) {
            mVideoManager.stopCamera(mVideoManager.getVideoCallId());
            return;
        }

        // State 1 (starting) shows the progress bar and status text and sets the preview icon to
        // the not-started form.
        if (arg1 == 1) {
            mVideoProgress.setVisibility(View.VISIBLE);
            mCameraState.setVisibility(View.VISIBLE);
            mToggleCameraBtn.setVisibility(View.VISIBLE);
            mThumbnailView.setStartStopCameraViewStateIcon(false);
        } else if (arg1 == 2) {

            // State 2 (started) re-attaches the remote view, hides progress and status, enables
            // the camera switch, and resumes the capturer and video API.
            onViewResume();
            mVideoProgress.setVisibility(View.GONE);
            mCameraState.setVisibility(View.GONE);
            mLmiView.setVisibility(View.VISIBLE);
            mToggleCameraBtn.setVisibility(View.VISIBLE);
            mToggleCameraBtn.setEnabled(true);

            mThumbnailView.setStartStopCameraViewStateIcon(true);
            onLmiViewResume();
        } else {
            // State 0 and any unknown code hide the status and the camera-switch button.
            mCameraState.setVisibility(View.GONE);
            mToggleCameraBtn.setVisibility(View.GONE);

            mThumbnailView.setStartStopCameraViewStateIcon(false);

            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N_MR1) {
                // refresh the preview and re-attach the remote view
                mThumbnailView.refreshLmiView();
                mRemoteLayout.removeAllViews();
                mRemoteLayout.addView(mLmiView);
            }
        }

        // The pause icon is driven by the raw state code.
        mThumbnailView.displayPauseCameraIcon(arg1);

        // With the camera stopped, the thumbnail is hidden unless the user stopped it manually. In
        // that case it stays visible.
        if (arg1 == 0 && mManuallyChangeCamera != MANUALLY_CHANGE_CAMERA_STOP) {
            mThumbnailView.setVisibility(View.INVISIBLE);
        } else {
            mThumbnailView.setVisibility(View.VISIBLE);
        }
    }

    private void updateGuiCallState(int arg1) {
        // 4 means connected: remote video and the preview start, and both status texts are hidden.
        if (arg1 == 4) {
            mVideoProgress.setVisibility(View.GONE);
            mLmiView.setVisibility(View.VISIBLE);

            mThumbnailView.onVisible(true);
            mCameraState.setVisibility(View.GONE);
            mVideoCallState.setVisibility(View.GONE);
        } else if (arg1 == 0) {
            // 0 hides the status text, and any other state shows it.
            mVideoCallState.setVisibility(View.GONE);
        } else {
            mVideoCallState.setVisibility(View.VISIBLE);
        }
    }

    // Implements LmiDeviceManagerView.Callback
    @Override
    public void LmiDeviceManagerViewRender() {
        // Render, resize and release requests from the remote view go straight to the video
        // manager.
        mVideoManager.renderRemote();
    }

    // Implements LmiDeviceManagerView.Callback
    @Override
    public void LmiDeviceManagerViewResize(int width, int height) {
        // the remote view is square, so the height is used for both sides
        mVideoManager.resize(height, height, 0);
    }

    // Implements LmiDeviceManagerView.Callback
    @Override
    public void LmiDeviceManagerViewRenderRelease() {
        // Releases rendering for index 0, the same index passed to resize.
        mVideoManager.renderRelease(0);
    }

    /**
     * The previous touch event, kept so a follow-up event can be checked against it.
     */
    private int lastid;
    private int lasttype;
    private int lastx;
    private int lasty = -1;

    // Implements LmiDeviceManagerView.Callback
    @Override
    public void LmiDeviceManagerViewTouchEvent(int id, int type, int x, int y) {
        // workaround vidyo touch issue
        if (id == lastid && lasttype == 0 && type == 2) {
            Log.d(TAG, "fixtouch");
            mVideoManager.touchEvent(id, 1, lastx, lasty);
            mVideoManager.touchEvent(id, 0, lastx, lasty);
        }

        mVideoManager.touchEvent(id, type, x, y);

        // Stores this event so the next call can compare against it.
        lastid = id;
        lasttype = type;
        lastx = x;
        lasty = y;
    }

    // Implements LmiDeviceManagerView.Callback
    @Override
    public void LmiDeviceManagerViewOnCLick() {
        // A tap on the remote video toggles the control bars, like a tap on mRemoteLayout.
        displayInCallButtonsLayout();
    }

    /**
     * get actionbar height to set video remote view layout
     */
    public int getActionBarHeight() {
        // The action bar root's layout height is multiplied by the display density. A height of 56
        // at density 3.0 returns 168.
        DisplayMetrics dm = new DisplayMetrics();
        mContext.getWindowManager().getDefaultDisplay().getMetrics(dm);
        return (int) (mActionBar.getRootView().getLayoutParams().height * dm.density);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    private void initRemoteAndThumnbnail() {

        // Sizing runs once per size-init state. After DISMISS_SCREEN resets that state, the next
        // call sizes again and re-attaches the remote view if the camera is already started.
        if (!mThumbnailView.isThumbnailSizeInit()) {
            Log.d(TAG, "VideoScreen initRemoteAndThumnbnail()");
            mThumbnailView.initThumnbnailSize();
            if (mVideoManager.getCameraState() == 2) {
                onViewResume();
            }

            // This toggles the bars, so bars that are hidden become visible and start their
            // auto-hide timer.
            displayInCallButtonsLayout();
        }

        // Views are raised in this order, so each one ends above the ones before it and the
        // thumbnail ends on top.
        mCameraState.bringToFront();
        mVideoProgress.bringToFront();
        mInCallVideoTopLayout.bringToFront();
        mInCallVideoBottomLayout.bringToFront();
        mNetworkLayout.bringToFront();
        mThumbnailView.bringToFront();
    }

    /**
     * Starts true so the first resume can start a stopped camera. onPause sets it again after a
     * background stop, and the restart path clears it.
     */
    private boolean mIsPauseWhenAppInBackground = true;
    /**
     * Zero until the first background stop, so the elapsed time is large and only the base 500 ms
     * delay applies.
     */
    private long mTimeWhenBackgroundStopCamera = 0;

    private long getCurrentTimeInMillis() {
        // Wall-clock milliseconds. The gap is measured in the same clock in both onPause and
        // onResume.
        return Calendar.getInstance().getTimeInMillis();
    }

    private void startCameraWhenComingFromBackground() {
        if (mIsPauseWhenAppInBackground) {
            AxUtils.axLog(8, 1,
                    "VideoScreen.startCameraWhenComingFromBackground()\n");

            // Example: 800 ms since the stop gives 500 + (2000 − 800) = 1700 ms of delay. A gap of
            // 2000 ms or more leaves the delay at 500 ms.
            long timeElapseFromBackground = getCurrentTimeInMillis() - mTimeWhenBackgroundStopCamera;

            int delayStartCameraMills = 500;
            if (timeElapseFromBackground < FORGROUND_WAIT_FOR_START_CAMERA_INTERVAL) {
                delayStartCameraMills = (int) (delayStartCameraMills + (FORGROUND_WAIT_FOR_START_CAMERA_INTERVAL - timeElapseFromBackground));
            }

            // The start is posted on a Handler for the current looper and reads the video call id
            // when it runs, not when it is scheduled.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    AxUtils.axLog(8, 1,
                            "VideoScreen.startCameraWhenComingFromBackground() postDelayed run\n");
                    mVideoManager.startCamera(mVideoManager.getVideoCallId());
                }
            }, delayStartCameraMills);

            // Cleared as soon as the start is scheduled, so later resumes do not schedule another
            // start until onPause sets the flag again.
            mIsPauseWhenAppInBackground = false;
        }
    }

    public void updateNetworkStatus(CcApi.NetworkStatusMsgObj networkObj) {
        // Returns early when the network views are not inflated yet, so the method can be called
        // before onCreateContentView.
        if (mNetworkImg == null) {
            return;
        }
        // Without a current connection object the indicator assumes Wi-Fi.
        boolean bWifi = true;
        ConnectionObject connObj = RegisterService.getService().getUIEngine().getCurrentConnectionObject();
        if (connObj != null) {
            bWifi = connObj.bWifi;
        }

        if (networkObj != null) {
            mNetState = networkObj.networkState;
        } else {
            mNetState = 1; // good quality
            AxUtils.axLog(8, 1, "VideoScreen" +
                    ".updateNetworkStatus(): networkObj is NULL, get default state is GUI_NETWORK_QUALITY_GOOD\n");
        }
        AxUtils.axLog(8, 1, "VideoScreen" +
                ".updateNetworkStatus(): networkState:" + mNetState + "\n");

        // network states 2 and 3 count as weak quality
        if (mNetState == 2 || mNetState == 3) {
            if (bWifi) {//Wifi quality weak
                mNetworkImg.setBackgroundResource(R.drawable.icon_wifi_red);
                mNetworkTypeStr.setText(R.string.wifi_quality);
            } else { //CellData quality weak
                mNetworkImg.setBackgroundResource(R.drawable.network2_red);
                mNetworkTypeStr.setText(R.string.cell_data_quality);
            }
            mNetworkStr.setText(R.string.weak);
            mNetworkStr.setTextColor(mContext.getResources().getColor(R.color.red));
            mNetworkLayout.setVisibility(View.VISIBLE);
        } else {
            if (bWifi) {//Wifi quality good
                mNetworkImg.setBackgroundResource(R.drawable.icon_wifi_green);
                mNetworkTypeStr.setText(R.string.wifi_quality);
            } else { //CellData quality good
                mNetworkImg.setBackgroundResource(R.drawable.network2_grn);
                mNetworkTypeStr.setText(R.string.cell_data_quality);
            }
            mNetworkStr.setText(R.string.good);
            mNetworkStr.setTextColor(mContext.getResources().getColor(R.color.green));
            // Good quality follows the bottom bar's visibility, so the indicator appears only
            // while the bars are shown.
            mNetworkLayout.setVisibility(mInCallVideoBottomLayout.getVisibility());
        }
    }

    private void resetAutoHideButtonsWaitingTime() {
        // Removing any pending message first means only one hide is pending, counted from the
        // latest interaction.
        removeAutoHideButtonsMsg(); //reset timer
        mHideIncallButtonsHandler.sendEmptyMessageDelayed(HIDE_INCALL_BUTTON_WHAT, HIDE_INCALL_BUTTON_INTERVAL);
    }

    private void removeAutoHideButtonsMsg() {
        // Removes only this handler's auto-hide messages and does nothing when none are pending.
        if (mHideIncallButtonsHandler.hasMessages(HIDE_INCALL_BUTTON_WHAT)) {
            mHideIncallButtonsHandler.removeMessages(HIDE_INCALL_BUTTON_WHAT);
        }
    }

    public void displayDisplayThumbnailLayout(boolean show) {
        // Controls only the button that brings the thumbnail back. onClick hides it again once it
        // is used.
        int visibility = show ? View.VISIBLE : View.GONE;

        mDisplayThumbnailBtn.setVisibility(visibility);
    }

    public void toggleMute() {
        // The new value is the inverse of the UI state. The state is updated first and then the
        // engine is told.
        boolean isMute = m_uiState.isMute();
        AxUtils.axLog(8, 1, "VideoScreen" +
                        ".toggleMute(): Setting new value. " +
                        "isMute="+(!isMute ? "true" : "false")
        );

        m_uiState.setMute(!isMute);

        // Does not refresh the icon. onClick calls updateMuteAudioState right after this.
        mRaUIEngine.mute(!isMute, false);
    }

    private void updateMuteAudioState() {
        // Reads the state set by toggleMute. Because onResume also calls this, the mute value is
        // recorded on every resume as well as on clicks.
        boolean isMute = m_uiState.isMute();
        if (isMute) {
            mMuteAudioBtn.setBackgroundResource(R.drawable.icon_video_mute_on);
        } else {
            mMuteAudioBtn.setBackgroundResource(R.drawable.icon_video_mute);
        }

        NewRelicHelpers.recordClickMute("VideoScreen", isMute);
    }

    public void toggleSpeakerPhone() {
        // m_speaker itself changes only when the matching audio-route event comes back from the
        // engine.
        boolean newspeaker = !m_speaker;
        AxUtils.axLog(8, 1, "VideoScreen" +
                ".toggleSpeakerPhone(): Setting new value. newspeaker="+newspeaker);

        mRaUIEngine.setSpeakerPhone(newspeaker);

        NewRelicHelpers.recordClickSpeaker("VideoScreen", newspeaker);
    }

    public void toggleBluetooth() {
        // Like the speaker toggle, the flag is updated later by audioRouteEventReceived.
        boolean newbluetooth = !m_bluetooth;
        AxUtils.axLog(8, 1, "VideoScreen" +
                ".toggleBluetooth(): Setting new value. newbluetooth="+newbluetooth);

        mRaUIEngine.setBluetooth(newbluetooth);

        NewRelicHelpers.recordClickBluetooth("VideoScreen", newbluetooth);
    }

    public void changeAudioRoute() {
        boolean isDeviceBluetoothAvailable = AudioDeviceAndroid.isBluetoothAvailable();
        // With Bluetooth available the route picker is shown. Otherwise the button toggles the
        // speaker directly.
        if (isDeviceBluetoothAvailable) {
            mAudioRoutingLayout.bringToFront();
            mAudioRoutingLayout.setVisibility(View.VISIBLE);
        } else {
            toggleSpeakerPhone();
        }
    }

    public void toggleCamera() {
        AxLog.d(TAG + " pressed Toggle Camera");
        // The switch is requested only when the camera is started (2). In other states only the
        // auto-hide timer is reset.
        if (mVideoManager.getCameraState() == 2) {


            mVideoManager.toggleCamera();

            NewRelicHelpers.recordSwitchCameraInVideoScreen(mVideoManager.isUseBackCamera());
        }
        resetAutoHideButtonsWaitingTime();
    }

    public void startStopCamera() {
        AxLog.d(TAG + " pressed Start/Stop Camera");
        // State 0 starts the camera with START. Any other state, starting or started, stops it
        // with STOP, which updateCameraState then enforces for non-zero states.
        if (mVideoManager.getCameraState() == 0) {
            mManuallyChangeCamera = MANUALLY_CHANGE_CAMERA_START;
            mVideoManager.startCamera(mVideoManager.getVideoCallId());
            NewRelicHelpers.recordClickOpenCameraFromVideoScreen(true);
        } else {
            mManuallyChangeCamera = MANUALLY_CHANGE_CAMERA_STOP;
            mVideoManager.stopCamera(mVideoManager.getVideoCallId());
            NewRelicHelpers.recordClickOpenCameraFromVideoScreen(false);
        }
        resetAutoHideButtonsWaitingTime();
    }

    public void endVideoOnly() {
        AxLog.d(TAG + " endVideoOnly");

        // Ends the video session and then asks the engine to drop video on the video call id. The
        // end-video button and a second connected call both use it.
        endVideoCall();
        RegisterService.getService().getUIEngine().dropVideo(mVideoManager.getVideoCallId());
    }

    /**
     * Set by onVideoActivePause only when it actually stopped the camera. onVideoActiveResume
     * reads it and clears it.
     */
    private boolean mRememberToStartCamera = false;

    public void onVideoActiveResume() {
        AxLog.d(TAG + " onVideoActiveResume");
        mContext.loadActiveCallBar();
        // The camera restarts only if the pause stopped it and it is still stopped. The flag is
        // cleared in every case.
        if (mRememberToStartCamera) {
            if (mVideoManager.getCameraState() == 0) {
                AxLog.d(TAG + " onVideoActiveResume - start the camara");
                mVideoManager.startCamera(mVideoManager.getVideoCallId());
            }
        }
        mRememberToStartCamera = false;
    }

    public void onVideoActivePause() {
        AxLog.d(TAG + " onVideoActivePause");
        // Closes the audio picker. Only a camera that is not already stopped is stopped and
        // remembered for restart.
        mAudioRoutingLayout.setVisibility(View.GONE);
        if (mVideoManager.getCameraState() != 0) {
            AxLog.d(TAG + " onVideoActivePause - stop the camara");
            mRememberToStartCamera = true;
            mVideoManager.stopCamera(mVideoManager.getVideoCallId());
        }
    }

    public void onBackPressed() {
        AxLog.d(TAG + " onBackPressed");
        // Back navigation goes through ScreenManager with the in-call screen id instead of popping
        // this fragment directly.
        ScreenManager.getInstance().preventScreenWhileBackToPreviousScreen(ScreenManager.IN_CALL_SCREEN);
    }

    @Override
    public void onTickForCallTimeElapsed(CcApi.callStateObject stateObject) {
        // Only a connected call updates the text. The duration is converted from milliseconds to
        // whole seconds, and 0 s leaves the text empty.
        if (stateObject.state == CcApi.CallStateConnected) {

            long time = CallTime.getCallDuration(stateObject) / 1000;
            String elapsedTime = time == 0 ? ""
                    : DateUtils.formatElapsedTime(time);
            mElapseTime.setText(elapsedTime);
        }
    }

    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.incall_video_bottom_layout) {
            resetAutoHideButtonsWaitingTime();

        } else if (v.getId() == R.id.img_back) {
            NewRelicHelpers.recordBackFromVideoScreen();
            onBackPressed();

        } else if (v.getId() == R.id.remote_layout) {
            displayInCallButtonsLayout();

        } else if (v.getId() == R.id.end_call_btn) {
            AxLog.d(TAG + " pressed End Call");
            mRaUIEngine.endCall();
            NewRelicHelpers.recordClickEndButtonFromVideo();
        } else if (v.getId() == R.id.end_video_btn) {
            AxLog.d(TAG + " pressed End Video");

            endVideoOnly();

        } else if (v.getId() == R.id.hold_call_btn) {
            AxLog.d(TAG + " pressed Hold Call");
            mRaUIEngine.holdOrRetrieve();

        } else if (v.getId() == R.id.dtmf_btn) {
            AxLog.d(TAG + " pressed show DTMF");

            mDTMFLayout.setVisibility(View.VISIBLE);
            mDTMFLayout.bringToFront();
            resetAutoHideButtonsWaitingTime();
        } else if (v.getId() == R.id.hide_dtmf_btn) {
            AxLog.d(TAG + " pressed hide DTMF");

            mDTMFLayout.setVisibility(View.GONE);
        } else if (v.getId() == R.id.toggle_camera_btn) {
            // While the camera switches, the flag stays STOP for 1000 ms. During that second, any
            // non-zero camera state reaching updateCameraState issues stopCamera, and then the
            // flag becomes START.
            mThumbnailView.setIsSwitchingCamera(true);
            mManuallyChangeCamera = MANUALLY_CHANGE_CAMERA_STOP;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mManuallyChangeCamera = MANUALLY_CHANGE_CAMERA_START;
                }
            }, 1000);
            toggleCamera();
        } else if (v.getId() == R.id.audio_mute_btn) {
            AxLog.d(TAG + " pressed Mute Audio");
            // The mute state is toggled before the icon is refreshed, because updateMuteAudioState
            // reads the new value.
            toggleMute();
            updateMuteAudioState();
            resetAutoHideButtonsWaitingTime();
        } else if (v.getId() == R.id.display_thumbnail_btn) {
            AxLog.d(TAG + " pressed Display Thumbnail");
            // Brings the thumbnail back and hides the button that restored it.
            mThumbnailView.displayThumbnail(true);
            mDisplayThumbnailBtn.setVisibility(View.GONE);
            resetAutoHideButtonsWaitingTime();
        } else if (v.getId() == R.id.audio_routing_btn) {
            AxLog.d(TAG + " pressed Audio Routing");
            changeAudioRoute();
            resetAutoHideButtonsWaitingTime();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        if (parent.getId() == R.id.audio_routing_listview) {
            // Positions follow the list built in onCreateContentView. Speaker and Bluetooth are
            // toggled only when not already active, so picking the current route does not switch
            // it off.
            switch (position) {
                case 1:
                    if (!m_speaker) {
                        toggleSpeakerPhone();
                    }
                    break;
                case 2:
                    if (!m_bluetooth) {
                        toggleBluetooth();
                    }
                    break;
                case 3:
                    // Handset is requested directly. The flags are cleared when the engine reports
                    // route 2 or 3 as active.
                    mRaUIEngine.activeHandset();
                    break;
            }

            // The picker closes after any row, including the title row at position 0.
            mAudioRoutingLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor arg0, int arg1) {

    }

    private float[] mGData = new float[3];
    private float[] mMData = new float[3];
    private float[] mR = new float[16];
    private float[] mI = new float[16];
    private float[] mOrientation = new float[3];

    private int currentOrientation = ORIENTATION_UP;
    public static final int ORIENTATION_UP = 0;
    public static final int ORIENTATION_DOWN = 1;
    public static final int ORIENTATION_LEFT = 2;
    public static final int ORIENTATION_RIGHT = 3;

    /**
     * Conversion factor from radians to degrees.
     */
    final float degreePerRadian = 57.29578f; // use equation 180/pi

    @Override
    public void onSensorChanged(SensorEvent event) {

    }
}
