/*
 * A view tied to the dialer activity that offers doLogout. doLogout asks for confirmation in an
 * AlertDialog and registers the dialog with DialogManager before showing it. Only the positive
 * button runs the logout steps; cancel just dismisses the dialog.
 */
package com.belneza.connect.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.LinearLayout;

import com.belneza.connect.ProvisionActivity;
import com.belneza.connect.R;
import com.belneza.connect.RADialer;
import com.belneza.connect.RegisterService;
import com.belneza.connect.dialog.DialogManager;
import com.belneza.connect.jni.ax.AxLog;
import com.belneza.connect.jni.configmgr.configMgr;
import com.belneza.connect.jni.configmgr.configParams;
import com.belneza.connect.util.CommonUtils;

/**
 * The foot of the main settings: logging out of the client.
 */
public class MainSettingBottomVIew extends LinearLayout {

    private final RADialer mContext;

    public MainSettingBottomVIew(RADialer context) {
        super(context);
        mContext = context;
    }

    /**
     * After the user confirms: ends the sessions and drops the saved credentials, marks the client
     * unprovisioned, stops the service and goes back to provisioning.
     */
    public void doLogout() {
        AlertDialog dialog = new AlertDialog.Builder(mContext)
                .setTitle(R.string.main_setting_logout)
                .setMessage(R.string.main_setting_logout_message)
                .setNegativeButton(R.string.alert_dialog_cancel, null)
                .setPositiveButton(R.string.main_setting_logout, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        AxLog.i("MainSettingBottomVIew.doLogout(): logging out\n");
                        // This runs before stopService, so whatever it does happens while
                        // RegisterService is still running.
                        CommonUtils.doPreLogout();
                        configMgr.setIntValue(configMgr.RAConfigGroupCommon, configParams.RA_APP_PROVISIONED, 0);
                        mContext.stopService(new Intent(mContext, RegisterService.class));
                        mContext.startActivity(new Intent(mContext, ProvisionActivity.class));
                        // The dialer is finished after ProvisionActivity is started, so going back
                        // from provisioning does not land on this logged-out activity.
                        mContext.finish();
                    }
                }).create();
        // DialogManager receives the dialog before show, so the manager knows it for the whole
        // time it is on screen.
        DialogManager.getInstance().addDialog(dialog);
        dialog.show();
    }
}
