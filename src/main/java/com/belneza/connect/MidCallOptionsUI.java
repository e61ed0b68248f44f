/*
 * Builds the in-call control panel as a FrameLayout that inflates a grid of InCallButtons. It
 * shows, hides and enables those buttons from a call-state snapshot taken from the UI engine, and
 * forwards taps to the InCallScreen. onFinishInflate binds the buttons, sizes them and routes
 * their image clicks to this class, and sets their artwork. setInCallScreen must supply the screen
 * before updateState does anything; it also wires the audio-route overlay, and
 * setReplyMessageLayout wires the reply-message overlay. Both overlays feed onItemClick, which
 * tells them apart by list id. The two animation methods rerun doUpdateState and report completion
 * back to the screen.
 */
package com.belneza.connect;

import android.app.AlertDialog;
import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.belneza.connect.dialog.DialogManager;
import com.belneza.connect.jni.ax.AxLog;
import com.belneza.connect.jni.callcontrol.CcApi;
import com.belneza.connect.jni.configmgr.configMgr;
import com.belneza.connect.ui.InCallButton;
import com.belneza.connect.ui.adapter.OverlayOptionsAdapter;
import com.belneza.connect.ui.mainscreen.InCallScreen;
import com.belneza.connect.util.NewRelicHelpers;

import java.util.ArrayList;

import org.webrtc.voiceengine.AudioDeviceAndroid;

public class MidCallOptionsUI extends FrameLayout implements View.OnClickListener, View.OnLongClickListener, AdapterView.OnItemClickListener {
  
  /**
   * Log tag for this class. onClick declares a local variable with the same name, which hides this
   * field inside that method.
   */
  String tag = "MidCallOptionUI";
  private InCallButton mHandoverButton;
  private InCallButton mAddButton;
  private InCallButton mAddVideoButton;
  private InCallButton mMergeButton;
  private InCallButton mOutgoingCallMuteButton;
  private InCallButton mTransferButton;
  private InCallButton mMoveButton;
  private InCallButton mHoldButton;
  private InCallButton mAudioButton;
  private InCallButton mDialpadButton;
  private InCallButton mEndButton;
  private InCallButton mEndTransferButton;
  private InCallButton mCompleteTransferButton;
  private InCallButton mMuteButton;
  private InCallButton mIgnoreBtn;
  private InCallButton mMessageBtn;
  private InCallButton mEndAcceptBtn;
  private InCallButton mHoldAcceptBtn;
  private InCallButton mAnswerBtn;
  private InCallButton mAnswerVideoBtn;
  private InCallButton mEndAcceptVideoBtn;
  private InCallButton mHoldAcceptVideoBtn;
  private InCallButton mSendToVMBtn;
  
  /**
   * Engine that supplies each CallControlUIState snapshot, plus the whisper-page check, the
   * emergency-number check, the voicemail-wait flag and the desk-transfer action used by the move
   * button.
   */
  private RADialerUIEngine mRaUIEngine = null;
  /**
   * Every bound InCallButton, filled in onFinishInflate. runAppearingButtonsAnimation compares
   * visibility across this list before and after a state update to find newly shown buttons.
   */
  private ArrayList<InCallButton> mAllCallButtons = new ArrayList<InCallButton>();
  /**
   * Latest snapshot from the engine. It is null until the first doUpdateState, which is why
   * eventRegisterReceived checks it. The ignore and end handlers in onClick read it.
   */
  private CallControlUIState m_uiState;
  /**
   * Set by onDialpadOpen and onDialpadClose. A click on the in-app dialpad button shows the pad
   * when this is false and hides it when true.
   */
  private boolean mIsKeyPadUp = false;
  /**
   * The merge button stays hidden until this manager reports that the video call has ended.
   */
  private VideoManager mVideoManager;
  
  /**
   * Audio-route overlay and list, both obtained from the InCallScreen in setInCallScreen.
   * changeAudioRoute shows the overlay and onItemClick hides it after a choice.
   */
  private RelativeLayout mAudioRoutingLayout;
  private ListView mAudioRoutingListView;
  private OverlayOptionsAdapter mAudioRoutingAdapter;
  
  /**
   * Reply-message overlay. Its item order is fixed in setReplyMessageLayout, and onItemClick
   * depends on that order.
   */
  private RelativeLayout mReplyMessageLayout;
  private ListView mReplyMessageListView;
  private OverlayOptionsAdapter mReplyMessageAdapter;
  /**
   * Loads each button's background image in loadAllMidCallBackground.
   */
  private OutOfMemoryManager mOutOfMemoryLoadBackgroundManager;
  
  private InCallScreen mInCallScreen;
  private AudioManager mAudioManager;
  private LinearLayout mFirstRowIncall,mSecondRowIncall,mThirdRowIncall;
  private Context mContext;
  /**
   * Base horizontal padding of the second row. doUpdateState uses it as-is in the normal layout
   * and triples it during a consult transfer, so a value of 10 px becomes 30 px on each side.
   */
  private int mDefaultPadding;
  
  
  /**
   * Inflates the control layout as children of this view and fetches the video manager and UI
   * engine from the running RegisterService, so that service must already exist when the view is
   * created.
   */
  public MidCallOptionsUI(Context context, AttributeSet attrs) {
    super(context, attrs);
    mContext = context;
    LayoutInflater inflater = LayoutInflater.from(context);
    inflater.inflate(R.layout.incall_touch_ui, this, true);
    mOutOfMemoryLoadBackgroundManager = new OutOfMemoryManager();
    mVideoManager = RegisterService.getService().getVideoManager();
    mRaUIEngine = RegisterService.getService().getUIEngine();
    mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
    mDefaultPadding = mContext.getResources().getDimensionPixelSize(R.dimen.incall_line_padding);
  }
  
  /**
   * Builds the reply list in a fixed order: header first, three preset messages, then "custom"
   * last. onItemClick treats index 0 as the header and the last index as custom, so the order here
   * must match it.
   */
  public void setReplyMessageLayout(RelativeLayout replyMessageLayout) {
    mReplyMessageLayout = replyMessageLayout;
    mReplyMessageListView = (ListView) mReplyMessageLayout.findViewById(R.id.reply_message_listview) ;
    ArrayList<String> messages = new ArrayList<String>();
    messages.add(mContext.getResources().getString(R.string.reply_with_message));
    messages.add(mContext.getResources().getString(R.string.sorry_can_not_talk_now));
    messages.add(mContext.getResources().getString(R.string.on_my_way));
    messages.add(mContext.getResources().getString(R.string.can_i_call_later));
    messages.add(mContext.getResources().getString(R.string.custom));
    mReplyMessageAdapter = new OverlayOptionsAdapter(messages);
    mReplyMessageListView.setAdapter(mReplyMessageAdapter);
    mReplyMessageListView.setOnItemClickListener(this);
    
  }
  
  /**
   * Needs every button field to be bound first, which is why onFinishInflate calls it only after
   * all findViewById lookups. It sets each button's artwork and the titles of the incoming-call
   * buttons.
   */
  private void loadAllMidCallBackground() {
    mOutOfMemoryLoadBackgroundManager.loadViewBackgroundResource(mHandoverButton.getImageView(), R.drawable.btn_in_call_screen_handover);
    mOutOfMemoryLoadBackgroundManager.loadViewBackgroundResource(mAddButton.getImageView(), R.drawable.btn_in_call_screen_add);
    mOutOfMemoryLoadBackgroundManager.loadViewBackgroundResource(mMergeButton.getImageView(), R.drawable.btn_in_call_screen_merge);
    mOutOfMemoryLoadBackgroundManager.loadViewBackgroundResource(mAddVideoButton.getImageView(), R.drawable.btn_in_call_screen_add_video);
    mOutOfMemoryLoadBackgroundManager.loadViewBackgroundResource(mOutgoingCallMuteButton.getImageView(), R.drawable.btn_in_call_screen_mute);
    mOutOfMemoryLoadBackgroundManager.loadViewBackgroundResource(mTransferButton.getImageView(), R.drawable.btn_in_call_screen_transfer);
    mOutOfMemoryLoadBackgroundManager.loadViewBackgroundResource(mMoveButton.getImageView(), R.drawable.btn_in_call_screen_move);
    mOutOfMemoryLoadBackgroundManager.loadViewBackgroundResource(mHoldButton.getImageView(), R.drawable.btn_in_call_screen_hold);
    mOutOfMemoryLoadBackgroundManager.loadViewBackgroundResource(mAudioButton.getImageView(), R.drawable.btn_in_call_screen_speaker);
    mOutOfMemoryLoadBackgroundManager.loadViewBackgroundResource(mDialpadButton.getImageView(), R.drawable.btn_in_call_screen_keypad);
    mOutOfMemoryLoadBackgroundManager.loadViewBackgroundResource(mMuteButton.getImageView(), R.drawable.btn_in_call_screen_mute);
    mOutOfMemoryLoadBackgroundManager.loadViewBackgroundResource(mEndButton.getImageView(), R.drawable.icon_end_call);
    mOutOfMemoryLoadBackgroundManager.loadViewBackgroundResource(mEndTransferButton.getImageView(), R.drawable.icon_send_to_vm);
    mOutOfMemoryLoadBackgroundManager.loadViewBackgroundResource(mCompleteTransferButton.getImageView(), R.drawable.icon_complete_transfer);
    mOutOfMemoryLoadBackgroundManager.loadViewBackgroundResource(mMessageBtn.getImageView(), R.drawable.btn_in_call_screen_message);
    mOutOfMemoryLoadBackgroundManager.loadViewBackgroundResource(mIgnoreBtn.getImageView(), R.drawable.btn_in_call_screen_ignore);
    mOutOfMemoryLoadBackgroundManager.loadViewBackgroundResource(mEndAcceptBtn.getImageView(), R.drawable.icon_end_accept);
    mOutOfMemoryLoadBackgroundManager.loadViewBackgroundResource(mSendToVMBtn.getImageView(), R.drawable.icon_send_to_vm);
    mOutOfMemoryLoadBackgroundManager.loadViewBackgroundResource(mHoldAcceptBtn.getImageView(), R.drawable.icon_hold_accept);
    mOutOfMemoryLoadBackgroundManager.loadViewBackgroundResource(mAnswerBtn.getImageView(), R.drawable.icon_answer);
    mOutOfMemoryLoadBackgroundManager.loadViewBackgroundResource(mAnswerVideoBtn.getImageView(), R.drawable.icon_answer_video_call);
    mOutOfMemoryLoadBackgroundManager.loadViewBackgroundResource(mEndAcceptVideoBtn.getImageView(), R.drawable.icon_end_accept_video);
    mOutOfMemoryLoadBackgroundManager.loadViewBackgroundResource(mHoldAcceptVideoBtn.getImageView(), R.drawable.icon_hold_accept_video);
    
    // The three video-answer buttons get white titles. doUpdateState switches the ignore,
    // send-to-voicemail and hold-accept titles between white and black for the same reason,
    // depending on whether a video call is ringing.
    mMessageBtn.setTitle(R.string.message);
    mIgnoreBtn.setTitle(R.string.ignore);
    mEndAcceptBtn.setTitle(R.string.end_accept);
    mHoldAcceptBtn.setTitle(R.string.hold_accept);
    mAnswerBtn.setTitle(R.string.answer);
    mAnswerVideoBtn.setTitle(R.string.answer);
    mEndAcceptVideoBtn.setTitle(R.string.end_accept);
    mHoldAcceptVideoBtn.setTitle(R.string.hold_accept);
    mAnswerVideoBtn.setTitleColor(mContext.getResources().getColor(R.color.white));
    mEndAcceptVideoBtn.setTitleColor(mContext.getResources().getColor(R.color.white));
    mHoldAcceptVideoBtn.setTitleColor(mContext.getResources().getColor(R.color.white));
  }
  
  /**
   * Takes the audio-route overlay from the screen and fills its list as header, speaker,
   * bluetooth, phone. onItemClick switches on these same positions 0 to 3. Until this runs,
   * updateState does nothing.
   */
  public void setInCallScreen(InCallScreen inCallScreen) {
    mInCallScreen = inCallScreen;
    mAudioRoutingLayout = mInCallScreen.getAudioRoutingLayout();
    mAudioRoutingListView = mInCallScreen.getAudioRoutingListView();
    ArrayList<String> audioRoutes = new ArrayList<String>();
    audioRoutes.add(mContext.getResources().getString(R.string.audio_options));
    audioRoutes.add(mContext.getResources().getString(R.string.phone_speaker));
    audioRoutes.add(mContext.getResources().getString(R.string.bluetooth));
    audioRoutes.add(mContext.getResources().getString(R.string.phone));
    mAudioRoutingAdapter = new OverlayOptionsAdapter(audioRoutes);
    mAudioRoutingListView.setAdapter(mAudioRoutingAdapter);
    mAudioRoutingListView.setOnItemClickListener(this);
  }
  
  /**
   * Skips the refresh while either screen animation is running, so an update cannot change
   * visibility in the middle of an animation. runAppearingButtonsAnimation and the mute click call
   * doUpdateState directly to get around this check.
   */
  public void updateState() {
    if (mInCallScreen != null && !mInCallScreen.isCallInfoAnimationInProgress() && !mInCallScreen.isOptionButtonsAnimationInProgress())
      doUpdateState();
  }
  
  /**
   * Reads a fresh snapshot and derives every flag on the calling thread, then applies visibility,
   * enabled state, titles and icons inside a Runnable on the UI thread. Calls inside that Runnable
   * that read m_uiState, such as isMergeCallsAllowed, read the field when the Runnable runs, not
   * when it was posted.
   */
  private void doUpdateState() {
  
    Log.d(tag, "updateState()");
    m_uiState = mRaUIEngine.getUIState();
  
    final CcApi.callStateObject activeCall = m_uiState.getActiveCall();
    final boolean hasIncomingCall = m_uiState.isCallRinging();
    // A ringing call counts as video only when its callMedia equals 3. The video answer buttons in
    // onClick pass the same value 3.
    final boolean hasIncomingVideoCall = hasIncomingCall && (activeCall.callMedia == 3);
    // Video needs both the static support flag and a config availability value of 0. When this is
    // false, every video answer button stays hidden, and so does add-video.
    final boolean isVideoCallAvailable = (RADialer.mIsSupportVideo && (configMgr.getVideoCallAVailability() == 0));
    final boolean isCallOutbound = m_uiState.isActiveCallInOutboundState();
    // True only during a consult transfer that is not itself in the outbound state. This flag
    // selects the reduced transfer layout later in the Runnable.
    final boolean hasOutgoingCall = !isCallOutbound && m_uiState.isConsultTransferringCall();
    final boolean hasTwoCall = m_uiState.getNumCalls() > 1;
    final boolean isCallEnding = m_uiState.isActiveCallEnding();
    final boolean isActiveCallCellCall = m_uiState.isActiveCallCellCall();
    final boolean hasAnyActiveCellCall = m_uiState.hasAnyActiveCellCall();
    final boolean isActiveCallVOIPCall = m_uiState.isActiveCallVoIPCall();
    // If this is called on the UI thread, the Activity runs the Runnable at once. Otherwise it is
    // queued, so changes appear later.
    RADialer.getInstance().runOnUiThread(new Runnable() {
      @Override
      public void run() {
        /*first row is hidden while ringing or dialing out, and removed during a consult transfer*/
        mFirstRowIncall.setVisibility(hasIncomingCall || isCallOutbound ? View.INVISIBLE : hasOutgoingCall ? View.GONE : View.VISIBLE);
        mSecondRowIncall.setVisibility(View.VISIBLE);
        mThirdRowIncall.setVisibility(View.VISIBLE);
        mHandoverButton.setVisibility(hasIncomingCall ? View.GONE : View.VISIBLE);
        mAddButton.setVisibility((hasIncomingCall || hasTwoCall) ? View.GONE : View.VISIBLE);
        mAddVideoButton.setVisibility(hasIncomingCall || !isVideoCallAvailable ? View.GONE : View.VISIBLE);
        // Merge is hidden while ringing, when the state disallows merging, or while a video call
        // is still active. Its enabled flag is updated only when it ends up visible.
        mMergeButton.setVisibility((hasIncomingCall || !m_uiState.isMergeCallsAllowed() || !mVideoManager.isVideoCallEnded()) ? View.GONE : View.VISIBLE);
        if (mMergeButton.getVisibility() == View.VISIBLE) {
          mMergeButton.setEnabled(m_uiState.isDisableMergeCall());
        }
        mTransferButton.setVisibility(hasIncomingCall ? View.GONE : View.VISIBLE);
        mMoveButton.setVisibility((hasIncomingCall || !m_uiState.isMoveCallAllowed()) ? View.GONE : View.VISIBLE);
        mHoldButton.setVisibility((hasIncomingCall || isCallOutbound) ? View.GONE : View.VISIBLE);
        mAudioButton.setVisibility(hasIncomingCall ? View.GONE : View.VISIBLE);
        mDialpadButton.setVisibility(hasIncomingCall ? View.GONE : View.VISIBLE);
        mMuteButton.setVisibility((hasIncomingCall || isCallOutbound) ? View.GONE : View.VISIBLE);
        mEndButton.setVisibility(hasIncomingCall ? View.GONE : View.VISIBLE);
        mEndTransferButton.setVisibility(hasIncomingCall ? View.GONE : View.VISIBLE);
        mCompleteTransferButton.setVisibility(hasIncomingCall ? View.GONE : View.VISIBLE);
        // Ignore and send-to-voicemail share one rule. For example, with two calls where the
        // active one is VoIP, both show; with two calls where the active one is neither VoIP nor
        // cell, both are hidden.
        mIgnoreBtn.setVisibility((hasIncomingCall && !isActiveCallCellCall && (!hasTwoCall || isActiveCallVOIPCall)) ? View.VISIBLE : View.GONE);
        mOutgoingCallMuteButton.setVisibility((hasIncomingCall || !isCallOutbound) ? View.GONE : View.VISIBLE);
        // Only one answer style applies per case. With a single call, plain answer shows for audio
        // and the video answer shows for video when video is available. With two calls, end-accept
        // and hold-accept show for audio when no cell call is active, and end-accept video shows
        // for video.
        mEndAcceptVideoBtn.setVisibility((hasIncomingCall && hasTwoCall && hasIncomingVideoCall && isVideoCallAvailable) ? View.VISIBLE : View.GONE);
        mEndAcceptBtn.setVisibility((hasIncomingCall && hasTwoCall && !hasIncomingVideoCall && !hasAnyActiveCellCall) ? View.VISIBLE : View.GONE);
        mSendToVMBtn.setVisibility((hasIncomingCall && !isActiveCallCellCall && (!hasTwoCall || isActiveCallVOIPCall)) ? View.VISIBLE : View.GONE);
        mAnswerBtn.setVisibility((hasIncomingCall && !isActiveCallCellCall && !hasTwoCall && !hasIncomingVideoCall) ? View.VISIBLE : View.GONE);
        mAnswerVideoBtn.setVisibility((hasIncomingCall && !hasTwoCall && hasIncomingVideoCall && isVideoCallAvailable) ? View.VISIBLE : View.GONE);
        mHoldAcceptBtn.setVisibility((hasIncomingCall && hasTwoCall && !hasIncomingVideoCall && !hasAnyActiveCellCall) ? View.VISIBLE : View.GONE);
        mHoldAcceptVideoBtn.setVisibility(View.GONE);
        // White titles are used when a video call is ringing and video is available; otherwise the
        // titles are black_primary.
        mIgnoreBtn.setTitleColor((hasIncomingVideoCall && isVideoCallAvailable) ? mContext.getResources().getColor(R.color.white) : mContext.getResources().getColor(R.color.black_primary));
        mSendToVMBtn.setTitleColor((hasIncomingVideoCall && isVideoCallAvailable) ? mContext.getResources().getColor(R.color.white) : mContext.getResources().getColor(R.color.black_primary));
        mHoldAcceptBtn.setTitleColor((hasIncomingVideoCall && isVideoCallAvailable) ? mContext.getResources().getColor(R.color.white) : mContext.getResources().getColor(R.color.black_primary));
        // The same button reads "decline" with a small title when two calls exist, and "send to
        // voicemail" with a big title otherwise. In onClick, both labels lead to endCall.
        if (hasTwoCall) {
          mSendToVMBtn.setTitle(R.string.decline);
          mSendToVMBtn.titleBecomeSmall();
        } else {
          mSendToVMBtn.setTitle(R.string.send_to_vm);
          mSendToVMBtn.titleBecomeBig();
        }
        // While ringing, only the voicemail-wait flag is cleared. All in-call enabling, including
        // swap permission, happens only in the else branch.
        if (hasIncomingCall) {
          mRaUIEngine.setWaitForVoicemail(false);
        } else {
          mInCallScreen.allowSwapCalls(hasTwoCall && m_uiState.isSwapCallsAllowed());
          // Speaker routing is offered only when the call is not ending, is not a cell call, and
          // the audio device reports it can route to the speaker. The hold block below may still
          // turn it off.
          mAudioButton.setEnabled(!isCallEnding && !isActiveCallCellCall && AudioDeviceAndroid.canRouteToSpeaker());
          mDialpadButton.setEnabled(m_uiState.isShowDialpadAllowed());
          //tag 0: in-app dialpad, tag 1: native dialer for non-VoIP calls
          mDialpadButton.setTag(m_uiState.isActiveCallVoIPCall() ? 0 : 1);
          // Consult-transfer layout: of the in-call set, only the audio, dialpad, cancel-transfer
          // and complete-transfer buttons stay shown, and the second row gets triple padding.
          if (hasOutgoingCall) {
            mSecondRowIncall.setPadding(mDefaultPadding * 3, 0, mDefaultPadding * 3, 0);
            mHandoverButton.setVisibility(View.GONE);
            mAddButton.setVisibility(View.GONE);
            mAddVideoButton.setVisibility(View.GONE);
            mMergeButton.setVisibility(View.GONE);
            mTransferButton.setVisibility(View.GONE);
            mMoveButton.setVisibility(View.GONE);
            mOutgoingCallMuteButton.setVisibility(View.GONE);
            mHoldButton.setVisibility(View.GONE);
            mDialpadButton.setVisibility(View.VISIBLE);
            mMuteButton.setVisibility(View.GONE);
            mEndButton.setVisibility(View.GONE);
            mEndTransferButton.setVisibility(View.VISIBLE);
            mCompleteTransferButton.setVisibility(View.VISIBLE);
          } else {
            // Normal layout. The order of steps matters here: general enabling comes first, then
            // the hold block overrides mute, dialpad and audio, then the cell-call block overrides
            // mute, end and dialpad.
            mSecondRowIncall.setPadding(mDefaultPadding, 0, mDefaultPadding, 0);
            mHandoverButton.setTitle(isActiveCallCellCall ? R.string.onscreenHandinText : R.string.onscreenHandoverText);
            mHandoverButton.setEnabled(m_uiState.canHandover());
            // Adding a call is blocked for emergency numbers and for cell calls, even when the
            // state allows it.
            mAddButton.setEnabled(m_uiState.isAddCallAllowed() && !mRaUIEngine.isEmergencyNumber(activeCall.partyNumber) && !isActiveCallCellCall);
            if (mAddButton.getVisibility() == View.VISIBLE && mMergeButton.getVisibility() == View.GONE) {
              mAddButton.setVisibility(View.VISIBLE);
            }
            mAddVideoButton.setEnabled(!hasTwoCall && m_uiState.isAddVideoCallAllowed() && !isActiveCallCellCall && !activeCall.isMeetingCall());
            mTransferButton.setEnabled(m_uiState.isTransferAllowed());
            // Move follows the transfer button, so this line must stay after transfer's enabled
            // flag is set. It is enabled only when transfer is both shown and enabled.
            mMoveButton.setEnabled(mTransferButton.getVisibility() != View.GONE && mTransferButton.isEnabled());
            mOutgoingCallMuteButton.setImageBackgroudSrc(m_uiState.isMute() ? R.drawable.btn_in_call_screen_mute_on : R.drawable.btn_in_call_screen_mute);
            mOutgoingCallMuteButton.setTitle(m_uiState.isMute() ? R.string.onscreenUnmuteText : R.string.onscreenMuteText);
            mOutgoingCallMuteButton.setEnabled(!isCallEnding);
            mHoldButton.setImageBackgroudSrc(m_uiState.isActiveCallOnHold() ? R.drawable.btn_in_call_screen_hold_on : R.drawable.btn_in_call_screen_hold);
            mEndButton.setEnabled(m_uiState.isEndCallAllowed());
            mMuteButton.setImageBackgroudSrc(m_uiState.isMute() ? R.drawable.btn_in_call_screen_mute_on : R.drawable.btn_in_call_screen_mute);
            mMuteButton.setTitle(m_uiState.isMute() ? R.string.onscreenUnmuteCaptionText : R.string.onscreenMuteCaptionText);
            mMuteButton.setEnabled(!isCallEnding);
            mEndTransferButton.setVisibility(View.GONE);
            mCompleteTransferButton.setVisibility(View.GONE);
            // Hold takes priority over unhold. When only unhold is allowed, the call is treated as
            // held, and mute, outgoing mute, dialpad and audio are disabled. When neither is
            // allowed, only the hold button is disabled.
            if (m_uiState.isHoldCallAllowed()) {
              mHoldButton.setEnabled(true);
              mHoldButton.setTitle(R.string.onscreenHoldText);
            } else if (m_uiState.isUnholdCallAllowed()) {
              mHoldButton.setEnabled(true);
              mHoldButton.setTitle(R.string.onscreenUnholdText);
              mOutgoingCallMuteButton.setEnabled(false);
              mMuteButton.setEnabled(false);
              mDialpadButton.setEnabled(false);
              mAudioButton.setEnabled(false);
            } else {
              mHoldButton.setEnabled(false);
            }
            // For a cell call, the mute buttons are reset to the unmuted look and disabled. End
            // and dialpad are also disabled, whatever the earlier steps set.
            if (isActiveCallCellCall) {
              mOutgoingCallMuteButton.setImageBackgroudSrc(R.drawable.btn_in_call_screen_mute);
              mOutgoingCallMuteButton.setTitle(R.string.onscreenMuteText);
              mOutgoingCallMuteButton.setEnabled(false);

              mEndButton.setEnabled(false);

              mMuteButton.setImageBackgroudSrc(R.drawable.btn_in_call_screen_mute);
              mMuteButton.setTitle(R.string.onscreenMuteCaptionText);
              mMuteButton.setEnabled(false); 
              mDialpadButton.setEnabled(false);
            }
          }
          /*on a whisper page most call controls are disabled*/
          if (mRaUIEngine.isWhisperPage()) {
            // This block runs after both the consult and normal branches, so it has the final
            // word. Note that it forces audio on even if the call is ending.
            mAudioButton.setEnabled(true);
            mOutgoingCallMuteButton.setEnabled(false);
            mMuteButton.setEnabled(false);
            mDialpadButton.setEnabled(false);
            mHoldButton.setEnabled(false);
            mTransferButton.setEnabled(false);
            mEndTransferButton.setEnabled(false);
            mHandoverButton.setEnabled(false);
            mMergeButton.setEnabled(false);
            mAddButton.setEnabled(false);
          }
        }
      }
    });
  }
  
  /**
   * Refreshes only handover, transfer and move from the last stored snapshot, without fetching a
   * new one. It does nothing before the first doUpdateState.
   */
  public void eventRegisterReceived() {
    if (m_uiState != null) {
      mHandoverButton.setEnabled(m_uiState.canHandover());
  
      mTransferButton.setEnabled(m_uiState.isTransferAllowed());
      mMoveButton.setEnabled(mTransferButton.getVisibility() != View.GONE && mTransferButton.isEnabled());
    }
  }
  
  /**
   * With bluetooth on, the button shows the bluetooth icon and the generic audio title. With it
   * off, the icon follows the speaker state, and the title becomes "audio" when the speaker or a
   * wired headset is active, otherwise "speaker".
   */
  public void updateBluetoothState(boolean on) {
    Log.d(tag, "updateBluetoothState() on=" + on);
    if (on) {
      mAudioButton.setImageBackgroudSrc(R.drawable.btn_in_call_screen_bluetooth_on);
      mAudioButton.setTitle(R.string.onscreenAudioText);
    } else {
      mAudioButton.setImageBackgroudSrc(mInCallScreen.isSpeakerOn() ? R.drawable.btn_in_call_screen_speaker_on : R.drawable.btn_in_call_screen_speaker);
      
      boolean showAudioTitle = mInCallScreen.isSpeakerOn() || mAudioManager.isWiredHeadsetOn();
      
      mAudioButton.setTitle(showAudioTitle ? R.string.onscreenAudioText : R.string.onscreenSpeakerText);
    }
  }
  
  /**
   * The icon follows the speaker flag. The title reads "audio" whenever bluetooth is available or
   * a wired headset is plugged in, because then more than one route exists.
   */
  public void updateSpeakerState(boolean on) {
    Log.d(tag, "updateSpeakerState() on=" + on);
    mAudioButton.setImageBackgroudSrc(on ? R.drawable.btn_in_call_screen_speaker_on : R.drawable.btn_in_call_screen_speaker);
    
    boolean showAudioTitle = AudioDeviceAndroid.isBluetoothAvailable() || mAudioManager.isWiredHeadsetOn();
    
    mAudioButton.setTitle(showAudioTitle ? R.string.onscreenAudioText : R.string.onscreenSpeakerText);
  }
  
  @Override
  protected void onFinishInflate() {
    // Runs after the inflated children exist. It binds every button, fixes sizes and default
    // titles, routes clicks to this class, collects the buttons, loads artwork, and finally
    // requests a state update.
    super.onFinishInflate();
    
    /* layout */
    mFirstRowIncall = (LinearLayout) findViewById(R.id.inCallControlsRow1);
    mSecondRowIncall = (LinearLayout) findViewById(R.id.inCallControlsRow2);
    mThirdRowIncall = (LinearLayout) findViewById(R.id.inCallControlsRow3);
    /* incoming call */
    mMessageBtn = (InCallButton) findViewById(R.id.message_btn);
    mIgnoreBtn = (InCallButton) findViewById(R.id.ignore_btn);
    mEndAcceptBtn = (InCallButton) findViewById(R.id.end_accept_btn);
    mSendToVMBtn = (InCallButton) findViewById(R.id.decline_btn);
    mAnswerBtn = (InCallButton) findViewById(R.id.answer_btn);
    mHoldAcceptBtn = (InCallButton) findViewById(R.id.hold_accept_btn);
    mAnswerVideoBtn = (InCallButton) findViewById(R.id.answer_video_btn);
    mEndAcceptVideoBtn = (InCallButton) findViewById(R.id.end_accept_video_btn);
    mHoldAcceptVideoBtn = (InCallButton) findViewById(R.id.hold_accept_video_btn);
    
    // Sizes are set once here; doUpdateState changes only the send-to-voicemail title size
    // afterwards.
    mEndAcceptBtn.becomeMedium();
    mHoldAcceptBtn.becomeMedium();
    mAnswerVideoBtn.becomeMedium();
    mEndAcceptVideoBtn.becomeMedium();
    mHoldAcceptVideoBtn.becomeMedium();
    mAnswerBtn.becomeBig();
    mAnswerBtn.titleBecomeBig();
    mAnswerVideoBtn.becomeBig();
    mAnswerVideoBtn.titleBecomeBig();
    mSendToVMBtn.becomeBig();
    // The message button is hidden here, and doUpdateState never changes its visibility, so the
    // reply-message path in onClick is reached only if something else shows it.
    mMessageBtn.setVisibility(View.GONE);
    /* in call */
    mHandoverButton = (InCallButton) findViewById(R.id.handoverButton);
    mMergeButton = (InCallButton) findViewById(R.id.mergeButton);
    mMergeButton.setTitle(R.string.onscreenMergeCallsText);
    mAddButton = (InCallButton) findViewById(R.id.addButton);
    mAddButton.setTitle(R.string.onscreenAddCallText);
    mAddVideoButton = (InCallButton) findViewById(R.id.addVideoButton);
    mAddVideoButton.setTitle(R.string.onscreenAddVideoCallText);
    mOutgoingCallMuteButton = (InCallButton) findViewById(R.id.outgoingMuteButton);
    mOutgoingCallMuteButton.setTitle(R.string.onscreenMuteText);
    mTransferButton = (InCallButton) findViewById(R.id.transferButton);
    mTransferButton.setTitle(R.string.onscreenTransferText);
    mMoveButton = (InCallButton) findViewById(R.id.moveButton);
    mMoveButton.setTitle(R.string.onscreenMoveText);
    mHoldButton = (InCallButton) findViewById(R.id.holdButton);
    mHoldButton.setTitle(R.string.onscreenHoldText);
    mAudioButton = (InCallButton) findViewById(R.id.audioButton);
    mAudioButton.setTitle(R.string.onscreenSpeakerText);
    mDialpadButton = (InCallButton) findViewById(R.id.dialpadButton);
    mDialpadButton.setTitle(R.string.onscreenShowDialpadText);
    mEndButton = (InCallButton) findViewById(R.id.endButton);
    mEndButton.becomeBig();
    mEndButton.titleBecomeBig();
    mEndButton.setTitle(R.string.onscreenEndCallText);
    mEndTransferButton = (InCallButton) findViewById(R.id.endTransferButton);
    mEndTransferButton.becomeBig();
    mEndTransferButton.titleBecomeBig();
    mEndTransferButton.setTitle(R.string.cancel_and_breakline);
    mCompleteTransferButton = (InCallButton) findViewById(R.id.transferConsultButton);
    mCompleteTransferButton.becomeBig();
    mCompleteTransferButton.titleBecomeBig();
    mCompleteTransferButton.setTitle(R.string.onscreenCompleteTransferText);
    mMuteButton = (InCallButton) findViewById(R.id.muteButton);
    mMuteButton.becomeBig();
    mMuteButton.titleBecomeBig();
    mMuteButton.setTitle(R.string.onscreenMuteCaptionText);
    
    // Each button receives itself and this listener. onClick acts only when the clicked view's tag
    // is an InCallButton, and it switches on that button's id.
    mHandoverButton.setImageViewOnClickListener(mHandoverButton, this);
    mMergeButton.setImageViewOnClickListener(mMergeButton, this);
    mAddButton.setImageViewOnClickListener(mAddButton, this);
    mAddVideoButton.setImageViewOnClickListener(mAddVideoButton, this);
    mOutgoingCallMuteButton.setImageViewOnClickListener(mOutgoingCallMuteButton, this);
    mTransferButton.setImageViewOnClickListener(mTransferButton, this);
    mMoveButton.setImageViewOnClickListener(mMoveButton, this);
    mHoldButton.setImageViewOnClickListener(mHoldButton, this);
    mAudioButton.setImageViewOnClickListener(mAudioButton, this);
    mDialpadButton.setImageViewOnClickListener(mDialpadButton, this);
    mEndButton.setImageViewOnClickListener(mEndButton, this);
    mEndTransferButton.setImageViewOnClickListener(mEndTransferButton, this);
    mCompleteTransferButton.setImageViewOnClickListener(mCompleteTransferButton, this);
    mMuteButton.setImageViewOnClickListener(mMuteButton, this);
    mIgnoreBtn.setImageViewOnClickListener(mIgnoreBtn, this);
    mMessageBtn.setImageViewOnClickListener(mMessageBtn, this);
    mEndAcceptBtn.setImageViewOnClickListener(mEndAcceptBtn, this);
    mHoldAcceptBtn.setImageViewOnClickListener(mHoldAcceptBtn, this);
    mAnswerBtn.setImageViewOnClickListener(mAnswerBtn, this);
    mAnswerVideoBtn.setImageViewOnClickListener(mAnswerVideoBtn, this);
    mEndAcceptVideoBtn.setImageViewOnClickListener(mEndAcceptVideoBtn, this);
    mHoldAcceptVideoBtn.setImageViewOnClickListener(mHoldAcceptVideoBtn, this);
    mSendToVMBtn.setImageViewOnClickListener(mSendToVMBtn, this);

    // Every button goes into the animation list, including the always-hidden message button and
    // the end button, which runAppearingButtonsAnimation later excludes by hand.
    mAllCallButtons.add(mAddButton);
    mAllCallButtons.add(mMergeButton);
    mAllCallButtons.add(mHandoverButton);
    mAllCallButtons.add(mAddVideoButton);
    mAllCallButtons.add(mOutgoingCallMuteButton);
    mAllCallButtons.add(mTransferButton);
    mAllCallButtons.add(mMoveButton);
    mAllCallButtons.add(mHoldButton);
    mAllCallButtons.add(mDialpadButton);
    mAllCallButtons.add(mAudioButton);
    mAllCallButtons.add(mMessageBtn);
    mAllCallButtons.add(mIgnoreBtn);
    mAllCallButtons.add(mMuteButton);
    mAllCallButtons.add(mEndButton);
    mAllCallButtons.add(mEndTransferButton);
    mAllCallButtons.add(mCompleteTransferButton);
    mAllCallButtons.add(mEndAcceptBtn);
    mAllCallButtons.add(mHoldAcceptBtn);
    mAllCallButtons.add(mAnswerBtn);
    mAllCallButtons.add(mAnswerVideoBtn);
    mAllCallButtons.add(mEndAcceptVideoBtn);
    mAllCallButtons.add(mHoldAcceptVideoBtn);
    mAllCallButtons.add(mSendToVMBtn);
    // Artwork loads only after all buttons are bound. updateState then proceeds only if
    // setInCallScreen has already supplied the screen.
    loadAllMidCallBackground();
    updateState();
  }
  
  /**
   * Records that the dialpad closed, so the next in-app dialpad tap opens it again.
   */
  public void onDialpadClose() {
    mIsKeyPadUp = false;
  }
  
  public void onDialpadOpen(){
    mIsKeyPadUp = true;
  }
  
  /**
   * Bluetooth widens the choice to three routes, so the overlay list is shown. Without it, the
   * only choice is speaker versus handset, so the speaker is toggled directly.
   */
  public void changeAudioRoute() {
    boolean useBluetooth = AudioDeviceAndroid.isBluetoothAvailable();
    Log.d(tag, "changeAudioRoute(): bluetoothAvailable=" + useBluetooth);
    if (useBluetooth)
      mAudioRoutingLayout.setVisibility(View.VISIBLE);
    else
      mInCallScreen.toggleSpeakerPhone();
  }
  
  @Override
  public boolean onLongClick(View view) {
      return false;
  }
  
  @Override
  public void onClick(View view) {
    Object tag = view.getTag();
    if (tag != null && tag instanceof InCallButton) {
      InCallButton inCallButton = (InCallButton) tag;
      switch (inCallButton.getId()) {
        // End-accept passes the same media values as answer: 3 for video, which matches the
        // callMedia test in doUpdateState, and 1 for audio.
        case R.id.end_accept_video_btn:
          mInCallScreen.answerAndEnd(3);
          break;
        case R.id.end_accept_btn:
          mInCallScreen.answerAndEnd(1);
          break;
        case R.id.hold_accept_btn:
        // Hold-accept has no separate action here: it answers as audio just like the plain answer
        // button.
        case R.id.answer_btn:
          NewRelicHelpers.recordUserInteractionInAutioCall("ClickAnswerAudioCall");
          mInCallScreen.answer(1);
          break;
        case R.id.hold_accept_video_btn:
        case R.id.answer_video_btn:
          mInCallScreen.answer(3);
          break;
      
        case R.id.message_btn:
          mReplyMessageLayout.setVisibility(View.VISIBLE);
          break;
        case R.id.ignore_btn:
          // Uses the stored snapshot's active call id, so it depends on a prior doUpdateState
          // having run.
          mInCallScreen.ignoreCall(m_uiState.getActiveCallId());
          break;
        case R.id.decline_btn:
          mInCallScreen.endCall();
          break;
        case R.id.transferConsultButton:
          mInCallScreen.consultTransferComplete();
          break;
        case R.id.dialpadButton:
          // The tag was set in doUpdateState. A value of 0 toggles the in-app pad using
          // mIsKeyPadUp; any other value opens the native dialer and logs an error if it fails to
          // appear.
          if (((Integer) mDialpadButton.getTag()).intValue() == 0) {
            if (!mIsKeyPadUp) {
              mInCallScreen.showDialpad();
              NewRelicHelpers.recordUserInteractionInAutioCall("ClickDialPad");
            } else {
              mInCallScreen.hideDialpad();
            }
          } else {
            if (!RegisterService.getService().getCcTelephony().showNativeDialerUI()) {
              AxLog.e("MidCallOptionsUI.onClick(): Dialpad button. Failed to show the native dialer.\n");
            }
          }
          break;
        case R.id.endTransferButton:
        case R.id.endButton:
          NewRelicHelpers.recordUserInteractionInAutioCall("ClickEndAudioCall");
          // Re-reads the engine state at click time instead of using the stored snapshot, and
          // guards against null, so the model check below sees the current active call.
          m_uiState = mRaUIEngine.getUIState();
          CcApi.callStateObject activeCall = null;
          if (m_uiState != null)
            activeCall = m_uiState.getActiveCall();
    
          // On one specific LG model, ending a cell call goes through the native dialer instead of
          // endCall. All other devices and call types use endCall.
          if ((activeCall != null) && (activeCall.type == CcApi.CallTypeCell) && Build.MANUFACTURER.toLowerCase().contains("lg") && Build.MODEL.equalsIgnoreCase("LS670")) {
            //Need to surface native dialer for End Call for LS670
            if (!RegisterService.getService().getCcTelephony().showNativeDialerUI())
              AxLog.e("MidCallOptionsUI.onClick(): End button. Failed to show the native dialer.\n");
          } else
            mInCallScreen.endCall();
      
          break;
        case R.id.holdButton:
          mInCallScreen.holdOrRetrieve();
          break;
      
        case R.id.handoverButton:
          NewRelicHelpers.recordUserInteractionInAutioCall("ClickHandover");
          mInCallScreen.handover();
          break;
        case R.id.muteButton:
        case R.id.outgoingMuteButton:
          // Refreshes straight away, bypassing the animation guard in updateState, so the mute
          // icon and title flip without waiting for an outside update.
          mInCallScreen.toggleMute();
          doUpdateState();
      
          break;
        case R.id.audioButton:
          changeAudioRoute();
          break;
      
        case R.id.addButton:
          NewRelicHelpers.recordUserInteractionInAutioCall("ClickAddCall");
          mInCallScreen.addCall();
          break;
        case R.id.addVideoButton:
          NewRelicHelpers.recordUserInteractionInAutioCall("ClickAddVideoCall");
          mInCallScreen.addVideo();
          break;
        case R.id.transferButton:
          NewRelicHelpers.recordUserInteractionInAutioCall("ClickTransfer");
          mInCallScreen.openTransferScreen();
          break;
        case R.id.moveButton:
          NewRelicHelpers.recordUserInteractionInAutioCall("ClickMoveCall");
          // The engine's transferdesk call performs the move. When it returns false, a not-allowed
          // alert is shown and registered with DialogManager.
          if (!RegisterService.getService().getUIEngine().transferdesk()) {
            final AlertDialog dialog = new AlertDialog.Builder(mContext).setMessage(R.string.transfer_desk_noallow).show();
            DialogManager.getInstance().addDialog(dialog);
          }
          break;
        case R.id.mergeButton:
          NewRelicHelpers.recordUserInteractionInAutioCall("ClickMergeCall");
          mInCallScreen.mergeCalls();
          break;
      }
    }
  }
  
  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    // Both overlays use this handler and are told apart by list id. Each overlay is hidden after
    // any tap, including a tap on its header row.
    if (parent.getId() == R.id.reply_message_listview) {
      // Index 0 is the header and sends nothing. In the five-item list, index 4 (custom) declines
      // with an empty message, while indices 1 to 3 decline with the text of that item.
      if (position != 0) {
        if (position == mReplyMessageAdapter.getCount() - 1) {
          mInCallScreen.declineAndMessage("");
        } else {
          String message = mReplyMessageAdapter.getItem(position).toString();
          mInCallScreen.declineAndMessage(message);
        }
      }
      mReplyMessageLayout.setVisibility(View.GONE);
    } else if (parent.getId() == R.id.audio_routing_listview) {
      // Positions follow setInCallScreen: 1 speaker, 2 bluetooth, 3 handset. Speaker and bluetooth
      // are toggled only when currently off, so choosing the active route does not turn it off.
      switch (position) {
        case 0:
          break;
        case 1:
          if (!mInCallScreen.isSpeakerOn())
            mInCallScreen.toggleSpeakerPhone();
          break;
        case 2:
          if (!mInCallScreen.isBluetoothOn())
            mInCallScreen.toggleBluetooth();
          break;
        case 3:
          mInCallScreen.activeHandset();
          break;
      }
      mAudioRoutingLayout.setVisibility(View.GONE);
    }
  }
  
  /**
   * While ringing, the end button is dropped, the answer button fades out over 500 ms, and
   * send-to-voicemail slides right by its own width. During a call, mute is hidden and the end
   * button slides into place.
   */
  public void runSlidingEndButtonAnimation() {
    if (mSendToVMBtn.getVisibility() == View.VISIBLE) {
      //fade out the answer button and slide the send-to-vm button over
      mEndButton.setVisibility(View.GONE);
      mAnswerBtn.setVisibility(View.INVISIBLE);
      AlphaAnimation hideAnswerButton = new AlphaAnimation(1f, 0f);
      hideAnswerButton.setDuration(500);
      mAnswerBtn.startAnimation(hideAnswerButton);

            
      // The slide runs from its own position to one full width to the right; for a width of 200 px
      // it ends 200 px right.
      TranslateAnimation animation = new TranslateAnimation(0, mSendToVMBtn.getWidth(), 0, 0);
      animation.setDuration(500);
      mSendToVMBtn.startAnimation(animation);
    } else if (mEndButton.getVisibility() == View.VISIBLE) {
      //hide the mute button and slide the end button into place
      RADialer.getInstance().runOnUiThread(new Runnable() {
        @Override
        public void run() {
          mMuteButton.setVisibility(View.INVISIBLE);
          // The slide starts a quarter width to the left and ends in place; for a width of 200 px
          // it starts at -50 px.
          TranslateAnimation animation = new TranslateAnimation(-mEndButton.getWidth()/4, 0, 0, 0);
          animation.setDuration(500);
          mEndButton.startAnimation(animation);          
        }
      });
    }   
  }
  
  /**
   * Finds buttons that become visible because of a state update and fades them in, then tells the
   * screen that the option animation has finished, so updateState works again.
   */
  public void runAppearingButtonsAnimation() {
    //get invisible item
    ArrayList<View> runAnimationButton = new ArrayList<View>();
    int length = mAllCallButtons.size();
    for (int i = 0; i < length; i++) {
      InCallButton view = mAllCallButtons.get(i);
      //view before update state,
      if (view.getVisibility() != View.VISIBLE) {
        runAnimationButton.add(view);
      }
    }

    // Must run on the UI thread. Only then does the Runnable in doUpdateState run at once, so the
    // second pass sees the new visibility.
    doUpdateState();
    //from button need to run animation, remove button do not need effect
    for (int i = runAnimationButton.size() - 1; i >= 0; i--) {
      if (runAnimationButton.get(i).getVisibility() != View.VISIBLE) {
        runAnimationButton.remove(i);
      }
    }
    // The end button never fades in, even when it has just become visible.
    runAnimationButton.remove(mEndButton);
    int length2 = runAnimationButton.size();
    // A fade runs only when at least two buttons appeared. For example, with three new buttons,
    // each fades over 500 ms and the third one's end callback signals completion. With zero or
    // one, completion is signalled at once and nothing animates.
    if (length2 > 1) {
      for (int i = 0; i < length2; i++) {    
    	    //appearing effect
    	    AlphaAnimation hideAnswerButton = new AlphaAnimation(0f, 1f);
    	    hideAnswerButton.setDuration(500);
            
            if (i == length2 - 1) {
              hideAnswerButton.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation arg0) {}
  
                @Override
                public void onAnimationRepeat(Animation animation) {              
                }
  
                @Override
                public void onAnimationEnd(Animation animation) {
                  mInCallScreen.doneOptionButtonsAnimation();
                }
              });
            }
            runAnimationButton.get(i).startAnimation(hideAnswerButton);
      }
    } else{
    	mInCallScreen.doneOptionButtonsAnimation();  
    }
  }
}
