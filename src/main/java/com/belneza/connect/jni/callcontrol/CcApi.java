/*
 * Connects a native call-control engine to the Android UI. The methods declared native are
 * implemented through JNI and carry commands into the engine. The callback methods turn engine
 * events into android.os.Message objects and send them to the one Handler given to
 * setMessageHandler. initialize must run first: it creates the telephony helper, sets up JNI call
 * control and starts the control thread. Each Message is identified by its what value (a Message*
 * constant), with a subtype in arg1 and a payload in arg2, obj or a Bundle under the key
 * constants. Line-registration and network state are kept in fields for queries, video commands go
 * to the service's video manager, and the constants give the integer codes that these methods
 * exchange and turn into text.
 */
package com.belneza.connect.jni.callcontrol;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.CallLog;
import android.text.TextUtils;

import com.belneza.connect.LogManager;
import com.belneza.connect.ProvisionHelper;
import com.belneza.connect.R;
import com.belneza.connect.RADialer;
import com.belneza.connect.RADialerUIEngine;
import com.belneza.connect.RegisterService;
import com.belneza.connect.cas.CasManager;
import com.belneza.connect.jni.ax.AxUtils;
import com.belneza.connect.jni.configmgr.configMgr;
import com.belneza.connect.jni.configmgr.configParams;
import com.belneza.connect.jni.peEngine.PeApi;
import com.belneza.connect.ui.mainscreen.DashBoardScreen;
import com.belneza.connect.ui.menuscreen.MainSettingScreen;
import com.belneza.connect.ui.slidingmenu.framework.RADialerScreenAbstract;
import com.belneza.connect.util.NewRelicHelpers;

public class CcApi {

    private static final String TAG = "CcApi";
    /**
     * The one Handler that gets every event message. It is null until setMessageHandler is called,
     * and while it is null most callbacks log and drop their report.
     */
    private Handler m_observer;
    /**
     * Holds LineStateRegistered or LineStateNotRegistered. initialize sets it to not registered,
     * handleLineState, setRegistered and setNotRegistered overwrite it, and isRegistered reads it.
     */
    private int m_line_state;
    private int m_audio_route_state;

    public static int MAX_CALLS = 2;
    public static int MAX_LINES = 1;

    // CallStates, please also update stateToText(int state, boolean isAddVideoCall)
    // when you update this list.
    public final static int CallStateIdle = 0; // call is idle
    public final static int CallStateDialling = 1; // digits are being collected
    public final static int CallStateProceeding = 2; // digits are being processed
    public final static int CallStateAlerting = 3; // the called party is being alerted
    public final static int CallStateOffering = 4; // incoming call waiting to be accepted or ignored
    public final static int CallStateAnswering = 5; // call has been established
    public final static int CallStateConnected = 6; // media has been connected on the call
    public final static int CallStateOnHold = 7; // call is on hold
    public final static int CallStateDisconnecting = 8; // call is disconnecting
    public final static int CallStateDisconnected = 9; // call is disconnected
    public final static int CallStateHandover = 10; // temporary state while a handover is performed
    public final static int CallStateTransfer = 11; // transfer state
    public final static int CallStateCallInfo =  12; // lite call state for sending additional data
    public final static int CallStateConferenceConnected = 13;
    public final static int CallStateConferenceBecomingRegularCall = 14;
    public final static int CallStateReserved = 15;

    /**
     * Values for Message.what. The numbers are not declared in order (7 and 12 to 17 appear out of
     * sequence), so receivers should match them by name. handleLineState sends the literal 0,
     * which equals MessageLineStatus.
     */
    public static final int MessageLineStatus = 0;
    public static final int MessageCallStatus = 1;
    public static final int MessageAudioRouteStatus = 2;
    public static final int MessageNewVersionAvailable = 3;
    public static final int MessageNewVoiceMail = 4;
    public static final int MessageUploadEvent = 5;
    public static final int MessageNeedReprovision = 6;
    public static final int MessageCallFailedEvent = 8;
    public static final int MessageApiErrMsg = 9;
    public static final int MessageReverseDialEvent = 10;
    public static final int MessageUACSTAEvent = 11;
    public static final int MessagePeEvent = 7;
    public static final int MessagePeUIMContactData = 17;
    public static final int MessageNetworkStatusEvent = 14;
    public static final int MessageContinueWithAudioCallEvent = 13;
    public static final int MessageIncomingAddVideoEvent = 12;
    public static final int MessageNeedRefreshingTicket = 15;
    public static final int MessageNotifyRTPStatistics = 16;

    /**
     * Bundle key under which peEvent stores its payload. The stored type depends on the event (a
     * Parcelable, a Parcelable list, an int or a String), so a receiver must pick the getter from
     * arg1.
     */
    public static final String MessagePeEvent_Data = "peData";
    /**
     * Bundle key for the contact list that peEventCHM stores for PEMSG_TYPE_CHMUIM_INFO_LIST.
     */
    public static final String MessageUIMContact_Data = "pUIMContactData";

    /**
     * Bundle keys read by receivers of MessageNewVersionAvailable and MessageNewVoiceMail, filled
     * by promptDownLoadNewVersionDialog and notifyVoiceMail.
     */
    public static final String MessageNewVersionAvailable_URL = "imgUrl";
    public static final String MessageNewVersionAvailable_Version = "newVersion";
    public static final String MessageNewVoiceMail_MWI = "mwi";
    public static final String MessageNewVoiceMail_NewVmail = "newVmail";
    public static final String MessageNewVoiceMail_OldVmail = "oldVmail";
    public static final String MessageNewVoiceMail_HighPriVmail = "highPriVmail";
    public static final String MessageNewVoiceMail_NormalVmail = "normalVmail";

    public static final int NETWORK_LEAVED = 0;
    public static final int NETWORK_ENTERED = 1;

    public static final int CONNECTION_TYPE_NONE = -1;
    public static final int CONNECTION_TYPE_WIFI = 0;
    public static final int CONNECTION_TYPE_CELL_DATA = 1;

    /**
     * Created and JNI-initialized inside initialize, so it is null on an instance that has not
     * been initialized.
     */
    public CcTelephony m_telephony;
    /**
     * Written only by videoApiCmd: a fixed nonzero value on VIDEO_START_VIDEOCALL and zero on
     * VIDEO_STOP_VIDEOCALL.
     */
    private long appClient = 0L;
    /**
     * Written only by videoApiCmd: a fixed nonzero value on MEDIA_ONLY_START_CLIENT and zero on
     * MEDIA_ONLY_STOP_CLIENT.
     */
    private long mediaOnlyClientHandle = 0L;

    /**
     * callStateObject.videoClient starts as VIDEO_CLIENT_NONE, and handleCallState overwrites it
     * with the reported value.
     */
    public static final int VIDEO_CLIENT_NONE    = -1;
    public static final int VIDEO_CLIENT_AVC    =  1;
    public static final int VIDEO_CLIENT_SVC     = 0;

    /**
     * The known call types each use one bit (1, 2, 4, 8), so a base type can be combined with the
     * reverse-dial offset below.
     */
    public final static int CallTypeUnknown = 0;
    public final static int CallTypeSIP = 1;
    public final static int CallTypeCell = 2;
    public final static int CallTypeCellData = 4;
    public final static int CallTypeSIPData = 8;

    /**
     * Reverse-dial variants are the base type plus 16. For example, SIP is 1 + 16 = 17, cell data
     * is 4 + 16 = 20 and SIP data is 8 + 16 = 24. callTypeToText names these three sums and no
     * others.
     */
    public final static int CallTypeSIPRV = (16 + 1);
    public final static int CallTypeCellDataRV = (16 + 4);
    public final static int CallTypeSIPDataRV = (16 + 8);

    /**
     * Command codes run from 1 to 33 and are declared in descending order. CCMSG_TYPE_LAST_CCMSG
     * is 34, one above the highest code.
     */
    public final static int CCMSG_TYPE_HOLD_CALL = 1;
    public final static int CCMSG_TYPE_LAST_CCMSG = 34;
    public final static int CCMSG_TYPE_SHUTDOWN_VOICE_ENGINE = 33;
    public final static int CCMSG_TYPE_AUDIORESUME = 32;
    public final static int CCMSG_TYPE_AUDIOROUTESTATUSCHANGE = 31;
    public final static int CCMSG_TYPE_PLAYMESSAGEALERT = 30;
    public final static int CCMSG_TYPE_TUNNEL_CONNECTIVITY_CALLBACK = 29;
    public final static int CCMSG_TYPE_SIP_REGISTER = 28;
    public final static int CCMSG_TYPE_SET_APPSTATE = 27;
    public final static int CCMSG_TYPE_CALLEDAREVENT = 26;
    public final static int CCMSG_TYPE_POWERNOTIFY = 25;
    public final static int CCMSG_TYPE_SET_INCALLEC = 24;
    public final static int CCMSG_TYPE_SENDFLASH = 23;
    public final static int CCMSG_TYPE_CALLFORWARD = 22;

    public final static int CCMSG_TYPE_GET_RTPLOSS = 21;

    public final static int CCMSG_TYPE_MERGECALLS = 20;
    public final static int CCMSG_TYPE_APP_INIT = 19;
    public final static int CCMSG_TYPE_SET_MANDATORY = 18;
    public final static int CCMSG_TYPE_SET_VOLUME = 17;
    public final static int CCMSG_TYPE_CONFIG_UPDATE = 16;
    public final static int CCMSG_TYPE_SWAP = 15;
    public final static int CCMSG_TYPE_TRANSFER = 14;
    public final static int CCMSG_TYPE_SEND_DTMF = 13;
    public final static int CCMSG_TYPE_ACTIVATE_BLUETOOTH = 12;
    public final static int CCMSG_TYPE_ACTIVATE_SPEAKER = 11;
    public final static int CCMSG_TYPE_SET_MUTE = 10;
    public final static int CCMSG_TYPE_BEGIN_HANDOVER = 9;
    public final static int CCMSG_TYPE_NETWORK_CHANGE = 8;
    public final static int CCMSG_TYPE_CELL_LINE_CALLBACK = 7;
    public final static int CCMSG_TYPE_SILENT_CALL = 6;
    public final static int CCMSG_TYPE_IGNORE_CALL = 5;
    public final static int CCMSG_TYPE_ANSWER_CALL = 4;
    public final static int CCMSG_TYPE_RELEASE_CALL = 3;
    public final static int CCMSG_TYPE_RETRIEVE_CALL = 2;


    /**
     * Subtypes placed in arg1 of a MessageUACSTAEvent message. Each uaCSTA* method sends exactly
     * one of them.
     */
    public final static int CCUACSTAMSG_TYPE_MAKE_CALL                    = 0;
    public final static int CCUACSTAMSG_TYPE_ANSWER_CALL                  = 1;
    public final static int CCUACSTAMSG_TYPE_HOLD_CALL                    = 2;
    public final static int CCUACSTAMSG_TYPE_UNHOLD_CALL                  = 3;
    public final static int CCUACSTAMSG_TYPE_SINGLE_STEP_TRANSFER_CALL    = 4;
    public final static int CCUACSTAMSG_TYPE_CONSULT_TRANSFER_CALL        = 5;
    public final static int CCUACSTAMSG_TYPE_CONFERENCE_CALL              = 6;
    public final static int CCUACSTAMSG_TYPE_MUTE_CALL                    = 7;

    public final static int CMSG_TYPE_MAKE_CALL = 0;
    public final static int eReverDialCall = 2;

    private int m_network_state;

    public static int ServiceTypeSIP = 0;
    public static int ServiceTypeSIPData = 1;
    public static int ServiceTypeCellData = 2;
    public static int ServiceTypeUnknown = 3;

    // Reverse Dial Reason
    public final static int ReverseErrorNone = 0; // Reverse Error none
    public final static int ReverseErrorNotPermitted = 1; // Reverse dial not permitted
    public final static int ReverseErrorRequired = 2; // reverse dial call required

    /**
     * Payload of MessageReverseDialEvent, built by reverseDialMsgEvent. statusCode holds one of
     * the eRV* codes below.
     */
    public static class reverseDialMsgObj
    {
        public int statusCode;
        public String party;
        public String reason;
        public int callId;
    }

    /**
     * Payload of MessageApiErrMsg, filled field by field by apiErrMsg.
     */
    public static class guimsgApiErrorConfigObject
    {
        public int msgType;
        public int callId;
        public int error;
    }

    /**
     * reverseDialMsgEvent treats eRVSip406 (6) differently from all other codes: it delivers that
     * message with a delay.
     */
    public final static int eRVNone = 0;
    public final static int eRVSip2xx = 1;
    public final static int eRVSipReject = 2;
    public final static int eRVSipUnauthenticated = 3;
    public final static int eRVSipTerminated = 4;
    public final static int eRVSipSendFailure = 5;
    public final static int eRVSip406 = 6;
    public final static int eRVSipHandoutFailed = 7;
    public final static int eRVSipNoActiveConnection = 8;
    public final static int eRVSip2xxHandout = 9;
    public final static int eRVSipForbidden = 10;
    public final static int eRVSipReverseDialTimeout = 11;
    public final static int eRVSipReverseHandoutTimeout = 12;
    public final static int eRVSipIVRTimeout = 13;

    public static final int CALL_USING_MASK = 1;
    public static int CallDirectionOutgoing = 0;
    public static int CallDirectionIncoming = 1;
    public static final int CallMediaNone = 0;
    /**
     * Media bit flags: audio is 0x1, video is 0x2, and CallMediaVideoAudio 0x3 is the two OR-ed
     * together, so a mask test for either bit also matches 0x3.
     */
    public static final int CallMediaAudioOnly = 0x1;
    public static final int CallMediaVideoOnly = 0x2;
    public static final int CallMediaVideoAudio = 0x3;

    // Reason why a call is in this call state. Only valid in specific call states.
    /**
     * when no reason code
     */
    public static final int CallStateReasonNormal = 0;
    /**
     * when the invite can not been send because of busy networks
     */
    public static final int CallStateReasonNetworkBusy = 2;
    /**
     * when the invite failed because of networks. (maybe unable to resolve host or etc..)
     */
    public static final int CallStateReasonNetworkError = 3;
    /**
     * when a call has been picked up on another desk
     */
    public static final int CallStateReasonRetrieved = 4;
    /**
     * when a transfer is under process
     */
    public static final int CallStateReasonTransfering = 5;
    /**
     * when a call finished transfering
     */
    public static final int CallStateReasonTransfered = 6;
    /**
     * when a call can not be transfered for what ever reason
     */
    public static final int CallStateReasonTransferFailed = 7;
    /**
     * when the call state is disconnected because of a handover
     */
    public static final int CallStateReasonHandover = 8;
    /**
     * when a possible hang up is prohibited for certain calls
     */
    public static final int CallStateReasonHangupNotAllowed = 9;
    /**
     * when a incomming call is marked a direct call
     */
    public static final int CallStateReasonDirectCall = 10;
    /**
     * when a no user or extention has been found by the server
     */
    public static final int CallStateReasonDoesNotExist = 11;
    /**
     * handleCallState turns two reasons into flags on the call object:
     * CallStateReasonAnsweredElsewhere (23) and CallStateReasonReverseDialCallRequired (27).
     */
    public static final int CallStateReasonUserNotFound = 12;
    public static final int CallStateReasonMediaError = 13;
    public static final int CallStateReasonPrivateCall = 14;
    public static final int CallStateReasonReverseDialCall = 15;
    public static final int CallStateReasonCallAdmissionControlBusy = 16;
    public static final int CallStateReasonServerError = 17;
    public static final int CallStateReasonOfferingSilence = 18;
    public static final int CallStateReasonCallRejected = 19;
    public static final int CallStateReasonClickToConferenceFailed = 20;
    public static final int CallStateReasonPartyDropped = 21;
    public static final int CallStateReasonBadRequest = 22;
    public static final int CallStateReasonAnsweredElsewhere = 23;
    public static final int CallStateReasonInterfaceUnavailable = 24;

    public static final int CallStateReasonReverseDialCallCancel = 25;
    public static final int CallStateReasonReverseDialCallFailed = 26;
    public static final int CallStateReasonReverseDialCallRequired = 27;
    public static final int CallStateReasonIntercom = 28;
    public static final int CallStateReasonWhisperPage = 29;
    public static final int CallStateReasonInterfaceUnavailableForVideoCall = 30;

    public static final int CallStateReasonPark = 31;

    public final static int CallStateReasonBusy = 0x01;

    /**
     * For G.711 u-law (0), G.711 A-law (8), G.722 (9) and G.729 (18), these codes equal the static
     * RTP payload types, and codecTypeToPayloadType returns them unchanged. The two iLBC codes (19
     * and 20) both map to 98.
     */
    public final static int CodecTypeUnknown = -1;
    public final static int CodecTypeG711U = 0;
    public final static int CodecTypeG711A = 8;
    public final static int CodecTypeG722 = 9;
    public final static int CodecTypeG729 = 18;
    public final static int CodecTypeILBC30 = 19;
    public final static int CodecTypeILBC20 = 20;

    public final static int eNormalCall = 0;

    public final static int eDirectCall = 1;

    public static final int eCallCellNormal = 0;
    public static final int eCallCellReverseDial = 1;
    public static final int eCallCellDirect = 2;

    public static final int ePowerOn = 0;
    public static final int ePowerUseridle = 1;
    public static final int ePowerScreenoff = 2;

    /**
     * Values kept in m_line_state. LineState_str turns them into text for logs.
     */
    public final static int LineStateRegistered = 0;
    public final static int LineStateNotRegistered = 1;
    public static final int GUI_VIDEO_REMOTE_IP = 0x0;

    public static final int GUI_NETWORK_QUALITY_EXCELLENT	= 0;
    public static final int GUI_NETWORK_QUALITY_GOOD		= 1;
    public static final int GUI_NETWORK_QUALITY_POOR		= 2;
    public static final int GUI_NETWORK_QUALITY_UNUSABLE	= 3;

    /**
     * CC_SUCCESS is the only positive result. CC_ERROR_GENERAL is 0 and every specific error is
     * negative, so initialize can treat any result at or below CC_ERROR_GENERAL as failure.
     */
    public final static int CC_SUCCESS = 1;
    public final static int CC_ERROR_GENERAL = 0;
    public final static int CC_ERROR_ARGS = -1;
    public final static int CC_ERROR_NOTSUPPORTED = -2;
    public final static int CC_ERROR_NOTALLOWED = -3;
    public final static int CC_ERROR_NORESOURCE = -4;
    public final static int CC_ERROR_NOINTERFACE = -5;
    public final static int CC_ERROR_VOICEENGINE = -6;
    public final static int CC_ERROR_RADVISION = -7;

    public final static int CC_ERROR_RV_NOACTIVE_CELLULARTUNNEL = -8;
    public final static int CC_ERROR_RV_MISSINGCONDITION = -9;
    public final static int CC_ERROR_SWAP_NOT_POSSIBLE = -10;
    public final static int CC_ERROR_ADDVIDEO_TO_CELLULARVOICE = -11;
    public static final int CC_ERROR_EMERGENCY_INPROGRESS = -12;
    public static final int CC_ERROR_ANOTHERCALL_INITIATING = -13;
    public static final int CC_ERROR_CONFERENCE_ON_CDMA = -14;
    public static final int CC_ERROR_REINVITE_FAILED = -15;

    public final static int CC_APP_STATE_ACTIVE = 0;
    public final static int CC_APP_STATE_INACTIVE = 1;
    public final static int CC_APP_STATE_BACKGROUND = 2;
    public final static int CC_APP_STATE_FOREGROUND = 3;

    /**
     * Routing flags: 0 is the default interface and every other value is one bit, 0x1 to 0x10.
     * callRoutingToText matches exact values only, so a combination such as 0x3 prints "unknown".
     */
    public static final int eVoiceOverDefaultIntf = 0x0;
    public static final int eVoiceOverWiFi = 0x1;
    public static final int eVoiceOverCellularData = 0x2;
    public static final int eVoiceCellularForwardDial = 0x4;
    public static final int eVoiceCellularReverseDial = 0x8;
    public static final int eVoiceCellularDirect = 0x10;


	/**
	 * Sets nothing. The line state and telephony helper are set up by initialize, and before that
	 * the int fields hold Java's default 0.
	 */
	public CcApi() {

    }

    /**
     * Creates nothing. It returns the CcApi held by the running RegisterService, or logs and
     * returns null when no service exists yet. The cast assumes getService yields a
     * RegisterService.
     */
    public static CcApi getInstance() {
        Context lContext = RegisterService.getService();
        RegisterService lRegisterService = (RegisterService) lContext;

        if (lRegisterService != null) {
            CcApi api = lRegisterService.getCcApi();
            return api;
        } else {
            LogManager.getInstance().debug(TAG, "CcApi.getInstance(): getService() returned null.\n");
            return null;
        }
    }

    /**
     * Resets the line to not registered, then creates the telephony helper and sets it up before
     * call control. The result of initializeJniCallControl is not checked. If thread creation
     * fails, the method returns false and m_telephony stays created but without a phone-state
     * listener.
     */
    public boolean initialize(RegisterService registerService) {
        m_line_state = LineStateNotRegistered;

        m_telephony = new CcTelephony();
        m_telephony.initializeJni();

        initializeJniCallControl(registerService);

        // A zero or negative result is treated as failure, as are all CC_ERROR values. Only this
        // result decides the return value, and the phone-state listener is registered only after
        // the control thread has started.
        if (callCtrlCreateThread(0l) <= CC_ERROR_GENERAL)
        {
            return false;
        }
        m_telephony.registerPhoneStateListener();

        return true;
    }

    /**
     * Replaces the receiver for every later report, and passing null makes most reports be
     * dropped. handleCallState captures the handler at call time, so a change here does not
     * redirect a call-state update that is already posted.
     */
    public void setMessageHandler(Handler observer) {
        m_observer = observer;
    }

    /**
     * A snapshot of one call, built fresh for each state report. The constructor's defaults
     * describe an idle cellular call with no id (-1) and no known codec.
     */
    public static class callStateObject {
        public int callId;
        public long date;

        public String partyNumber;
        public String partyName;
        public String previousNumber;
        public String previousLabel;

        public int reason;
        public int codecType;

        public int state;
        public int type;
        public int callType;
        public boolean isAnswer;
        public boolean isConferenceActive;
        public boolean isConferenceEver;

        public int callRouting;
        public String entityKey;
        public String q850Reason;
        public int q850;
        public long startTime;
        public boolean isVideoCall;
        public int callMedia;
        public int videoClient = VIDEO_CLIENT_NONE;
        public boolean isAnsweredElsewhere = false;
        /**
         * A call counts as finished in either the disconnected (9) or the idle (0) state. Every
         * other state, including disconnecting (8), counts as still live.
         */
        public boolean isDone() {
            return state == CallStateDisconnected || state == CallStateIdle;
        }
        public int reverseErrorReason = ReverseErrorNone;
        public boolean isAnswering = false;
        public boolean isAlreadyRunConnectedAnimation;

        public callStateObject() {
            // -1 means no call, the same value that uaCSTAUnHoldCall refuses to send.
            callId = -1;
            partyNumber = "";
            partyName = "";
            reason = -1;
            codecType = CodecTypeUnknown;
            reverseErrorReason = ReverseErrorNone;
            isAnswering = false;
            state = CallStateIdle;
            type = CallTypeCell;
            // callType holds an Android call-log entry type and starts as missed. It is separate
            // from type, which holds the CallType* codes.
            callType = CallLog.Calls.MISSED_TYPE;
            isAnswer = false;
            isConferenceActive = false;
            isConferenceEver = false;

            callRouting = eVoiceOverDefaultIntf;
            isVideoCall = false;
			isAlreadyRunConnectedAnimation = false;
        }

        // determine if the dialed phone number denotes a conference call
        public boolean isMeetingCall() {
            // Needs a separator (a comma or semicolon) and a trailing "%23", the URL-encoded '#'.
            // For example, "5550100,1234%23" is true, "5550100%23" is false because it has no
            // separator, and an empty number is false.
            return !TextUtils.isEmpty(partyNumber) && (partyNumber.contains(",") || partyNumber.contains(";")) && partyNumber.endsWith("%23");
        }
    }

    /**
     * Shows the incoming-video label only for an offering call flagged as video when the dialer
     * supports video. Any other case falls through to the two-argument form, with isHaveVideo used
     * as isAddVideoCall.
     */
    public static String stateToText(int callState, boolean isVideoCall, boolean isHaveVideo) {
        Context context = RADialer.getInstance();
        if (isVideoCall && callState == CallStateOffering && RADialer.mIsSupportVideo)
            return context.getString(R.string.call_state_incomming_video_call);
        return stateToText(callState, isHaveVideo);
    }

    /**
     * Returns "" while no RegisterService exists, so early callers get an empty label instead of
     * an error. isAddVideoCall changes the labels for idle (to blank), proceeding and alerting (to
     * "calling") and offering (to the incoming-call text).
     */
    public static String stateToText(int state, boolean isAddVideoCall) {
        Context service = RegisterService.getService();

        if (null == service) {
            return "";
        }

        switch (state) {
            case CallStateIdle:
                if (isAddVideoCall) {
                    return "";
                }
                return service.getString(R.string.call_state_idle);
            case CallStateDialling:
                return service.getString(R.string.call_state_dialing);
            case CallStateProceeding:
                if (isAddVideoCall) {
                    return service.getString(R.string.call_state_calling);
                }
                return service.getString(R.string.call_state_proceeding);
            case CallStateAlerting:
                if (isAddVideoCall) {
                    return service.getString(R.string.call_state_calling);
                }
                return service.getString(R.string.call_state_alerting);
            case CallStateOffering:
                if (isAddVideoCall) {
                    return service.getString(R.string.call_state_incomming_call);
                }
                return service.getString(R.string.call_state_offering);
            case CallStateAnswering:
                return service.getString(R.string.call_state_answering);
            case CallStateConnected:
                return service.getString(R.string.call_state_connected);
            case CallStateOnHold:
                if (isAddVideoCall) {
                    return service.getString(R.string.call_state_onhold);
                }
                return service.getString(R.string.call_state_onhold);
            case CallStateDisconnecting:
                return service.getString(R.string.call_state_disconnecting);
            case CallStateDisconnected:
                return service.getString(R.string.call_state_disconnected);
            case CallStateHandover:
                return service.getString(R.string.call_state_handover);
            case CallStateTransfer:
                return service.getString(R.string.call_state_transfer);
            case CallStateCallInfo:
                return service.getString(R.string.call_state_callInfo);
            case CallStateConferenceConnected:
                return service.getString(R.string.call_state_callStateConferenceConnected);
            case CallStateConferenceBecomingRegularCall:
                return service.getString(R.string.call_state_conferenceBecomingRegularCall);
            case CallStateReserved:
                return service.getString(R.string.call_state_reserved);
            // Any value outside 0 to 15 gets the generic unknown string instead of an exception.
            default:
                return service.getString(R.string.unknown);
        }
    }

    /**
     * Used only for log output. It returns an English constant name and does not localize it.
     */
    public static String LineState_str(int lineState) {
        switch (lineState) {
            case LineStateRegistered:
                return "LineStateRegistered";
            case LineStateNotRegistered:
                return "LineStateNotRegistered";

            default:
                return "(unrecognized)";
        }
    }

    /**
     * Stores the new line state, then sends MessageLineStatus with the state in arg1 and the error
     * code in arg2. If no handler is set, only the stored state changes.
     */
    public void handleLineState(int lineId, int lineState, int errorCode) {
        String lLineState = LineState_str(lineState);
        LogManager.getInstance().debug("0", "CcApi.handleLineState(): lineId="+ lineId + "state=" + lLineState + " type=" + errorCode +"\n");

        // Stored before the handler check so that isRegistered is correct even when no UI is
        // listening.
        m_line_state = lineState;
        if (m_observer == null) {
            return;
        }
        Message msg = Message.obtain();
        msg.what = 0;
        msg.arg1 = lineState;
        msg.arg2 = errorCode;

        // Drops any line-state message still queued, so the handler sees only the newest one. For
        // example, if "not registered" is queued and "registered" arrives before the handler runs,
        // only "registered" is delivered.
        if (m_observer.hasMessages(msg.what)) {
            m_observer.removeMessages(msg.what);
        }

        m_observer.sendMessage(msg);
    }

    /**
     * Sends a make-call subtype with arg2 set to 1 for video and 0 for audio. The line id goes in
     * obj as a String, not in arg1, because arg1 holds the subtype.
     */
    public void uaCSTAMakeCall(String lineId, boolean isVideoCall)
    {
        LogManager.getInstance().debug("0", "CcApi.uaCSTAMakeCall(): lineId="+ lineId);

        if (m_observer == null) {
            return;
        }

        Message msg = Message.obtain();
        msg.what = MessageUACSTAEvent;
        msg.arg1 = CCUACSTAMSG_TYPE_MAKE_CALL;
        msg.arg2 = isVideoCall?1:0;
        msg.obj = lineId;
        m_observer.sendMessage(msg);
    }

    public void uaCSTAAnswerCall()
    {
        LogManager.getInstance().debug("0", "CcApi.uaCSTAAnswerCall()");

        if (m_observer == null) {
            return;
        }

        Message msg = Message.obtain();
        msg.what = MessageUACSTAEvent;
        msg.arg1 = CCUACSTAMSG_TYPE_ANSWER_CALL;
        m_observer.sendMessage(msg);
    }

    public void uaCSTAHoldCall()
    {
        LogManager.getInstance().debug("0", "CcApi.uaCSTAHoldCall()");

        if (m_observer == null) {
            return;
        }

        Message msg = Message.obtain();
        msg.what = MessageUACSTAEvent;
        msg.arg1 = CCUACSTAMSG_TYPE_HOLD_CALL;
        m_observer.sendMessage(msg);
    }

    /**
     * A callId of -1, meaning no call, is ignored. Otherwise the id goes in obj as a boxed Integer
     * rather than in arg2, so receivers must unbox it.
     */
    public void uaCSTAUnHoldCall(int callId)
    {
        LogManager.getInstance().debug("0", "CcApi.uaCSTAUnHoldCall(): callID=" + callId);

        if (m_observer == null) {
            return;
        }
        if (callId == -1) {
            return;
        }

        Message msg = Message.obtain();
        msg.what = MessageUACSTAEvent;
        msg.arg1 = CCUACSTAMSG_TYPE_UNHOLD_CALL;
        msg.obj = callId;
        m_observer.sendMessage(msg);
    }

    /**
     * The call id goes in arg2 and the transfer target String in obj. The target is passed through
     * as is, even when it is null.
     */
    public void uaCSTASingleStepTransferCall(int callId, String transferTo)
    {
        LogManager.getInstance().debug("0", "CcApi.uaCSTASingleStepTransferCall(): callID=" + callId + "transferTo=" + transferTo );

        if (m_observer == null) {
            return;
        }
        Message msg = Message.obtain();
        msg.what = MessageUACSTAEvent;
        msg.arg1 = CCUACSTAMSG_TYPE_SINGLE_STEP_TRANSFER_CALL;
        msg.arg2 = callId;
        msg.obj = transferTo;
        m_observer.sendMessage(msg);
    }

    public void uaCSTAConferenceCall()
    {
        LogManager.getInstance().debug("0", "CcApi.uaCSTAConferenceCall()");

        if (m_observer == null) {
            return;
        }

        Message msg = Message.obtain();
        msg.what = MessageUACSTAEvent;
        msg.arg1 = CCUACSTAMSG_TYPE_CONFERENCE_CALL;
        m_observer.sendMessage(msg);
    }

    /**
     * Only the call id goes in arg2. The receiver decides which consulting call completes the
     * transfer.
     */
    public void uaCSTAConsultTransferComplete(int callId)
    {
        LogManager.getInstance().debug("0", "CcApi.uaCSTAConsultTransferComplete()");

        if (m_observer == null) {
            return;
        }

        Message msg = Message.obtain();
        msg.what = MessageUACSTAEvent;
        msg.arg1 = CCUACSTAMSG_TYPE_CONSULT_TRANSFER_CALL;
        msg.arg2 = callId;
        m_observer.sendMessage(msg);
    }

    /**
     * The mute flag goes in obj as a boxed Boolean, and arg2 is left at 0.
     */
    public void uaCSTAMuteCall(boolean isMute)
    {
        LogManager.getInstance().debug(TAG, "CcApi.uaCSTAMuteCall(): isMute=" + isMute);

        if (m_observer == null) {
            return;
        }

        Message msg = Message.obtain();
        msg.what = MessageUACSTAEvent;
        msg.arg1 = CCUACSTAMSG_TYPE_MUTE_CALL;
        msg.obj = isMute;
        m_observer.sendMessage(msg);
    }

    /**
     * The only synchronized method here, so concurrent statistics reports are serialized on this
     * instance. The text goes in obj unchanged.
     */
    public synchronized void notifyRTPStatistics(String str)
    {
        if (m_observer == null) {
            return;
        }

        Message msg = Message.obtain();
        msg.what = MessageNotifyRTPStatistics;
        msg.obj = str;
        m_observer.sendMessage(msg);
    }

    /**
     * Logs every field, then wraps the values in a new callStateObject and hands it to the handler
     * as MessageCallStatus. If no handler is set, the update is logged only.
     */
    public void handleCallState(int callId, int callState, int reason,
                                int type, int q850, String partyNumber, String partyName,
                                String entityKey, String q850Reason, int callMedia, int videoClient, int codecType)
    {
        LogManager.getInstance().debug(TAG, "CcApi.handleCallState()"
                    + " callId=" + callId
                    + " state=" + stateToText(callState,false) +"(" + callState + ")"
                    + " type=" + type
                    + " reason=" + reason
                    + " q850=" + q850
                    + " partyNumber=" + partyNumber
                    + " partyName=" + partyName
                    + " entityKey=" + entityKey
                    + " q850Reason=" + q850Reason
                    + " callMedia:" + callMedia
                    + " videoClientType:" + videoClient
                    + " codecType:" + codecType);

        if (m_observer == null) {
            return;
        }

        Message msg = Message.obtain();
        msg.what = MessageCallStatus;

        callStateObject obj = new callStateObject();
        obj.callId = callId;
        obj.state = callState;
        obj.reason = reason;
        obj.type = type;
        obj.q850 = q850;
        obj.partyNumber = partyNumber;
        obj.partyName = partyName;
        obj.entityKey = entityKey;
        obj.q850Reason = q850Reason;
        obj.callMedia = callMedia;
        obj.videoClient = videoClient;
        obj.codecType = codecType;

        // The reason is a single value, so at most one of these flags is set. For example, reason
        // 23 sets isAnsweredElsewhere, reason 27 sets reverseErrorReason to ReverseErrorRequired,
        // and any other reason leaves both at their defaults.
        if (reason == CallStateReasonAnsweredElsewhere) {
            obj.isAnsweredElsewhere = true;
        }
        else if (reason == CallStateReasonReverseDialCallRequired) {
            obj.reverseErrorReason = ReverseErrorRequired;
        }

        // startTime is stamped on this side of the bridge, and only for the connected state.
        // Objects for every other state keep 0.
        if (callState == CallStateConnected)
        {
            obj.startTime = System.currentTimeMillis();
        }

        msg.obj = obj;

        // The handler is copied into a final local so that the runnable uses the handler current
        // at this moment, even if setMessageHandler replaces it before the runnable runs.
        final Message finalMsg = msg;
        final Handler observer = m_observer;
        // handleMessage is called directly from a posted Runnable. It runs on the handler's thread
        // in queue order, but it skips Handler.dispatchMessage, so no Handler.Callback sees the
        // message. hasMessages and removeMessages for MessageCallStatus also never find these
        // updates.
        observer.post(new Runnable() {
            @Override
            public void run()
            {
                observer.handleMessage(finalMsg);
            }
        });
    }

    /**
     * The route state is stored before the handler check, so it is kept even with no listener. res
     * goes in arg1 and the route state in arg2.
     */
    public void handleAudioRouteStatus(final int res, final int audioRouteState) {
        LogManager.getInstance().debug("handleAudioRouteStatus:", "route=" + res + " state=" + audioRouteState);

        m_audio_route_state = audioRouteState;

        if (m_observer == null) {
            return;
        }

        Message msg = Message.obtain();
        msg.what = MessageAudioRouteStatus;
        msg.arg1 = res;
        msg.arg2 = audioRouteState;
        m_observer.sendMessage(msg);
    }

    /**
     * True only after handleLineState or setRegistered has stored LineStateRegistered. initialize
     * resets this to false.
     */
    public boolean isRegistered() {
        return m_line_state == LineStateRegistered;
    }

    public void setRegistered() {
        m_line_state = LineStateRegistered;
    }

    public void setNotRegistered() {
        m_line_state = LineStateNotRegistered;
    }

    /**
     * Both strings travel in the message Bundle under the MessageNewVersionAvailable_* keys. No
     * other Message fields are used.
     */
    public void promptDownLoadNewVersionDialog(String newVersion, String imgUrl) {
        LogManager.getInstance().debug("promptDownLoadNewVersionDialog:", "newVersion=" + newVersion + " imgUrl="
                + imgUrl);

        if (m_observer == null) {
            return;
        }
        Bundle bd = new Bundle();
        bd.putString(MessageNewVersionAvailable_Version, newVersion);
        bd.putString(MessageNewVersionAvailable_URL, imgUrl);

        Message msg = Message.obtain();
        msg.what = MessageNewVersionAvailable;
        msg.setData(bd);
        m_observer.sendMessage(msg);
    }

    /**
     * The waiting-indicator flag and the four counts are put in a Bundle under the
     * MessageNewVoiceMail_* keys. The receiver has to read each of them by key.
     */
    public void notifyVoiceMail(boolean mwi, int newVmail, int oldVmail, int highPriVmail, int normalVmail) {
        LogManager.getInstance().debug(
                "notifyVoiceMail:",
                "mwi=" + mwi + "newVmail=" + newVmail + " oldVmail=" + oldVmail + " highPriVmail=" + highPriVmail
                        + " normalVmail=" + normalVmail);

        if (m_observer == null) {
            return;
        }
        Bundle bd = new Bundle();
        bd.putBoolean(MessageNewVoiceMail_MWI, mwi);
        bd.putInt(MessageNewVoiceMail_NewVmail, newVmail);
        bd.putInt(MessageNewVoiceMail_OldVmail, oldVmail);
        bd.putInt(MessageNewVoiceMail_HighPriVmail, highPriVmail);
        bd.putInt(MessageNewVoiceMail_NormalVmail, normalVmail);

        Message msg = Message.obtain();
        msg.what = MessageNewVoiceMail;
        msg.setData(bd);
        m_observer.sendMessage(msg);

    }

    /**
     * Passes the event code through unchanged in arg1.
     */
    public void uploadEventObserver(int event) {
        LogManager.getInstance().debug("uploadEvent:", "event=" + event);

        if (m_observer == null) {
            return;
        }

        Message msg = Message.obtain();
        msg.what = MessageUploadEvent;
        msg.arg1 = event;
        m_observer.sendMessage(msg);
    }

    /**
     * The provisioned flag is cleared in configuration before the handler check, so it is reset
     * even when no UI is listening. After that, the UI gets a message with no payload.
     */
    public void needReprovision() {
        LogManager.getInstance().debug("needReprovision:", "needReprovision");
        configMgr.setIntValue(configMgr.RAConfigGroupCommon, configParams.RA_APP_PROVISIONED, 0L);
        if (m_observer == null) {
            return;
        }

        Message msg = Message.obtain();
        msg.what = MessageNeedReprovision;
        m_observer.sendMessage(msg);
    }

    /**
     * The message carries nothing but its what value. Unlike needReprovision, no configuration is
     * changed.
     */
    public void needRefreshingTicket() {
        LogManager.getInstance().debug("needRefreshingTicket:", "needRefreshingTicket");

        if (m_observer == null) {
            return;
        }

        Message msg = Message.obtain();
        msg.what = MessageNeedRefreshingTicket;
        m_observer.sendMessage(msg);
    }

    /*
     * video API commands
     */
    private final static int VIDEO_START_VIDEOCALL = 1000;
    private final static int VIDEO_STOP_VIDEOCALL = 1001;
    /**
     * videoApiCmd matches these four codes to update appClient or mediaOnlyClientHandle. It
     * forwards every code to the video manager either way.
     */
    private final static int MEDIA_ONLY_START_CLIENT = 1010;
    private final static int MEDIA_ONLY_STOP_CLIENT = 1011;

    /**
     * Delivered as MessageCallFailedEvent with the event code in arg1 and nothing else.
     */
    public void callErrMsgEvent(int event)
    {
        LogManager.getInstance().debug("callErrMsgEvent:", "event=" + event);

        if (m_observer == null) {
            return;
        }

        Message msg = Message.obtain();
        msg.what = MessageCallFailedEvent;
        msg.arg1 = event;
        m_observer.sendMessage(msg);
    }

    /**
     * Payload of MessageNetworkStatusEvent. When no handler is set, it is also the object handed
     * straight to the UI engine.
     */
    public static class NetworkStatusMsgObj
    {
        public int networkState;
    }

    /**
     * Unlike the other callbacks, this one does not drop the report when no handler is set. It
     * gives the status object to the UI engine, if one exists, so the state is still recorded.
     */
    public void callNetWorkStatusEvent(int networkState)
    {
        LogManager.getInstance().debug("callNetWorkStatusEvent:", "networkState=" + networkState);

        NetworkStatusMsgObj msgObj = new NetworkStatusMsgObj();
        msgObj.networkState = networkState;
        if (m_observer == null)
        {
            // This fallback relies on RegisterService.getService() returning a live service. Only
            // the UI engine is checked for null.
            RegisterService lService = RegisterService.getService();
            RADialerUIEngine lRADialerUIEngine = lService.getUIEngine();
            if (lRADialerUIEngine != null) {
                lRADialerUIEngine.setNetworkStatusObj(msgObj);
            }
            return;
        }

        Message msg = Message.obtain();
        msg.what = MessageNetworkStatusEvent;
        msg.obj = msgObj;
        m_observer.sendMessage(msg);
    }

    /**
     * The call id goes in obj as a boxed Integer.
     */
    public void callIncomingAddVideo(int callId)
    {
        LogManager.getInstance().debug("callIncomingAddVideo:", "callId=" + callId);

        if (m_observer == null) {
            return;
        }

        Message msg = Message.obtain();
        msg.what = MessageIncomingAddVideoEvent;
        msg.obj = callId;
        m_observer.sendMessage(msg);
    }

    /**
     * Sends no message. It records a handover metric through NewRelicHelpers, tagged with the
     * active call's number, and does nothing when there is no active call.
     */
    public void guiMsgHandover(int handoverType, boolean isAnswer, boolean isConferenceActive, boolean isVideo, String errMsg)
    {
        callStateObject lCallStateObj = RADialerUIEngine.getInstance().getUIState().getActiveCall();
        if (lCallStateObj == null){
            return;
        }
        NewRelicHelpers.recordHandoverEvents(lCallStateObj.partyNumber, handoverType, isAnswer, isConferenceActive, isVideo, errMsg);
    }

    /**
     * The call data string goes in obj unchanged, and it is skipped when no handler is set.
     */
    public void callContinueWithAudioCall(String callData)
    {
        if (m_observer == null) {
            return;
        }

        Message msg = Message.obtain();
        msg.what = MessageContinueWithAudioCallEvent;
        msg.obj = callData;
        m_observer.sendMessage(msg);
    }

    /**
     * Wraps the status, call id, party and reason in a reverseDialMsgObj and sends it as
     * MessageReverseDialEvent.
     */
    public void reverseDialMsgEvent(int statusCode, int callId, String party, String reason) {
        LogManager.getInstance().debug("reverseDialMsgEvent:", "event=" + statusCode);

        if (m_observer == null) {
            return;
        }

        Message msg = Message.obtain();
        msg.what = MessageReverseDialEvent;

        reverseDialMsgObj obj = new reverseDialMsgObj();
        obj.statusCode = statusCode;
        obj.callId = callId;
        obj.party = party;
        obj.reason = reason;
        msg.obj = obj;

        // A 406 status is delivered 500 ms late while all other codes go out at once. For example,
        // a 406 followed at once by a status 1 (eRVSip2xx) reaches the handler after that status
        // 1.
        if (obj.statusCode == eRVSip406) {
            m_observer.sendMessageDelayed(msg, 500);
        }
        else {
            m_observer.sendMessage(msg);
        }

    }

    /**
     * Logs at error level rather than debug, then sends the three values as a
     * guimsgApiErrorConfigObject.
     */
    public void apiErrMsg(int msgType, int callId, int error) {
        LogManager.getInstance().error("CcApi.apiErrMsg():", "callId=" + callId + " msgType=" + msgType + " error="
                + error);

        if (m_observer == null) {
            return;
        }

        Message msg = Message.obtain();
        msg.what = MessageApiErrMsg;

        guimsgApiErrorConfigObject obj = new guimsgApiErrorConfigObject();
        obj.callId = callId;
        obj.msgType = msgType;
        obj.error = error;
        msg.obj = obj;

        m_observer.sendMessage(msg);
    }

    /**
     * Presence event codes 0 to 14 and 16 to 27. No constant has the value 15, so an event with
     * that code falls to peEvent's default branch.
     */
    private static final int PEMSG_TYPE_PRESENSE_STATUS = 0;
    private static final int PEMSG_TYPE_PRESENSE_BODYLIST_UPDATE = 1;
    private static final int PEMSG_TYPE_OWNER_PRESENTITY_INFO = 2;
    private static final int PEMSG_TYPE_PRESENTITY_INFO = 3;
    private static final int PEMSG_TYPE_PRESENTITY_INFO_LIST = 4;
    private static final int PEMSG_TYPE_BODY_ADD = 5;
    private static final int PEMSG_TYPE_BODY_REMOVE = 6;
    private static final int PEMSG_TYPE_BODY_MODIFY = 7;
    private static final int PEMSG_TYPE_BODY_RESET = 8;
    private static final int PEMSG_TYPE_BODY_LIST_OPERATION = 9;
    private static final int PEMSG_TYPE_GROUP_ADD = 10;
    private static final int PEMSG_TYPE_GROUP_REMOVE = 11;
    private static final int PEMSG_TYPE_GROUP_MODIFY = 12;
    private static final int PEMSG_TYPE_GROUP_RESET = 13;
    private static final int PEMSG_TYPE_PRESENSE_BODYLIST_UPDATED = 14;
    private static final int PEMSG_TYPE_ERROR = 16;
    private static final int PEMSG_TYPE_PRESENSE_APPOINTMENT = 17;
    private static final int PEMSG_TYPE_PRESENSE_LOGIN = 18;
    private static final int PEMSG_TYPE_PRESENSE_LOGIN_START = 19;
    private static final int PEMSG_TYPE_PRESENSE_LOGOFF = 20;
    private static final int PEMSG_TYPE_WATCHERINFO = 21;
    private static final int PEMSG_TYPE_SEARCH = 22;
    private static final int PEMSG_TYPE_PRESENCE_ENABLE = 23;
    private static final int PEMSG_TYPE_PESERVICE = 24;
    private static final int PEMSG_TYPE_PRESENCE_IM_CONFERENCE_STATUS = 25;
    private static final int PEMSG_TYPE_PRESENCE_IM_CONFERENCE_ID = 26;
    private static final int PEMSG_TYPE_GROUP_ADD_ID = 27;

    /**
     * These values overlap PEMSG codes 0, 1 and 4. peEventCHM reads them in its own switch and
     * sends them under MessagePeUIMContactData, so they cannot be mixed up with presence events.
     */
    private static final int PEMSG_TYPE_CHMUIM_ATTR_CHNAGE = 0;
    private static final int PEMSG_TYPE_CHMUIM_INFO_LIST = 1;
    private static final int PEMSG_TYPE_CHMUIM_INFO_ATTR_ERROR = 4;

    /**
     * Turns the native data at pData into Java objects chosen by msgType, releases the native
     * data, and then sends MessagePeEvent with msgType in arg1 and the objects in the Bundle.
     */
    public void peEvent(int msgType, long pData, boolean isFree) {

        // Types whose case does nothing but log still send a message, with an empty Bundle.
        Bundle bd = new Bundle();

        switch(msgType)
        {
            case PEMSG_TYPE_PRESENSE_STATUS:
                AxUtils.axLog(4, 1, "presenceEvent: PEMSG_TYPE_PRESENSE_STATUS\n");
                break;
            case PEMSG_TYPE_PRESENSE_BODYLIST_UPDATE:
                AxUtils.axLog(4, 1, "presenceEvent: PEMSG_TYPE_PRESENSE_BODYLIST_UPDATE\n");
                break;
            case PEMSG_TYPE_OWNER_PRESENTITY_INFO:
                AxUtils.axLog(4, 1, "presenceEvent: PEMSG_TYPE_OWNER_PRESENTITY_INFO\n");
                bd.putParcelable(MessagePeEvent_Data, PeApi.GetPeApiPresenceData(pData));
                break;
            case PEMSG_TYPE_PRESENTITY_INFO:
                AxUtils.axLog(4, 1, "presenceEvent: PEMSG_TYPE_PRESENTITY_INFO\n");
                bd.putParcelable(MessagePeEvent_Data, PeApi.GetPeApiPresenceData(pData));
                break;
            case PEMSG_TYPE_PRESENTITY_INFO_LIST:
                AxUtils.axLog(4, 1, "presenceEvent: PEMSG_TYPE_PRESENTITY_INFO_LIST\n");
                bd.putParcelableArrayList(MessagePeEvent_Data, PeApi.GetListPeApiPresenceData(pData));
                break;
            case PEMSG_TYPE_BODY_ADD:
                AxUtils.axLog(4, 1, "presenceEvent: PEMSG_TYPE_BODY_ADD\n");
                bd.putParcelable(MessagePeEvent_Data, PeApi.GetPeApiBuddy(pData));
                break;
            case PEMSG_TYPE_BODY_REMOVE:
                AxUtils.axLog(4, 1, "presenceEvent: PEMSG_TYPE_BODY_REMOVE\n");
                // Removal events carry only an integer read from the native data, not a full
                // object.
                bd.putInt(MessagePeEvent_Data, PeApi.GetIntValue(pData));
                break;
            case PEMSG_TYPE_BODY_MODIFY:
                AxUtils.axLog(4, 1, "presenceEvent: PEMSG_TYPE_BODY_MODIFY\n");
                bd.putParcelable(MessagePeEvent_Data, PeApi.GetPeApiBuddy(pData));
                break;
            case PEMSG_TYPE_BODY_RESET:
                AxUtils.axLog(4, 1, "presenceEvent: PEMSG_TYPE_BODY_RESET\n");
                break;
            case PEMSG_TYPE_BODY_LIST_OPERATION:
                AxUtils.axLog(4, 1, "presenceEvent: PEMSG_TYPE_BODY_LIST_OPERATION\n");
                bd.putParcelableArrayList(MessagePeEvent_Data, PeApi.GetListPeApiBuddy(pData));
                break;
            case PEMSG_TYPE_GROUP_ADD:
                AxUtils.axLog(4, 1, "presenceEvent: PEMSG_TYPE_GROUP_ADD\n");
                bd.putParcelable(MessagePeEvent_Data, PeApi.GetPeApiGroup(pData));
                break;
            case PEMSG_TYPE_GROUP_REMOVE:
                AxUtils.axLog(4, 1, "presenceEvent: PEMSG_TYPE_GROUP_REMOVE\n");
                bd.putInt(MessagePeEvent_Data, PeApi.GetIntValue(pData));
                break;
            case PEMSG_TYPE_GROUP_MODIFY:
                AxUtils.axLog(4, 1, "presenceEvent: PEMSG_TYPE_GROUP_MODIFY\n");
                bd.putParcelable(MessagePeEvent_Data, PeApi.GetPeApiGroup(pData));
                break;
            case PEMSG_TYPE_GROUP_RESET:
                AxUtils.axLog(4, 1, "presenceEvent: PEMSG_TYPE_GROUP_RESET\n");
                break;
            case PEMSG_TYPE_PRESENSE_BODYLIST_UPDATED:
                AxUtils.axLog(4, 1, "presenceEvent: PEMSG_TYPE_PRESENSE_BODYLIST_UPDATED\n");
                break;
            case PEMSG_TYPE_ERROR:
                AxUtils.axLog(4, 1, "presenceEvent: PEMSG_TYPE_ERROR\n");
                bd.putParcelable(MessagePeEvent_Data, PeApi.GetPeError(pData));
                break;
            case PEMSG_TYPE_PRESENSE_APPOINTMENT:
                AxUtils.axLog(4, 1, "presenceEvent: PEMSG_TYPE_PRESENSE_APPOINTMENT\n");
                break;
            case PEMSG_TYPE_PRESENSE_LOGIN:
                AxUtils.axLog(4, 1, "presenceEvent: PEMSG_TYPE_PRESENSE_LOGIN\n");
                bd.putInt(MessagePeEvent_Data, PeApi.GetIntValue(pData));
                break;
            case PEMSG_TYPE_PRESENSE_LOGIN_START:
                AxUtils.axLog(4, 1, "presenceEvent: PEMSG_TYPE_PRESENSE_LOGIN_START\n");
                break;
            case PEMSG_TYPE_PRESENSE_LOGOFF:
                AxUtils.axLog(4, 1, "presenceEvent: PEMSG_TYPE_PRESENSE_LOGOFF\n");
                break;
            case PEMSG_TYPE_WATCHERINFO:
                AxUtils.axLog(4, 1, "presenceEvent: PEMSG_TYPE_WATCHERINFO\n");
                bd.putParcelableArrayList(MessagePeEvent_Data, PeApi.GetListPeApiAckData(pData));
                break;
            case PEMSG_TYPE_SEARCH:
                AxUtils.axLog(4, 1, "presenceEvent: PEMSG_TYPE_SEARCH\n");
                bd.putParcelableArrayList(MessagePeEvent_Data, PeApi.GetListPeApiBuddy(pData));
                break;
            case PEMSG_TYPE_PRESENCE_ENABLE:
                AxUtils.axLog(4, 1, "presenceEvent: PEMSG_TYPE_PRESENCE_ENABLE\n");
                bd.putInt(MessagePeEvent_Data, PeApi.GetIntValue(pData));
                break;
            case PEMSG_TYPE_PESERVICE:
                AxUtils.axLog(4, 1, "presenceEvent: PEMSG_TYPE_PESERVICE\n");
                bd.putParcelable(MessagePeEvent_Data, PeApi.GetPeApiDiscoveryInfo(pData));
                break;
            case  PEMSG_TYPE_PRESENCE_IM_CONFERENCE_STATUS:
                AxUtils.axLog(4, 1, "presenceEvent: PEMSG_TYPE_PRESENCE_IM_CONFERENCE_STATUS\n");
                bd.putParcelable(MessagePeEvent_Data, PeApi.GetPeApiIMSessionStatus(pData));
                break;
            case PEMSG_TYPE_PRESENCE_IM_CONFERENCE_ID:
                AxUtils.axLog(4, 1, "presenceEvent: PEMSG_TYPE_PRESENCE_IM_CONFERENCE_ID\n");
                // The conference id is stored as a String under the same key that other events use
                // for Parcelables.
                bd.putString(MessagePeEvent_Data, PeApi.GetStringValue(pData));
                break;
            case PEMSG_TYPE_GROUP_ADD_ID:
                AxUtils.axLog(4, 1, "presenceEvent: PEMSG_TYPE_GROUP_ADD_ID\n");
                bd.putParcelable(MessagePeEvent_Data, PeApi.GetPeApiGroup(pData));
                break;
            default:
                break;
        }

        // Conversion must come before this release, because the getters above read pData. The
        // release also runs when no handler is set, so the native data is handed back even if the
        // event is dropped.
        PeApi.ReleaseDataPointer(msgType, pData, isFree);

        if (m_observer == null) {
            return;
        }

        Message msg = Message.obtain();
        msg.what = MessagePeEvent;
        msg.arg1 = msgType;
        msg.setData(bd);
        m_observer.sendMessage(msg);
    }

    // UIM contact events; ignored when presence IM is supported.
    public void peEventCHM(int msgType, long pData, boolean isFree) {

        // When presence IM is supported, the method returns before doing anything, including the
        // release call below.
        if (configMgr.isSupportPresenceIM()){
            return;
        }
        Bundle bd = new Bundle();

        switch (msgType) {
            case PEMSG_TYPE_CHMUIM_INFO_LIST:
                AxUtils.axLog(4, 1, "presenceEvent: PEMSG_TYPE_CHMUIM_INFO_LIST\n");
                bd.putParcelableArrayList(MessageUIMContact_Data, PeApi.GetListUIMContactData(pData));
            break;
            // Sends no payload. It asks CasManager to fetch the UIM contacts and groups again, and
            // the empty-Bundle message still follows.
            case PEMSG_TYPE_CHMUIM_ATTR_CHNAGE:
                //update group
                CasManager.getInstance().getUIMContacts();
                CasManager.getInstance().getUIMGroups(true);
            break;
            case PEMSG_TYPE_CHMUIM_INFO_ATTR_ERROR:
                // Schedules message 901 on the UI engine after 100 ms, and the Bundle stays empty.
                RADialerUIEngine.getInstance().sendEmptyMessageDelayed(901, 100L);
                break;
            default:
                break;
        }

        // Runs after the switch, so the list conversion above has already read pData.
        PeApi.ReleaseDataUIMPointer(msgType, pData, isFree);

        if (m_observer == null) {
            return;
        }

        Message msg = Message.obtain();
        msg.what = MessagePeUIMContactData;
        msg.arg1 = msgType;
        msg.setData(bd);
        m_observer.sendMessage(msg);

    }

    /**
     * Forwards every argument unchanged to the service's video manager after logging. It relies on
     * RegisterService.getService() being non-null.
     */
    public void startVideoCall(int callId, String localIP, int localPort, String remoteIP, int rtpPort,
                               String callingParty, int actAsServer, int videoCodec) {
        AxUtils.axLog(4, 0, "startVideoCall: outgoing=" + actAsServer + " callID=" + callId
                + " conf=" + callingParty + " raddr=" + remoteIP + " lvport=" + localPort + " rvrport=" + rtpPort
                + " laddr=" + localIP + " tunnel=" + videoCodec + "\n");

        RegisterService lRegisterService = RegisterService.getService();
        lRegisterService.getVideoManager().startVideoCall(callId, localIP, localPort, remoteIP, rtpPort, callingParty,
                actAsServer, videoCodec);
    }

    /**
     * Logs and forwards the command unchanged to the video manager, with the same reliance on a
     * live service.
     */
    public void mediaOnlyCommand(int command, String ip, int videoPort, int payloadType, int portraitOrientationDisabled) {
        AxUtils.axLog(4, 0, "mediaOnlyCommand: cmd=" + command + " ip=" + ip + " rtpPort="
                + videoPort + " payloadType=" + payloadType + " portraitOrientationDisabled=" + portraitOrientationDisabled + "\n");
        RegisterService lRegisterService = RegisterService.getService();
        lRegisterService.getVideoManager().mediaOnlyCommand(command, ip, videoPort, payloadType, portraitOrientationDisabled);
    }

    /**
     * A pure pass-through to the video manager.
     */
    public void mediaOnlyClientStopSendVideo(int address1) {
        RegisterService lRegisterService = RegisterService.getService();
        lRegisterService.getVideoManager().mediaOnlyClientStopSendVideo(address1);
    }

    /**
     * Updates the local handle fields for the four known command codes and then forwards every
     * code, known or not, to the video manager with its arguments.
     */
    public void videoApiCmd(int api, int arg1, int arg2) {
        AxUtils.axLog(4, 0, "videoApiCmd: cmd=" + api + " arg1=" + arg1 + " arg2=" + arg2 + "\n");

        switch (api) {
            case VIDEO_START_VIDEOCALL:
                appClient = 0xdeadbeefL;
                break;
            case VIDEO_STOP_VIDEOCALL:
                appClient = 0;
                break;
            case MEDIA_ONLY_START_CLIENT:
                mediaOnlyClientHandle = 0xbeefdeadL;
                break;
            case MEDIA_ONLY_STOP_CLIENT:
                mediaOnlyClientHandle = 0;
                break;
            default:
                break;
        }
        RegisterService lRegisterService = RegisterService.getService();
        lRegisterService.getVideoManager().videoApiCmd(api, arg1, arg2);

    }

    /**
     * Branches on section alone and compares it with config parameter names, so section must be
     * non-null. A section that matches neither name changes nothing.
     */
    public void configUpdated(String section, String key) {
        if (section.equals(configParams.RA_I_CC_REVERSEDIAL_MODE)) {
            ProvisionHelper.checkAndSetClientReverseDial(RADialer
                    .getOldReversedialMode(RegisterService.getService()));
        }  else if (section.equals(configParams.RA_I_CC_SIP_DND)) {
            // Only the dashboard and the main settings screen show the do-not-disturb state, so
            // any other current page is left as it is.
            if (RADialer.getInstance() != null) {
                RADialerScreenAbstract currentPage = RADialer.getInstance().getCurrentPage();
                if (currentPage instanceof DashBoardScreen) {
                    ((DashBoardScreen)currentPage).updateDNDIcon();
                }  else if (currentPage instanceof MainSettingScreen) {
                    ((MainSettingScreen)currentPage).refreshDNDCheckbox();
                }
            }

        }
    }

    /**
     * Only records the state for getNetworkState. Unlike the callbacks above, it sends no message.
     */
    public void handleNetworkState(final int state) {
        LogManager.getInstance().debug(TAG, "CcApi.setNetworkState" + state + "\n");

        m_network_state = state;
    }

    /**
     * Returns 0 until handleNetworkState has first been called, because the field keeps Java's
     * default.
     */
    public int getNetworkState() {
        return m_network_state;
    }

    /**
     * The native methods below are implemented through JNI. Among them, this class itself calls
     * only initializeJniCallControl and callCtrlCreateThread, both from initialize.
     */
    public native void callCtrlDestroyThread();

    public native int initializeJniCallControl(Context ctx);

    public native int callCtrlCreateThread(long initFlags);

    public native int callCtrlInitCcMain(long flags);

    public native int callCtrlMakeCall(int lineId, String destination, int callType, boolean isVideoCall, int audioRoute);

    public native int callCtrlAddVideo(int callId);

    public native int callCtrlAcceptAddVideo(int callId);

    public native int callCtrlRejectAddVideo(int callId);

    public native int callCtrlDropVideo(int callId);

    public native int callCtrlHoldCall(int callId);

    public native int callCtrlRetrieveCall(int callId);

    public native int callCtrlReleaseCall(int callId);

    public native int callCtrlAnswerCall(int callId, int lineId);

    public native int callCtrlIgnoreCall(int callId);

    public native int callCtrlSilentCall(int callId);

    public native int callCtrlNetworkChange(final int state);

    public native int callCtrlBeginHandover(final int handoverType, int outcomingCall);

    public native int callCtrlSetMute(int callId, boolean state);

    public native int callCtrlActivateHandset();

    public native int callCtrlActivateSpeaker(int enableSpeaker);

    public native int callCtrlActivateBluetooth(int enableBluetooth);

    public native int callCtrlSendDTMF(int callId, final int digit);

    public native int callCtrlTransfer(int callId, String number, boolean transferType);

    public native int callCtrlSwap();

    public native int callCtrlConfigChange(final int configType);

    public native int callControlConfigUpdated(final int configType, final String section, final String key);

    public native int callCtrlSetVolume(final int volume);

    public native int callCtrlMandatoryUpdate(final int prMandatoryType);

    public native int callCtrlSIPRegister();

    public native int callCtrlMergeCalls();

    public native int callCtrlSetCallForward(final int callForward);

    public native int callCtrlSendFlash(int callId);

    public native int callCtrlSetInCallEC(int isVRMode);

    public native int callCtrlPePowerNotify(int prPowerState);

    public native int callCtrlPeCallendarEvent(int prCallendarState);

    public native int callCtrlSetAppState(int prState);

    public native int callCtrlConsultTransferComplete(int callID);

    public native boolean isDirectCellCall(String number);

    public native boolean isDirectCall(final int callStatus);

    public native boolean isCellCallHandoverAllowed(int callId);

    public native int callCtrlAllowedVoiceCallTypes();

    public native int callCtrlPauseVideo(int callId);

    public native boolean isEmergencyNumber(String number);

    /**
     * Matches single exact values only. For example, eVoiceOverWiFi (0x1) gives its name, but
     * eVoiceOverWiFi | eVoiceOverCellularData (0x3) gives "unknown".
     */
    public static String callRoutingToText(int callRouting)
    {
        switch ( callRouting )
        {
            case eVoiceOverDefaultIntf:
                return "eVoiceOverDefaultIntf";
            case eVoiceOverWiFi:
                return "eVoiceOverWiFi";
            case eVoiceOverCellularData:
                return "eVoiceOverCellularData";
            case eVoiceCellularReverseDial:
                return "eVoiceCellularReverseDial";
            case eVoiceCellularForwardDial:
                return "eVoiceCellularForwardDial";
            case eVoiceCellularDirect:
                return "eVoiceCellularDirect";
            default:
                return "unknown";
        }
    }




    /**
     * Covers the four base types and their three +16 variants. For example, 17 gives
     * "CallTypeSIPRV", while 16 or 18 gives "unknown".
     */
    public static String callTypeToText(int type) {
        switch (type) {
            case CallTypeUnknown:
                return "CallTypeUnknown";
            case CallTypeSIP:
                return "CallTypeSIP";
            case CallTypeCell:
                return "CallTypeCell";
            case CallTypeCellData:
                return "CallTypeCellData";
            case CallTypeSIPData:
                return "CallTypeSIPData";
            case CallTypeSIPRV:
                return "CallTypeSIPRV";
            case CallTypeCellDataRV:
                return "CallTypeCellDataRV";
            case CallTypeSIPDataRV:
                return "CallTypeSIPDataRV";
            default:
                return "unknown";
        }
    }

    /**
     * Returns the RTP payload number for a codec code, or -1 for anything not listed, including
     * CodecTypeUnknown.
     */
    public static int codecTypeToPayloadType(int codecType)
    {
        switch (codecType)
        {
            case CodecTypeG711U:
                // 00 is an octal literal whose value is 0, the same as the G.711 u-law code.
                return 00;
            case CodecTypeG711A:
                return 8;
            case CodecTypeG722:
                return 9;
            case CodecTypeG729:
                return 18;
            case CodecTypeILBC30:
            case CodecTypeILBC20:
                // Both iLBC variants share payload 98. For example, CodecTypeILBC20 (20) and
                // CodecTypeILBC30 (19) both return 98.
                return 98;
            default:
                return -1;
        }
    }

    /**
     * Both iLBC codes give "iLBC", so the text does not say which of the two frame lengths (20 or
     * 30) was used. Any unlisted code gives "Unknown".
     */
    public static String codecTypeToString(int codecType)
    {
        switch (codecType)
        {
            case CodecTypeG711U:
                return "G711u";
            case CodecTypeG711A:
                return "G711a";
            case CodecTypeG722:
                return "G722";
            case CodecTypeG729:
                return "G729";
            case CodecTypeILBC30:
            case CodecTypeILBC20:
                return "iLBC";
            default:
                return "Unknown";
        }
    }


}
