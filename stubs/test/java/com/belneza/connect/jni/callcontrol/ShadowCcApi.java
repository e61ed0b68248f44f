// Stand-in for the native call control engine behind CcApi: it registers the line and places,
// answers, holds, swaps, merges, transfers and ends calls, and reports each change through the
// CcApi object (handleLineState, handleCallState, handleAudioRouteStatus) from the main looper, as
// the engine's own thread would. A dialled call is answered one second after it starts alerting.
// It keeps what the app sends: each call's DTMF digits and the last blind-transfer target.
// A call connected with video starts the video client, and its end ends the video. A cellular call with reverse dial on reports
// the reverse dial request. A test brings in an incoming call with ring(...) and a far-end hang-up
// with hangUp(...).
package com.belneza.connect.jni.callcontrol;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;

import com.belneza.connect.jni.configmgr.configMgr;
import com.belneza.connect.jni.configmgr.configParams;
import com.belneza.stubs.engine.EngineData;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.internal.DoNotInstrument;
import org.webrtc.voiceengine.AudioDeviceAndroid;

import java.util.Arrays;

@DoNotInstrument
@Implements(CcApi.class)
public class ShadowCcApi {
    public static final long ANSWER_DELAY_MS = 1000;

    /** A call of the engine; its id is also its slot. */
    private static class Call {
        int id;
        int state;
        int type = CcApi.CallTypeSIP;
        boolean video;
        int media;
        int routing;
        String number;
        String name;
        final StringBuilder digits = new StringBuilder();
    }

    @RealObject
    private CcApi ccApi;
    private final Call[] calls = new Call[CcApi.MAX_CALLS];
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AudioManager audioManager;
    private String transferTarget;

    /** An incoming call from number; returns its id, or -1 when both slots are busy. */
    public synchronized int ring(String number, int callMedia) {
        Call call = newCall(number, callMedia);
        if (call == null) {
            return -1;
        }
        report(call, CcApi.CallStateOffering, CcApi.CallStateReasonNormal);
        return call.id;
    }

    /** The far end hangs up the call with this id; false when there is none. */
    public synchronized boolean hangUp(int callId) {
        return end(find(callId, -1), CcApi.CallStateReasonNormal) == CcApi.CC_SUCCESS;
    }

    /** The DTMF digits sent on the call in progress with this id. */
    public synchronized String digits(int callId) {
        Call call = find(callId, -1);
        return (call != null) ? call.digits.toString() : null;
    }

    /** The number the last blind transfer (or move to the desk phone) went to. */
    public synchronized String transferTarget() {
        return transferTarget;
    }

    /** The calls in progress as "id:state" pairs. */
    public synchronized String calls() {
        StringBuilder b = new StringBuilder();
        for (Call call : calls) {
            if (call != null) {
                b.append(call.id).append(':').append(call.state).append(' ');
            }
        }
        return b.toString().trim();
    }

    @Implementation
    protected int initializeJniCallControl(Context ctx) {
        audioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        return CcApi.CC_SUCCESS;
    }

    @Implementation
    protected int callCtrlCreateThread(long initFlags) {
        return callCtrlSIPRegister();
    }

    /** Registration always succeeds, over Wi-Fi. */
    @Implementation
    protected int callCtrlSIPRegister() {
        handler.post(() -> ccApi.handleLineState(0, CcApi.LineStateRegistered, CcApi.CallTypeSIP));
        return CcApi.CC_SUCCESS;
    }

    @Implementation
    protected synchronized int callCtrlMakeCall(int lineId, String destination, int routing, boolean consultTransfer, int callMedia) {
        Call call = newCall(destination, callMedia);
        if (call == null) {
            return CcApi.CC_ERROR_NORESOURCE;
        }
        call.routing = routing;
        // A cellular call with the client's reverse dial on: the engine asks the router to call the
        // phone back and reports the request as sent (2xx); the call then goes on as the router's.
        if (routing == CcApi.eVoiceCellularForwardDial
                && configMgr.getIntValue(configMgr.RAConfigGroupCallControl, configParams.RA_I_CC_REVERSEDIAL_CLIENT, 0) > 0) {
            handler.post(() -> ccApi.reverseDialMsgEvent(CcApi.eRVSip2xx, call.id, destination, ""));
        }
        if (routing == CcApi.eVoiceCellularForwardDial || routing == CcApi.eVoiceCellularDirect) {
            call.type = CcApi.CallTypeCell;
        } else if (routing == CcApi.eVoiceOverCellularData) {
            call.type = CcApi.CallTypeCellData;
        }
        report(call, CcApi.CallStateProceeding, CcApi.CallStateReasonNormal);
        report(call, CcApi.CallStateAlerting, CcApi.CallStateReasonNormal);
        handler.postDelayed(() -> {
            synchronized (this) {
                if (calls[call.id] == call && call.state == CcApi.CallStateAlerting) {
                    report(call, CcApi.CallStateConnected, CcApi.CallStateReasonNormal);
                }
            }
        }, ANSWER_DELAY_MS);
        return CcApi.CC_SUCCESS;
    }

    @Implementation
    protected synchronized int callCtrlAnswerCall(int callId, int callMedia) {
        Call call = find(callId, CcApi.CallStateOffering);
        if (call == null) {
            return CcApi.CC_ERROR_NOTALLOWED;
        }
        call.media = callMedia;
        holdConnected();
        report(call, CcApi.CallStateConnected, CcApi.CallStateReasonNormal);
        return CcApi.CC_SUCCESS;
    }

    @Implementation
    protected synchronized int callCtrlIgnoreCall(int callId) {
        return end(find(callId, -1), CcApi.CallStateReasonNormal);
    }

    @Implementation
    protected synchronized int callCtrlReleaseCall(int callId) {
        return end(find(callId, -1), CcApi.CallStateReasonNormal);
    }

    @Implementation
    protected synchronized int callCtrlHoldCall(int callId) {
        Call call = find(callId, CcApi.CallStateConnected);
        if (call == null) {
            return CcApi.CC_ERROR_NOTALLOWED;
        }
        report(call, CcApi.CallStateOnHold, CcApi.CallStateReasonNormal);
        return CcApi.CC_SUCCESS;
    }

    /** The other call, if connected, goes on hold. */
    @Implementation
    protected synchronized int callCtrlRetrieveCall(int callId) {
        Call call = find(callId, CcApi.CallStateOnHold);
        if (call == null) {
            return CcApi.CC_ERROR_NOTALLOWED;
        }
        holdConnected();
        report(call, CcApi.CallStateConnected, CcApi.CallStateReasonNormal);
        return CcApi.CC_SUCCESS;
    }

    @Implementation
    protected synchronized int callCtrlSwap() {
        Call held = null;
        for (Call call : calls) {
            if (call != null && call.state == CcApi.CallStateOnHold) {
                held = call;
            }
        }
        if (held == null || !holdConnected()) {
            return CcApi.CC_ERROR_SWAP_NOT_POSSIBLE;
        }
        report(held, CcApi.CallStateConnected, CcApi.CallStateReasonNormal);
        return CcApi.CC_SUCCESS;
    }

    /**
     * The connected call takes the other party into a conference (state 13 with that party), the
     * other call ends, and the conference is connected.
     */
    @Implementation
    protected synchronized int callCtrlMergeCalls() {
        if (calls[0] == null || calls[1] == null) {
            return CcApi.CC_ERROR_NOTALLOWED;
        }
        Call host = (calls[1].state == CcApi.CallStateConnected) ? calls[1] : calls[0];
        Call other = calls[1 - host.id];
        post(host.id, CcApi.CallStateConferenceConnected, CcApi.CallStateReasonNormal, host.type, other.number, other.name, host.media);
        end(other, CcApi.CallStateReasonNormal);
        report(host, CcApi.CallStateConnected, CcApi.CallStateReasonNormal);
        return CcApi.CC_SUCCESS;
    }

    /** Blind transfer and move to the desk phone: the call ends as transferred. */
    @Implementation
    protected synchronized int callCtrlTransfer(int callId, String number, boolean transferType) {
        Call call = find(callId, -1);
        if (call != null) {
            transferTarget = number;
        }
        return end(call, CcApi.CallStateReasonTransfered);
    }

    /** Both parties are joined, so both calls end as transferred. */
    @Implementation
    protected synchronized int callCtrlConsultTransferComplete(int callId) {
        if (find(callId, -1) == null) {
            return CcApi.CC_ERROR_ARGS;
        }
        for (Call call : calls.clone()) {
            end(call, CcApi.CallStateReasonTransfered);
        }
        return CcApi.CC_SUCCESS;
    }

    @Implementation
    protected synchronized int callCtrlSendDTMF(int callId, int digit) {
        Call call = find(callId, CcApi.CallStateConnected);
        if (call == null) {
            return CcApi.CC_ERROR_NOTALLOWED;
        }
        call.digits.append((char) digit);
        return CcApi.CC_SUCCESS;
    }

    @Implementation
    protected int callCtrlSetMute(int on, boolean fromUser) {
        audioManager.setMicrophoneMute(on != 0);
        return CcApi.CC_SUCCESS;
    }

    @Implementation
    protected int callCtrlActivateHandset() {
        return route(false, false);
    }

    @Implementation
    protected int callCtrlActivateSpeaker(int enableSpeaker) {
        return route(enableSpeaker != 0, false);
    }

    @Implementation
    protected int callCtrlActivateBluetooth(int enableBluetooth) {
        return route(false, enableBluetooth != 0);
    }

    @Implementation
    protected synchronized int callCtrlAddVideo(int callId) {
        return setMedia(callId, CcApi.CallMediaVideoAudio);
    }

    @Implementation
    protected synchronized int callCtrlAcceptAddVideo(int callId) {
        return setMedia(callId, CcApi.CallMediaVideoAudio);
    }

    @Implementation
    protected synchronized int callCtrlDropVideo(int callId) {
        return setMedia(callId, CcApi.CallMediaAudioOnly);
    }

    /** Handover 1 takes a cellular call to VoIP, 2 takes a VoIP call to the cellular network. */
    @Implementation
    protected synchronized int callCtrlBeginHandover(int handoverType, int outcomingCall) {
        for (Call call : calls) {
            if (call != null && call.state == CcApi.CallStateConnected) {
                call.type = (handoverType == 1) ? CcApi.CallTypeSIP : CcApi.CallTypeCell;
                report(call, CcApi.CallStateConnected, CcApi.CallStateReasonHandover);
                return CcApi.CC_SUCCESS;
            }
        }
        return CcApi.CC_ERROR_NOTALLOWED;
    }

    @Implementation
    protected synchronized boolean isCellCallHandoverAllowed(int callId) {
        Call call = find(callId, CcApi.CallStateConnected);
        return call != null && call.type == CcApi.CallTypeCell;
    }

    @Implementation
    protected synchronized boolean isDirectCall(int callId) {
        Call call = find(callId, -1);
        return call != null && call.routing == CcApi.eVoiceCellularDirect;
    }

    @Implementation
    protected boolean isEmergencyNumber(String number) {
        return Arrays.asList("911", "112", "999").contains(number);
    }

    /** Bit 1 VoIP over Wi-Fi, bit 2 VoIP over cellular data, as the server allows them. */
    @Implementation
    protected int callCtrlAllowedVoiceCallTypes() {
        int wifi = (int) configMgr.getIntValue(configMgr.RAConfigGroupCallControl, configParams.RA_I_CC_SERV_ENABLE_VOIPWIFI, 1);
        int cell = (int) configMgr.getIntValue(configMgr.RAConfigGroupCallControl, configParams.RA_I_CC_SERV_ENABLE_VOIPOVERCELLDATA, 1);
        return (wifi == 1 ? 1 : 0) | (cell == 1 ? 2 : 0);
    }

    /** Holds the connected call, if any; true when one was held. */
    synchronized boolean holdConnected() {
        for (Call call : calls) {
            if (call != null && call.state == CcApi.CallStateConnected) {
                report(call, CcApi.CallStateOnHold, CcApi.CallStateReasonNormal);
                return true;
            }
        }
        return false;
    }

    private Call newCall(String number, int media) {
        for (int i = 0; i < calls.length; i++) {
            if (calls[i] == null) {
                Call call = new Call();
                call.id = i;
                call.number = number;
                call.media = media;
                JSONObject user = EngineData.user(number);
                call.name = (user != null) ? user.optString("name") : "";
                calls[i] = call;
                return call;
            }
        }
        return null;
    }

    /** The call with this id, in the given state unless state is -1. */
    private Call find(int callId, int state) {
        Call call = (callId >= 0 && callId < calls.length) ? calls[callId] : null;
        return (call != null && (state == -1 || call.state == state)) ? call : null;
    }

    private int end(Call call, int reason) {
        if (call == null) {
            return CcApi.CC_ERROR_ARGS;
        }
        report(call, CcApi.CallStateDisconnected, reason);
        report(call, CcApi.CallStateIdle, reason);
        if (call.video) {
            handler.post(() -> ccApi.videoApiCmd(1004, call.id, 0)); // the video client's "call ended"
        }
        calls[call.id] = null;
        return CcApi.CC_SUCCESS;
    }

    private int setMedia(int callId, int media) {
        Call call = find(callId, CcApi.CallStateConnected);
        if (call == null) {
            return CcApi.CC_ERROR_NOTALLOWED;
        }
        call.media = media;
        report(call, CcApi.CallStateConnected, CcApi.CallStateReasonNormal);
        return CcApi.CC_SUCCESS;
    }

    private int route(boolean speaker, boolean bluetooth) {
        audioManager.setSpeakerphoneOn(speaker);
        audioManager.setBluetoothScoOn(bluetooth);
        int route = AudioDeviceAndroid.GetAudioRouteStatus(true);
        handler.post(() -> ccApi.handleAudioRouteStatus(route, 1));
        return CcApi.CC_SUCCESS;
    }

    private void report(Call call, int state, int reason) {
        call.state = state;
        post(call.id, state, reason, call.type, call.number, call.name, call.media);
        // Once a call is connected with video, the engine starts the video client through CcApi.
        if (state == CcApi.CallStateConnected) {
            boolean video = (call.media & CcApi.CallMediaVideoOnly) != 0;
            if (video && !call.video) {
                handler.post(() -> ccApi.startVideoCall(call.id, "127.0.0.1", 0, "127.0.0.1", 0, call.number, 0, 0));
            }
            call.video = video;
        }
    }

    private void post(int callId, int state, int reason, int type, String number, String name, int media) {
        int codec = (state == CcApi.CallStateConnected) ? CcApi.CodecTypeG711U : CcApi.CodecTypeUnknown;
        handler.post(() -> ccApi.handleCallState(callId, state, reason, type, 0, number, name, number, "", media,
                CcApi.VIDEO_CLIENT_NONE, codec));
    }
}
