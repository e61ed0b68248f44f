package com.belneza.connect.calendar;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.AsyncQueryHandler;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract.Attendees;
import android.provider.CalendarContract.Instances;
import android.text.TextUtils;

import com.belneza.connect.calendar.dao.MeetingDAO;
import com.belneza.connect.calendar.internal.CalendarConstants;
import com.belneza.connect.jni.ax.AxLog;
import com.belneza.connect.jni.configmgr.configMgr;
import com.belneza.connect.jni.configmgr.configParams;
import com.belneza.connect.manager.AppPermissionManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Singleton Instance which listens and monitors the Calendar Event Table Channges
 * Provides APIs to
 * .Get the Calendar Events as per provided filter
 * .Schedule an Event Reminder Alert
 * .Cancel all the Scheduled Alerts
 */
public class CalendarEventManager {
    private static final String     TAG = "CalendarEventManager";

    public static final int EVENT_TYPE_LOCAL    = 1;
    public static final int EVENT_TYPE_OUTLOOK  = 2;
    /**
     * Number of days, counted from the start of today, whose meeting instances are loaded.
     */
    public static final int MEETING_DAY_TOTAL_COVERAGE = 5;

    public static final long MILLIS_PER_MINUTE = 60 * 1000;
    /**
     * Example: 86,400,000 ms per day; five days of coverage span 432,000,000 ms.
     */
    public static final long MILLIS_PER_DAY = 60 * 60 * 24 * 1000L;

    public static final String EVENT_NOTIFICATION_TAG = "EventAlarm";
    public static final String EVENT_NOTIFICATION_ID = "EventNotificationId";

    public static final String EVENT_OBJECT_ID = "EventObjectId";
    public static final String EVENT_CLICK_TO_JOIN = "EventClickTojoin";
    public static final String EVENT_REMINDER_INTENT_ACTION    = "EventObject_INTENT_ACTION";

    /**
     * Initialise the Static Instance
     */
    private static CalendarEventManager theInstance = null;

    /**
     *
     * @return Active Instance of the Meetings Data
     */
    public static synchronized CalendarEventManager getInstance(Context context) {
        // Lazy singleton: the context from the first call is kept for the process lifetime, and
        // later contexts are ignored.
        if (theInstance == null) {
            theInstance = new CalendarEventManager(context);
        }
        return theInstance;
    }

    private boolean mStarted;
    private CalendarEventObserver mObserver;
    private Context		mContext;
    private List<CalendarDataObserver> mUiObserverListners;

    private AlarmManager mAlarmMgr;

    // Cached meetings data, kept in the framework rather than the UI
    private MeetingDAO mDao;

    /**
     * The trailing numbers are positions only; the query handler looks columns up by name, so
     * reordering does not break parsing.
     */
    private static final String[] INSTANCE_PROJECTION = {
            Instances._ID,     // 0
            Instances.EVENT_ID, //1
            Instances.TITLE,   //2
            Instances.ALL_DAY, //3
            Instances.DESCRIPTION, // 4
            Instances.BEGIN,   // 5
            Instances.END,      // 6
            Instances.EVENT_LOCATION, //7
            Instances.STATUS     //8
    };

    /**
     * Sorted by start, then by title; ASC applies only to TITLE, and BEGIN uses SQL's default
     * ascending order.
     */
    private static String INSTANCE_SORT_ORDER = Instances.BEGIN + ", " + Instances.TITLE + " ASC";
    private static String[] ATTENDEE_PROJECTION = {
            Attendees.ATTENDEE_RELATIONSHIP, //0
            Attendees.ATTENDEE_NAME, //1
            Attendees.ATTENDEE_EMAIL, //2
            Attendees.ORGANIZER, //3
            Attendees.ATTENDEE_STATUS //4
    };
    private static String ATTENDEE_SORT_ORDER = Attendees.ATTENDEE_NAME + " ASC";

    /**
     * One shared token lets a new query cancel one that is still pending.
     */
    private static final int MEETING_QUERY_TOKEN = 1;

    private AsyncQueryHandler mQueryHandler;

    /**
     * Main Constructor of the Calendar Events APIs
     * @param context application context
     */
    private CalendarEventManager(Context context) {
        mContext = context;

        mObserver = new CalendarEventObserver(this, context);
        mUiObserverListners = new ArrayList<>();
        mDao = new MeetingDAO();
        mAlarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        mQueryHandler = new AsyncQueryHandler(context.getContentResolver()) {
        	
            @Override
            protected void onQueryComplete(int token, Object cookie, Cursor cursor) {

                // Cancel previously scheduled reminders while the cache still lists them
                cancelEventNotifications();
                // Cleanup any previous meetings fetched
                mDao.clearMeetings();
                // The cache is cleared even when the cursor is null, so a failed query leaves
                // observers with an empty list.
                if (cursor != null) {
                    if(cursor.moveToFirst()) {
                        // The reminder flag defaults to 0 (disabled) when unset; the offset then
                        // stays 0 and is not used.
                        boolean evtNotificationEnabled = configMgr.getIntValue (configMgr.RAConfigGroupCommon,
                                configParams.RA_I_CALENDAR_CONF_REMINDER_SUPPORT, 0L) > 0;
                        int evtNotificationOffset = 0;
                        // Get the AlarmOffset only if Notifications are enabled for Meetings
                        if(evtNotificationEnabled) {
                            // Offset in minutes before the meeting start, as used by
                            // scheduleEvent.
                            evtNotificationOffset = (int) configMgr.getIntValue(configMgr.RAConfigGroupCommon, configParams.RA_I_CALENDAR_CONF_REMINDER);
                        }
                        else {
                            AxLog.d(TAG + ".onQueryComplete() - Notification disabled.");
                        }

                        // Column indices are resolved once, before the row loop.
                        int idx_eventId = cursor.getColumnIndex (Instances.EVENT_ID);
                        int idx_title = cursor.getColumnIndex (Instances.TITLE);
                        int idx_allDay = cursor.getColumnIndex (Instances.ALL_DAY);
                        int idx_description	= cursor.getColumnIndex(Instances.DESCRIPTION);
                        int idx_startTime = cursor.getColumnIndex (Instances.BEGIN);
                        int idx_endTime = cursor.getColumnIndex (Instances.END);
                        int idx_location = cursor.getColumnIndex(Instances.EVENT_LOCATION);
                        int idx_status = cursor.getColumnIndex(Instances.STATUS);

                        AxLog.d( TAG + ".onQueryComplete() - List index"
                                + " :  idx_eventId=" + idx_eventId
                                + " idx_title=" + idx_title
                                + " idx_description=" + idx_description
                                + " idx_startTime=" +idx_startTime
                                + " idx_endTime=" +idx_endTime
                                + " idx_location=" +idx_location
                                + " idx_status=" + idx_status);

                        do {
                            long 	eventId = cursor.getLong(idx_eventId);
                            // Only ALL_DAY == 1 marks an all-day event; any other value is treated
                            // as timed.
                            boolean allDay = (cursor.getInt(idx_allDay) == 1);
                            String title = cursor.getString(idx_title);
                            String description = cursor.getString(idx_description);
                            long start = cursor.getLong(idx_startTime);
                            long end = cursor.getLong(idx_endTime);
                            String location = cursor.getString(idx_location);
                            long status = cursor.getLong(idx_status);

                            // The title is passed as processEvent's description argument, and the
                            // event description is passed as notes.
                            processEvent(evtNotificationEnabled, evtNotificationOffset, eventId, title,
                                    allDay, start, end, location, status, description);

                        } while (cursor.moveToNext());
                    }
                    else {
                        AxLog.d(TAG + ".onQueryComplete() - No meeting instances found !!!");
                    }
                    // Closed only after every row has been copied into the DAO.
                    cursor.close();
                }

                // Notify all the UI the latest changes in Calendar Events
                for (CalendarDataObserver observer : mUiObserverListners)
                    observer.onCalendarEventListChanged();
            }
        };

    }

    /**
     * Register the UI Listner for callbacks on data change
     *
     * @param listener
     */
    public void registerDataObserver(CalendarDataObserver listener) {
        // Duplicate registrations are ignored, so each listener is notified once per query.
        if (!mUiObserverListners.contains(listener))
            mUiObserverListners.add(listener);
    }

    /**
     * Unregister the UI Listner for callbacks on data change
     * @param listener
     */
    public void unregisterDataObserver(CalendarDataObserver listener) {
        if (mUiObserverListners.contains(listener))
            mUiObserverListners.remove(listener);
    }

    /**
     * Call this function when we have a need to start Monitoring Calendar Needs
     */
    public void onStart() {
    	mDao.onStart(mContext);
        mObserver.onStart();
        // mStarted gates the cleanup done in onStop.
        mStarted = true;
    }

    /**
     * Call this function to stop the Monitoring
     */
    public void onStop() {
        mObserver.onStop();
        // Notifications and the cache are cleared only after onStart; the observer and DAO are
        // stopped regardless.
        if (mStarted) {
        	cancelEventNotifications();
            // Clear the cache upon stop
            mDao.clearMeetings();
            mStarted = false;
        }
        mDao.onStop();
    }

    /**
     * Rertrieve All meetings from the MeetingDAO:: CacheListener
     * @return list of meetings
     */
    public MeetingDAO.MeetingCursor retrieveMeetings() {
        return mDao.retrieveMeetings();
    }

    /**
     * Retrieve Single Meeting from the MeetingDAO:: CacheListener
     * @param id
     * @return MeetingEvent
     */
    public MeetingDAO.MeetingEvent findMeetingById(long id) {
        return mDao.findMeetingById(id);
    }

    /**
     * Retrieve Single Meeting from the MeetingDAO:: CacheListener
     * @param eventId
     * @return MeetingEvent
     */
    public MeetingDAO.MeetingEvent findMeetingByEventId(long eventId) {
        return mDao.findMeetingByEventId(eventId);
    }

    /**
     * Retrieve MeetingEvents filtered by provided text from the MeetingDAO:: CacheListener
     * @param filter string to be filtered for search
     * @return list of MeetingEvents
     */
    public MeetingDAO.MeetingCursor findMeetingsByText(String filter) {
        return mDao.findMeetingsByText(filter);
    }

    /**
     * Retrieve Upcoming MeetingEvents from the MeetingDAO:: CacheListener
     * @return list of MeetingEvents
     */
    public MeetingDAO.MeetingCursor findUpcomingMeetings() {
        return mDao.findUpcomingMeetings();
    }

    /**
     * Retrieve Attendees for a MeetingEvent from the calendar provider
     * @param eventId
     * @return list of MeetingAttendees
     */
    public ArrayList<MeetingDAO.MeetingAttendee> findAttendeesByEventId(long eventId) {

        ArrayList<MeetingDAO.MeetingAttendee> attendees = new ArrayList<MeetingDAO.MeetingAttendee> ();
        if(AppPermissionManager.getCurrentInstance().isReadCalendarPermissionAllowed()) {
            // Runs synchronously on the calling thread; without read permission an empty list is
            // returned.
            Cursor cur = this.mContext.getContentResolver().query(
                    CalendarConstants.Attendees_CONTENT_URI,
                    ATTENDEE_PROJECTION,
                    Attendees.EVENT_ID + " = ?",
                    new String[]{String.valueOf(eventId)},
                    ATTENDEE_SORT_ORDER);

            if (cur.moveToFirst()) {
                do {
                    int attRelation = cur.getInt(cur.getColumnIndex(Attendees.ATTENDEE_RELATIONSHIP));
                    String attName = cur.getString(cur.getColumnIndex(Attendees.ATTENDEE_NAME));
                    String email = cur.getString(cur.getColumnIndex(Attendees.ATTENDEE_EMAIL));
                    int attStatus = cur.getInt(cur.getColumnIndex(Attendees.ATTENDEE_STATUS));
                    // No hash is computed here; attendees are always created with a null hash.
                    String attHash = null;
                    // Falls back to the email address when the attendee has no display name.
                    if (TextUtils.isEmpty(attName)) {
                        attName = email;
                    }

                    String organizer = cur.getString(cur.getColumnIndex(Attendees.ORGANIZER));
                    MeetingDAO.MeetingAttendee attendee = new MeetingDAO.MeetingAttendee(eventId,
                            attRelation, attName, email, attHash, organizer, attStatus);
                    attendees.add(attendee);
                }
                while (cur.moveToNext());
            }
            cur.close();
        }

        return attendees;
    }

    /**
     * Called when MEetingEvent is starting now, so consider it as no longer needed
     * @param eventId
     */
    public void onMeetingStart(long eventId) {
        // Only the cached entry is removed; this method cancels no alarm.
        mDao.removeMeeting(eventId);
    }

    /**
     * Calendar Event Changes are received
     * @param uri
     */
    public synchronized void onChange(Uri uri) {
        // Without read-calendar permission, changes are ignored and the cache keeps its previous
        // contents.
        if(!AppPermissionManager.getCurrentInstance().isReadCalendarPermissionAllowed()){
            return;
        }

        // Cancels any query still in flight, so only the newest result fills the cache.
        mQueryHandler.cancelOperation(MEETING_QUERY_TOKEN);
        // queryTime fixes "today" for this reload. A URI carrying a specific id is not handled and
        // throws UnsupportedOperationException.
        final long queryTime = System.currentTimeMillis();
        // Build the selection statements
        String sort = INSTANCE_SORT_ORDER;
        /*
         * Filter for the Query
         * SELECT rows where ( BEGINNING_OF_TODAY <= End AND Start < BEGINNING_OF_TODAY + DayRange)
         * This gives all the Meetings which overlap the provided day frame starting today
         */
        if (uri == null || ContentUris.parseId(uri) == -1)
        {
            AxLog.e(TAG + ".onChange() - uri= " + uri);

            // Filter by time range from the beginning of today over the covered days
            final long dateFrom 	= CalendarUtils.getTimeForBeginningOfDay (queryTime );
            // Example: midnight today plus 5 days gives the half-open window [dateFrom, dateFrom +
            // 432,000,000).
            final long dateTo		= dateFrom + (MILLIS_PER_DAY * MEETING_DAY_TOTAL_COVERAGE);
            Uri.Builder builder 	= CalendarConstants.Instances_CONTENT_URI.buildUpon();
            // The Instances URI takes the range as two appended path segments, begin first and
            // then end.
            ContentUris.appendId(builder, dateFrom);
            ContentUris.appendId(builder, dateTo);
            Uri todayUri = builder.build();
            // Keeps instances that end at or after dateFrom and start before dateTo, so any event
            // overlapping the window is included.
            String selection = String.format("%d <= %s AND %s < %d", dateFrom, Instances.END, Instances.BEGIN, dateTo);

            mQueryHandler.startQuery(MEETING_QUERY_TOKEN, null, todayUri, INSTANCE_PROJECTION, selection, null, sort);
        }
        else
            throw new UnsupportedOperationException(TAG + ".onChange() - Unable to handle specific Calendar event change. Uri= " + uri);

    }

    /**
     * Clear out any previously scheduled notifications
     */
    private void cancelEventNotifications(){
    	MeetingDAO.MeetingEvent meeting = null;
    	int notificationCount = 0;

        MeetingDAO.MeetingCursor cursorMeetings = retrieveMeetings();
        if (cursorMeetings == null) {
            AxLog.d(TAG + ".cancelMeetingNotifications() - No notification to cancel");
            return;
        }

        if(cursorMeetings.moveToFirst()) {
        	do{

                meeting = cursorMeetings.getMeeting();
                // Action, type, category and component are matched against the alarm set in
                // scheduleEventAlarm; extras play no part in that match.
                Intent intent = new Intent(this.mContext, MeetingNotificationReceiver.class);
                intent.setAction("MeetingNotificationReceiver.ALARM_TRIGGERED");
                // The per-event category makes each meeting's intent distinct, so every event has
                // its own alarm.
                intent.addCategory("meeting_alarm_event_id_category_" + meeting.getEventId());
                intent.setType("meeting_reminder_alarm_intent_type");

                // From API 31 a PendingIntent must declare its mutability, so the immutable flag
                // is used there and FLAG_UPDATE_CURRENT on older versions.
                final int FLAG_IMMUTABLE = 67108864;
                PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 10, intent,
                        Build.VERSION.SDK_INT >= 31 ?
                        		FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);

                mAlarmMgr.cancel(pendingIntent);

                notificationCount++;
        	}
        	while(cursorMeetings.moveToNext());
        }
        cursorMeetings.close();
        AxLog.d(TAG + ".cancelMeetingNotifications() - Cancelled %d notification(s)", notificationCount);
    }

    private void processEvent(boolean isReminderEnabled, int reminder, long eventId,
                                  String description, boolean allDay, long startTimeMillis, long endTimeMillis, String location,
                                  long status, String notes) {
        AxLog.d(TAG + ".processEvent() - eventId= " + eventId + ", title= " + description
                + " , allday= " + allDay + ", startTime= " + (new Date (startTimeMillis)) + ", endTime= " + (new Date (endTimeMillis)));
        // The VoIP URL is taken from the notes text; a reminder is scheduled only if the insert
        // returns a non-negative result and reminders are enabled.
        String vbxUrl = CalendarUtils.extractVoipUrl(notes);
        /*
         * Persist the Event to the DB list
         */
        if (mDao.insertMeeting(eventId, description, allDay, startTimeMillis, endTimeMillis,
                location, status, vbxUrl, notes) > -1 && isReminderEnabled){
            scheduleEvent(description, reminder, eventId, startTimeMillis);
        }
    }

    /**
     * Schedule Alarm for a Meeting
     *
     * @param eventtitle
     * @param reminderOffset		before this minutes reminder alert shd be sent,
     * @param eventId
     * @param meetingStartTime
     */
    private void scheduleEvent(String eventtitle,
                               int reminderOffset,
                               long eventId,
                               long meetingStartTime) {

        long timeToEvent = meetingStartTime - System.currentTimeMillis();
        // Meetings already started, or starting within the offset, get no reminder.
        if (timeToEvent > 0 && (timeToEvent > (long) (reminderOffset * MILLIS_PER_MINUTE))) {
            // Example: a 10-minute offset for a meeting 30 minutes away sets the alarm 600,000 ms
            // before its start. An offset of 0 fires at the start time.
            long alarmTime = meetingStartTime - (long) (reminderOffset * MILLIS_PER_MINUTE);

            AxLog.d(TAG + ".scheduleMeeting() reminder"
                    + " - eventId= " + eventId
                    + ", title= " + eventtitle
                    + ", at= " + (new Date(alarmTime)));

            // This type string must equal the one cancelEventNotifications sets, or cancellation
            // will not match.
            scheduleEventAlarm("meeting_reminder_alarm_intent_type", eventId, alarmTime);
        }
    }

    /**
     * Raise Alarm in MeetingNotification
     * @param alarmType
     * @param eventId
     * @param alarmTime
     */
    private void scheduleEventAlarm(final String alarmType, long eventId, long alarmTime) {
        Intent intent = new Intent(mContext, MeetingNotificationReceiver.class);
        intent.setAction("MeetingNotificationReceiver.ALARM_TRIGGERED");
        intent.setType(alarmType);
        intent.addCategory("meeting_alarm_event_id_category_" + eventId);
        // The extra carries the event id to the receiver and has no effect on intent matching.
        intent.putExtra("MeetingNotificationReceiver.EventId", eventId);

        final int FLAG_IMMUTABLE = 67108864;
        PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext,
                10, intent,
                        Build.VERSION.SDK_INT >= 31 ?
                        		FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT);

        // RTC_WAKEUP fires at wall-clock time and wakes the device; setExact asks for delivery at
        // exactly that time.
        mAlarmMgr.setExact(AlarmManager.RTC_WAKEUP,
                alarmTime,
                pendingIntent);
    }


    /**
     * Listener is assigned for the Call backs
     * IUI Listener of the Calendar Data Changes
     */
    public interface CalendarDataObserver {
        /**
         * Invoked after every completed meeting query, including empty or failed ones, on the
         * looper thread that created the query handler.
         */
        void onCalendarEventListChanged();
    }
}
