/*
 * Reads and writes the do-not-disturb flag in the call control config group through a single
 * lazily created instance.
 */
package com.belneza.connect;

import android.content.Context;

import com.belneza.connect.jni.configmgr.configMgr;
import com.belneza.connect.jni.configmgr.configParams;

/**
 * Do-not-disturb state, kept in the call control configuration (1 on, 0 off).
 */
public class DnDManager {
    private static DnDManager sInstance;

    public static synchronized DnDManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new DnDManager();
        }
        return sInstance;
    }

    public boolean isDNDOn() {
        // Only the value 1 counts as on; a missing value defaults to 0, and any other value also
        // reads as off.
        return configMgr.getIntValue(configMgr.RAConfigGroupCallControl, configParams.RA_I_CC_SIP_DND, 0) == 1;
    }

    public void setDNDMode(int mode) {
        configMgr.setIntValue(configMgr.RAConfigGroupCallControl, configParams.RA_I_CC_SIP_DND, mode);
    }

    public void turnOffDnD() {
        setDNDMode(0);
    }
}
