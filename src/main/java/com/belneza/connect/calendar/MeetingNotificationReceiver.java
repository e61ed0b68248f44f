/*
 * Handles meeting reminder alarm broadcasts by passing the event ID they carry to the running
 * RegisterService. A broadcast is ignored when no service instance exists, when its action is not
 * the alarm action, or when it has no event ID extra.
 */
package com.belneza.connect.calendar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.belneza.connect.RegisterService;

public class MeetingNotificationReceiver extends BroadcastReceiver {

    public static final String MEETING_REMINDER_ALARM_INTENT_TYPE = "meeting_reminder_alarm_intent_type";
    public static final String MEETING_ALARM_INTENT_ACTION = "MeetingNotificationReceiver.ALARM_TRIGGERED";
    public static final String MEETING_ALARM_EVENT_ID_KEY_NAME = "MeetingNotificationReceiver.EventId";
    public static final String MEETING_ALARM_EVENT_ID_CATEGORY = "meeting_alarm_event_id_category_";

    @Override
    public void onReceive(Context context, Intent intent) {

        RegisterService service = RegisterService.getService();
        if (service == null) {
            return;
        }

        if (MEETING_ALARM_INTENT_ACTION.equals(intent.getAction())) {
            // -1 is the default for a missing extra and so serves as the no-ID marker; an actual
            // event ID of -1 would also be dropped.
            long eventId = intent.getLongExtra(MEETING_ALARM_EVENT_ID_KEY_NAME, -1);
            if (eventId != -1) {
                service.onEventStart(eventId);
            }
        }
    }
}
