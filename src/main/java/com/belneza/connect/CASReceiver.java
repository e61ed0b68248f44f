package com.belneza.connect;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.belneza.cas.network.android.AndroidSessionHost;
import com.belneza.connect.cas.CasManager;
import com.belneza.connect.ui.CASServerLoginDialog;

/**
 * The CAS broadcasts (sent to this class by name, so declared in the manifest). A login waiting in
 * RADialerApp.credentials for the user is released as canceled when the login dialog is canceled,
 * when an alert is closed, or at once when no screen is there to ask; Apply on the login dialog
 * releases it through CASPasswordUpdateRequest; a second login request meanwhile gets the same answer.
 */
public class CASReceiver extends BroadcastReceiver {
	private static AlertDialog mDialog;
	private static CASCredentials mAsked; // what the open login dialog answers

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		final RADialerApp app = (RADialerApp) context.getApplicationContext();
		if (AndroidSessionHost.CAS_INTENT_TRIGGER_COMMUNICATOR_LOGIN.equals(action)) {
			if (!app.isCommunicatorRegistered) {
				new Thread(new Runnable() {
					public void run() {
						CasManager.getInstance().determineCredentials();
						CasManager.getInstance().updateStatus(false, false);
					}
				}).start();
			}
			return;
		}

		if (AndroidSessionHost.CAS_INTENT_SHOW_LOGIN_DIALOG.equals(action) && mAsked != null && CASServerLoginDialog.isShown) {
			// A login dialog is pending (open, or applied and not yet answered): this request waits for its answer.
			final CASCredentials asked = mAsked, waiting = app.credentials;
			app.credentials = asked;
			new Thread(new Runnable() {
				public void run() {
					try {
						asked.waitForProducer();
					} catch (Exception e) {
						waiting.notifyError(e);
						return;
					}
					if (asked.getCanceled()) {
						waiting.notifyCancel();
					} else {
						waiting.notifyOK(asked.getUserName(), asked.getPassword());
					}
				}
			}).start();
			return;
		}
		mAsked = null;
		if (mDialog != null) {
			CASServerLoginDialog.isShown = false;
			mDialog.dismiss();
			mDialog = null;
		}
		if (AndroidSessionHost.CAS_INTENT_DISMISS_LOGIN_DIALOG.equals(action)) {
			return;
		}
		RADialer activity = RADialer.getInstance();
		if (activity == null || activity.isFinishing()) {
			app.credentials.notifyCancel();
			return;
		}
		if (AndroidSessionHost.CAS_INTENT_SHOW_LOGIN_DIALOG.equals(action)) {
			mDialog = CASServerLoginDialog.createDialog(activity);
			mAsked = mDialog != null ? app.credentials : null;
		} else {
			String message = AndroidSessionHost.CAS_INTENT_VALIDATE_FAILED.equals(action) ? intent.getStringExtra("alert")
					: activity.getString(R.string.cas_mobile_access_not_allowed);
			mDialog = new AlertDialog.Builder(activity).setTitle(R.string.alert_dialog_belneza_login).setMessage(message)
					.setPositiveButton(R.string.alert_dialog_ok, null).show();
		}
		if (mDialog != null) {
			final CASCredentials credentials = app.credentials;
			// Apply on the login dialog starts a new RADialer.m_requestTask, which answers instead.
			final boolean login = AndroidSessionHost.CAS_INTENT_SHOW_LOGIN_DIALOG.equals(action);
			final RAMPRequestTask task = RADialer.m_requestTask;
			mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					if (!login || RADialer.m_requestTask == task) {
						if (login) {
							CASServerLoginDialog.isShown = false; // closed without Apply: a later request may show it again
						}
						credentials.notifyCancel();
					}
				}
			});
		} else {
			app.credentials.notifyCancel(); // no login dialog can be shown (one is open, or the server offers none)
		}
	}
}
