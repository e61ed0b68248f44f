// Stand-in for the Vidyo camera description (com.vidyo.LmiDeviceManager): one camera of the device.
package com.vidyo.LmiDeviceManager;

public class LmiVideoCapturerDeviceInfo {
    final int cameraId;
    final boolean front;

    LmiVideoCapturerDeviceInfo(int cameraId, boolean front) {
        this.cameraId = cameraId;
        this.front = front;
    }
}
