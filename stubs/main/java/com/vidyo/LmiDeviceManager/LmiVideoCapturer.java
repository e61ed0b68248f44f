// Stand-in for the Vidyo camera capturer (com.vidyo.LmiDeviceManager): capture follows the
// activity's pause and resume.
package com.vidyo.LmiDeviceManager;

public class LmiVideoCapturer {
    private static volatile boolean sPaused;

    public static void onActivityPause() {
        sPaused = true;
    }

    public static void onActivityResume() {
        sPaused = false;
    }
}
