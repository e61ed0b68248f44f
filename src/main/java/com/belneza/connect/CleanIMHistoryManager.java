package com.belneza.connect;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.belneza.connect.IMDatabase.IMDatabase;

import java.util.Calendar;

/**
 * Cleans the IM history down to the configured period, then sets the alarm that runs the next
 * cleaning at the coming midnight (AlarmListener.CLEAR_IM_HISTORY_ACTION).
 */
public class CleanIMHistoryManager {
    private static CleanIMHistoryManager sInstance;
    private final Context mContext;

    private CleanIMHistoryManager(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized CleanIMHistoryManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new CleanIMHistoryManager(context);
        }
        return sInstance;
    }

    /** At start: the period is counted back from now. */
    public void startAlarm() {
        startAlarm(true);
    }

    /** From the midnight alarm, isClearFromCurrentTime is false: the period ends at a midnight. */
    public void startAlarm(boolean isClearFromCurrentTime) {
        IMDatabase.getInstance().clearHistoryAsync(isClearFromCurrentTime);

        Calendar next = Calendar.getInstance();
        next.add(Calendar.DATE, 1);
        next.set(Calendar.HOUR_OF_DAY, 0);
        next.set(Calendar.MINUTE, 0);
        next.set(Calendar.SECOND, 0);
        next.set(Calendar.MILLISECOND, 0);

        Intent intent = new Intent(mContext, AlarmListener.class);
        intent.setAction(AlarmListener.CLEAR_IM_HISTORY_ACTION);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 0, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC_WAKEUP, next.getTimeInMillis(), pendingIntent);
    }
}
