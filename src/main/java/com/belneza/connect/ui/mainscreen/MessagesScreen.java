package com.belneza.connect.ui.mainscreen;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.belneza.connect.R;
import com.belneza.connect.RADialerUIEngine;
import com.belneza.connect.RegisterService;
import com.belneza.connect.jni.ax.AxLog;
import com.belneza.connect.jni.configmgr.configMgr;
import com.belneza.connect.manager.ScreenManager;
import com.belneza.connect.ui.IMApartScreen;
import com.belneza.connect.ui.TextWithBadge;
import com.belneza.connect.ui.VoicemailApartScreen;
import com.belneza.connect.ui.slidingmenu.framework.RADialerMainScreenAbstract;

/**
 * Hosts the voicemail and IM sub-screens, switched by a radio group. Only the sub-screen matching
 * mCurrentFilter is visible and resumed. The filter is kept in RADialerUIEngine across pause and
 * resume.
 */
public class MessagesScreen extends RADialerMainScreenAbstract implements RadioGroup.OnCheckedChangeListener {

    private RadioButton mRadioVM;
    private RadioButton mRadioIM;
    private TextWithBadge mTextWithBadgeVM;
    private TextWithBadge mTextWithBadgeIM;
    private VoicemailApartScreen mVoicemailApartScreen;
    private IMApartScreen mIMApartScreen;
    public static final int FILTER_TYPE_VOICEMAIL=1;
    public static final int FILTER_TYPE_IM=2;
    /**
     * Values 1 and 2 must match the filter type stored by RADialerUIEngine, because onResume
     * restores the tab from it.
     */
    private int mCurrentFilter = FILTER_TYPE_VOICEMAIL;

    private RadioGroup mRadioGroupMessages;
    private View mRadioGroupMessagesLayout;
    public static MessagesScreen newInstance(int screenParam) {
        MessagesScreen screen = new MessagesScreen();
        screen.packInitParams(screenParam);
        return screen;
    }


    @Override
    protected View onCreateContentView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.messages_layout, container, false);
        mRadioGroupMessagesLayout = mRootView.findViewById(R.id.messages_radio_btn_layout);
        mTextWithBadgeVM = (TextWithBadge) mRootView.findViewById(R.id.badge_vm);
        mTextWithBadgeIM = (TextWithBadge) mRootView.findViewById(R.id.badge_im);
        mRadioVM = (RadioButton) mRootView.findViewById(R.id.message_voicemail);
        mRadioIM = (RadioButton) mRootView.findViewById(R.id.message_im);
        mRadioGroupMessages = (RadioGroup) mRootView.findViewById(R.id.messages);
        if(configMgr.isCASNeedHidden()) {
            mRadioIM.setVisibility(View.GONE);
        }
        mVoicemailApartScreen = (VoicemailApartScreen) mRootView.findViewById(R.id.vm_screen);
        mIMApartScreen = (IMApartScreen) mRootView.findViewById(R.id.im_screen);
        mTextWithBadgeVM.updateTitle(mContext.getResources().getString(R.string.voicemail), false);
        mTextWithBadgeIM.updateTitle(mContext.getResources().getString(R.string.directory_user_entry_im_title), false);
        // With CAS hidden, the whole switcher is hidden and only voicemail is reachable. Otherwise
        // the switcher appears only when presence IM is supported. The same rule picks the title
        // in refreshActionBarContent.
        if (configMgr.isCASNeedHidden()) {
            mRadioGroupMessagesLayout.setVisibility(View.GONE);
        } else {
            mRadioGroupMessagesLayout.setVisibility(configMgr.isSupportPresenceIM()?View.VISIBLE:View.GONE);
        }

        mVoicemailApartScreen.setParentScreen(this);
        mIMApartScreen.setParentScreen(this);

        return mRootView;
    }
    
    @Override
    public void loadHeader(){
        super.createHeader(R.layout.screen_header_common_layout);
    }
    

    @Override
    protected void loadHeaderShadow() {
        loadHeaderShadowWithParams(false, 0, 0);
    }
    
    
    @Override
    public void refreshActionBarContent(){
        if (configMgr.isCASNeedHidden()) {
            mActionBar.setPrimaryTitle(R.string.tab_bar_title_voice_mail);
        } else {
            mActionBar.setPrimaryTitle(configMgr.isSupportPresenceIM() ?
                    R.string.tab_bar_title_messages :
                    R.string.tab_bar_title_voice_mail);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        AxLog.d("MessageScreen.onResume()\n");
        if(mContext.getCurrentPage() != null && mContext.getCurrentPage().getScreenType() == ScreenManager.MESSAGES_SCREEN) {
            AxLog.d("MessageScreen.onResume() - current page is MessageScreen\n");
            // The listener is detached so that setChecked below does not fire onCheckedChanged.
            // The sub-screen is then resumed once, explicitly, after the listener is re-attached.
            mRadioGroupMessages.setOnCheckedChangeListener(null);
            if(RADialerUIEngine.getInstance() == null) {
                Intent intent = new Intent(mContext, RegisterService.class);
                mContext.startService(intent);
            }
            mCurrentFilter = RADialerUIEngine.getInstance().getCurrentMessagesFilterType();
            // Any value other than 1 or 2 leaves both radios as they were. onApartScreenResume
            // then hides both sub-screens.
            switch (mCurrentFilter) {
                case FILTER_TYPE_VOICEMAIL:
                    mRadioVM.setChecked(true);
                    break;
                case FILTER_TYPE_IM:
                    mRadioIM.setChecked(true);
                    break;
            }
            mRadioGroupMessages.setOnCheckedChangeListener(this);
            onApartScreenResume(mCurrentFilter);
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        AxLog.d("MessageScreen.onPause()\n");
        // Both sub-screens are paused, whichever one is visible.
        mVoicemailApartScreen.onPause();
        mIMApartScreen.onPause();
        // Stores the tab so the next onResume reopens it. It is not stored when no engine instance
        // exists.
        if(RADialerUIEngine.getInstance() != null) {
            RADialerUIEngine.getInstance().setCurrentMessagesFilterType(mCurrentFilter);
        }
    }

    @Override
    public void onDestroy() {
        // Sub-screens are torn down before the base class.
        mVoicemailApartScreen.onDestroy();
        mIMApartScreen.onDestroy();
        super.onDestroy();
    }

    /**
     * Shows exactly one sub-screen and resumes only that one. Badges are refreshed on every
     * switch.
     */
    private void onApartScreenResume(int filter) {
        AxLog.d("MessageScreen.onApartScreenResume filter:" + filter + "\n");

        mCurrentFilter = filter;
        mVoicemailApartScreen.setVisibility(mCurrentFilter == FILTER_TYPE_VOICEMAIL ? View.VISIBLE : View.GONE);
        mIMApartScreen.setVisibility(mCurrentFilter == FILTER_TYPE_IM ? View.VISIBLE: View.GONE);
        updateBadgeCountHeader();
        switch (mCurrentFilter) {
            case FILTER_TYPE_VOICEMAIL:
                mVoicemailApartScreen.onResume();
                break;
            case FILTER_TYPE_IM:
                mIMApartScreen.onResume();
                break;
        }
    }

    public void onVMLoading() {
        // Load results are dropped while the IM tab is showing. Only this callback tolerates a
        // null voicemail sub-screen.
        if (mCurrentFilter == FILTER_TYPE_VOICEMAIL && mVoicemailApartScreen != null) {
            mVoicemailApartScreen.onLoading();
        }
    }

    public void onGetVMSuccessful() {
        if (mCurrentFilter == FILTER_TYPE_VOICEMAIL) {
            mVoicemailApartScreen.loadVMFromVoicemailDataManager();
        }
    }

    public void onGetVmFailed() {
        if (mCurrentFilter == FILTER_TYPE_VOICEMAIL) {
            mVoicemailApartScreen.onGetVmFailed();
        }
    }

    public void updateBadgeCountHeader(){
        // The no-argument Handler binds to the calling thread's Looper, so this must be called on
        // a Looper thread. The update runs 300 ms later, even if the screen has been paused by
        // then.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                if(configMgr.isSupportPresenceIM()) {
                    int vmBadgeCount = ScreenManager.getInstance().getVMBadgeClientCount();
                    int imBadgeCount = ScreenManager.getInstance().getIMBadgeCount();
                    mTextWithBadgeVM.updateBadgeNumber(vmBadgeCount);
                    mTextWithBadgeIM.updateBadgeNumber(imBadgeCount);
                } else {
                    int messagesBadgeCount = ScreenManager.getInstance()
                            .getMessagesBadgeCount();
                    String primaryTitle = mContext.getString(R.string.tab_bar_title_voice_mail);
                    // The count is capped in the title. A count of 150 gives the title plus "
                    // (99+)", 5 gives " (5)", and 0 shows the title alone.
                    String badgePrompt = messagesBadgeCount > 99 ? "99+" : "" + messagesBadgeCount;
                    String title = messagesBadgeCount > 0
                            ? primaryTitle + " (" + badgePrompt + ")" : primaryTitle;
                    mActionBar.setPrimaryTitle(title);
                }
            }

        }, 300L);
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
        // Ids other than the two radios are ignored.
        if (checkedId == R.id.message_voicemail) {
            onApartScreenResume(FILTER_TYPE_VOICEMAIL);
        } else if (checkedId == R.id.message_im) {
            onApartScreenResume(FILTER_TYPE_IM);
        }
    }
}
