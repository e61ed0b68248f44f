package com.belneza.connect.ui;

import android.content.Context;
import android.content.res.Resources;
import android.provider.CallLog.Calls;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.belneza.connect.CallLogDatabase.CallLogDatabase;
import com.belneza.connect.IMDatabase.IMDatabase;
import com.belneza.connect.R;
import com.belneza.connect.RADialer;
import com.belneza.connect.RADialerUIEngine;
import com.belneza.connect.cas.CasManager;
import com.belneza.connect.cas.CasObserverImpl;
import com.belneza.connect.jni.ax.AxUtils;
import com.belneza.connect.jni.configmgr.configMgr;
import com.belneza.connect.manager.ScreenManager;
import com.belneza.connect.manager.VoicemailDataManager;
import com.belneza.connect.ui.mainscreen.CallLogScreen;
import com.belneza.connect.ui.mainscreen.DashBoardScreen;
import com.belneza.connect.ui.mainscreen.MessagesScreen;
import com.belneza.connect.ui.slidingmenu.framework.RADialerScreenAbstract;

/**
 * Bottom navigation bar with six items. Besides switching screens it keeps the Recent and Messages
 * badge counts, fed by the CAS voicemail observer, the connect voicemail and contact listeners,
 * and the call log and IM databases.
 */
public class BottomNavBar extends LinearLayout implements View.OnClickListener ,RADialerUIEngine.VoicMailListener , RADialerUIEngine.ContactManagerListener
{
    public static final int MODE_UNKNOWN        = -1;
    public static final int MODE_NO_BAR         = 0;
    public static final int MODE_HAVE_BAR       = 1;

    /**
     * Assigned to the items in init() and switched on in onClick() and setChosenMenu(), so each
     * value must stay distinct.
     */
    public static final int MENU_MESSAGES_ID    = 2334;
    public static final int MENU_RECENT_ID      = 2335;
    public static final int MENU_DASHBOARD_ID      = 2336;
    public static final int MENU_KEYPAD_ID      = 2337;
    public static final int MENU_EVENTS_ID      = 2338;
    public static final int MENU_PEOPLE_ID      = 2339;
    
    private int                 mCurrentMode                    = MODE_UNKNOWN;
    private Context             mContext;

    // Bottom bar menu
    private View                mParentLayout;
    private CircleImageView     mCircleInside;
    private BottomNavBarItem    mMenuRecent;
    private BottomNavBarItem    mMenuMessages;
    private BottomNavBarItem    mMenuDashBoard;
    private BottomNavBarItem    mMenuKeypad;
    private BottomNavBarItem    mMenuEvents;
    private BottomNavBarItem    mMenuPeople;
    
    private int                 mUnreadRecent                   = 0;
    private int         		mUnheardVMOnServer              = 0;	// The number of the UnheardVM on server side
    private int                 mUnheardVMOnClient              = 0;    // The number of the unheard VM on client side
    /**
     * Last unheard count reported to this view; new reports are compared against it to tell
     * whether the count changed.
     */
    private int         		mOriginalUnheardVMOnServer      = 0;
    private int                 mUnreadIMConveration            = 0 ;
    private View                mBottomBarBelowView;	// this view is under bottom bar, we will hide if in full screen mode
    private View                mCoverDashboardIconView; // hide this view when hide bottom bar
    
    /** use casvmobserver to count vm num 
     */
    private CasVmObserver       mCasVmObserver                  = new CasVmObserver();

    public BottomNavBar(Context context)
    {
        super(context);
        mContext = context;
        init();
    }

    public BottomNavBar(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        mContext = context;
        init();
    }

    public BottomNavBar(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        mContext = context;
        init();
    }

    public BottomNavBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
        mContext = context;
        init();
    }

    // set the view that need hide when hide the bottom bar
    public void setBottomBarBelowView(View view)
    {
        mBottomBarBelowView = view;
    }
    
    public void setCoverDashboardIconView(View view)
    {
        mCoverDashboardIconView = view;
    }
    

    /**
     * Inflates the bar, wires the six items and starts in the small size with the keypad item
     * hidden.
     */
    private void init()
    {
    	// inflate from xml
        View view = LayoutInflater.from(mContext).inflate(R.layout.bottom_nav_bar, this, true);
        
        // find layout
        mParentLayout = view.findViewById(R.id.bottom_bar_layout);
        mCircleInside = (CircleImageView) view.findViewById(R.id.circle_inside);
        
        // config inside circle view
        Resources resource = mContext.getResources();
        int borderWidth = resource.getDimensionPixelSize(R.dimen.bottom_bar_mid_circle_width);
        mCircleInside.setBorderColor(resource.getColor(R.color.grey_light));
        mCircleInside.setBorderWidth(borderWidth);
        
        // get menu item
        mMenuMessages = (BottomNavBarItem) view.findViewById(R.id.menu_message);
        mMenuRecent = (BottomNavBarItem) view.findViewById(R.id.menu_recent);
        mMenuDashBoard =  (BottomNavBarItem) view.findViewById(R.id.menu_dashboard);
        mMenuKeypad =  (BottomNavBarItem) view.findViewById(R.id.menu_keypad);
        mMenuEvents = (BottomNavBarItem) view.findViewById(R.id.menu_event);
        mMenuPeople = (BottomNavBarItem) view.findViewById(R.id.menu_people);

        // init menu item types
        mMenuMessages.initMenuItem(BottomNavBarItem.MENU_MESSAGES);
        mMenuRecent.initMenuItem(BottomNavBarItem.MENU_RECENT);
        mMenuDashBoard.initMenuItem(BottomNavBarItem.MENU_DASHBOARD);
        mMenuKeypad.initMenuItem(BottomNavBarItem.MENU_KEYPAD);
        mMenuEvents.initMenuItem(BottomNavBarItem.MENU_EVENTS);
        mMenuPeople.initMenuItem(BottomNavBarItem.MENU_PEOPLE);

        
        // set the menu id
        mMenuMessages.setId(MENU_MESSAGES_ID);
        // These setId calls replace the ids from the layout, so from here on the items match the
        // MENU_* values and no longer R.id.menu_*.
        mMenuRecent.setId(MENU_RECENT_ID);
        mMenuDashBoard.setId(MENU_DASHBOARD_ID);
        mMenuKeypad.setId(MENU_KEYPAD_ID);
        mMenuEvents.setId(MENU_EVENTS_ID);
        mMenuPeople.setId(MENU_PEOPLE_ID);
        
        // set their click event
        mMenuMessages.setOnClickListener(this);
        mMenuRecent.setOnClickListener(this);
        mMenuDashBoard.setOnClickListener(this);
        mMenuKeypad.setOnClickListener(this);
        mMenuEvents.setOnClickListener(this);
        mMenuPeople.setOnClickListener(this);
        
        // default small view
        becomeSmall();
    }

    /**
     * Refresh the menu item when dialer's screen layout is changed
     * 
     * @param currentScreenEnumType the new current page's screen layout
     */
    public void refreshByScreenType(int currentScreenEnumType)
    {
        // The dashboard and every other type, DASHBOARD_CONTENT_SCREEN included, hide the bar.
        switch (currentScreenEnumType)
        {
        case ScreenManager.DASHBOARD_SCREEN:
        	// Choosing the dashboard also hides the view below the bar.
        	setChosenMenu(MENU_DASHBOARD_ID);
        	refreshByMode(MODE_NO_BAR);
        	break;
            
        case ScreenManager.MESSAGES_SCREEN:
            refreshByMode(MODE_HAVE_BAR);
            setChosenMenu(MENU_MESSAGES_ID);
            break;
            
        case ScreenManager.RECENT_SCREEN:
            refreshByMode(MODE_HAVE_BAR);
            setChosenMenu(MENU_RECENT_ID);
            break;

        case ScreenManager.EVENTS_SCREEN:
            refreshByMode(MODE_HAVE_BAR);
            setChosenMenu(MENU_EVENTS_ID);
            break;

        case ScreenManager.PEOPLE_SCREEN:
            refreshByMode(MODE_HAVE_BAR);
            setChosenMenu(MENU_PEOPLE_ID);
            break;
            
        default:
            refreshByMode(MODE_NO_BAR);
            break;
        }
    }
    
    
    
    //------------------------------------------------
    
    
    public void refreshScreenWhenDashboardSelected()
    {
		// The dashboard item gives way to the keypad item, which onClick() maps to a swipe rather
		// than a screen.
		refreshByMode(MODE_HAVE_BAR);
		mMenuDashBoard.setVisibility(View.GONE);
		mMenuKeypad.setVisibility(View.VISIBLE);
		becomeBig();
    }
    
    /**
     * Only called after the dashboard item is hidden, so that item is neither resized nor
     * re-margined here.
     */
    private void becomeBig()
    {
        // adjust the under view
        if(mBottomBarBelowView != null)
        {
            mBottomBarBelowView.setVisibility(View.GONE);
        }
        
    	Resources resource = getResources();
    	// 1.  make the main layout become big
    	int height = resource.getDimensionPixelSize(R.dimen.bottom_nav_bar_height);
    	// The params object is changed in place; the new height takes effect on the next layout
    	// pass.
    	mParentLayout.getLayoutParams().height = height;
    	
    	// 2. make the menu icon become big
    	mMenuMessages.becomeBig();
    	mMenuRecent.becomeBig();
    	mMenuKeypad.becomeBig();
    	mMenuEvents.becomeBig();
    	mMenuPeople.becomeBig();

    	// 3. change the margin and padding
    	MarginLayoutParams msgLayout = (MarginLayoutParams)mMenuMessages.getLayoutParams();
    	MarginLayoutParams recentLayout = (MarginLayoutParams)mMenuRecent.getLayoutParams();
    	MarginLayoutParams keypadLayout = (MarginLayoutParams)mMenuKeypad.getLayoutParams();
    	MarginLayoutParams eventLayout = (MarginLayoutParams)mMenuEvents.getLayoutParams();
    	MarginLayoutParams peopleLayout = (MarginLayoutParams)mMenuPeople.getLayoutParams();
    	
    	float scale = mContext.getResources().getDisplayMetrics().density;

        // Margins are in dp, scaled by density and truncated: at density 1.5, 15 dp gives 22 px
        // and 10 dp gives 15 px. The keypad item sits 5 dp higher than the rest.
        msgLayout.topMargin = (int)(15 * scale);
        recentLayout.topMargin = (int)(15 * scale);
        keypadLayout.topMargin = (int)(10 * scale);
        eventLayout.topMargin = (int)(15 * scale);
        peopleLayout.topMargin = (int)(15 * scale);
    	
    	mMenuMessages.setLayoutParams(msgLayout);
    	mMenuRecent.setLayoutParams(recentLayout);
    	mMenuKeypad.setLayoutParams(keypadLayout);
    	mMenuEvents.setLayoutParams(eventLayout);
    	mMenuPeople.setLayoutParams(peopleLayout);
    	
    	// 4. request view re draw
        invalidate();
    }
    

    /**
     * Mirror of becomeBig: here the dashboard item is resized and the keypad item is hidden
     * instead, so its size and margins are left as they were.
     */
    private void becomeSmall()
    {
    	Resources resource = getResources();
    	// 1. make the main layout become small
    	int height = resource.getDimensionPixelSize(R.dimen.bottom_nav_bar_small_height);
    	mParentLayout.getLayoutParams().height = height;

    	// 2.make the menu icon become small
    	mMenuMessages.becomeSmall();
    	mMenuRecent.becomeSmall();
    	mMenuDashBoard.becomeSmall();
    	mMenuEvents.becomeSmall();
    	mMenuPeople.becomeSmall();
    	
    	// 3. hide the keypad
    	mMenuKeypad.setVisibility(View.GONE);
    	
    	// 4. change the margin and padding
    	MarginLayoutParams msgLayout = (MarginLayoutParams)mMenuMessages.getLayoutParams();
    	MarginLayoutParams recentLayout = (MarginLayoutParams)mMenuRecent.getLayoutParams();
    	MarginLayoutParams eventLayout = (MarginLayoutParams)mMenuEvents.getLayoutParams();
    	MarginLayoutParams peopleLayout = (MarginLayoutParams)mMenuPeople.getLayoutParams();
    	
    	float scale = mContext.getResources().getDisplayMetrics().density;
        // 4 dp each; at density 2.0 that is 8 px.
        msgLayout.topMargin = (int)(4 * scale);
        recentLayout.topMargin = (int)(4 * scale);
        eventLayout.topMargin = (int)(4 * scale);
        peopleLayout.topMargin = (int)(4 * scale);
        
        mMenuMessages.setLayoutParams(msgLayout);
        mMenuRecent.setLayoutParams(recentLayout);
        mMenuEvents.setLayoutParams(eventLayout);
        mMenuPeople.setLayoutParams(peopleLayout);
        
    	// make view redraw
        invalidate();
    }


    /**
     * Display or hide the bottom Navigation Bar. 
     * @param isShowFinal If the value is true, show bottom nav bar, else hide.
     */
    public void displayBottomNavBar(final boolean isShowFinal)
    {
        // Posted through runOnUiThread so the change is made on the UI thread whatever thread
        // calls this; isShowFinal is final so the runnable can read it.
        Runnable r = new Runnable()
        {
            @Override
            public void run()
            {
                // Only the inner layout is hidden; this view itself keeps its visibility.
                mParentLayout.setVisibility(isShowFinal ? View.VISIBLE : View.GONE);
                
                // hide  the middle part of dashboard when hiding dashboard
                if(mCoverDashboardIconView != null)
                {
                    mCoverDashboardIconView.setVisibility(isShowFinal ? View.VISIBLE : View.GONE);
                }
            }
        };
        
        RADialer.getInstance().runOnUiThread(r);
    }

    private void refreshByMode(int mode)
    {
        // The mode is recorded even when unknown; any value other than the two bar modes leaves
        // visibility untouched.
        mCurrentMode = mode;
        
        switch (mode)
        {
        case MODE_NO_BAR:
            displayBottomNavBar(false);
            break;

        case MODE_HAVE_BAR:
            displayBottomNavBar(true);
            break;

        default:
            break;
        }
    }

    @Override
	public void onClick(View v)
	{
        RADialer dialer = RADialer.getInstance();
        switch(v.getId())
        {
        case MENU_MESSAGES_ID:
            // open messages screen
        	dialer.openScreen(ScreenManager.MESSAGES_SCREEN, null, true);
            break;
            
        case MENU_RECENT_ID:
            // open recent screen
        	dialer.openScreen(ScreenManager.RECENT_SCREEN, null, true);
            break;
            
        case MENU_DASHBOARD_ID:
            // open dashboard screen
        	dialer.openScreen(ScreenManager.DASHBOARD_SCREEN, null, true);
            break;
            
        case MENU_KEYPAD_ID:
            // swipe dashboard to keypad
        	ScreenManager.getInstance().swipeDashboardToKeyPad();
            break;
            
            
        case MENU_EVENTS_ID:
            // open events screen
        	dialer.openScreen(ScreenManager.EVENTS_SCREEN, null, true);
            break;

        case MENU_PEOPLE_ID:
            // open people screen
        	dialer.openScreen(ScreenManager.PEOPLE_SCREEN, null, true);
            break;
            
        default:
            // nothing
            break;
        }
	}

    public void setChosenMenu(int menuId)
    {
    	// The view below the bar shows for every menu except the dashboard.
    	if(mBottomBarBelowView != null)
    	{
        	mBottomBarBelowView.setVisibility(menuId == MENU_DASHBOARD_ID ? View.GONE : View.VISIBLE);
    	}
        
    	// At most one item ends up selected; an id that matches none clears them all.
    	mMenuMessages.setItemSelected(menuId == MENU_MESSAGES_ID);
    	mMenuRecent.setItemSelected(menuId == MENU_RECENT_ID);
    	mMenuDashBoard.setItemSelected(menuId == MENU_DASHBOARD_ID);
    	mMenuKeypad.setItemSelected(menuId == MENU_KEYPAD_ID);
    	mMenuEvents.setItemSelected(menuId == MENU_EVENTS_ID);
    	mMenuPeople.setItemSelected(menuId == MENU_PEOPLE_ID);
    }


    /**
     * Get the badge for Recent Data 
     */
    public int getRecentBadgeCount()
    {
        return mUnreadRecent;
    }
    
    /**
     * Get the badge for messages Data
     * the value is UNHEARD-VM ON CLIENT + UNREAD-IM
     */
    public int getMessagesBadgeCount()
    {
        // Uses the client count; the drawn badge uses the server count except on the messages
        // screen, so the two can differ.
        return mUnheardVMOnClient + mUnreadIMConveration;
    }
    
    /**
     * Set the number of unheard Voice Messages and refresh the badge
     * @param num   Unheard voice message num on client side
     */
    public void updateVMBadgeClientCountThenRefreshUI(int num)
    {
        // Both counts take the client value, so the badge reads the same on every screen until the
        // next server report.
        mUnheardVMOnClient = num;
        // mOriginalUnheardVMOnServer is left alone, so a CAS report equal to the last one does not
        // restore the server count: last report 3, client sets 1, next report 3 keeps the badge at
        // 1.
        mUnheardVMOnServer = num;
        
        RADialerUIEngine dialerEngine = RADialerUIEngine.getInstance();
        if(dialerEngine != null)
        {
            dialerEngine.setCurrentUnHeardVMCount(num);
        }
        
        updateUIMessagesBadge();
    }
    
    /**
     * Get the number of Voice Messages which are got from server
     * @return can return the value that do not equals to badge value
     */
    public int getVMBadgeServerCount()
    {
        return mUnheardVMOnServer;
    }
    
    /**
     * Get the number of voice mail which got from client-disk
     */
    public int getVMBadgeClientCount()
    {
        return mUnheardVMOnClient;
    }
    
    public int getIMBadgeCount()
    {
        return mUnreadIMConveration;
    }

    
    public void registerBadgeCountObserver()
    {
        // The last CAS status, when there is one, is replayed into the observer so the counts are
        // current without waiting for the next change.
        CasManager casManager =  CasManager.getInstance();
        
        // register CAS-VM-observer
        casManager.registerObserver(mCasVmObserver);        
        
        // register connect-voicemail change listener
        RADialerUIEngine dialerUIEngine = RADialerUIEngine.getInstance();
        
        if (dialerUIEngine != null)
        {
            dialerUIEngine.addVoiceMailObserver(this);
            dialerUIEngine.addContactManagerObserver(this);
        }
        
        // update the current status
        if(casManager.getLastVmStatus()!= null)
        {
            // update unheard vms count
            mCasVmObserver.onUnheardVoicemailsChanged(casManager.getLastVmStatus().getUnheardVmCount());
            
            // update extensionOnly observer
            mCasVmObserver.onExtensionOnlyUserChanged(casManager.getLastVmStatus().isExtensionOnlyUser());
            
            // update external vm observer
            mCasVmObserver.onExternalVmChanged(casManager.getLastVmStatus().isExternalVm());
        }
        
        // do not call this function frequently
        ScreenManager screenManager = ScreenManager.getInstance();
        // The IM recount opens and closes the database, so it only runs once a fragment is
        // current.
        if(screenManager.getCurrentFragment() != null)
        {
            refreshCountUnreadIMConversation();
        }
    }
    
    public void unRegisterBadgeCountObserver()
    {
        // unregister cas observer
        CasManager.getInstance().unregisterObserver(mCasVmObserver);        
        
        // unregister connect observer
        RADialerUIEngine dialerUIEngine = RADialerUIEngine.getInstance();
        if (dialerUIEngine != null)
        {
            dialerUIEngine.removeVoiceMailObserver(this);
            dialerUIEngine.removeContactManagerObserver(this);
        }
    }
    

    /**
     * Set the badge number 
     */
    private void updateUIMessagesBadge()
    {
        // Does nothing without a dialer instance; the stored counts still stand and show on the
        // next call.
        if(RADialer.getInstance() != null)
        {
            Runnable runnable = new Runnable()
            {
                @Override
                public void run()
                {
                    // Counts are read when the runnable runs, so the latest values are drawn. Off
                    // the messages screen the server count is shown, on it the client count.
                    int messagesBadge = mUnheardVMOnServer + mUnreadIMConveration;
                    
                    // if in message page, get the new badge-unheard-vm-from OBSERVER
                    if (RADialer.getInstance() != null && RADialer.getInstance().getCurrentPage() instanceof MessagesScreen)
                    {
                        messagesBadge = mUnheardVMOnClient + mUnreadIMConveration;
                    }
                    
                    // make the UI change
                    if (!configMgr.isCASNeedHidden())
                    {
                        // When CAS is hidden the badge is set only by onChangeVoiceMail().
                        mMenuMessages.setBadgeCount(messagesBadge);
                    }
                }
            };
            
            // operate on UI Thread
            RADialer.getInstance().runOnUiThread(runnable);
        }
    }

    
    private int countUnreadIMConversation()
    {
        // Returns 0 without touching the database when presence IM is not supported; otherwise the
        // database is opened and closed on each call.
        if (configMgr.isSupportPresenceIM())
        {
            // get database
            IMDatabase imDb = IMDatabase.getInstance();
    
            int unreadConversation = imDb.getNumberOfUnreadConversation();
            
            // close datebase
            imDb.closeDatabase();
            
            return unreadConversation;
        }
        else
        {
            return 0;
        }
    }
    
    
    /**
     * Set the number of missed calls
     * @param num   Missed recent-call num
     */
    public void setMissedCallCount(int num)
    {
        // With a dialer instance, num is overwritten by the database recount queued below; it only
        // sticks when there is none.
        mUnreadRecent = num;
        refreshRecentBadgeCount();
    }
    
    /**
     * @return the number of unread call log entries
     */
    private int countMissedCall()
    {
        CallLogDatabase callLogDB = CallLogDatabase.getInstance();
        
        int missedCallCount = callLogDB.getCountUnreadCallLog();
        
        // close database
        callLogDB.closeDatabase();
        
        return missedCallCount;
    }

    // recount the missed calls and refresh the recent badge
    public void refreshRecentBadgeCount()
    {
        RADialer instance = RADialer.getInstance();
        if(instance != null)
        {
            Runnable r = new Runnable()
            {
                
                @Override
                public void run()
                {
                    // get the unreads
                    mUnreadRecent = countMissedCall();
                    
                    RADialerScreenAbstract screen = RADialer.getInstance().getCurrentPage();
                    
                    // just for dashboard
                    if(screen instanceof DashBoardScreen)
                    {
                        ((DashBoardScreen)screen).onRecentCallChanged();
                    }
                    else if(screen instanceof CallLogScreen)
                    {
                        // The call log screen is showing, so the badge is cleared there whatever
                        // the database count.
                        mUnreadRecent = 0 ;
                    }
                    
                    mMenuRecent.setBadgeCount(mUnreadRecent);
                }
            };
            
            instance.runOnUiThread(r);
        }
    }

  
    private static final String  SELECTION_NEW_MISSED_CALL       = "type = " + Calls.MISSED_TYPE + " and new = 1";

    
    

    /**
     * Cas's voice mail changed listener.
     *
     */
    private class CasVmObserver extends CasObserverImpl
    {
        /**
         * @see CasObserverImpl#onUnheardVoicemailsChanged(int)
         */
        @Override
        public void onUnheardVoicemailsChanged(int unheardVmCount)
        {
            // The server is only asked for voicemail when the count differs from the last report.
            // The first report is compared against 0, so reports of 2, 2, 5 fetch on the first and
            // third; the badge is not redrawn here.
            AxUtils.axLog(8, 1, "onUnheardVoicemailsChanged:"+unheardVmCount);
            // if the number of vms on server changes,then we get vm
            if(unheardVmCount != mOriginalUnheardVMOnServer)
            {
                mUnheardVMOnServer = unheardVmCount ;
                
                VoicemailDataManager.getInstance().getVoicemailFromServer();
            }
            
            mOriginalUnheardVMOnServer = unheardVmCount;
        }



        /**
         * @see CasObserverImpl#onExtensionOnlyUserChanged(boolean)
         */
        @Override
        public void onExtensionOnlyUserChanged(boolean isExtensionOnly)
        {
        }



        /**
         * @see CasObserverImpl#onExternalVmChanged(boolean)
         */
        @Override
        public void onExternalVmChanged(boolean enabled)
        {
        }
    }

    /**
     * Connect's VM changed.
     * @param vmCount the unheard voicemail count
     */
    @Override
    public void onChangeVoiceMail(final int vmCount)
    {
        // With CAS hidden the connect count goes straight to the badge, the only badge update in
        // that mode.
        if(configMgr.isCASNeedHidden())   // set the record that read from connect
        {
            mMenuMessages.setBadgeCount(vmCount);
        }
        
        // unless signed in to belneza with local mode, handle the change
        if(!configMgr.isBelneZaEnabled() || !configMgr.isBelneZaLocalEnabled())
        {
            if(RADialer.getInstance() != null)
            {
                Runnable r = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // increase
                        if(vmCount > mOriginalUnheardVMOnServer)
                        {
                            // The server count only rises here: last 2 then 4 gives 4, last 4 then
                            // 1 keeps 4 while the last count becomes 1.
                            mUnheardVMOnServer  = vmCount;
                        }
                        
                        mOriginalUnheardVMOnServer = vmCount; 
                    }
                };

                RADialer.getInstance().runOnUiThread(r);
                
                
            }
        }
        
        // refresh the CAS status
        CasManager.getInstance().updateStatus(true, false, true, false);
    }
    
    
    // call when a contact changed
    @Override
    public void onChangeContactManager(int size)
    {
        if(RADialer.getInstance() != null)
        {
            Runnable r = new Runnable()
            {
                @Override
                public void run()
                {
                    // When a contactManager is changed we need to recount the Unread conversation
                    refreshCountUnreadIMConversation();
                    
                    // just for dashboard
                    RADialerScreenAbstract screen = RADialer.getInstance().getCurrentPage();
                    
                    if(screen instanceof DashBoardScreen)
                    {
                        ((DashBoardScreen)screen).onContactChanged();
                    }
                }
            };
            
            RADialer.getInstance().runOnUiThread(r);
        }
    }
    
    // refresh the unread conversation count
    public void refreshCountUnreadIMConversation()
    {
        // The database count runs on the calling thread; only the badge drawing is posted to the
        // UI thread.
        mUnreadIMConveration = countUnreadIMConversation();
        updateUIMessagesBadge();
    }
    
    

}
