/*
 * Syncs Outlook calendar events through MSAL sign-in and Microsoft Graph, and keeps the latest
 * sorted event list in memory. checkLoginAndGetData gets the AuthenticationHelper and then signs
 * in silently, falling back to interactive sign-in when allowed. After sign-in it loads the user
 * profile, and getEventsData then fetches every event page, sorts the events by start time and
 * replaces mEventList. The result is stored through configMgr and the visible screen is refreshed.
 * mIsSynchingOutlookData blocks overlapping runs and is cleared on the failure, cancel and success
 * paths. mIsUserAction lets a failed result (0) be stored only when the user started the action.
 */
package com.belneza.connect.manager;

import android.text.TextUtils;
import android.widget.Toast;

import com.microsoft.graph.concurrency.ICallback;
import com.microsoft.graph.core.ClientException;
import com.microsoft.graph.models.extensions.Event;
import com.microsoft.graph.models.extensions.User;
import com.microsoft.graph.requests.extensions.IEventCollectionPage;
import com.microsoft.graph.requests.extensions.IEventCollectionRequestBuilder;
import com.microsoft.identity.client.AuthenticationCallback;
import com.microsoft.identity.client.IAuthenticationResult;
import com.microsoft.identity.client.exception.MsalClientException;
import com.microsoft.identity.client.exception.MsalException;
import com.microsoft.identity.client.exception.MsalServiceException;
import com.microsoft.identity.client.exception.MsalUiRequiredException;
import com.belneza.connect.R;
import com.belneza.connect.RADialer;
import com.belneza.connect.calendar.CalendarUtils;
import com.belneza.connect.jni.ax.AxLog;
import com.belneza.connect.jni.configmgr.configMgr;
import com.belneza.connect.outlook.AuthenticationHelper;
import com.belneza.connect.outlook.GraphHelper;
import com.belneza.connect.outlook.IAuthenticationHelperCreatedListener;
import com.belneza.connect.ui.mainscreen.DashBoardScreen;
import com.belneza.connect.ui.mainscreen.EventsScreen;
import com.belneza.connect.ui.menuscreen.MainSettingScreen;
import com.belneza.connect.ui.slidingmenu.framework.RADialerScreenAbstract;
import com.belneza.connect.util.DateTimeFormatUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class EventOutlookDataManager {
    private static EventOutlookDataManager mInstance;

    private RADialer mActivity;
    /**
     * When true, a failed sync result is still written and screens refreshed; reset after each
     * write.
     */
    private boolean mIsUserAction = false;
    private boolean mIsSignedIn = false;
    /**
     * Set by doSilentSignIn and read by the auth callback to decide whether a silent-login error
     * escalates to interactive sign-in.
     */
    private boolean mAttemptInteractiveSignIn = false;
    private boolean mIsSynchingOutlookData = false;
    private AuthenticationHelper mAuthHelper = null;

    private String mUserName = null;
    private String mUserEmail = null;

    /**
     * Volatile so that the reference swapped in by the events callback is seen by readers on other
     * threads; the list is replaced, never edited.
     */
    private volatile List<Event> mEventList = new ArrayList<>();

    /**
     * Rebinds the activity on every call, so toasts, UI-thread posts and interactive sign-in use
     * the most recently passed activity.
     */
    public static EventOutlookDataManager getInstance(RADialer activity) {
        if (mInstance == null) {
            mInstance = new EventOutlookDataManager();
        }

        mInstance.mActivity = activity;
        return mInstance;
    }

    public String getUserName() {
        return mUserName;
    }

    public String getUserEmail() {
        return mUserEmail;
    }

    /**
     * The cast holds because mEventList is always an ArrayList. A sync fills a new list and then
     * replaces this one, so a list that callers got is never changed.
     */
    public ArrayList<Event> getAllEventList() {
        return (ArrayList<Event>) mEventList;
    }

    /**
     * Returns the first event whose iCalUId matches; TextUtils.equals treats two nulls as equal,
     * so a null calId matches an event with a null iCalUId.
     */
    public Event findEventByCalId(String calId) {
        for (Event event : mEventList) {
            if (TextUtils.equals(event.iCalUId, calId)) {
                return event;
            }
        }

        return null;
    }

    /**
     * Keeps events that overlap the window from now to the end of today, working on a copy of the
     * list.
     */
    public ArrayList<Event> getUpcomingEventList() {
        long now = System.currentTimeMillis();
        long endingOfToday = CalendarUtils.getTimeForEndingOfDay(now);
        
        ArrayList<Event> resultList = new ArrayList<>();
        ArrayList<Event> listTmp = new ArrayList<>(mEventList);
        for (Event event : listTmp) {
            Date dateStart = DateTimeFormatUtil.MSGraphUTCStringToLocalTime(event.start.dateTime);
            Date dateEnd = DateTimeFormatUtil.MSGraphUTCStringToLocalTime(event.end.dateTime);

            long start, end;
            // All-day events are moved to the local start of their day while keeping their length,
            // with an inclusive end. Example: start 02:00, end 02:00 the next day gives start
            // 00:00 and end 23:59:59.999 on the same day.
            if (event.isAllDay) {
                start = dateStart.getTime();
                end = dateEnd.getTime();
                long beginningOfDay = CalendarUtils.getTimeForBeginningOfDay(start);
                end = beginningOfDay + (end - start) - 1;
                start = beginningOfDay;
            } else {
                start = dateStart.getTime();
                end = dateEnd.getTime();
            }

            // The overlap test means an event that started earlier but has not ended yet is kept.
            if (start <= endingOfToday && end >= now) {
                resultList.add(event);
            }
        }

        return resultList;
    }

    public void onEventUserChooseSync() {
        mActivity.setAlreadyChosenForOutlookSync(true);
        Toast.makeText(mActivity, R.string.processing, Toast.LENGTH_SHORT).show();
        mIsUserAction = true;
        checkLoginAndGetData();
    }

    public void onEventUserChooseNotNow() {
        mActivity.setAlreadyChosenForOutlookSync(true);
        mIsUserAction = true;
        // Because mIsUserAction is set, a result of 0 is written even though it is a failure
        // value.
        setOutlookSyncResultAndRefreshScreen(0);
    }

    public void onEventUserChooseUnlink() {
        // Signs out before recording 0, so the refreshed screens see no user name or email.
        signOut();
        mIsUserAction = true;
        setOutlookSyncResultAndRefreshScreen(0);
    }

    private void refreshAffectedScreen() {
        // Posted to the UI thread because it calls into screens; only the three listed screen
        // types react, and any other current page is left alone.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                RADialerScreenAbstract currentScreen = mActivity.getCurrentPage();
                if (currentScreen != null) {
                    if (currentScreen instanceof MainSettingScreen) {
                        MainSettingScreen scrn = (MainSettingScreen) currentScreen;
                        scrn.refresh();
                    } else if (currentScreen instanceof DashBoardScreen) {
                        DashBoardScreen scrn = (DashBoardScreen) currentScreen;
                        scrn.reloadEvents();
                    } else if (currentScreen instanceof EventsScreen) {
                        EventsScreen scrn = (EventsScreen) currentScreen;
                        scrn.retrieveCalendarEvents();
                    }
                }
            }
        });
    }

    private void setOutlookSyncResultAndRefreshScreen(int synced) {
        // A success (1) is always stored; 0 only when the user acted, so a background failure does
        // not overwrite a stored result.
        if (synced == 1 || mIsUserAction) {
            configMgr.setOutlookCalendarSynced(synced);
            refreshAffectedScreen();
            mIsUserAction = false;
        }
    }

    public void checkLoginAndGetData() {
        // A second call while a sync is running is dropped, and it also clears mIsUserAction.
        if (mIsSynchingOutlookData) {
            AxLog.w("EventOutlookDataManager - checkLoginAndGetData is running, return");
            mIsUserAction = false;
            return;
        }
        
        AxLog.w("EventOutlookDataManager - checkLoginAndGetData START");
        mIsSynchingOutlookData = true;
        AuthenticationHelper.getInstance(mActivity, new IAuthenticationHelperCreatedListener() {
            @Override
            public void onCreated(AuthenticationHelper authenticationHelper) {
                mAuthHelper = authenticationHelper;
                
                if (!mIsSignedIn) {
                    // Interactive fallback is allowed only when no user name is known, meaning no
                    // profile has loaded yet or the user signed out.
                    boolean isUserInteract = TextUtils.isEmpty(mUserName);
                    doSilentSignIn(isUserInteract);
                } else {
                    getEventsData();
                }
            }

            @Override
            public void onError(MsalException e) {
                AxLog.w("EventOutlookDataManager - checkLoginAndGetData - Error: " + e.getMessage());
                mIsSignedIn = false;
                mIsSynchingOutlookData = false;
                setOutlookSyncResultAndRefreshScreen(0);
            }
        });
    }

    public void getEventsData() {
        // Uses the static AuthenticationHelper instance rather than mAuthHelper. On error or
        // cancel it clears the flags but writes no result and refreshes no screen.
        AuthenticationHelper.getInstance().acquireTokenSilently(new AuthenticationCallback() {
            @Override
            public void onSuccess(IAuthenticationResult authenticationResult) {
                AxLog.w("EventOutlookDataManager - getEventsData - onSuccess");
                GraphHelper.getInstance().getEvents(
                        authenticationResult.getAccessToken(),
                        getEventsCallback());
            }

            @Override
            public void onError(MsalException exception) {
                AxLog.w("EventOutlookDataManager - getEventsData - onError ex=" + exception.getMessage());
                mIsSignedIn = false;
                mIsSynchingOutlookData = false;
                mIsUserAction = false;
            }

            @Override
            public void onCancel() {
                AxLog.w("EventOutlookDataManager - getEventsData - Cancel");

                mIsSynchingOutlookData = false;
                mIsUserAction = false;
            }
        });
    }

    public void signOut() {
        // Does nothing before checkLoginAndGetData has created the helper.
        if (mAuthHelper == null) {
            return;
        }

        mAuthHelper.signOut();

        mIsSignedIn = false;
        mUserName = null;
        mUserEmail = null;
    }

    private void doSilentSignIn(boolean interactive) {
        mAttemptInteractiveSignIn = interactive;
        AxLog.w("EventOutlookDataManager - doSilentSignIn - Interact:" + mAttemptInteractiveSignIn);
        mAuthHelper.acquireTokenSilently(getAuthCallback());
    }

    private void doInteractiveSignIn() {
        mAuthHelper.acquireTokenInteractively(mActivity, getAuthCallback());
    }

    /**
     * A successful sign-in leads to getUser, and its callback then calls getEventsData.
     */
    public AuthenticationCallback getAuthCallback() {
        return new AuthenticationCallback() {
            @Override
            public void onSuccess(IAuthenticationResult authenticationResult) {
                final String accessToken = authenticationResult.getAccessToken();
                AxLog.w("EventOutlookDataManager - Access token acquired");

                GraphHelper.getInstance().getUser(accessToken, getUserCallback());
            }

            @Override
            public void onError(MsalException exception) {
                // A UI-required error, or a client error with a no-account code, retries
                // interactively when allowed and returns early so the sync flag stays set; every
                // other case falls through to the reset below.
                if (exception instanceof MsalUiRequiredException) {
                    AxLog.w("EventOutlookDataManager - Interactive login required");
                    if (mAttemptInteractiveSignIn) {
                        doInteractiveSignIn();
                        return;
                    }
                } else if (exception instanceof MsalClientException) {
                    if ("no_current_account".equals(exception.getErrorCode()) ||
                            "no_account_found".equals(exception.getErrorCode())) {
                        AxLog.w("EventOutlookDataManager - No current account, interactive login required");
                        if (mAttemptInteractiveSignIn) {
                            doInteractiveSignIn();
                            return;
                        }
                    } else {
                        AxLog.w("EventOutlookDataManager - Client error authenticating", exception);
                    }
                } else if (exception instanceof MsalServiceException) {
                    AxLog.w("EventOutlookDataManager - Service error authenticating", exception);
                }

                mIsSignedIn = false;
                mIsSynchingOutlookData = false;
                setOutlookSyncResultAndRefreshScreen(0);
            }

            @Override
            public void onCancel() {
                AxLog.w("EventOutlookDataManager - Authentication canceled");

                mIsSignedIn = false;
                mIsSynchingOutlookData = false;
                setOutlookSyncResultAndRefreshScreen(0);
            }
        };
    }

    private ICallback<User> getUserCallback() {
        return new ICallback<User>() {
            @Override
            public void success(final User user) {
                AxLog.w("EventOutlookDataManager - getUserCallback success - User: " + user.displayName);

                mUserName = user.displayName;
                // Falls back to userPrincipalName when the profile has no mail value.
                mUserEmail = (user.mail == null ? user.userPrincipalName : user.mail);
                mIsSignedIn = true;
                getEventsData();
            }

            @Override
            public void failure(ClientException ex) {
                AxLog.w("EventOutlookDataManager - getUserCallback failure:" + ex.getMessage());
                mUserName = null;
                mUserEmail = null;
                mIsSignedIn = false;
                mIsSynchingOutlookData = false;
                setOutlookSyncResultAndRefreshScreen(0);
            }
        };
    }

    private ICallback<IEventCollectionPage> getEventsCallback() {
        return new ICallback<IEventCollectionPage>() {
            @Override
            public void success(final IEventCollectionPage eventList) {
                // Filled into a new list that replaces mEventList once sorted, so a resync replaces
                // the events rather than appending them and readers never see a half-filled list.
                List<Event> events = new ArrayList<>();
                IEventCollectionPage page = eventList;
                // Further pages are fetched synchronously with get() on the callback's thread
                // until getNextPage returns null.
                while (page != null) {
                    List<Event> currentPageList = page.getCurrentPage();
                    events.addAll(currentPageList);

                    IEventCollectionRequestBuilder builderNext = page.getNextPage();
                    if (builderNext != null) {
                        try {
                            page = builderNext.buildRequest().get();
                        } catch (ClientException ex) {
                            AxLog.w("EventOutlookDataManager - getEventsCallback next page failure ex:" + ex.getMessage());
                            // On a page failure it returns before replacing mEventList, so the
                            // previous events stay and no result is written.
                            mIsSynchingOutlookData = false;
                            mIsUserAction = false;
                            return;
                        }
                    } else {
                        break;
                    }
                }

                // Sort by starting date/time.
                int size = events.size();
                // Exchange sort that parses start times again on each comparison; all-day events
                // use the start of their local day. Example: 10:00, 09:00 and all-day (00:00) end
                // up as all-day, 09:00, 10:00 after three swaps.
                for (int i = 0; i < size - 1; i++) {
                    for (int j = i + 1; j < size; j++) {
                        Event event1 = events.get(i);
                        long start1 = DateTimeFormatUtil.MSGraphUTCStringToLocalTime(event1.start.dateTime).getTime();
                        if (event1.isAllDay) {
                            start1 = CalendarUtils.getTimeForBeginningOfDay(start1);
                        }

                        Event event2 = events.get(j);
                        long start2 = DateTimeFormatUtil.MSGraphUTCStringToLocalTime(event2.start.dateTime).getTime();
                        if (event2.isAllDay) {
                            start2 = CalendarUtils.getTimeForBeginningOfDay(start2);
                        }

                        if (start1 > start2) {
                            events.set(i, event2);
                            events.set(j, event1);
                        }
                    }
                }

                // The sorted list replaces the old one in a single assignment, so readers see
                // either the old list or the complete new one.
                mEventList = events;
                mIsSynchingOutlookData = false;
                AxLog.w("EventOutlookDataManager - getEventsCallback success - size:" + size);
                setOutlookSyncResultAndRefreshScreen(1);
            }

            @Override
            public void failure(ClientException ex) {
                AxLog.w("EventOutlookDataManager - getEventsCallback failure ex:" + ex.getMessage());
                mIsSynchingOutlookData = false;
                mIsUserAction = false;
            }
        };
    }
}
