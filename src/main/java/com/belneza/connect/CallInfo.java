/*
 * Shows the in-call card: either one large single-call panel or two stacked call rows, filled from
 * the CallControlUIState snapshot that RADialerUIEngine returns. updateState posts doUpdateState
 * to the UI thread, which picks the layout and fills the single panel itself or passes each call
 * to a CallInfoHolder row. Ticks from CallTime update the elapsed-time text. When a single call
 * connects, runSingleCallConnectedAnimation runs several 500 ms animations; while InCallScreen
 * reports that animation in progress, updateState does nothing and the layout listener skips
 * resizing the background layout. setInCallScreen and setAudioBackgroundLayout must be called
 * before the first layout pass.
 */
package com.belneza.connect;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belneza.connect.contact.ContactPhotoManager;
import com.belneza.connect.jni.callcontrol.CcApi;
import com.belneza.connect.jni.callcontrol.CcApi.callStateObject;
import com.belneza.connect.jni.configmgr.configMgr;
import com.belneza.connect.jni.configmgr.configParams;
import com.belneza.connect.jni.transmgr.DirectoryUserEntry;
import com.belneza.connect.manager.LocalizationManager;
import com.belneza.connect.manager.ScreenManager;
import com.belneza.connect.ui.CircleImageWithText;
import com.belneza.connect.ui.SingleCallPhotos;
import com.belneza.connect.ui.mainscreen.InCallScreen;
import com.belneza.connect.util.NewRelicHelpers;

/**
 * Acts as its own tick listener for the shared CallTime and its own click listener for the back
 * view, the swap button and, when swapping is allowed, both call rows.
 */
public class CallInfo extends FrameLayout implements CallTime.OnTickListener,
        View.OnClickListener {

    public final static int CALL_DURATION_NOTIFICATION = 123;

    private LinearLayout mFirstCallInfo;
    private LinearLayout mSecondaryCallInfo;

    /**
     * Each row holder keeps the call it last rendered, so a timer tick for a call id updates only
     * the row showing that call.
     */
    private CallInfoHolder mFirstCallInfoHolder;
    private CallInfoHolder mSecondCallInfoHolder;

    private View mSeparateView;
    private View mSwapCallView;
    private RelativeLayout mSingleCallLayout;

    private TextView mSingleCallName;
    private TextView mSingleCallNumber;
    private TextView mSingleCallLabel;
    private TextView mSingleCallStatus;
    private TextView mSingleCallElapsedTime;
    private SingleCallPhotos mSingleCallPhotos;
    private TextView mCallTypeTextView;

    private RelativeLayout mAudioBackgroundLayout;
    private View mAudioBackgroundView;
    private View mVideoBackgroundView;
    private View mCallTextInfoView;
    /**
     * The full sun dot is shown only while the single-call photos are in mode 0, and the half sun
     * dot otherwise; doUpdateState resets both on every run.
     */
    private View mSunDotAnimationView;
    private View mSundotHalfView;

    /**
     * Obtained in onFinishInflate with this view as listener; doUpdateState and the active row's
     * holder pass it the call state it should time.
     */
    private CallTime mActiveCallTime;
    /**
     * Replaced with a fresh snapshot on every doUpdateState run; onClick and the row holders read
     * the last snapshot taken, so it is null until the first update has run.
     */
    private CallControlUIState mUIState;
    private Context mContext;

    private String mUnknownStr;

    /**
     * While true, doUpdateState always uses the single-call panel, even when two calls exist.
     */
    private boolean mIsKeypadShowing = false;

    /**
     * Upward distance in pixels that the sun dot animation travels, e.g. dot size 100 + top margin
     * 20 - half-dot height 50 = 70 px.
     */
    private int mSundotMovingNewY;

    private InCallScreen mInCallScreen;

	private View mCallInfoParentView;

	private View mBackView;

	/**
	 * Read once from the call-control config at construction; getEnterPriseVmBaseOnNumber compares
	 * party numbers against it.
	 */
	private String mEnterpriseVoiceMailNumber;

	private LocalizationManager mLocalizationManager;

    /**
     * Inflates call_card with this view as root and attaches it, so the child views that
     * onFinishInflate looks up are already present when inflation of this view completes.
     */
    public CallInfo(Context context, AttributeSet attrs) {
        super(context,attrs);
        mContext = context;
        mUnknownStr = context.getString(R.string.unknown);
        LayoutInflater.from(context).inflate(R.layout.call_card, this, true);

        // Full sun dot height plus its top margin, minus the half dot's height, is how far the dot
        // must move to end where the half dot sits.
        mSundotMovingNewY = this.getResources().getDimensionPixelSize(R.dimen.full_sun_dot_size) +
                this.getResources().getDimensionPixelSize(R.dimen.full_sun_dot_margin_top) -
                this.getResources().getDimensionPixelSize(R.dimen.half_sun_dot_height);

        mEnterpriseVoiceMailNumber = configMgr.getStringValue(configMgr.RAConfigGroupCallControl, configParams.RA_S_CC_LINE1_EVM_NUMBER);
        mLocalizationManager = LocalizationManager.getInstance();
    }

    /**
     * Must be set before the first layout change, because the layout listener calls into it
     * without a null check; updateState does check for null and skips updating until it is set.
     */
    public void setInCallScreen(InCallScreen inCallScreen){
        mInCallScreen = inCallScreen;
    }

    /**
     * Looks up the background view and the video background inside the given layout, so a later
     * setVideoBackgroundLayout call replaces the video view found here; call order decides which
     * one is used.
     */
    public void setAudioBackgroundLayout(RelativeLayout audioBackgroundLayout){
        mAudioBackgroundLayout = audioBackgroundLayout;
        mAudioBackgroundView = mAudioBackgroundLayout.findViewById(R.id.background_view);
        mVideoBackgroundView = mAudioBackgroundLayout.findViewById(R.id.video_background_layout);
    }

    /**
     * Overrides the video background that setAudioBackgroundLayout found, so it only takes effect
     * when called after it.
     */
    public void setVideoBackgroundLayout(RelativeLayout videoBackgroundView){
        mVideoBackgroundView = videoBackgroundView;
    }

    /**
     * Resolves every child view once, builds the two row holders and installs the listeners; all
     * later methods assume these fields are non-null.
     */
    protected void onFinishInflate() {
        super.onFinishInflate();

        // The "CallInfo" key and this listener are passed to CallTime.getInstance, and tick
        // callbacks arrive in onTickForCallTimeElapsed.
        mActiveCallTime = CallTime.getInstance("CallInfo",this);

        mCallInfoParentView = findViewById(R.id.call_info_parent_layout);

        mSunDotAnimationView = findViewById(R.id.animation_sun_dot_layout);
        mSundotHalfView = findViewById(R.id.half_sun_dot_layout);

        mBackView = findViewById(R.id.back_view);
        mCallTextInfoView = findViewById(R.id.call_text_info_layout);
        mCallTypeTextView = findViewById(R.id.call_type_textview);

        mFirstCallInfo = findViewById(R.id.firstCallInfo);
        mSecondaryCallInfo = findViewById(R.id.secondaryCallInfo);

        mSingleCallLayout = findViewById(R.id.layout_single_call);
        mSingleCallPhotos = mSingleCallLayout.findViewById(R.id.single_call_photos);
        mSingleCallName = mSingleCallLayout.findViewById(R.id.single_call_name);
        mSingleCallNumber = mSingleCallLayout.findViewById(R.id.single_call_number);
        mSingleCallLabel = mSingleCallLayout.findViewById(R.id.single_call_label);
        mSingleCallStatus = mSingleCallLayout.findViewById(R.id.single_call_status);
        mSingleCallElapsedTime = mSingleCallLayout.findViewById(R.id.single_call_time);

        // Both rows use the same child ids, so each lookup is scoped to its own row layout to bind
        // distinct views.
        mFirstCallInfoHolder = new CallInfoHolder();
        mFirstCallInfoHolder.mCoverPhotoView = mFirstCallInfo.findViewById(R.id.cover_contact_photo);
        mFirstCallInfoHolder.mElapsedTime = mFirstCallInfo.findViewById(R.id.elapsedTime);
        mFirstCallInfoHolder.mCallStatus = mFirstCallInfo.findViewById(R.id.callStatus);
        mFirstCallInfoHolder.mCallName = mFirstCallInfo.findViewById(R.id.name);
        mFirstCallInfoHolder.mPhoneNumber = mFirstCallInfo.findViewById(R.id.phoneNumber);
        mFirstCallInfoHolder.mLabel = mFirstCallInfo.findViewById(R.id.label);
        mFirstCallInfoHolder.mContactPhoto = mFirstCallInfo.findViewById(R.id.contact_photo);

        mSecondCallInfoHolder = new CallInfoHolder();
        mSecondCallInfoHolder.mCoverPhotoView = mSecondaryCallInfo.findViewById(R.id.cover_contact_photo);
        mSecondCallInfoHolder.mElapsedTime = mSecondaryCallInfo.findViewById(R.id.elapsedTime);
        mSecondCallInfoHolder.mCallStatus = mSecondaryCallInfo.findViewById(R.id.callStatus);
        mSecondCallInfoHolder.mCallName = mSecondaryCallInfo.findViewById(R.id.name);
        mSecondCallInfoHolder.mPhoneNumber = mSecondaryCallInfo.findViewById(R.id.phoneNumber);
        mSecondCallInfoHolder.mLabel = mSecondaryCallInfo.findViewById(R.id.label);
        mSecondCallInfoHolder.mContactPhoto = mSecondaryCallInfo.findViewById(R.id.contact_photo);

        mSeparateView = findViewById(R.id.separateTwoCallView);
        mSwapCallView = findViewById(R.id.btn_swap_call);
        mSwapCallView.setOnClickListener(this);
        mBackView.setOnClickListener(this);

        Resources res = getResources();
        int avatarBorderWidth = res.getDimensionPixelSize(R.dimen.avatar_border_width);
        mFirstCallInfoHolder.mContactPhoto.getCircleImageView().setBorderWidth(avatarBorderWidth);
        mSecondCallInfoHolder.mContactPhoto.getCircleImageView().setBorderColor(res.getColor(R.color.white));
        // Keeps the background layout and its inner background view as tall as the call info
        // parent after every layout pass. The outer layout is left alone during the connect
        // animation, because scaleBackgroundView reads its height and scalePhoto's end handler
        // resizes it once the animation finishes.
        mCallInfoParentView.addOnLayoutChangeListener(new OnLayoutChangeListener(){

			@Override
			public void onLayoutChange(View v, int left, int top, int right,
					int bottom, int oldLeft, int oldTop, int oldRight,
					int oldBottom) {
				if(!mInCallScreen.isCallInfoAnimationInProgress()){
					updateBackgroundLayoutHeightByParentView();
				}
				updateBackgroundViewHeightByParentView();
			}

		});
    }

	/**
	 * Copies the parent's current height into the background layout's params; the cast requires
	 * that layout to sit inside a RelativeLayout.
	 */
	private void updateBackgroundLayoutHeightByParentView() {
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mAudioBackgroundLayout.getLayoutParams();
		int height = mCallInfoParentView.getHeight();
		layoutParams.height = height;
		mAudioBackgroundLayout.setLayoutParams(layoutParams);
	}

    /**
     * Same height copy for the inner background view, which works with any parent type because
     * only the base LayoutParams height is set.
     */
    private void updateBackgroundViewHeightByParentView(){
    	ViewGroup.LayoutParams layoutParams = mAudioBackgroundView.getLayoutParams();
		int height = mCallInfoParentView.getHeight();
		layoutParams.height = height;
		mAudioBackgroundView.setLayoutParams(layoutParams);
    }


    /**
     * Acts only on connected calls: the duration in milliseconds becomes seconds for
     * formatElapsedTime, e.g. 65000 ms → 65 → "01:05". Each row updates only if it shows that call
     * id, while the single-call timer text is set for any connected call that ticks.
     */
    public void onTickForCallTimeElapsed(callStateObject callStateObj) {
        if (callStateObj.state == CcApi.CallStateConnected) {
            final long elapsedTime = CallTime.getCallDuration(callStateObj);
            final String strTimeElapsed = DateUtils.formatElapsedTime(elapsedTime / 1000);
            mFirstCallInfoHolder.updateElapsedTimeString(callStateObj.callId, strTimeElapsed);
            mSecondCallInfoHolder.updateElapsedTimeString(callStateObj.callId, strTimeElapsed);

            // View text is changed inside a runnable on the dialer activity's UI thread, in the
            // same way as the row holders.
            RADialer.getInstance().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    mSingleCallElapsedTime.setText(strTimeElapsed);
                }
            });
        }
    }

    /**
     * Returns the displayed text, which after doUpdateState is the name that the single-call
     * photos returned, not necessarily the raw party name.
     */
    public String getSingleCallName() {
        return mSingleCallName.getText().toString();
    }

    public String getSingleCallNumber() {
        return mSingleCallNumber.getText().toString();
    }

    /**
     * A call made while the connect animation runs is dropped, not queued; another updateState is
     * needed afterwards to show the latest state.
     */
    public void updateState() {
        if(mInCallScreen != null && !mInCallScreen.isCallInfoAnimationInProgress()){
            doUpdateState();
        }
    }

    /**
     * Compares only the network portion of the number (formatting removed, e.g. "1 234" becomes
     * "1234") with the configured enterprise voicemail number. On a match it returns the fixed
     * voicemail label; otherwise it returns partyName unchanged.
     */
    private String getEnterPriseVmBaseOnNumber(String partyName, String partyNumber){
    	String extraractPartyNumber = PhoneNumberUtils.extractNetworkPortion(partyNumber);
    	if(extraractPartyNumber.equals(mEnterpriseVoiceMailNumber)){
    		return "Enterprise Voicemail";
    	}
    	return partyName;
    }

    /**
     * All view work happens inside a runnable on the UI thread, using a fresh UI-state snapshot
     * and the active call; with no active call nothing changes.
     */
    private void doUpdateState(){
        RADialer.getInstance().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                mUIState = RADialerUIEngine.getInstance().getUIState();

                final callStateObject stateObj = mUIState.getActiveCall();
                if (stateObj == null) {
                    return;
                }

                // The half sun dot is the default for every update; the photo-mode check further
                // down may switch to the full dot.
                mSunDotAnimationView.setVisibility(View.GONE);
                mSundotHalfView.setVisibility(View.VISIBLE);

                // A ringing call also chooses the video or audio background through
                // setCallTypeText, in addition to the call type text.
                boolean isInComingCall = mUIState.isCallRinging();
                setCallTypeText(stateObj, mCallTypeTextView, isInComingCall);

                // The single panel is used when the keypad is open, when there is at most one
                // call, or while a call is ringing; otherwise the two-row layout is used.
                if (mIsKeypadShowing
                        || mUIState.getNumCalls() <= 1 || isInComingCall) {
                    mSeparateView.setVisibility(View.GONE);
                    mSwapCallView.setVisibility(View.GONE);
                    mFirstCallInfo.setVisibility(View.GONE);
                    mSecondaryCallInfo.setVisibility(View.GONE);
                    mSingleCallLayout.setVisibility(View.VISIBLE);

                    // Update all the views
                    String label = null;
                    // Without a party number, the name comes from the conference name (anonymous
                    // text if it is empty), else from the party name, else from the number
                    // localized as is.
                    if (TextUtils.isEmpty(stateObj.partyNumber)) {
                        if(stateObj.isConferenceActive){
                            if(TextUtils.isEmpty(stateObj.partyName)){
                                mSingleCallName.setText(getResources().getString(R.string.caller_anonymous));
                            }else{
                                String localizeTextForCall = mLocalizationManager.getLocalizeTextForCall(stateObj.partyName);
                                mSingleCallName.setText(localizeTextForCall);
                            }
                        }else if (!TextUtils.isEmpty(stateObj.partyName)) {
                            String localizeTextForCall = LocalizationManager.getInstance().getLocalizeTextForCall(stateObj.partyName);
                            mSingleCallName.setText(localizeTextForCall);
                        } else {
                            String localizeTextForCall = LocalizationManager.getInstance().getLocalizeTextForCall(stateObj.partyNumber);
                            mSingleCallName.setText(localizeTextForCall);
                        }
                    } else {
                        // With a number: a conference shows unknown text or a conference name
                        // after the voicemail substitution. Otherwise the directory entry found by
                        // number comes first, then a party name that is neither empty nor already
                        // the unknown text, and finally the unknown text.
                        if(stateObj.isConferenceActive){
                            if(TextUtils.isEmpty(stateObj.partyName)){
                                mSingleCallName.setText(mUnknownStr);
                            }else{
                                String partyNumber = stateObj.partyNumber;
                                String partyName = getEnterPriseVmBaseOnNumber(stateObj.partyName, partyNumber);
                                String localizeBaseOnName = mLocalizationManager.getLocalizeNameForConference(partyName, partyNumber);
                                mSingleCallName.setText(localizeBaseOnName);
                            }
                        }else{
                            Context context = RegisterService.getService();
                            DirectoryUserEntry user = DirectoryDatabase.getInstance(context)
                                    .getDirectoryUserEntryByNumber(stateObj.partyNumber);
                            if (user != null) {
                                String localizeBaseOnName = LocalizationManager.getInstance().getLocalizeTextForCall(user.getFullName());
                                mSingleCallName.setText(localizeBaseOnName);
                                label = user.getPhoneLabel(getContext(), stateObj.partyNumber);
                            }else if (!TextUtils.isEmpty(stateObj.partyName) && !stateObj.partyName.equals(mUnknownStr)) {
                                String partyName = getEnterPriseVmBaseOnNumber(stateObj.partyName, stateObj.partyNumber);
                                String localizeBaseOnName = LocalizationManager.getInstance().getLocalizeTextForCall(partyName);
                                mSingleCallName.setText(localizeBaseOnName);
                            } else {
                                mSingleCallName.setText(mUnknownStr);
                            }
                        }
                    }

                    // The name chosen above goes to the single-call photos, which return the text
                    // to display. In photo mode 0 the full sun dot is shown and the pre-photo name
                    // is written back into the shared call state object.
                    String currentNumberName = mSingleCallName.getText().toString();
                    String targetNumberName = mSingleCallPhotos.setPartiesName(currentNumberName);
                    int photoMode = mSingleCallPhotos.getCurrentModePhoto();
                    if(photoMode == 0){
                        mSunDotAnimationView.setVisibility(View.VISIBLE);
                        mSundotHalfView.setVisibility(View.GONE);
                        stateObj.partyName = currentNumberName;
                    }
                    mSingleCallName.setText(targetNumberName);
                    mSingleCallLabel.setVisibility(View.VISIBLE);
                    // The label chosen here is also stored as previousLabel on the call state
                    // object, with the unknown text when there is no directory label.
                    if (TextUtils.isEmpty(label)) {
                        mSingleCallLabel.setText(mUnknownStr);
                        stateObj.previousLabel = mUnknownStr;
                    }else{
                        stateObj.previousLabel = label;
                        String localizeTextForCall = LocalizationManager.getInstance().getLocalizeTextForCall(label);
                        mSingleCallLabel.setText(localizeTextForCall);
                    }
                    // The number line is cleared first and then filled in only by one of the three
                    // cases below, so a stale number never stays from an earlier call.
                    mSingleCallNumber.setText("");

                    // For conference-bridge numbers, the label is hidden when there is no name;
                    // otherwise the localized number is shown under the name.
                    if(CallControlUIState.isUCBConferenceNumber(stateObj.partyNumber, stateObj.partyName)){
                        if(TextUtils.isEmpty(stateObj.partyName)){
                            mSingleCallLabel.setVisibility(View.INVISIBLE);
                        }else{
                            String localizeTextForCall = LocalizationManager.getInstance().getLocalizeTextForCall(stateObj.partyNumber);
                            mSingleCallNumber.setText(localizeTextForCall);
                        }
                    }else if(stateObj.isConferenceActive){
                        // The count is one more than the comma-separated pieces of the displayed
                        // name, e.g. "A, B" splits into 2 pieces and is shown as 3.
                        String participants = String.format(getResources().getString(R.string.conference_n_calls), "" + (currentNumberName.split(",").length + 1));
                        mSingleCallNumber.setText(participants);
                        mSingleCallLabel.setVisibility(View.INVISIBLE);
                    }else if (!currentNumberName.replaceAll("\\s+","").equals(stateObj.partyNumber.replaceAll("\\s+",""))) {
                        String localizeTextForCall = LocalizationManager.getInstance().getLocalizeTextForCall(stateObj.partyNumber);
                        mSingleCallNumber.setText(localizeTextForCall);
                    }

                    mSingleCallStatus.setText(CcApi.stateToText(
                            stateObj.state, true));
                    // Connected and offering calls show the running timer in place of the status
                    // text; every other state shows the status text and hides the timer.
                    if (stateObj.state == CcApi.CallStateConnected
                            || stateObj.state == CcApi.CallStateOffering) {
                        mSingleCallStatus.setVisibility(View.INVISIBLE);
                        mSingleCallElapsedTime.setVisibility(View.VISIBLE);
                    } else {
                        mSingleCallStatus.setVisibility(View.VISIBLE);
                        mSingleCallElapsedTime.setVisibility(View.INVISIBLE);
                    }

                    // Passes the active call's state to CallTime so the timer follows the call
                    // shown in the single panel.
                    mActiveCallTime.updateCallState(stateObj);
                } else {
                    // In this branch the keypad is hidden and there are at least two calls, so
                    // swapping is offered exactly when there are two calls. INVISIBLE keeps the
                    // separator's space in the layout.
                    boolean canSwapCalls = false;
                    if (mUIState.getNumCalls() == 2 && !mIsKeypadShowing) {
                        canSwapCalls = true;
                    }

                    mSeparateView.setVisibility(canSwapCalls ? View.VISIBLE
                            : View.INVISIBLE);
                    mSwapCallView.setVisibility(canSwapCalls ? View.VISIBLE
                            : View.INVISIBLE);

                    mSingleCallLayout.setVisibility(View.GONE);

                    // Without a first call the method returns before touching the rows, so they
                    // keep their previous content.
                    callStateObject firstCall = mUIState.getFirstCall();
                    if (firstCall == null) {
                        return;
                    }
                    mFirstCallInfo
                            .setVisibility(firstCall.callId == mUIState.getActiveCallId() ? View.VISIBLE
                                    : (mIsKeypadShowing ? View.GONE
                                            : View.VISIBLE));
                    // updateUI posts its own runnable, so each row is filled after this runnable
                    // has finished.
                    mFirstCallInfoHolder.updateUI(firstCall);

                    if (mUIState.getNumCalls() == 1) {
                        mSecondaryCallInfo.setVisibility(View.INVISIBLE);
                        return;
                    } else {
                        callStateObject secondCall = mUIState.getSecondCall();
                        if (secondCall == null) {
                            return;
                        }
                        mSecondaryCallInfo
                                .setVisibility(secondCall.callId == mUIState
                                        .getActiveCallId() ? View.VISIBLE
                                        : (mIsKeypadShowing ? View.GONE
                                                : View.VISIBLE));
                        mSecondCallInfoHolder.updateUI(secondCall);
                    }
                }

            }

        });
    }

    /**
     * Back returns to the previous screen and the swap button swaps calls; both are also recorded
     * through NewRelicHelpers. Row clicks arrive only after allowSwapCalls(true).
     */
    public void onClick(View v) {
        int btnId = v.getId();
        switch (btnId) {
            case R.id.back_view:
                ScreenManager.getInstance().backToPreviousScreen();
                NewRelicHelpers.recordUserInteractionInAutioCall("ClickBackButton");
                break;
            case R.id.btn_swap_call:
                mInCallScreen.swap();
                NewRelicHelpers.recordUserInteractionInAutioCall("ClickSwapCall");
                break;
            default:
                callStateObject swapCall = null;
                if (btnId == R.id.firstCallInfo) {
                    swapCall = mUIState.getFirstCall();
                } else if (btnId == R.id.secondaryCallInfo) {
                    swapCall = mUIState.getSecondCall();
                }
                // Clicking the active row while it is on hold retrieves it; clicking the inactive
                // row swaps; clicking an active row that is not held does nothing.
                if (swapCall != null) {
                    if (swapCall.callId == mUIState.getActiveCallId()
                            && swapCall.state == CcApi.CallStateOnHold) {
                        mInCallScreen.holdOrRetrieve();
                    } else if (swapCall.callId != mUIState.getActiveCallId()
                            ) {
                        mInCallScreen.swap();
                    }
                }
                break;
        }
    }

    /**
     * A call counts as video only when all three conditions hold: video support, the callMedia
     * value and the availability value. The background is switched right away on the caller's
     * thread, and the text is posted to the UI thread.
     */
    private void setCallTypeText(final callStateObject stateObj,
            final TextView callTypeTextView, final boolean isInComingCall) {
        final boolean isVideoCall = RADialer.mIsSupportVideo
                && stateObj.callMedia == 3
                && configMgr.getVideoCallAVailability() == 0;
        setCallAudioOrVideoBackground(isVideoCall, isInComingCall);

        RADialer.getInstance().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // Ringing calls show state text that depends on whether the call is video.
                // Otherwise a dialling call shows nothing, SIP and cellular-data types show VoIP,
                // plain cellular shows its own label, and any other type shows nothing.
                if (isInComingCall) {
                    callTypeTextView.setText(CcApi.stateToText(stateObj.state,
                            isVideoCall, true));
                } else {
                    int type = stateObj.type;
                    if (stateObj.state == CcApi.CallStateDialling) {
                        callTypeTextView.setText("");
                    } else if (type == CcApi.CallTypeSIP
                            || type == CcApi.CallTypeSIPData
                            || type == CcApi.CallTypeSIPDataRV) {
                        callTypeTextView.setText(R.string.voip);
                    } else if (type == CcApi.CallTypeCell) {
                        callTypeTextView.setText(R.string.cellular_voice_cr);
                    } else if (type == CcApi.CallTypeCellData || type == CcApi.CallTypeCellDataRV) {
                        callTypeTextView.setText(R.string.voip);
                    } else {
                        callTypeTextView.setText("");
                    }
                }
            }

        });
    }

    /**
     * The video background appears only for a ringing video call; in every other case the audio
     * background is shown and the video one is removed from the layout.
     */
    private void setCallAudioOrVideoBackground(boolean isVideoCall,
            boolean isInComingCall) {
        if (isVideoCall && isInComingCall) {
            mVideoBackgroundView.setVisibility(View.VISIBLE);
            mAudioBackgroundView.setVisibility(View.INVISIBLE);
        } else {
            mVideoBackgroundView.setVisibility(View.GONE);
            mAudioBackgroundView.setVisibility(View.VISIBLE);
        }
    }

    private String getLabel(Cursor pCur) {
        String label = "";

        if (pCur != null && pCur.moveToFirst()) {
            int type;
            try {
                type = pCur.getInt(pCur
                        .getColumnIndex("type"));
            } catch (Exception e) {
                return mUnknownStr;
            }

            String labelString = pCur.getString(pCur
                    .getColumnIndex("label"));

            label = ContactsContract.CommonDataKinds.Phone.getTypeLabel(
                    getResources(), type, labelString).toString();
        }

        return label;
    }

    /**
     * View references for one row of the two-call layout, plus the call it currently renders;
     * mCallObj is set only inside updateUI's UI-thread runnable.
     */
    private class CallInfoHolder {
        public View mCoverPhotoView;
        public CircleImageWithText mContactPhoto;
        public TextView mCallName;
        public TextView mElapsedTime;
        public TextView mCallStatus;
        public TextView mPhoneNumber;
        public TextView mLabel;

        private callStateObject mCallObj;

        /**
         * Does nothing until updateUI has assigned a call, and then only for ticks that carry the
         * same call id.
         */
        public void updateElapsedTimeString(int callId, final String elapsedStr) {
            if (mCallObj != null && mCallObj.callId == callId) {
                RADialer.getInstance().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        mElapsedTime.setText(elapsedStr);
                    }
                });
            }
        }

        /**
         * Uses the same naming rules as the single panel, except that a directory match shows the
         * full name without localization. It then binds the contact photo by the displayed name
         * and styles the row as active or inactive, based on the active call id in the last
         * UI-state snapshot.
         */
        public void updateUI(final callStateObject callObj) {
            RADialer.getInstance().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    mCallObj = callObj;

                    String label = null;
                    if (TextUtils.isEmpty(mCallObj.partyNumber)) {
                        if(mCallObj.isConferenceActive){
                            if(TextUtils.isEmpty(mCallObj.partyName)){
                                mCallName.setText(getResources().getString(R.string.caller_anonymous));
                            }else{
                                String localizeTextForCall = mLocalizationManager.getLocalizeTextForCall(mCallObj.partyName);
                                mCallName.setText(localizeTextForCall);
                            }
                        }else if (!TextUtils.isEmpty(mCallObj.partyName)) {
                            String localizeTextForCall = LocalizationManager.getInstance().getLocalizeTextForCall(mCallObj.partyName);
                            mCallName.setText(localizeTextForCall);
                        } else {
                            String localizeTextForCall = LocalizationManager.getInstance().getLocalizeTextForCall(mCallObj.partyNumber);
                            mCallName.setText(localizeTextForCall);
                        }
                    } else {
                        if(mCallObj.isConferenceActive){
                            if(TextUtils.isEmpty(mCallObj.partyName)){
                                mCallName.setText(mUnknownStr);
                            }else{
                                String partyNumber = mCallObj.partyNumber;
                                String partyName = getEnterPriseVmBaseOnNumber(mCallObj.partyName, partyNumber);
                                String localizeBaseOnName = mLocalizationManager.getLocalizeNameForConference(partyName, partyNumber);
                                mCallName.setText(localizeBaseOnName);
                            }
                        }else{
                            Context context = RegisterService.getService();
                            DirectoryDatabase directoryDatabase = DirectoryDatabase
                                    .getInstance(context);
                            DirectoryUserEntry user = directoryDatabase
                                    .getDirectoryUserEntryByNumber(mCallObj.partyNumber);
                            if (user != null) {
                                mCallName.setText(user.getFullName());
                                label = user.getPhoneLabel(getContext(),
                                        mCallObj.partyNumber);
                            }else if (!TextUtils.isEmpty(mCallObj.partyName) && !mCallObj.partyName.equals(mUnknownStr)) {
                                String partyNumber = mCallObj.partyNumber;
                                String partyName = getEnterPriseVmBaseOnNumber(mCallObj.partyName, partyNumber);
                                String localizeBaseOnName = LocalizationManager.getInstance().getLocalizeTextForCall(partyName);
                                mCallName.setText(localizeBaseOnName);
                            } else {
                                mCallName.setText(mUnknownStr);
                            }
                        }
                    }

                    // An empty label falls back to the unknown text, both on screen and in the
                    // call's previousLabel.
                    if (TextUtils.isEmpty(label)) {
                        label = mUnknownStr;
                        mCallObj.previousLabel = mUnknownStr;
                    }else{
                        mCallObj.previousLabel = label;
                    }

                    String currentNumberName = mCallName.getText().toString();
                    // The photo is bound by the displayed name, not by number, so a name change
                    // between updates can change the photo.
                    mContactPhoto.setName(currentNumberName);
                    ContactPhotoManager photoMng = ContactPhotoManager.getInstance(mContext);
                    photoMng.bindPhoto(mContactPhoto.getCircleImageView(), currentNumberName);
                    // The displayed name is written back into the call object, so a later update
                    // starts from this text as the call's party name.
                    mCallObj.partyName = currentNumberName;
                    // Conference rows hide both the number and the label, keeping their space.
                    mPhoneNumber.setVisibility(mCallObj.isConferenceActive ? View.INVISIBLE : View.VISIBLE);
                    mLabel.setVisibility(mCallObj.isConferenceActive ? View.INVISIBLE : View.VISIBLE);
                    // As in the single panel, the number is shown only when it differs from the
                    // name with whitespace ignored.
                    if (!currentNumberName.replaceAll("\\s+","").equals(mCallObj.partyNumber.replaceAll("\\s+",""))) {
                        String localizeTextForCall = LocalizationManager.getInstance().getLocalizeTextForCall(mCallObj.partyNumber);
                        mPhoneNumber.setText(localizeTextForCall);
                    } else {
                        mPhoneNumber.setText("");
                    }
                    mLabel.setText(LocalizationManager.getInstance().getLocalizeTextForCall(label));

                    mCallStatus.setText(CcApi.stateToText(mCallObj.state, true));

                    // Only the active row hides its cover and uses the active colours. It shows
                    // the timer only when connected, shows the status text in every other state,
                    // and feeds CallTime.
                    if (mCallObj.callId == mUIState.getActiveCallId()) {
                        mCoverPhotoView.setVisibility(View.GONE);
                        mCallName.setTextColor(getResources().getColor(
                                R.color.active_call_name));
                        mPhoneNumber.setTextColor(getResources().getColor(
                                R.color.active_call_number));
                        mLabel.setTextColor(getResources().getColor(
                                R.color.active_call_name));
                        mCallStatus.setTextColor(getResources().getColor(
                                R.color.active_call_name));

                        switch (mCallObj.state) {
                            case CcApi.CallStateConnected:
                                mCallStatus.setVisibility(View.GONE);
                                mElapsedTime.setVisibility(View.VISIBLE);
                                break;
                            case CcApi.CallStateIdle:
                                mElapsedTime.setVisibility(View.GONE);
                                mCallStatus.setVisibility(View.VISIBLE);
                                break;
                            case CcApi.CallStateOnHold:
                                mCallStatus.setVisibility(View.VISIBLE);
                                mElapsedTime.setVisibility(View.GONE);
                                break;
                            default:
                                mElapsedTime.setVisibility(View.GONE);
                                mCallStatus.setVisibility(View.VISIBLE);
                                break;
                        }

                        mActiveCallTime.updateCallState(mCallObj);
                    } else {
                        mCallStatus.setVisibility(View.VISIBLE);
                        mElapsedTime.setVisibility(View.GONE);
                        mCoverPhotoView.setVisibility(View.VISIBLE);
                        mCallName.setTextColor(getResources().getColor(
                                R.color.inactive_call_name));
                        mPhoneNumber.setTextColor(getResources().getColor(
                                R.color.inactive_call_number));
                        mLabel.setTextColor(getResources().getColor(
                                R.color.inactive_call_name));
                        mCallStatus.setTextColor(getResources().getColor(
                                R.color.inactive_call_name));
                    }

                }
            });
        }
    }

    /**
     * Records the keypad state and refreshes at once; with the keypad open, updates use the
     * single-call panel.
     */
    public void onShowKepad(boolean show) {
        mIsKeypadShowing = show;
        updateState();
    }

    public LinearLayout getPrimaryCallInfo() {
        return mFirstCallInfo;
    }

    public LinearLayout getSecondaryCallInfo() {
        return mSecondaryCallInfo;
    }

    /**
     * Both row listeners and the swap button's enabled state change together, so row clicks and
     * the swap button are allowed or blocked as one.
     */
    public void allowSwapCalls(boolean allow) {
        if (allow) {
            mFirstCallInfo.setOnClickListener(this);
            mSecondaryCallInfo.setOnClickListener(this);
        } else {
            mFirstCallInfo.setOnClickListener(null);
            mSecondaryCallInfo.setOnClickListener(null);
        }
        mSwapCallView.setEnabled(allow);
    }

    /**
     * Stops the CallTime timer that drives the elapsed-time ticks.
     */
    public void finish() {
        mActiveCallTime.cancelTimer();
    }

    /**
     * Runs only in photo mode 0; in any other mode it reports completion to InCallScreen at once.
     * The drop is the big photo size minus the small one, e.g. 200 - 120 = 80 px, and it drives
     * the text and background animations.
     */
    public void runSingleCallConnectedAnimation() {
        int photoMode = mSingleCallPhotos.getCurrentModePhoto();
        if(photoMode == 0){
            mSingleCallPhotos.updatePhotoSize(false);
            int bigPhotoSize = getResources().getDimensionPixelSize(R.dimen.in_coming_call_photo_width);
            int smallPhotoSize = getResources().getDimensionPixelSize(R.dimen.in_coming_call_photo_small_width);
            float moveDownY = bigPhotoSize - smallPhotoSize;

            translaleSunDotView();
            moveCallTextInfo(moveDownY);
            scaleBackgroundView(moveDownY);

            // The photo's pivot fraction is the small size over the big size, e.g. 120 / 200 =
            // 0.6.
            float photoAnchorPointX = ((float)smallPhotoSize)/bigPhotoSize;
            scalePhoto(photoAnchorPointX);
        }else{
            mInCallScreen.doneCallInfoAnimation();
        }
    }

    /**
     * Starts at 1 / anchor times the view's size (1 / 0.6 ≈ 1.67) and shrinks to 1 over 500 ms,
     * pivoting at that fraction of the width and at the top edge. Its end handler performs the
     * background resize that was skipped during the animation, then reports completion.
     */
    private void scalePhoto(float anchorPointX){
        float scaleXValue = 1.0f / anchorPointX;
        float scaleYValue = 1.0f / anchorPointX;
        ScaleAnimation scaleAnimation = new ScaleAnimation(scaleXValue, 1.0f, scaleYValue, 1.0f, Animation.RELATIVE_TO_SELF,anchorPointX,Animation.RELATIVE_TO_SELF,0.0f);
        scaleAnimation.setDuration(500);
        scaleAnimation.setAnimationListener(new Animation.AnimationListener(){
            @Override
            public void onAnimationEnd(Animation animation) {
                updateBackgroundLayoutHeightByParentView();
                mInCallScreen.doneCallInfoAnimation();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        });
        mSingleCallPhotos.startAnimation(scaleAnimation);
    }

    /**
     * TranslateAnimation with absolute pixel values: the text block starts fromYValue pixels below
     * its place and slides up over 500 ms; X stays fixed at 1 px.
     */
    private void moveCallTextInfo(float fromYValue){
        TranslateAnimation translateAnimation = new TranslateAnimation(
            1.0f, 1.0f,
            fromYValue, 1.0f);
        translateAnimation.setDuration(500);
        mCallTextInfoView.startAnimation(translateAnimation);
    }

    /**
     * Starts the background stretched to its old height and shrinks it to the new one, pivoting at
     * the top. E.g. height 400 and ySize 80 give 320, anchor 0.8 and start scale 1.25; a zero
     * height makes the ratio non-finite.
     */
    private void scaleBackgroundView(float ySize){
        float backgroungLayoutCurrentHeight = (float)mAudioBackgroundLayout.getHeight();
        float backgroungLayoutAfterAnimationHeight = backgroungLayoutCurrentHeight - ySize;

        float anchorPointY = backgroungLayoutAfterAnimationHeight/backgroungLayoutCurrentHeight;

        float scaleValueOfY = 1.0f/anchorPointY;
        ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, 1.0f, scaleValueOfY, 1.0f, Animation.RELATIVE_TO_SELF,anchorPointY,Animation.RELATIVE_TO_SELF,0.0f);
        scaleAnimation.setDuration(500);
        mAudioBackgroundLayout.startAnimation(scaleAnimation);
    }

    /**
     * Moves the full sun dot up by mSundotMovingNewY pixels over 500 ms; fill-after is not set, so
     * the view returns to its layout position when the animation ends.
     */
    private void translaleSunDotView(){
        TranslateAnimation translateAnimation = new TranslateAnimation(
            1.0f, 1.0f,
            1.0f, -mSundotMovingNewY);
        translateAnimation.setDuration(500);
        mSunDotAnimationView.startAnimation(translateAnimation);
    }

}
