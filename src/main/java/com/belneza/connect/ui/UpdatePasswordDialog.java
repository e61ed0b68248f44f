/*
 * Singleton that runs the prompt asking the user to update a password after credentials fail.
 * show() works only when nothing related is already on screen and prepare() succeeds. prepare()
 * marks a ticket refresh in config, sets mIsUpdating and stops all tunnels on a worker thread.
 * show() then queues a delayed dialog on a main-looper handler, or posts a system notification
 * when no usable activity exists. handleMessage opens the CloudLink auth portal or an AlertDialog
 * whose OK calls the DialogListener. isShowing combines the pending message, dialog, settings
 * screen, auth portal and notification flag. showIfNeeded raises the prompt again while
 * mIsUpdating stays true, which only setUpdating(false) clears.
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
import android.view.KeyEvent;

import com.belneza.connect.CloudLink.CloudLinkHelper;
import com.belneza.connect.CloudLinkAuthActivity;
import com.belneza.connect.R;
import com.belneza.connect.RADialer;
import com.belneza.connect.RADialerApp;
import com.belneza.connect.dialog.DialogManager;
import com.belneza.connect.jni.ax.AxLog;
import com.belneza.connect.jni.configmgr.configMgr;
import com.belneza.connect.jni.configmgr.configParams;
import com.belneza.connect.jni.rastunnel.RASTunnel;
import com.belneza.connect.ui.menuscreen.SettingUpdatePasswordScreen;

/**
 * The class controls flows of Update Password.
 */

public class UpdatePasswordDialog implements Handler.Callback{
    public interface PasswordResultListener{
        void onPasswordSuccess();
        void onPasswordFailed();
    }
    public interface ScreenListener{
        void onPasswordSaved(PasswordResultListener listener);
        void onFailed();
    }
    public interface DialogListener{
        void onUpdateDialogActionNext();          // OK was clicked
        void onUpdateDialogActionClose();         // dialog canceled
    }

    /**
     * Dialog mode shows nothing when no activity is usable, notification mode always posts a
     * notification, and auto picks the dialog when it can and the notification otherwise.
     */
    public static final int ALERT_MODE_SHOW_DIALOG         = 0;
    public static final int ALERT_MODE_SHOW_NOTIFICATION   = 1;
    public static final int ALERT_MODE_AUTO                = 2;

    private static final int MSG_SHOW_DIALOG    = 1;

    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static UpdatePasswordDialog mInstance;

    private DialogListener mListener;

    /**
     * Refreshed on every getInstance call, so the dialog is built on whichever RADialer activity
     * is current then.
     */
    private Activity mActivity;

    private boolean mIsUpdating;

    private AlertDialog mDialog;

    private Handler mHandler;

    /**
     * Set by showNotification and cleared only in onActivityResume; while it is true, isShowing is
     * true.
     */
    private boolean mIsNotificationShowing;

    public static final String UPDATE_PASSWORD_NOTIFICATION = "UpdatePassword_Notification";

    public static final int UPDATE_PASSWORD_NOTIFICATION_ID = 3000;

    /**
     * Context for notifications, set by show; the one-argument show passes null. show cannot
     * replace it while the notification flag is set, because isShowing blocks show then.
     */
    private Context mCtx;

    public UpdatePasswordDialog(){
        // Using the main looper means showDialogImpl runs on the UI thread from whatever thread
        // showDialog is called on.
        mHandler = new Handler(Looper.getMainLooper(), this);
    }

    public static UpdatePasswordDialog getInstance(){
        if (mInstance==null) {
            mInstance = new UpdatePasswordDialog();
        }
        mInstance.updateInstance();
        return mInstance;
    }

    public void updateInstance(){
        mActivity = RADialer.getInstance();
    }

    public void show(DialogListener listener){
        show(listener, ALERT_MODE_SHOW_DIALOG, null);
    }

    public void show(DialogListener listener, int alertMode, Context ctx){
        // prepare() runs only when nothing is showing. Its side effects remain even if the chosen
        // mode then displays nothing, and when it returns false the listener and context are left
        // unchanged.
        if (!isShowing() && prepare()) {
            mListener = listener;
            mCtx = ctx;

            switch (alertMode){
                case ALERT_MODE_SHOW_DIALOG:
                    // In dialog mode with no usable activity nothing is shown, but mIsUpdating is
                    // already true, so a later showIfNeeded can raise the prompt.
                    if (isActivityReady()){
                        showDialog();
                    }
                    break;
                case ALERT_MODE_SHOW_NOTIFICATION:
                    showNotification();
                    break;
                case ALERT_MODE_AUTO:
                    if (isActivityReady()){
                        showDialog();
                    }else{
                        showNotification();
                    }
                    break;
            }
        }
    }

    /**
     * show dialog if needed. Only used when mIsUpdating is true.
     * @return true if an update is in progress
     */
    public boolean showIfNeeded(){
        // The CloudLink path prepares again and opens the auth portal on every call, without
        // checking isShowing.
        if (isUpdating()) {
            if (configMgr.isSupportCloudLink()) {
                prepare();
                new CloudLinkHelper(RADialerApp.theApp.getApplicationContext()).openAuthPortal(1000);
            } else {
                // Re-showing needs a listener kept from an earlier show(); without one, no dialog
                // is raised.
                if (isActivityReady() && mListener != null && !isShowing()) {
                    AxLog.d("UpdatePasswordDialog.showIfNeeded() showing Update Password again.");
                    prepare();
                    showDialog();
                }
            }
            // Returns true whenever an update is pending, whether or not anything was displayed.
            return true;
        }else{
            return false;
        }
    }

    private boolean isActivityReady(){
        // An activity that is finishing cannot host a new dialog, so it counts as unavailable.
        if (mActivity!=null && !mActivity.isFinishing()){           // an UI Activity to use
            return true;
        }else{                              // need to send notification
            AxLog.e("UpdatePasswordDialog.isActivityReady() No activity to use.");
            return false;
        }
    }

    public void onActivityResume(){
        if (mIsNotificationShowing){
            // Removes the notification by its fixed id, using the context that was stored when the
            // notification was posted.
            NotificationManager notificationManager = (NotificationManager) mCtx.getSystemService(mCtx.NOTIFICATION_SERVICE);
            notificationManager.cancel(UPDATE_PASSWORD_NOTIFICATION_ID);
            mIsNotificationShowing = false;
        }
    }

    public void onActivityDestroy(){
        // dismissDialog also drops any queued show message, so no dialog appears on a destroyed
        // activity.
        dismissDialog();
    }

    private boolean isDialogShowing(){
        return (mDialog!=null && mDialog.isShowing() );
    }

    private boolean isUpdatePasswordScreenShowing(){
        return RADialer.getInstance() != null
                && RADialer.getInstance().getCurrentPage() instanceof SettingUpdatePasswordScreen;
    }

    private boolean isAuthPortalShowing(){
        return CloudLinkAuthActivity.getInstance() != null;
    }

    private boolean isNotificationShowing() {
        return mIsNotificationShowing;
    }

    public boolean isShowing(){
        // A queued MSG_SHOW_DIALOG counts as showing, which blocks a second show() during the
        // one-second delay.
        return mHandler.hasMessages(MSG_SHOW_DIALOG) || isDialogShowing() || isUpdatePasswordScreenShowing() || isAuthPortalShowing() || isNotificationShowing();
    }

    public boolean isUpdating() {
        return mIsUpdating;
    }

    public void setUpdating(boolean isUpdating) {
        this.mIsUpdating = isUpdating;
    }

    /**
     * Marks the ticket as refreshing and stops all tunnels.
     */
    public boolean prepare(){
        // Without provisioning nothing is marked or stopped, and show() does nothing.
        if(!RADialer.isProvisioned()) {
            return false;
        }

        // Sets the refreshing-ticket value to 1; nothing in this class sets it back.
        configMgr.setIntValue(configMgr.RAConfigGroupCommon, configParams.RA_REFRESHING_TICKET, 1);
        mIsUpdating = true;
        // notify service to clear all tunnels
        new Thread(new Runnable() {
            @Override
            public void run() {
                RASTunnel rastunnel = new RASTunnel();
                rastunnel.StopTunnels();        //this one will stop the tunnels for all calls.
            }
        }).start();
        return true;
    }

    public void showDialog(){
        // Shows after a 1000 ms delay through handleMessage rather than at once.
        mHandler.sendEmptyMessageDelayed(MSG_SHOW_DIALOG, 1000);
    }

    private void showDialogImpl(){
        mDialog = new AlertDialog.Builder(mActivity)
                    .setTitle(R.string.alert_dialog_invalid_credentials)
                    .setMessage(R.string.alert_dialog_update_password_notice)
                    .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The dialog is dismissed before the listener runs, so the listener
                            // starts with the dialog gone.
                            dialog.dismiss();
                            mListener.onUpdateDialogActionNext();
                        }
                    })
                    .setOnKeyListener(new DialogInterface.OnKeyListener() {
                        public boolean onKey(DialogInterface arg0, int keyCode,
                                             KeyEvent event) {
                            // The back key is consumed, and together with
                            // setCanceledOnTouchOutside(false) the dialog cannot be dismissed by
                            // back or an outside tap.
                            if (keyCode == KeyEvent.KEYCODE_BACK)
                                return true;
                            return false;
                        }
                    })
                    .create();

                mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        AxLog.e("UpdatePasswordDialog.onCancel()");
                        mListener.onUpdateDialogActionClose();
                    }
                });
                // The dialog is registered with DialogManager.
                DialogManager.getInstance().addDialog(mDialog);

        mDialog.setCanceledOnTouchOutside(false);
        mDialog.show();
    }

    private void dismissDialog(){
        mHandler.removeMessages(MSG_SHOW_DIALOG);
        if (mDialog!=null){
            mDialog.dismiss();
            // Clearing the reference makes isDialogShowing false straight away.
            mDialog = null;
        }
    }

    private void showNotification(){
        // Set before building the notification so that isShowing reports true from this point on.
        mIsNotificationShowing = true;
        //init notification: title, text, ringtone
        Intent notificationIntent = new Intent(mCtx, RADialer.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The custom action lets RADialer recognise that it was started from this notification.
        notificationIntent.setAction(UPDATE_PASSWORD_NOTIFICATION);

        PendingIntent resultIntent = null;
        if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.S) {
            resultIntent = PendingIntent.getActivity(mCtx,0,
                    notificationIntent, PendingIntent.FLAG_IMMUTABLE);
        }else{
            resultIntent = PendingIntent.getActivity(mCtx,0,
                    notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        Notification.Builder builder = new Notification.Builder(mCtx)
                .setSmallIcon(R.drawable.notification_icon)
                .setContentTitle(mCtx.getString(R.string.refresh_token_failed_on_push_title))
                .setContentText(mCtx.getString(R.string.refresh_token_failed_on_push_body))
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(mCtx, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE))
                .setOnlyAlertOnce(true);

        NotificationManager notificationManager = (NotificationManager)mCtx.getSystemService(mCtx.NOTIFICATION_SERVICE);

        //for Android 8.0 and up, use new channel created
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "NotificationChannelId";
            builder.setChannelId(channelId);

            // On Android 8.0 and later a notification needs a channel; creating a channel that
            // already exists does not reset it.
            NotificationChannel channel=new NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(channel);
        }

        // A fixed id means a second notify replaces the first, and onActivityResume cancels it by
        // the same id.
        notificationManager.notify(UPDATE_PASSWORD_NOTIFICATION_ID , builder.build());
    }

    /**
     * Handles a notification tap like OK: any queued or visible dialog is dropped and the listener
     * is told to go on.
     */
    public void onNotificationClicked(){
        dismissDialog();
        if (mListener != null){
            mListener.onUpdateDialogActionNext();
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what==MSG_SHOW_DIALOG){
            // CloudLink setups that are not on an MT system get the auth portal; every other setup
            // gets the AlertDialog.
            if (configMgr.isSupportCloudLink() && !configMgr.isMTSystem()){
                new CloudLinkHelper(RADialerApp.theApp.getApplicationContext()).openAuthPortal(1000);
            }else{
                showDialogImpl();
            }
        }
        // Returning false lets Handler fall through to its own handleMessage, which does nothing
        // here.
        return false;
    }
}
