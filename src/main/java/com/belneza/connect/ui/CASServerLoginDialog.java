/*
 * Shows a login dialog that asks for a presence ID and a password. On Apply, it sends a CAS
 * password update through RAMPRequestTask, built from either an Activity or a Fragment. A static
 * isShown flag prevents a second dialog from opening. The dialog is also not shown while the
 * change-password dialog is open or on a Cosmo server. The Apply button is enabled only while the
 * password field is non-empty. isShown is cleared on Cancel, on cancel, or on dismiss without
 * Apply. After Apply it stays set, unless no request task could be built.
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
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;
import com.belneza.connect.CASPasswordUpdateRequest;
import com.belneza.connect.R;
import com.belneza.connect.RADialer;
import com.belneza.connect.RAMPRequestTask;
import com.belneza.connect.RAMRRequest;
import com.belneza.connect.dialog.DialogManager;
import com.belneza.connect.jni.configmgr.configMgr;
import com.belneza.connect.jni.configmgr.configParams;

public class CASServerLoginDialog implements DialogInterface.OnClickListener {

    /**
     * Public fields filled by createDialog and read by onClick when Apply is pressed.
     */
    public EditText mEditTextPresenceId;
    public EditText mEditTextPassWord;
    /**
     * Static, so it holds the Apply button of the most recently shown dialog, which the password
     * watcher enables and disables.
     */
    private static Button mPositiveButton;
    private Activity mContext;
    private Fragment mFragment;
    /**
     * Set on Apply so the dismiss listener knows not to clear isShown.
     */
    private boolean mApplied = false;

    /**
     * Set to true when a dialog is shown. It is cleared by the Cancel button, by cancel, by
     * dismiss without Apply, or when saveCASSetting cannot build a task.
     */
    public static boolean isShown = false;
    public CASServerLoginDialog(Activity context) {
        this.mContext = context;
    }

    /**
     * On the Fragment path mContext stays null, so saveCASSetting builds the task from the
     * fragment instead.
     */
    public CASServerLoginDialog(Fragment fr) {
        this.mFragment = fr;
    }

    public static AlertDialog createDialog(Activity context){
        return createDialog(context, new CASServerLoginDialog(context));
    }

    public static AlertDialog createDialog(Fragment context) {
        CASServerLoginDialog dlg = new CASServerLoginDialog(context);
        return createDialog(context.getActivity(), dlg);
    }

    private static AlertDialog createDialog(Context context, final CASServerLoginDialog dialog){
        // Returns null without showing anything when the dialog is already up, the change-password
        // dialog is open, or the server is Cosmo, so callers must handle null.
        if( isShown || ChangePasswordDialog.isShown || configMgr.isServerCosmo() )
            return null;
        isShown = true;

        LayoutInflater factory = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View textEntryView = factory
                .inflate(R.layout.belneza_login_dialog, null);

        dialog.mEditTextPresenceId = (EditText) textEntryView.findViewById(R.id.belneza_username);
        dialog.mEditTextPassWord = (EditText) textEntryView.findViewById(R.id.belneza_password);
        dialog.mEditTextPassWord.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only the password controls the Apply button, and an empty presence ID is
                // accepted.
                if (mPositiveButton != null) {
                    if (TextUtils.isEmpty(s)) {
                        mPositiveButton.setEnabled(false);
                    } else {
                        mPositiveButton.setEnabled(true);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(R.string.alert_dialog_belneza_login)
                .setView(textEntryView)
                .setPositiveButton(R.string.alert_dialog_apply,dialog)
                .setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        isShown = false;
                    }
                });
        AlertDialog dialogCreated = builder.create();
        dialogCreated.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                isShown = false;
            }
        });
        dialogCreated.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dismissed) {
                // Dismiss also fires after Apply. In that case isShown stays set, which blocks
                // another login dialog; it is cleared here only when the dialog closed without
                // Apply.
                if (!dialog.mApplied) {
                    isShown = false;
                }
            }
        });
        dialogCreated.show();
        // AlertDialog creates its buttons during show(), so getButton must come after show() to
        // return a button.
        mPositiveButton = dialogCreated.getButton(AlertDialog.BUTTON_POSITIVE);
        // The password starts empty, so Apply begins disabled until the user types.
        if(mPositiveButton != null && dialog.mEditTextPassWord != null && TextUtils.isEmpty(dialog.mEditTextPassWord.getText()))
        {
            mPositiveButton.setEnabled(false);
        }
        DialogManager.getInstance().addDialog(dialogCreated);
        return dialogCreated;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        String presenceId = mEditTextPresenceId.getText().toString();
        String password = mEditTextPassWord.getText().toString();
        // Set before saving, because the dismiss that follows this click reads it.
        mApplied = true;
        saveCASSetting(presenceId,password);
    }

    private void saveCASSetting(String presenceId,String password) {
        // The stored RAMP user ID goes with the request, and the entered presence ID is sent as
        // the CAS ID.
        String userId = configMgr.getStringValue(configMgr.RAConfigGroupCommon, configParams.RA_S_RAMP_USR_ID);
        CASPasswordUpdateRequest request = new CASPasswordUpdateRequest();
        request.setUserId(userId);
        request.setCasId(presenceId);
        request.setPassword(password);
        RAMPRequestTask task = null;
        // The Activity path also stores the new task in RADialer.m_requestTask. The Fragment path
        // keeps it local.
        if(mContext != null)
        {
            RADialer.m_requestTask = new RAMPRequestTask(mContext);
            task = RADialer.m_requestTask;
        }
        else if(mFragment != null)
        {
            task = new RAMPRequestTask(mFragment);
        }
        if(task != null) {
            request.setRequestType(10);
            task.setRequest(request);
            RAMRRequest[] requests = {request};
            // AsyncTask instances are started through the New Relic instrumentation wrapper, and
            // any other task runs with plain execute.
            if (task instanceof AsyncTask) {
                AsyncTaskInstrumentation.execute((AsyncTask) task, requests);
            } else {
                task.execute(requests);
            }
        }
        else
        {
            // With neither an Activity nor a Fragment, nothing is sent, so isShown is cleared to
            // let the dialog open again.
            isShown = false;
        }
    }


}
