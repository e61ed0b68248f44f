/*
 * Base for main screens that follow registration events from the UI engine, show a shared
 * please-wait progress dialog and show centred error toasts. The registration observer is added in
 * onResume and removed in onPause, so only a resumed screen gets events. Each event reads the
 * state from CcApi and, when registered, asks CasManager to refresh its status. Spinner and toast
 * work is posted to the UI thread through mContext, so subclasses may call these helpers from any
 * thread.
 */
package com.belneza.connect.ui.mainscreen;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.Gravity;
import android.widget.Toast;

import com.belneza.connect.R;
import com.belneza.connect.RADialerUIEngine;
import com.belneza.connect.RegisterService;
import com.belneza.connect.cas.CasManager;
import com.belneza.connect.jni.callcontrol.CcApi;
import com.belneza.connect.ui.DialogFragmentWrapper;
import com.belneza.connect.ui.slidingmenu.framework.RADialerMainScreenAbstract;

public abstract class AbstractCasScreen extends RADialerMainScreenAbstract implements DialogFragmentWrapper.OnCreateDialogFragmentListener {

    // Dialog
    public static final int DIALOG_PROGRESS = 0;

    //Dialogs
    protected ProgressDialog mDialogProgress = null;

    /**
     * The event carries no data; the state is read back from CcApi, and a missing CcApi instance
     * counts as not registered.
     */
    protected class RegistrationObserver implements RADialerUIEngine.RADialerRegisterListener {

        @Override
        public void eventRegisterReceived() {
            boolean isRegistered = false;
            CcApi ccApi = CcApi.getInstance();
            if ((ccApi!=null) && (ccApi.isRegistered())) {
                isRegistered = true;
            }

            onRegistrationChanged(isRegistered);
        }
    }

    protected RegistrationObserver registrationObserver = new RegistrationObserver();

    /**
     * Subclasses may override this. When registered, it calls updateStatusIfOlderThan with 2000L
     * and false; nothing happens on unregistration.
     */
    protected void onRegistrationChanged(boolean registered) {
        if (registered) {
            CasManager.getInstance().updateStatusIfOlderThan(2000L, false);
        }
    }

    /**
     * Returns null when no service is running, so callers check before use.
     */
    public static RADialerUIEngine getUiEngine() {
        return RegisterService.getService() != null ? RegisterService.getService().getUIEngine() : null;
    }

    @Override
    public void onResume() {
        super.onResume();
        RADialerUIEngine engine = getUiEngine();
        if (engine != null) {
            // The same observer instance is removed in onPause, so the add and the removal match.
            engine.addRegisterObserver(registrationObserver);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        RADialerUIEngine engine = getUiEngine();
        if (engine != null) {
            engine.removeRegisterObserver(registrationObserver);
        }
    }

    protected void showSpinner() {
        mContext.runOnUiThread(new Runnable() {
            public void run() {
                // The wrapper calls back onCreateDialog with DIALOG_PROGRESS, which stores the
                // dialog in mDialogProgress.
                DialogFragmentWrapper.showDialog(
                        getFragmentManager(), AbstractCasScreen.this, DIALOG_PROGRESS);
            }
        });
    }

    protected void hideSpinner() {
        mContext.runOnUiThread(new Runnable() {
            public void run() {
                // mDialogProgress is set only by onCreateDialog, so hiding before any spinner
                // exists does nothing. Clearing it makes a second hide a no-op.
                if (mDialogProgress != null) {
                    DialogFragmentWrapper.removeDialog(getFragmentManager(), DIALOG_PROGRESS);
                    mDialogProgress = null;
                }
            }
        });
    }

    @Override
    public Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        // Any id other than DIALOG_PROGRESS yields null.
        switch (id) {
        case DIALOG_PROGRESS:
                mDialogProgress = new ProgressDialog(mContext);
                mDialogProgress.setMessage(mContext.getString(R.string.alert_dialog_please_wait));
                dialog = mDialogProgress;
            break;
        }

        return dialog;
    }

    /**
     * Cancelling does nothing here; mDialogProgress stays set until hideSpinner runs.
     */
    @Override
    public void onCancelDialog(int id, Dialog dialog) {
    }

    protected void showErrorToast(final String message) {
        mContext.runOnUiThread(new Runnable() {
            public void run() {
                // message is final so the Runnable can capture it; the toast is shown long and
                // centred on screen.
                Toast toast = Toast.makeText(mContext, message, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        });
    }
}
