/*
 * Builds the dashboard page and keeps it current while it is shown. onCreateContentView inflates
 * the layout and binds the shortcut badges, the DND mark and the event list. onResume registers
 * for CAS availability events, refreshes the header, badges, prompts and DND mark, then rebuilds
 * the meeting list; onPause unregisters. The meeting list is filled in two steps: Outlook rows are
 * added at once, then a meetings search starts and its results are appended later in
 * onSearchResults. onCHMChanging and the CAS observer share mIsCHMChanging, so pushed availability
 * changes are not drawn while the user's own change is pending.
 */
package com.belneza.connect.ui.mainscreen;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.belneza.connect.DnDManager;
import com.belneza.connect.R;
import com.belneza.connect.calendar.CalendarEventManager;
import com.belneza.connect.calendar.dao.MeetingDAO;
import com.belneza.connect.cas.CasChmStatus;
import com.belneza.connect.cas.CasManager;
import com.belneza.connect.cas.CasObserverImpl;
import com.belneza.connect.jni.ax.AxLog;
import com.belneza.connect.jni.configmgr.configMgr;
import com.belneza.connect.manager.EventOutlookDataManager;
import com.belneza.connect.manager.ScreenManager;
import com.belneza.connect.search.GlobalSearchManager;
import com.belneza.connect.search.SearchError;
import com.belneza.connect.search.SearchResultSet;
import com.belneza.connect.search.SearchableService;
import com.belneza.connect.ui.AppRatingPrompt;
import com.belneza.connect.ui.DashboardHeader;
import com.belneza.connect.ui.SyncOutlookPrompt;
import com.belneza.connect.ui.TextWithBadge;
import com.belneza.connect.ui.slidingmenu.framework.RADialerMainScreenAbstract;
import com.belneza.connect.util.DateTimeFormatUtil;
import com.microsoft.graph.models.extensions.Event;

/**
 * The dashboard page: the user's header (name, availability, search, settings), the rating and
 * Outlook prompts, shortcuts with the voicemail and missed-call counts (the dashboard hides the
 * bottom bar), a DND mark and today's upcoming meetings.
 */
public class DashBoardContentScreen extends RADialerMainScreenAbstract implements View.OnClickListener,
        GlobalSearchManager.SearchObserver {

    /**
     * Set through setDashBoardScreen and may stay null; the swipe-up view then ignores taps.
     */
    private DashBoardScreen mDashBoardScreen;
    private DashboardHeader mDashboardHeader;
    private AppRatingPrompt mAppRatingPrompt;
    private SyncOutlookPrompt mSyncOutlookPrompt;
    private TextWithBadge mVoicemailItem;
    private TextWithBadge mRecentItem;
    private ImageView mDndIcon;
    private LinearLayout mEventsLayout;
    private View mNoEventView;

    /** While the user's own change is under way, pushed availability changes are not drawn. */
    private boolean mIsCHMChanging = false;

    /**
     * Registered in onResume and unregistered in onPause, so CAS availability callbacks reach the
     * header only while the page is resumed.
     */
    private final CasObserverImpl mCasObserver = new CasObserverImpl() {
        @Override
        public void onChmChanged(int chm) {
            // A pushed mode is skipped while the user's own change is pending; the header is
            // redrawn once that change completes or fails.
            if (!mIsCHMChanging) {
                updateChm();
            }
        }

        @Override
        public void onChmEnabledChanged(boolean enabled) {
            updateChm();
        }

        @Override
        public void onSetChmCompletedSuccessfully(int chm) {
            // Both the success and the failure callbacks end the pending change. Clearing the flag
            // before redrawing lets later pushed changes draw again.
            mIsCHMChanging = false;
            updateChm();
        }

        @Override
        public void onSetChmFailed(String type, com.belneza.cas.network.CASException exception) {
            mIsCHMChanging = false;
            updateChm();
        }
    };

    /**
     * Use this factory rather than the constructor, because packInitParams stores the screen type
     * in the init params.
     */
    public static DashBoardContentScreen newInstance(int screenType) {
        DashBoardContentScreen screen = new DashBoardContentScreen();
        screen.packInitParams(screenType);
        return screen;
    }

    public void setDashBoardScreen(DashBoardScreen dashBoardScreen) {
        mDashBoardScreen = dashBoardScreen;
    }

    @Override
    public void loadHeader() {
        // No common header layout id is given (-1). The custom DashboardHeader is added to
        // mHeaderLayout instead.
        super.createHeader(-1);
        mDashboardHeader = new DashboardHeader(mContext);
        mDashboardHeader.setDashBoardContentScreen(this);
        mHeaderLayout.addView(mDashboardHeader);
    }

    @Override
    public void refreshActionBarContent() {
        // Unlike refreshHeader, this has no null check, so it relies on loadHeader having already
        // created mDashboardHeader.
        mDashboardHeader.refresh();
    }

    @Override
    protected void loadHeaderShadow() {
        loadHeaderShadowWithParams(false, 0, 0);
    }

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.dashboard_content_screen, container, false);
        mAppRatingPrompt = (AppRatingPrompt) mRootView.findViewById(R.id.app_rating_prompt);
        mSyncOutlookPrompt = (SyncOutlookPrompt) mRootView.findViewById(R.id.sync_outlook_prompt);
        mVoicemailItem = (TextWithBadge) mRootView.findViewById(R.id.dashboard_voicemail_item);
        mRecentItem = (TextWithBadge) mRootView.findViewById(R.id.dashboard_recent_item);
        mDndIcon = (ImageView) mRootView.findViewById(R.id.dashboard_dnd_icon);
        mEventsLayout = (LinearLayout) mRootView.findViewById(R.id.parent_events_layout);
        mNoEventView = mRootView.findViewById(R.id.no_event_layout);
        mVoicemailItem.updateTitle(getString(R.string.voicemail), true);
        mRecentItem.updateTitle(getString(R.string.tab_bar_title_recent), true);
        // All three clickable views share this screen's onClick, which tells them apart by view
        // id.
        mVoicemailItem.setOnClickListener(this);
        mRecentItem.setOnClickListener(this);
        mRootView.findViewById(R.id.swipe_up_do_dial_view).setOnClickListener(this);
        return mRootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        AxLog.d("DashBoardContentScreen.onResume()\n");
        // Without a content view every view field is still null, so nothing is registered or
        // refreshed.
        if (mRootView == null) {
            return;
        }
        CasManager.getInstance().registerObserver(mCasObserver);
        refreshHeader();
        updateDNDIcon();
        refreshRecentBadgeCount();
        // The voicemail count comes from ScreenManager's client count, because the dashboard shows
        // it here instead of in a bottom bar.
        updateInsideBottomBarVmCount(ScreenManager.getInstance().getVMBadgeClientCount());
        mAppRatingPrompt.setVisibility(ScreenManager.getInstance().needToShowAppRatingPrompt() ? View.VISIBLE : View.GONE);
        // The Outlook prompt is hidden once the calendar is synced or the user has already chosen
        // about syncing; otherwise it is shown.
        mSyncOutlookPrompt.setVisibility(configMgr.isOutlookCalendarSynced() || mContext.isAlreadyChosenForOutlookSync()
                ? View.GONE : View.VISIBLE);
        // Runs on every resume, so the meeting list is rebuilt each time the page comes back.
        searchUpcomingEvents();
    }

    @Override
    public void onPause() {
        super.onPause();
        CasManager.getInstance().unregisterObserver(mCasObserver);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.dashboard_voicemail_item) {
            mContext.openScreen(ScreenManager.MESSAGES_SCREEN);
        } else if (view.getId() == R.id.dashboard_recent_item) {
            mContext.openScreen(ScreenManager.RECENT_SCREEN);
        } else if (view.getId() == R.id.swipe_up_do_dial_view && mDashBoardScreen != null) {
            mDashBoardScreen.swapToKeypad();
        }
    }

    public void refreshHeader() {
        if (mDashboardHeader != null) {
            mDashboardHeader.refresh();
        }
    }

    public void updateDotNewOnSettingMenu() {
        if (mDashboardHeader != null) {
            mDashboardHeader.refreshDotNew();
        }
    }

    public void updateDNDIcon() {
        if (mDndIcon != null) {
            mDndIcon.setVisibility(DnDManager.getInstance(mContext).isDNDOn() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Callable from any thread because the badge change is posted to the UI thread. The null check
     * runs on the calling thread, so a call made before the content view exists is dropped.
     */
    public void updateInsideBottomBarVmCount(final int count) {
        if (mVoicemailItem != null) {
            mContext.runOnUiThread(new Runnable() {
                public void run() {
                    mVoicemailItem.updateBadgeNumber(count);
                }
            });
        }
    }

    /**
     * The count is read inside the Runnable, so the badge shows the value current when the UI
     * thread runs it, not when this method was called.
     */
    public void refreshRecentBadgeCount() {
        if (mRecentItem != null) {
            mContext.runOnUiThread(new Runnable() {
                public void run() {
                    mRecentItem.updateBadgeNumber(ScreenManager.getInstance().getRecentBadgeCount());
                }
            });
        }
    }

    public void onRecentCallChanged() {
        refreshRecentBadgeCount();
    }

    public void hideAppRatingPrompt() {
        if (mAppRatingPrompt != null) {
            mAppRatingPrompt.setVisibility(View.GONE);
        }
    }

    /** Draws the availability last reported by CAS in the header. */
    public void updateChm() {
        CasChmStatus status = CasManager.getInstance().getLastChmStatus();
        // Does nothing before the header exists or before CAS has reported any status.
        if (mDashboardHeader != null && status != null) {
            mDashboardHeader.updateChm(status.getChmMode(), status.getChmNoteList(), status.getChmCustomIndicator());
        }
    }

    /**
     * Cleared only by the observer's set-completed or set-failed callbacks, so until one arrives
     * every pushed onChmChanged is ignored.
     */
    public void onCHMChanging() {
        mIsCHMChanging = true;
    }

    /** Today's meetings, from Outlook when it is synced, then from the phone's calendar (the meetings search's upcoming ones). */
    public void searchUpcomingEvents() {
        if (mEventsLayout == null) {
            return;
        }
        // Removes every row of the previous run, including rows that an earlier search appended.
        mEventsLayout.removeAllViews();
        if (configMgr.isOutlookCalendarSynced()) {
            for (Event event : EventOutlookDataManager.getInstance(mContext).getUpcomingEventList()) {
                // The event's start string is turned into local milliseconds, then formatted in
                // the today style for the row text.
                long start = DateTimeFormatUtil.MSGraphUTCStringToLocalTime(event.start.dateTime).getTime();
                EventsScreen.addEventRow(mEventsLayout, DateTimeFormatUtil.millisecondsToRecentInTodayDateTimeString(start) + "  "
                        + event.subject, event.iCalUId, CalendarEventManager.EVENT_TYPE_OUTLOOK);
            }
        }
        // Set here from the Outlook rows alone, and set again in onSearchResults after local
        // meetings are appended.
        mNoEventView.setVisibility(mEventsLayout.getChildCount() == 0 ? View.VISIBLE : View.GONE);
        // Stops any search this observer still has running, so a search from an earlier call
        // cannot add rows to the list just cleared.
        GlobalSearchManager.getInstance().cancelSearch(this);
        // Local meetings come back through onSearchResults, which appends them after the Outlook
        // rows.
        GlobalSearchManager.getInstance().search(mContext, this, SearchableService.SearchType.MEETINGS_SEARCH, null, true);
    }

    @Override
    public void onSearchResults(SearchableService.SearchType type, SearchResultSet<?> resultSet, SearchError error) {
        // A null result set adds no rows, but the empty view is still recomputed below. The error
        // argument is not examined.
        if (resultSet != null) {
            while (resultSet.moveToNext()) {
                MeetingDAO.MeetingEvent meeting = (MeetingDAO.MeetingEvent) resultSet.getObject();
                // Rows are appended, so Outlook rows stay first. Local ids are passed as the
                // decimal string of the meeting id.
                EventsScreen.addEventRow(mEventsLayout, meeting.getFormattedTime() + "  " + meeting.getTitle(),
                        String.valueOf(meeting.getEventId()), CalendarEventManager.EVENT_TYPE_LOCAL);
            }
            // The result set is closed once all its rows have been read.
            resultSet.close();
        }
        mNoEventView.setVisibility(mEventsLayout.getChildCount() == 0 ? View.VISIBLE : View.GONE);
    }
}
