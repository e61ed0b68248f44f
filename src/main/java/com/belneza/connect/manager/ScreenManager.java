/*
 * Routes the app between fragment screens held in three stacked FrameLayouts (dashboard, main and
 * video) and keeps a back-history queue of at most seven screens. It also drives the overlays
 * (contact card, voicemail player, rating menu), the connection status bar, the report-issue icon
 * and the window status bar colour. openScreen builds a fragment for a screen id. setScreen then
 * picks the layout on the UI thread, pauses or resumes the screens around it and appends to the
 * queue. backToPreviousScreen walks that queue backwards, skipping call screens that no longer
 * apply. setFragmentActivity must run before any method that touches views, because every layout
 * and bar reference is bound there.
 */
package com.belneza.connect.manager;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.belneza.connect.ConnectionObject;
import com.belneza.connect.IMDatabase.IMDatabase;
import com.belneza.connect.IMDatabase.IMSession;
import com.belneza.connect.PresenceUIEngine;
import com.belneza.connect.R;
import com.belneza.connect.RADialer;
import com.belneza.connect.RADialerUIEngine;
import com.belneza.connect.RegisterService;
import com.belneza.connect.VideoManager;
import com.belneza.connect.calendar.EventMeetingObj;
import com.belneza.connect.jni.ax.AxLog;
import com.belneza.connect.jni.configmgr.configMgr;
import com.belneza.connect.search.VMDisplayEntry;
import com.belneza.connect.ui.BottomNavBar;
import com.belneza.connect.ui.CircleImageView;
import com.belneza.connect.ui.FontTextView;
import com.belneza.connect.ui.PeUIBuddy;
import com.belneza.connect.ui.PlayVoicemailLayout;
import com.belneza.connect.ui.VoicemailApartScreen;
import com.belneza.connect.ui.mainscreen.BuddiesAddScreen;
import com.belneza.connect.ui.mainscreen.BuddiesEditScreen;
import com.belneza.connect.ui.mainscreen.CallLogScreen;
import com.belneza.connect.ui.mainscreen.ChatScreen;
import com.belneza.connect.ui.mainscreen.CustomStatusScreen;
import com.belneza.connect.ui.mainscreen.DashBoardScreen;
import com.belneza.connect.ui.mainscreen.EventDetailScreen;
import com.belneza.connect.ui.mainscreen.EventsScreen;
import com.belneza.connect.ui.mainscreen.GroupAddBuddiesScreen;
import com.belneza.connect.ui.mainscreen.GroupDetailScreen;
import com.belneza.connect.ui.mainscreen.GroupsEditScreen;
import com.belneza.connect.ui.mainscreen.GroupsMainScreen;
import com.belneza.connect.ui.mainscreen.InCallScreen;
import com.belneza.connect.ui.mainscreen.KeypadScreen;
import com.belneza.connect.ui.mainscreen.MessagesScreen;
import com.belneza.connect.ui.mainscreen.OverlayDetailContactScreen;
import com.belneza.connect.ui.mainscreen.ParticipantPickerScreen;
import com.belneza.connect.ui.mainscreen.PeopleScreen;
import com.belneza.connect.ui.mainscreen.SearchContactsScreen;
import com.belneza.connect.ui.mainscreen.SelectParticipantScreen;
import com.belneza.connect.ui.mainscreen.TransferScreen;
import com.belneza.connect.ui.mainscreen.VideoScreen;
import com.belneza.connect.ui.menuscreen.DataUsageSettingScreen;
import com.belneza.connect.ui.menuscreen.MainSettingScreen;
import com.belneza.connect.ui.menuscreen.SettingConfigurationScreen;
import com.belneza.connect.ui.menuscreen.SettingConnectionStatusScreen;
import com.belneza.connect.ui.menuscreen.SettingEAScreen;
import com.belneza.connect.ui.menuscreen.SettingEventReminderScreen;
import com.belneza.connect.ui.menuscreen.SettingExpiredPasswordScreen;
import com.belneza.connect.ui.menuscreen.SettingLoggingScreen;
import com.belneza.connect.ui.menuscreen.SettingPrivacyScreen;
import com.belneza.connect.ui.menuscreen.SettingTroubleshootingScreen;
import com.belneza.connect.ui.menuscreen.SettingUpdatePasswordScreen;
import com.belneza.connect.ui.slidingmenu.framework.RADialerScreenAbstract;
import com.belneza.connect.util.CommonUtils;
import com.belneza.connect.util.NewRelicHelpers;

import java.util.ArrayList;
import java.util.List;

public class ScreenManager {
  /**
   * Screen ids are passed to each screen's newInstance and read back through getScreenType(),
   * which openScreen, setScreen and the back logic compare against these constants.
   */
  public static final int DASHBOARD_SCREEN = 0;
  public static final int DASHBOARD_CONTENT_SCREEN = 1;
  public static final int MESSAGES_SCREEN = 2;
  public static final int RECENT_SCREEN = 3;
  public static final int EVENTS_SCREEN = 4;
  public static final int PEOPLE_SCREEN = 5;
  public static final int KEYPAD_SCREEN = 6;
  public static final int TRANSFER_SCREEN = 7;
  public static final int KEYPAD_SLIDING_SCREEN = 8;
  public static final int IN_CALL_SCREEN = 9;
  public static final int VIDEO_CALL_SCREEN = 10;
  public static final int VOICE_MAIL_SCREEN = 11;
  public static final int VOICE_MAIL_STATIC_SCREEN = 12;
  public static final int CHAT_SCREEN = 13;
  public static final int OVERLAY_DETAIL_CONTACT_SCREEN = 14;
  public static final int PARTICIPANT_PICKER_SCREEN = 15;

  /**
   * Used by setScreen as the previous type when no screen was current yet.
   */
  public static final int UNKNOWN_SCREEN = -1;
  public static final int BUDDIES_EDIT_SCREEN = 17;
  public static final int BUDDIES_ADD_SCREEN = 18;
  public static final int BUDDIES_SEARCH_SCREEN = 19;

  public static final int BUDDIES_GROUP_SCREEN = 20;
  public static final int BUDDIES_GROUP_EDIT_SCREEN = 21;
  public static final int BUDDIES_GROUP_ADD_SCREEN = 22;
  public static final int BUDDIES_GROUP_DETAIL_SCREEN = 23;

  public static final int SETTING_MAIN_SCREEN = 24;
  public static final int SETTING_DATA_USAGE_SCREEN = 26;
  public static final int SETTING_VIDEO_SCREEN = 27;
  public static final int SETTING_LOCATION_SCREEN = 28;
  public static final int SETTING_EVENT_REMINDER_SCREEN = 29;
  public static final int SETTING_TROUBLESHOOTING_SCREEN = 30;
  public static final int SETTING_CONFIGURATION_SCREEN = 31;
  public static final int SETTING_LOGGING_SCREEN = 32;
  public static final int SETTING_CONNECTION_STATUS_SCREEN = 33;
  public static final int SETTING_EA_SCREEN = 34;
  public static final int SETTING_UPDATE_PASSWORD_SCREEN = 35;
  public static final int SETTING_EXPIRED_PASSWORD_SCREEN = 36;
  public static final int SETTING_CELLULAR_SCREEN = 38;
  public static final int SETTING_NETWORK_STATUS_SCREEN = 39;

  public static final int EVENTS_DETAIL_SCREEN = 40;
  public static final int SEARCH_CONTACTS_SCREEN = 41;
  public static final int SELECT_PARTICIPANT_SCREEN = 42;
  public static final int SETTING_PRIVACY_SCREEN = 43;
  public static final int CUSTOM_STATUS_SCREEN = 50;

  /**
   * Cap on mInQueueFragment. addScreenToQueue trims from index 1 so the entry at index 0 survives
   * every trim.
   */
  private static final int MAX_IN_QUEUE_SCREEN = 7;

  /**
   * Added to the five-second wait in loadConnectionStatusBar when an alpha animation has to finish
   * first.
   */
  public static final int ANIMATION_DURATION = 500;
  /**
   * Created on the first getInstance call and kept for the life of the process.
   */
  private static ScreenManager mInstance;
  /**
   * Back history, oldest first. openScreen opens the dashboard first whenever the queue is empty,
   * so index 0 is normally the dashboard.
   */
  private ArrayList<RADialerScreenAbstract> mInQueueFragment = new ArrayList<>();
  /**
   * The screen on top, whichever layout holds it (dashboard, video or main); onResume/onPause
   * handling and the bottom bar read it.
   */
  private RADialerScreenAbstract mCurrentScreen;
  /**
   * The last screen placed in the main layout. setScreen pauses it when the dashboard or video
   * layout comes on top, and displayMainScreenLayout resumes it.
   */
  private RADialerScreenAbstract mCurrentMainScreen;
  private FragmentManager mFragmentManager;
  private FrameLayout mForDashboardLayout;
  private FrameLayout mForMainScreenLayout;
  private FrameLayout mForVideoScreenLayout;
  private CircleImageView mCoverDashboardIconView;
  private DashBoardScreen mDashboardScreen;
  private VideoScreen mVideoScreen;
  private FrameLayout mOverlayDetailContactView;
  private View mOverlayPlayVoicemailView;
  private OverlayDetailContactScreen mOverlayDetailContactScreen;
  private PlayVoicemailLayout mPlayVoicemailLayout;
  private BottomNavBar mBottomNavBar;
  private FontTextView mConnectionStatusBar;
  private FontTextView mActiveCallIndicatorBar;
  private FeedbackManager mFeedbackManager;
  private View mOverlayRatingLayout;
  private FragmentActivity mContext;
  private ImageView mImgReportSendIssue;
  /**
   * When true, tapping the report icon opens the VPN dialog instead of the mail report dialog.
   */
  private boolean isShowDialogVPN = false;
  private boolean isShowIconReport = false;
  /**
   * Created on the thread that builds this singleton and used for the 15-second connection
   * rechecks; showIconReportIssue(true) clears every message still pending on it.
   */
  private Handler handler = new Handler();
  /**
   * While true, loadConnectionStatusBar keeps both the status bar and the report icon hidden; the
   * delayed runnable or a result with no status bar clears it.
   */
  private boolean mInFiveSecondWaiting = false;
  /**
   * Set by the 15-second recheck; once set, an establishing or interrupted state also shows the
   * report icon. A successful connection clears it.
   */
  private boolean mIn15SecondWaiting = false;
  /**
   * -1 means no registration timing is pending. The end of a five-second wait stores the start
   * time, and a later successful load records the elapsed time and resets it.
   */
  private long mStartTimeInRegisterDuration = -1;

  public void setmIn15SecondWaiting(boolean _in) {
    this.mIn15SecondWaiting = _in;
  }

  /**
   * Not synchronized; callers are expected to reach it from the thread that uses the views.
   */
  public static ScreenManager getInstance() {
    if (mInstance == null) mInstance = new ScreenManager();
    return mInstance;
  }

  public RADialerScreenAbstract getCurrentFragment() {
    return mCurrentScreen;
  }

  /**
   * Counts the queued back-history screens, not the fragments attached to the FragmentManager.
   */
  public int getCurrentScreenCount() {
    return mInQueueFragment.size();
  }

  /**
   * Binds every view and the FragmentManager from the activity, so nearly all other methods depend
   * on this call. It also wires the click handlers: the status bar opens the connection status
   * settings, the call bar opens the video or in-call screen, and the report icon opens one of two
   * dialogs.
   */
  public void setFragmentActivity(FragmentActivity context) {
    this.mContext = context;
    mForDashboardLayout = (FrameLayout) mContext.findViewById(R.id.for_dashboard_layout);
    mForMainScreenLayout = (FrameLayout) mContext.findViewById(R.id.for_main_layout);
    mForVideoScreenLayout = (FrameLayout) mContext.findViewById(R.id.for_video_layout);
    mCoverDashboardIconView =
        (CircleImageView) mContext.findViewById(R.id.circle_cover_dashboard_icon_view);
    mBottomNavBar = (BottomNavBar) mContext.findViewById(R.id.bottom_nav_bar);
    mConnectionStatusBar = (FontTextView) mContext.findViewById(R.id.connection_status_bar);
    mActiveCallIndicatorBar =
        (FontTextView) mContext.findViewById(R.id.active_call_indicator_bar);

    Resources resources = mContext.getResources();
    // The dashboard cover icon gets a light grey border whose width is the bottom bar's mid-circle
    // dimension.
    int circleStroke = resources.getDimensionPixelSize(R.dimen.bottom_bar_mid_circle_width);
    mCoverDashboardIconView.setBorderColor(resources.getColor(R.color.grey_light));
    mCoverDashboardIconView.setBorderWidth(circleStroke);

    View bottomNavBarBelowLayout = mContext.findViewById(R.id.bottom_nav_bar_below_layout);
    mBottomNavBar.setBottomBarBelowView(bottomNavBarBelowLayout);
    mBottomNavBar.setCoverDashboardIconView(mCoverDashboardIconView);
    mOverlayDetailContactView =
        (FrameLayout) mContext.findViewById(R.id.overlay_detail_contact_layout);
    mOverlayPlayVoicemailView = mContext.findViewById(R.id.overlay_play_voicemail_layout);
    mPlayVoicemailLayout =
        (PlayVoicemailLayout) mContext.findViewById(R.id.play_voicemail_layout);
    mFragmentManager = mContext.getSupportFragmentManager();
    mOverlayRatingLayout = mContext.findViewById(R.id.overlay_rating_layout);
    // FeedbackManager is built from RADialer.getInstance() rather than the activity passed in.
    mFeedbackManager = new FeedbackManager(RADialer.getInstance());
    mImgReportSendIssue = (ImageView) mContext.findViewById(R.id.img_report_send_issue);

    // Tapping outside the player (on the dim overlay) closes it just like the back button.
    mOverlayPlayVoicemailView.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            hideOverlayPlayVoicemailLayout();
          }
        });
    mConnectionStatusBar.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            openScreen(SETTING_CONNECTION_STATUS_SCREEN, null);
          }
        });

    mActiveCallIndicatorBar.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            // The choice is made at tap time, so a call that switched to video opens the video
            // screen.
            if (RegisterService.getService().getVideoManager().getVideoActive())
              openScreen(VIDEO_CALL_SCREEN, null);
            else openScreen(IN_CALL_SCREEN, null);
          }
        });
    mImgReportSendIssue.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View view) {

            ReportMailManager mailManager = RegisterService.getService().getSendMailManager();

            // isShowDialogVPN is kept current by loadConnectionStatusBar from the connection's
            // bUsingVPN flag.
            if (isShowDialogVPN) {
              mailManager.showDialogVPNConnect();
            } else {
              mailManager.showDialogSendMailReport(mContext);
            }
          }
        });
  }

  public void displayBottomNavBar(boolean bActive) {
    if (null != mBottomNavBar) {
      mBottomNavBar.displayBottomNavBar(bActive);
    }
  }

  public void swipeDashboardToKeyPad() {
    if (null != mDashboardScreen) {
      mDashboardScreen.swapToKeypad();
    }
  }

  /**
   * Stores the dismissal in RADialer first, then asks the dashboard to redraw its settings badge.
   */
  public void setHideNewDotOnDashboardSetting() {
    if (RADialer.getInstance() != null) {
      RADialer.getInstance().setHideNewDotOnDashboardSetting();
    }
    if (null != mDashboardScreen) {
      mDashboardScreen.updateDotNewOnSettingMenu();
    }
  }

  public void registerBadgeCountObserver() {
    if (null != mBottomNavBar) {
      mBottomNavBar.registerBadgeCountObserver();
    }
  }

  public void unRegisterBadgeCountObserver() {
    if (null != mBottomNavBar) {
      mBottomNavBar.unRegisterBadgeCountObserver();
    }
  }

  /**
   * Unlike the void wrappers above, these badge getters dereference mBottomNavBar directly, so
   * they need setFragmentActivity to have run.
   */
  public int getRecentBadgeCount() {
    return mBottomNavBar.getRecentBadgeCount();
  }

  /**
   * The same voicemail count goes to the bottom bar and to the dashboard's own copy of the bar,
   * which keeps the two displays equal.
   */
  public void updateVMBadgeClientCountThenRefreshUI(int count) {
    if (null != mBottomNavBar) {
      mBottomNavBar.updateVMBadgeClientCountThenRefreshUI(count);
    }
    if (null != mDashboardScreen) {
      mDashboardScreen.updateInsideBottomBarVmCount(count);
    }
  }

  public int getMessagesBadgeCount() {
    return mBottomNavBar.getMessagesBadgeCount();
  }

  public int getVMBadgeServerCount() {
    return mBottomNavBar.getVMBadgeServerCount();
  }

  public int getVMBadgeClientCount() {
    return mBottomNavBar.getVMBadgeClientCount();
  }

  public int getIMBadgeCount() {
    return mBottomNavBar.getIMBadgeCount();
  }

  /**
   * Postpones the prompt via askMeLater(1) and stores the current build, so the next check sees
   * the build as not updated until the app version changes.
   */
  public void askMeAppRatingLater() {
    mFeedbackManager.askMeLater(1);
    mFeedbackManager.saveBuildToPreferences(mFeedbackManager.getAppVersion());
  }

  public void makePromptNeverShow() {
    mFeedbackManager.makePromptNeverShow();
  }

  /** Check whether to show the rating prompt after an app update or when its time has come */
  public boolean needToShowAppRatingPrompt() {
    boolean neverShowPrompt = mFeedbackManager.isNeverShow();
    String sharedPrefBuild = mFeedbackManager.getBuildNumberFromSharePref();
    String currentAppBuild = mFeedbackManager.getAppVersion();
    long promptShowTime = mFeedbackManager.getTimeNextPromptShow();
    long currentShowTime = System.currentTimeMillis();
    // Any difference between the stored and running version counts as an update, including a
    // downgrade.
    boolean buildIsUpdated = !sharedPrefBuild.equals(currentAppBuild);
    boolean itShowTime = (currentShowTime > promptShowTime);
    boolean appIsFreshInstall = mFeedbackManager.appIsFreshInstall();
    AxLog.d(
        "ScreenManager.needToShowPrompt() - neverShowPrompt = "
            + neverShowPrompt
            + " - buildIsUpdated = "
            + buildIsUpdated
            + " - itShowTime = "
            + itShowTime
            + " - appIsFreshInstall = "
            + appIsFreshInstall);

    if (neverShowPrompt) {
      return false;
    }

    // not show prompt when build is not updated and it is not time to show up
    if (!(buildIsUpdated || itShowTime)) {
      return false;
    }

    // Not show prompt if it is a new install
    if (appIsFreshInstall) {
      mFeedbackManager.saveFirstStartAppToShared(false);
      askMeAppRatingLater();
      return false;
    }
    return true;
  }

  /**
   * Only the dashboard hosts the prompt, so any other current screen makes this a no-op.
   */
  public void hidePrompt() {
    if (null != mCurrentScreen && mCurrentScreen instanceof DashBoardScreen) {
      ((DashBoardScreen) mCurrentScreen).hidePrompt();
    }
  }

  /**
   * The overlay is made visible before the menu is filled so the menu has a shown host.
   */
  public void openOverlayRatingLayout(int menuType) {
    mOverlayRatingLayout.setVisibility(View.VISIBLE);
    mFeedbackManager.showPopupMenu(menuType);
  }

  public void hideOverlayRatingLayout() {
    if (mOverlayRatingLayout.getVisibility() == View.VISIBLE) {
      mOverlayRatingLayout.setVisibility(View.GONE);
    }
  }

  /**
   * The player is loaded with the entry before it becomes visible, so the first frame already
   * shows it.
   */
  public void openOverlayPlayVoicemaillayout(
      VMDisplayEntry vmDisplayEntry, VoicemailApartScreen parent) {
    mPlayVoicemailLayout.onShowLayout(vmDisplayEntry, parent);
    mOverlayPlayVoicemailView.setVisibility(View.VISIBLE);
  }

  /**
   * The visibility check makes repeated calls harmless; onHideLayout runs only once per showing.
   */
  public void hideOverlayPlayVoicemailLayout() {
    if (mOverlayPlayVoicemailView != null
        && mOverlayPlayVoicemailView.getVisibility() == View.VISIBLE) {
      mPlayVoicemailLayout.onHideLayout();
      mOverlayPlayVoicemailView.setVisibility(View.GONE);
    }
  }

  public void pauseOverlayPlayVoicemailLayout() {
    if (mOverlayPlayVoicemailView != null
        && mOverlayPlayVoicemailView.getVisibility() == View.VISIBLE) {
      mPlayVoicemailLayout.onParentPaused();
    }
  }

  /**
   * Reports false whenever the overlay is hidden, whatever the player's own state.
   */
  public boolean isVMOverlayPlaying() {
    if (mOverlayPlayVoicemailView.getVisibility() == View.VISIBLE) {
      return mPlayVoicemailLayout.isPlaying();
    }
    return false;
  }

  public boolean isVMOverlayPaused() {
    if (mOverlayPlayVoicemailView.getVisibility() == View.VISIBLE) {
      return mPlayVoicemailLayout.isPaused();
    }
    return false;
  }

  public boolean isOverlayPlayVoicemailHasVMDeleting() {
    if (mOverlayPlayVoicemailView != null
        && mOverlayPlayVoicemailView.getVisibility() == View.VISIBLE
        && mPlayVoicemailLayout != null) {
      return mPlayVoicemailLayout.isVMDeleting();
    }
    return false;
  }

  /**
   * False until checkAndInitContactCard has created the card fragment, even if the view itself is
   * visible.
   */
  public boolean isOverlayDetailContactVisible() {
    return mOverlayDetailContactScreen != null
        && mOverlayDetailContactView.getVisibility() == View.VISIBLE;
  }

  /**
   * Does nothing until checkAndInitContactCard has created the card. bringToFront puts the card
   * above the dashboard, main and video layouts.
   */
  public void openOverlayDetailContact(
      Bundle entryBundle, AdapterView.OnItemClickListener numberTypeItemListener) {
    if (null != mOverlayDetailContactScreen) {
      mOverlayDetailContactView.bringToFront();
      mOverlayDetailContactView.setVisibility(View.VISIBLE);
      mOverlayDetailContactScreen.setViewPagerVisible();
      mOverlayDetailContactScreen.updateData(entryBundle, numberTypeItemListener);
    }
  }

  /**
   * Posted to the UI thread so it can be called from any thread; visibility is re-checked when the
   * runnable runs, not when it is posted.
   */
  public void hideOverlayDetailContact() {
    RADialer.getInstance()
        .runOnUiThread(
            new Runnable() {

              @Override
              public void run() {
                if (isOverlayDetailContactVisible()) {
                  mOverlayDetailContactScreen.callInsideScreensOnPause();
                  mOverlayDetailContactView.setVisibility(View.GONE);
                }
              }
            });
  }

  public void refreshOverlayDetailContactHeader() {
    if (isOverlayDetailContactVisible()) {
      mOverlayDetailContactScreen.refreshInsideScreenHeader();
    }
  }

  public void runOverlayDetailContactFullScreenAnimation() {
    if (isOverlayDetailContactVisible()) {
      mOverlayDetailContactScreen.runHalfScreenToFullScreenAnimation();
    }
  }

  /**
   * Decides the bar text and icon from the current ConnectionObject. Success hides both and
   * records the registration time. With no network the bar says no connection and the icon is off.
   * An empty connection type or time string gives establishing, otherwise interrupted. Example: a
   * call with (true, true) while establishing starts a wait of 500 + 5000 = 5500 ms during which
   * both stay hidden, then reloads with (false, false).
   */
  public void loadConnectionStatusBar(boolean isInFiveSecondWaiting, boolean isAnimAlphaNeeded) {
    if (null == mContext || mContext.isFinishing()) {
      return;
    }

    RADialerUIEngine uie = RADialerUIEngine.getInstance();
    if (uie == null) {
      return;
    }
    ConnectionObject connectionObject = uie.getCurrentConnectionObject();
    if (connectionObject == null) {
      return;
    }
    // Connection Status Bar should be hidden in these screens
    boolean isNoNeedShowReport =
        (getCurrentFragment() instanceof SettingUpdatePasswordScreen
            || getCurrentFragment() instanceof SettingExpiredPasswordScreen
            || getCurrentFragment() instanceof SettingConnectionStatusScreen);

    int resId = -1;
    boolean showStatusBar = false;
    boolean bSuccessful = connectionObject.bSuccessful;
    // VPN only turns the icon flag on and never off here; the success branch below and the
    // no-network case clear it.
    if (connectionObject.bUsingVPN) {
      isShowIconReport = true;
      isShowDialogVPN = true;
    } else {
      isShowDialogVPN = false;
    }
    if (bSuccessful) {
      resId = -1;
      showStatusBar = false;
    } else {
      if (!CommonUtils.isNetworkConnected()) {
        isShowIconReport = false;
        resId = R.string.connection_status_bar_no_connection;
      } else if (TextUtils.isEmpty(connectionObject.connectionType)
          || TextUtils.isEmpty(connectionObject.time_str)) {
        resId = R.string.connection_status_bar_connection_establishing;
        if (mIn15SecondWaiting) {
          isShowIconReport = true;
        }
      } else {
        if (mIn15SecondWaiting) {
          isShowIconReport = true;
        }
        resId = R.string.connection_status_bar_connection_interrupted;
      }
      showStatusBar = true;
    }

    // Each establishing or interrupted result posts another 15-second recheck, and that recheck
    // calls this method again, so rechecks keep coming while the failure lasts.
    // showIconReportIssue(true) removes the pending ones once the icon is shown.
    if (resId == R.string.connection_status_bar_connection_establishing
        || resId == R.string.connection_status_bar_connection_interrupted) {
      handler.postDelayed(
          new Runnable() {
            @Override
            public void run() {
              mIn15SecondWaiting = true;
              loadConnectionStatusBar(false, false);
            }
          },
          15000);
    }

    if (isInFiveSecondWaiting
        && (resId == R.string.connection_status_bar_connection_establishing
            || resId == R.string.connection_status_bar_connection_interrupted)) {
      mInFiveSecondWaiting = true;
      // A new local Handler shadows the field, so the removeCallbacksAndMessages in
      // showIconReportIssue does not cancel this five-second runnable.
      Handler handler = new Handler();
      handler.postDelayed(
          new Runnable() {
            @Override
            public void run() {
              // If a later load found no status bar and cleared the flag, the runnable does
              // nothing, which avoids a stale reload and a false start time.
              if (mInFiveSecondWaiting) {
                mInFiveSecondWaiting = false;
                loadConnectionStatusBar(false, false);
                mStartTimeInRegisterDuration = System.currentTimeMillis();
              }
            }
          },
          (isAnimAlphaNeeded ? ANIMATION_DURATION : 0) + 5000);
    } else if (!showStatusBar) {
      // A result that hides the bar ends any five-second wait still pending.
      if (mInFiveSecondWaiting) {
        mInFiveSecondWaiting = false;
      }
    }

    // Applied after the delays are scheduled, so hiding here never prevents the later rechecks
    // from running.
    if (mInFiveSecondWaiting || isNoNeedShowReport) {
      showStatusBar = false;
      isShowIconReport = false;
    }

    // Success resets all three flags after the branches above, overriding the VPN flag set earlier
    // in this call.
    if (bSuccessful) {
      mIn15SecondWaiting = false;
      isShowIconReport = false;
      isShowDialogVPN = false;
      sendRegisterDurationToNewRelic();
    }
    showIconReportIssue(isShowIconReport);
    showConnectionStatusBar(showStatusBar, resId);
  }

  /**
   * resId is read only when the bar is shown, so callers hiding it may pass -1.
   */
  public void showConnectionStatusBar(boolean bShowStatusBar, int resId) {
    if (bShowStatusBar) {
      mConnectionStatusBar.setText(resId);
      mConnectionStatusBar.setVisibility(View.VISIBLE);
    } else {
      mConnectionStatusBar.setVisibility(View.GONE);
    }
    // The status bar colour follows this bar's visibility, so it must be refreshed after every
    // change.
    refreshStatusBarColor();
  }

  /**
   * Posted to the UI thread because loadConnectionStatusBar can be reached from the 15-second
   * runnable and other callers.
   */
  private void showIconReportIssue(final boolean isShow) {
    RADialer.getInstance()
        .runOnUiThread(
            new Runnable() {
              @Override
              public void run() {
                if (isShow) {
                  // Showing the icon cancels every pending 15-second recheck on the shared
                  // handler.
                  handler.removeCallbacksAndMessages(null);
                  mImgReportSendIssue.setVisibility(View.VISIBLE);
                } else {
                  mImgReportSendIssue.setVisibility(View.GONE);
                }
              }
            });
  }

  /**
   * Any exception from setVisibility is swallowed; the colour refresh runs either way.
   */
  public void showActiveCallIndicatorBar(boolean bShow) {
    try {
      mActiveCallIndicatorBar.setVisibility(bShow ? View.VISIBLE : View.GONE);
    } catch (Exception e) {
    }
    refreshStatusBarColor();
  }

  /**
   * Only the connection status bar decides the colour: red while it is visible, the navigation
   * colour otherwise. Exceptions here are ignored.
   */
  private void refreshStatusBarColor() {
    try {
      if (mConnectionStatusBar.getVisibility() == View.VISIBLE) {
        mContext.getWindow().setStatusBarColor(mContext.getResources().getColor(R.color.red));
      } else {
        mContext
            .getWindow()
            .setStatusBarColor(mContext.getResources().getColor(R.color.navigation_bar_color));
      }
    } catch (Exception e) {
    }
  }

  /**
   * Example: a start of 10,000 ms and a current time of 12,500 ms records 2,500 ms. The reset to
   * -1 makes each measured interval report only once.
   */
  private void sendRegisterDurationToNewRelic() {
    if (mStartTimeInRegisterDuration == -1) {
      return;
    }
    long differenceInMills = System.currentTimeMillis() - mStartTimeInRegisterDuration;
    NewRelicHelpers.recordRegisterDuration(differenceInMills);
    mStartTimeInRegisterDuration = -1;
  }

  /**
   * Always opens a new instance, even when the same screen type is already on top.
   */
  public RADialerScreenAbstract openScreen(int toScreenId, Object extraData) {
    return openScreen(toScreenId, extraData, false);
  }

  @SuppressWarnings("All")
  public RADialerScreenAbstract openScreen(
      int toScreenId, Object extraData, boolean ignoreIfSameScreen) {
    // The comparison uses the screen type, so for example a different chat session still counts as
    // the same screen.
    if (ignoreIfSameScreen && mCurrentScreen != null) {
      if (mCurrentScreen.getScreenType() == toScreenId) {
        return null;
      }
    }
    RADialerScreenAbstract screen = null;
    Bundle args = null;
    // When called on the UI thread, runOnUiThread runs at once, so this nested call puts the
    // dashboard at queue index 0 before the requested screen is added. Passing true makes the
    // dashboard be rebuilt from scratch.
    if (mInQueueFragment.size() == 0) {
      if (toScreenId != DASHBOARD_SCREEN) {
        openScreen(DASHBOARD_SCREEN, Boolean.valueOf(true));
      }
    }
    switch (toScreenId) {
      case DASHBOARD_SCREEN:
        // For the dashboard, extraData is a Boolean. When it is true the old layout is emptied and
        // a new fragment is built, otherwise the existing instance is reused.
        boolean hasLogin = false;
        if (extraData != null) {
          hasLogin = (Boolean) extraData;
          if (hasLogin) {
            mForDashboardLayout.removeAllViews();
          }
        }
        if (hasLogin || mDashboardScreen == null) {
          mDashboardScreen = DashBoardScreen.newInstance(DASHBOARD_SCREEN);
        }
        screen = mDashboardScreen;
        break;
      // Falls through, so the voicemail filter is set and a Messages screen of type
      // MESSAGES_SCREEN is created; the queue never holds VOICE_MAIL_SCREEN.
      case VOICE_MAIL_SCREEN:
        // Voicemail is the voicemail tab of the messages screen.
        RADialerUIEngine.getInstance().setCurrentMessagesFilterType(MessagesScreen.FILTER_TYPE_VOICEMAIL);
      case MESSAGES_SCREEN:
        screen = MessagesScreen.newInstance(MESSAGES_SCREEN);
        break;
      case RECENT_SCREEN:
        screen = CallLogScreen.newInstance(RECENT_SCREEN);
        break;
      case EVENTS_SCREEN:
        screen = EventsScreen.newInstance(EVENTS_SCREEN);
        break;
      case PEOPLE_SCREEN:
        screen = PeopleScreen.newInstance(PEOPLE_SCREEN);
        break;
      case KEYPAD_SCREEN:
        screen = KeypadScreen.newInstance(KEYPAD_SCREEN);
        break;
      case TRANSFER_SCREEN:
        screen = TransferScreen.newInstance(TRANSFER_SCREEN);
        break;
      case IN_CALL_SCREEN:
        screen = InCallScreen.newInstance(IN_CALL_SCREEN);
        break;
      case VIDEO_CALL_SCREEN:
        // The in-call screen's animation flags are cleared before the video screen covers it.
        if (mCurrentMainScreen instanceof InCallScreen) {
          InCallScreen inCallScreen = (InCallScreen) mCurrentMainScreen;
          inCallScreen.setIsCallInfoAnimationInProgress(false);
          inCallScreen.setIsOptionButtonsAnimationInProgress(false);
        }
        screen = VideoScreen.newInstance(VIDEO_CALL_SCREEN);
        break;
      // A Bundle carrying im_participants is handed to the IM check and nothing is opened here;
      // that check opens the chat or picker itself, so null is returned.
      case CHAT_SCREEN:
        if (extraData instanceof Bundle) {
          Bundle b = (Bundle) extraData;
          String participantList = b.getString("im_participants");
          if (!TextUtils.isEmpty(participantList)) {
            checkForIMFromParticipantsAndMessgeContent(participantList, b.getString("im_text"));
            return null;
          } else {
            screen = ChatScreen.newInstance(CHAT_SCREEN);
          }
        }
        break;

      case BUDDIES_EDIT_SCREEN:
        screen = BuddiesEditScreen.newInstance(BUDDIES_EDIT_SCREEN);
        break;
      case BUDDIES_ADD_SCREEN:
        screen = BuddiesAddScreen.newInstance(BUDDIES_ADD_SCREEN);
        break;
      case BUDDIES_GROUP_SCREEN:
        screen = GroupsMainScreen.newInstance(BUDDIES_GROUP_SCREEN);
        break;
      case BUDDIES_GROUP_EDIT_SCREEN:
        screen = GroupsEditScreen.newInstance(BUDDIES_GROUP_EDIT_SCREEN);
        break;
      // extraData must be an Integer group id for this case and the next; the casts enforce it.
      case BUDDIES_GROUP_ADD_SCREEN:
        screen =
            GroupAddBuddiesScreen.newInstance(BUDDIES_GROUP_ADD_SCREEN, (Integer) extraData);
        break;
      case BUDDIES_GROUP_DETAIL_SCREEN:
        screen =
            GroupDetailScreen.newInstance(BUDDIES_GROUP_DETAIL_SCREEN, (Integer) extraData);
        break;

      case SETTING_MAIN_SCREEN:
        screen = MainSettingScreen.newInstance(SETTING_MAIN_SCREEN);
        break;
      // Falls through, so the video setting opens the data usage screen with type
      // SETTING_DATA_USAGE_SCREEN.
      case SETTING_VIDEO_SCREEN:
        // The video over Wi-Fi and cell data switches go with the voice ones on data usage.
      case SETTING_DATA_USAGE_SCREEN:
        screen = DataUsageSettingScreen.newInstance(SETTING_DATA_USAGE_SCREEN);
        break;
      case SETTING_EVENT_REMINDER_SCREEN:
        screen = SettingEventReminderScreen.newInstance(SETTING_EVENT_REMINDER_SCREEN);
        break;
      case SETTING_TROUBLESHOOTING_SCREEN:
        screen = SettingTroubleshootingScreen.newInstance(SETTING_TROUBLESHOOTING_SCREEN);
        break;
      case SETTING_CONFIGURATION_SCREEN:
        screen = SettingConfigurationScreen.newInstance(SETTING_CONFIGURATION_SCREEN);
        break;
      case SETTING_LOGGING_SCREEN:
        screen = SettingLoggingScreen.newInstance(SETTING_LOGGING_SCREEN);
        break;
      case SETTING_CONNECTION_STATUS_SCREEN:
        screen = SettingConnectionStatusScreen.newInstance(SETTING_CONNECTION_STATUS_SCREEN);
        break;
      case SETTING_EA_SCREEN:
        screen = SettingEAScreen.newInstance(SETTING_EA_SCREEN);
        break;
      case SETTING_UPDATE_PASSWORD_SCREEN:
        screen = SettingUpdatePasswordScreen.newInstance(SETTING_UPDATE_PASSWORD_SCREEN);
        break;
      case SETTING_EXPIRED_PASSWORD_SCREEN:
        screen = SettingExpiredPasswordScreen.newInstance(SETTING_EXPIRED_PASSWORD_SCREEN);
        break;
      case EVENTS_DETAIL_SCREEN:
        // extraData must be an EventMeetingObj or null for this cast to succeed.
        screen = EventDetailScreen.newInstance(EVENTS_DETAIL_SCREEN, (EventMeetingObj)extraData);
        break;

      case SEARCH_CONTACTS_SCREEN:
        screen = SearchContactsScreen.newInstance(SEARCH_CONTACTS_SCREEN);
        break;
      case SELECT_PARTICIPANT_SCREEN:
        screen = SelectParticipantScreen.newInstance(SELECT_PARTICIPANT_SCREEN);
        break;
      case PARTICIPANT_PICKER_SCREEN:
        screen = ParticipantPickerScreen.newInstance(PARTICIPANT_PICKER_SCREEN);
        break;
      case SETTING_PRIVACY_SCREEN:
        screen = SettingPrivacyScreen.newInstance(SETTING_PRIVACY_SCREEN);
        break;
      case CUSTOM_STATUS_SCREEN:
        screen = CustomStatusScreen.newInstance(CUSTOM_STATUS_SCREEN);
        break;
    }

    // A Bundle passed in is merged into the Bundle returned by the new fragment's getArguments();
    // other extraData types were consumed by the cases above.
    if (extraData != null) {
      if (extraData instanceof Bundle) {
        args = (Bundle) extraData;
        screen.getArguments().putAll(args);
      }
    }

    // isAdding true makes setScreen append the screen to the back queue.
    setScreen(screen, true);
    return screen;
  }

  public boolean isScreenActive(Fragment screen) {
    return (mCurrentScreen != null && mCurrentScreen.equals(screen));
  }

  /**
   * commitAllowingStateLoss lets the swap go through even after the activity has saved its state.
   * executePendingTransactions is posted to the UI thread so the swap is applied right away rather
   * than on the next frame.
   */
  private void doReplaceScreen(int frameLayoutId, RADialerScreenAbstract screen) {
    if (mContext == null || mContext.isFinishing()) {
      return;
    }
    mFragmentManager.beginTransaction().replace(frameLayoutId, screen).commitAllowingStateLoss();
    RADialer.getInstance()
        .runOnUiThread(
            new Runnable() {
              @Override
              public void run() {
                mFragmentManager.executePendingTransactions();
              }
            });
  }

  /**
   * The one-element array lets the runnable replace the screen with the already shown video screen
   * and have that instance queued. All work runs on the UI thread because it touches views and
   * fragments.
   */
  private void setScreen(final RADialerScreenAbstract screen, final boolean isAdding) {
    final RADialerScreenAbstract[] finalScreen = new RADialerScreenAbstract[] {screen};
    RADialer.getInstance()
        .runOnUiThread(
            new Runnable() {
              @Override
              public void run() {
                if (finalScreen[0] == null) return;

                final int screenType = finalScreen[0].getScreenType();

                // hide all popup screens when open new main screen
                if (RADialer.getInstance() != null) {
                  hideOverlayDetailContact();
                  hideOverlayPlayVoicemailLayout();
                }
                // Navigation is recorded from the last main-layout screen, not from the dashboard
                // or video screen.
                if (mCurrentMainScreen != null && finalScreen[0] != null) {
                  NewRelicHelpers.recordNavigateToScreen(
                      mCurrentMainScreen.getScreenType(), finalScreen[0].getScreenType());
                }
                // Taken before mCurrentScreen is overwritten. It is used below to pause the
                // dashboard's inner screens when leaving the dashboard, and stays UNKNOWN_SCREEN when there
                // was no current screen.
                int previousScreenType = UNKNOWN_SCREEN;
                if (mCurrentScreen != null) {
                  previousScreenType = mCurrentScreen.getScreenType();
                }
                mCurrentScreen = finalScreen[0]; // for onResume/onPause
                if (screenType == DASHBOARD_SCREEN) {
                  mForDashboardLayout.setVisibility(View.VISIBLE);
                  checkVideoScreenActionWhenPaused();
                  // If dashboard screen on top, bring it to front
                  RADialer.getInstance()
                      .runOnUiThread(
                          new Runnable() {

                            @Override
                            public void run() {
                              mForDashboardLayout.bringToFront();
                            }
                          });
                  // No child means the dashboard fragment is not attached yet (first launch, or
                  // after a login rebuild cleared the layout), so it is attached now.
                  if (mForDashboardLayout.getChildCount() == 0) {
                    if (null != mCurrentMainScreen) {
                      mCurrentMainScreen.onPause();
                    }
                    doReplaceScreen(R.id.for_dashboard_layout, finalScreen[0]);
                  } else {
                    mDashboardScreen.checkCurrentPageNotEmptyPage();
                    // When adding, the main screen's pause and the dashboard's inner resume wait
                    // for the slide-in animation to end. When going back they happen at once.
                    if (isAdding) {
                      Animation onGoingAnimation =
                          AnimationUtils.loadAnimation(mContext, R.anim.bottom__to_top_in_enter);
                      onGoingAnimation.setAnimationListener(
                          new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {}

                            @Override
                            public void onAnimationEnd(Animation animation) {
                              if (null != mCurrentMainScreen) {
                                mCurrentMainScreen.onPause();
                              }
                              mDashboardScreen.callInsideScreensOnResume();
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {}
                          });
                      mForDashboardLayout.startAnimation(onGoingAnimation);
                    } else {
                      if (null != mCurrentMainScreen) {
                        mCurrentMainScreen.onPause();
                      }
                      mDashboardScreen.callInsideScreensOnResume();
                    }
                  }
                } else if (screenType == VIDEO_CALL_SCREEN) {
                  // The main screen is paused because the video layout now covers it.
                  if (mCurrentMainScreen != null) {
                    mCurrentMainScreen.onPause();
                  }
                  mForVideoScreenLayout.setVisibility(View.VISIBLE);
                  // Bring the video layout to front
                  mForVideoScreenLayout.bringToFront();
                  // An empty video layout means no video fragment exists yet. Otherwise, while
                  // video is active, the existing VideoScreen is resumed and becomes both the
                  // current and the queued screen, and the new instance is discarded.
                  if (mForVideoScreenLayout.getChildCount() == 0) {
                    mVideoScreen = (VideoScreen) finalScreen[0];
                    doReplaceScreen(R.id.for_video_layout, finalScreen[0]);
                  } else {
                    VideoManager videoManager = RegisterService.getService().getVideoManager();
                    if (videoManager.getVideoActive()
                        && mVideoScreen != null) {
                      finalScreen[0] = mVideoScreen;
                      mCurrentScreen = mVideoScreen;
                      mVideoScreen.onVideoActiveResume();
                    }
                  }
                } else {
                  // Leaving a chat screen re-shows the video and dashboard layouts after 100 ms,
                  // undoing the hide done when the chat opened.
                  if (mCurrentMainScreen != null
                      && mCurrentMainScreen.getScreenType() == ScreenManager.CHAT_SCREEN) {
                    new Handler()
                        .postDelayed(
                            new Runnable() {
                              @Override
                              public void run() {
                                mForVideoScreenLayout.setVisibility(View.VISIBLE);
                                mForDashboardLayout.setVisibility(View.VISIBLE);
                              }
                            },
                            100);
                  }
                  // Any other main screen hides the video layout and pauses an active video before
                  // taking the main layout.
                  checkVideoScreenActionWhenPaused();
                  mCurrentMainScreen = finalScreen[0];
                  // Opening a chat hides the dashboard layout after 100 ms. In a chat-to-chat move
                  // this runnable is posted after the re-show above, so the dashboard ends hidden.
                  if (screenType == ScreenManager.CHAT_SCREEN && mCurrentMainScreen != null) {
                    new Handler()
                        .postDelayed(
                            new Runnable() {
                              @Override
                              public void run() {
                                mForDashboardLayout.setVisibility(View.GONE);
                              }
                            },
                            100);
                  }
                  RADialer.getInstance()
                      .runOnUiThread(
                          new Runnable() {

                            @Override
                            public void run() {
                              mForMainScreenLayout.bringToFront();
                            }
                          });
                  // Only the main settings screen slides in, and only on forward navigation.
                  if (screenType == SETTING_MAIN_SCREEN && isAdding) {
                    Animation onGoingAnimation =
                        AnimationUtils.loadAnimation(mContext, R.anim.bottom__to_top_in_enter);
                    mForMainScreenLayout.startAnimation(onGoingAnimation);
                  }
                  doReplaceScreen(R.id.for_main_layout, finalScreen[0]);
                }

                // The dashboard's inner pages are paused only when the dashboard was on top and
                // something else now is.
                if (previousScreenType == DASHBOARD_SCREEN
                    && screenType != DASHBOARD_SCREEN
                    && mDashboardScreen != null) {
                  mDashboardScreen.callInsideScreensOnPause();
                }
                // Back navigation passes false, so revisited screens are not queued again.
                if (isAdding) {
                  addScreenToQueue(finalScreen[0]);
                }

                // Runs last so the bottom bar and keyboard mode follow the final mCurrentScreen,
                // which the video branch may have changed.
                refreshBottomBarIcons();
              }
            });
  }

  /**
   * Removing the views empties the video layout, so the next VIDEO_CALL_SCREEN builds and attaches
   * a fresh fragment. The video call id is reset to -1.
   */
  public void dismisVideoScreen() {
    mForVideoScreenLayout.setVisibility(View.INVISIBLE);
    if (mVideoScreen != null) {
      mVideoScreen.onPause();
      RegisterService.getService().getVideoManager().setVideoCallId(-1);
      mVideoScreen.setScreenNoLongerUse();
    }
    mForVideoScreenLayout.removeAllViews();
    mVideoScreen = null;
  }

  /**
   * Always hides the video layout; the video screen is paused only when a fragment is attached and
   * video is active.
   */
  private void checkVideoScreenActionWhenPaused() {
    mForVideoScreenLayout.setVisibility(View.INVISIBLE);
    if (mForVideoScreenLayout.getChildCount() > 0
        && RegisterService.getService().getVideoManager().getVideoActive()) {
      if (mVideoScreen != null) {
        mVideoScreen.onVideoActivePause();
      }
    }
  }

  /**
   * The contact card is dropped, so checkAndInitContactCard will build a new one for the next
   * activity.
   */
  @SuppressWarnings("All")
  public void onMainActivityDestroy() {
    clearOverlayDetailContactScreen();
    hideOverlayPlayVoicemailLayout();
    removeAllScreenInQueue();
  }

  /**
   * Example: with 7 queued, index 1 is removed (leaving 6) and the new screen is added, giving 7
   * again; index 0 stays the oldest.
   */
  private void addScreenToQueue(RADialerScreenAbstract fragment) {
    if (mInQueueFragment.size()
        >= MAX_IN_QUEUE_SCREEN) { // Keep at most 7 screens in the queue, always keeping the first one
      do {
        mInQueueFragment.remove(1);
      } while (mInQueueFragment.size() >= MAX_IN_QUEUE_SCREEN);
      System.gc();
    }
    mInQueueFragment.add(fragment);
  }

  private void removeAllScreenInQueue() {
    mInQueueFragment.clear();
    System.gc();
  }

  /**
   * True only while RADialer exists and is neither finishing nor destroyed.
   */
  private boolean isMainActivityStillValid() {
    return RADialer.getInstance() != null
        && !RADialer.getInstance().isDestroyed()
        && !RADialer.getInstance().isFinishing();
  }

  /**
   * Builds the contact card fragment once and attaches it synchronously.
   * executePendingTransactions must be called on the main thread.
   */
  public void checkAndInitContactCard() {
    if (isMainActivityStillValid() && mOverlayDetailContactScreen == null) {
      FragmentTransaction transaction = mFragmentManager.beginTransaction();
      mOverlayDetailContactScreen = OverlayDetailContactScreen.newInstance(OVERLAY_DETAIL_CONTACT_SCREEN);
      transaction.replace(R.id.overlay_detail_contact_layout, mOverlayDetailContactScreen);
      transaction.commitAllowingStateLoss();
      mFragmentManager.executePendingTransactions();
    }
  }

  /**
   * Nulling the screen makes isOverlayDetailContactVisible false and lets checkAndInitContactCard
   * create a new card.
   */
  public void clearOverlayDetailContactScreen() {
    if (mOverlayDetailContactView != null) {
      mOverlayDetailContactView.removeAllViews();
      hideOverlayDetailContact();
      mOverlayDetailContactScreen = null;
    }
  }

  /**
   * Acts only when something sits below the top of the queue. It brings the main layout forward,
   * pauses the dashboard if it was current, and makes the last main screen current and resumed.
   */
  public void displayMainScreenLayout() {
    if (mInQueueFragment.size() > 1) {
      RADialer.getInstance()
          .runOnUiThread(
              new Runnable() {

                @Override
                public void run() {
                  mForMainScreenLayout.bringToFront();
                }
              });
      if (mCurrentScreen != null && mCurrentScreen instanceof DashBoardScreen) {
        mDashboardScreen.onPause();
      }
      if (mCurrentMainScreen != null) {
        mCurrentScreen = mCurrentMainScreen;
        mCurrentMainScreen.onResume();
      }
      checkVideoScreenActionWhenPaused();
    }
  }

  /**
   * The keyboard mode follows the same screen type that the bottom bar uses.
   */
  public void refreshBottomBarIcons() {
    if (null != mCurrentScreen) {
      final int screenType = mCurrentScreen.getScreenType();
      mBottomNavBar.refreshByScreenType(screenType);
      RADialer.getInstance()
          .runOnUiThread(
              new Runnable() {

                @Override
                public void run() {
                  setSoftInputMode(screenType);
                }
              });
    }
  }

  /**
   * The bottom bar is refreshed only when a screen is current; the dashboard copy is refreshed
   * independently.
   */
  public void refreshRecentBadgeCount() {
    if (null != mCurrentScreen) {
      mBottomNavBar.refreshRecentBadgeCount();
    }
    if (null != mDashboardScreen) {
      mDashboardScreen.refreshRecentBadgeCount();
    }
  }

  /**
   * Chat resizes the window for the keyboard so the input stays visible; every other screen leaves
   * the layout unchanged.
   */
  private void setSoftInputMode(final int screenType) {
    RADialer.getInstance()
        .runOnUiThread(
            new Runnable() {
              @Override
              public void run() {
                if (screenType != CHAT_SCREEN) {
                  mContext.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
                } else {
                  mContext.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                }
              }
            });
  }

  /**
   * The participant list is comma separated. With message text, each URI is mapped to a known
   * buddy, or to a new buddy carrying only the URI, and a session is started and opened. Without
   * text, a single URI with an existing one-to-one session reopens it. Example: "a,b" with empty
   * text goes to the participant picker.
   */
  private void checkForIMFromParticipantsAndMessgeContent(String participantList, String imText) {
    if (!RADialerUIEngine.isPresenceUiNeeded()) {
      AxLog.e(
          "ParticipantPickerScreen.initImConversation(): Attempted IM conversation when presence is not enabled. Should never happen!\n");
      return;
    }

    String uriAddressesArray[] = participantList.split(",");

    if (!TextUtils.isEmpty(imText)) {
      List<PeUIBuddy> imBuddyList = new ArrayList<PeUIBuddy>();
      for (String uri : uriAddressesArray) {
        PeUIBuddy imBuddy = PresenceUIEngine.getInstance().getPeUIBuddyByUri(uri);
        if (imBuddy == null) {
          imBuddy = new PeUIBuddy();
          imBuddy.setUri(uri);
        }
        imBuddyList.add(imBuddy);
      }
      // Start the conversation
      long sessionDbId = PresenceUIEngine.getInstance().startIMSession(imText, imBuddyList);
      // This should show the new conversation on the messages screen.
      openChatScreenBySessionDBID(sessionDbId);
    } else {
      // Text is empty - go to chat screen
      if (uriAddressesArray.length == 1) {
        IMDatabase imDB = IMDatabase.getInstance();
        IMSession existingIMSession = imDB.getOneToOneSessionByParticipantUri(uriAddressesArray[0]);
        // The database is closed before the session is used; only its database id is read
        // afterwards.
        imDB.closeDatabase();
        if (existingIMSession != null) {
          openChatScreenBySessionDBID(existingIMSession.getDatabaseID());
          return;
        }
      }
      // The picker gets the raw list and text under its own cl_ keys.
      Bundle b = new Bundle();
      b.putString("cl_part_list", participantList);
      b.putString("cl_im_text", imText);
      openScreen(PARTICIPANT_PICKER_SCREEN, b);
    }
  }

  /**
   * Returns true when the back press closed the contact card, so the caller should not also
   * navigate.
   */
  public boolean hideOverlayDetailScreenByHardBackButton() {
    if (mOverlayDetailContactView.getVisibility() == View.VISIBLE) {
      hideOverlayDetailContact();
      return true;
    }
    return false;
  }

  /**
   * Same contract for the voicemail player overlay.
   */
  public boolean hideOverlayPlayVMlayoutByHardBackButton() {
    if (mOverlayPlayVoicemailView.getVisibility() == View.VISIBLE) {
      hideOverlayPlayVoicemailLayout();
      return true;
    }
    return false;
  }

  /**
   * Drops a trailing chat and the messages screen right under it before opening Messages, so the
   * queue does not end with two message screens. Example: [Dashboard, Messages, Chat] becomes
   * [Dashboard], then [Dashboard, Messages].
   */
  public void backFromChatScreenToIMList() {
    if (configMgr.isSupportPresenceIM()) {
      int size = mInQueueFragment.size();
      if (size > 1) {
        RADialerScreenAbstract screen = mInQueueFragment.get(size - 1);
        if (screen instanceof ChatScreen) {
          mInQueueFragment.remove(size - 1);
          size = mInQueueFragment.size();
          // After removing the chat, size is at least 1, so this read stays in range.
          screen = mInQueueFragment.get(size - 1);
          if (screen instanceof MessagesScreen) {
            mInQueueFragment.remove(size - 1);
          }
        }
      }
      RADialerUIEngine.getInstance().setCurrentMessagesFilterType(MessagesScreen.FILTER_TYPE_IM);
      openScreen(MESSAGES_SCREEN, null);
    }
  }

  /**
   * Goes back repeatedly and stops as soon as the top of the queue is not of screenType, or when
   * only one entry is left. The result is true in every exit.
   */
  @SuppressWarnings("All")
  public boolean preventScreenWhileBackToPreviousScreen(int screenType) {
    int lastIndex = 0;
    do {
      backToPreviousScreen(false);
      lastIndex = mInQueueFragment.size() - 1;
      if ((mInQueueFragment.get(lastIndex)).getScreenType() != screenType) {
        return true;
      }
    } while (lastIndex > 0);
    return true;
  }

  @SuppressWarnings("All")
  public boolean backToPreviousScreen() {
    return backToPreviousScreen(false);
  }

  /**
   * Returns false when the caller should quit, which happens with an empty queue, with a single
   * entry, or when no suitable earlier screen is found. onlyChangeMainLayout true only swaps the
   * main layout and never touches the dashboard or video layouts.
   */
  public boolean backToPreviousScreen(boolean onlyChangeMainLayout) {
    int inQueueScreenSize = mInQueueFragment.size();
    RADialerScreenAbstract prevScreen;
    if (inQueueScreenSize == 0) return false;
    else if (inQueueScreenSize == 1) {
      // With only the root left the main layout is emptied, while the queued entry stays.
      RADialer.getInstance().runOnUiThread(
          new Runnable() {
            public void run() {
              mForMainScreenLayout.removeAllViews(); // empty this screen
            }
          });
      return false; // Quit
    } else {
      // go back with normal mode!
      if (!onlyChangeMainLayout) {
        // The dashboard and video screens cover the main layout, so going back from them just pops
        // them. The previous video or dashboard is re-shown with setScreen, or else the main
        // layout is revealed.
        if (mCurrentScreen != null) {
          prevScreen = mInQueueFragment.get(inQueueScreenSize - 2);
          if (mCurrentScreen instanceof DashBoardScreen) {
            mInQueueFragment.remove(inQueueScreenSize - 1);
            if (prevScreen instanceof VideoScreen) {
              setScreen(prevScreen, false);
            } else {
              displayMainScreenLayout();
            }
            return true;
          } else if (mCurrentScreen instanceof VideoScreen) {
            mInQueueFragment.remove(inQueueScreenSize - 1);
            if (prevScreen instanceof DashBoardScreen) {
              setScreen(prevScreen, false);
            } else {
              displayMainScreenLayout();
            }
            return true;
          }
        }
      }

      RADialerScreenAbstract removedScreen;
      // Pops from the top; index 0 is never popped by this outer remove. A skipped candidate is
      // dropped on the next pass, because i is decremented and remove(i) then takes that
      // candidate.
      for (int i = inQueueScreenSize - 1; i > 0; i--) {
        removedScreen = mInQueueFragment.remove(i);
        // Popping a screen whose isExtendScreen() is false also pops the extend screens directly
        // under it, lowering i for each. The first non-extend screen found becomes the candidate.
        if (!removedScreen.isExtendScreen()) {
          prevScreen = null;
          for (int j = i - 1; j >= 0; j--) {
            prevScreen = mInQueueFragment.get(j);
            if (prevScreen.isExtendScreen()) {
              mInQueueFragment.remove(j);
              i--;
            } else break;
          }
        } else {
          prevScreen = mInQueueFragment.get(i - 1);
        }
        // Call screens are returned to only while they still apply: video needs a live call with
        // video active, and an in-call screen is skipped when the removed screen is also in-call
        // or the midcall screen is done.
        if (prevScreen instanceof VideoScreen) {
          if (removedScreen instanceof VideoScreen) {
            continue;
          }
          VideoManager videoManager = RegisterService.getService().getVideoManager();
          int videoCallId = videoManager.getVideoCallId();
          if (RADialerUIEngine.getInstance().getUIState().getCallByCallId(videoCallId) == null
              || !videoManager.getVideoActive()) {
            continue;
          }
        } else if (prevScreen instanceof InCallScreen) {
          if (removedScreen instanceof InCallScreen) {
            continue;
          }
        } else if (prevScreen instanceof TransferScreen) {
          if (!RADialerUIEngine.getInstance().getUIState().isTransferringCall()) {
            continue;
          }
        }

        if (RADialerUIEngine.getInstance().isMidcallScreenDone()
            && prevScreen instanceof InCallScreen) {
          continue;
        }
        // The dashboard is not a main-layout screen, so it is skipped. The candidate stays in the
        // queue and becomes mCurrentMainScreen without being made current.
        if (onlyChangeMainLayout) {
          if (prevScreen instanceof DashBoardScreen) {
            continue;
          }
          mCurrentMainScreen = prevScreen;
          mFragmentManager
              .beginTransaction()
              .replace(R.id.for_main_layout, prevScreen)
              .commitAllowingStateLoss();
          RADialer.getInstance()
              .runOnUiThread(
                  new Runnable() {

                    @Override
                    public void run() {
                      mFragmentManager.executePendingTransactions();
                    }
                  });
          return true;
        } else {
          // Shows the candidate without queueing it again. If it is the dashboard, the recursive
          // call fills the main layout behind it, then the dashboard is re-added on top and made
          // current. Example: [Dashboard, People, Dashboard, Chat] going back leaves People behind
          // and Dashboard on top.
          setScreen(prevScreen, false);
          if (prevScreen instanceof DashBoardScreen) {
            backToPreviousScreen(true);
            inQueueScreenSize = mInQueueFragment.size();
            if (inQueueScreenSize > 0) {
              RADialerScreenAbstract lastScreen = mInQueueFragment.get(inQueueScreenSize - 1);
              if (!(lastScreen instanceof DashBoardScreen)) {
                mCurrentScreen = prevScreen;
                mInQueueFragment.add(prevScreen);
              }
            }
          }
          return true;
        }
      }

      return false; // Quit
    }
  }

  /**
   * Starts from the second-to-last entry so the chat now on top is kept. Walking downwards keeps
   * the lower indices valid after each removal.
   */
  public void removeChatScreenHavingSameDBID(long imSessionDbId) {
    int size = mInQueueFragment.size();
    if (size > 1) {
      RADialerScreenAbstract screen;
      for (int i = size - 2; i >= 0; i--) {
        screen = mInQueueFragment.get(i);
        if (screen instanceof ChatScreen) {
          ChatScreen chatScreen = (ChatScreen) screen;
          if (imSessionDbId == chatScreen.getImSessionDbId()) {
            mInQueueFragment.remove(i);
          }
        }
      }
    }
  }

  /**
   * Inside RADialer the chat opens directly. Otherwise the bundle is stored with force_show_screen
   * and RADialer is started from the service. FLAG_ACTIVITY_NEW_TASK is required when starting an
   * activity from a non-activity context.
   */
  public void openChatScreenBySessionDBID(long imDbId) {
    Bundle b = new Bundle();
    b.putLong("session_db_id", imDbId);
    if (RADialerUIEngine.getInstance().getCurrentActivity() instanceof RADialer) {
      openScreen(CHAT_SCREEN, b);
    } else {
      b.putInt("force_show_screen", CHAT_SCREEN);
      RADialerUIEngine.getInstance().setForceOpenScreenBundle(b);
      Intent i = new Intent(RegisterService.getService(), RADialer.class);
      i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      RegisterService.getService().startActivity(i);
    }
  }

  public void openChatScreenByEnterprise(int enterpriseDbId, String address) {
    // Messaging one's own address is refused with a toast and nothing is opened.
    if (PresenceUIEngine.isSelfPresenceTheSameWith(address)) {
      Toast.makeText(mContext, R.string.not_self_im, Toast.LENGTH_SHORT).show();
      return;
    }
    Bundle b = new Bundle();
    b.putInt("enterprise_dbid", enterpriseDbId);
    b.putString("to_im_address", address);
    openScreen(CHAT_SCREEN, b);
  }

  public void openChatScreenByLocalContact(int localContactId, String address) {
    if (PresenceUIEngine.isSelfPresenceTheSameWith(address)) {
      Toast.makeText(mContext, R.string.not_self_im, Toast.LENGTH_SHORT).show();
      return;
    }
    Bundle b = new Bundle();
    // The int id is stored with putLong, so the chat screen has to read it back with getLong.
    b.putLong("local_contact_id", localContactId);
    b.putString("to_im_address", address);
    openScreen(CHAT_SCREEN, b);
  }

  public void openChatScreenByBuddyID(int buddyId, String address) {
    if (PresenceUIEngine.isSelfPresenceTheSameWith(address)) {
      Toast.makeText(mContext, R.string.not_self_im, Toast.LENGTH_SHORT).show();
      return;
    }
    Bundle b = new Bundle();
    b.putInt("buddy_id", buddyId);
    openScreen(CHAT_SCREEN, b);
  }

  /**
   * Unlike the other chat openers there is no self-address check here, since only a group id is
   * passed.
   */
  public void openChatScreenByGroupID(int groupId) {
    Bundle b = new Bundle();
    b.putInt("group_id", groupId);
    openScreen(CHAT_SCREEN, b);
  }

  public void openSmsConversationByPhoneNumberAndDisplayName(
      String displayName, String phoneNumber) {}

  /**
   * The meeting is passed as extraData and must be an EventMeetingObj, which openScreen casts it
   * to.
   */
  public void openCalendarDetailScreen(Object meeting) {
    openScreen(EVENTS_DETAIL_SCREEN, meeting);
  }
}
