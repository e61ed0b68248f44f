/*
 * Checks Play for an app update and runs the in-app update flow on the given activity. start()
 * fetches the update info, and its success callback picks a path by install status first and
 * availability second: a running download is left alone, a finished one brings back the install
 * prompt, and the two startable availabilities go to startUpdate. On the flexible path,
 * startUpdate registers mInstallListener before the flow starts. When the download reports
 * DOWNLOADED, the listener opens the install dialog, which unregisters it and lets the user call
 * completeUpdate.
 */
package com.belneza.connect.manager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.IntentSender;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.belneza.connect.R;
import com.belneza.connect.jni.ax.AxLog;

/**
 * In-app update through Play. start() asks Play whether an update is available and starts the
 * immediate or flexible flow; a flexible update that has finished downloading is offered for
 * install.
 */
public class AppUpgradeManager {
    /**
     * Handed to startUpdateFlowForResult, so the activity's result callback receives the outcome
     * of the update flow under this code.
     */
    private static final int REQUEST_CODE_UPDATE = 530;

    private final Activity mActivity;
    private final AppUpdateManager mAppUpdateManager;

    /**
     * Registered only for flexible updates, and it reacts only to DOWNLOADED, so progress reports
     * such as DOWNLOADING have no effect.
     */
    private final InstallStateUpdatedListener mInstallListener = new InstallStateUpdatedListener() {
        @Override
        public void onStateUpdate(InstallState state) {
            if (state.installStatus() == InstallStatus.DOWNLOADED) {
                alertInstallUpdateDialog();
            }
        }
    };

    public AppUpgradeManager(Activity activity) {
        mActivity = activity;
        // Kept for the life of this object, so registerListener and unregisterListener act on the
        // same manager.
        mAppUpdateManager = AppUpdateManagerFactory.create(activity);
    }

    public void start() {
        // The listeners are added without an executor, so they run on the main thread, where
        // alertInstallUpdateDialog can build its dialog.
        mAppUpdateManager.getAppUpdateInfo().addOnFailureListener(new OnFailureListener() {
            public void onFailure(Exception exception) {
                // Failure is only logged; no retry or fallback follows.
                AxLog.d((new StringBuilder()).append("AppUpgradeManager:start() error=").append(exception.getMessage()).toString());
            }
        }).addOnSuccessListener(new OnSuccessListener<AppUpdateInfo>() {
            public void onSuccess(AppUpdateInfo appUpdateInfo) {
                AxLog.d((new StringBuilder()).append("AppUpgradeManager:start() updateAvailability=").append(updateAvailabilityToString(appUpdateInfo.updateAvailability())).toString());
                // The install status is checked before availability so an in-progress download is
                // not started again.
                if (appUpdateInfo.installStatus() == InstallStatus.DOWNLOADING) {
                    AxLog.d("AppUpgradeManager:start() FLEXIBLE downloading");
                    return;
                }
                if (appUpdateInfo.installStatus() == InstallStatus.DOWNLOADED) {
                    AxLog.d("AppUpgradeManager:start() FLEXIBLE re-alert install update");
                    // A downloaded update re-prompts the install dialog instead of starting a new update.
                    alertInstallUpdateDialog();
                    return;
                }
                // Each of these two availabilities calls startUpdate with a different flag, and any
                // other value does nothing.
                if (appUpdateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                    try {
                        // The true flag resumes the immediate update already under way, so its
                        // full-screen flow is shown again.
                        startUpdate(appUpdateInfo, true);
                        return;
                    } catch (IntentSender.SendIntentException sendintentexception1) {
                        // A failure to launch the flow's intent is only logged, and the update is
                        // left for the next start().
                        AxLog.d((new StringBuilder()).append("AppUpgradeManager:start() error=").append(sendintentexception1.getMessage()).toString());
                    }
                    return;
                }
                if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
                    try {
                        startUpdate(appUpdateInfo, false);
                        return;
                    } catch (IntentSender.SendIntentException sendintentexception) {
                        AxLog.d((new StringBuilder()).append("AppUpgradeManager:start() error=").append(sendintentexception.getMessage()).toString());
                    }
                }
            }
        });
    }

    /**
     * Used only for the log line in start(); any code other than the three named ones maps to
     * "UNKNOWN".
     */
    public String updateAvailabilityToString(int availability) {
        switch (availability) {
            case UpdateAvailability.UPDATE_NOT_AVAILABLE:
                return "UPDATE_NOT_AVAILABLE";
            case UpdateAvailability.UPDATE_AVAILABLE:
                return "UPDATE_AVAILABLE";
            case UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS:
                return "DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS";
            default:
                return "UNKNOWN";
        }
    }

    /**
     * immediate resumes an immediate update already under way; otherwise a flexible download
     * starts and its end is awaited.
     */
    public void startUpdate(AppUpdateInfo appUpdateInfo, boolean immediate) throws IntentSender.SendIntentException {
        // Registering before the flow starts lets this download's DOWNLOADED report reach
        // mInstallListener; an immediate update runs to its end in Play's own screen and needs no
        // listener.
        if (!immediate) {
            mAppUpdateManager.registerListener(mInstallListener);
        }
        mAppUpdateManager.startUpdateFlowForResult(appUpdateInfo,
                immediate ? AppUpdateType.IMMEDIATE : AppUpdateType.FLEXIBLE, mActivity, REQUEST_CODE_UPDATE);
    }

    public void alertInstallUpdateDialog() {
        // Unregistering first means a repeated DOWNLOADED report opens no second dialog; start()
        // can still bring the prompt back while the status stays DOWNLOADED.
        mAppUpdateManager.unregisterListener(mInstallListener);
        new AlertDialog.Builder(mActivity)
                .setMessage(R.string.app_update_downloaded)
                .setPositiveButton(R.string.app_update_install, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Installs the downloaded flexible update; Cancel does nothing, so the
                        // prompt returns at the next start().
                        mAppUpdateManager.completeUpdate();
                    }
                })
                .setNegativeButton(R.string.alert_dialog_cancel, null)
                .show();
    }
}
