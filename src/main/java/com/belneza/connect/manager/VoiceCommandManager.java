/*
 * Listens for spoken call-control phrases while car mode is on and applies them to the current
 * call through the dialer UI engine. A shared instance owns one SpeechRecognizer.
 * startVoiceRecognition begins a session, and the listener's onResults or onError clears the
 * listening flag. Results are matched against fixed phrase lists to get a command code, which
 * voiceCommandAction checks against call state before acting. After a result is handled a new
 * session is requested, except when an end command is spoken with exactly one call. When
 * recognition is unavailable or fails, a handler message retries after 300 ms, and onDestroy
 * releases the recognizer and drops the shared instance.
 */
package com.belneza.connect.manager;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.widget.Toast;

import com.belneza.connect.CallControlUIState;
import com.belneza.connect.RADialer;
import com.belneza.connect.RADialerUIEngine;
import com.belneza.connect.jni.ax.AxLog;
import com.belneza.connect.jni.callcontrol.CcApi;
import com.belneza.connect.jni.configmgr.configMgr;
import com.belneza.connect.ui.mainscreen.InCallScreen;
import com.belneza.connect.ui.slidingmenu.framework.RADialerScreenAbstract;

import java.util.ArrayList;
import java.util.Arrays;

public class VoiceCommandManager
{
	/**
	 * Command codes produced by phrase matching and dispatched by voiceCommandAction; 0 means no
	 * phrase matched and the result is ignored.
	 */
	public static final int VOICE_COMMAND_UNKNOWN = 0;
	public static final int VOICE_COMMAND_ANSWER_CALL = 1;
	public static final int VOICE_COMMAND_END_CALL = 2;
	public static final int VOICE_COMMAND_MAKE_CALL = 3;
	public static final int VOICE_COMMAND_HOLD_CALL = 4;
	public static final int VOICE_COMMAND_UNHOLD_CALL = 5;
	public static final int VOICE_COMMAND_MUTE_CALL = 6;
	public static final int VOICE_COMMAND_UNMUTE_CALL = 7;
	public static final int VOICE_COMMAND_SWAP_CALL = 8;
	public static final int VOICE_COMMAND_TRANSFER_CALL = 9;
	public static final int VOICE_COMMAND_MERGE_CALL = 10;
	public static final int VOICE_COMMAND_JOIN_CONFERENCE = 11;

	/**
	 * Message code for the delayed restart posted to mStartVoiceRecognitionHandler; the restart
	 * delay is 300 milliseconds.
	 */
	private static final int VOICE_RECOGNITION_WHAT = 100;
	private static final long VOICE_RECOGNITION_INTERVAL = 300;

	private Context mContext;
	private SpeechRecognizer mSpeechRecognizer;
	private Intent mSpeechRecognizerIntent;

	/**
	 * Set from the moment a session is requested until onResults, onError, cancelListening or
	 * onDestroy clears it; startVoiceRecognition uses it to ignore duplicate starts, and onError
	 * only schedules a restart while it is set.
	 */
	private boolean mIsListening;

	/**
	 * Shared instance returned by getInstance and cleared in onDestroy.
	 */
	private static VoiceCommandManager mInstance;

	/**
	 * Phrases are matched with contains, which uses exact, case-sensitive String equality, so
	 * "Answer" or "answer the call" would not match this list.
	 */
	private ArrayList<String> m_COMMAND_ANSWER_CALL = new ArrayList<String>(
			Arrays.asList("answer", "answer call", "answer it", "pick up"));
	private ArrayList<String> m_COMMAND_END_CALL = new ArrayList<String>(
			Arrays.asList("end", "end call", "dismiss", "dismiss call"));
	private ArrayList<String> m_COMMAND_MUTE_CALL = new ArrayList<String>(
			Arrays.asList("mute", "mute call"));
	private ArrayList<String> m_COMMAND_UNMUTE_CALL = new ArrayList<String>(
			Arrays.asList("unmute", "un mute", "unmute call", "un mute call"));
	private ArrayList<String> m_COMMAND_HOLD_CALL = new ArrayList<String>(
			Arrays.asList("hold", "hold call"));
	private ArrayList<String> m_COMMAND_UNHOLD_CALL = new ArrayList<String>(
			Arrays.asList("unhold", "un hold", "unhold call", "un hold call",
					"retrieve", "retrieve call"));
	private ArrayList<String> m_COMMAND_MERGE_CALL = new ArrayList<String>(
			Arrays.asList("merge", "merge call"));

	/**
	 * Gate read by isAllowVoiceCommand; while false, no session starts and no result intent is
	 * processed.
	 */
	private boolean mIsCarModeOn = false;

	public void setIsCarModeOn(boolean isOn)
	{
		mIsCarModeOn = isOn;
	}

	public boolean isCarModeOn()
	{
		return mIsCarModeOn;
	}

	/**
	 * Creates the shared instance on the first call; later calls ignore the context argument and
	 * return the existing instance.
	 */
	public static VoiceCommandManager getInstance(Context context)
	{
		if (mInstance == null)
		{
			mInstance = new VoiceCommandManager(context);
		}
		return mInstance;
	}

	/**
	 * Builds one recognizer and one reusable free-form recognition intent; the listener is
	 * attached here, so every session started with this intent reports to
	 * SpeechRecognitionListener.
	 */
	public VoiceCommandManager(Context context)
	{
		this.mContext = context;
		mSpeechRecognizer = SpeechRecognizer.createSpeechRecognizer(mContext);
		mSpeechRecognizerIntent = new Intent(
				RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		mSpeechRecognizerIntent.putExtra(
				RecognizerIntent.EXTRA_LANGUAGE_MODEL,
				RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		mSpeechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE,
				mContext.getPackageName());
		mSpeechRecognizer.setRecognitionListener(new SpeechRecognitionListener());
	}

	/**
	 * Clears the flag and removes any queued restart before the recognizer is released, so a
	 * pending message cannot start a session afterwards; the shared instance is only cleared if it
	 * is this object, so a newer instance survives.
	 */
	public void onDestroy()
	{
		mContext = null;
		mIsListening = false;
		mStartVoiceRecognitionHandler.removeMessages(VOICE_RECOGNITION_WHAT);
		if (mInstance == this)
		{
			mInstance = null;
		}
		if (mSpeechRecognizer != null)
		{
			mSpeechRecognizer.stopListening();
			mSpeechRecognizer.cancel();
			mSpeechRecognizer.destroy();
		}
	}
	
	/**
	 * Returns true only when car mode is on; both startVoiceRecognition and the intent-based
	 * processVoiceCommand consult it before doing anything.
	 */
	private boolean isAllowVoiceCommand()
	{
		if(! mIsCarModeOn)
		{
			AxLog.d("VoiceCommandManager.isAllowVoiceCommand - Car Mode is not ON \n");
			return false;
		}
		
		return true;
	}

	/**
	 * start Voice Recognition
	 */
	public void startVoiceRecognition()
	{
		// Checks run in order: car mode gate, then the duplicate guard, then service availability.
		if(! isAllowVoiceCommand())
		{
			AxLog.d("VoiceCommandManager.startVoiceRecognition - Not Allow Voice Command \n");		
			return;
		}

		if (mIsListening)
		{
			AxLog.d("VoiceCommandManager.startVoiceRecognition - It's listening, ignore request \n");
			return;
		}

		// The flag is set before startListening so a second call arriving before results or an
		// error is ignored.
		mIsListening = true;
		if (SpeechRecognizer.isRecognitionAvailable(mContext))
		{
			AxLog.d("VoiceCommandManager.startVoiceRecognition - Start Listening \n");
			mSpeechRecognizer.startListening(mSpeechRecognizerIntent);
		}
		else
		{
			// With no recognition service, the flag is cleared and this method is retried every
			// 300 ms until a service appears, car mode is turned off, or the message is removed by
			// stopListening, cancelListening or onDestroy.
			mIsListening = false;
			mStartVoiceRecognitionHandler.sendEmptyMessageDelayed(
					VOICE_RECOGNITION_WHAT, VOICE_RECOGNITION_INTERVAL);
		}
	}

	/**
	 * Stop Listening
	 */
	private void stopListening()
	{
		// Unlike cancelListening, this leaves mIsListening unchanged and does not cancel; on the
		// onResults path the flag has already been cleared there.
		AxLog.d("VoiceCommandManager.stopListening - Stop Listening \n");
		if (mSpeechRecognizer != null)
		{
			if (mStartVoiceRecognitionHandler.hasMessages(VOICE_RECOGNITION_WHAT))
			{
				mStartVoiceRecognitionHandler
						.removeMessages(VOICE_RECOGNITION_WHAT);
			}
			mSpeechRecognizer.stopListening();
		}
	}

	/**
	 * Cancel Listening
	 */
	public void cancelListening()
	{
		// Drops any queued restart, then stops and cancels the session and clears the flag so the
		// next startVoiceRecognition call begins a fresh session; nothing happens when the
		// recognizer is null.
		AxLog.d("VoiceCommandManager.cancelListening - Cancel Listening \n");
		if (mSpeechRecognizer != null)
		{
			if (mStartVoiceRecognitionHandler.hasMessages(VOICE_RECOGNITION_WHAT))
			{
				mStartVoiceRecognitionHandler
						.removeMessages(VOICE_RECOGNITION_WHAT);
			}
			mSpeechRecognizer.stopListening();
			mSpeechRecognizer.cancel();
			mIsListening = false;
		}
	}
	
	/**
	 * 	process Voice Result
	 */
	public void processVoiceCommand(int requestCode, int resultCode, Intent data)
	{
		// Entry point for results delivered as an activity result intent; requestCode and
		// resultCode are not examined, and data must be non-null and carry EXTRA_RESULTS.
		if(! isAllowVoiceCommand())
		{
			AxLog.d("VoiceCommandManager.processVoiceCommand - Not Allow Voice Command \n");		
			return;
		}

		ArrayList<String> matches = data
				.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
		processVoiceCommand(matches);
	}	

	/**
	 * Process StringList 
	 */
	private void processVoiceCommand(ArrayList<String> voiceCommandList)
	{
		// The current session is stopped before the command changes call state; a new one is
		// requested at the end.
		stopListening();

		//Check Command
		int voiceCommand = detectCommandByListString(voiceCommandList);
		// Captures the call count as it was before the action runs, because ending a call can
		// change it; example: one call plus "end call" gives numCalls 1 and END_CALL, so listening
		// is not restarted.
		int numCalls = RADialerUIEngine.getInstance().getUIState().getNumCalls();
		
		//Voice Command Action
		voiceCommandAction(voiceCommand);
		
		//Recheck voice command action
		boolean isValidCommand = false;
		if(numCalls == 1 && voiceCommand == VoiceCommandManager.VOICE_COMMAND_END_CALL)
		{
			isValidCommand = true;
		}

		//Restart listening unless the only call was ended
		if(! isValidCommand)
		{
			AxLog.d("VoiceCommandManager.processVoiceCommand - Continue Voice Recognition \n");
			startVoiceRecognition();
		}
	}

	/**
	 * Label used for the log line and the toast; an unlisted code keeps its number, e.g. 42 gives
	 * "VOICE_COMMAND_UNKNOWN(42)".
	 */
	private String commandToString(int command)
	{
		String result = "VOICE_COMMAND_UNKNOWN(" + command + ")";

		switch (command)
		{
			case VoiceCommandManager.VOICE_COMMAND_ANSWER_CALL:
				result = "ANSWER CALL";
				break;
			
			case VoiceCommandManager.VOICE_COMMAND_END_CALL:
				result = "END CALL";
				break;
			
			case VoiceCommandManager.VOICE_COMMAND_MAKE_CALL:
				result = "MAKE CALL";
				break;
			
			case VoiceCommandManager.VOICE_COMMAND_HOLD_CALL:
				result = "HOLD CALL";
				break;
			
			case VoiceCommandManager.VOICE_COMMAND_UNHOLD_CALL:
				result = "RETRIEVE CALL";
				break;
			
			case VoiceCommandManager.VOICE_COMMAND_MUTE_CALL:
				result = "MUTE CALL";
				break;
			
			case VoiceCommandManager.VOICE_COMMAND_UNMUTE_CALL:
				result = "UNMUTE CALL";
				break;
			
			case VoiceCommandManager.VOICE_COMMAND_SWAP_CALL:
				result = "SWAP CALL";
				break;
			
			case VoiceCommandManager.VOICE_COMMAND_TRANSFER_CALL:
				result = "TRANSFER CALL";
				break;
			
			case VoiceCommandManager.VOICE_COMMAND_MERGE_CALL:
				result = "MERGE CALL";
				break;
			
			case VoiceCommandManager.VOICE_COMMAND_JOIN_CONFERENCE:
				result = "JOIN CONFERENCE";
				break;
		}

		return result;
	}

	/**
	 * Scans the recognizer's alternatives in the order given and returns the code for the first
	 * one that exactly equals a known phrase, testing the lists in answer, end, mute, unmute,
	 * hold, unhold, merge order; a null or empty list, or no match, yields VOICE_COMMAND_UNKNOWN.
	 * Example: alternatives "and the call" then "end call" give END_CALL from the second entry.
	 */
	private int detectCommandByListString(ArrayList<String> voiceCommandList)
	{
		int result = VoiceCommandManager.VOICE_COMMAND_UNKNOWN;

		if(voiceCommandList != null)
		{
			for(String str : voiceCommandList)
			{
				AxLog.d("VoiceCommandManager.detectCommandByListString - DETECT str:" + str + " \n");
				if(m_COMMAND_ANSWER_CALL.contains(str))
				{
					result = VoiceCommandManager.VOICE_COMMAND_ANSWER_CALL;
					break;
				}
				else if(m_COMMAND_END_CALL.contains(str))
				{
					result = VoiceCommandManager.VOICE_COMMAND_END_CALL;
					break;
				}
				else if (m_COMMAND_MUTE_CALL.contains(str))
				{
					result = VoiceCommandManager.VOICE_COMMAND_MUTE_CALL;
					break;
				}
				else if (m_COMMAND_UNMUTE_CALL.contains(str))
				{
					result = VoiceCommandManager.VOICE_COMMAND_UNMUTE_CALL;
					break;
				}
				else if (m_COMMAND_HOLD_CALL.contains(str))
				{
					result = VoiceCommandManager.VOICE_COMMAND_HOLD_CALL;
					break;
				}
				else if (m_COMMAND_UNHOLD_CALL.contains(str))
				{
					result = VoiceCommandManager.VOICE_COMMAND_UNHOLD_CALL;
					break;
				}
				else if (m_COMMAND_MERGE_CALL.contains(str))
				{
					result = VoiceCommandManager.VOICE_COMMAND_MERGE_CALL;
					break;
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Unknown codes return before any toast; otherwise the command is shown and applied only when
	 * call state allows it: answer needs a ringing active call, end needs an active call, hold and
	 * unhold need the active call in the opposite hold state, mute and unmute need the opposite
	 * mute state, and merge needs more than one call with merging allowed.
	 */
	private void voiceCommandAction(int command)
	{
		if(command == VoiceCommandManager.VOICE_COMMAND_UNKNOWN)
		{
			return;
		}

		String commandStr = commandToString(command);
		AxLog.d("VoiceCommandManager.voiceCommandAction - commandStr: " + commandStr + "\n");
		
		//Show the recognized command
		Toast.makeText(mContext, commandStr,
				Toast.LENGTH_SHORT).show();
			
		//Voice Command Action
		RADialerUIEngine rADialerUIEngine = RADialerUIEngine.getInstance();
		CallControlUIState callControlUIState = rADialerUIEngine.getUIState();
		
		CcApi.callStateObject activeCall = callControlUIState.getActiveCall();
		boolean isCallRinging = callControlUIState.isCallRinging();
		boolean isMultiCall = (callControlUIState.getNumCalls() > 1);
		
		// media type 3 is a video call
		boolean isVideoCall = (isCallRinging == true && callControlUIState.getActiveCall().callMedia == 3);
		// Video answering requires app video support, a ringing call whose media type is 3, and
		// getVideoCallAVailability returning 0; only when all three hold is answer(3) used instead
		// of answer(1).
		boolean isHostedVideoCall = ((RADialer.mIsSupportVideo && isVideoCall) && (configMgr.getVideoCallAVailability() == 0));
		
		switch (command)
		{
			case VoiceCommandManager.VOICE_COMMAND_ANSWER_CALL:
				if(activeCall != null && isCallRinging)
				{
					if(isVideoCall && isHostedVideoCall)
					{
						// answer with video and audio
						rADialerUIEngine.answer(3);
					}
					else
					{
						// answer with audio only
						rADialerUIEngine.answer(1);
					}
				}
				break;
			
			case VoiceCommandManager.VOICE_COMMAND_END_CALL:
				if(activeCall != null)
				{
					rADialerUIEngine.endCall();
				}
				break;
			
			case VoiceCommandManager.VOICE_COMMAND_MAKE_CALL:
				break;
			
			case VoiceCommandManager.VOICE_COMMAND_HOLD_CALL:
				if(activeCall != null && ! callControlUIState.isActiveCallOnHold())
				{
					rADialerUIEngine.holdOrRetrieve();
				}
				
				break;
			
			case VoiceCommandManager.VOICE_COMMAND_UNHOLD_CALL:
				if(activeCall != null && callControlUIState.isActiveCallOnHold())
				{
					rADialerUIEngine.holdOrRetrieve();
				}
				break;
			
			case VoiceCommandManager.VOICE_COMMAND_MUTE_CALL:
				if(activeCall != null && ! callControlUIState.isMute())
				{
					// The UI state flag is set before the engine call, and the in-call screen is
					// refreshed only when it is the current fragment, so its updateState reads the
					// new value.
					callControlUIState.setMute(true);
					rADialerUIEngine.mute(true, false);
					
					RADialerScreenAbstract current = ScreenManager.getInstance().getCurrentFragment();
					if (current != null && current instanceof InCallScreen)
					{
						InCallScreen inCallScreen = (InCallScreen)current;
						inCallScreen.updateState();
					}
				}
				break;
			
			case VoiceCommandManager.VOICE_COMMAND_UNMUTE_CALL:
				if(activeCall != null && callControlUIState.isMute())
				{
					callControlUIState.setMute(false);
					rADialerUIEngine.mute(false, false);
					
					RADialerScreenAbstract current = ScreenManager.getInstance().getCurrentFragment();
					if (current != null && current instanceof InCallScreen)
					{
						InCallScreen inCallScreen = (InCallScreen)current;
						inCallScreen.updateState();
					}
				}
				break;
			
			case VoiceCommandManager.VOICE_COMMAND_SWAP_CALL:
				break;
			
			case VoiceCommandManager.VOICE_COMMAND_TRANSFER_CALL:
				break;
			
			case VoiceCommandManager.VOICE_COMMAND_MERGE_CALL:
				// Merge is gated on the call count and the merge permission, not on activeCall.
				if(isMultiCall && callControlUIState.isMergeCallsAllowed())
				{
					rADialerUIEngine.mergeCalls();
				}
				break;
			
			case VoiceCommandManager.VOICE_COMMAND_JOIN_CONFERENCE:
				break;
		}
	}

	/**
	 * Created when the field is initialized, so with the no-argument constructor it posts to the
	 * Looper of the thread constructing the manager, and restarts run on that thread.
	 */
	private Handler mStartVoiceRecognitionHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case VOICE_RECOGNITION_WHAT:
					startVoiceRecognition();
					break;
			}
		}
	};

	/**
	 * Attached in the constructor; only onError and onResults change manager state.
	 */
	protected class SpeechRecognitionListener implements RecognitionListener
	{
		@Override
		public void onBeginningOfSpeech()
		{
		}

		@Override
		public void onBufferReceived(byte[] buffer)
		{
		}

		@Override
		public void onEndOfSpeech()
		{
			AxLog.d("VoiceCommandManager.SpeechRecognitionListener - onEndOfSpeech \n");
		}

		@Override
		public void onError(int errorCode)
		{
			AxLog.d("VoiceCommandManager.SpeechRecognitionListener - onError - mIsListening:" + mIsListening + "\n");
			// A restart is posted only if a session was in progress; after cancelListening the
			// flag is already false, so errors reported for the cancelled session do not trigger a
			// restart.
			if(mIsListening)
			{
				mIsListening = false;
				mStartVoiceRecognitionHandler.sendEmptyMessageDelayed(VOICE_RECOGNITION_WHAT, VOICE_RECOGNITION_INTERVAL);
			}
		}

		@Override
		public void onEvent(int eventType, Bundle params)
		{
		}

		@Override
		public void onPartialResults(Bundle partialResults)
		{
		}

		@Override
		public void onReadyForSpeech(Bundle params)
		{
			AxLog.d("VoiceCommandManager.SpeechRecognitionListener - onReadyForSpeech \n");
		}

		@Override
		public void onResults(Bundle results)
		{
			// Cleared first so the startVoiceRecognition call at the end of processVoiceCommand is
			// not ignored as a duplicate.
			mIsListening = false;
				
			//Get Voice Result
			ArrayList<String> voiceCommandList = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
			
			//Process Voice Command
			processVoiceCommand(voiceCommandList);
		}

		@Override
		public void onRmsChanged(float rmsdB)
		{
		}
	}
}
