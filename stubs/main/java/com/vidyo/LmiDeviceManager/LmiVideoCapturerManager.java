// Stand-in for the Vidyo capturer manager (com.vidyo.LmiDeviceManager): lists the device's cameras.
package com.vidyo.LmiDeviceManager;

import android.hardware.Camera;

public class LmiVideoCapturerManager {
    private static final LmiVideoCapturerManager INSTANCE = new LmiVideoCapturerManager();

    public static LmiVideoCapturerManager getInstance() {
        return INSTANCE;
    }

    public LmiVideoCapturerDeviceInfo[] getDevices() {
        LmiVideoCapturerDeviceInfo[] devices = new LmiVideoCapturerDeviceInfo[Camera.getNumberOfCameras()];
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < devices.length; i++) {
            Camera.getCameraInfo(i, info);
            devices[i] = new LmiVideoCapturerDeviceInfo(i, info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT);
        }
        return devices;
    }
}
