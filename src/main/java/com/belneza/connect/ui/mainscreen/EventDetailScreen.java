/*
 * Shows the details of one calendar event, which is either a local calendar meeting (type 1) or an
 * Outlook event held as a Graph `Event` (type 2). `newInstance` stores the event id and type in
 * the fragment arguments, and `unpackInitParams` reads them back. In `onResume`, `loadView` looks
 * the event up, copies its fields into shared locals and renders the title, time, location,
 * attendees, notes, dial-in details and meeting buttons. When the event exists, the screen
 * registers as a calendar data observer until `onPause`, and each change notification re-runs
 * `loadView`. Button clicks join the meeting, open a URL, or open the local event in the system
 * calendar.
 */
package com.belneza.connect.ui.mainscreen;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.microsoft.graph.models.extensions.Attendee;
import com.microsoft.graph.models.extensions.Event;
import com.belneza.connect.R;
import com.belneza.connect.RADialer;
import com.belneza.connect.calendar.CalendarEventManager;
import com.belneza.connect.calendar.CalendarUtils;
import com.belneza.connect.calendar.EventMeetingObj;
import com.belneza.connect.calendar.dao.MeetingDAO;
import com.belneza.connect.calendar.internal.CalendarConstants;
import com.belneza.connect.manager.EventOutlookDataManager;
import com.belneza.connect.ui.EventDetailAttendeeItem;
import com.belneza.connect.ui.EventDetailItem;
import com.belneza.connect.ui.slidingmenu.framework.ActionBar;
import com.belneza.connect.ui.slidingmenu.framework.RADialerMainScreenAbstract;
import com.belneza.connect.util.CommonUtils;
import com.belneza.connect.util.DateTimeFormatUtil;
import com.belneza.connect.util.NewRelicHelpers;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Acts as its own click, long-click and calendar-change listener, so every callback dispatches on
 * the view id or simply reloads.
 */
public class EventDetailScreen extends RADialerMainScreenAbstract implements View.OnClickListener, View.OnLongClickListener, CalendarEventManager.CalendarDataObserver {
    // 1 = local calendar event, 2 = Outlook event
    private int mEventType = 1;
    /**
     * Kept as a string: type 1 parses it as an integer calendar row id, and type 2 passes it
     * unchanged to `findEventByCalId`.
     */
    private String mEventId;

    /**
     * Bundle keys shared by `packInitParams` (writer) and `unpackInitParams` (reader); both must
     * use the same constants.
     */
    private static final String EVENT_TYPE = "eventType";
    private static final String EVENT_ID = "eventId";

    private Button mBtnOpenInCalendar;

    private TextView mEventTitleTextView;
    private TextView mEventTimeTextView;
    private TextView mEventLocationTextView;

    /**
     * Hidden together with `mGeneralAreaPaddingBottomView` only when the join, screen-share and
     * video buttons are all hidden.
     */
    private View mContentlAreaPaddingTopView;

    private View mGeneralAreaPaddingBottomView;

    /**
     * Each button carries its target URL as its view tag, set in `loadView` and read back in
     * `onClick`; the matching layout fields are the wrappers whose visibility is toggled.
     */
    private View mBtnJoin;
    private View mBtnViewScreenShare;
    private View mBtnMiteamVideo;
    private View mBtnJoinLayout;
    private View mBtnViewScreenShareLayout;
    private View mBtnMiteamVideoLayout;

    private EventDetailItem mDialInExtItem;
    private EventDetailItem mLocalDialInItem;
    private EventDetailItem mParticipantCodeItem;
    private EventDetailItem mAdditionalCallingInfoItem;
    private EventDetailItem mPasswordItem;

    private TextView mNotesTextView;
    private EventDetailAttendeeItem mOrganizerItem;
    private EventDetailAttendeeItem mAttendeeItem;


    /**
     * Copies only the id and type out of the meeting object; the full event is looked up again by
     * id when the screen loads.
     */
    public static EventDetailScreen newInstance(int screenId, EventMeetingObj eventMeetingObj)
    {
        EventDetailScreen instance = new EventDetailScreen();
        instance.packInitParams(screenId, eventMeetingObj.mEventID, eventMeetingObj.mEventType);

        return instance;
    }



    /**
     * Writes into `getArguments()` after the base call, so an arguments bundle must already be
     * attached by then.
     */
    public void packInitParams(int screenID, String eventId, int eventType) {
        super.packInitParams(screenID);

        getArguments().putString(EVENT_ID, eventId);
        getArguments().putInt(EVENT_TYPE, eventType);
    }

    @Override
    public void unpackInitParams() {
        super.unpackInitParams();

        // `Bundle.getInt` returns 0 when the key is absent, and `loadView` treats 0 as "no event".
        mEventType = getArguments().getInt(EVENT_TYPE);
        mEventId = getArguments().getString(EVENT_ID);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.meeting_detail_layout, container, false);

        mEventTitleTextView = (TextView) mRootView.findViewById(R.id.event_title);
        mEventTimeTextView = (TextView) mRootView.findViewById(R.id.event_time);
        mEventLocationTextView = (TextView) mRootView.findViewById(R.id.event_loc);

        mGeneralAreaPaddingBottomView = mRootView.findViewById(R.id.general_padding_bottom_view);
        mContentlAreaPaddingTopView = mRootView.findViewById(R.id.content_top_padding_view);
        mBtnJoin = mRootView.findViewById(R.id.event_join_button);
        mBtnViewScreenShare = mRootView.findViewById(R.id.view_screenshare_button);
        mBtnMiteamVideo = mRootView.findViewById(R.id.miteam_video_button);
        mBtnJoinLayout = mRootView.findViewById(R.id.event_join_layout);
        mBtnViewScreenShareLayout = mRootView.findViewById(R.id.view_screenshare_layout);
        mBtnMiteamVideoLayout = mRootView.findViewById(R.id.miteam_video_layout);

        mDialInExtItem = (EventDetailItem)mRootView.findViewById(R.id.dial_in_ext_item);
        mLocalDialInItem = (EventDetailItem)mRootView.findViewById(R.id.local_dial_in_item);
        mParticipantCodeItem = (EventDetailItem)mRootView.findViewById(R.id.partiipant_code_item);
        mAdditionalCallingInfoItem = (EventDetailItem)mRootView.findViewById(R.id.additional_calling_info_item);
        mPasswordItem = (EventDetailItem)mRootView.findViewById(R.id.password_item);

        mOrganizerItem = (EventDetailAttendeeItem)mRootView.findViewById(R.id.organizer_item);
        mAttendeeItem = (EventDetailAttendeeItem)mRootView.findViewById(R.id.attendee_item);

        mNotesTextView = (TextView)mRootView.findViewById(R.id.notes_textview);

        mBtnOpenInCalendar = (Button)mRootView.findViewById(R.id.open_in_calendar);

        //register listeners
        mBtnJoin.setOnClickListener(this);
        mBtnViewScreenShare.setOnClickListener(this);
        mBtnMiteamVideo.setOnClickListener(this);

        mBtnOpenInCalendar.setOnClickListener(this);

        return mRootView;
    }

    @Override
    public void loadHeader() {
        super.createHeader(R.layout.screen_header_common_layout);
    }

    @Override
    public void refreshActionBarContent() {
        setIconBackAction(new ActionBar.MenuCallBack() {
            @Override
            public void doAction() {
                backToPreviousScreen();
            }
        });

        mActionBar.setPrimaryTitle(R.string.event_detail);
    }

    @Override
    protected void loadHeaderShadow() {
        loadHeaderShadowWithParams(false, 0, 0);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The observer is registered only when the event was found; otherwise `loadView` has
        // already scheduled a return to the previous screen.
        if (loadView() == true) {
            CalendarEventManager.getInstance(mContext).registerDataObserver(this);   // register to listen calendar event change
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        CalendarEventManager.getInstance(mContext).unregisterDataObserver(this);
    }

    /**
     * Reads the event from whichever source matches `mEventType` into common locals, then runs one
     * shared rendering path; returns false, after scheduling back navigation, when the event can't
     * be found.
     */
    private boolean loadView() {
        long eventStartTime = 0;
        long eventEndTime = 0;
        String eventTitle = "";
        String eventLocation = "";
        boolean isAllDay = false;
        String descStr = "";
        String voipUrl = "";
        Object eventObject = null;

        if (mEventType == 1) {
            // Throws `NumberFormatException` if the id is not numeric.
            int eventId = Integer.parseInt(mEventId);

            MeetingDAO.MeetingEvent meeting = CalendarEventManager.getInstance(mContext).findMeetingByEventId(eventId);
            eventObject = meeting;
            // Shown for every local event, even before the null check, so a missing event still
            // makes it visible briefly before the screen leaves.
            mBtnOpenInCalendar.setVisibility(View.VISIBLE);
            if (meeting != null) {
                eventStartTime = meeting.getStartTime();
                eventEndTime = meeting.getEndTime();
                isAllDay = meeting.isOriginalAllDay();
                eventTitle = meeting.getTitle();
                eventLocation = meeting.getLocation();
                descStr = meeting.getDescription();
                voipUrl = meeting.getVoipUrl();

                if (isAllDay) { // Align an all-day event to the beginning of its day
                    eventStartTime = CalendarUtils.getTimeForBeginningOfDay(CalendarUtils.getCalculateTimeForOriginalAllDay(meeting));
                    // The end keeps the original length minus 1 ms; a one-day event of 86,400,000
                    // ms starting at midnight therefore ends at 23:59:59.999 of the same day
                    // instead of the next midnight.
                    eventEndTime = eventStartTime + (meeting.getEndTime() - meeting.getStartTime()) - 1; // 1 millisecond
                }

                //load attendee data
                ArrayList<MeetingDAO.MeetingAttendee> attendees = CalendarEventManager.getInstance(mContext).findAttendeesByEventId(eventId);
                // The organizer is moved out of the attendee list so it appears only in the
                // organizer row; an organizer that isn't found leaves `organizers` empty.
                ArrayList<MeetingDAO.MeetingAttendee> organizers = new ArrayList<MeetingDAO.MeetingAttendee>();
                MeetingDAO.MeetingAttendee organizer = CalendarUtils.findOrganizer(attendees);
                if (organizer != null) {
                    organizers.add(organizer);
                    if (attendees.contains(organizer)) {
                        attendees.remove(organizer);
                    }
                }
                // The first argument, 1 or 2, is passed as given to tell the two attendee items
                // apart.
                mOrganizerItem.setData(1, organizers);
                mAttendeeItem.setData(2, attendees);

                mNotesTextView.setText(descStr);
            }
        }else if (mEventType == 2) {
            Event event = EventOutlookDataManager.getInstance(mContext).findEventByCalId(mEventId);
            eventObject = event;
            mBtnOpenInCalendar.setVisibility(View.GONE);
            if (event != null) {
                // Graph start and end strings are converted to local `Date` objects and then to
                // epoch milliseconds.
                eventStartTime = DateTimeFormatUtil.MSGraphUTCStringToLocalTime(event.start.dateTime).getTime();
                eventEndTime = DateTimeFormatUtil.MSGraphUTCStringToLocalTime(event.end.dateTime).getTime();
                isAllDay = event.isAllDay;
                eventTitle = event.subject;
                eventLocation = event.location.displayName;
                // The HTML body is reduced to text first, so the VoIP URL and the dial-in
                // properties below are parsed from plain text.
                descStr = CommonUtils.htmlToString(event.body.content);
                voipUrl = CalendarUtils.extractVoipUrl(descStr);

                if (isAllDay) { // Align an all-day event to the beginning of its day
                    // `beginningOfDay` is computed before `eventStartTime` is overwritten, so the
                    // end is derived from the original duration, with the same 1 ms subtraction as
                    // the local branch.
                    long beginningOfDay = CalendarUtils.getTimeForBeginningOfDay(eventStartTime);
                    eventEndTime = beginningOfDay + (eventEndTime - eventStartTime) - 1; // 1 millisecond
                    eventStartTime = beginningOfDay;
                }

                //load attendee data
                ArrayList<Attendee> attendees = new ArrayList<Attendee>(event.attendees);
                ArrayList<Attendee> organizers = new ArrayList<Attendee>();
                String organizerEmailAddr = event.organizer.emailAddress.address;
                for (Attendee attendee : attendees) {
                    if (TextUtils.equals(attendee.emailAddress.address, organizerEmailAddr)) {
                        organizers.add(attendee);
                        // Removing from the list while iterating it is safe here only because of
                        // the `break` that follows; continuing the loop would throw
                        // `ConcurrentModificationException`. Only the first attendee whose address
                        // matches is moved.
                        attendees.remove(attendee);
                        break;
                    }
                }

                mOrganizerItem.setData(1, organizers);
                mAttendeeItem.setData(2, attendees);

                // Notes show the Graph body preview, while the full text body in `descStr` is used
                // only for parsing.
                mNotesTextView.setText(event.bodyPreview);
            }
        }

        if (eventObject == null)  {  // If the event can't be found
            // The `Handler` is created on the calling thread's looper, and the 500 ms delay lets
            // the caller finish before leaving the screen.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    backToPreviousScreen();
                }
            }, 500);

            return false;
        }

        // An empty or null title falls back to the `no_subject` string.
        mEventTitleTextView.setText(TextUtils.isEmpty(eventTitle) ? mContext.getResources().getString(R.string.no_subject) : eventTitle);
        String startTimeString = DateTimeFormatUtil.millisecondsToEventDetailDateString(eventStartTime);
        long duration = eventEndTime - eventStartTime;

        // For an event that ends on a later day, the end day of the month is inserted into the
        // formatted start date, and the result becomes the action bar title.
        if (eventEndTime > CalendarUtils.getTimeForEndingOfDay(eventStartTime) + 1) { //If the event ends on a later day, add the end day to the title

            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(eventEndTime);

            int day = calendar.get(Calendar.DAY_OF_MONTH);
            // Zero-padded to two digits: day 7 becomes "07".
            String dayStr = (day < 10 ? "0" : "") + day;
            // Words of the date string after its first comma
            String strArr[] = startTimeString.substring(startTimeString.indexOf(",") + 1).trim().split(" ");

            // Format type 2 appends the end day to the first word after the comma. Otherwise the
            // comma inside the second-to-last word is replaced, so the words "A B, C" with end day
            // 7 become "A B - 07, C"; this path needs at least two words.
            if (RADialer.mCurrentOSDateFormatType == 2)
                strArr[0] = strArr[0] + " - " + dayStr;
            else
                strArr[strArr.length - 2] = strArr[strArr.length - 2].replace(",", " - " + dayStr + ",");

            String secondHalf = "";
            int length = strArr.length;
            for (int i = 0; i<length; i++) {
                secondHalf += strArr[i] + " ";
            }
            secondHalf = secondHalf.trim();

            int indexOfComma = startTimeString.indexOf(",");
            String firstHalf = startTimeString.substring(0, indexOfComma);
            startTimeString = firstHalf + ", " + secondHalf;
        }
        // An all-day event shows only a fixed label; any other event shows "start - end
        // (duration)".
        if (isAllDay) {
            mEventTimeTextView.setText(R.string.all_day_event);
        }else {
            String startTime = DateTimeFormatUtil.millisecondsToRecentInTodayDateTimeString(eventStartTime);
            String endTime = DateTimeFormatUtil.millisecondsToRecentInTodayDateTimeString(eventEndTime);
            String durationTime = CalendarUtils.getMeetingDurationTimeStr(duration);

            mEventTimeTextView.setText(startTime + " - " + endTime + " (" + durationTime + ")");
        }

        // Replaces the generic `event_detail` title with the event's date string.
        mActionBar.setPrimaryTitle(startTimeString);
        mEventLocationTextView.setText(eventLocation);

        // Each button is hidden when its URL is empty; otherwise its URL is stored as the view tag
        // and its background is chosen from the event object.
        boolean isHideJoinButton = false;
        if (TextUtils.isEmpty(voipUrl)) {
            isHideJoinButton = true;
            mBtnJoinLayout.setVisibility(View.GONE);
        }else {
            mBtnJoinLayout.setVisibility(View.VISIBLE);
            mBtnJoin.setTag(voipUrl);
            mBtnJoin.setBackgroundResource(CalendarUtils.getJoinButtonResourceId(eventObject));
        }

        // Every dial-in field is extracted from `descStr`, which is the description for local
        // events and the HTML-stripped body for Outlook events.
        String dialInExtStr = CalendarUtils.getMeetingProperty(CalendarUtils.MeetingEventPropertyType.MeetingEventPropertyTypeDialInExtension, descStr);
        String localDialInStr = CalendarUtils.getMeetingProperty(CalendarUtils.MeetingEventPropertyType.MeetingEventPropertyTypeDialInLocal, descStr);
        String conferenceIdStr = CalendarUtils.getMeetingProperty(CalendarUtils.MeetingEventPropertyType.MeetingEventPropertyTypeDialInConfID, descStr);
        String additionalCallingInfoStr = CalendarUtils.getMeetingProperty(CalendarUtils.MeetingEventPropertyType.MeetingEventPropertyTypeAdditionalCallingInfo, descStr);
        String passwordStr = CalendarUtils.getMeetingProperty(CalendarUtils.MeetingEventPropertyType.MeetingEventPropertyTypeDialInConfPwd, descStr);
        String confUrlStr = CalendarUtils.getMeetingProperty(CalendarUtils.MeetingEventPropertyType.MeetingEventPropertyTypeConfUrl, descStr);
        String miteamVideoUrlStr = CalendarUtils.getMeetingProperty(CalendarUtils.MeetingEventPropertyType.MeetingEventPropertyTypeMiteamVideoUrl, descStr);

        mDialInExtItem.setData(R.drawable.icon_dial_in_ext, R.string.dial_in_ext, dialInExtStr, null);
        mLocalDialInItem.setData(R.drawable.icon_local_dial_in, R.string.local_dial_in, localDialInStr, null );
        mParticipantCodeItem.setData(R.drawable.icon_participant_code, R.string.participant_code, conferenceIdStr, null);
        mAdditionalCallingInfoItem.setData(R.drawable.icon_additonal_calling_info, R.string.addtional_calling_info, null, additionalCallingInfoStr);
        mPasswordItem.setData(R.drawable.icon_password, R.string.password, passwordStr, null);

        boolean isHideScreenShareButton = false;
        if (TextUtils.isEmpty(confUrlStr)) {
            isHideScreenShareButton = true;
            mBtnViewScreenShareLayout.setVisibility(View.GONE);
        }else {
            mBtnViewScreenShareLayout.setVisibility(View.VISIBLE);
            mBtnViewScreenShare.setTag(confUrlStr);
            mBtnViewScreenShare.setBackgroundResource(CalendarUtils.getScreenShareButtonResourceId(eventObject));
        }

        boolean isHideMiteamVideoButton = false;
        if (TextUtils.isEmpty(miteamVideoUrlStr)) {
            isHideMiteamVideoButton = true;
            mBtnMiteamVideoLayout.setVisibility(View.GONE);
        }else {
            mBtnMiteamVideoLayout.setVisibility(View.VISIBLE);
            mBtnMiteamVideo.setTag(miteamVideoUrlStr);
            mBtnMiteamVideo.setBackgroundResource(CalendarUtils.getMiteamVideoButtonResourceId(eventObject));
        }

        // If all buttons are hiden, need to hide the padding view
        if (isHideJoinButton && isHideScreenShareButton && isHideMiteamVideoButton) {
            mGeneralAreaPaddingBottomView.setVisibility(View.GONE);
            mContentlAreaPaddingTopView.setVisibility(View.GONE);
        }else {
            mGeneralAreaPaddingBottomView.setVisibility(View.VISIBLE);
            mContentlAreaPaddingTopView.setVisibility(View.VISIBLE);
        }

        return true;
    }

    @Override
    public void onClick(View view) {
        // The join button's tag was set to the VoIP URL in `loadView`; the call attempt is
        // recorded before joining.
        if (view.getId() == R.id.event_join_button) {
            String joinUrl = (String)view.getTag();
            NewRelicHelpers.recordCallAttemptFromCalendarEventDetailScreen(joinUrl);
            CalendarUtils.joinMeeting(mContext, joinUrl, false);
        }else if (view.getId() == R.id.view_screenshare_button || view.getId() == R.id.miteam_video_button) {
            String uri = (String) view.getTag();
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(uri));
            startActivity(intent);
        }else if (view.getId() == R.id.open_in_calendar) {
            // Only local events have a calendar row id; for type 2 the button is hidden, and this
            // branch does nothing.
            if (mEventType == 1) {
                long eventId = Integer.parseInt(mEventId);
                Uri uri = ContentUris.withAppendedId(CalendarConstants.Events_CONTENT_URI, eventId);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(uri);
                // These flags reuse an existing calendar activity instead of stacking a new one,
                // and keep it out of history and recent apps.
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                        Intent.FLAG_ACTIVITY_SINGLE_TOP |
                        Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                startActivity(intent);
            }

        }
    }

    /**
     * Maps status 0, 1 and 2 to the tentative, confirmed and canceled strings; any other value
     * yields the `unknown` string.
     */
    private String getEventStatusString(Context context, long eventStatus) {
        int stringId = R.string.unknown;
        if (eventStatus == 0)
            stringId = R.string.meeting_status_tentative;
        else if (eventStatus == 1)
            stringId = R.string.meeting_status_confirmed;
        else if (eventStatus == 2)
            stringId = R.string.meeting_status_canceled;

        return context.getString(stringId);
    }


    /**
     * Joins using the view's tag like `onClick`, but passes `true` as the third argument. It
     * returns true for every view, so every long press is consumed.
     */
    @Override
    public boolean onLongClick(View view) {
        if (view.getId() == R.id.meeting_detail_local_view) {
            String joinUrl = (String)view.getTag();
            NewRelicHelpers.recordCallAttemptFromCalendarEventDetailScreen(joinUrl);
            CalendarUtils.joinMeeting(mContext, joinUrl, true);
        }

        return true;
    }

    @Override
    public void onCalendarEventListChanged() {  // refresh the events if change happen
        loadView();
    }
}
