/*
 * Shows a centred feedback popup in one of three modes and keeps the prompt-scheduling state in a
 * private preferences file. showPopupMenu builds a fresh view tree, binds its child views and
 * click handlers, and then initContent picks a mode: a comment form, a thank-you screen, or a
 * screen with dismiss and store buttons. Each mode first hides every switchable section and then
 * shows only its own. Pressing send switches the same popup to the thank-you mode and hands a log
 * request to a request task. The remaining methods read and write the never-show flag, the next
 * prompt time, a stored build number and a fresh-install flag.
 */
package com.belneza.connect.manager;

import android.content.SharedPreferences;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.belneza.connect.LogfileRequest;
import com.belneza.connect.R;
import com.belneza.connect.RADialer;
import com.belneza.connect.RAMPRequestTask;
import com.belneza.connect.dialog.DialogManager;
import com.belneza.connect.jni.ax.AxDevice;
import com.belneza.connect.jni.ax.AxLog;
import com.belneza.connect.ui.FontEditText;
import com.belneza.connect.ui.FontTextView;
import com.belneza.connect.util.NewRelicHelpers;

import java.util.Calendar;
import java.util.TimeZone;

public class FeedbackManager extends PopupWindow implements View.OnClickListener
{
    /**
     * Preference keys: a boolean that turns the prompt off for good, and the next prompt time in
     * epoch milliseconds as written by askMeLater.
     */
    public static final String NERVER_SHOW_PROMPT     = "NeverShowPromptAgain";
    public static final String TIME_TO_SHOW_PROMPT    = "TimeToShowPrompt";
    /**
     * Mode codes for showPopupMenu and initContent. Any other value makes initContent do nothing,
     * so the freshly inflated layout keeps its default visibility.
     */
    public static final int    FEEDBACK_COMMENT_LAYOUT = 1;
    public static final int    FEEDBACK_SENDED_LAYOUT  = 2;
    public static final int    FEEDBACK_GO_MARKET_LAYOUT = 3;
    public  static final String BUILD_NUMBER = "BuildNumber";
    /**
     * Codes for askMeLater: move the next prompt one calendar month or one calendar year ahead.
     */
    public static final int     SHOW_AFTER_MONTH = 1;
    public static final int     SHOW_AFTER_YEAR  = 2;
    public static final String EMAIL_SUPPORT = "feedback@vendor.example" ;
    RADialer                    mActivity;
    /**
     * Static so that the static getBodyMessage can read it. It is reassigned each time
     * createFeedbackPopup runs, so it always points at the most recently built popup.
     */
    static FontEditText         mTextComment;
    View                        mViewFeedbackPopup;
    LinearLayout                mTextCommentLayout;
    LinearLayout                mFeedbackPopupLayout, mFeedbackHeaderLayout, mFeedbackInfoLayout;
    View                        mFirstSeparateView;
    FontTextView                mFirstInfoText, mSecondInfoText, mSendFeedback, mNotnowTextView;
    LinearLayout                mDismissLayout, mFeedbackButtonLayout, mLastLineButton;
    View                        mExitPopupView, mFeedbackImageView, mBottomView;
    int                         mWidth, mHeight;
    /**
     * Backed by the file "FeedbackSharedPref", opened in the constructor with mode 0
     * (MODE_PRIVATE). Every getter and setter below goes through this one instance.
     */
    SharedPreferences           mSharedPreference;

    public FeedbackManager(RADialer activity)
    {
        super(activity);
        mActivity = activity;
        mSharedPreference = activity.getSharedPreferences("FeedbackSharedPref", 0);
    }

    /**
     * The isShowing guard keeps dismiss, and with it the overlay hide, from running for a popup
     * that is not on screen.
     */
    public void dismissPopupMenu()
    {
        if (this.isShowing())
        {
            this.dismiss();
        }
    }

    /**
     * Each dismissal that goes through this class also asks ScreenManager to hide its rating
     * overlay layout.
     */
    @Override
    public void dismiss()
    {
        super.dismiss();
        ScreenManager.getInstance().hideOverlayRatingLayout();
    }

    /**
     * The content is built before setContentView because each call inflates a new view tree.
     * Focusable lets the comment field take keyboard input, and ADJUST_RESIZE lets the window
     * shrink when the soft keyboard opens. Once shown, the popup is registered with DialogManager.
     */
    public void showPopupMenu(int type)
    {
        createFeedbackPopup(type);
        setBackgroundDrawable(null);
        setContentView(mViewFeedbackPopup);
        setFocusable(true);
        setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        showAtLocation(this.getContentView(), Gravity.CENTER, 0, 0);
        DialogManager.getInstance().addPopUp(this);
    }

    /**
     * Inflates the layout with no parent and rebinds every view field on each call, so fields from
     * an earlier popup are replaced. Five views are routed to onClick before the content for the
     * requested mode is filled in.
     */
    private void createFeedbackPopup(int type)
    {
        LayoutInflater layoutInflater = LayoutInflater.from(mActivity);
        mViewFeedbackPopup = layoutInflater.inflate(R.layout.feedback_layout, null);
        mFeedbackPopupLayout = (LinearLayout) mViewFeedbackPopup.findViewById(R.id.feedback_popup_layout);
        mFeedbackHeaderLayout = (LinearLayout) mViewFeedbackPopup.findViewById(R.id.feedback_header_layout);
        mExitPopupView = mViewFeedbackPopup.findViewById(R.id.exit_feedback_view);
        mFeedbackImageView = mViewFeedbackPopup.findViewById(R.id.feedback_image_view);
        mFeedbackInfoLayout = (LinearLayout) mViewFeedbackPopup.findViewById(R.id.feedback_info_layout);
        mFirstInfoText = (FontTextView) mViewFeedbackPopup.findViewById(R.id.first_info_textview);
        mSecondInfoText = (FontTextView) mViewFeedbackPopup.findViewById(R.id.second_info_textview);
        mFirstSeparateView = mViewFeedbackPopup.findViewById(R.id.first_feedback_separate_view);
        mTextCommentLayout = (LinearLayout) mViewFeedbackPopup.findViewById(R.id.text_comment_layout);
        mTextComment = (FontEditText) mViewFeedbackPopup.findViewById(R.id.text_comment);
        mSendFeedback = (FontTextView) mViewFeedbackPopup.findViewById(R.id.send_feedback);
        mLastLineButton = (LinearLayout) mViewFeedbackPopup.findViewById(R.id.last_line_button);
        mDismissLayout = (LinearLayout) mViewFeedbackPopup.findViewById(R.id.dismiss);
        mFeedbackButtonLayout = (LinearLayout) mViewFeedbackPopup.findViewById(R.id.feedback);
        mBottomView = mViewFeedbackPopup.findViewById(R.id.bottom_view);
        mExitPopupView.setOnClickListener(this);
        mSendFeedback.setOnClickListener(this);
        mDismissLayout.setOnClickListener(this);
        mFeedbackButtonLayout.setOnClickListener(this);
        mBottomView.setOnClickListener(this);
        initContent(type);
    }

    /**
     * Sets the switchable sections to GONE so each init method starts from the same base. The two
     * info texts inside the info block are not reset here, so each mode sets their visibility
     * itself.
     */
    public void hideAllContent()
    {
        mFeedbackHeaderLayout.setVisibility(View.GONE);
        mFeedbackImageView.setVisibility(View.GONE);
        mFeedbackInfoLayout.setVisibility(View.GONE);
        mFirstSeparateView.setVisibility(View.GONE);
        mTextCommentLayout.setVisibility(View.GONE);
        mSendFeedback.setVisibility(View.GONE);
        mLastLineButton.setVisibility(View.GONE);
    }

    /**
     * Comment mode: header, info block showing only the second text as a left-aligned title,
     * separator, comment box and send button.
     */
    public void initCommentLayout()
    {
        hideAllContent();
        mFeedbackPopupLayout.setBackgroundResource(R.drawable.bg_feedback_border);
        mFeedbackHeaderLayout.setVisibility(View.VISIBLE);
        mFeedbackInfoLayout.setVisibility(View.VISIBLE);
        mFirstSeparateView.setVisibility(View.VISIBLE);
        mTextCommentLayout.setVisibility(View.VISIBLE);
        mFirstInfoText.setVisibility(View.GONE);
        mSendFeedback.setVisibility(View.VISIBLE);
        mSecondInfoText.setGravity(Gravity.START);
        mSecondInfoText.setText(R.string.text_feedback_title);
        mSecondInfoText.setTextSize(15);
        // Clears the side margins that the thank-you and store modes put on the second text.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mSecondInfoText.getLayoutParams();
        params.leftMargin = 0;
        params.rightMargin = 0;
        // Focus and the soft keyboard are requested 100 ms later, which gives the popup time to
        // appear. Handler() binds to the calling thread's looper, so this method must run on the
        // UI thread.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable()
        {
            public void run()
            {
                mTextComment.requestFocus();
                RADialer.getInstance().displaySoftKeyBoard(mTextComment, true);
            }
        }, 100);
        // Records to New Relic that the comment form was shown to the user.
        NewRelicHelpers.recordShowFeedbackPopupForUser();
    }

    /**
     * Thank-you mode: header, large image and two centred texts, the first in blue at 24 sp.
     */
    public void initFeedbackSendedLayout()
    {
        hideAllContent();
        mFeedbackPopupLayout.setBackgroundResource(R.drawable.bg_feedback_border);
        mFeedbackHeaderLayout.setVisibility(View.VISIBLE);
        mFeedbackInfoLayout.setVisibility(View.VISIBLE);
        mFeedbackImageView.setVisibility(View.VISIBLE);
        mFirstInfoText.setVisibility(View.VISIBLE);
        mSecondInfoText.setVisibility(View.VISIBLE);
        mFirstInfoText.setGravity(Gravity.CENTER);
        mSecondInfoText.setGravity(Gravity.CENTER);
        mFirstInfoText.setTextColor(mActivity.getResources().getColor(R.color.blue));
        mFirstInfoText.setTextSize(24);
        mSecondInfoText.setTextColor(mActivity.getResources().getColor(R.color.first_feedback_text_color));
        mSecondInfoText.setTextSize(15);
        resizeImageView(mFeedbackImageView, true);
        mFirstInfoText.setText(R.string.feedback_sended_firsttext);
        mSecondInfoText.setText(R.string.feedback_sended_secondtext);
        // Margins are given in dp and turned into pixels with the display density. At density 2.0,
        // the 20 dp left margin becomes 40 px and the 19 dp right margin becomes 38 px.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mSecondInfoText.getLayoutParams();
        params.leftMargin = (int) (20 * mActivity.getResources().getDisplayMetrics().density);
        params.rightMargin = (int) (19 * mActivity.getResources().getDisplayMetrics().density);
        mSecondInfoText.setLayoutParams(params);
    }

    /**
     * Store mode: no header, a small icon, two centred texts and the bottom row with the dismiss
     * and store buttons, on its own border drawable.
     */
    public void initThirdLayout()
    {
        hideAllContent();
        mFeedbackPopupLayout.setBackgroundResource(R.drawable.bg_feedback_go_playstore_border);
        mFeedbackInfoLayout.setVisibility(View.VISIBLE);
        mFeedbackImageView.setVisibility(View.VISIBLE);
        mFirstInfoText.setVisibility(View.VISIBLE);
        mSecondInfoText.setVisibility(View.VISIBLE);
        mLastLineButton.setVisibility(View.VISIBLE);
        mFirstInfoText.setGravity(Gravity.CENTER);
        mSecondInfoText.setGravity(Gravity.CENTER);
        resizeImageView(mFeedbackImageView, false);
        mFirstInfoText.setTextColor(mActivity.getResources().getColor(R.color.first_feedback_text_color));
        mFirstInfoText.setTextSize(17);
        mSecondInfoText.setTextColor(mActivity.getResources().getColor(R.color.first_feedback_text_color));
        mSecondInfoText.setTextSize(15);
        mFirstInfoText.setText(R.string.feedback_thirdlayout_firsttext);
        mSecondInfoText.setText(R.string.feedback_thirdlayout_secondtext);
        // Both texts get their margins reset here, because the thank-you mode may have left 20/19
        // dp margins on the second text.
        float scale = mActivity.getResources().getDisplayMetrics().density;
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mFirstInfoText.getLayoutParams();
        params.leftMargin = 0;
        params.rightMargin = 0;
        mFirstInfoText.setLayoutParams(params);
        ViewGroup.MarginLayoutParams params1 = (ViewGroup.MarginLayoutParams) mSecondInfoText.getLayoutParams();
        // Casting to int truncates: at density 1.5, 1 dp becomes 1 px, and at density 0.75 it
        // becomes 0.
        params1.leftMargin = (int) (1 * scale);
        params1.rightMargin = (int) (1 * scale);
        mSecondInfoText.setLayoutParams(params1);
    }

    /**
     * Swaps the image drawable and replaces its layout params entirely, using fixed sizes from
     * dimension resources. The margins are in dp scaled by density; for example, the small icon's
     * 108 dp left margin is 216 px at density 2.0.
     */
    public void resizeImageView(View view, boolean isBig)
    {   
        float scale = mActivity.getResources().getDisplayMetrics().density;
        if (isBig)
        {
            view.setBackgroundResource(R.drawable.icon_dashboard_all_seeing_laptop);
            int widthImage = (int) mActivity.getResources().getDimension(R.dimen.big_feedback_image_width);
            int heightImage = (int) mActivity.getResources().getDimension(R.dimen.big_feedback_image_height);
            int padding = (int) (62 * scale);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(widthImage, heightImage);
            params.setMargins(padding, (int) (12 * scale), padding, 0);
            view.setLayoutParams(params);
        }
        else
        {
            view.setBackgroundResource(R.drawable.icon_feedback);
            int widthImage = (int) mActivity.getResources().getDimension(R.dimen.small_feedback_image_width);
            int heightImage = (int) mActivity.getResources().getDimension(R.dimen.small_feedback_image_height);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(widthImage, heightImage);
            params.setMargins((int) (108 * scale), (int) (16 * scale), (int) (111 * scale), (int) (4 * scale));
            view.setLayoutParams(params);
        }
    }

    /**
     * Reads the comment field of the last built popup. At least one popup must have been created
     * first, otherwise mTextComment is still null.
     */
    public static String getBodyMessage()
    {
        return mTextComment.getText().toString();
    }

    /**
     * Returns -1 when no time has been saved yet.
     */
    public long getTimeNextPromptShow()
    {
        return mSharedPreference.getLong(TIME_TO_SHOW_PROMPT, -1);
    }

    public boolean isNeverShow()
    {
        return (mSharedPreference.getBoolean(NERVER_SHOW_PROMPT, false));
    }

    /**
     * Returns an empty string when no build number has been stored.
     */
    public String getBuildNumberFromSharePref()
    {
       return (mSharedPreference.getString(BUILD_NUMBER, ""));
    }
    /**
     * Creates a new AxDevice on each call and caches nothing.
     */
    public String getAppVersion()
    {
        return(new AxDevice(mActivity).getAppVersion());
    }
    /**
     * Defaults to false when the key has never been written.
     */
    public boolean appIsFreshInstall()
    {
        return mSharedPreference.getBoolean("AppIsFreshInstall", false);
    }
    /**
     * Every writer here uses commit, which writes synchronously and blocks the calling thread
     * until the file is saved.
     */
    public void saveFirstStartAppToShared(boolean isFirst)
    {
        SharedPreferences.Editor editor = mSharedPreference.edit();
        editor.putBoolean("AppIsFreshInstall", isFirst);
        editor.commit();
    }
    public void makePromptNeverShow()
    {
        SharedPreferences.Editor editor = mSharedPreference.edit();
        editor.putBoolean(NERVER_SHOW_PROMPT, true);
        editor.commit();
    }

    public void saveTimeToPreferences(long timeExpired)
    {
        SharedPreferences.Editor editor = mSharedPreference.edit();
        editor.putLong(TIME_TO_SHOW_PROMPT, timeExpired);
        editor.commit();
    }

    public void saveBuildToPreferences(String strBuild)
    {
        SharedPreferences.Editor editor = mSharedPreference.edit();
        editor.putString(BUILD_NUMBER, strBuild);
        editor.commit();
    }

    /**
     * Saves the current UTC time plus one month or one year as the next prompt time. Any other
     * code saves the current time unchanged. Calendar clamps the day of the month, so adding a
     * month from the 31st of a month that is followed by a 30-day month lands on the 30th.
     */
    public void askMeLater(int numberToAddTime)
    {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        switch (numberToAddTime)
        {
        case SHOW_AFTER_MONTH:
            calendar.add(Calendar.MONTH, 1);
            break;

        case SHOW_AFTER_YEAR:
            calendar.add(Calendar.YEAR, 1);
            break;

        default:
            break;
        }
        long timeExpired = calendar.getTimeInMillis();
        saveTimeToPreferences(timeExpired);
    }

    /**
     * Only hides every section; no rating views are shown.
     */
    public void initStarRatingLayout()
    {

        hideAllContent();
    }

    /**
     * Logs the requested mode and then dispatches to the matching init method.
     */
    public void initContent(int showFeedbackAtValue)
    {
        AxLog.d("FeedbackManager.initContent() - Show Popup type: " + showFeedbackAtValue);
        switch (showFeedbackAtValue)
        {
        case FEEDBACK_COMMENT_LAYOUT:
            initCommentLayout();
            break;

        case FEEDBACK_SENDED_LAYOUT:
            initFeedbackSendedLayout();
            break;
            
        case FEEDBACK_GO_MARKET_LAYOUT :
            initThirdLayout();
            break ;            

        default:
            break;
        }
    }

    /**
     * Sets a static flag on LogfileRequest that marks the log as sent from feedback, then passes
     * request type 5 with an empty reason to a RAMPRequestTask. Exceptions raised while building
     * or starting the task are caught here, so the thank-you screen that is already showing stays
     * up.
     */
    public void sendFeedback()
    {
        try
        {
            LogfileRequest logRequest = new LogfileRequest(mActivity);
            LogfileRequest.setLogSendedFromFeedback(true);
            RAMPRequestTask ramprequestTaskQuery = new RAMPRequestTask(mActivity);
            logRequest.setLogfileRequestReason("");
            logRequest.setRequestType(5);
            ramprequestTaskQuery.setRequest(logRequest);
            ramprequestTaskQuery.execute(logRequest);
        } catch (Exception e)
        {
            
        }
    }

    /**
     * Dispatches on view id. Send switches to the thank-you mode before sending, so the screen
     * changes even if sending fails. The close view and the bottom view only dismiss. The dismiss
     * and store buttons also record an event, and the store button dismisses before launching the
     * store.
     */
    @Override
    public void onClick(View view)
    {
        if (view.getId() == R.id.send_feedback)
        {
            NewRelicHelpers.recordUserClickedSendFeedbackButtonFromFeedbackPopup();
            initContent(FEEDBACK_SENDED_LAYOUT);
            sendFeedback();
        }
        else if (view.getId() == R.id.exit_feedback_view)
        {
            dismissPopupMenu();
        }
        else if (view.getId() == R.id.dismiss)
        {
            NewRelicHelpers.recordUserClickedDismissButtonFromPopup();
            dismissPopupMenu();
        }
        else if (view.getId() == R.id.feedback)
        {
            NewRelicHelpers.recordUserClickedGoToPlayStoreButtonFromPopup();
            dismissPopupMenu();
            RADialer.getInstance().launchPlayStoreForFeedback();
        }
        else if (view.getId() == R.id.bottom_view)
        {
            dismissPopupMenu();
        }
    }
}
