package org.webrtc.voiceengine;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;

import com.belneza.connect.RADialerUIEngine;
import com.belneza.connect.jni.ax.AxLog;
import com.belneza.connect.jni.callcontrol.CcApi;

/**
 * Audio side of the voice engine: keeps the route of VoIP call audio (handset, speaker, wired
 * headset, Bluetooth) in step with the AudioManager and tells call control about route changes.
 * It also plays the call-waiting tone and holds audio focus and ringer vibration during calls.
 * Routes: 1 speaker, 2 handset, 3 wired headset, 4 Bluetooth.
 */
public class AudioDeviceAndroid {
    private static final Object audioManagerLock = new Object();
    private static AudioDeviceAndroid instance;
    private static int savedRingerMode = -1;
    private static int savedNotificationRingerMode = -1;

    private final AudioManager audioManager;
    private final Bluetooth bluetooth;
    private final WiredHeadset wiredHeadset;
    private ToneGenerator callWaitingTone;
    private boolean lastBluetooth;
    private boolean lastSpeaker;

    private AudioDeviceAndroid(Context context) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        bluetooth = new Bluetooth(context);
        wiredHeadset = new WiredHeadset(context);
    }

    public static void SetContext(Context context) {
        if (instance == null) {
            instance = new AudioDeviceAndroid(context);
        }
    }

    public static void ClearContext() {
        if (instance != null) {
            instance.bluetooth.unregisterReceiver();
            instance.wiredHeadset.unregisterReceiver();
            instance = null;
        }
    }

    public static AudioDeviceAndroid getInstance() {
        return instance;
    }

    public static void DoLog(String msg) {
        AxLog.i(AxLog.CallControl, msg);
    }

    public static void DoLogErr(String msg) {
        AxLog.e(AxLog.CallControl, msg);
    }

    public static void DoLogDebug(String msg) {
        AxLog.d(AxLog.CallControl, msg);
    }

    public static Object AudioManagerLock() {
        return audioManagerLock;
    }

    /**
     * @param fromAudioManager read speaker and Bluetooth from the AudioManager rather than from
     * the user's last selection
     */
    public static int GetAudioRouteStatus(boolean fromAudioManager) {
        AudioDeviceAndroid device = instance;
        if (device == null) {
            return 2;
        }
        AudioManager am = device.audioManager;
        if (fromAudioManager ? am.isBluetoothScoOn() : device.lastBluetooth) {
            return 4;
        }
        if (am.isWiredHeadsetOn()) {
            return 3;
        }
        return (fromAudioManager ? am.isSpeakerphoneOn() : device.lastSpeaker) ? 1 : 2;
    }

    /**
     * Puts the AudioManager back on the route the user last chose, as far as it is still
     * available.
     */
    public static void CheckAndSyncAudioRoute() {
        AudioDeviceAndroid device = instance;
        if (device == null) {
            return;
        }
        synchronized (audioManagerLock) {
            AudioManager am = device.audioManager;
            boolean bluetoothOn = device.lastBluetooth && device.bluetooth.isConnected();
            am.setBluetoothScoOn(bluetoothOn);
            am.setSpeakerphoneOn(!bluetoothOn && device.lastSpeaker && !am.isWiredHeadsetOn());
        }
    }

    /**
     * Reports the current route to call control while a VoIP call is up.
     */
    public static void NotifyAudioRouteChange(boolean changed) {
        if (changed && inVoipCall()) {
            NotifyAudioRouteChange(GetAudioRouteStatus(true));
        }
    }

    public static void NotifyAudioRouteChange(boolean changed, boolean bluetoothEvent) {
        NotifyAudioRouteChange(changed);
    }

    public static void NotifyAudioRouteChange(int route) {
        CcApi ccApi = CcApi.getInstance();
        if (ccApi != null) {
            ccApi.handleAudioRouteStatus(route, 1);
        }
    }

    public static void SetWiredHeadsetOn() {
        AudioDeviceAndroid device = instance;
        if (device != null) {
            synchronized (audioManagerLock) {
                device.audioManager.setSpeakerphoneOn(false);
                device.audioManager.setBluetoothScoOn(false);
            }
        }
    }

    /**
     * True while a connected or held call that is not a cellular call exists.
     */
    public static boolean inVoipCall() {
        RADialerUIEngine engine = RADialerUIEngine.getInstance();
        return engine != null && engine.getUIState().hasActiveCall() && !engine.getUIState().isActiveCallCellCall();
    }

    public static boolean userBtOn() {
        return instance != null && instance.bluetooth.userEnabled();
    }

    /**
     * Audio is restarted when a Bluetooth headset connects during a call.
     */
    public static boolean getRestartOnBtConnect() {
        return true;
    }

    /**
     * Resumes call audio on the current route.
     */
    public static void audioResume(int reason) {
        DoLog("audioResume reason=" + reason);
        CheckAndSyncAudioRoute();
        NotifyAudioRouteChange(true);
    }

    public static boolean isBluetoothAvailable() {
        return instance != null && instance.bluetooth.bluetoothAvailable();
    }

    public static boolean isBluetoothConnected() {
        return instance != null && instance.bluetooth.isConnected();
    }

    public static boolean canRouteToSpeaker() {
        return instance != null;
    }

    /**
     * A cellular call ended: VoIP call audio comes back.
     */
    public static void cellCallIdle() {
        if (inVoipCall()) {
            audioResume(0);
        }
    }

    public static void requestAudioFocus() {
        if (instance != null) {
            instance.audioManager.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        }
    }

    public static void abandonAudioFocus() {
        if (instance != null) {
            instance.audioManager.abandonAudioFocus(null);
        }
    }

    /**
     * A vibrating ringer is silenced; restoreVibrationSetting turns vibration back on.
     */
    public static void disableVibrationSetting() {
        savedRingerMode = silenceVibration(savedRingerMode);
    }

    public static void restoreVibrationSetting() {
        savedRingerMode = restoreVibration(savedRingerMode);
    }

    public static void disableNotificationVibrationSetting() {
        savedNotificationRingerMode = silenceVibration(savedNotificationRingerMode);
    }

    public static void restoreNotificationVibrationSetting() {
        savedNotificationRingerMode = restoreVibration(savedNotificationRingerMode);
    }

    private static int silenceVibration(int saved) {
        if (instance == null || saved != -1) {
            return saved;
        }
        int mode = instance.audioManager.getRingerMode();
        if (mode == AudioManager.RINGER_MODE_VIBRATE) {
            instance.audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        }
        return mode;
    }

    private static int restoreVibration(int saved) {
        if (instance != null && saved == AudioManager.RINGER_MODE_VIBRATE) {
            instance.audioManager.setRingerMode(saved);
        }
        return -1;
    }

    /**
     * Plays the call-waiting tone over the call audio until StopCallWaitingTone.
     */
    public void PlayCallWaitTone(int type, String number) {
        DoLog("PlayCallWaitTone type=" + type + " number=" + number);
        StopCallWaitingTone();
        callWaitingTone = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, ToneGenerator.MAX_VOLUME / 2);
        callWaitingTone.startTone(ToneGenerator.TONE_SUP_CALL_WAITING);
    }

    public void StopCallWaitingTone() {
        if (callWaitingTone != null) {
            callWaitingTone.stopTone();
            callWaitingTone.release();
            callWaitingTone = null;
        }
    }

    public void SetLastAudioSelection(boolean bluetoothOn, boolean speakerOn) {
        lastBluetooth = bluetoothOn;
        lastSpeaker = speakerOn;
    }
}
