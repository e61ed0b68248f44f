/*
 * Collects the old password and a new one typed twice, checks them locally, and asks the server to
 * change the password through an ABCSession that reports back to this screen. onClick validates
 * the input, keeps the new password and disables the button before sending.
 * onChangePasswordSuccess saves that password, clears the dialog's changing state, restarts the
 * ticket refresh and leaves. onRequestFailed enables the button again and shows the server's
 * message. Both outcomes are posted to the UI thread before they touch views or state.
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
import com.belneza.connect.jni.cas.ABCSession;
import com.belneza.connect.jni.configmgr.configMgr;
import com.belneza.connect.jni.configmgr.configParams;
import com.belneza.connect.ui.ExpiredPasswordDialog;
import com.belneza.connect.ui.slidingmenu.framework.ActionBar;
import com.belneza.connect.ui.slidingmenu.framework.RADialerMainScreenAbstract;

/**
 * Opened from ExpiredPasswordDialog: the user gives the old password and a new one twice, the
 * authentication server changes it (at the address the dialog stored), and on success the new
 * password is saved and the ticket refresh runs again.
 */
public class SettingExpiredPasswordScreen extends RADialerMainScreenAbstract implements View.OnClickListener,
        ABCSession.AbcSessionCallbackHandler {

    private EditText mOldPasswordEditText;
    private EditText mNewPasswordEditText;
    private EditText mConfirmationEditText;
    /**
     * Held from the click until onChangePasswordSuccess, which saves this value instead of reading
     * the field again.
     */
    private String mNewPassword;

    public static SettingExpiredPasswordScreen newInstance(int initParams) {
        SettingExpiredPasswordScreen screen = new SettingExpiredPasswordScreen();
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
        mActionBar.setPrimaryTitle(R.string.title_screen_expired_password);
    }

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AxLog.d("SettingExpiredPasswordScreen.onCreateContentView()\n");
        mRootView = inflater.inflate(R.layout.setting_expired_password_screen, container, false);
        mOldPasswordEditText = (EditText) mRootView.findViewById(R.id.old_password_et);
        mNewPasswordEditText = (EditText) mRootView.findViewById(R.id.new_password_edit);
        mConfirmationEditText = (EditText) mRootView.findViewById(R.id.new_password_confirmation_edit);
        mRootView.findViewById(R.id.next_btn).setOnClickListener(this);
        return mRootView;
    }

    @Override
    public void onClick(View view) {
        String oldPassword = mOldPasswordEditText.getText().toString();
        String newPassword = mNewPasswordEditText.getText().toString();
        String confirmation = mConfirmationEditText.getText().toString();
        // -1 means no error. The checks run in order and only the first failure is shown; for
        // example, new "a" with confirmation "b" gives the not-match message.
        int error = -1;
        if (TextUtils.isEmpty(oldPassword)) {
            error = R.string.please_enter_old_password;
        } else if (TextUtils.isEmpty(newPassword)) {
            error = R.string.toast_enter_new_password;
        } else if (TextUtils.isEmpty(confirmation)) {
            error = R.string.toast_enter_new_password_confirmation;
        } else if (!newPassword.equals(confirmation)) {
            error = R.string.toast_enter_new_password_confirmation_not_match;
        }
        if (error != -1) {
            Toast.makeText(mContext, error, Toast.LENGTH_SHORT).show();
            return;
        }
        mNewPassword = newPassword;
        // Disabling the button stops a second tap from sending a duplicate request;
        // onRequestFailed enables it again.
        view.setEnabled(false);
        // The user id and the server address are read from the common config group at the moment
        // of the click.
        new ABCSession(this).changePassword(
                configMgr.getStringValue(configMgr.RAConfigGroupCommon, configParams.RA_S_RAMP_USR_ID),
                oldPassword, newPassword,
                configMgr.getStringValue(configMgr.RAConfigGroupCommon, configParams.RA_S_ABCSERVER_ADDRESS));
    }

    @Override
    public void onChangePasswordSuccess() {
        mContext.runOnUiThread(new Runnable() {
            public void run() {
                // The new password is saved before the ticket refresh restarts, so the refresh
                // starts only after the value is stored.
                SettingUpdatePasswordScreen.savePassword(mNewPassword);
                ExpiredPasswordDialog.getInstance().setChanging(false);
                RefreshingTicketHelper.getInstance().start();
                backToPreviousScreen();
            }
        });
    }

    @Override
    public void onRequestFailed(int errorLevel, int errorCode, final String errorMessage) {
        mContext.runOnUiThread(new Runnable() {
            public void run() {
                // The button is found again because no field holds it; enabling it allows the user
                // to retry.
                mRootView.findViewById(R.id.next_btn).setEnabled(true);
                // An empty server message falls back to the generic try-again text.
                Toast.makeText(mContext, TextUtils.isEmpty(errorMessage) ? getString(R.string.try_again) : errorMessage,
                        Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * A password change does not use these two callbacks; they are empty so the callback interface
     * is complete.
     */
    @Override
    public void onObtainAuthenticationTicket(String ticket) {
    }

    @Override
    public void onLocationUrlUpdated(String url) {
    }
}
