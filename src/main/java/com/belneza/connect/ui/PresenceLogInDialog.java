/*
 * Builds and shows an alert dialog that collects a presence ID and password, then sends them as a
 * password-update request through RAMPRequestTask when apply is pressed. The instance made for
 * each dialog holds the input views and is the apply-button listener. The static createDialog path
 * fills the fields from configMgr, enables apply only for a non-empty password, and registers the
 * dialog with DialogManager. Cancel and back both post message 900 to the UI engine. An Activity
 * or a Fragment owns the dialog, and that owner decides how the request task is built.
 */
package com.belneza.connect.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;
import com.belneza.cas.network.AuthenticateCAS;
import com.belneza.connect.PresencePasswordUpdateRequest;
import com.belneza.connect.PresenceUIEngine;
import com.belneza.connect.R;
import com.belneza.connect.RADialer;
import com.belneza.connect.RAMPRequestTask;
import com.belneza.connect.RAMRRequest;
import com.belneza.connect.RegisterService;
import com.belneza.connect.dialog.DialogManager;
import com.belneza.connect.jni.ax.AxLog;
import com.belneza.connect.jni.ax.AxUtils;
import com.belneza.connect.jni.configmgr.configMgr;
import com.belneza.connect.jni.configmgr.configParams;

/**
 * Dialog asking for the user name and password for presence login.
 */

public class PresenceLogInDialog implements DialogInterface.OnClickListener {
    /**
     * Set by createDialog from the inflated layout; onClick reads them, so an instance is only
     * usable after createDialog has filled these fields.
     */
    public EditText mEditTextPresenceId;
    public EditText mEditTextPassWord;
    public CheckBox mCbSavePassword;
    /**
     * Static, so it is shared by every instance and refers to the positive button of the most
     * recently shown dialog; the password watcher toggles whichever button it holds.
     */
    private static Button mPositiveButton;
    /**
     * Only one of mContext and mFragment is set, depending on the constructor; savePresenceSetting
     * picks the request task constructor from whichever is non-null.
     */
    private Activity mContext;
    private Fragment mFragment;
    public PresenceLogInDialog(Activity context) {
        mContext = context;
    }
    public PresenceLogInDialog(Fragment fragment) {
        mFragment = fragment;
    }


    public static AlertDialog createDialog(Activity context) {
        PresenceLogInDialog PresenceLogInDialog = new PresenceLogInDialog(context);
        return createDialog(context, PresenceLogInDialog);
    }

    /**
     * The fragment must be attached, because its activity supplies the Context for inflating and
     * building the dialog, while the fragment itself is kept for the request task.
     */
    public static AlertDialog createDialog(Fragment fragment) {
        PresenceLogInDialog PresenceLogInDialog = new PresenceLogInDialog(fragment);
        return createDialog(fragment.getActivity(), PresenceLogInDialog);
    }
    /**
     * Resets the engine's show-login flag, then inflates the layout, fills the fields from
     * configuration, builds and shows the dialog, and only after show() looks up the apply button.
     */
    private static AlertDialog createDialog(Context context, PresenceLogInDialog presenceLogInDialog) {
        PresenceUIEngine peEngine = RegisterService.getService().getUIEngine().getPeUIEngine();
        if ( peEngine.isShowPresenceLoginDialog()) {
            peEngine.setShowPresenceLoginDialog(false);
        }

        //Load a layout Resource and render it into View item
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.presence_login_dialog, null);
        presenceLogInDialog.mEditTextPresenceId = (EditText) view.findViewById(R.id.presence_username);
        presenceLogInDialog.mEditTextPassWord = (EditText) view.findViewById(R.id.presence_password);

        // Enables apply only while the password is non-empty; deleting the last character disables
        // it again.
        presenceLogInDialog.mEditTextPassWord.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (mPositiveButton != null) {
                    if (TextUtils.isEmpty(s))
                        mPositiveButton.setEnabled(false);
                    else
                        mPositiveButton.setEnabled(true);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        presenceLogInDialog.mCbSavePassword = (CheckBox) view.findViewById(R.id.cb_savepassword_presence);

        // Get presence ID.
        String id = configMgr.getStringValue(configMgr.RAConfigGroupPeEngine, configParams.RA_S_PE_USRER_NAME);
        // The presence ID is prefilled from configuration and becomes read-only when ABC is
        // supported, leaving only the password editable.
        presenceLogInDialog.mEditTextPresenceId.setText(id);
        //If ABC, disable presence ID.
        presenceLogInDialog.mEditTextPresenceId.setEnabled(!AuthenticateCAS.isABCSupported());

        // Load user saved password if available.
        int pwdState = (int) configMgr.getIntValue(configMgr.RAConfigGroupPeEngine, configParams.RA_I_PE_USRER_PASSWORD_SAVE);
        // A saved-password flag above zero means a stored value exists; it is decrypted before
        // being shown, and the apply button then starts enabled because the field is not empty.
        if (pwdState > 0) {
            String pwd = configMgr.getStringValue(configMgr.RAConfigGroupPeEngine, configParams.RA_S_PE_USRER_PASSWORD);
            pwd = AxUtils.decryptData(pwd);
            presenceLogInDialog.mEditTextPassWord.setText(pwd);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle(R.string.alert_dialog_presence_login);
        builder.setView(view);
        // The instance itself handles apply through onClick, which sends the request; cancel and
        // back instead post message 900 to the UI engine without sending anything.
        builder.setPositiveButton(R.string.alert_dialog_apply, presenceLogInDialog);
        builder.setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AxLog.d("PresenceLogInDialog.createDialog().onClick(): Presence login canceled. Triggering CAS refresh.\n");
                RegisterService.getService().getUIEngine().sendEmptyMessage(900);
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                AxLog.d("PresenceLogInDialog.createDialog().onCancel(): Presence login canceled. Triggering CAS refresh.\n");
                RegisterService.getService().getUIEngine().sendEmptyMessage(900);
            }
        });
        alertDialog.show();

        // getButton returns the button only after show(), so this must follow the show call; the
        // initial disable covers a dialog opened with no saved password, since the watcher fires
        // only on later edits.
        mPositiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        if (mPositiveButton != null && presenceLogInDialog.mEditTextPassWord != null) {
            if (TextUtils.isEmpty(presenceLogInDialog.mEditTextPassWord.getText())) {
                mPositiveButton.setEnabled(false);
            }
        }


        DialogManager.getInstance().addDialog(alertDialog);
        return alertDialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        String userID = mEditTextPresenceId.getText().toString();
        String pwd = mEditTextPassWord.getText().toString();

        savePresenceSetting(userID, pwd, mCbSavePassword.isChecked());
    }

    private void savePresenceSetting(String userId, String pwd, boolean isSavePWd) {
        // The request carries the RAMP user ID from common configuration alongside the presence ID
        // and password typed in the dialog.
        String RAMPUserID = configMgr.getStringValue(configMgr.RAConfigGroupCommon, configParams.RA_S_RAMP_USR_ID);

        PresencePasswordUpdateRequest request = new PresencePasswordUpdateRequest();
        request.setUserId(RAMPUserID);
        request.setPresenceId(userId);
        request.setPassword(pwd);
        request.setRememberPassword(isSavePWd);

        RAMPRequestTask requestTask = null;
        // In the Activity case the new task is also stored in RADialer.m_requestTask; the Fragment
        // case leaves that field untouched. If neither owner is set, no request is sent.
        if (mContext != null) {
            requestTask = RADialer.m_requestTask = new RAMPRequestTask(mContext);
        } else if (mFragment != null) {
            requestTask = new RAMPRequestTask(mFragment);
        }

        if (requestTask != null) {
            // The request is typed 9, set on the task, and also passed as the single execute
            // argument.
            request.setRequestType(9);
            requestTask.setRequest(request);

            RAMRRequest[] requests = {request};
            // When the task is an AsyncTask it is started through
            // AsyncTaskInstrumentation.execute; otherwise its own execute is called.
            if (!(requestTask instanceof AsyncTask)) {
                requestTask.execute(requests);
            } else {
                AsyncTaskInstrumentation.execute((AsyncTask) requestTask, requests);
            }
        }
    }
}
