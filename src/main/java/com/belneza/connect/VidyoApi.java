/*
 * Wraps a native video client behind one background message thread, so that native calls run in
 * order on a single looper; the render and touch paths are the exceptions. Public methods and the
 * callback-style private methods build Message objects, put a call handle in arg2, and post them
 * to ServiceHandler. ServiceHandler drops stale handles and then dispatches by API state: the
 * uninitialized state only builds clients or cleans up, and the ready state handles everything
 * else. A client is constructed only from the uninitialized state, and building a media-only
 * client first disposes an AppClient, so the two are not held together. Camera, GUI and
 * video-active state live in fields here, and changes to them are pushed to a UI Handler and the
 * video screen. An init command must be handled before any other command has effect, and the init
 * calls can block their caller for up to six seconds.
 */
package com.belneza.connect;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.belneza.connect.jni.ax.AxLog;
import com.belneza.connect.jni.ax.AxUtils;
import com.belneza.connect.jni.callcontrol.CcApi;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashMap;

public class VidyoApi {
    private static String TAG = "VidyoApi";
    private static final int VIDYO_API_STATE_UNINITIALIZED = 0;
    private static final int VIDYO_API_STATE_READY = 1;
    /**
     * Message what codes for the service queue. Codes 1000 to 1014, 1100 to 1122 and
     * VIDYO_ANSWER_PENDING_VIDEO_CALL (999) share one space, and stateReady switches on the raw
     * value, so a new code must not reuse any of them.
     */
    private static final int VIDYO_API_MSG = 1002;
    private static final int VIDYO_CALL_STARTED = 1003;
    private static final int VIDYO_CALL_ENDED = 1004;
    private static final int VIDYO_CALL_RECEIVED = 1005;
    private static final int VIDYO_CALL_ANSWERED = 1006;
    private static final int VIDYO_CALL_END = 1007;
    private static final int VIDYO_RESUME = 1008;
    private static final int VIDYO_GUI_SETSTATE = 1009;
    /**
     * Public codes can be passed to videoApiCmd or mediaOnlyCommand. videoApiCmd routes the four
     * init and uninit codes through the wrapper methods and forwards any other code unchanged.
     */
    public static final int VIDYO_INITIALIZE = 1000;
    public static final int VIDYO_UNINITIALIZE = 1001;
    public static final int VIDYO_INITIALIZE_MEDIAONLYCLIENT = 1010;
    public static final int VIDYO_UNINITIALIZE_MEDIAONLYCLIENT = 1011;
    public static final int VIDYO_STARTMEDIAONLYVIDEOSEND = 1012;
    public static final int VIDYO_SETMEDIAONLYVIDEORECEIVINGUDPPORT =1013;

    private static final int MEDIAONLYCLIENT_MESSAGETYPE_WARNING = 4;
    private static final int MEDIAONLYCLIENT_MESSAGETYPE_ERROR = 5;
    private static final int MEDIAONLYCLIENT_GUIMESSAGETYPE_INFO = 3;

    // AppClient messages
    private static final int APP_CLIENTGUIMESSAGETYPE_INFO = 0;
    private static final int APP_CLIENTGUIMESSAGETYPE_WARNING = 1;
    private static final int APP_CLIENTGUIMESSAGETYPE_ERROR = 2;

    // AppClient GUI states
    public static final int APP_CLIENTGUISTATE_IDLE = 0;
    public static final int APP_CLIENTGUISTATE_LOGGING_IN = 1;
    public static final int APP_CLIENTGUISTATE_LOGGED_IN = 2;
    public static final int APP_CLIENTGUISTATE_CONNECTING = 3;
    public static final int APP_CLIENTGUISTATE_CONNECTED = 4;
    public static final int APP_CLIENTGUISTATE_DISCONNECTING = 5;

    /**
     * Used only for log text; getMessageTypeString falls back to the decimal code for any what
     * value missing here.
     */
    private static final HashMap<Integer, String> mMessageTypeStringMap = new HashMap<Integer, String>();
    /**
     * Maps GUI states to string resource ids. Resolving an id needs a live RADialer instance;
     * otherwise the raw number is logged.
     */
    private static final HashMap<Integer, Integer> mAppClientGuiStateMap = new HashMap<Integer, Integer>();
    /**
     * Bundle keys shared by resize, which packs width, height and participant type, and the
     * VIDYO_API_RESIZE case, which unpacks them.
     */
    private static final String RESIZE_WIDTH_STR = "resize-width";
    private static final String RESIZE_HEIGHT_STR = "resize-height";
    private static final String PARTICIPANT_TYPE_STR = "participant-type";
    public static final int TYPE_PARTICIPANT_REMOTE = 0;
    public static final int TYPE_PARTICIPANT_PREVIEW = 1;

    // Camera states
    public static final int VIDYO_CAMERA_STATE_STOPPED = 0;
    public static final int VIDYO_CAMERA_STATE_STARTING = 1;
    public static final int VIDYO_CAMERA_STATE_STARTED = 2;
    /**
     * Queued by receiveRemoteVideo and handled only in the ready state, where it calls
     * openVideoScreen.
     */
    private static final int VIDYO_DISPLAY_VIDEO_SCREEN = 1014;

    // Vidyo api state machine
    private int mApiState = VIDYO_API_STATE_UNINITIALIZED;
    private int mCameraState = VIDYO_CAMERA_STATE_STOPPED;
    private int mGuiState = APP_CLIENTGUISTATE_IDLE;

    /**
     * Native handle returned by Construct. A nonzero value means an AppClient exists and makes
     * getVideoClientType return 0.
     */
    private long appGui = 0;
    private long appClient = 0;
    /**
     * Native handle returned by InitializeMediaOnlyVideo. A nonzero value selects client type 1
     * when appGui is 0.
     */
    private long mediaOnlyClient = 0;
    /**
     * Assigned once in startThreadHandler during construction. Volatile, so threads that post to
     * the handler see the assigned value.
     */
    private volatile ServiceHandler mServiceHandler;
    private volatile Looper mServiceLooper;
    /**
     * Generation counter, incremented before each Construct or InitializeMediaOnlyVideo attempt,
     * whether or not it succeeds, and copied into arg2 of most queued messages. ServiceHandler
     * drops a message whose arg2 is neither -1 nor the current value; for example, a message
     * tagged 3 is dropped if an init has raised the counter to 4 before it is handled.
     */
    private int mCallHandle = 0;
    /**
     * Activity passed to the native constructors and used by openVideoScreen to reach the UI
     * thread. It is cleared on a full uninit, so a screen open that is still pending aborts.
     */
    private RADialer mActivity = null;
    /**
     * Target for UI notifications: what 0 dismisses the video screen, 1 carries the camera state
     * and 2 the GUI state. Set by SetHandler, or by a non-null handler in the init parameters.
     */
    private Handler mUiHandler = null;
    /**
     * Mirror of the camera choice. toggleCamera flips it before queuing, and openVideoScreen
     * resets it to false whenever a new video screen opens.
     */
    private boolean mBackCamera = false;
    /**
     * Delayed restart posted by the back-camera switch. It is removed before a new one is posted
     * and again in videoEnd, so a stale restart cannot start the camera after video has ended.
     */
    private Runnable mCameraRestart = null;
    /**
     * When set, callEndedCallback drops the ended call's video and queues an answer for the
     * waiting call, then clears the flag.
     */
    private boolean mWaitForNextVideo = false;
    /**
     * Call id captured when the video screen opens. -1 means none, and videoEnd then drops video
     * on the active call instead.
     */
    private int mVideoCallId = -1;
    private int mTunnel = 0;
    private RADialerUIEngine mRaUIEngine;

    /**
     * Run-length state for logMessage: the last what code seen and how many repeats followed it.
     */
    int lastMsg = 0;
    int lastMsgCount = 0;
    /**
     * videoActive becomes true only on the UI thread in openVideoScreen. videoConnecting marks a
     * media-only session waiting for its first video, and both flags change under
     * setVideoActiveSync.
     */
    private boolean videoActive = false;
    private boolean videoConnecting = false;
    Object setVideoActiveSync = new Object();

    /**
     * Commands that stateReady forwards to a native method. They take their value from arg1 or
     * from a parameter object in obj, and for the boolean ones any nonzero arg1 means true.
     */
    private static final int VIDYO_API_AUTOSTARTMICROPHONE = 1101;
    private static final int VIDYO_API_AUTOSTARTCAMERA = 1102;
    private static final int VIDYO_API_AUTOSTARTSPEAKER = 1103;
    private static final int VIDYO_API_JOIN = 1104;
    private static final int VIDYO_API_LEAVE = 1105;
    private static final int VIDYO_API_RENDER_PREVIEW = 1106;
    private static final int VIDYO_API_RENDER_REMOTE = 1107;
    private static final int VIDYO_API_RENDERRELEASE = 1108;
    private static final int VIDYO_API_RESIZE = 1109;
    private static final int VIDYO_API_ACCEPTCALL = 1110;
    private static final int VIDYO_API_DECLINECALL = 1111;
    private static final int VIDYO_API_TOUCHEVENT = 1112;
    private static final int VIDYO_API_SETORIENTATION = 1113;
    private static final int VIDYO_API_SETSECURE = 1114;
    private static final int VIDYO_API_SETCAMERAMODE = 1115;
    private static final int VIDYO_API_SETUSEBACKCAMERA = 1116;
    private static final int VIDYO_API_SETENCODERWIDTH = 1117;
    private static final int VIDYO_API_SETENCODERHEIGHT = 1118;
    private static final int VIDYO_API_SETENCODERFRAMERATE = 1119;
    private static final int VIDYO_API_STARTCAMERA = 1120;
    private static final int VIDYO_API_STOPCAMERA = 1121;
    private static final int VIDYO_API_SETREMOTENAME = 1122;
    private static final int VIDYO_API_DISPOSE = 1100;

    static{

        // Both lookup tables are filled once, when the class loads, and are only read after that.
        mMessageTypeStringMap.put(VIDYO_INITIALIZE, "init");
        mMessageTypeStringMap.put(VIDYO_UNINITIALIZE, "uninit");
        mMessageTypeStringMap.put(VIDYO_API_MSG, "msg");
        mMessageTypeStringMap.put(VIDYO_CALL_STARTED, "call started");
        mMessageTypeStringMap.put(VIDYO_CALL_ENDED, "call ended");
        mMessageTypeStringMap.put(VIDYO_CALL_RECEIVED, "call received");
        mMessageTypeStringMap.put(VIDYO_CALL_ANSWERED, "call answered");
        mMessageTypeStringMap.put(VIDYO_CALL_END, "call end");
        mMessageTypeStringMap.put(VIDYO_RESUME, "resume");
        mMessageTypeStringMap.put(VIDYO_GUI_SETSTATE, "gui setstate");
        mMessageTypeStringMap.put(VIDYO_INITIALIZE_MEDIAONLYCLIENT, "init mediaonlyclient");
        mMessageTypeStringMap.put(VIDYO_UNINITIALIZE_MEDIAONLYCLIENT, "uninit mediaonlyclient");
        mMessageTypeStringMap.put(VIDYO_STARTMEDIAONLYVIDEOSEND, "start mediaonlyclient video send");
        mMessageTypeStringMap.put(VIDYO_SETMEDIAONLYVIDEORECEIVINGUDPPORT, "set mediaonlyclient video receiving udp port");

        mMessageTypeStringMap.put(VIDYO_API_DISPOSE, "dispose");

        mMessageTypeStringMap.put(VIDYO_API_AUTOSTARTMICROPHONE, "auto mic");
        mMessageTypeStringMap.put(VIDYO_API_AUTOSTARTCAMERA, "auto camera");
        mMessageTypeStringMap.put(VIDYO_API_AUTOSTARTSPEAKER, "auto speaker");

        mMessageTypeStringMap.put(VIDYO_API_JOIN, "join");
        mMessageTypeStringMap.put(VIDYO_API_LEAVE, "leave");

        mMessageTypeStringMap.put(VIDYO_API_RENDER_PREVIEW, "render review");
        mMessageTypeStringMap.put(VIDYO_API_RENDER_REMOTE, "render remote");
        mMessageTypeStringMap.put(VIDYO_API_RENDERRELEASE, "render release");

        mMessageTypeStringMap.put(VIDYO_API_RESIZE, "resize");

        mMessageTypeStringMap.put(VIDYO_API_ACCEPTCALL, "accept call");
        mMessageTypeStringMap.put(VIDYO_API_DECLINECALL, "decline call");

        mMessageTypeStringMap.put(VIDYO_API_TOUCHEVENT, "touch");

        mMessageTypeStringMap.put(VIDYO_API_SETORIENTATION, "set orientation");
        mMessageTypeStringMap.put(VIDYO_API_SETSECURE, "se secure");
        mMessageTypeStringMap.put(VIDYO_API_SETCAMERAMODE, "set camera mode");
        mMessageTypeStringMap.put(VIDYO_API_SETUSEBACKCAMERA, "set use back camera");
        mMessageTypeStringMap.put(VIDYO_API_SETENCODERWIDTH, "set encoder width");
        mMessageTypeStringMap.put(VIDYO_API_SETENCODERHEIGHT, "set encoder height");
        mMessageTypeStringMap.put(VIDYO_API_SETENCODERFRAMERATE, "set encoder frame");

        mMessageTypeStringMap.put(VIDYO_API_STARTCAMERA, "start camera");
        mMessageTypeStringMap.put(VIDYO_API_STOPCAMERA, "stop camera");

        mMessageTypeStringMap.put(VIDYO_API_SETREMOTENAME, "set remote name");

        mAppClientGuiStateMap.put(APP_CLIENTGUISTATE_IDLE, R.string.gui_state_idle);
        mAppClientGuiStateMap.put(APP_CLIENTGUISTATE_LOGGING_IN, R.string.gui_state_logging_in);
        mAppClientGuiStateMap.put(APP_CLIENTGUISTATE_LOGGED_IN, R.string.gui_state_logged_in);
        mAppClientGuiStateMap.put(APP_CLIENTGUISTATE_CONNECTING, R.string.gui_state_connecting);
        mAppClientGuiStateMap.put(APP_CLIENTGUISTATE_CONNECTED, R.string.gui_state_connected);
        mAppClientGuiStateMap.put(APP_CLIENTGUISTATE_DISCONNECTING, R.string.gui_state_disconnecting);
    }

    /**
     * Queued with arg2 -1, so the call-handle filter never drops it; either API state handles it
     * through answerWaitingVideoCall.
     */
    public static final int VIDYO_ANSWER_PENDING_VIDEO_CALL = 999;

    /**
     * Stores the UI engine and starts the service thread at once, so any public method can post
     * messages right after construction. No native client exists until an init command is handled.
     */
    public VidyoApi(RADialerUIEngine ua ){
        mRaUIEngine = ua;
        startThreadHandler();
    }

    /**
     * Replaces the UI notification target. A later init that carries a non-null handler overrides
     * it again.
     */
    public void SetHandler(Handler h){
        mUiHandler = h;
        AxUtils.axLog(8, 0, "VidyoApi: SetHandler=" + h + "\n");

    }
    /**
     * getLooper blocks until the started thread has prepared its looper, so the handler is bound
     * before the constructor returns.
     */
    private void startThreadHandler() {
        HandlerThread thread = new HandlerThread("VidyoApi");
        thread.start();
        mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);
    }

    /**
     * Queued commands run here one at a time on the "VidyoApi" thread. handleMessage is
     * synchronized and is also called directly by renderPreview, renderRemote and touchEvent, so
     * those direct calls wait for any command in progress.
     */
    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }
        @Override
        public synchronized void handleMessage(Message msg) {
            // arg2 -1 marks messages that skip the filter: init commands, which create the new
            // handle, and the pending-answer request.
            if(  (msg.arg2 != -1) && (msg.arg2 != mCallHandle) ){
                AxUtils.axLog(4, 0, "VidyoApi: discarding message for old call(" + msg.arg2 + ") current call=" +mCallHandle + " " + getApiStateString() + " type=" + getMessageTypeString(msg.what) + "\n");
                return;
            }
            // Any state value other than these two is ignored and the message is lost.
            switch(getApiState()){
                case VIDYO_API_STATE_UNINITIALIZED:
                    stateUninitalized(msg);
                    break;
                case VIDYO_API_STATE_READY:
                    stateReady(msg);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Only init commands build a native client here. End-of-call messages just reset the camera
     * and video-active state, and every other command is logged and ignored, so commands sent
     * before init have no effect.
     */
    private void stateUninitalized(Message msg){
        logMessage(msg.what, "stateUninitalized");
        switch(msg.what){
            case VIDYO_INITIALIZE:{
                VIDYO_INITIALIZE_PARMS p = (VIDYO_INITIALIZE_PARMS)msg.obj;
                mActivity = p.activity;
                if( p.handler != null )
                    mUiHandler = p.handler;
                mTunnel = p.tunnel;
                // The caller holds waitObject while posting, so entering this lock waits until the
                // caller is inside wait(); the notify therefore cannot be missed. notifyAll runs
                // whether Construct succeeded or not, so a waiting initialize returns in both
                // cases.
                synchronized(p.waitObject) {
                    mCallHandle++;
                    // A zero handle from Construct counts as failure, and the state then stays
                    // uninitialized.
                    if ((appGui = Construct(mActivity, p.port, p.certfile, p.tunnel, mCallHandle)) != 0) {
                        setApiState(VIDYO_API_STATE_READY);
                        AxUtils.axLog(8, 0, "VidyoApi: Construct(" + mCallHandle + ") succeeded\n");
                    } else {
                        AxUtils.axLog(1, 0, "VidyoApi: Construct failed\n");
                    }
                    p.waitObject.notifyAll();
                }
                break;
            }
            // Builds the media-only client in the same locked sequence as the AppClient init
            // above; success moves to the ready state.
            case VIDYO_INITIALIZE_MEDIAONLYCLIENT:{
                VIDYO_INITIALIZE_PARMS p = (VIDYO_INITIALIZE_PARMS)msg.obj;
                mActivity = p.activity;
                if( p.handler != null )
                    mUiHandler = p.handler;
                mTunnel = p.tunnel;
                synchronized(p.waitObject) {
                    mCallHandle++;
                    if ((mediaOnlyClient = InitializeMediaOnlyVideo(mActivity, p.tunnel, mCallHandle)) != 0) {
                        setApiState(VIDYO_API_STATE_READY);
                        AxUtils.axLog(8, 0, "VidyoApi: InitializeMediaOnlyVideo(" + mCallHandle + ") succeeded\n");
                    } else {
                        AxUtils.axLog(1, 0, "VidyoApi: InitializeMediaOnlyVideo failed\n");
                    }
                    p.waitObject.notifyAll();
                }
                break;
            }
            // Cleanup is still done here because video flags can remain set after a session that
            // failed or has been torn down. The screen is dismissed only if videoActive was true.
            case VIDYO_CALL_ENDED:
            case VIDYO_CALL_END:
                setCameraState(VIDYO_CAMERA_STATE_STOPPED);
                setVideoActive(false, null);
                break;
            case VIDYO_ANSWER_PENDING_VIDEO_CALL:
                // answer the call that was waiting for video
                answerWaitingVideoCall();
                break;
            default:
                break;
        }
    }

    /**
     * Collapses runs of one message code in the log: the first of a run is logged, repeats are
     * only counted, and a summary line is written when a different code arrives. For example,
     * codes A, A, A, B log A, then "A 2 times", then B; the count leaves out the first A.
     */
    void logMessage(int msg, String state){
          if( lastMsg == msg) {
              lastMsgCount++;
          }else{
              if( lastMsgCount > 0 ) {
                  AxUtils.axLog(8, 0, "VidyoApi: " + state + " received msg:" + getMessageTypeString(lastMsg) + " " + lastMsgCount + " times\n");
              }
              lastMsgCount = 0;
          }
          if( lastMsgCount == 0) {
              AxUtils.axLog(8, 0, "VidyoApi: " + state + " received msg:" + getMessageTypeString(msg) + "\n");
          }
        lastMsg = msg;
    }


    /**
     * Maps three known native message texts, matched as substrings, to localized strings. Any
     * other text gives an empty string, which the VIDYO_API_MSG case treats as informational.
     */
    private String getErrorMessage(String arg1) {
        if (arg1.indexOf("Call failed as the router could not be reached.") != -1) {
            return RADialer.getInstance().getString(R.string.vidyo_error_message_router_could_not_be_reach);
        }
        if (arg1.indexOf("Camera failed to start. Camera may be in use by another application.") != -1) {
            return RADialer.getInstance().getString(R.string.vidyo_error_message_failed_start_camera);
        }
        if (arg1.indexOf("No camera selected.") != -1) {
            return RADialer.getInstance().getString(R.string.vidyo_error_message_no_camera_selected);
        }
        return "";
    }

    /**
     * Handles every command once a native client exists. Each case runs to completion on the
     * thread that called handleMessage, usually the service thread, before the next message is
     * taken.
     */
    private void stateReady(Message msg){
        switch(msg.what){
            case VIDYO_ANSWER_PENDING_VIDEO_CALL:
                answerWaitingVideoCall();
                break;
            case VIDYO_API_DISPOSE:
                Dispose();
                break;
            // A second AppClient is not built here. The waiter is released at once, and an
            // existing media-only client is logged as the reason.
            case VIDYO_INITIALIZE:{
                VIDYO_INITIALIZE_PARMS p = (VIDYO_INITIALIZE_PARMS)msg.obj;
                synchronized(p.waitObject) {
                    p.waitObject.notifyAll();
                }
                if( mediaOnlyClient != 0 ){
                    AxUtils.axLog(1, 0, "VidyoApi: Cannot init AppClient, uninit MediaOnlyClient first\n");
                }
                break;
            }
            case VIDYO_INITIALIZE_MEDIAONLYCLIENT:{
                // AppClient and media-only client are never kept together. An AppClient is
                // disposed and the state reset to uninitialized before the media-only client is
                // built. If a media-only client already exists, it is kept and a waiting caller
                // is released at once.
                if( appGui != 0 ){
                    AxUtils.axLog(8, 0, "VidyoApi: forcing uninit AppClient first\n");
                    Dispose();
                    // mActivity is kept while a media-only client remains; otherwise it is cleared
                    // here and set again from the parameters below.
                    if( mediaOnlyClient == 0 )
                        mActivity = null;
                    appGui = 0;
                    setApiState(VIDYO_API_STATE_UNINITIALIZED);
                    setGuiState(APP_CLIENTGUISTATE_IDLE);
                }
                if( mediaOnlyClient == 0 ) {
                    VIDYO_INITIALIZE_PARMS p = (VIDYO_INITIALIZE_PARMS)msg.obj;
                    mActivity = p.activity;
                    if( p.handler != null )
                        mUiHandler = p.handler;
                    mTunnel = p.tunnel;
                    synchronized (p.waitObject) {
                        mCallHandle++;
                        if ((mediaOnlyClient = InitializeMediaOnlyVideo(mActivity, p.tunnel, mCallHandle)) != 0) {
                            setApiState(VIDYO_API_STATE_READY);
                            AxUtils.axLog(8, 0, "VidyoApi: InitializeMediaOnlyVideo(" + mCallHandle + ") succeeded\n");
                        } else {
                            AxUtils.axLog(1, 0, "VidyoApi: InitializeMediaOnlyVideo failed\n");
                        }
                        p.waitObject.notifyAll();
                    }
                } else {
                    VIDYO_INITIALIZE_PARMS p = (VIDYO_INITIALIZE_PARMS)msg.obj;
                    synchronized (p.waitObject) {
                        p.waitObject.notifyAll();
                    }
                }
                break;
            }
            // The state returns to uninitialized only if no media-only client remains; otherwise
            // the ready state keeps serving that client.
            case VIDYO_UNINITIALIZE:
                Dispose();
                appGui = 0;
                if( mediaOnlyClient == 0 ) {
                    // complete dispose
                    setApiState(VIDYO_API_STATE_UNINITIALIZED);
                    // 0 is APP_CLIENTGUISTATE_IDLE; the change is pushed to the UI handler.
                    setGuiState(0);
                }
                break;
            case VIDYO_UNINITIALIZE_MEDIAONLYCLIENT:
                // The camera is stopped and its state reset before the native client is torn down.
                // Zeroing the handle afterwards makes getVideoClientType stop reporting type 1.
                if( mediaOnlyClient != 0 ) {
                    StopCamera();
                    setCameraState(VIDYO_CAMERA_STATE_STOPPED);
                    UnInitVideoMediaOnlyClient();
                    setGuiState(0);
                    mediaOnlyClient = 0;
                }
                // Only when neither client is left does the API return to uninitialized and drop
                // the activity reference.
                if( appGui == 0 ) {
                    // complete dispose
                    mActivity = null;
                    setApiState(VIDYO_API_STATE_UNINITIALIZED);
                }
                break;
            case VIDYO_API_MSG: {
                // Only the text decides the outcome. A recognized error shows a toast and ends
                // video with dropCall true, so the call's video is dropped too; any other text is
                // only logged.
                String message = msg.obj.toString();
                AxUtils.axLog(8, 0, "VidyoApi: VIDYO_API_MSG:" + message + "\n");
                String tempErrorMessage = getErrorMessage(message);
                if(!TextUtils.isEmpty(tempErrorMessage)) {
                    showErrorToast(RADialer.getInstance().getString(R.string.vidyo_error_video_dropped) + " - " + tempErrorMessage);
                    videoEnd(true);
                }
                break;
            }
            // Joins the conference at the address and port carried in the event; the port is
            // converted to a string for Join.
            case VIDYO_CALL_STARTED: {
                CCEVENT_VIDEO_CONNECTED ac = (CCEVENT_VIDEO_CONNECTED)msg.obj;
                videoCall(ac.RemoteRtpAddress, String.valueOf(ac.RemoteRtpPort), ac.conferenceName);
                break;
            }
            // callEndedCallback sets a non-null obj when a next video was awaited; in that case
            // the ended call's video is dropped as well.
            case VIDYO_CALL_ENDED:
                if( msg.obj != null )
                     videoEnd(true);
                else
                     videoEnd();
                break;
            case VIDYO_CALL_RECEIVED:
                videoAccept();
                break;
            case VIDYO_CALL_ANSWERED: {
                videoAnswer(null);
                break;
            }
            case VIDYO_CALL_END:
                videoEnd();
                break;
            // Resuming turns on camera auto-start and turns off microphone and speaker auto-start.
            case VIDYO_RESUME:
                AutoStartCamera(true);
                AutoStartMicrophone(false);
                AutoStartSpeaker(false);
                break;

            case VIDYO_GUI_SETSTATE:
                videoSetState(msg.arg1);
                break;
            case VIDYO_SETMEDIAONLYVIDEORECEIVINGUDPPORT: {
                VIDYO_MEDIAONLYCLIENT_PARMS p = (VIDYO_MEDIAONLYCLIENT_PARMS) msg.obj;
                SetMediaOnlyVideoReceivingUdpPort(p.ip, p.rtpPort, p.payloadType);
                break;
            }
            // Ignored unless a media-only client exists. After the native send call, the camera
            // and GUI states become STARTED and CONNECTED, and video is marked active with the
            // remote ip, which for a media-only client shows the connecting dialog.
            case VIDYO_STARTMEDIAONLYVIDEOSEND: {
                VIDYO_MEDIAONLYCLIENT_PARMS p = (VIDYO_MEDIAONLYCLIENT_PARMS) msg.obj;
                if( mediaOnlyClient != 0 ) {
                    StartMediaOnlyVideoSend(p.ip, p.rtpPort, p.payloadType, p.portraitOrientationDisabled);
                    setCameraState(VIDYO_CAMERA_STATE_STARTED);
                    setGuiState(APP_CLIENTGUISTATE_CONNECTED);
                    setVideoActive(true, p.ip);
                }
                break;
            }
            case VIDYO_DISPLAY_VIDEO_SCREEN:
                openVideoScreen();
                break;

            // STARTING is published first so the UI sees the transition. A zero return from
            // StartCamera counts as failure and leads back to STOPPED.
            case VIDYO_API_STARTCAMERA:
                setCameraState(VIDYO_CAMERA_STATE_STARTING);
                if (StartCamera() == 0) {
                    AxUtils.axLog(1, 0, "VidyoApi: StartCamera failed\n");
                    setCameraState(VIDYO_CAMERA_STATE_STOPPED);
                    break;
                }
                setCameraState(VIDYO_CAMERA_STATE_STARTED);
                break;
            case VIDYO_API_STOPCAMERA:
                StopCamera();
                setCameraState(VIDYO_CAMERA_STATE_STOPPED);
                break;
            case VIDYO_API_SETREMOTENAME:
                SetRemoteName(msg.obj.toString());
                break;
            case VIDYO_API_SETENCODERWIDTH:
                SetEncoderWidth(msg.arg1);
                break;

            case VIDYO_API_SETENCODERHEIGHT:
                SetEncoderHeight(msg.arg1);
                break;
            case VIDYO_API_SETENCODERFRAMERATE:
                SetEncoderFrameRate(msg.arg1);
                break;
            case VIDYO_API_SETSECURE:
                SetSecure(msg.arg1 == 0 ? false : true);
                break;
            case VIDYO_API_SETCAMERAMODE: {
                VIDYO_SETCAMERAMODE_PARMS p = (VIDYO_SETCAMERAMODE_PARMS) msg.obj;
                SetCameraMode(p.mediaFormat, p.width, p.height, p.resolution);
                break;
            }
            case VIDYO_API_SETUSEBACKCAMERA:
                SetUseBackCamera(msg.arg1 == 0 ? false : true);
                // Restart camera after a short delay.
                StopCamera();
                setCameraState(VIDYO_CAMERA_STATE_STOPPED);
                // Removing any earlier pending restart leaves one restart after rapid toggles. The
                // new restart runs 1000 ms later on the service looper directly, not through
                // handleMessage, so neither the call-handle filter nor the API state applies to
                // it.
                mServiceHandler.removeCallbacks(mCameraRestart);
                mCameraRestart = new Runnable() {
                    public void run() {
                        setCameraState(VIDYO_CAMERA_STATE_STARTING);
                        setCameraState(StartCamera() == 0 ? VIDYO_CAMERA_STATE_STOPPED : VIDYO_CAMERA_STATE_STARTED);
                    }
                };
                mServiceHandler.postDelayed(mCameraRestart, 1000);
                break;
            case VIDYO_API_TOUCHEVENT: {
                VIDYO_TOUCHEVENT_PARMS p = (VIDYO_TOUCHEVENT_PARMS) msg.obj;
                TouchEvent(p.id, p.type, p.x, p.y);
                break;
            }
            case VIDYO_API_ACCEPTCALL:
                acceptCall();
                break;
            case VIDYO_API_DECLINECALL:
                declineCall();
                break;
            case VIDYO_API_AUTOSTARTMICROPHONE:
                AutoStartMicrophone(msg.arg1 == 0 ? false : true);
                break;
            case VIDYO_API_AUTOSTARTCAMERA:
                AutoStartCamera(msg.arg1 == 0 ? false : true);
                break;
            case VIDYO_API_AUTOSTARTSPEAKER:
                AutoStartSpeaker(msg.arg1 == 0 ? false : true);
                break;
            case VIDYO_API_RENDER_PREVIEW:
                RenderPreview(appGui, mediaOnlyClient);
                break;
            case VIDYO_API_RENDER_REMOTE:
                RenderRemote(appGui, mediaOnlyClient);
                break;
            case VIDYO_API_RENDERRELEASE:
                RenderRelease(msg.arg1);
                break;
            // Width, height and participant type come from the Bundle built by resize.
            case VIDYO_API_RESIZE: {
                Bundle b = msg.getData();
                Resize(b.getInt(RESIZE_WIDTH_STR), b.getInt(RESIZE_HEIGHT_STR), b.getInt(PARTICIPANT_TYPE_STR));
                break;
            }
            case VIDYO_API_SETORIENTATION:
                SetOrientation(msg.arg1);
                break;
            case VIDYO_API_LEAVE:
                Leave();
                break;
            // Server, port and conference come from a VIDYO_API_JOIN_PARMS object in obj.
            case VIDYO_API_JOIN:{
                VIDYO_API_JOIN_PARMS p = (VIDYO_API_JOIN_PARMS)msg.obj;
                Join( p.server, p.port, p.conference );
                break;
            }
        }
    }

    private void setApiState(int state){
        mApiState = state;
    }

    private int getApiState(){
        return mApiState;
    }

    public int getCameraState() {
        return mCameraState;
    }

    /**
     * Notifies the UI handler only when the value actually changes, so repeated STOPPED writes in
     * the cleanup paths send nothing.
     */
    public void setCameraState(int cameraState) {
        int cur = mCameraState;
        mCameraState = cameraState;
        if( cur != mCameraState )
            notifyCameraState();
    }

    public int getGuiState() {
        return mGuiState;
    }

    /**
     * The parameter shadows the field, and this.mGuiState is the field. The UI handler is notified
     * only on a change.
     */
    private void setGuiState(int mGuiState) {
        int cur =   this.mGuiState;
        this.mGuiState = mGuiState;
        if( this.mGuiState != cur )
            notifyGuiState();
    }

    public int getVideoCallId() {
        return mVideoCallId;
    }

    public void setVideoCallId(int mVideoCallId) {
        this.mVideoCallId = mVideoCallId;
    }

    public void setWaitForNextVideo(boolean b) {
        this.mWaitForNextVideo = b;
    }

    public boolean isWaitForNextVideo() {
        return mWaitForNextVideo;
    }

    /**
     * Carries init arguments to the service thread. waitObject is a new monitor for each request:
     * the caller waits on it and the handler notifies it.
     */
    private static class VIDYO_INITIALIZE_PARMS {
        public RADialer activity;
        public Handler  handler;
        public String certfile;
        int port;
        Object waitObject = new Object();
        int tunnel;
    }

    private static class VIDYO_API_JOIN_PARMS {
        public String server;
        public String port;
        public String conference;
    }

    /**
     * Arguments built by mediaOnlyCommand for the media-only send and receive commands;
     * portraitOrientationDisabled is passed through as an int flag.
     */
    private static class VIDYO_MEDIAONLYCLIENT_PARMS {
        public int rtpPort;
        public int payloadType;
        public String ip;
        int portraitOrientationDisabled;
        int tunnel;
    }

    private static class VIDYO_TOUCHEVENT_PARMS {
        public int id;
        public int type;
        public int x;
        public int y;
    }

    /**
     * Event data for VIDYO_CALL_STARTED. callStarted fills the remote address, port and conference
     * name, and the handler reads only those fields.
     */
    private static class CCEVENT_VIDEO_CONNECTED{
        public String RemoteRtpAddress;
        public int RemoteRtpPort;
        public int nCallId;
        public String conferenceName;
        public int bManuallyAddVideo;
        public String LocalRtpAddress;
        public int LocalRtpPort;
    }

    /**
     * Read by the VIDYO_API_SETCAMERAMODE case, where resolution is passed as the identifier
     * argument of SetCameraMode.
     */
    private static class VIDYO_SETCAMERAMODE_PARMS {
        public String mediaFormat;
        public int width;
        public int height;
        public int resolution;
    }

    public long getAppClient(){
        return appClient;
    }

    public long getMediaOnlyClient(){
        return  mediaOnlyClient;
    }

    /**
     * Returns 0 for an AppClient, 1 for a media-only client and -1 when neither handle is set;
     * appGui is checked first. Several public methods skip queuing when the result is -1.
     */
    private int getVideoClientType(){
        if( appGui != 0 )
            return 0;
        if( mediaOnlyClient != 0 )
            return 1;
        return -1;
    }

    /**
     * Native entry points. They are reached from the service thread, except for the render and
     * touch calls, which run on the thread that calls renderPreview, renderRemote or touchEvent.
     */
    private native long Construct(Activity activity, int port, String certfile, int tunnel, int callId);
    private native void Dispose();
    private native void AutoStartMicrophone(boolean f);
    private native void AutoStartCamera(boolean f);
    private native void AutoStartSpeaker(boolean f);
    private native void Join( String server, String port, String conference );
    private native void Leave();
    private native void Resize(int width, int height, int id);
    private native void RenderPreview(long appClient, long mediaOnlyClient);
    private native void RenderRemote(long appClient, long mediaOnlyClient);
    private native void RenderRelease(int id);
    private native void acceptCall();
    private native void declineCall();
    private native void SetOrientation(int orientation);
    private native int StartCamera();
    private native void StopCamera();
    private native void ToggleCamera();
    private native void SetUseBackCamera(boolean b);
    private native void SetCameraMode(String mediaFormat, int width, int  height, int identifier);
    private native void TouchEvent(int id, int type, int x, int y);
    private native void SetSecure(boolean s);
    private native void SetEncoderWidth(int width );
    private native void SetEncoderHeight(int height);
    private native void SetEncoderFrameRate(int frameRate);
    private native void SetRemoteName(String name);
    private native long InitializeMediaOnlyVideo(Activity activity, int port, int callId);
    private native void UnInitVideoMediaOnlyClient();
    private native void MediaOnlyClientPauseVideo();
    private native void MediaOnlyClientResumeVideo();
    private native void MediaOnlyClientStopVideo();
    private native void MediaOnlyClientStopSendVideo(int callId);
    private native int StartMediaOnlyVideoSend(String remoteIp, int remotePort, int payloadType, int portraitOrientationDisabled);
    private native int SetMediaOnlyVideoReceivingUdpPort(String remoteIP, int remotePort, int payloadType);


    public boolean isUseBackCamera() {
        return mBackCamera;
    }

    /**
     * Does nothing without an active call that has a valid id. A call currently in CallStateOnHold
     * gets its camera started and any other state gets it stopped; both requests go through the
     * queue with the current handle.
     */
    public void holdOrRetrieve(CallControlUIState uiState){
        CcApi.callStateObject activeCall = uiState.getActiveCall();
        if( activeCall == null || activeCall.callId == -1 ) {
            AxLog.w("VidyoApi.holdOrRetrieve(): Failed. No active call.\n");
            return;
        }
        if(activeCall.state == CcApi.CallStateOnHold){
            startCamera(activeCall.callId);
        }else{
            stopCamera(activeCall.callId);
        }
    }

    /**
     * Posts the toast to the UI thread because this method is called from the service thread. It
     * uses the service context for the toast and shows nothing when no RADialer instance exists.
     */
    private void showErrorToast(final String message) {
        final Activity activity = RADialer.getInstance();
        if( activity != null ) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    Toast toast = Toast.makeText(RegisterService.getService(), message,Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            });
        }
    }

    /**
     * new Handler() binds to the looper of the calling thread, which is the service thread when
     * reached from the state handlers, so the answer runs there 300 ms later.
     */
    private void answerWaitingVideoCall(){
        // answer after a short delay
        new Handler().postDelayed(new Runnable() {
            public void run() {
                mRaUIEngine.answer(3);
            }
        }, 300);
    }

    /**
     * Local teardown that does not drop the call's video: stops the camera if it is running,
     * publishes STOPPED and clears the video-active state.
     */
    private void videoEnded(){
        AxUtils.axLog(4, 0, "VidyoApi: videoEnded state=" + getAppClientGuiStateString(getGuiState()) + "\n");
        stopCameraIfStarted();
        setCameraState(VIDYO_CAMERA_STATE_STOPPED);
        setVideoActive(false,null);
    }

    private void videoEnd(){
        videoEnd(false);
    }

    /**
     * Cancels any pending camera restart first, so it cannot restart the camera after teardown.
     * With dropCall, video is dropped on the call recorded when the screen opened, or on the
     * current active call when none was recorded (-1). The video-active state is cleared last,
     * which dismisses the screen.
     */
    private void videoEnd(boolean dropCall){
        AxUtils.axLog(4, 0, "VidyoApi: videoEnd state=" + getAppClientGuiStateString(getGuiState()) + "\n");
        mServiceHandler.removeCallbacks(mCameraRestart);
        stopCameraIfStarted();
        setCameraState(VIDYO_CAMERA_STATE_STOPPED);
        if( dropCall ) {
            int id = this.mVideoCallId;
            if (id > -1) {
                mRaUIEngine.dropVideo(id);
            } else // default to active call
            {
                id = mRaUIEngine.getUIState().getActiveCallId();
                mRaUIEngine.dropVideo(id);
            }
        }
        setVideoActive(false,null);
    }


    /**
     * Marks video active, which opens the screen or the connecting dialog, then accepts the
     * incoming call natively.
     */
    private void videoAccept(){
        AxUtils.axLog(4, 0, "VidyoApi: videoAccept state=" + getAppClientGuiStateString(getGuiState()) + "\n");
        setVideoActive(true, null);
        acceptCall();
    }

    private void videoSetState(int state){
        AxUtils.axLog(4, 0, "VidyoApi: videoSetState state=" + getAppClientGuiStateString(state) + "\n");
        setGuiState(state);
        if( state == APP_CLIENTGUISTATE_CONNECTED)
            setCameraState(VIDYO_CAMERA_STATE_STARTED);
    }

    /**
     * Security is turned off before the join, and video is marked active only after Join returns.
     */
    private void videoCall(String server, String port, String conference){
        AxUtils.axLog(4, 0, "VidyoApi: videoCall server=" + server + " port=" + port + " conf=" + conference + "\n");
        SetSecure(false);
        AxUtils.axLog(8, 0, "VidyoApi: videoCall starting join\n");
        Join(server, port, conference);
        AxUtils.axLog(8, 0, "VidyoApi: videoCall join done\n");
        setVideoActive(true,server);
    }

    private void videoAnswer(String server){
        setVideoActive(true,server);
    }

    public boolean getVideoActive(){
        return videoActive;
    }

    public boolean getVideoConnecting(){
        return videoConnecting;
    }


    /**
     * Activation here only starts the UI step. For an AppClient it opens the video screen, which
     * sets videoActive later on the UI thread; for a media-only client it flags connecting and
     * shows a dialog, leaving videoActive false; with no client it does nothing. Deactivation
     * happens only if videoActive is true, and it clears both flags, informs the video manager and
     * dismisses the screen.
     */
    private void setVideoActive(final boolean v, String server){
        AxUtils.axLog(4, 0, TAG + " setVideoActive server=" + server + " active=" + v + " videoActive=" + videoActive + "\n");
        // openVideoScreen takes this same monitor again; Java monitors are reentrant, so the
        // nested lock on the same thread does not block.
        synchronized(setVideoActiveSync) {
            if (v && !videoActive) {
                int type = getVideoClientType();
                if( type == 0 )// AppClient
                    openVideoScreen();
                else if( type == 1 ){// Media only mode
                    videoConnecting = true;
                    mRaUIEngine.showConnectingVideoDialog();
                }
            } else if (!v && videoActive) {
                videoActive = false;
                videoConnecting = false;
                RegisterService.getService().getVideoManager().notifyVideoActived(false);
                dismissVideoScreen();
            }
        }
        AxUtils.axLog(4, 0, TAG + " setVideoActive done\n");
    }

    /**
     * StopCamera is called only in the STARTED state, so a camera that is STARTING or STOPPED is
     * left alone.
     */
    private void stopCameraIfStarted(){
        if( mCameraState == VIDYO_CAMERA_STATE_STARTED )
            StopCamera();
    }


    /**
     * Marks video active on the calling thread right away, then queues VIDYO_CALL_ANSWERED with
     * the current handle. The handler calls videoAnswer(null), which repeats the activation
     * request.
     */
    private void callAnswered(String server){
        AxUtils.axLog(8, 0, "VidyoApi(" + getApiStateString() + "): callAnswered(" + mCallHandle + ") queue cmd VIDYO_CALL_ANSWERED " + server + "\n");
        setVideoActive(true, null);
        Bundle b = new Bundle();
        b.putString("ip", server);
        Message m = mServiceHandler.obtainMessage();
        m.what = VIDYO_CALL_ANSWERED;
        m.setData(b);
        m.arg2 = mCallHandle;
        mServiceHandler.sendMessage(m);
    }

    /**
     * Packs the remote address into a connect event and queues VIDYO_CALL_STARTED with the current
     * handle; the join itself runs on the service thread.
     */
    private void callStarted(String ip, int port, String conf){
        AxUtils.axLog(8, 0, "VidyoApi(" + getApiStateString() + "): callStarted(" + mCallHandle + ") queue cmd VIDYO_CALL_STARTED " + ip + "," + port + "," + conf + "\n");
        Message m = mServiceHandler.obtainMessage();
        CCEVENT_VIDEO_CONNECTED ac = new CCEVENT_VIDEO_CONNECTED();
        ac.RemoteRtpAddress = ip;
        ac.RemoteRtpPort = port;
        ac.conferenceName = conf;
        m.obj = ac;
        m.what = VIDYO_CALL_STARTED;
        m.arg2 = mCallHandle;
        mServiceHandler.sendMessage(m);

    }

    /**
     * Refuses when more than one call exists, and rewrites the CA file on the caller's thread each
     * time. arg2 -1 lets the message through the call-handle filter. With wait, the wait ends on
     * the handler's notify or after 6000 ms, and the caller learns nothing about success either
     * way.
     */
    public void initialize(RADialer activity, int port, Handler h, int tunnel, boolean wait){
        // don't allow init if more than one call
        if( mRaUIEngine.getUIState().getNumCalls() > 1 ){
            AxUtils.axLog(8, 0, "VidyoApi: initialize number of call is over 1, don't allow to init Video\n");
            return;
        }
        Message m = mServiceHandler.obtainMessage();
        VIDYO_INITIALIZE_PARMS p = new VIDYO_INITIALIZE_PARMS();
        p.activity = activity;
        p.handler  = h;
        p.port = port;
        p.tunnel = tunnel;
        p.certfile = writeCaCertificates(activity);
        m.obj = p;
        m.what = VIDYO_INITIALIZE;
        m.arg2 = -1;
        if( wait ){
            synchronized (p.waitObject){
                mServiceHandler.sendMessage(m);
                try {
                    AxUtils.axLog(8, 0, "VidyoApi: initialize wait start\n");
                    p.waitObject.wait(6000);
                    AxUtils.axLog(8, 0, "VidyoApi: initialize wait done\n");
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }else{
            mServiceHandler.sendMessage(m);
        }
    }

    /**
     * Uses the same blocking protocol as initialize but skips the call-count check.
     */
    public void initializeMediaOnly(RADialer activity, int port, Handler h, int tunnel, boolean wait){
        Message m = mServiceHandler.obtainMessage();
        VIDYO_INITIALIZE_PARMS p = new VIDYO_INITIALIZE_PARMS();
        p.activity = activity;
        p.handler  = h;
        p.port = port;
        p.tunnel = tunnel;
        p.certfile = writeCaCertificates(activity);
        m.obj = p;
        m.what = VIDYO_INITIALIZE_MEDIAONLYCLIENT;
        m.arg2 = -1;
        if( wait ){
            synchronized (p.waitObject){
                mServiceHandler.sendMessage(m);
                try {
                    AxUtils.axLog(8, 0, "VidyoApi: initialize media only client wait start\n");
                    p.waitObject.wait(6000);
                    AxUtils.axLog(8, 0, "VidyoApi: initialize media only client wait done\n");
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }else{
            mServiceHandler.sendMessage(m);
        }
    }

    /**
     * Queues VIDYO_CALL_END with the current handle. In the ready state it ends video without
     * dropping the call's video; in the uninitialized state it only resets the flags.
     */
    public void endCall(){
        AxUtils.axLog(8, 0, "VidyoApi(" + getApiStateString() + "): endCall(" + mCallHandle + ") queue cmd VIDYO_CALL_END\n");
        Message m = mServiceHandler.obtainMessage();
        m.what = VIDYO_CALL_END;
        m.arg2 = mCallHandle;
        mServiceHandler.sendMessage(m);
    }

    /**
     * Queues a text message with the given callId as arg2, so text tagged with an older handle is
     * dropped; the type goes in arg1.
     */
    private void messageBox(int callId, int type, String str){
        AxUtils.axLog(8, 0, "VidyoApi-n(" + getApiStateString() + "): messageBox(" + callId + ") queue cmd VIDYO_API_MSG " + str + "\n");
        Message m = mServiceHandler.obtainMessage();
        m.what = VIDYO_API_MSG;
        m.arg1 = type;
        m.obj = str;
        m.arg2 = callId;
        mServiceHandler.sendMessage(m);
    }

    /**
     * str appears only in the log; the handler accepts the call through videoAccept.
     */
    private void receivedCallDialog(int callId, String str){
        AxUtils.axLog(8, 0, "VidyoApi-n(" + getApiStateString() + "): receivedCallDialog(" + callId + ") queue cmd VIDYO_CALL_RECEIVED " + str + "\n");
        Message m = mServiceHandler.obtainMessage();
        m.what = VIDYO_CALL_RECEIVED;
        m.arg2 = callId;
        mServiceHandler.sendMessage(m);
    }

    /**
     * Queues the screen open only when video is not active yet. The flag is read without the lock
     * here, and openVideoScreen checks it again.
     */
    private void receiveRemoteVideo(int callId){
        if( !videoActive ) {
            AxUtils.axLog(8, 0, TAG + " receiveRemoteVideo - open VideoScreen\n");
            Message m = mServiceHandler.obtainMessage();
            m.what = VIDYO_DISPLAY_VIDEO_SCREEN;
            m.arg2 = callId;
            mServiceHandler.sendMessage(m);
        }
    }

    /**
     * Works in two steps. On the calling thread it checks the flag and the activity, then posts
     * the real work to the UI thread, where mActivity is checked again because an uninit may have
     * cleared it in between. There it marks video active, resets the camera choice to front,
     * stores the active call id in mVideoCallId and starts the video screen.
     */
    private void openVideoScreen(){
        if( videoActive == false ) {
            synchronized (setVideoActiveSync) {
                RADialer activity = mActivity;
                if( activity == null ){
                    AxUtils.axLog(2, 0, TAG + "openVideoScreen mActivity null, abort activating video screen\n");
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        AxUtils.axLog(8, 0, TAG + " openVideoScreen run() activity=" + mActivity + "\n");
                        synchronized (setVideoActiveSync) {
                            if( mActivity == null ){
                                AxUtils.axLog(2, 0, TAG + "openVideoScreen mActivity null, abort activating video screen\n");
                                videoActive = false;
                                RegisterService.getService().getVideoManager().notifyVideoActived(false);
                                return;
                            }
                            videoActive = true;
                            mBackCamera = false;
                            videoConnecting = false;
                            // notify that remote video is active
                            RegisterService.getService().getVideoManager().notifyVideoActived(true);
                            // Save current active call id.
                            mVideoCallId = mRaUIEngine.getUIState().getActiveCallId();
                            mRaUIEngine.startVideoScreen();
                        }
                        AxUtils.axLog(8, 0, TAG + " openVideoScreen run() done\n");
                    }
                });
            }
        }
    }

    private void callEndedCallback(int callId){
        // if video was waiting for next call, queue answering it
        AxUtils.axLog(8, 0, "VidyoApi-n(" + getApiStateString() + "): callEndedCallback(" + callId + ") queue cmd VIDYO_CALL_ENDED\n");
        // Both messages go to the same FIFO queue, so the ended-call cleanup runs before the
        // pending answer. The handler only tests obj for null.
        Message m = mServiceHandler.obtainMessage();
        m.what = VIDYO_CALL_ENDED;
        if (mWaitForNextVideo) {
            m.obj = 1;// for nonzero
        }
        m.arg2 = callId;
        mServiceHandler.sendMessage(m);
        if( mWaitForNextVideo ){
            m = mServiceHandler.obtainMessage();
            // arg2 -1 lets this request pass the call-handle filter even when the next call
            // carries a different handle. Clearing the flag means one ended call triggers one
            // answer.
            m.what = VIDYO_ANSWER_PENDING_VIDEO_CALL;
            m.arg2 = -1;
            mServiceHandler.sendMessage(m);
            mWaitForNextVideo = false;
        }
    }

    /**
     * Calls the native method directly on the caller's thread instead of going through the queue.
     */
    public void mediaOnlyClientStopSendVideo(int callHandle){
        MediaOnlyClientStopSendVideo(callHandle);
    }

    /**
     * Queued with the callback's callId as arg2 and the GUI state in arg1.
     */
    private void guiSetState(int callId, int state){
        AxUtils.axLog(8, 0, "VidyoApi-n(" + getApiStateString() + "): guiSetState(" + callId + ") queue cmd VIDYO_GUI_SETSTATE " + getAppClientGuiStateString(state) + "\n");
        Message m = mServiceHandler.obtainMessage();
        m.what = VIDYO_GUI_SETSTATE;
        m.arg1 = state;
        m.arg2 = callId;
        mServiceHandler.sendMessage(m);
    }

    /**
     * Without a UI handler the dismiss request is only logged and then lost.
     */
    public void dismissVideoScreen() {
        if( mUiHandler != null ){
            Message m = Message.obtain();
            m.what = 0;
            m.setTarget(mUiHandler);
            m.sendToTarget();
        }else{
            AxUtils.axLog(1, 0, "VidyoApi: no UiHandler, dismissVideoScreen\n");
        }
    }

    public void notifyCameraState() {
        if( mUiHandler != null ){
            Message m = Message.obtain();
            m.what = 1;
            // arg1 carries the camera state as read when the message is sent.
            m.arg1 = mCameraState;
            m.setTarget(mUiHandler);
            m.sendToTarget();
        }else{
            AxUtils.axLog(1, 0, "VidyoApi: no UiHandler, notifyCameraState not sent\n");
        }
    }

    public void notifyGuiState() {
        if( mUiHandler != null ){
            Message m = Message.obtain();
            m.what = 2;
            // arg1 carries the GUI state as read when the message is sent.
            m.arg1 = mGuiState;
            m.setTarget(mUiHandler);
            m.sendToTarget();
        }else{
            AxUtils.axLog(1, 0, "VidyoApi: no UiHandler, notifyGuiState not sent\n");
        }
    }

    /**
     * Both branches first initialize the AppClient on port 5464 and wait for it. A nonzero
     * callType then queues a conference join to remoteIp on port 5464; zero marks the incoming
     * video as answered. The follow-up is queued even when initialize returned early, and it is
     * then handled according to whatever state is current.
     */
    public void startVideoCall(int callId, String localIp, int localPort, String remoteIp, int remotePort, String conference, int callType, int tunnel) {
        CallControlUIState uiState = mRaUIEngine.getUIState();
        if (uiState != null) {
            AxUtils.axLog(4, 0, "VidyoApi: startVideoCall callid=" + callId + " local port=" + localPort + " remote port=" + remotePort + "\n");
            uiState.printCallState("startVideoCall: ");
        }
        if (callType != 0) {
            initialize(RADialer.getInstance(), 5464, null, tunnel, true);
            VidyoApi.this.callStarted(remoteIp, 5464, conference);
        } else {
            initialize(RADialer.getInstance(), 5464, null, tunnel, true);
            VidyoApi.this.callAnswered(null);
        }
    }

    /**
     * command becomes msg.what as given. The parameter object is read by the
     * VIDYO_STARTMEDIAONLYVIDEOSEND and VIDYO_SETMEDIAONLYVIDEORECEIVINGUDPPORT cases.
     */
    public void mediaOnlyCommand(int command, String remoteIP, int remotePort, int payloadType, int portraitOrientation){
        Message m = mServiceHandler.obtainMessage();
        VIDYO_MEDIAONLYCLIENT_PARMS p = new VIDYO_MEDIAONLYCLIENT_PARMS();
        p.ip = remoteIP;
        p.rtpPort = remotePort;
        p.payloadType  = payloadType;
        p.portraitOrientationDisabled = portraitOrientation;
        m.obj = p;
        m.what = command;
        m.arg2 = mCallHandle;
        mServiceHandler.sendMessage(m);
    }

    /**
     * Queued behind earlier commands with the current handle. Teardown is asynchronous, and
     * nothing waits for it.
     */
    public void uninitialize(){
        Message m = mServiceHandler.obtainMessage();
        m.what = VIDYO_UNINITIALIZE;
        m.arg2 = mCallHandle;
        mServiceHandler.sendMessage(m);
    }

    public void uninitializeMediaOnly(){
        Message m = mServiceHandler.obtainMessage();
        m.what = VIDYO_UNINITIALIZE_MEDIAONLYCLIENT;
        m.arg2 = mCallHandle;
        mServiceHandler.sendMessage(m);

    }

    /**
     * Only an AppClient is resumed, and the client check runs on the caller's thread.
     */
    public void resume(){
        if( getVideoClientType() == 0 ) {
            Message m = mServiceHandler.obtainMessage();
            m.what = VIDYO_RESUME;
            m.arg2 = mCallHandle;
            mServiceHandler.sendMessage(m);
        }
    }


    /**
     * Skipped when no client exists, so the orientation is not remembered for a later client.
     */
    public void setOrientation(int o){
        if( getVideoClientType() == -1 )
            return;
        Message m = mServiceHandler.obtainMessage();
        m.what = VIDYO_API_SETORIENTATION;
        m.arg1 = o;
        m.arg2 = mCallHandle;
        mServiceHandler.sendMessage(m);
    }

    /**
     * Calls handleMessage directly instead of sending. The render therefore runs synchronously on
     * the caller's thread after taking the handler's lock, and it still passes the handle filter
     * and the state dispatch.
     */
    public  void renderPreview() {
        Message m = mServiceHandler.obtainMessage();
        m.what = VIDYO_API_RENDER_PREVIEW;
        m.arg2 = mCallHandle;
        mServiceHandler.handleMessage(m);
    }

    /**
     * Synchronous in the same way as renderPreview.
     */
    public void renderRemote(){
        Message m = mServiceHandler.obtainMessage();
        m.what = VIDYO_API_RENDER_REMOTE;
        m.arg2 = mCallHandle;
        mServiceHandler.handleMessage(m);
    }

    /**
     * Unlike renderPreview and renderRemote, release is queued and runs later on the service
     * thread.
     */
    public void renderRelease(int arg) {
        Message m = mServiceHandler.obtainMessage();
        m.what = VIDYO_API_RENDERRELEASE;
        m.arg1 = arg;
        m.arg2 = mCallHandle;
        mServiceHandler.sendMessage(m);
    }

    /**
     * Skipped when no client exists; the dimensions travel in a Bundle rather than in arg1 and
     * arg2.
     */
    public void resize(int width, int height, int arg){
        if( getVideoClientType() == -1 )
            return;
        Message m = mServiceHandler.obtainMessage();
        m.what = VIDYO_API_RESIZE;
        Bundle b = new Bundle();
        b.putInt(RESIZE_WIDTH_STR, width);
        b.putInt(RESIZE_HEIGHT_STR, height);
        b.putInt(PARTICIPANT_TYPE_STR, arg);
        m.setData(b);
        m.arg2 = mCallHandle;
        mServiceHandler.sendMessage(m);
    }

    /**
     * Dispatched synchronously through handleMessage, like the render calls.
     */
    public void touchEvent(int id, int type, int x, int y){
        if( getVideoClientType() == -1 )
            return;
        Message m = mServiceHandler.obtainMessage();
        VIDYO_TOUCHEVENT_PARMS p = new VIDYO_TOUCHEVENT_PARMS();
        p.id = id;
        p.type = type;
        p.x = x;
        p.y = y;
        m.obj = p;
        m.what = VIDYO_API_TOUCHEVENT;
        m.arg2 = mCallHandle;
        mServiceHandler.handleMessage(m);
    }

    /**
     * Flips mBackCamera on the caller's thread before queuing, and arg1 1 selects the back camera.
     * The handler stops the camera and schedules a restart.
     */
    public void toggleCamera() {
        Message m = mServiceHandler.obtainMessage();
        m.what = VIDYO_API_SETUSEBACKCAMERA;
        m.arg1 = (mBackCamera = !mBackCamera) ? 1 : 0;
        m.arg2 = mCallHandle;
        mServiceHandler.sendMessage(m);
    }

    /**
     * v travels in arg1; the VIDYO_API_STARTCAMERA case calls StartCamera without it.
     */
    public void startCamera(int v) {
        Message m = mServiceHandler.obtainMessage();
        m.what = VIDYO_API_STARTCAMERA;
        m.arg1 = v;
        m.arg2 = mCallHandle;
        mServiceHandler.sendMessage(m);
    }

    public void stopCamera(int v) {
        Message m = mServiceHandler.obtainMessage();
        m.what = VIDYO_API_STOPCAMERA;
        m.arg1 = v;
        m.arg2 = mCallHandle;
        mServiceHandler.sendMessage(m);
    }

    /**
     * Skipped when no client exists; the name is carried in obj.
     */
    public void setRemoteName(String name) {
        if( getVideoClientType() == -1 )
            return;
        Message m = mServiceHandler.obtainMessage();
        m.what = VIDYO_API_SETREMOTENAME;
        m.obj = name;
        m.arg2 = mCallHandle;
        mServiceHandler.sendMessage(m);
    }

    /**
     * Init and uninit codes use the wrapper methods, and the init codes take arg as the port when
     * it is positive and 5464 otherwise; for example, arg 0 gives 5464 and arg 6000 gives 6000.
     * Inits wait up to 6000 ms. Any other code is queued unchanged with arg in arg1 and the
     * current handle.
     */
    public void videoApiCmd(int cmd, int arg, int tunnel){
        Message m = mServiceHandler.obtainMessage();
        m.what = cmd;
        switch(cmd ){
            case VIDYO_INITIALIZE:{
                int port = arg > 0 ? arg : 5464;
                initialize( RADialer.getInstance(), port,null, tunnel, true );
                break;
            }
            case VIDYO_UNINITIALIZE:{
                uninitialize();
                break;
            }
            case VIDYO_INITIALIZE_MEDIAONLYCLIENT:{
                int port = arg > 0 ? arg : 5464;
                initializeMediaOnly( RADialer.getInstance(), port,null, tunnel, true );
                break;
            }
            case VIDYO_UNINITIALIZE_MEDIAONLYCLIENT:{
                uninitializeMediaOnly();
                break;
            }
            default:
                m.arg1 = arg;
                m.arg2 = mCallHandle;
                mServiceHandler.sendMessage(m);
                break;
        }
    }

    /**
     * Copies the bundled raw certificate resource into the app's private files directory in
     * 1024-byte chunks, overwriting any earlier copy, and returns the file path. Any exception is
     * logged and yields null, which is then passed on as the certificate path.
     */
    private String writeCaCertificates(Context ctxt){
        try {
            InputStream is = ctxt.getResources().openRawResource(R.raw.ca_certificates);
            File f = ctxt.getFileStreamPath("ca-certficates.crt");
            FileOutputStream fos = new FileOutputStream(f);
            byte buf[] = new byte[1024];
            int len;
            while((len=is.read(buf))!=-1){
                fos.write(buf, 0, len);
            }
            is.close();
            fos.close();
            return f.getPath();
        } catch (Exception e) {
            Log.e(TAG, "Unable to create ca certificates file" + e.toString());
            return null;
        }
    }

    /**
     * Returns the readable name, or the decimal code for an unmapped value.
     */
    private String getMessageTypeString(int i){
        if( mMessageTypeStringMap.containsKey(i))
            return mMessageTypeStringMap.get(i);
        return String.valueOf(i);
    }

    /**
     * Falls back to the number when the state is unmapped or no RADialer instance exists.
     */
    public String getAppClientGuiStateString(int i){
        Activity a = RADialer.getInstance();
        if( mAppClientGuiStateMap.containsKey(i) && a != null)
            return a.getString(mAppClientGuiStateMap.get(i));
        return String.valueOf(i);
    }

    /**
     * Used only in log lines and may be called from any thread.
     */
    private String getApiStateString(){
        switch( getApiState() ){
            case VIDYO_API_STATE_UNINITIALIZED: return "stateUninitalized";
            case VIDYO_API_STATE_READY: return "stateReady";
        }
        return "stateUnknown";
    }
}
