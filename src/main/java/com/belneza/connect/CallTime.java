/*
 * Keeps one ticker per name in a static map; getInstance reuses an existing entry and replaces its
 * listener. updateCallState restarts the tick, which calls the listener at once and then every
 * 1000 ms while the held call state is set. cancelTimer and the static cancel stop it by clearing
 * that state and removing pending posts.
 */
package com.belneza.connect;

import android.os.Handler;
import android.os.Looper;

import com.belneza.connect.jni.callcontrol.CcApi;

import java.util.HashMap;
import java.util.Map;

/**
 * Call timer: while the call handed to updateCallState is live, its listener gets a tick on the
 * main thread every second. One timer per name.
 */
public class CallTime {
    public interface OnTickListener {
        void onTickForCallTimeElapsed(CcApi.callStateObject callState);
    }

    private static final Map<String, CallTime> sInstances = new HashMap<>();

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private OnTickListener mListener;
    /**
     * Null means stopped; volatile so a clear made outside the main thread is seen by the tick
     * before it reschedules.
     */
    private volatile CcApi.callStateObject mCallState;

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            // Read once into a local, so a clear between the check and the call can't hand the
            // listener null.
            CcApi.callStateObject callState = mCallState;
            if (callState != null) {
                mListener.onTickForCallTimeElapsed(callState);
                mHandler.postDelayed(this, 1000);
            }
        }
    };

    public static synchronized CallTime getInstance(String name, OnTickListener listener) {
        CallTime callTime = sInstances.get(name);
        if (callTime == null) {
            callTime = new CallTime();
            sInstances.put(name, callTime);
        }
        callTime.mListener = listener;
        return callTime;
    }

    public void updateCallState(CcApi.callStateObject callState) {
        // Removing first keeps a single tick chain; without it each update would add another chain
        // and ticks would come faster than once a second.
        mHandler.removeCallbacks(mTick);
        mCallState = callState.isDone() ? null : callState;
        if (mCallState != null) {
            mHandler.post(mTick);
        }
    }

    public void cancelTimer() {
        mCallState = null;
        mHandler.removeCallbacks(mTick);
    }

    public static synchronized void cancel() {
        for (CallTime callTime : sInstances.values()) {
            callTime.cancelTimer();
        }
    }

    /** Milliseconds since the call was answered or connected, 0 before. */
    public static long getCallDuration(CcApi.callStateObject callState) {
        // A startTime of 0 (not yet answered) gives 0; a startTime 10,000 ms before now gives
        // 10000.
        return callState.startTime > 0 ? System.currentTimeMillis() - callState.startTime : 0;
    }
}
