/*
 * Takes the current password typed twice, checks the two entries locally, and stores it with
 * savePassword without contacting the server. After saving, it hides the keyboard, clears the
 * update dialog's updating state, restarts the ticket refresh and goes back.
 * SettingExpiredPasswordScreen also calls savePassword after a successful server-side change.
 */
package com.belneza.connect.ui.menuscreen;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.belneza.connect.R;
import com.belneza.connect.RefreshingTicketHelper;
import com.belneza.connect.jni.ax.AxLog;
import com.belneza.connect.jni.ax.AxUtils;
import com.belneza.connect.jni.configmgr.configMgr;
import com.belneza.connect.jni.configmgr.configParams;
import com.belneza.connect.ui.UpdatePasswordDialog;
import com.belneza.connect.ui.slidingmenu.framework.ActionBar;
import com.belneza.connect.ui.slidingmenu.framework.RADialerMainScreenAbstract;

/**
 * Opened from UpdatePasswordDialog when the server no longer takes the saved password (it was
 * changed elsewhere): the user types the current password twice, it is saved the way provisioning
 * saves it, and the ticket refresh runs again with it.
 */
public class SettingUpdatePasswordScreen extends RADialerMainScreenAbstract implements View.OnClickListener {

    private EditText mPasswordEditText;
    private EditText mConfirmationEditText;

    public static SettingUpdatePasswordScreen newInstance(int initParams) {
        SettingUpdatePasswordScreen screen = new SettingUpdatePasswordScreen();
        screen.packInitParams(initParams);
        return screen;
    }

    @Override
    public void loadHeader() {
        super.createHeader(R.layout.screen_header_common_layout);
    }

    @Override
    public void refreshActionBarContent() {
        setIconBackAction(new ActionBar.MenuCallBack() {
            @Override
            public void doAction() {
                backToPreviousScreen();
            }
        });
        mActionBar.setPrimaryTitle(R.string.title_screen_update_password);
    }

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AxLog.d("SettingUpdatePasswordScreen.onCreateContentView()\n");
        mRootView = inflater.inflate(R.layout.setting_update_password_screen, container, false);
        mPasswordEditText = (EditText) mRootView.findViewById(R.id.password_edit);
        mConfirmationEditText = (EditText) mRootView.findViewById(R.id.password_confirmation_et);
        mRootView.findViewById(R.id.next_btn).setOnClickListener(this);
        return mRootView;
    }

    @Override
    public void onClick(View view) {
        String password = mPasswordEditText.getText().toString();
        String confirmation = mConfirmationEditText.getText().toString();
        // -1 means no error. The checks run in order and only the first failure is shown; for
        // example, an empty password gives please_enter_password even when the confirmation is
        // also empty.
        int error = -1;
        if (TextUtils.isEmpty(password)) {
            error = R.string.please_enter_password;
        } else if (TextUtils.isEmpty(confirmation)) {
            error = R.string.toast_enter_new_password_confirmation;
        } else if (!password.equals(confirmation)) {
            error = R.string.toast_enter_new_password_confirmation_not_match;
        }
        if (error != -1) {
            Toast.makeText(mContext, error, Toast.LENGTH_SHORT).show();
            return;
        }
        // Saving comes first, so the ticket refresh started below begins after the new value is
        // stored.
        savePassword(password);
        mContext.displaySoftKeyBoard(mPasswordEditText, false);
        // Clears the dialog's updating state before the refresh restarts.
        UpdatePasswordDialog.getInstance().setUpdating(false);
        RefreshingTicketHelper.getInstance().start();
        backToPreviousScreen();
    }

    static void savePassword(String password) {
        // One encrypted value is written under both the client password key and the CAS password
        // key, so both hold the same password.
        String encrypted = AxUtils.encryptData(password);
        configMgr.setStringValue(configMgr.RAConfigGroupCommon, configParams.RA_S_CLIENT_USR_PASSWD, encrypted);
        configMgr.setStringValue(configMgr.RAConfigGroupCommon, configParams.RA_S_RAMP_CAS_USR_PASSWD, encrypted);
        // The presence config receives the plain password, together with the user id read back
        // from the common group.
        configMgr.setPresenceConfig(configMgr.getStringValue(configMgr.RAConfigGroupCommon, configParams.RA_S_RAMP_USR_ID), password);
    }
}
