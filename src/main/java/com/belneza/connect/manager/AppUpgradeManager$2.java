package com.belneza.connect.manager;

import android.content.IntentSender;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.belneza.connect.jni.ax.AxLog;

class AppUpgradeManager$2 implements OnSuccessListener<AppUpdateInfo> {
    final com.belneza.connect.manager.AppUpgradeManager appUpgradeManager;

    AppUpgradeManager$2(com.belneza.connect.manager.AppUpgradeManager appUpgradeManager1) {
        appUpgradeManager = appUpgradeManager1;
    }


    public void onSuccess(AppUpdateInfo appUpdateInfo) {
        AxLog.d((new StringBuilder()).append("AppUpgradeManager:start() updateAvailability=").append(appUpgradeManager.updateAvailabilityToString(appUpdateInfo.updateAvailability())).toString());
        // Install status 2 is Play Core's DOWNLOADING and 11 is DOWNLOADED. These are checked
        // before availability so an in-progress download is not started again.
        if (appUpdateInfo.installStatus() == 2) {
            AxLog.d("AppUpgradeManager:start() FLEXIBLE downloading");
            return;
        }
        if (appUpdateInfo.installStatus() == 11) {
            AxLog.d("AppUpgradeManager:start() FLEXIBLE re-alert install update");
            // A downloaded update re-prompts the install dialog instead of starting a new update.
            appUpgradeManager.alertInstallUpdateDialog();
            return;
        }
        // Availability 3 is DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS and 2 is UPDATE_AVAILABLE. Each
        // calls startUpdate with a different flag, and any other value does nothing.
        if (appUpdateInfo.updateAvailability() == 3) {
            try {
                appUpgradeManager.startUpdate(appUpdateInfo, true);
                return;
            } catch (IntentSender.SendIntentException sendintentexception1) {
                AxLog.d((new StringBuilder()).append("AppUpgradeManager:start() error=").append(sendintentexception1.getMessage()).toString());
            }
            return;
        }
        if (appUpdateInfo.updateAvailability() == 2) {
            try {
                appUpgradeManager.startUpdate(appUpdateInfo, false);
                return;
            } catch (IntentSender.SendIntentException sendintentexception) {
                AxLog.d((new StringBuilder()).append("AppUpgradeManager:start() error=").append(sendintentexception.getMessage()).toString());
            }
        }
    }
}
