package com.belneza.connect.manager;

import com.google.android.gms.tasks.OnFailureListener;
import com.belneza.connect.jni.ax.AxLog;

class AppUpgradeManager$1 implements OnFailureListener {
    final com.belneza.connect.manager.AppUpgradeManager appUpgradeManager;

    AppUpgradeManager$1(com.belneza.connect.manager.AppUpgradeManager appUpgradeManager1) {
        appUpgradeManager = appUpgradeManager1;
    }


    public void onFailure(Exception exception) {
        // Failure is only logged; no retry or fallback follows.
        AxLog.d((new StringBuilder()).append("AppUpgradeManager:start() error=").append(exception.getMessage()).toString());
    }
}
