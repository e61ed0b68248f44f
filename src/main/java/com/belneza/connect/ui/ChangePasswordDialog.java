/*
 * Shows a dialog that collects a new password twice. When both entries are filled and match, it
 * asks the ABC session to change the password, using the stored username and current password. The
 * static factories build an instance and show the dialog. The static isShown flag is set when the
 * dialog appears and cleared when it is dismissed, so a second dialog cannot open meanwhile.
 * Button listeners are attached in the show callback so validation can keep the dialog open, and
 * the server host is read from configuration only at the moment of the change.
 */
package com.belneza.connect.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.belneza.connect.R;
import com.belneza.connect.dialog.DialogManager;
import com.belneza.connect.jni.ax.AxUtils;
import com.belneza.connect.jni.cas.ABCSession;
import com.belneza.connect.jni.configmgr.configMgr;
import com.belneza.connect.jni.configmgr.configParams;

import java.net.URI;
import java.net.URISyntaxException;

public class ChangePasswordDialog implements DialogInterface.OnClickListener {

    /**
     * Shared by all instances: true from onShow until onDismiss, and during that time createDialog
     * returns null.
     */
    public static boolean isShown = false;
    private Activity mContext;
    private String currentPassword;
    private String currentUsername;
    private ABCSession abcSession;
    public EditText mNewPasswordET, mNewPasswordConfirmET;

    public ChangePasswordDialog(Activity context, String currentUsername, String currentPassword, ABCSession abcSession) {
        mContext = context;
        this.currentPassword = currentPassword;
        this.currentUsername = currentUsername;
        this.abcSession = abcSession;
    }

    public static AlertDialog createDialog(Activity context,  String currentUsername, String currentPassword, ABCSession abcSession) {
        return new ChangePasswordDialog(context, currentUsername, currentPassword, abcSession).createDialog(context);
    }

    public static AlertDialog createDialog(Fragment fragment,  String currentUsername, String currentPassword, ABCSession abcSession) {
        // Uses the fragment's activity both for the instance and as the dialog context, so the
        // fragment must be attached when this is called.
        return new ChangePasswordDialog(fragment.getActivity(), currentUsername, currentPassword, abcSession).createDialog(fragment.getActivity());
    }

    private AlertDialog createDialog(final Context context) {
        // Returns null without building anything while another password dialog is showing.
        if (isShown) {
            return null;
        }
        // create LayoutInflater from context
        LayoutInflater inflate = (LayoutInflater) context
                .getSystemService(android.app.Activity.LAYOUT_INFLATER_SERVICE);
        if (inflate != null) {
            // build the dialog
            AlertDialog dialog = new AlertDialog.Builder(context)
                    .setView(R.layout.password_change)
                    .setTitle(R.string.alert_dialog_password_change)
                    .setPositiveButton(R.string.alert_dialog_ok, null)
                    .setNegativeButton(R.string.alert_dialog_cancel, null)
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        // Clears the guard on every close, whether by OK, Cancel or back.
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            isShown = false;
                        }
                    }).create();

            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(final DialogInterface dialogInterface) {
                    isShown = true;
                    AlertDialog alertDialog = (AlertDialog) dialogInterface;

                    // The buttons exist only after show. Replacing the builder's handlers with
                    // view click listeners stops the dialog from closing on its own, so OK can
                    // leave it open when validation fails.
                    alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ChangePasswordDialog.this.onOKButtonClicked((AlertDialog) dialogInterface);
                        }
                    });

                    alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ChangePasswordDialog.this.onCancelButtonClicked((AlertDialog) dialogInterface);
                        }
                    });

                    // One checkbox toggles both password fields together, and it looks them up
                    // again on each click.
                    CheckBox checkBoxShowPassword = alertDialog.findViewById(R.id.checkbox_show_password);
                    checkBoxShowPassword.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            final EditText editText = alertDialog.findViewById(R.id.new_password_edit);
                            final EditText editTextConfirm = alertDialog.findViewById(R.id.new_password_confirmation_edit);
                            boolean isVisible = ((CheckBox) view).isChecked();
                            ChangePasswordDialog.this.setPasswordVisible(editText, isVisible);
                            ChangePasswordDialog.this.setPasswordVisible(editTextConfirm, isVisible);
                        }
                    });
                }
            });
            // The dialog is shown and registered with DialogManager before it is returned, so
            // callers get a dialog already on screen.
            dialog.show();
            DialogManager.getInstance().addDialog(dialog);
            return dialog;
        }
        return null;
    }

    private void setPasswordVisible(EditText editText, boolean isVisible) {
        // The selection is saved and restored so the cursor stays where it was after the
        // transformation method is swapped.
        int startSelection = editText.getSelectionStart();
        int endSelection = editText.getSelectionEnd();

        if (isVisible) {
            editText.setTransformationMethod(null);
        } else {
            // Hide password text
            editText.setTransformationMethod(new PasswordTransformationMethod());
        }
        editText.setSelection(startSelection, endSelection);
    }

    private void onOKButtonClicked(AlertDialog dialog) {
        // Hides the soft keyboard from whichever activity view holds focus before validating.
        InputMethodManager mgr = (InputMethodManager) mContext.getSystemService(mContext.INPUT_METHOD_SERVICE);
        View focusedView = mContext.getCurrentFocus();
        if (focusedView != null) {
            mgr.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
        }

        String newPassword = ((TextView) dialog.findViewById(R.id.new_password_edit)).getText().toString();
        // new password confirmation
        String confirmation = ((TextView) dialog.findViewById(R.id.new_password_confirmation_edit)).getText().toString();
        Toast toast = null;
        // Checks run in order and only the first failure is shown: an empty new password, then an
        // empty confirmation, then a mismatch; for example 'abc' and 'abd' gives the not-matched
        // message.
        if (TextUtils.isEmpty(newPassword)) {
            toast = Toast.makeText(mContext, R.string.please_enter_new_password, Toast.LENGTH_SHORT);
        } else if (TextUtils.isEmpty(confirmation)) {
            toast = Toast.makeText(mContext, R.string.please_enter_new_password_confirmation, Toast.LENGTH_SHORT);
        } else if (!confirmation.equals(newPassword)) {
            toast = Toast.makeText(mContext, R.string.password_and_confirm_password_not_matched, Toast.LENGTH_SHORT);
        }

        // handle errors
        if (toast != null) {
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        } else {
            // The dialog closes only on success, and the change is then sent with the password
            // given at construction as the old one.
            dialog.dismiss();
            doPasswordChange(currentPassword, newPassword);
        }

    }

    private void onCancelButtonClicked(AlertDialog dialog) {
        dialog.dismiss();
    }

    private void doPasswordChange(String oldPassword, String newPassword) {
        // The configured address may be a full URI; when it parses with a host, only that host is
        // sent. A bare hostname parses as a relative path with no host and is kept whole, and an
        // unparsable value is logged and also used as is.
        String abcServerName = configMgr.getStringValue(configMgr.RAConfigGroupCommon, configParams.RA_S_ABCSERVER_ADDRESS);
        try {
            URI uri = new URI(abcServerName);
            if (uri.getHost() != null) {
                abcServerName = uri.getHost();
            }
        } catch (URISyntaxException e) {
            AxUtils.safeLog(1, 1,
                    "ChangePasswordDialog.doPasswordChange(): Could not create URI from abc server address given by SMR\n" );
        }

        abcSession.changePassword(currentUsername, oldPassword, newPassword, abcServerName);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        isShown = false;
    }

}
