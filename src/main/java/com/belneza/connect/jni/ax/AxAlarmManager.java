package com.belneza.connect.jni.ax;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.belneza.connect.AlarmListener;

/**
 * Schedules the broadcasts that AlarmListener handles with the system AlarmManager.
 */
public class AxAlarmManager {
	private final Context mContext;
	private AlarmManager mAlarmManager;

	public AxAlarmManager(Context context) {
		mContext = context;
	}

	public void initialize() {
		mAlarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
	}

	/**
	 * Broadcasts the action to AlarmListener at the given wall-clock time; a later call for the
	 * same action replaces the earlier alarm.
	 */
	public void setBroastcastAlarm(String action, long triggerAtMillis) {
		Intent intent = new Intent(action).setClass(mContext, AlarmListener.class);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		mAlarmManager.set(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent);
	}
}
