/*
 * Watches wired-headset plug and unplug broadcasts and turns each one into a delayed audio route
 * update. The constructor registers a receiver. Each event cancels any pending check and schedules
 * a new one on a shared timer one second later, so a burst of events yields a single check for the
 * last reported state. During a VoIP call an unplug resyncs the route and a plug selects the wired
 * headset; outside a call only a route-change notice is sent. unregisterReceiver detaches the
 * receiver and stops the timer.
 */
package org.webrtc.voiceengine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.Timer;
import java.util.TimerTask;

public class WiredHeadset {
    private BroadcastReceiver broadcastReceiver;
    private Context context;
    /**
     * Holds the pending delayed check, or null. It is read and written only while holding this
     * object's monitor, from both the receiver and the timer thread.
     */
    private TimerTask routeCheckTask = null;
    private Timer timer = new Timer();

    /**
     * Cancelling the timer drops any pending check and ends the timer thread; the timer cannot be
     * scheduled again afterwards.
     */
    public void unregisterReceiver() {
        this.context.unregisterReceiver(this.broadcastReceiver);
        this.broadcastReceiver = null;
        this.timer.cancel();
    }

    public WiredHeadset(Context context) {
        this.broadcastReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equalsIgnoreCase("android.intent.action.HEADSET_PLUG")) {
                    // In Android's HEADSET_PLUG extra, 0 means unplugged, so a missing extra also
                    // counts as unplugged.
                    final int state = intent.getIntExtra("state", 0);
                    String name = intent.getStringExtra("name");
                    // The name is used only in the log line below, so null is swapped for
                    // printable text.
                    if (name == null) {
                        name = "null";
                    }
                    int mic = intent.getIntExtra("microphone", 0);
                    AudioDeviceAndroid.DoLog(String.format("ACTION_HEADSET_PLUG state=%d, name=%s, mic=%d", new Object[]{Integer.valueOf(state), name, Integer.valueOf(mic)}));
                    synchronized (WiredHeadset.this) {
                    if (WiredHeadset.this.routeCheckTask != null) {
                        WiredHeadset.this.routeCheckTask.cancel();
                        WiredHeadset.this.routeCheckTask = null;
                    }
                    try {
                        WiredHeadset.this.routeCheckTask = new TimerTask() {
                            public void run() {
                                AudioDeviceAndroid.DoLogDebug("routeCheckTask run");
                                if (AudioDeviceAndroid.inVoipCall()) {
                                    // state comes from the event that scheduled this task. For
                                    // example, an unplug (0) followed within a second by a plug
                                    // (1) leaves only the plug's task to run.
                                    if (state == 0) {
                                        AudioDeviceAndroid.CheckAndSyncAudioRoute();
                                        AudioDeviceAndroid.NotifyAudioRouteChange(true);
                                    } else {
                                        AudioDeviceAndroid.SetWiredHeadsetOn();
                                        AudioDeviceAndroid.NotifyAudioRouteChange(3);
                                    }
                                } else {
                                    AudioDeviceAndroid.NotifyAudioRouteChange(true);
                                }
                                synchronized (WiredHeadset.this) {
                                    // The field is cleared only if no newer task has replaced this
                                    // one, so a newer pending check stays reachable for
                                    // cancelling.
                                    if (WiredHeadset.this.routeCheckTask == this) {
                                        WiredHeadset.this.routeCheckTask = null;
                                    }
                                }
                            }
                        };
                        WiredHeadset.this.timer.schedule(WiredHeadset.this.routeCheckTask, 1000);
                    } catch (Exception e) {
                        AudioDeviceAndroid.DoLogErr("routeCheckTask exception:" + e);
                    }
                    }
                }
            }
        };
        this.context = context;
        context.registerReceiver(this.broadcastReceiver, new IntentFilter("android.intent.action.HEADSET_PLUG"));
    }
}
