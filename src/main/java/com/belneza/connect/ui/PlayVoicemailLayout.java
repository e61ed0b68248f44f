/*
 * Shows one voicemail entry in an overlay with play/pause, audio-route, call-back and delete
 * controls, and plays it by streaming from a URL that a chain of CAS commands obtains.
 * onShowLayout() fills the views, registers a headset-plug receiver and applies audio routing;
 * onHideLayout() must follow to unregister it, stop playback and restore audio settings. A play
 * tap sends a subscribe command, and the listener callbacks then drive prepare(), then getEvents()
 * with up to ten retries, then a set-heard command and a StreamingMediaPlayer started on the
 * returned URL. mExecutingCommand holds the one outstanding CAS command that each new command
 * checks, aborts or yields to, while mState blocks a second play tap while the chain runs.
 */
package com.belneza.connect.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.belneza.cas.network.CASException;
import com.belneza.cas.network.CASResult;
import com.belneza.cas.network.ICASResponseListener;
import com.belneza.cas.network.android.AndroidSessionHost;
import com.belneza.cas.network.command.GetEventsCommand;
import com.belneza.cas.network.command.NetworkCommand;
import com.belneza.cas.network.command.VoicemailMoveCommand;
import com.belneza.cas.network.command.VoicemailPlayCommand;
import com.belneza.cas.network.command.VoicemailPrepareCommand;
import com.belneza.cas.network.command.VoicemailSetHeardCommand;
import com.belneza.cas.network.command.VoicemailSubscribeCommand;
import com.belneza.connect.R;
import com.belneza.connect.RADialer;
import com.belneza.connect.RADialerUIEngine;
import com.belneza.connect.RegisterService;
import com.belneza.connect.StreamingMediaPlayer;
import com.belneza.connect.cas.CasManager;
import com.belneza.connect.cas.CasVmStatus;
import com.belneza.connect.dialog.DialogManager;
import com.belneza.connect.jni.ax.AxLog;
import com.belneza.connect.jni.callcontrol.CcApi;
import com.belneza.connect.manager.ScreenManager;
import com.belneza.connect.manager.VoicemailDataManager;
import com.belneza.connect.search.VMDisplayEntry;
import com.belneza.connect.ui.mainscreen.PlaybackNotifications;
import com.belneza.connect.util.CommonUtils;
import com.belneza.connect.util.NewRelicHelpers;

import org.webrtc.voiceengine.AudioDeviceAndroid;

/**
 * Acts as click listener for its four controls, callback target for the streaming player, CAS
 * response listener, and factory for the delete-confirmation and progress dialogs.
 */
public class PlayVoicemailLayout extends FrameLayout implements
                                                     View.OnClickListener,
                                                     PlaybackNotifications,
                                                     ICASResponseListener,
                                                     DialogFragmentWrapper.OnCreateDialogFragmentListener {
	private static final int SHOREWARE_VB_VERSION = 18;
	private static final int DIALOG_PROGRESS = 0;
	private static final int DIALOG_DELETE_VM = 300;
	public static final int STREAM_BLUETOOTH_TYPE = 6;
	/**
	 * Static, so the route choice is shared by every instance and kept between shows;
	 * updateAudioRouteText() overwrites it with the system's actual speakerphone state after each
	 * routing pass.
	 */
	public static boolean mPlayOnSpeaker = true;
    private RADialer mActivity;
	
	/**
	 * The single CAS command in flight. Each command method checks it before starting another,
	 * cancelAction() aborts it, and both response callbacks clear it; the typed fields below let
	 * code tell which kind is running by identity comparison.
	 */
	private NetworkCommand mExecutingCommand = null;
	private VoicemailMoveCommand mVoicemailMoveCommand = null;
	private VoicemailPlayCommand mVoicemailPlayCommand = null;
	private VoicemailSubscribeCommand mVoicemailSubscribeCommand = null;
	private VoicemailPrepareCommand mVoicemailPrepareCommand = null;
	private GetEventsCommand mGetEventsCommand = null;
	private VoicemailSetHeardCommand mVoicemailSetHeardCommand = null;
	private StreamingMediaPlayer mStreamingMediaPlayer = null;
	
	/**
	 * Stream URL taken from the events response. Once it is set and no player exists, playAction()
	 * skips the command chain and streams it directly; it is reset on each show.
	 */
	private String mPlayingVMWavURL = null;
	/**
	 * Message id the command chain is fetching; an events response is accepted only when its URL
	 * contains this id.
	 */
	private String mPlayingVMMessageID = null;
	/**
	 * Non-null only while a delete move is outstanding; isVMDeleting() reads it and
	 * onParentPaused() leaves playback alone while it is set.
	 */
	private String mDeletingVMMessageID = null;
	private String mSelectedVMMsgId;
	private VMDisplayEntry mUIVoicemailEntry;
	private ProgressDialog mDialogProgress = null;
	
	/**
	 * STATE_PLAY from the start of the command chain until playVoicemailFromURL(), a cancel or a
	 * failure. playAction() ignores taps unless the state is STATE_IDLE, and the cmd 7 response
	 * only continues the chain while the state is STATE_PLAY.
	 */
	private int mState;
    
    private static final int STATE_IDLE = 0;
    private static final int STATE_PLAY = 1;
	
	private TextView mVMName;
	private TextView mVMNumber;
	private TextView mVMDatetime;
	private View mPlayLayout;
	private VmWavingView mVmWavingView;
	private View mPlayView;
	
	private FontTextView mAudioTextView;
	private FontTextView mCallBackTextView;
	private FontTextView mDeleteTextView;
	
	private Context mContext;
	private VoicemailApartScreen mVoicemailApartScreen;
	/**
	 * Fetched lazily by checkSpeakerState(). It stays null if routing was never applied (a call
	 * was in progress at every check), in which case onHideLayout() restores nothing.
	 */
	private AudioManager audioManager = null;
	private AndroidSessionHost mSessionHost = null;
	/**
	 * Registered only for entries with a positive duration; onHideLayout() unregisters and nulls
	 * it, so each show must be paired with a hide.
	 */
	private BroadcastReceiver m_receiver = null;
	
	/**
	 * All four constructors keep the context and call init(), so the layout works whether it is
	 * inflated from XML or built in code.
	 */
	public PlayVoicemailLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		mContext = context;
		init();
	}

	public PlayVoicemailLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		mContext = context;
		init();
	}

	public PlayVoicemailLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		init();
	}

	public PlayVoicemailLayout(Context context) {
		super(context);
		mContext = context;
		init();
	}
	
	/**
	 * Binds to the single RADialer activity and session host, inflates the layout into this view,
	 * and makes this object the click handler for the play, route, call-back and delete controls.
	 */
	private void init() {
		mActivity = RADialer.getInstance();
		mSessionHost = AndroidSessionHost.getInstance();
		View layout = LayoutInflater.from(mContext).inflate(R.layout.play_voicemail_layout, this, true);
		mVMName = (TextView) layout.findViewById(R.id.vm_name);
		mVMNumber = (TextView) layout.findViewById(R.id.vm_number);
		mVMDatetime = (TextView) layout.findViewById(R.id.vm_datetime);
		mPlayLayout = (View) layout.findViewById(R.id.play_layout);
		mVmWavingView = (VmWavingView) layout.findViewById(R.id.vm_waving_view);
		mPlayView = (View) layout.findViewById(R.id.play_view);
		mAudioTextView = (FontTextView) layout.findViewById(R.id.audio_route_textview);
		mCallBackTextView = (FontTextView) layout.findViewById(R.id.callback_textview);
		mDeleteTextView = (FontTextView) layout.findViewById(R.id.delete_textview);
		
		mPlayView.setOnClickListener(this);
		mAudioTextView.setOnClickListener(this);
		mCallBackTextView.setOnClickListener(this);
		mDeleteTextView.setOnClickListener(this);
	}
	
	/**
	 * True from deleteVM() sending the move until onDeleteVmCompleted() or a failed move, or until
	 * the layout is shown or hidden again.
	 */
	public boolean isVMDeleting() {
		return mDeletingVMMessageID != null;
	}
	
	/**
	 * Resets per-entry state (delete flag, retry count, cached URL) so a reused layout starts
	 * clean for the new entry before any view is filled.
	 */
	public void onShowLayout(VMDisplayEntry uiVMEntry, VoicemailApartScreen parentScreen) {
		mAudioTextView.fontBold();mCallBackTextView.fontBold();mDeleteTextView.fontBold();
		
		mUIVoicemailEntry = uiVMEntry;
		mVoicemailApartScreen = parentScreen;
		mDeletingVMMessageID = null;
		mCountGetEventRetry = 0;
		
		final NetworkCommand.VoicemailEntry vm = uiVMEntry.mEntry;
		String name = uiVMEntry.mUIName;
		// A duration of exactly 0 gives the system voicemail title followed by the caller name.
		if(vm.getDuration() == 0){
			name = mContext.getString(R.string.mitel_voicemail_system) + " - " + vm.getCallerName();
		}
		mSelectedVMMsgId = vm.getMsgId();
		mPlayingVMWavURL = null;
		
		// Falls back to the caller name when the computed name is empty.
		mVMName.setText(TextUtils.isEmpty(name) ? vm.getCallerName() : name);
		mVMDatetime.setText(vm.getDisplayFullDateTime());
		mVmWavingView.updateVmDuration(vm.getDuration());
		mPlayView.setBackgroundResource(R.drawable.vm_play);
		
		setState(STATE_IDLE);
		
		// A negative duration also takes this path and hides the controls, but keeps the entry's
		// UI name, because the title check above tests only for 0.
		if (vm.getDuration() <= 0) { // This type of message should never call back
			mVMNumber.setText(vm.getSubject());
			mCallBackTextView.setVisibility(View.GONE);
			mPlayLayout.setVisibility(View.GONE);
			 mAudioTextView.setVisibility(View.INVISIBLE);
		}else{
			String subject = uiVMEntry.mLabel;
			String number = vm.getCallerNumber();
			String extractNumber = CommonUtils.getNumbersFromString(number);
			// INVISIBLE rather than GONE keeps the button's space, so the other controls do not
			// shift when no number can be extracted.
			mCallBackTextView.setVisibility(TextUtils.isEmpty(extractNumber) ? View.INVISIBLE :  View.VISIBLE);
			mVMNumber.setVisibility(View.VISIBLE);
			mPlayLayout.setVisibility(View.VISIBLE);
			mAudioTextView.setVisibility(View.VISIBLE);
			// Without an extractable number the raw field is treated as a label and mapped to
			// localized text, and an unrecognized label becomes an empty string; a non-empty entry
			// label is then prefixed with a space.
			String callerID = TextUtils.isEmpty(extractNumber) ? translateField(number) : number;
			if (!TextUtils.isEmpty(subject)) {
				callerID =  subject + " " + callerID;
			}
			mVMNumber.setText(callerID);
			
			// Listens for headset plug changes so the route button and the routing follow the
			// wired headset while this entry is shown.
			IntentFilter f = new IntentFilter();
	        f.addAction("android.intent.action.HEADSET_PLUG");
	        m_receiver = new HeadSetPlugReceiver();
	        mContext.registerReceiver(m_receiver, f);
        	checkSpeakerState();
		}
	}
	
	/**
	 * Maps fixed caller-ID and system-extension labels to localized strings by exact,
	 * case-sensitive match; the placeholder label and any unmatched text give an empty string, and
	 * name must be non-null.
	 */
	private String translateField(String name) {
		String translatedName = "";
		if(name.equals("_NamePlaceholder_")) {
			return translatedName;
		}
		
		if(name.equals("private")) {
			translatedName =  mContext.getString(R.string.voicemail_translate_name_private);
		} else if(name.equals("Caller ID Unknown")) {
			translatedName =  mContext.getString(R.string.caller_id_unknown);
		} else if(name.equals("Caller ID Blocked")) {
			translatedName =  mContext.getString(R.string.voicemail_translate_name_caller_id_block);
		} else if(name.equals("Caller Out of Area")) {
			translatedName =  mContext.getString(R.string.voicemail_translate_name_caller_out_of_area);
		} else if(name.equals("Caller ID Unavail")) {
			translatedName =  mContext.getString(R.string.voicemail_translate_name_caller_id_unavailable);
		} else if(name.equals("Caller ID Unavailable")) {
			translatedName =  mContext.getString(R.string.voicemail_translate_name_caller_id_unavailable);
		} else if(name.equals("Anonymous Phone")) {
			translatedName =  mContext.getString(R.string.voicemail_translate_name_anonymous_phone);
		} else if(name.equals("AADN")) {
			translatedName =  mContext.getString(R.string.voicemail_translate_name_auto_attendant);
		} else if(name.equals("BkpAADN")) {
			translatedName =  mContext.getString(R.string.voicemail_translate_name_backup_auto_attendant);
		} else if(name.equals("Backup AA")) {
			translatedName =  mContext.getString(R.string.voicemail_translate_name_backup_auto_attendant);
		} else if(name.equals("VmDN")) {
			translatedName =  mContext.getString(R.string.voicemail_translate_name_voicemail);
		} else if(name.equals("VMLoginDN")) {
			translatedName =  mContext.getString(R.string.voicemail_translate_name_voicemail_login);
		} else if(name.equals("NightBellDN")) {
			translatedName =  mContext.getString(R.string.voicemail_translate_name_night_bell);
		} else if(name.equals("PagingDN")) {
			translatedName =  mContext.getString(R.string.voicemail_translate_name_overhead_paging);
		} else if(name.equals("AccSvcDN")) {
			translatedName =  mContext.getString(R.string.voicemail_translate_name_account_code_service);
		} else if(name.equals("LocalAccSvcDN")) {
			translatedName =  mContext.getString(R.string.voicemail_translate_name_local_account_code_service);
		} else if(name.equals("ConfDN")) {
			translatedName =  mContext.getString(R.string.voicemail_translate_name_system_conference);
		} else if(name.equals("SipDN")) {
			translatedName =  mContext.getString(R.string.voicemail_translate_name_sip_server_extension);
		}
		return translatedName;
	}
	
    /**
     * Parent layout is paused
     */
	public void onParentPaused() {
		AxLog.d("PlayVoicemailLayout.onPause()\n");
		// While a delete is outstanding nothing is touched, so its response can still close the
		// overlay.
		if (isVMDeleting()) {
			return;
		}
		// A showing progress dialog means the command chain is still fetching, so it is cancelled
		// outright; otherwise a running player is only paused and can be resumed later.
		if (mDialogProgress != null && mDialogProgress.isShowing()) {
			stopPlayer();
		} else {
			pausePlayer();
		}
	}

	public void onHideLayout() {
		AxLog.d("PlayVoicemailLayout.onHideLayout()\n");
		// Unregistering a receiver twice throws, hence the null reset; entries that never
		// registered one skip this.
		if (m_receiver != null) {
			this.mContext.unregisterReceiver(m_receiver);
			m_receiver = null;
		}
        // Aborts any pending command and drops the player, cached URL and message id, so the next
        // show starts a fresh chain.
        stopPlayer();
		mDeletingVMMessageID = null;
        mVmWavingView.pauseWaving();
        // Undoes the routing checkSpeakerState() applied: speakerphone off, Bluetooth SCO off
        // (left to the call during a call), normal mode and the system volume stream.
        if (audioManager != null) {
			if (mPlayOnSpeaker) {
				audioManager.setSpeakerphoneOn(false);
			}
			if (!isCallInProgress()) {
				audioManager.stopBluetoothSco();
				audioManager.setBluetoothScoOn(false);
			}
			audioManager.setMode(AudioManager.MODE_NORMAL);
			
			mActivity.setVolumeControlStream(AudioManager.STREAM_SYSTEM);
		}
        
        // Removes a delete confirmation still open so it cannot act on a hidden entry.
        DialogFragmentWrapper.removeDialog(mActivity.getSupportFragmentManager(), DIALOG_DELETE_VM);
	}
	
	/**
	 * Stops and drops the player but keeps the cached URL and message id, so a later play tap can
	 * restream without the command chain; shutdownAndClearPlayer() forgets those too.
	 */
	private void shutdownPlayer() {
		if (mStreamingMediaPlayer != null) {
			mStreamingMediaPlayer.interrupt();
			mStreamingMediaPlayer = null;
		}
		setPlayButton(false);
	}
	
	private void shutdownAndClearPlayer() {
		shutdownPlayer();
		mPlayingVMWavURL = null;
		mPlayingVMMessageID = null;
	}
	
	/**
	 * Example: after a finished playback the player is null but the URL remains, so a tap
	 * restreams directly; while a player exists, playing or paused, playVoicemail() toggles it;
	 * with no URL the command chain starts.
	 */
	private void playAction(String vmMessageID) {
		if (mState != STATE_IDLE) {
			return;
		}
		if (!TextUtils.isEmpty(mPlayingVMWavURL) && mStreamingMediaPlayer == null) { // Voicemail URL already fetched
			showProgressDialog();
			playVoicemailFromURL();
		} else {
			playVoicemail(vmMessageID);
		}
	}
	
	private void playVoicemail(String vmMessageId) {
		// Toggles an existing player or starts the command chain. When streaming is not supported
		// it only clears the UI engine's wait flag that onClick() set and resets to idle, so
		// nothing is played.
		boolean canStreamVM = isVoicemailStreamSupported();
		
		AxLog.w("PlayVoicemailLayout.playVoicemail(): isVoicemailStreamSupported=%s\n", canStreamVM ? "true" : "false");
		
		if (canStreamVM) {
			mPlayingVMMessageID = vmMessageId;
			
			// If a player already exists and is playing, then pause it.
			// If it exists and is paused, then resume it.
        	if (mStreamingMediaPlayer != null) {
            	try {
            		if (mStreamingMediaPlayer.isPlaying()) {
            			pausePlayer();
            			NewRelicHelpers.recordPauseVoicemailFromVoicemailView(vmMessageId);
            		}else{
            			resumePlayer();
            			NewRelicHelpers.recordReplayVoicemailFromVoicemailView(vmMessageId);
            		}
            	} catch(Exception ex) {
            		AxLog.w("PlayVoicemailLayout.playVoicemail(): Streaming media player failed. error=%s\n", ex.getMessage());
            	}
        	} else {
        		// No player yet: start streaming
        		setState(STATE_PLAY);
        		streamPlay();
    			NewRelicHelpers.recordPlayVoicemailFromVoicemailView(vmMessageId);
        	}
	} else {
			// CAS version too old to play VM
			RegisterService.getService().getUIEngine().setWaitForVoicemail(false);
			stopSpinner();
			shutdownAndClearPlayer();
			setState(STATE_IDLE);
		}
	}
	
	private void streamPlay() {
		subscribe();
	}
	
	public boolean isVoicemailStreamSupported() {
		// Needs the last known CAS voicemail status to report a major version of 18 or more; a
		// missing status counts as unsupported. Example: version 17 returns false, 18 returns
		// true.
		CasVmStatus vmStatus = CasManager.getInstance().getLastVmStatus();
		if (vmStatus != null && vmStatus.getShorewareMajorVersion() >= 18) { // Supported stream VM starting from CAS (ShoreWare) 18 only
			return true;
		}
		return false;
	}
	
	public void onClick(View v) {
		if (v.getId() == R.id.play_view) {
			// During a call the toast only warns; playback still goes ahead below.
			if (isCallInProgress()) {
				showCenterToast(mContext.getString(R.string.vm_play_when_call_in_progress));
			}
			if (isVoicemailStreamSupported()) {
			playAction(mSelectedVMMsgId);
			} else { // Without streaming only one vm can be played at a time
				// The UI engine's wait flag guards against a second voicemail starting: set here,
				// it is cleared on a play-command failure, a cancel of the play command, or the
				// unsupported path.
				if (!RegisterService.getService().getUIEngine().isWaitForVoicemail()) {
					RegisterService.getService().getUIEngine().setWaitForVoicemail(true);
					playAction(mSelectedVMMsgId);
				} else {
					showCenterToast(mContext.getString(R.string.vm_play_in_progress));
				}
			}
		} else if (v.getId() == R.id.audio_route_textview) {
			toggleSpeaker();
		} else if (v.getId() == R.id.callback_textview) {
			// Uses the raw caller number, not the extracted digits shown to decide the button's
			// visibility.
			RADialerUIEngine.getInstance().makeCall(mUIVoicemailEntry.mEntry.getCallerNumber());
		} else if (v.getId() == R.id.delete_textview) {
			// Pauses rather than stops, so choosing cancel in the dialog leaves playback
			// resumable.
			pausePlayer();
			DialogFragmentWrapper.showDialog(mActivity.getSupportFragmentManager(), this, DIALOG_DELETE_VM);
		}
	}
	
	/**
	 * Stops playback and aborts any command first, because deleteVM() ignores the request while
	 * another command is alive; the list is flagged for refresh before the move is sent.
	 */
	private void deleteAction() {
		stopPlayer();
		VoicemailDataManager.getInstance().setNeedRefresh(true);
		deleteVM();
		NewRelicHelpers.recordDeleteVoicemailFromVoicemailView(mSelectedVMMsgId);
	}
	
	protected void stopPlayer() {
		cancelAction();
		shutdownAndClearPlayer(); 
	}
	
	public boolean isPaused() {
		// Both queries return false when no player exists.
		return mStreamingMediaPlayer != null && mStreamingMediaPlayer.isPaused();
	}
	
	public boolean isPlaying() {
		return mStreamingMediaPlayer != null ? mStreamingMediaPlayer.isPlaying() : false;
	}
	
	public void pausePlayer() {
		// No-op unless a player exists and is playing; the button switches back to the play image.
		if (mStreamingMediaPlayer != null && mStreamingMediaPlayer.isPlaying()) {
			setPlayButton(false);
			mStreamingMediaPlayer.pause();
			mVmWavingView.pauseWaving();
		}
	}
	
	private void resumePlayer() {
		// Routing is reapplied on resume, since the headset or the chosen route may have changed
		// while paused.
		if (mStreamingMediaPlayer != null && mStreamingMediaPlayer.isPaused()) {
			setPlayButton(true);
			mStreamingMediaPlayer.resume();
			mVmWavingView.resume();
			checkSpeakerState();
		}
	}

	@Override
	public Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		
		switch (id) {
		case DIALOG_DELETE_VM:
			dialog = new AlertDialog.Builder(mContext)
			.setIcon(R.drawable.alert_dialog_icon)
			.setTitle(R.string.delete_vm)
			.setMessage(R.string.do_you_want_delete_vm)
			.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					deleteAction();
				}
			})
			.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
				}
			}).create();
			// Only the buttons close the confirmation; touches outside it are ignored.
			dialog.setCanceledOnTouchOutside(false);
            // Add dialog to dialog manager
            DialogManager.getInstance().addDialog(dialog);
			break;
		case DIALOG_PROGRESS:
			// Reusing the cached instance keeps a second show request from creating a duplicate
			// spinner.
			if (mDialogProgress == null) {
				mDialogProgress = new ProgressDialog(mContext);
				mDialogProgress.setTitle(R.string.loading);
                mDialogProgress.setMessage(mContext.getString(R.string.alert_dialog_please_wait));
                mDialogProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                mDialogProgress.setCanceledOnTouchOutside(false);
			}
			dialog = mDialogProgress;
			break;
		default:
			dialog = null;
		}
		return dialog;
	}

	@Override
	public void onCancelDialog(int id, Dialog dialog) {
	}

	private void setState(int state) {
		// Entering STATE_IDLE also resets the button to the play image; STATE_PLAY leaves the
		// button unchanged.
		mState = state;
		if (mState == STATE_IDLE) {
			setPlayButton(false);
		}
	}
	
	private void stopSpinner() {
		// Does nothing if no progress dialog was ever created. Removal is posted to the UI thread
		// because CAS response callbacks call this; nulling the field makes onCreateDialog() build
		// a fresh dialog next time.
		if (mDialogProgress != null) {
			mActivity.runOnUiThread(new Runnable() {

				public void run() {
					DialogFragmentWrapper.removeDialog(mActivity.getSupportFragmentManager(), DIALOG_PROGRESS);
					mDialogProgress = null;
				}});
		}
	}
	
	private void setPlayButton(boolean pause) {
		// true shows the pause image, used while audio is playing.
		mPlayView.setBackgroundResource(pause ? R.drawable.vm_pause : R.drawable.vm_play);
	}
	
    ////////////////////////////////////////////////////////////////////
    // ICASResponseListener implementation
	public void commandResponseSuccess(CASResult result) {
		// Cleared first so the follow-up command started by this response is not blocked by the
		// guard in prepare() or getEvents().
		mExecutingCommand = null;
		
		if (result == null) return;
		
		// cmd picks the step of the chain and cmdStatus its outcome; cmd values not listed below
		// are ignored.
		final int cmd = (Integer)result.get("cmd");
		int cmdStatus = (Integer)result.get("cmdStatus");
		switch (cmd) {
		case 5: // Voicemail moved (delete)
			// Status 0 counts as success; any other status closes the spinner and ends the delete
			// state, so the overlay stays open.
			if (cmdStatus ==0 ) {
				mActivity.runOnUiThread(new Runnable() {
					public void run() {
						onDeleteVmCompleted();
					}});
			} else {
				mActivity.runOnUiThread(new Runnable() {
					public void run() {
						stopSpinner();
						mDeletingVMMessageID = null;
					}});
			}
			break;
		case 4: // Voicemail play response
			processVoicemailPlayCommandResult(cmdStatus);
			break;
		case 7:
			// The cmd 7 response continues to prepare() only while a play is still wanted; after a
			// cancel the chain stops here.
			if(mState == STATE_PLAY) {
				if (isVoicemailStreamSupported()) {
					mActivity.runOnUiThread(new Runnable() {
						public void run() {
							prepare();
						}});
			}
			}
			break;
		// A cmd 6 response starts polling for events, which carry the stream URL.
		case 6:
			mActivity.runOnUiThread(new Runnable() {
				public void run() {
					getEvents();
				}});
			break;
		case 15: // Events
			processGetEventsCommandResult(result);
			break;
		}
	}
	
	public void commandResponseFail(CASException error) {
		// Ignored when no command is marked in flight, for example after cancelAction() aborted
		// it. Otherwise it releases the wait flag if the play command failed, closes the spinner,
		// shows a toast unless the message is the NullPointerException text, and returns to
		// STATE_IDLE.
		final String errorStr = error.getMessage();
		AxLog.w("PlayVoicemailLayout.commandResponseFail(): error=%s\n", errorStr);
		if (mExecutingCommand != null) {
			mActivity.runOnUiThread(new Runnable() {
				public void run() {
					if (mExecutingCommand == mVoicemailPlayCommand) {
						RegisterService.getService().getUIEngine().setWaitForVoicemail(false);
					}
					stopSpinner();
					if (errorStr != null && !errorStr.equalsIgnoreCase("java.lang.NullPointerException")) {
						showCenterToast(RADialer.getInstance().getString(R.string.toast_unknown_cas_error));
					}
					mExecutingCommand = null;
					setState(STATE_IDLE);
				}});
		}
	}
	
	/**
	 * Player callback once audio starts: the button shows pause, the spinner goes away and the
	 * waveform animates.
	 */
	public void onPlaying() {
		AxLog.d("PlayVoicemailLayout.onPlaying(): mPlayingVMWavURL= %s\n", mPlayingVMWavURL);
		setPlayButton(true);
		stopSpinner();
		mVmWavingView.startWaving();
	}

	/**
	 * Natural end of playback: the player is dropped but the URL kept, so the next tap replays
	 * without refetching.
	 */
	public void onPlayingComplete() {
		AxLog.d("PlayVoicemailLayout.onPlayingComplete(): mPlayingVMWavURL= %s\n", mPlayingVMWavURL);
		shutdownPlayer();
		mVmWavingView.finishWaving();
	}

	/**
	 * Shows the player's error text as a centered toast after dropping the player and spinner.
	 */
	public void onPlayerError(String error) {
		AxLog.d("PlayVoicemailLayout.onPlayerError(): mPlayingVMWavURL= %s\n", mPlayingVMWavURL);
		shutdownPlayer();
		mVmWavingView.finishWaving();
		stopSpinner();
		showCenterToast(error);
	}
////////////////////////////////////////////////////////////////////
	
	private boolean isMessageIDInURL(String msgID, String wavURL) {
		// Plain substring test; an empty id or URL gives false. Example: id abc and a URL
		// containing abc give true.
		if (!TextUtils.isEmpty(msgID) && !TextUtils.isEmpty(wavURL)) {
			return (wavURL.indexOf(msgID) >= 0);
		}
		return false;
	}
	
	/**
	 * Does nothing if the layout was hidden or shown again meanwhile, since both clear
	 * mDeletingVMMessageID. The flag is cleared at once, so isVMDeleting() turns false about 700
	 * ms before the overlay hides and the list reloads from the server.
	 */
	private void onDeleteVmCompleted() {
		if (mDeletingVMMessageID != null) {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							ScreenManager.getInstance().hideOverlayPlayVoicemailLayout();
							VoicemailDataManager.getInstance().getVoicemailFromServer();
						}
					});
				}
			}, 700);
			mDeletingVMMessageID = null;
		}
	}
	
    /**
     * Caps the re-polls when events responses lack the wanted URL.
     */
    private static final int MAX_GET_EVENT_RETRY = 10;
	private int mCountGetEventRetry = 0;
	/**
	 * Each miss (no URL, or a URL for another message) re-polls. Example: misses at counts 0 to 9
	 * retry, so the eleventh miss, at count 10, gives up with a toast and returns to idle; a match
	 * or a give-up resets the count to 0.
	 */
	private void processGetEventsCommandResult(CASResult result) {
		boolean canRetry = false;
		final String wavURL = (String)result.get("voicemailURL");
		
		AxLog.d("PlayVoicemailLayout.processGetEventsCommandResult(): mCountGetEventRetry=%d - mPlayingVMMessageID=%s - wavURL=%s\n", mCountGetEventRetry, mPlayingVMMessageID, wavURL);
		
		if (wavURL != null && mPlayingVMMessageID != null && isMessageIDInURL(mPlayingVMMessageID, wavURL)) {
			// The result is the one we'v been waiting for
			mPlayingVMWavURL = wavURL;
			mActivity.runOnUiThread(new Runnable() {
				public void run() {
					// setHeard() is queued on the UI thread ahead of the local update and
					// playback, so the server request is sent first; it is skipped if another
					// command is alive.
					setHeard();
				}});
			setHeardLocalAndPlayVoicemail();
			canRetry = false;
		} else {
			if (mCountGetEventRetry < MAX_GET_EVENT_RETRY) {
				mActivity.runOnUiThread(new Runnable() {
					public void run() {
						getEvents();
					}
				});
				canRetry = true;
			} else {
				showToast(mContext.getString(R.string.vm_play_failed));
				AxLog.w("PlayVoicemailLayout.processGetEventsCommandResult(): Failed! Max getEvents() retries reached\n");
				stopSpinner();
				mActivity.runOnUiThread(new Runnable() {
					public void run() {
						setState(STATE_IDLE);
					}
				});
				canRetry = false;
			}
		}
		if (canRetry) {
			mCountGetEventRetry++;	
		} else {
			mCountGetEventRetry = 0;
		}
	}
	
	private void showProgressDialog() {
		// Avoids stacking a second progress dialog when one is already showing.
		if (mDialogProgress == null || !mDialogProgress.isShowing()) {
			DialogFragmentWrapper.showDialog(mActivity.getSupportFragmentManager(), this, DIALOG_PROGRESS);
		}
	}
	
	private void showCenterToast(final String msg) {
		// Posts to the UI thread, so CAS callbacks can call it directly.
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast toast = Toast.makeText(mContext, msg, Toast.LENGTH_SHORT); 
				toast.setGravity(Gravity.CENTER, 0, 0); 
				toast.show();
			}});
	}
	
	private void showToast(final String msg) {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
			}});
	}
	
	private void processVoicemailPlayCommandResult(int cmdStatus) {
		// Only statuses -4 and 402 are handled, each releasing the wait flag and showing its own
		// toast; every other status does nothing here.
		switch (cmdStatus) {
		case -4:
			mActivity.runOnUiThread(new Runnable() {
				public void run() {
            		RegisterService.getService().getUIEngine().setWaitForVoicemail(false);
					showCenterToast(mActivity.getString(R.string.vm_data_request_failed));
				}});
			break;
		case 402:
			mActivity.runOnUiThread(new Runnable() {
				public void run() {
            		RegisterService.getService().getUIEngine().setWaitForVoicemail(false);	
					showCenterToast(mActivity.getString(R.string.vm_invalid_extension));
				}});
			break;
		}
	}

	private void setHeardLocalAndPlayVoicemail() {
		// Marks the entry heard locally and refreshes the parent list before streaming, so the
		// list shows it heard without waiting for the server.
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				VoicemailDataManager.getInstance().setVocemailIsHeard(mSelectedVMMsgId, true);
				mVoicemailApartScreen.reloadVoicemails();
				playVoicemailFromURL();
			}
		});
	}
	
	private void cancelAction() {
		// Releases the wait flag only when the play command is the one aborted; it always returns
		// to idle and closes the spinner, even with nothing in flight.
		if (mExecutingCommand != null) {
			if (mExecutingCommand == mVoicemailPlayCommand) {
				RegisterService.getService().getUIEngine().setWaitForVoicemail(false);	
			}
			AxLog.d("PlayVoicemailLayout.cancelAction(): Aborting currently executing CAS command. mExecutingCommand=%s\n", mExecutingCommand);
			mExecutingCommand.abort();
			mExecutingCommand = null;
		}
		setState(STATE_IDLE);
		stopSpinner();
	}
	
	private void playVoicemailFromURL() {
		// State returns to idle here, ending the chain, so later taps toggle the player. The
		// player is built on the UI thread, handed to the waveform view, and routing is applied
		// before streaming starts.
		if (TextUtils.isEmpty(mPlayingVMWavURL)) {
			AxLog.w("PlayVoicemailLayout.playVoicemailFromURL(): Failed. mPlayingVMWavURL=null\n");
			return;
		}
		setState(STATE_IDLE);
		mActivity.runOnUiThread(new Runnable() { // Create and start the media player on the UI thread
			public void run() {
				mStreamingMediaPlayer = new StreamingMediaPlayer(mContext,PlayVoicemailLayout.this);
				mVmWavingView.setStreamingMediaPlayer(mStreamingMediaPlayer);
				checkSpeakerState();
				mStreamingMediaPlayer.startStreaming(mPlayingVMWavURL);
			}
		});
	}
	
	
	////////////////////////////////////////////////////////////////////
    // CAS commands
	
	private void subscribe() {
		// A live command of the same kind is aborted and replaced; a live command of another kind
		// makes this call return without sending anything.
		if (mExecutingCommand != null && mExecutingCommand.isAlive()) {
			if (mExecutingCommand == mVoicemailSubscribeCommand) {
				AxLog.d("PlayVoicemailLayout.subscribe(): Another VM subscribe command is currently executing. Aborting it.\n");
				mExecutingCommand.abort();
			} else {
				AxLog.w("PlayVoicemailLayout.subscribe(): Ignored, another command is currently executing. mExecutingCommand=%s\n", mExecutingCommand);
				return;
			}
		}
		mVoicemailSubscribeCommand = new VoicemailSubscribeCommand();
		mExecutingCommand = mVoicemailSubscribeCommand;
		showProgressDialog();
		mVoicemailSubscribeCommand.subscribe(mSessionHost, this);
	}
	
	private void prepare() {
		// Same rule as subscribe(); the request names mPlayingVMMessageID, so playVoicemail() must
		// set it first.
		if (mExecutingCommand != null && mExecutingCommand.isAlive()) {
			if (mExecutingCommand == mVoicemailPrepareCommand) {
				AxLog.d("PlayVoicemailLayout.prepare(): Another prepare command is currently executing. Aborting it.\n");
				mExecutingCommand.abort();
			} else {
				AxLog.w("PlayVoicemailLayout.prepare(): Ignored, another command is currently executing. mExecutingCommand=%s\n", mExecutingCommand);
				return;
			}
		}
		mVoicemailPrepareCommand = new VoicemailPrepareCommand();
		mExecutingCommand = mVoicemailPrepareCommand;
		showProgressDialog();
		mVoicemailPrepareCommand.prepareVoicemail(mSessionHost, this, mPlayingVMMessageID);
	}
	
	private void getEvents() {
		// Same rule again: a live events poll is aborted and replaced by this one, any other live
		// command makes this a no-op.
		if (mExecutingCommand != null && mExecutingCommand.isAlive()) {
			if (mExecutingCommand != mGetEventsCommand) {
				return;
			}
			mExecutingCommand.abort();
		}
		mGetEventsCommand = new GetEventsCommand();
		mExecutingCommand = mGetEventsCommand;
        showProgressDialog();
		mGetEventsCommand.getEvents(mSessionHost, this);
	}
	
	private void setHeard() {
		// Gives way to any live command and never aborts one; the request is sent only when an
		// entry id is set.
		if (mExecutingCommand != null && mExecutingCommand.isAlive()) {
			AxLog.w("PlayVoicemailLayout.setHeard(): Ignored, another command is executing. mExecutingCommand=%s\n", mExecutingCommand);
			return;
		}
		mVoicemailSetHeardCommand = new VoicemailSetHeardCommand();
		mExecutingCommand = mVoicemailSetHeardCommand;
		if (!TextUtils.isEmpty(mSelectedVMMsgId)) {
			mVoicemailSetHeardCommand.setHeard(mSessionHost, this, mSelectedVMMsgId);
		}
	}
	
	private void deleteVM() {
		// Gives way to any live command; deleteAction() aborts the current one first, so this
		// normally proceeds. mDeletingVMMessageID is set only when an id exists and the move is
		// actually sent.
		if (mExecutingCommand != null && mExecutingCommand.isAlive()) {
			AxLog.w("MessageScreen.delete(): Ignored. Another command is currently executing. mExecutingCommand=%s\n", mExecutingCommand);
			return;
		}
		mVoicemailMoveCommand = new VoicemailMoveCommand();
		mExecutingCommand = mVoicemailMoveCommand;
		showProgressDialog();
		if (!TextUtils.isEmpty(mSelectedVMMsgId)) {
			mDeletingVMMessageID = mSelectedVMMsgId;
			mVoicemailMoveCommand.moveVoicemail(mSessionHost, this, 3, mSelectedVMMsgId);
		}
	}
	
	private boolean isCallInProgress() {
		// Dialling, alerting, proceeding, answering and connected count as in progress; no active
		// call, or any other state, returns false.
		CcApi.callStateObject activeCall = RegisterService.getService().getUIEngine().getUIState().getActiveCall();
		if (activeCall != null) {
			if (activeCall.state == CcApi.CallStateDialling || 
					activeCall.state == CcApi.CallStateAlerting  ||
					activeCall.state == CcApi.CallStateProceeding  ||
					activeCall.state == CcApi.CallStateAnswering  ||
					activeCall.state == CcApi.CallStateConnected){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * On a plug change it updates the route button at once from the state extra (1 means plugged),
	 * then reapplies routing after 500 ms.
	 */
	private class HeadSetPlugReceiver extends BroadcastReceiver
    {
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			String action = intent.getAction();
			if(action.equalsIgnoreCase(Intent.ACTION_HEADSET_PLUG))
			{
				int state = intent.getIntExtra("state", 0);
				updateAudioRouteText(state);
				
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						checkSpeakerState();
					}
				}, 500);
			}
		}
    }
	
	private void checkSpeakerState() {
		// Skipped entirely during a call so voicemail routing does not disturb call audio; the
		// route button is then not refreshed either.
		if (mContext != null && !isCallInProgress()) {
			if (audioManager == null) {
				audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
			}
			if (audioManager != null) {
				boolean isBlueToothAvailable = AudioDeviceAndroid.isBluetoothAvailable();
				boolean isWiredHeadsetOn = audioManager.isWiredHeadsetOn();
				AxLog.i("PlayVoicemailLayout.checkSpeakerState(): isBlueToothAvailable = " + isBlueToothAvailable
						+ " isWiredHeadsetOn = " + isWiredHeadsetOn + " mPlayOnSpeaker = " + mPlayOnSpeaker);
				// Speakerphone goes on only with no wired headset and the speaker chosen.
				audioManager.setSpeakerphoneOn(!isWiredHeadsetOn && mPlayOnSpeaker);
				// Example: no wired headset, speaker off and Bluetooth available give SCO on and
				// the Bluetooth volume stream; a wired headset gives communication mode and
				// voice-call volume.
				if (!isWiredHeadsetOn && !mPlayOnSpeaker && isBlueToothAvailable) {
					if (!audioManager.isBluetoothScoOn()) {
						audioManager.startBluetoothSco();
					}
					audioManager.setBluetoothScoOn(true);
					audioManager.setMode(AudioManager.MODE_NORMAL);
					mActivity.setVolumeControlStream(STREAM_BLUETOOTH_TYPE);
				} else {
					if (!mPlayOnSpeaker) {
						audioManager.setBluetoothScoOn(false);
					}
					audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
					mActivity.setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
				}
			}
			// Reads back the actual speakerphone state, which can overwrite mPlayOnSpeaker.
			updateAudioRouteText();
		}
	}
	
	private void toggleSpeaker() {
		// During a call the choice is not flipped, checkSpeakerState() then does nothing, and the
		// unchanged value is still recorded.
		if (!isCallInProgress()) {
			mPlayOnSpeaker = !mPlayOnSpeaker;
		}
		checkSpeakerState();
		NewRelicHelpers.recordClickSpeaker("PlayVoicemailView", mPlayOnSpeaker);
	}
	
	
	private void updateAudioRouteText() {
		// Syncs mPlayOnSpeaker with the system speakerphone flag, so the button reflects the state
		// the system actually holds.
		if (audioManager == null) return;
		mPlayOnSpeaker = audioManager.isSpeakerphoneOn();
		updateAudioRouteText(audioManager.isWiredHeadsetOn() ? 1 : 0);
	}
	
	private void updateAudioRouteText(int state) {
		// Highlighted only when no headset is plugged (state other than 1) and the speaker is
		// chosen; a plugged headset always shows the plain style.
		if ( state == 1 ? false : mPlayOnSpeaker) {
			mAudioTextView.setBackgroundResource(R.drawable.bg_blue_border);
			mAudioTextView.setTextColor(ContextCompat.getColor(mContext,R.color.white));
		} else {
			mAudioTextView.setBackgroundResource(0);
			mAudioTextView.setTextColor(ContextCompat.getColor(mContext,R.color.blue));
		}
	}
}
