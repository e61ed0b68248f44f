/*
 * Keeps one shared object that tells the user their password has expired. It appears as a dialog
 * on the RADialer activity, or as a system notification when no usable activity exists. show first
 * calls prepare, which sets the refreshing-ticket config flag, marks a change in progress and
 * stops tunnels on a background thread. show does nothing while an alert, the expired-password
 * screen or the auth portal is up. The dialog is posted through a main-looper handler with a
 * one-second delay, and a pending post counts as showing. The listener hears next when OK is
 * pressed or the notification is tapped, and close when the dialog is cancelled.
 */
package com.belneza.connect.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.belneza.connect.CloudLinkAuthActivity;
import com.belneza.connect.R;
import com.belneza.connect.RADialer;
import com.belneza.connect.dialog.DialogManager;
import com.belneza.connect.jni.ax.AxLog;
import com.belneza.connect.jni.configmgr.configMgr;
import com.belneza.connect.jni.configmgr.configParams;
import com.belneza.connect.jni.rastunnel.RASTunnel;
import com.belneza.connect.ui.menuscreen.SettingExpiredPasswordScreen;

import java.net.URI;
import java.net.URISyntaxException;

public class ExpiredPasswordDialog implements Handler.Callback {
	/**
	 * Created on the first getInstance call. Every getInstance call also rebinds the activity to
	 * the current RADialer.
	 */
	private static ExpiredPasswordDialog mInstance;

	public final static String EXPIRED_PASSWORD_NOTIFICATION = "ExpiredPassword_Notification";
	public final static int EXPIRED_PASSWORD_NOTIFICATION_ID = 4000;

	public static final int ALERT_MODE_SHOW_DIALOG = 0;
	public static final int ALERT_MODE_SHOW_NOTIFICATION = 1;
	public static final int ALERT_MODE_AUTO = 2;

	/**
	 * Handler message that triggers showDialogImpl once the delay has passed.
	 */
	private static final int MSG_SHOW_DIALOG = 1;

	private AlertDialog mDialog;

	private Activity mActivity;
	private DialogListener mListener;
	private Context mCtx;
	/**
	 * Set by prepare and cleared only through setChanging(false). showIfNeeded uses it to show the
	 * dialog again.
	 */
	private boolean mIsChanging;
	/**
	 * Set by showNotification and cleared only in onActivityResume, which also removes the
	 * notification.
	 */
	private boolean mIsNotificationShowing;
	/**
	 * Bound to the main looper so the dialog is always built on the UI thread, whichever thread
	 * called show.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper(), this);

	public interface DialogListener {
		void onExpiredDialogActionClose();
		void onExpiredDialogActionNext();
	}

	public interface ScreenListener {
		void onPasswordChanged();
		void onFailed();
	}

	public static ExpiredPasswordDialog getInstance() {
		if (mInstance == null) {
			mInstance = new ExpiredPasswordDialog();
		}
		mInstance.updateInstance();
		return mInstance;
	}

	public void updateInstance() {
		mActivity = RADialer.getInstance();
	}

	public void show(DialogListener listener, String address) {
		setAddress(address);
		// Dialog mode with a null context; only the notification path needs a context.
		show(listener, ALERT_MODE_SHOW_DIALOG, null);
	}

	/**
	 * Shows an alert for the expired password.
	 * @param listener The listener to use.
	 * @param alertMode {@link #ALERT_MODE_SHOW_DIALOG}, {@link #ALERT_MODE_SHOW_NOTIFICATION} or {@link #ALERT_MODE_AUTO}.
	 *                  {@link #ALERT_MODE_AUTO} shows the dialog when the activity is ready, otherwise the notification.
	 * @param ctx The context to use when showing the notification.
	 */
	public void show(DialogListener listener, int alertMode, Context ctx) {
		// prepare has side effects, so it runs only when nothing is showing. In dialog mode with
		// no ready activity, prepare still marks the change, nothing appears, and showIfNeeded can
		// show the dialog later.
		if (isShowing() || !prepare()) {
			return;
		}
		mListener = listener;
		mCtx = ctx;
		switch (alertMode) {
			case ALERT_MODE_SHOW_DIALOG:
				if (isActivityReady()) {
					showDialog();
				}
				break;
			case ALERT_MODE_SHOW_NOTIFICATION:
				showNotification();
				break;
			case ALERT_MODE_AUTO:
				if (isActivityReady()) {
					showDialog();
				} else {
					showNotification();
				}
				break;
		}
	}

	public boolean showIfNeeded() {
		if (isChanging()) {
			// Returns true whenever a change is marked, even when nothing is shown. prepare is
			// called again and its result is ignored.
			if (isActivityReady() && mListener != null && !isShowing()) {
				AxLog.d("ExpiredPasswordDialog.showIfNeeded() showing Expired Password again.");
				prepare();
				showDialog();
			}
			return true;
		}
		return false;
	}

	/**
	 * Only the host part of the address is stored. Scheme, port and path are dropped, and an
	 * address with no host, or one that does not parse, leaves the config unchanged.
	 */
	public void setAddress(String address) {
		if (TextUtils.isEmpty(address)) {
			return;
		}
		try {
			URI uri = new URI(address);
			String host = uri.getHost();
			if (host != null) {
				configMgr.setStringValue(configMgr.RAConfigGroupCommon, configParams.RA_S_ABCSERVER_ADDRESS, host);
			}
		} catch (URISyntaxException e) {
			AxLog.e("ExpiredPasswordDialog.setAddress() Could not create URI from abc server address given by SMR\n");
		}
	}

	private boolean isActivityReady() {
		if (mActivity == null || mActivity.isFinishing()) {
			AxLog.e("ExpiredPasswordDialog.isActivityReady() No activity to use.");
			return false;
		}
		return true;
	}

	public void onActivityResume() {
		if (mIsNotificationShowing) {
			// mCtx was stored by the show call that raised the notification, so it is set whenever
			// this flag is true.
			NotificationManager notificationManager = (NotificationManager) mCtx.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.cancel(EXPIRED_PASSWORD_NOTIFICATION_ID);
			mIsNotificationShowing = false;
		}
	}

	public void onActivityDestroy() {
		// Also removes a dialog post that is still pending.
		dismissDialog();
	}

	private boolean isDialogShowing() {
		return (mDialog != null && mDialog.isShowing());
	}

	public boolean isExpiredPasswordScreenShowing() {
		return (RADialer.getInstance() != null && RADialer.getInstance().getCurrentPage() instanceof SettingExpiredPasswordScreen);
	}

	private boolean isAuthPortalShowing() {
		return CloudLinkAuthActivity.getInstance() != null;
	}

	private boolean isNotificationShowing() {
		return mIsNotificationShowing;
	}

	public boolean isShowing() {
		// True for a pending dialog post, a visible dialog, the expired-password screen, the auth
		// portal or a raised notification. Any one of these blocks show.
		return (mHandler.hasMessages(MSG_SHOW_DIALOG) || isDialogShowing() || isExpiredPasswordScreenShowing() || isAuthPortalShowing() || isNotificationShowing());
	}

	public boolean isChanging() {
		return mIsChanging;
	}

	public void setChanging(boolean changing) {
		mIsChanging = changing;
	}

	/**
	 * Prepare to change the password.
	 * @return True if ready to change password. False, if not provisioned.
	 */
	public boolean prepare() {
		if (!RADialer.isProvisioned()) {
			return false;
		}

		// Sets the refreshing-ticket flag to 1.
		configMgr.setIntValue(configMgr.RAConfigGroupCommon, configParams.RA_REFRESHING_TICKET, 1);

		mIsChanging = true;

		// Stop tunnels.
		new Thread(new Runnable() {
			@Override
			public void run() {
				new RASTunnel().StopTunnels();
			}
		}).start();

		return true;
	}

	public void showDialog() {
		// The one-second delay keeps the message pending, so isShowing blocks repeat show calls
		// during that time.
		mHandler.sendEmptyMessageDelayed(MSG_SHOW_DIALOG, 1000);
	}

	private void showDialogImpl() {
		// Uses mActivity as it is when the message runs, not when it was posted.
		mDialog = new AlertDialog.Builder(mActivity)
				.setTitle(R.string.alert_dialog_invalid_credentials)
				.setMessage(R.string.alert_dialog_expired_password_notice)
				.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						mListener.onExpiredDialogActionNext();
					}
				})
				.setOnKeyListener(new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						if (keyCode == KeyEvent.KEYCODE_BACK) {
							return true;
						}
						return keyCode == KeyEvent.KEYCODE_BACK;
					}
				})
				.create();
		mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				AxLog.e("ExpiredPasswordDialog.onCancel()");
				// Runs only if the dialog is cancelled in code, because back and outside touches
				// are blocked.
				mListener.onExpiredDialogActionClose();
			}
		});
		DialogManager.getInstance().addDialog(mDialog);
		mDialog.setCanceledOnTouchOutside(false);
		mDialog.show();
	}

	private void dismissDialog() {
		mHandler.removeMessages(MSG_SHOW_DIALOG);
		if (mDialog != null) {
			mDialog.dismiss();
			mDialog = null;
		}
	}

	private void showNotification() {
		mIsNotificationShowing = true;

		final Intent tabIntent = new Intent(mCtx, RADialer.class);
		tabIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// The action marks activity launches that come from this notification.
		tabIntent.setAction(EXPIRED_PASSWORD_NOTIFICATION);
		if (Build.VERSION.SDK_INT >= 31) {
			PendingIntent.getActivity(mCtx, 0, tabIntent, PendingIntent.FLAG_IMMUTABLE);
		} else {
			PendingIntent.getActivity(mCtx, 0, tabIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		}
		Notification.Builder notifyBuilder = new Notification.Builder(mCtx)
				.setSmallIcon(R.drawable.notification_icon)
				.setContentTitle(mCtx.getString(R.string.refresh_token_failed_on_push_title))
				.setContentText(mCtx.getString(R.string.refresh_token_failed_on_push_body))
				.setAutoCancel(true)
				.setContentIntent(PendingIntent.getActivity(mCtx, 0, tabIntent, PendingIntent.FLAG_IMMUTABLE))
				.setOnlyAlertOnce(true);

		NotificationManager notificationManager = (NotificationManager) mCtx.getSystemService(Context.NOTIFICATION_SERVICE);
		// Channels exist from API 26. The same literal is used for the channel id and its name.
		if (Build.VERSION.SDK_INT >= 26) {
			String NotificationChannelId = "NotificationChannelId";
			notifyBuilder.setChannelId(NotificationChannelId);
			NotificationChannel notificationChannel = new NotificationChannel(NotificationChannelId, NotificationChannelId, NotificationManager.IMPORTANCE_HIGH);
			notificationManager.createNotificationChannel(notificationChannel);
		}

		// The fixed id replaces any earlier notification from this class and lets onActivityResume
		// cancel it.
		notificationManager.notify(EXPIRED_PASSWORD_NOTIFICATION_ID, notifyBuilder.build());
	}

	public void onNotificationClicked() {
		// Removes any pending or visible dialog first, so the user is not shown the alert a second
		// time.
		dismissDialog();
		if (mListener != null) {
			mListener.onExpiredDialogActionNext();
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
			case MSG_SHOW_DIALOG:
				showDialogImpl();
				break;
		}
		// Returning false lets the Handler's own handleMessage also see the message.
		return false;
	}
}
