/*
 * Hosts a vertical pager of three pages: a blank first page, the dashboard content and the keypad.
 * Swiping to the blank page shows the main screen layout and snaps back to the content page. The
 * pager adapter is built in onResume when missing, and its getItem stores the content and keypad
 * screens in fields. The public update methods forward to those screens and do nothing while they
 * are unset. A calendar observer is registered on resume and unregistered on pause, and each
 * calendar change makes the content screen search upcoming events again.
 */
package com.belneza.connect.ui.mainscreen;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.belneza.connect.R;
import com.belneza.connect.RegisterService;
import com.belneza.connect.calendar.CalendarEventManager;
import com.belneza.connect.jni.ax.AxLog;
import com.belneza.connect.jni.configmgr.configMgr;
import com.belneza.connect.manager.EventOutlookDataManager;
import com.belneza.connect.manager.ScreenManager;
import com.belneza.connect.ui.VerticalViewPager;
import com.belneza.connect.ui.slidingmenu.framework.RADialerMainScreenAbstract;

public class DashBoardScreen extends RADialerMainScreenAbstract implements CalendarEventManager.CalendarDataObserver {

    /**
     * These indexes are the adapter positions that getItem switches on.
     */
    private final static int PAGE_EMPTY = 0;

    private final static int PAGE_DASHBOARD_CONTENT = 1;

    private final static int PAGE_KEYPAD = 2;


    /**
     * Set only when the adapter creates page 1; null until then.
     */
    private DashBoardContentScreen mDashBoardContentScreen;

    private KeypadScreen mKeypadScreen;

    private DashboardAdapter mDashboardAdapter;

    private VerticalViewPager mViewPager;

    public static DashBoardScreen newInstance(int screenMode) {
        DashBoardScreen emptyScreen = new DashBoardScreen();
        emptyScreen.packInitParams(screenMode);
        return emptyScreen;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void loadHeader() {
        // No header layout is passed, and refreshActionBarContent hides the header view.
        super.createHeader(-1);
    }

    @Override
    public void refreshActionBarContent() {
        mHeaderLayout.setVisibility(View.GONE);
    }

    @Override
    protected View onCreateContentView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {

        mRootView = inflater.inflate(R.layout.dashboard_layout, container,false);
        mViewPager = (VerticalViewPager) mRootView.findViewById(R.id.viewpager);

        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position,float positionOffset,int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                switch (position) {
                    case PAGE_DASHBOARD_CONTENT:
                        // Landing on the content page resets the last-chosen call option to -1 and
                        // refreshes the keypad's call-using icon to match.
                        mContext.setCallUsingLastChoice(-1);
                        if (mKeypadScreen != null) {
                            mKeypadScreen.updateCallUsingIcon();
                        }
                        break;
                    case PAGE_EMPTY:
                        // The blank page works as a swipe target: reaching it shows the main
                        // layout, and the pager returns to the content page, so page 0 never stays
                        // current.
                        ScreenManager.getInstance().displayMainScreenLayout();
                        mViewPager.setCurrentItem(PAGE_DASHBOARD_CONTENT);
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        return mRootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        AxLog.d("DashBoardScreen.onResume() \n" );

        // Returns only when the fragment is both not added and has no activity.
        if (isAdded() == false && getActivity() == null) {
            return;
        }
        if (mRootView == null) {
            AxLog.d("DashBoardScreen.onResume() mRootView is null, recreate activity\n" );
            // Clearing the adapter makes the next onResume build a fresh one after the relaunch.
            mDashboardAdapter = null;
            RegisterService.getService().destroyAndLaunchRadialer();
            return;
        }
        AxLog.d("DashBoardScreen.onResume() isAdded() - Return true if the fragment is currently added to its activity.\n");
        // The adapter is built on resume, whenever the pager has none, rather than with the view.
        // Until then the pager has no pages, and checks on mDashboardAdapter treat the screen as not ready.
        if (mDashboardAdapter == null || mViewPager.getAdapter() == null) {
            mDashboardAdapter = new DashboardAdapter(getChildFragmentManager());
            mViewPager.setAdapter(mDashboardAdapter);
        }
        // the upcoming meetings are searched again each time the calendar cache is reloaded
        CalendarEventManager.getInstance(mContext).registerDataObserver(this);
        // refresh calendar events when Outlook calendar sync is on
        if (configMgr.isOutlookCalendarSynced()) {
            EventOutlookDataManager.getInstance(mContext).checkLoginAndGetData();
        }

    }

    public void checkCurrentPageNotEmptyPage() {
        if (mDashboardAdapter != null) {
            // Does nothing before the adapter exists, since the pager has no pages then.
            if (mViewPager.getCurrentItem() == PAGE_EMPTY) {
                mViewPager.setCurrentItem(PAGE_DASHBOARD_CONTENT);
            }
        }
    }

    /**
     * The inner pages do not get these lifecycle calls on their own here; the owner forwards them,
     * and only to pages already created.
     */
    public void callInsideScreensOnResume() {
        if (mDashBoardContentScreen != null) {
            mDashBoardContentScreen.onResume();
        }
        if (mKeypadScreen != null) {
            mKeypadScreen.onResume();
        }
    }

    @Override
    public void onCalendarEventListChanged() {
        reloadEvents();
    }

    public void reloadEvents(){
    	if (mDashBoardContentScreen != null) {
    		mDashBoardContentScreen.searchUpcomingEvents();
    	}
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with the registration in onResume, so calendar changes are heard only while the
        // screen is resumed.
        CalendarEventManager.getInstance(mContext).unregisterDataObserver(this);

    }

    public void callInsideScreensOnPause() {
        if (mDashBoardContentScreen != null) {
            mDashBoardContentScreen.onPause();
        }
        if (mKeypadScreen != null) {
            mKeypadScreen.onPause();
        }
    }

    public void updateDotNewOnSettingMenu() {
        if(mDashBoardContentScreen != null){
            mDashBoardContentScreen.updateDotNewOnSettingMenu();
        }
    }

    public void swapToDashBoard() {
        // Both swaps animate, and the page listener then runs for the new position.
        mViewPager.setCurrentItem(PAGE_DASHBOARD_CONTENT, true);
    }

    public void swapToKeypad() {
        mViewPager.setCurrentItem(PAGE_KEYPAD, true);
    }

    public void updateDNDIcon() {
        // Skipped until the adapter exists; the content screen is updated on the UI thread.
        if (mDashboardAdapter != null) {
            mContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mDashBoardContentScreen != null) {
                        mDashBoardContentScreen.updateDNDIcon();
                    }
                }
            });
        }
    }

    public void updateInsideBottomBarVmCount(int recentVmCount) {
        if (mDashBoardContentScreen != null) {
            mDashBoardContentScreen.updateInsideBottomBarVmCount(recentVmCount);
        }
    }

    public void refreshRecentBadgeCount() {
        if (mDashBoardContentScreen != null) {
            mDashBoardContentScreen.refreshRecentBadgeCount();
        }
    }

    public void onRecentCallChanged() {
        if (mDashBoardContentScreen != null) {
            mDashBoardContentScreen.onRecentCallChanged();
        }
    }

    public void onContactChanged() {
        if (mDashBoardContentScreen != null) {
            mDashBoardContentScreen.refreshHeader();
        }
    }

    private class DashboardAdapter extends FragmentPagerAdapter {

        public DashboardAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * The pager asks for a page only when it needs a new fragment for that position, so the
         * screen fields are set as a side effect of page creation.
         */
        @Override
        public Fragment getItem(int position) {

            Fragment fragment = null;
            switch (position) {
                case PAGE_EMPTY:
                    fragment = new Fragment();
                    break;

                case PAGE_DASHBOARD_CONTENT:
                    mDashBoardContentScreen = DashBoardContentScreen.newInstance(ScreenManager.DASHBOARD_CONTENT_SCREEN);
                    mDashBoardContentScreen.setDashBoardScreen(DashBoardScreen.this);
                    fragment = mDashBoardContentScreen;
                    // Moves the pager to the content page as it is created, so the screen opens on
                    // the dashboard rather than the blank page.
                    mViewPager.setCurrentItem(PAGE_DASHBOARD_CONTENT);
                    break;

                case PAGE_KEYPAD:
                    mKeypadScreen = KeypadScreen.newInstance(ScreenManager.KEYPAD_SLIDING_SCREEN);
                    mKeypadScreen.setDashBoardScreen(DashBoardScreen.this);
                    fragment = mKeypadScreen;
                    break;
            }

            return fragment;
        }

        @Override
        public int getCount() {
            // Matches the three page constants above.
            return 3;
        }

    }

    public void hidePrompt(){
        // Forwards to the content screen, which hides its app-rating prompt; nothing happens
        // before that page exists.
        if (mDashBoardContentScreen != null) {
            mDashBoardContentScreen.hideAppRatingPrompt();
        }
    }
}
