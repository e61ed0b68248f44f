package com.belneza.connect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.belneza.connect.jni.ax.AxUtils;

/**
 * Listens for SD card removal and changes log location to internal storage.
 */
public class SdCardEjectListener extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // A receiver can run in a new process, so the native libraries are loaded before any
        // AxUtils call.
        RADialer.loadLibs(context);
        AxUtils.safeLog(4, 1,
                "SdCardEjectListener.onReceive(): SD Card about to be ejected. " +
                    "Changing log location to internal storage.\n");
        AxUtils.changeLogLocation(true); //true - move to internal
        AxUtils.safeLog(4, 1,
                "SdCardEjectListener.onReceive(): Completed. Log location is now internal storage.\n");
        // Flushes so the messages reach the new log location before the card is removed.
        AxUtils.safeFlushLog();
    }   
}
