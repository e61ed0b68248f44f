/*
 * Tracks Bluetooth SCO headset audio for the voice engine and moves call audio onto or off the SCO
 * link through the system AudioManager. The constructor registers a broadcast receiver; its SCO,
 * adapter and headset events feed handleScoConnected and the route callbacks in
 * AudioDeviceAndroid. enableBluetooth(true) schedules a one-shot SCO start after 50 ms and a
 * polling task that checks once a second, up to ten times, whether SCO came up, while turning it
 * off, or calling it while disabled, stops SCO at once. The connected flag and connectCheckTask
 * are shared between callers, the receiver and the Timer thread: connectCheckTask is only
 * reassigned while holding this object's monitor, and AudioManager route changes run under
 * AudioDeviceAndroid.AudioManagerLock(). After unregisterReceiver cancels the shared Timer, no new
 * SCO attempt can be scheduled.
 */
package org.webrtc.voiceengine;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;

import com.belneza.connect.CallControlUIState;
import com.belneza.connect.RADialerUIEngine;

import java.lang.reflect.Method;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * One instance owns one receiver registration and one Timer thread, so each instance should be
 * paired with a single unregisterReceiver call.
 */
public class Bluetooth {

    /**
     * Implemented in native code; of these, the shown code calls setApiLevel from the constructor
     * and isBluetoothScoAvailableOffCall from bluetoothAvailable, both receiving the system
     * AudioManager where needed.
     */
    private native boolean isBluetoothScoAvailableOffCall(AudioManager audioManager);
    private native void startBluetoothSco(AudioManager audioManager);
    private native void stopBluetoothSco(AudioManager audioManager);
    private native void setApiLevel(int apiLevel);

    /**
     * Static, so every constructor overwrites it for all instances; it stays null when the
     * reflective lookup fails, which makes btAudioConnectedState report PROFILE_STATE_UNKNOWN.
     */
    static private Method method_getProfileConnectionState;
    private Context context;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Volatile because it is written from the receiver thread in handleScoConnected and read from
     * the Timer thread in the connect-check task.
     */
    private volatile boolean connected;
    /**
     * Values of this class's own three-way result from btAudioConnectedState, not
     * BluetoothProfile's state constants.
     */
    public static final int PROFILE_STATE_UNKNOWN       = 0;
    public static final int PROFILE_STATE_DISCONNECTED  = 1;
    public static final int PROFILE_STATE_CONNECTED     = 2;
    /**
     * Set only by headset audio-state broadcasts (raw 10 clears it, raw 12 sets it); other values
     * leave it unchanged.
     */
    private boolean hsProfileAudioConnected;
    /**
     * When true, bluetoothAvailable returns false and enableBluetooth(true) takes the stop path
     * instead of starting SCO.
     */
    private boolean disabled;
    /**
     * Holds the text scoAudioState_str produced for the last SCO broadcast, such as "CONNECTED" or
     * a raw number; empty until the first broadcast arrives.
     */
    private String connectBulutooth;

    public String getConnectBulutooth() {
        return connectBulutooth;
    }

    public void setConnectBulutooth(String connectBulutooth) {
        this.connectBulutooth = connectBulutooth;
    }


    /**
     * Compared with the SCO broadcast extra; any other value, including the -1 default for a
     * missing extra, leaves the connection state untouched.
     */
    private int     SCO_AUDIO_STATE_CONNECTED = 1;
    private int     SCO_AUDIO_STATE_DISCONNECTED = 0;

private final  String     MANUFACTURERGOOGLE = "Google";
    /**
     * Action and extra names written out as literal strings; most actions are registered in the
     * constructor's filter, the extras are read in onReceive.
     */
    private final String BLUETOOTH_DEVICE_ACTION_BOND_STATE_CHANGED =
            "android.bluetooth.device.action.BOND_STATE_CHANGED";
    private final String BLUETOOTH_DEVICE_EXTRA_BOND_STATE =
            "android.bluetooth.device.extra.BOND_STATE";
    private final String BLUETOOTH_DEVICE_EXTRA_PREVIOUS_BOND_STATE =
            "android.bluetooth.device.extra.PREVIOUS_BOND_STATE";
    private final String BLUETOOTH_DEVICE_EXTRA_DEVICE =
            "android.bluetooth.device.extra.DEVICE";
    private final String ACTION_SCO_AUDIO_STATE_CHANGED =
            "android.media.SCO_AUDIO_STATE_CHANGED";
    private final String EXTRA_SCO_AUDIO_STATE =
            "android.media.extra.SCO_AUDIO_STATE";
    private final String BLUETOOTH_ADAPTER_ACTION_CONNECTION_STATE_CHANGED =
            "android.bluetooth.adapter.action.CONNECTION_STATE_CHANGED";
    private final String BLUETOOTH_ADAPTER_EXTRA_CONNECTION_STATE =
            "android.bluetooth.adapter.extra.CONNECTION_STATE";
    private final String BLUETOOTH_ADAPTER_EXTRA_PREVIOUS_CONNECTION_STATE =
            "android.bluetooth.adapter.extra.PREVIOUS_CONNECTION_STATE";
    private final String BLUETOOTH_ADAPTER_EXTRA_PREVIOUS_STATE =
            "android.bluetooth.adapter.extra.PREVIOUS_STATE";
    private final String BLUETOOTH_HEADSET_PROFILE_ACTION_AUDIO_STATE_CHANGED =
            "android.bluetooth.headset.profile.action.AUDIO_STATE_CHANGED";
    private final String BLUETOOTH_HEADSET_PROFILE_ACTION_CONNECTION_STATE_CHANGED =
            "android.bluetooth.headset.profile.action.CONNECTION_STATE_CHANGED";
    private final String BLUETOOTH_PROFILE_EXTRA_STATE =
            "android.bluetooth.profile.extra.STATE";
    private final String BLUETOOTH_PROFILE_EXTRA_PREVIOUS_STATE =
            "android.bluetooth.profile.extra.PREVIOUS_STATE";
    private final String BLUETOOTH_A2DP_PROFILE_ACTION_CONNECTION_STATE_CHANGED =
            "android.bluetooth.a2dp.profile.action.CONNECTION_STATE_CHANGED";
    private final String BLUETOOTH_A2DP_PROFILE_ACTION_PLAYING_STATE_CHANGED =
            "android.bluetooth.a2dp.profile.action.PLAYING_STATE_CHANGED";
    private final String BLUETOOTH_A2DP_ACTION_SINK_STATE_CHANGED =
            "android.bluetooth.a2dp.action.SINK_STATE_CHANGED";
    public static final String BLUETOOTH_A2DP_EXTRA_SINK_STATE =
            "android.bluetooth.a2dp.extra.SINK_STATE";
    public static final String BLUETOOTH_A2DP_EXTRA_PREVIOUS_SINK_STATE =
            "android.bluetooth.a2dp.extra.PREVIOUS_SINK_STATE";

    /**
     * Records the last argument passed to enableBluetooth, whether or not SCO actually connected.
     */
    private boolean userEnabled;
    /**
     * A single Timer thread runs both the SCO start task and the connect-check task, so they never
     * run at the same time.
     */
    private Timer   timer = new Timer();
    /**
     * Pending SCO connect poll; reassigned only under this object's monitor so a finishing task
     * cannot clear a newer one.
     */
    private TimerTask connectCheckTask = null;
    /**
     * Kept so enableBluetooth(false) can cancel a SCO start that has not run yet.
     */
    private TimerTask scoStartTask = null;

    public Bluetooth(Context context) {
        this.context = context;
        // Passes the SDK level to the native side before any other native call is made.
        setApiLevel(Build.VERSION.SDK_INT);

        bluetoothAdapter = null;
        try {
            // If this throws, or returns null on hardware without Bluetooth, the adapter stays
            // null and every query then reports Bluetooth as off or unavailable.
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        } catch(RuntimeException ex) {
            AudioDeviceAndroid.DoLogErr("BluetoothAdapter.getDefaultAdapter() exception:" + ex);
        }
        connected = false;
        hsProfileAudioConnected = false;
        userEnabled = false;
        disabled = false;
        connectBulutooth = "";

        try {
            // With a null adapter, getClass() throws a NullPointerException that the catch below
            // logs, leaving the static Method null.
            method_getProfileConnectionState = getMethod(bluetoothAdapter.getClass(), "getProfileConnectionState", int.class);
            if (method_getProfileConnectionState != null)
                AudioDeviceAndroid.DoLog("bluetooth getProfileConnectionState method available");
        } catch (Exception ex) {
            AudioDeviceAndroid.DoLogErr("bluetooth getProfileConnectionState method not available:" + ex);
        }

        // Registers for headset plug, bond, SCO, adapter, headset-profile, A2DP, dock and boot
        // actions; only some of them change state in onReceive, the rest are just logged.
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        intentFilter.addAction(BLUETOOTH_DEVICE_ACTION_BOND_STATE_CHANGED);
        intentFilter.addAction(ACTION_SCO_AUDIO_STATE_CHANGED);
        intentFilter.addAction(BLUETOOTH_ADAPTER_ACTION_CONNECTION_STATE_CHANGED);
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter.addAction(BLUETOOTH_HEADSET_PROFILE_ACTION_AUDIO_STATE_CHANGED);
        intentFilter.addAction(BLUETOOTH_HEADSET_PROFILE_ACTION_CONNECTION_STATE_CHANGED);
        intentFilter.addAction(BLUETOOTH_A2DP_PROFILE_ACTION_CONNECTION_STATE_CHANGED);
        intentFilter.addAction(BLUETOOTH_A2DP_PROFILE_ACTION_PLAYING_STATE_CHANGED);
        intentFilter.addAction(Intent.ACTION_DOCK_EVENT);
        intentFilter.addAction(BLUETOOTH_A2DP_ACTION_SINK_STATE_CHANGED);
        intentFilter.addAction(Intent.ACTION_BOOT_COMPLETED);
        // From SDK 26 on, the three-argument form with RECEIVER_NOT_EXPORTED is used.
        if (Build.VERSION.SDK_INT >= 26) {
            this.context.registerReceiver(broadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.context.registerReceiver(broadcastReceiver, intentFilter);
        }
    }

    public boolean userEnabled() {

        return userEnabled;
    }
    public boolean isDeviceConnected() {
        return connected;
    }

    public void disable(boolean disable){
        disabled=disable;
    }
    public boolean isDisabled(){
        return disabled;
    }

    /**
     * Checks in order: no adapter or adapter off gives DISCONNECTED, no reflective method gives
     * UNKNOWN, then only the headset profile decides; A2DP is read just for the log. Example:
     * headset CONNECTING with A2DP CONNECTED returns PROFILE_STATE_CONNECTED, headset DISCONNECTED
     * with A2DP CONNECTED returns PROFILE_STATE_DISCONNECTED. A reflection failure also ends in
     * DISCONNECTED.
     */
    public int btAudioConnectedState() {
        if (bluetoothAdapter == null)
            return PROFILE_STATE_DISCONNECTED;

        if (bluetoothOn() == false) {
            return PROFILE_STATE_DISCONNECTED;
        }

        if (method_getProfileConnectionState == null)
            return PROFILE_STATE_UNKNOWN;

        try {
            int hsProfState  = (Integer)method_getProfileConnectionState.invoke(bluetoothAdapter, BluetoothProfile.HEADSET);
            int a2ProfState  = (Integer)method_getProfileConnectionState.invoke(bluetoothAdapter, BluetoothProfile.A2DP);
            AudioDeviceAndroid.DoLogDebug("bluetooth.getProfileConnState hs:" + hsProfState + " a2dp:" + a2ProfState);
            if (hsProfState == BluetoothProfile.STATE_CONNECTED || hsProfState == BluetoothProfile.STATE_CONNECTING)
                return PROFILE_STATE_CONNECTED;
        } catch (Exception ex) {
            AudioDeviceAndroid.DoLogErr("bluetooth.getProfileConnState exception:" + ex);
        }

        return PROFILE_STATE_DISCONNECTED;
    }

    /**
     * Looks up a public method by name and parameter types, logging and returning null instead of
     * throwing when it is absent.
     */
    private Method getMethod(Class<?> classObject, String methodName, Class<?>... paramTypes) {
        try {
            Method method = classObject.getMethod(methodName, paramTypes);
            return method;
        } catch (Exception ex) {
            AudioDeviceAndroid.DoLogErr("bluetooth param " + methodName + " method not available:" + ex);
            return null;
        }
    }
    private Method getMethod(Class<?> classObject, String methodName) {
        try {
            Method method = classObject.getMethod(methodName);
            return method;
        } catch (Exception ex) {
            AudioDeviceAndroid.DoLogErr("bluetooth param " + methodName + " method not available:" + ex);

            return null;
        }
    }

    /**
     * Requires an adapter, no disable flag, native SCO-off-call availability, and then a
     * non-disconnected headset state. Only when that state is UNKNOWN does it fall back to bonded
     * devices: the first bonded device with any BluetoothClass returns true regardless of its
     * class value, and an empty bonded set returns false.
     */
    public boolean bluetoothAvailable() {
        if (bluetoothAdapter == null)
            return false;

        if(disabled)
            return false;

        AudioDeviceAndroid.DoLogDebug("bluetoothAvailable check isBluetoothScoAvailableOffCall");
        AudioManager amanager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        boolean available = isBluetoothScoAvailableOffCall(amanager);
        if (available == false)
            return false;

        int btAudio = btAudioConnectedState();
        if (btAudio == PROFILE_STATE_DISCONNECTED)
            return false;
        else if (btAudio == PROFILE_STATE_CONNECTED)
            return true;

        Set<BluetoothDevice> bondedDevices = bluetoothAdapter.getBondedDevices();
        for (BluetoothDevice device: bondedDevices) {
            BluetoothClass btClass = device.getBluetoothClass();
            if (btClass != null) {
                int deviceClass = btClass.getDeviceClass();
                AudioDeviceAndroid.DoLogDebug("bt device:" + device.getName() + " class:" + deviceClass);
                return true;
            }
        }

        return false;
    }

    public boolean bluetoothOn() {
        if (bluetoothAdapter == null)
            return false;

        // Reports whether the adapter is switched on, not whether any headset is connected.
        return bluetoothAdapter.isEnabled();
    }

    /**
     * Records the request, and when turning off first cancels a pending SCO start and connect poll
     * so neither can re-enable SCO afterwards. The returned value on the on path is isConnected()
     * read before startSco runs, so it reflects the state before this attempt.
     */
    public boolean enableBluetooth(boolean on) {
        userEnabled = on;

        if (on == false) {
            if (scoStartTask != null) {
                scoStartTask.cancel();
                scoStartTask = null;
            }
            synchronized (this) {
                if (connectCheckTask != null) {
                    connectCheckTask.cancel();
                    connectCheckTask = null;
                    AudioDeviceAndroid.DoLog("cancel pending bt connect attempt timer");
                }
            }
        }

        AudioManager amanager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        // This local shadows the field; the assignment in the else branch below changes only this
        // local.
        boolean connected = isConnected();
        int btAudio = btAudioConnectedState();
        AudioDeviceAndroid.DoLog(String.format("enableBluetooth on=%b isBluetoothScoOn()=%b isBluetoothConnected=%b btAudioState=%d",
                on,amanager.isBluetoothScoOn(),connected,btAudio));

        // Starting needs both the request and no disable flag; otherwise SCO routing is turned off
        // and SCO stopped, and the stop is skipped when the adapter is off.
        if (on && (disabled == false)) {
            startSco();
        } else {
            // Makes the off path (and the disabled path) return true.
            connected=true;
            synchronized (AudioDeviceAndroid.AudioManagerLock()) {
                amanager.setBluetoothScoOn(false);
                if (bluetoothOn()) {
                    amanager.stopBluetoothSco();
                }
            }
        }

        return connected;
    }

    /**
     * Acts only when a connect attempt is still pending: the task is taken and cleared under the
     * monitor, then cancelled outside it, after which SCO is stopped and the audio route resynced
     * and announced. With no pending attempt nothing changes.
     */
    public void cancelBlueTooth(){
        TimerTask pendingTask;
        synchronized (this) {
            pendingTask = connectCheckTask;
            connectCheckTask = null;
        }
        if (pendingTask != null) {
            pendingTask.cancel();
            AudioManager amanager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            boolean amScoOn = amanager.isBluetoothScoOn();
            boolean amA2dpOn = amanager.isBluetoothA2dpOn();
            AudioDeviceAndroid.DoLog("cancelBluetooth connectCheckTask. connected:" + connected + " amScoOn:" + amScoOn + " amA2dpOn:" + amA2dpOn);

            synchronized (AudioDeviceAndroid.AudioManagerLock()) {
                amanager.setBluetoothScoOn(false);
                amanager.stopBluetoothSco();
            }
            AudioDeviceAndroid.CheckAndSyncAudioRoute();
            AudioDeviceAndroid.NotifyAudioRouteChange(true);
        }
    }

    /**
     * Replaces any earlier connect poll with a new one, first run 100 ms after scheduling and then
     * every 1000 ms. Each task keeps its own trial count.
     */
    private synchronized void startBtConnectTimer() {
        if (connectCheckTask != null) {
            connectCheckTask.cancel();
            connectCheckTask = null;
        }

        try {
            connectCheckTask = new TimerTask() {
                private int trials = 0;
                @Override
                public void run() {
                    AudioManager amanager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
                    boolean amScoOn = amanager.isBluetoothScoOn();
                    boolean amA2dpOn = amanager.isBluetoothA2dpOn();
                    trials++;
                    AudioDeviceAndroid.DoLog("enableBluetooth connectCheckTask expired. connected:" + connected + " amScoOn:" + amScoOn + " amA2dpOn:" + amA2dpOn);
                    // Success needs both a SCO-connected broadcast (the connected field) and
                    // AudioManager reporting SCO on; audio is resumed only when restart-on-connect
                    // is set, a VoIP call is active and the user chose Bluetooth.
                    if (connected && amScoOn) {
                        AudioDeviceAndroid.NotifyAudioRouteChange(true);
                        if (AudioDeviceAndroid.getRestartOnBtConnect() && AudioDeviceAndroid.inVoipCall() && AudioDeviceAndroid.userBtOn())
                            AudioDeviceAndroid.audioResume(1);
                        this.cancel();
                        synchronized (Bluetooth.this) {
                            // Clears the field only if it still points at this task, so a newer
                            // poll installed meanwhile is not dropped.
                            if (connectCheckTask == this)
                                connectCheckTask = null;
                        }
                        return;
                    }

                    // After ten unsuccessful runs, about 9.1 s after scheduling (100 ms plus nine
                    // 1000 ms periods), SCO is stopped and the route resynced.
                    if (trials >= 10) {
                        AudioDeviceAndroid.DoLog("enableBluetooth connectCheckTask stop");
                        synchronized (AudioDeviceAndroid.AudioManagerLock()) {
                            amanager.setBluetoothScoOn(false);
                            amanager.stopBluetoothSco();
                        }
                        AudioDeviceAndroid.CheckAndSyncAudioRoute();
                        AudioDeviceAndroid.NotifyAudioRouteChange(true);
                        this.cancel();
                        synchronized (Bluetooth.this) {
                            if (connectCheckTask == this)
                                connectCheckTask = null;
                        }
                    }
                }
            };
            timer.scheduleAtFixedRate(connectCheckTask, 100, 1000);
        }catch (Exception ex) { AudioDeviceAndroid.DoLogErr("connectCheckTask exception:" + ex);}
    }

    /**
     * Schedules the connect poll first and the SCO start 50 ms later; because the poll first fires
     * at 100 ms on the same Timer thread, SCO start normally runs before the first check.
     */
    private void startSco() {
        AudioDeviceAndroid.DoLog("enableBluetooth.startSco start");
        final AudioManager amanager = (AudioManager)this.context.getSystemService(Context.AUDIO_SERVICE);
        startBtConnectTimer();

        try {
            TimerTask scoConnectRemovePops = new TimerTask() {
                @Override
                public void run() {
                    AudioDeviceAndroid.DoLog("enableBluetooth.startSco run");
                    synchronized (AudioDeviceAndroid.AudioManagerLock()) {
                        String connectBulutooth=getConnectBulutooth();
                        // When Build.MANUFACTURER equals MANUFACTURERGOOGLE SCO is always started;
                        // on other devices it is skipped if the last SCO broadcast was already
                        // "CONNECTED", as written by onReceive via setConnectBulutooth.
                        if (Build.MANUFACTURER.equals(MANUFACTURERGOOGLE))
                        {
                            amanager.setBluetoothScoOn(true);
                            amanager.startBluetoothSco();
                        }else{
                            if (!connectBulutooth.equals("CONNECTED")) {
                                amanager.setBluetoothScoOn(true);
                                amanager.startBluetoothSco();
                            }
                        }

                    }
                    AudioDeviceAndroid.DoLog("enableBluetooth.startSco done");
                }
            };

            scoStartTask = scoConnectRemovePops;
            timer.schedule(scoConnectRemovePops, 50);
        } catch (Exception ex) { AudioDeviceAndroid.DoLogErr("enableBluetooth.startSco exception:" + ex);}
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isHsProfileAudioConnected() {
        return hsProfileAudioConnected;
    }

    /**
     * Called from onReceive for SCO broadcasts and for the adapter turning off. It first takes and
     * cancels any pending connect poll under the monitor, then records the old value and stores
     * the new one in connected.
     */
    private void handleScoConnected(boolean newState) {
        boolean waitingForConnect;
        synchronized (this) {
            waitingForConnect = (connectCheckTask != null);      // a connect attempt started by startSco is still pending
            if (waitingForConnect) {
                connectCheckTask.cancel();
                connectCheckTask = null;
            }
        }
        boolean restartAudio = false;
        AudioManager amanager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        boolean amScoOn = amanager.isBluetoothScoOn();
        boolean amA2dpOn = amanager.isBluetoothA2dpOn();
        boolean oldState = connected;
        connected = newState;

        AudioDeviceAndroid.DoLog("handleScoConnected:" + newState + ": previous:" + oldState + " waiting:" + waitingForConnect + " amScoOn:" + amScoOn + " amA2dpOn:" + amA2dpOn);

        // if not connected
        if (newState == false) {

            // An explicit stop is only needed when a connect attempt was under way; the dialer's
            // Bluetooth swap is cleared on every disconnect.
            if (waitingForConnect) {
                synchronized (AudioDeviceAndroid.AudioManagerLock()) {
                    amanager.setBluetoothScoOn(false);
                    amanager.stopBluetoothSco();
                }
            }
            RADialerUIEngine.getInstance().setBluetoothSwap(false);

            AudioDeviceAndroid.CheckAndSyncAudioRoute();
            // Audio restarts after a disconnect only during a VoIP call that had been on SCO, e.g.
            // oldState true and inVoipCall true gives a restart, oldState false gives none.
            restartAudio = AudioDeviceAndroid.inVoipCall() && (oldState == true);
        }
        else if (newState && (waitingForConnect || (AudioDeviceAndroid.inVoipCall() && AudioDeviceAndroid.userBtOn()))) {
            synchronized (AudioDeviceAndroid.AudioManagerLock()) {
                amanager.setBluetoothScoOn(true);
            }
            restartAudio = AudioDeviceAndroid.getRestartOnBtConnect();
        }

        // Every outcome, connect or disconnect, announces a route change before any audio resume.
        AudioDeviceAndroid.NotifyAudioRouteChange(true, true);

        if (restartAudio)
            AudioDeviceAndroid.audioResume(1);
    }

    /**
     * Call once when done; the receiver is released and the Timer cancelled, after which startSco
     * and startBtConnectTimer can only log the scheduling exception.
     */
    public void unregisterReceiver() {
        context.unregisterReceiver(broadcastReceiver);
        broadcastReceiver=null;
        timer.cancel();
    }



    /**
     * Converts adapter state values to names for logs; unknown values come back as their decimal
     * text.
     */
    public String adapterState_str(int st) {
        switch(st) {
            case BluetoothAdapter.STATE_OFF: return "OFF";
            case BluetoothAdapter.STATE_ON: return "ON";
            case BluetoothAdapter.STATE_TURNING_ON: return "TURNING_ON";
            case BluetoothAdapter.STATE_TURNING_OFF: return "TURNING_OFF";
        }

        return String.valueOf(st);
    }

    /**
     * Converts profile connection states to names for logs, falling back to the decimal text.
     */
    public String connectionState_str(int st) {
        switch(st) {
            case BluetoothProfile.STATE_DISCONNECTED: return "DISCONNECTED";
            case BluetoothProfile.STATE_CONNECTED: return "CONNECTED";
            case BluetoothProfile.STATE_CONNECTING: return "CONNECTING";
            case BluetoothProfile.STATE_DISCONNECTING: return "DISCONNECTING";
        }

        return String.valueOf(st);
    }

    /**
     * Maps raw headset audio values 10, 11 and 12 to names in the same way onReceive tests them;
     * any other value returns its decimal text.
     */
    public String headsetAudioState_str(int st) {
        switch(st) {
            case 10: return "DISCONNECTED";
            case 11: return "CONNECTING";
            case 12: return "CONNECTED";
        }

        return String.valueOf(st);
    }

    /**
     * Its result is also stored in connectBulutooth, so the "CONNECTED" text here is what startSco
     * compares against.
     */
    public String scoAudioState_str(int st) {
        switch(st) {
            case AudioManager.SCO_AUDIO_STATE_DISCONNECTED: return "DISCONNECTED";
            case AudioManager.SCO_AUDIO_STATE_CONNECTED: return "CONNECTED";
            case AudioManager.SCO_AUDIO_STATE_CONNECTING: return "CONNECTING";
            default: return String.valueOf(st);
        }
    }

    /**
     * Registered without a Handler, so onReceive runs on the main thread; only the SCO, adapter,
     * headset and A2DP sink actions change state or routing, other actions are just logged.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            int state;

            String action = intent.getAction();
            if (ACTION_SCO_AUDIO_STATE_CHANGED.equals(action)) {
                int status = intent.getIntExtra(EXTRA_SCO_AUDIO_STATE, -1);
                AudioDeviceAndroid.DoLog("Bluetooth onReceive:" + action + " status:" + scoAudioState_str(status) );
                // Stored before handleScoConnected runs so a later startSco sees the newest SCO
                // state.
                setConnectBulutooth(scoAudioState_str(status));
                if (status == SCO_AUDIO_STATE_CONNECTED)
                    handleScoConnected(true);
                else if (status == SCO_AUDIO_STATE_DISCONNECTED)
                    handleScoConnected(false);
            }
            else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                AudioDeviceAndroid.DoLog("Bluetooth onReceive:" + action + " state:" + adapterState_str(state));

                // The adapter turning off is treated as a SCO disconnect; other adapter states are
                // only logged.
                if (state == BluetoothAdapter.STATE_OFF)
                    handleScoConnected(false);
            }
            else if (action.equals(BLUETOOTH_A2DP_PROFILE_ACTION_CONNECTION_STATE_CHANGED)) {
                state = intent.getIntExtra(BLUETOOTH_PROFILE_EXTRA_STATE, -1);
                BluetoothDevice btDevice = intent.getParcelableExtra(BLUETOOTH_DEVICE_EXTRA_DEVICE);
                AudioDeviceAndroid.DoLog("Bluetooth (NO-USE) onReceive:" + action + " State:" + connectionState_str(state) + " btDevice=" + btDevice);
            }
            else if (action.equals(BLUETOOTH_HEADSET_PROFILE_ACTION_CONNECTION_STATE_CHANGED)) {
                state = intent.getIntExtra(BLUETOOTH_PROFILE_EXTRA_STATE, -1);
                BluetoothDevice btDevice = intent.getParcelableExtra(BLUETOOTH_DEVICE_EXTRA_DEVICE);
                // Broadcasts without a device are ignored entirely, with no route notification.
                if (btDevice == null) return;

                String address = btDevice.getAddress();
                BluetoothClass btClass = btDevice.getBluetoothClass();
                int deviceClass = 0;
                if (btClass != null)
                    deviceClass = btClass.getDeviceClass();

                // An invalid address is blanked for the log and never triggers call routing; a
                // valid one with a state extra equal to 2 schedules routeCurrentCallToBluetooth
                // 1500 ms later on this thread's looper.
                if (BluetoothAdapter.checkBluetoothAddress(address) == false)
                    address = "";
                else if(state==2) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            AudioDeviceAndroid.DoLog("Bluetooth android.bluetooth.headset.profile.action.CONNECTION_STATE_CHANGED routeCurrentCallToBluetooth() if have");

                            routeCurrentCallToBluetooth();
                        }
                    }, 1500);
                }

                AudioDeviceAndroid.NotifyAudioRouteChange(true);
                AudioDeviceAndroid.DoLog("Bluetooth onReceive:" + action + " state:" + connectionState_str(state) + " btaddress=" + address + " btDeviceClass=" + deviceClass);
            }
            else if (action.equals(BLUETOOTH_HEADSET_PROFILE_ACTION_AUDIO_STATE_CHANGED)) {
                state = intent.getIntExtra(BLUETOOTH_PROFILE_EXTRA_STATE, -1);
                AudioDeviceAndroid.DoLog("Bluetooth onReceive:" + action + " state:" + headsetAudioState_str(state));

                if (state == 10)
                    hsProfileAudioConnected = false;
                else if (state == 12)
                    hsProfileAudioConnected = true;
            }
            else if (action.equals(BLUETOOTH_A2DP_ACTION_SINK_STATE_CHANGED)) {
                // Sink-state values are only logged; the route status is refreshed either way.
                int state1 = intent.getIntExtra(BLUETOOTH_A2DP_EXTRA_SINK_STATE, -1);
                int state2 = intent.getIntExtra(BLUETOOTH_A2DP_EXTRA_PREVIOUS_SINK_STATE, -1);
                AudioDeviceAndroid.DoLog("Bluetooth (NO-USE) onReceive:" + action + " sinkState=" + state1 + " prevState=" + state2);
                AudioDeviceAndroid.GetAudioRouteStatus(true);
            }
            else {
                AudioDeviceAndroid.DoLog("Bluetooth (NO-USE) onReceive:" + action);

            }
        }
    };

    /**
     * Switches the dialer to Bluetooth only when a UI state exists and it reports at least one
     * call; otherwise nothing happens.
     */
    protected void routeCurrentCallToBluetooth(){
        RADialerUIEngine phoneEngine = RADialerUIEngine.getInstance();
        CallControlUIState cUIS = phoneEngine.getUIState();
        if (cUIS != null) {
            int numCalls = cUIS.getNumCalls();
            if (numCalls > 0)
                phoneEngine.setBluetooth(true);
        }
    }


}
