/*
 * Shows the Events tab's list of meetings and rebuilds it whenever the calendar data changes.
 * onResume registers with CalendarEventManager and fills the list, onCalendarEventListChanged
 * refills it, and onPause unregisters. retrieveCalendarEvents clears the list, adds every Outlook
 * event when the Outlook calendar is synced, then appends the meetings read from the local
 * calendar cursor. addEventRow builds each clickable row, and the dashboard reuses it for its own
 * list.
 */
package com.belneza.connect.ui.mainscreen;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belneza.connect.R;
import com.belneza.connect.calendar.CalendarEventManager;
import com.belneza.connect.calendar.EventMeetingObj;
import com.belneza.connect.calendar.dao.MeetingDAO;
import com.belneza.connect.jni.ax.AxLog;
import com.belneza.connect.jni.configmgr.configMgr;
import com.belneza.connect.manager.EventOutlookDataManager;
import com.belneza.connect.manager.ScreenManager;
import com.belneza.connect.ui.slidingmenu.framework.RADialerMainScreenAbstract;
import com.belneza.connect.util.DateTimeFormatUtil;
import com.microsoft.graph.models.extensions.Event;

/**
 * The Events tab: the meetings of the Outlook calendar when it is synced, then those of the phone's
 * calendar, each by start time. Tapping one opens its details.
 */
public class EventsScreen extends RADialerMainScreenAbstract implements CalendarEventManager.CalendarDataObserver {

    private LinearLayout mEventsLayout;
    private View mNoEventView;

    public static EventsScreen newInstance(int screenType) {
        EventsScreen screen = new EventsScreen();
        screen.packInitParams(screenType);
        return screen;
    }

    @Override
    public void loadHeader() {
        super.createHeader(R.layout.screen_header_common_layout);
    }

    @Override
    public void refreshActionBarContent() {
        mActionBar.setPrimaryTitle(R.string.tab_bar_title_events);
    }

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.events_screen, container, false);
        mEventsLayout = (LinearLayout) mRootView.findViewById(R.id.parent_events_layout);
        mNoEventView = mRootView.findViewById(R.id.no_event_layout);
        return mRootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        AxLog.d("EventsScreen.onResume()\n");
        // Without a content view there is no list to fill, so no observer is registered either.
        if (mRootView == null) {
            return;
        }
        CalendarEventManager.getInstance(mContext).registerDataObserver(this);
        retrieveCalendarEvents();
    }

    @Override
    public void onPause() {
        super.onPause();
        CalendarEventManager.getInstance(mContext).unregisterDataObserver(this);
    }

    @Override
    public void onCalendarEventListChanged() {
        // Rebuilds the whole list instead of patching single rows.
        retrieveCalendarEvents();
    }

    public void retrieveCalendarEvents() {
        if (mEventsLayout == null) {
            return;
        }
        // Clearing first makes each call a full rebuild, so repeated change notifications never
        // duplicate rows.
        mEventsLayout.removeAllViews();
        if (configMgr.isOutlookCalendarSynced()) {
            for (Event event : EventOutlookDataManager.getInstance(mContext).getAllEventList()) {
                long start = DateTimeFormatUtil.MSGraphUTCStringToLocalTime(event.start.dateTime).getTime();
                // Uses the event-detail date format rather than the dashboard's today format,
                // because this list takes every Outlook event, not only upcoming ones.
                addEventRow(mEventsLayout, DateTimeFormatUtil.millisecondsToEventDetailDateString(start) + "  " + event.subject,
                        event.iCalUId, CalendarEventManager.EVENT_TYPE_OUTLOOK);
            }
        }
        // A null cursor counts as no local meetings, and only the Outlook rows remain.
        MeetingDAO.MeetingCursor cursor = CalendarEventManager.getInstance(mContext).retrieveMeetings();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                MeetingDAO.MeetingEvent meeting = cursor.getMeeting();
                addEventRow(mEventsLayout, DateTimeFormatUtil.millisecondsToEventDetailDateString(meeting.getStartTime()) + "  "
                        + meeting.getTitle(), String.valueOf(meeting.getEventId()), CalendarEventManager.EVENT_TYPE_LOCAL);
            }
            // The cursor is closed after its last row, before the empty-view check.
            cursor.close();
        }
        // When neither source added a row, the empty view replaces the list.
        mNoEventView.setVisibility(mEventsLayout.getChildCount() == 0 ? View.VISIBLE : View.GONE);
    }

    /** Adds a row that shows an event's time and title and opens its detail screen. */
    static void addEventRow(LinearLayout layout, String text, final String eventId, final int eventType) {
        // Inflated against the layout but not attached, so the row gets the layout's params;
        // addView at the end attaches it.
        TextView row = (TextView) LayoutInflater.from(layout.getContext()).inflate(R.layout.dashboard_event_row, layout, false);
        row.setText(text);
        row.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // eventId and eventType are fixed when the row is made. Each tap builds a fresh
                // EventMeetingObj from them for the detail screen.
                EventMeetingObj meeting = new EventMeetingObj();
                meeting.mEventID = eventId;
                meeting.mEventType = eventType;
                ScreenManager.getInstance().openCalendarDetailScreen(meeting);
            }
        });
        layout.addView(row);
    }
}
