/*
 * Drives a full-screen in-call view: it wires the call card, the mid-call option buttons and a
 * DTMF keypad from one layout, then keeps them in step with call-state and audio-route events from
 * the shared UI engine. Engine listeners are added in onResume, only while the mid-call screen is
 * not done, and removed in onPause. Call-state events arrive off the UI thread and are posted to
 * it; a first connect of a single SIP call runs a two-step animation chain, while a disconnect or
 * idle event with the mid-call screen done tears the screen down. User actions such as mute,
 * speaker, hold, merge, transfer, handover and decline-with-message are forwarded to the engine,
 * and the speaker and Bluetooth flags change only when route information comes back.
 */
package com.belneza.connect.ui.mainscreen;

import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.CallLog;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.belneza.connect.CallControlUIState;
import com.belneza.connect.CallInfo;
import com.belneza.connect.CallTime;
import com.belneza.connect.DTMFTwelveKeyDialer;
import com.belneza.connect.DTMFTwelveKeyDialerView;
import com.belneza.connect.LogManager;
import com.belneza.connect.MidCallOptionsUI;
import com.belneza.connect.R;
import com.belneza.connect.RADialer;
import com.belneza.connect.RADialerUIEngine;
import com.belneza.connect.RADialerUIListener;
import com.belneza.connect.RegisterService;
import com.belneza.connect.VideoManager;
import com.belneza.connect.contact.ContactPhotoManager;
import com.belneza.connect.dialog.DialogManager;
import com.belneza.connect.jni.ax.AxUtils;
import com.belneza.connect.jni.callcontrol.CcApi;
import com.belneza.connect.manager.ScreenManager;
import com.belneza.connect.ui.KeypadButton;
import com.belneza.connect.ui.PeUIBuddy;
import com.belneza.connect.ui.slidingmenu.framework.RADialerMainScreenAbstract;
import com.belneza.connect.util.NewRelicHelpers;

import java.util.ArrayList;
import java.util.List;

import org.webrtc.voiceengine.AudioDeviceAndroid;

/**
 * Call control screen, which is not displayed as a dialog.
 * Fullscreen call control, pushed in normal transitional navigation.
 * This class gets the call information and makes it displayable,
 * reacts on various events.
 */
public class InCallScreen extends RADialerMainScreenAbstract
        implements RADialerUIListener, View.OnClickListener, RADialerUIEngine.RADialerRegisterListener {

    /**
     * Call card view; onCreateContentView gives it a back-reference to this screen and the audio
     * and video background layouts.
     */
    private CallInfo mCallInfo;
    private MidCallOptionsUI mMidcallOptions;
    /**
     * Keypad view inside the DTMF layout; mDialer is the controller built over it.
     */
    private DTMFTwelveKeyDialerView mDialerView;
    private View mDTMFLayout;
    private View mDTMFClose;
    private KeypadButton mDTMFEndCall;
    /**
     * Keypad controller whose digits are cleared on swap and when the call ends with the mid-call
     * screen done.
     */
    private DTMFTwelveKeyDialer mDialer;

    /**
     * Shared call-control state taken from the engine in onCreate; mute, merge intent and transfer
     * state live here and are changed alongside the matching engine calls.
     */
    private CallControlUIState mUiState;
    private RADialerUIEngine mRaUIEngine;
    private ContactPhotoManager mContactPhotoManager;
    private RelativeLayout mAudioRoutingLayout;
    private ListView mAudioRoutingListView;
    
    /**
     * Audio-route mirror written only by audioRouteEventReceived and
     * updateAudioRouteByGettingCurrentRouting; the toggle methods read it to work out the
     * requested value but never write it.
     */
    private boolean mSpeaker = false;
    private boolean mBluetooth = false;

    /**
     * Set while the connect animation chain runs; the call card and options can read them through
     * the public getters.
     */
    private boolean mCallInfoAnimationInProgress = false;
    private boolean mOptionButtonsAnimationInProgress = false;

    String tag = InCallScreen.class.getSimpleName();

    public RelativeLayout getAudioRoutingLayout() {
        return mAudioRoutingLayout;
    }

    public ListView getAudioRoutingListView() {
        return mAudioRoutingListView;
    }

    public void setIsCallInfoAnimationInProgress(boolean isCallInfoTimeAnimationInProgress) {
        this.mCallInfoAnimationInProgress = isCallInfoTimeAnimationInProgress;
    }

    public boolean isCallInfoAnimationInProgress() {
        return mCallInfoAnimationInProgress;
    }

    public void setIsOptionButtonsAnimationInProgress(boolean isOptionButtonsAnimationInProgress) {
        this.mOptionButtonsAnimationInProgress = isOptionButtonsAnimationInProgress;
    }

    public boolean isOptionButtonsAnimationInProgress() {
        return mOptionButtonsAnimationInProgress;
    }

    public boolean isSpeakerOn() {
        return mSpeaker;
    }

    public boolean isBluetoothOn() {
        return mBluetooth;
    }

    public static InCallScreen newInstance(int screenType) {
        InCallScreen screen = new InCallScreen();
        // Stores the screen type through the base class before the screen is shown.
        screen.packInitParams(screenType);
        return screen;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The engine and its UI state come from the running service here and are used by every
        // later lifecycle and action method, so they must exist before onResume.
        super.onCreate(savedInstanceState);

        mRaUIEngine = RegisterService.getService().getUIEngine();
        mUiState = mRaUIEngine.getUIState();
        mContactPhotoManager = ContactPhotoManager.getInstance(mContext);
        RADialer.dismissDialogs();
    }

    @Override
    public void loadHeader() {
        super.createHeader(-1);
    }

    @Override
    public void refreshActionBarContent() {
        // The header is hidden on every refresh, so the in-call layout fills the screen.
        mHeaderLayout.setVisibility(View.GONE);
    }

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflated without attaching to the container; the base class decides where the returned
        // root goes.
        mRootView = inflater.inflate(R.layout.incall_screen, container, false);
        mAudioRoutingLayout = (RelativeLayout) mRootView.findViewById(R.id.audio_routing_layout);
        mAudioRoutingListView = (ListView) mRootView.findViewById(R.id.audio_routing_listview);
        RelativeLayout backgroundLayout = (RelativeLayout) mRootView.findViewById(R.id.background_layout);
        RelativeLayout videoBackgroundLayout = (RelativeLayout) mRootView.findViewById(R.id.video_background_layout);
        mCallInfo = (CallInfo) mRootView.findViewById(R.id.callCard);
        // Both the call card and the options view get this screen so they can call its actions and
        // animation callbacks.
        mCallInfo.setInCallScreen(this);
        mCallInfo.setAudioBackgroundLayout(backgroundLayout);
        mCallInfo.setVideoBackgroundLayout(videoBackgroundLayout);
        mMidcallOptions = (MidCallOptionsUI) mRootView.findViewById(R.id.midCallOptionsUi);
        RelativeLayout replyMessageLayout = (RelativeLayout) mRootView.findViewById(R.id.reply_message_layout);

        mMidcallOptions.setInCallScreen(this);
        mMidcallOptions.setReplyMessageLayout(replyMessageLayout);

        mDTMFLayout = mRootView.findViewById(R.id.dtmf_parent_layout);
        mDTMFEndCall = (KeypadButton) mRootView.findViewById(R.id.dtmf_end_call);
        mDTMFClose = mRootView.findViewById(R.id.dtmf_close);

        // Only these two DTMF buttons use this screen as click listener; onClick tells them apart
        // by id.
        mDTMFEndCall.setOnClickListener(this);
        mDTMFClose.setOnClickListener(this);

        mDialerView =
                (DTMFTwelveKeyDialerView) mRootView.findViewById(R.id.non_drawer_dtmf_dialer);
        // The controller is bound to this screen and the keypad view, and is driven by showDialpad
        // and hideDialpad through onDialerOpen and onDialerClose.
        mDialer = new DTMFTwelveKeyDialer(this, mDialerView);
        mDTMFEndCall.setCircleImageData(R.drawable.icon_end_call, 48L, 48L);

        KeypadButton one = (KeypadButton) mDialerView.findViewById(R.id.one);
        KeypadButton two = (KeypadButton) mDialerView.findViewById(R.id.two);
        KeypadButton three = (KeypadButton) mDialerView.findViewById(R.id.three);
        KeypadButton four = (KeypadButton) mDialerView.findViewById(R.id.four);
        KeypadButton five = (KeypadButton) mDialerView.findViewById(R.id.five);
        KeypadButton six = (KeypadButton) mDialerView.findViewById(R.id.six);
        KeypadButton seven = (KeypadButton) mDialerView.findViewById(R.id.seven);
        KeypadButton eight = (KeypadButton) mDialerView.findViewById(R.id.eight);
        KeypadButton nine = (KeypadButton) mDialerView.findViewById(R.id.nine);
        KeypadButton star = (KeypadButton) mDialerView.findViewById(R.id.star);
        KeypadButton zero = (KeypadButton) mDialerView.findViewById(R.id.zero);
        KeypadButton pound = (KeypadButton) mDialerView.findViewById(R.id.pound);

        // Each key gets its main label and a secondary line; one has an empty secondary line, star
        // and pound get null, and zero shows a plus.
        one.setStringData("1", "");
        two.setStringData("2", "ABC");
        three.setStringData("3", "DEF");
        four.setStringData("4", "GHI");
        five.setStringData("5", "JKL");
        six.setStringData("6", "MNO");
        seven.setStringData("7", "PQRS");
        eight.setStringData("8", "TUV");
        nine.setStringData("9", "WXYZ");
        star.setStringData("*", null);
        zero.setStringData("0", "+");
        pound.setStringData("#", null);

        Resources resource = getResources();
        // All twelve keys use the same pair of colors for their two text lines.
        one.setTextLineColor(resource.getColor(R.color.black_light), resource.getColor(R.color.grey_lower));
        two.setTextLineColor(resource.getColor(R.color.black_light), resource.getColor(R.color.grey_lower));
        three.setTextLineColor(resource.getColor(R.color.black_light), resource.getColor(R.color.grey_lower));
        four.setTextLineColor(resource.getColor(R.color.black_light), resource.getColor(R.color.grey_lower));
        five.setTextLineColor(resource.getColor(R.color.black_light), resource.getColor(R.color.grey_lower));
        six.setTextLineColor(resource.getColor(R.color.black_light), resource.getColor(R.color.grey_lower));
        seven.setTextLineColor(resource.getColor(R.color.black_light), resource.getColor(R.color.grey_lower));
        eight.setTextLineColor(resource.getColor(R.color.black_light), resource.getColor(R.color.grey_lower));
        nine.setTextLineColor(resource.getColor(R.color.black_light), resource.getColor(R.color.grey_lower));
        star.setTextLineColor(resource.getColor(R.color.black_light), resource.getColor(R.color.grey_lower));
        zero.setTextLineColor(resource.getColor(R.color.black_light), resource.getColor(R.color.grey_lower));
        pound.setTextLineColor(resource.getColor(R.color.black_light), resource.getColor(R.color.grey_lower));

        return mRootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the pause in onPause so photo loading runs only while the screen is resumed.
        mContactPhotoManager.resume();

        // Nothing happens unless this screen is the current page and the app is in the foreground;
        // in that case no observers are added either.
        if (mContext.getCurrentPage() instanceof InCallScreen
                && RADialerUIEngine.getInstance().isAppInForeground()) {
            RADialerUIEngine.getInstance().setBluetoothSwap(true);
            LogManager.getInstance().debug(tag, "InCallScreen.onResume() - app in forground");

            // With the mid-call screen done or a password change under way, the else branch stops
            // the call timer and leaves the screen 100 ms later instead of setting it up.
            if (!RADialerUIEngine.getInstance().getUIState().isMidcallScreenDone() && !RADialer.isUpdatingOrChangingPassword()) {

                // Added on each qualifying resume and removed in onPause, so events reach the
                // screen only while it is showing.
                mRaUIEngine.addRADialerUIObserver(this);
                mRaUIEngine.addRegisterObserver(this);

                if (mUiState.getActiveCall().callType == CallLog.Calls.OUTGOING_TYPE) {
                    // Only outgoing calls reset the last call choice, passing -1.
                    mContext.setCallUsingLastChoice(-1);
                }

                // addCall records whether the call was unmuted before it forced mute; returning
                // here undoes that once. Example: call unmuted, user taps add call, so the flag is
                // true and mute is set; on resume mute is cleared and the flag reset.
                if (mRaUIEngine.isUnmuteCallWhenIncallScreenSelected() && mUiState.isMute()) {
                    // un-mute call when open the incall screen because in AddCallTransfer screen, the app fires mute call if any
                    mUiState.setMute(false);
                    mRaUIEngine.mute(false, false);
                }
                // Cleared on every resume, so a later resume never unmutes on a stale flag.
                mRaUIEngine.setUnmuteCallWhenIncallScreenSelected(false);

                // Syncs the speaker and Bluetooth flags with the engine's current route before the
                // first refresh.
                audioRouteEventReceived(mRaUIEngine.GetCallAudioRoute(), mRaUIEngine.GetCallAudioRouteState());
                // Dialogs stay hidden while the screen shows; onPause shows them again.
                DialogManager.getInstance().hideAllDialogs();
                initScreenOn();
                updateState();
            } else {
                CallTime.cancel();
                // Close the in-call screen shortly after resuming
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        backToPreviousScreen();
                    }
                }, 100);
            }
        }
    }


    @Override
    public void onPause() {
        // Teardown order: observers removed, hidden dialogs restored, then photo loading paused.
        LogManager.getInstance().debug(tag, "InCallScreen.onPause()");

        super.onPause();
        mRaUIEngine.removeRADialerUIObserver(this);
        mRaUIEngine.removeRegisterObserver(this);
        DialogManager.getInstance().showHiddenDialogs();
        mContactPhotoManager.pause();
    }

    @Override
    public void callStateObjectReceived(final CcApi.callStateObject callObj) {
        // The engine reports on its own thread; the views are updated on the UI thread.
        mContext.runOnUiThread(new Runnable() {
            public void run() {
                onCallStateChanged(callObj);
            }
        });
    }

    /**
     * Connected and handover refresh the views and return; idle and disconnected break out to the
     * teardown below; any other state only refreshes.
     */
    private void onCallStateChanged(CcApi.callStateObject callObj) {
        switch (callObj.state) {
            case CcApi.CallStateConnected:
                // The connect animation is for the first connect of a single SIP call; the flag on
                // the call object keeps it from running again when connected is reported again for
                // that call.
                if (mUiState.getNumCalls() == 1) {
                    CcApi.callStateObject activeCallObj = mRaUIEngine.getUIState().getActiveCall();
                    if (activeCallObj.type == CcApi.CallTypeSIP && !activeCallObj.isAlreadyRunConnectedAnimation) {
                        // This flag is set only when the animation actually starts here.
                        activeCallObj.isAlreadyRunConnectedAnimation = true;

                        // Repeats the call count and adds the foreground check; in the background
                        // the flag is still set, so that call never animates.
                        if (mUiState.getNumCalls() == 1 && mRaUIEngine.isAppInForeground()) {
                            mCallInfoAnimationInProgress = true;
                            mCallInfo.runSingleCallConnectedAnimation();
                            mMidcallOptions.runSlidingEndButtonAnimation();
                        }
                        updateState();
                        return;
                    }
                }

                // mergeCalls sets this intent when both calls are held and retrieves one; the
                // connected event for that call lands here and completes the merge. Example: two
                // held calls, user taps merge, one is retrieved, connected arrives with two calls
                // and merge2Calls runs.
                if (mUiState.getNumCalls() == 2 && mUiState.isUserIntendMergeCall()) {
                    mUiState.setUserItendMergeCall(false);
                    merge2Calls();
                }
                // fall through
            case CcApi.CallStateHandover: {
                CcApi.callStateObject activeCallObj = mRaUIEngine.getUIState().getActiveCall();

                // Only cell calls close the keypad on connect or handover.
                if (activeCallObj != null && activeCallObj.type == CcApi.CallTypeCell) {
                    hideDialpad();
                }
                updateState();
                return;
            }
            case CcApi.CallStateIdle:
            case CcApi.CallStateDisconnected:
                break;
            default:
                updateState();
                return;
        }

        // With the mid-call screen done, the digits are cleared, the dialpad is closed, and the
        // screen leaves if the app is in the foreground. It leaves once: the disconnected and idle
        // events both find the mid-call screen done, and a second back would pass through the
        // screen the call started from (Recent then marks missed calls seen).
        if (mUiState.isMidcallScreenDone()) {
            AxUtils.axLog(4, 1, "InCallScreen.eventReceived(): No active calls. Hiding the dialpad and the mid-call screen.\n");
            mDialer.clearDigits();
            hideDialpad();
            removeAllDialog();

            // Leaves only when this screen is the current page, so a screen opened on top is not
            // popped.
            if (RADialerUIEngine.getInstance().isAppInForeground() && mContext.getCurrentPage() == this) {
                backToPreviousScreen();
            }
            // Only the disconnected event resets the native-call launch counter, not idle.
            if (callObj.state == CcApi.CallStateDisconnected) {
                RADialer.getInstance().resetLaunchNativeCallCounter();
            }
            if (mRaUIEngine.isAppInBackgroundWhenCalling()) {
                // call came up from background, so move the app back there once it has ended
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        AxUtils.axLog(4, 1, "InCallScreen.eventReceived: call is just come up from background, call is ended then move app to background\n");
                        mContext.moveTaskToBack(true);
                    }
                }, 50);
            }
            mRaUIEngine.setMidCallScreenUp(false);

            // Clears the forced network selection that handover() may have set.
            RegisterService.getService().getComManager().clearForceNetworkSelection();
        } else {
            // With the mid-call screen not done, calls remain; if the active call is the current
            // active video call, the video screen is started.
            CcApi.callStateObject activeCall = mUiState.getActiveCall();

            if (activeCall != null) {
                VideoManager vm = RegisterService.getService().getVideoManager();
                if (vm != null && vm.getVideoCallId() == activeCall.callId && vm.getVideoActive()) {
                    AxUtils.axLog(4, 1, "InCallScreen.eventReceived: active call is video, start VideoScreen\n");
                    mRaUIEngine.startVideoScreen();
                }
            }
        }

        // Runs for idle and disconnected events whether or not the mid-call screen is done.
        if (RADialer.getInstance() != null && RADialer.getInstance().canCloseRvNotificationWhenCallEnds()) {
            RADialer.getInstance().closeReverseNotification();
        }

        updateState();
    }

    /**
     * Second step of the connect chain: the call-info animation ends, the option buttons animation
     * starts, and doneOptionButtonsAnimation closes the chain with a full refresh.
     */
    public void doneCallInfoAnimation() {
        mCallInfoAnimationInProgress = false;
        mOptionButtonsAnimationInProgress = true;
        updateCallInfoAndRunOptionsButtonAnimation();
    }

    public void doneOptionButtonsAnimation() {
        mOptionButtonsAnimationInProgress = false;
        updateState();
    }

    private void updateCallInfoAndRunOptionsButtonAnimation() {
        mCallInfo.updateState();
        mMidcallOptions.runAppearingButtonsAnimation();
    }

    /**
     * Full refresh of both views from the shared UI state; called after nearly every event.
     */
    public void updateState() {
        mCallInfo.updateState();
        mMidcallOptions.updateState();
    }

    @Override
    public void audioRouteEventReceived(int route, int state) {
        // Route 4 sets Bluetooth from state and clears the speaker; route 1 sets the speaker from
        // state and clears Bluetooth only when the speaker turns on; routes 2 and 3 clear both
        // only when state is 1. Example: route 1, state 0 turns the speaker off and leaves
        // Bluetooth as it was.
        LogManager.getInstance().debug(tag, "audioRouteEventReceived: route=" + route + " state=" + state);
        // update the UI based on the new audio route event
        if (route == 4) {
            mBluetooth = (state == 1 ? true : false);
            if (mBluetooth) {
                RADialerUIEngine.getInstance().setBluetoothSwap(true);
            }
            mSpeaker = false;
        } else if (route == 1) {
            mSpeaker = (state == 1 ? true : false);
            if (mSpeaker) {
                mBluetooth = false;
            }
        } else if (route == 2) {
            if (state == 1) {
                mSpeaker = false;
                mBluetooth = false;
            }
        } else if (route == 3) {
            if (state == 1) {
                mSpeaker = false;
                mBluetooth = false;
            }
        } else {
            LogManager.getInstance().debug(tag, "unknown audio route event");
        }

        updateAudioRouteIcon();
    }

    /**
     * Bluetooth takes precedence: when it is on, the speaker state is not pushed to the option
     * buttons.
     */
    private void updateAudioRouteIcon() {
        if (mMidcallOptions != null) {
            if (mBluetooth) {
                mMidcallOptions.updateBluetoothState(mBluetooth);
            } else {
                mMidcallOptions.updateSpeakerState(mSpeaker);
            }
        }
    }

    private void initScreenOn() {
        // Keeps the screen on, shows the option buttons and sets up the proximity sensor before
        // reading the route.
        mContext.setScreenOn();

        mCallInfo.updateState();
        mMidcallOptions.setVisibility(View.VISIBLE);
        mRaUIEngine.initProximityForTurningScreenOff();
        updateAudioRouteByGettingCurrentRouting();
    }

    /**
     * Unlike the event handler, every known route sets both flags; an unknown route leaves them
     * unchanged.
     */
    private void updateAudioRouteByGettingCurrentRouting() {
        CcApi.callStateObject activeCallObj = mUiState.getActiveCall();

        // if activeCallObj is null, do not update audio route because no call is active
        if (activeCallObj != null) {
            // Reads the route straight from the audio device layer instead of the engine.
            int route = AudioDeviceAndroid.GetAudioRouteStatus(true);
            LogManager.getInstance().debug(tag, "updateBluetoothSpeakerMuteButton: route=" + route);
            // update the UI based on the new audio route event
            if (route == 4) {
                mBluetooth = true;
                mSpeaker = false;
                RADialerUIEngine.getInstance().setBluetoothSwap(true);
            } else if (route == 1) {
                mSpeaker = true;
                mBluetooth = false;
            } else if (route == 2) {
                mSpeaker = false;
                mBluetooth = false;
            } else if (route == 3) {
                mSpeaker = false;
                mBluetooth = false;
            } else {
                LogManager.getInstance().debug(tag, "unknown audio route event");
            }

            updateAudioRouteIcon();
        }
    }

    /**
     * Actions
     */
    public boolean isDialPadShow() {

        // Visibility of the DTMF layout is the only record of whether the keypad is open.
        return mDTMFLayout.getVisibility() == View.VISIBLE;
    }

    public void showDialpad() {
        // Runs on the caller's thread, unlike hideDialpad, which is posted to the UI thread.
        mDTMFLayout.setVisibility(View.VISIBLE);
        mDialer.onDialerOpen();
    }

    public void hideDialpad() {
        // Posted through the main activity so it can be called from any thread.
        RADialer.getInstance().runOnUiThread(new Runnable() {
            public void run() {
                mDTMFLayout.setVisibility(View.GONE);
                mDialer.onDialerClose();
            }
        });
    }

    public void onDialpadClose() {
        // Posted like hideDialpad; switches the call card and option buttons back from keypad
        // mode.
        RADialer.getInstance().runOnUiThread(new Runnable() {
            public void run() {
                mCallInfo.onShowKepad(false);
                mMidcallOptions.onDialpadClose();
            }
        });
    }

    public void onDialpadOpen() {
        mCallInfo.onShowKepad(true);
        mMidcallOptions.onDialpadOpen();
    }

    public void holdOrRetrieve() {
        AxUtils.axLog(8, 1, "InCallScreen.hold()");
        mRaUIEngine.holdOrRetrieve();
    }

    public void consultTransferComplete() {
        AxUtils.axLog(8, 1, "InCallScreen.consultTransferComplete()");
        mRaUIEngine.consultTransferComplete();
    }

    public void swap() {
        AxUtils.axLog(8, 1, "InCallScreen.swap()");
        mRaUIEngine.swap();
        mDialer.clearDigits();
    }

    public void toggleMute() {
        // The new value is the opposite of the shared mute state; the UI state is set before the
        // engine call, and the log prints the new value.
        boolean mute = mUiState.isMute();
        AxUtils.axLog(8, 1, "InCallScreen.toggleMute(): Setting new value. isMute=" + (!mute ? "true" : "false"));
        mUiState.setMute(!mute);
        mRaUIEngine.mute(!mute, false);
        NewRelicHelpers.recordClickMute("IncallScreen", !mute);
    }

    public void activeHandset() {
        LogManager.getInstance().debug(tag, "InCallScreen.activeHandset()");
        mRaUIEngine.activeHandset();
        NewRelicHelpers.recordClickHandset("IncallScreen", true);
    }

    public void toggleSpeakerPhone() {
        // Only asks the engine for the opposite of the mirrored value; mSpeaker and the icon
        // change when the route event comes back.
        boolean newspeaker = !mSpeaker;
        LogManager.getInstance().debug(tag, "InCallScreen.toggleSpeakerPhone(): Setting new value. newspeaker=" + newspeaker);
        mRaUIEngine.setSpeakerPhone(newspeaker);
        NewRelicHelpers.recordClickSpeaker("IncallScreen", newspeaker);
    }

    public void toggleBluetooth() {
        // Same pattern as the speaker toggle, driven by the mirrored Bluetooth flag.
        boolean newbluetooth = !mBluetooth;
        LogManager.getInstance().debug(tag, "InCallScreen.toggleBluetooth(): Setting new value. newbluetooth=" + newbluetooth);
        mRaUIEngine.setBluetooth(newbluetooth);
        NewRelicHelpers.recordClickBluetooth("IncallScreen", newbluetooth);
    }

    public void ignoreCall(int callId) {
        AxUtils.axLog(8, 1, "InCallScreen.ignoreCall() - callId:" + callId);
        mRaUIEngine.ignoreCall(callId);
    }

    public void endCall() {
        AxUtils.axLog(8, 1, "InCallScreen.endCall()");
        mRaUIEngine.endCall();
    }

    public void declineAndMessage(String message) {
        LogManager.getInstance().debug(tag, "InCallScreen.declineAndMessage()\n");
        // The call is ended first; the name and number are then read from the call card for the
        // message.
        mRaUIEngine.endCall();
        String callName = mCallInfo.getSingleCallName();
        PeUIBuddy buddy = mRaUIEngine.getPeUIEngine().getPeUIBuddyByName(callName);

        // A buddy matched by the displayed name gets an IM session, or a chat screen when the
        // message is empty; otherwise the native SMS composer opens on an smsto URI with the
        // card's number.
        if (buddy != null) {
            LogManager.getInstance().info(tag, "InCallScreen.declineAndMessage(): Sending IM. buddy.uiID=" + buddy.getUiID()
                    + "callName=" + callName + "message=" + message + "\n");

            if (TextUtils.isEmpty(message)) {
                ScreenManager.getInstance().openChatScreenByBuddyID(buddy.getUiID(), buddy.getUri());
            } else {
                List<PeUIBuddy> recips = new ArrayList<PeUIBuddy>();
                recips.add(buddy);
                mRaUIEngine.getPeUIEngine().startIMSession(message, recips);
            }

        } else {
            String pNumber = mCallInfo.getSingleCallNumber();
            LogManager.getInstance().info(tag, "InCallScreen.declineAndMessage(): Sending native SMS. phoneNumber='" + pNumber + "'\n");
            String url = "smsto:" + pNumber;

            Intent sendIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
            sendIntent.putExtra("sms_body", "" + message);
            sendIntent.putExtra("compose_mode", true);

            startActivity(sendIntent);
        }
    }

    public void answer(int callId) {
        AxUtils.axLog(8, 1, "InCallScreen.answer()");
        // Bluetooth swap is enabled before answering, as onResume and the Bluetooth route do.
        RADialerUIEngine.getInstance().setBluetoothSwap(true);
        mRaUIEngine.answer(callId);
    }

    public void answerAndEnd(int callMedia) {
        AxUtils.axLog(8, 1, "InCallScreen.answerAndEnd() - callMedia:" + callMedia);
        mRaUIEngine.answerAndEnd(callMedia);
    }

    // The user wants to add a caller to the current call
    public void addCall() {
        AxUtils.axLog(8, 1, "InCallScreen.addCall()");
        mUiState.startAddCaller();

        // Stores whether the call should be unmuted when the in-call screen is shown again, true
        // only when the call is not muted now; onResume reads and clears it.
        mRaUIEngine.setUnmuteCallWhenIncallScreenSelected(!mUiState.isMute());
        mUiState.setMute(true);
        mRaUIEngine.mute(true, true);
        // The keypad opens as an extension screen while the current call stays muted.
        mContext.openScreenAsExtend(ScreenManager.KEYPAD_SCREEN);
    }

    // The user wants to add video to the current call
    public void addVideo() {
        AxUtils.axLog(8, 1, "InCallScreen.addVideo()");
        mRaUIEngine.addVideo();
    }

    // The user wants to hand the active call over between the cellular network and the other network
    public void handover() {
        AxUtils.axLog(8, 1, "InCallScreen.handover(): mUiState.isCellCall=" + (mUiState.isActiveCallCellCall() ? "true" : "false"));

        // A cell call is handed over with selection 0 and handover arguments (1, 0); any other
        // call uses selection 2 and (2, 0). The forced selection is cleared when the call ends.
        if (mUiState.isActiveCallCellCall()) {
            RegisterService.getService().getComManager().setForceNetworkSelection(0);
            CcApi.getInstance().callCtrlBeginHandover(1, 0);
        } else {
            RegisterService.getService().getComManager().setForceNetworkSelection(2);
            CcApi.getInstance().callCtrlBeginHandover(2, 0);
        }
    }

    // The user wants to merge calls. If there are two calls on hold, first resume one of 
    // them which will result in a call here getting merged when the callstate becomes connected
    public void mergeCalls() {
        AxUtils.axLog(8, 1, "InCallScreen.mergeCalls()");

        // Retrieving a held call sets the merge intent; the merge itself waits for the connected
        // event in onCallStateChanged.
        if (mUiState.isTwoCallOnHold()) {
            mRaUIEngine.holdOrRetrieve();
            mUiState.setUserItendMergeCall(true);
        } else {
            merge2Calls();
        }
    }

    private void merge2Calls() {
        // UI state is merged before the engine is told to merge.
        mUiState.mergeCalls();
        mRaUIEngine.mergeCalls();
    }

    /**
     * Starts a call transfer and opens the transfer screen,
     * from where a contact can be selected for the transfer.
     */
    public void openTransferScreen() {
        AxUtils.axLog(8, 1, "InCallScreen.transfer(): Go to transfer screen.\n");
        // Transfer state starts even if no activity is there to open TRANSFER_SCREEN.
        mUiState.startCallTransfer();
        // The transfer screen opens only when the main activity instance exists.
        if (RADialer.getInstance() != null) {
            RADialer.getInstance().openScreen(ScreenManager.TRANSFER_SCREEN);
        }
    }

    public void endTransfer() {
        AxUtils.axLog(8, 1, "InCallScreen.endTransfer()");
        // Ends the transfer state and refreshes only the call card.
        mUiState.endCallTransfer();
        mCallInfo.updateState();
    }

    public int getActionBarHeight() {
        DisplayMetrics metrics = new DisplayMetrics();
        mContext.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Multiplies the action bar root's layout height by display density. Example: height 48 at
        // density 2.0 gives 96.
        return (int) (mActionBar.getRootView().getLayoutParams().height * metrics.density);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    
    public void removeAllDialog() {
    }

    public void allowSwapCalls(boolean isAllowSwap) {
        LogManager.getInstance().debug(tag, "allowSwapCalls(): isAllowSwap=" + isAllowSwap);
        // Forwarded to the call card, which decides whether calls can be swapped.
        mCallInfo.allowSwapCalls(isAllowSwap);
    }

    public void onClick(View v) {
        // Ends the call for the DTMF end button; the close button hides the keypad.
        if (v.getId() == R.id.dtmf_end_call) {
            endCall();
        } else if (v.getId() == R.id.dtmf_close) {
            hideDialpad();
        }
    }

    /**
     * Interface implementation
     */

    @Override
    public void eventRegisterReceived() {
        // Register events are forwarded only once the options view exists.
        if (mMidcallOptions != null) {
            mMidcallOptions.eventRegisterReceived();
        }
    }
}
