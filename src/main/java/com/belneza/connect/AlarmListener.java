/*
 * Handles the app's alarm and time broadcasts by switching on the intent action. The
 * subscription-expired and ticket-refresh actions are handled first and return without loading
 * native libraries. Every other action first calls RADialer.loadLibs, then clears IM history,
 * turns off DnD, or only logs a time change or tick. An action that matches none of these still
 * loads the libraries and then does nothing.
 */
package com.belneza.connect;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.belneza.connect.jni.ax.AxLog;

/**
 * Alarm listener for CleanIMHistoryManager alarm
 */

public class AlarmListener extends BroadcastReceiver {
	
	/**
	 * Intent actions compared against getAction() in onReceive.
	 */
	public static final String CLEAR_IM_HISTORY_ACTION = "com.belneza.connect.action.CLEAR_IM_HISTORY";
    public static final String TURN_OFF_DND_ACTION = "com.belneza.connect.action.TURN_OFF_DND";
    public static final String NOTIFY_CLOUDLINK_SUBSCRIPTION_EXPIRED_ACTION = "com.belneza.connect.action.NOTIFY_CLOUDLINK_SUBSCRIPTION_EXPIRED_ACTION";
    public static final String REFRESHING_TICKET_ACTION = "com.belneza.connect.action.REFRESHING_TICKET_ACTION";

    /**
     * Tag and id are passed together to notify, so posting the expiry notice again replaces the
     * existing notification instead of adding a second one.
     */
    public static final String CLOUDLINK_SUBSCRIPTION_EXPIRED_NOTIFICATION = "AuthenticationOnPortal_Notification";
    public static final int CLOUDLINK_SUBSCRIPTION_EXPIRED_NOTIFICATION_ID = 3000;

    
	@Override
	public void onReceive(Context context, Intent intent) {

		String strAction = intent.getAction();
        if (strAction.equals(NOTIFY_CLOUDLINK_SUBSCRIPTION_EXPIRED_ACTION))
        {
            // Auto-cancelled notification whose tap opens RADialer through an immutable
            // PendingIntent with request code 0.
            Notification.Builder build = new Notification.Builder(context)
                    .setSmallIcon(R.drawable.notification_icon)
                    .setContentTitle(context.getString(R.string.cloudlink_subscription_expired_title))
                    .setContentText(context.getString(R.string.cloudlink_subscription_expired_body))
                    .setAutoCancel(true)
                    .setContentIntent(
                            PendingIntent.getActivity(context,
                                    0,
                                    new Intent(context, RADialer.class),
                                    PendingIntent.FLAG_IMMUTABLE));
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // From Android O a notification must name a channel; creating a channel whose id
            // already exists does not reset its importance, so doing this on every alarm keeps a
            // single channel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String channelId = "NotificationChannelId";
                build.setChannelId(channelId);
                NotificationChannel channel = new NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_HIGH);
                notificationManager.createNotificationChannel(channel);
            }
            notificationManager.notify(CLOUDLINK_SUBSCRIPTION_EXPIRED_NOTIFICATION, CLOUDLINK_SUBSCRIPTION_EXPIRED_NOTIFICATION_ID, build.build());
            return;
        } else if (strAction.equals(REFRESHING_TICKET_ACTION)) {
            // The ticket is refreshed only while a RegisterService instance exists; otherwise this
            // alarm is consumed without any action.
            if (RegisterService.getService() != null)
                RefreshingTicketHelper.getInstance().scheduleAndRefreshTicket();
            return;
        }
		// Only the remaining actions reach this point, so the libraries are loaded before the
		// managers below run.
		RADialer.loadLibs(context);
		
        if (strAction.equals(CLEAR_IM_HISTORY_ACTION)) {
			CleanIMHistoryManager.getInstance(context).startAlarm(false);
        }
        else if (strAction.equals(TURN_OFF_DND_ACTION)){
			AxLog.d(2,"AlarmListener.onReiceiver: receive a Broascast to turn off DnD \n");
			// turns off DnD
			DnDManager.getInstance(context).turnOffDnD();

		} else if (Intent.ACTION_TIME_CHANGED.equals(strAction)) {

			// Time changes and ticks are only logged; no state is updated.
			AxLog.d(2,"AlarmListener.onReiceiver: receive a Broascast ACTION_TIME_CHANGED\n");
			
		} else if (Intent.ACTION_TIME_TICK.equals(strAction)) {
			
			AxLog.d(2,"AlarmListener.onReiceiver: receive a Broascast ACTION_TIME_TICK\n");
		}
	}
}
