/*
 * Keeps the app's in-memory presence and instant-messaging state for the screens: buddies, groups,
 * watcher requests, self presence and per-session chat bookkeeping. Presence engine events enter
 * through processPeEvent, which dispatches on the event id to process* methods; these update
 * mBuddys, mGroups and the IM database, then call observers through the notify* helpers and post
 * Android notifications. Outgoing actions such as login, status, buddy and group edits, and
 * starting, closing and sending in chats go the other way, through the PeApi held by
 * RegisterService, and their results come back later as further events. Sent messages stay in
 * mPendingIMMessages until confirmation events clear them, and after each login
 * handleUnsentMessages restarts stored sessions one at a time, advanced by the session state 3 and
 * 5 events. Line loss and logoff are timed through PeUIEngineHandler, and pausePeUIEngine
 * suppresses errors, notifications and login prompts while the line is down.
 */
package com.belneza.connect;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;

import com.belneza.connect.IMDatabase.IMDatabase;
import com.belneza.connect.IMDatabase.IMMessage;
import com.belneza.connect.IMDatabase.IMSession;
import com.belneza.connect.IMDatabase.Participant;
import com.belneza.connect.contact.ContactItem;
import com.belneza.connect.contact.ContactManager;
import com.belneza.connect.jni.ax.AxUtils;
import com.belneza.connect.jni.configmgr.configMgr;
import com.belneza.connect.jni.configmgr.configParams;
import com.belneza.connect.jni.peEngine.PeApi;
import com.belneza.connect.jni.peEngine.PeApiAckData;
import com.belneza.connect.jni.peEngine.PeApiBuddy;
import com.belneza.connect.jni.peEngine.PeApiDiscoveryInfo;
import com.belneza.connect.jni.peEngine.PeApiGroup;
import com.belneza.connect.jni.peEngine.PeApiIMComposing;
import com.belneza.connect.jni.peEngine.PeApiIMSession;
import com.belneza.connect.jni.peEngine.PeApiIMSessionInviteFailed;
import com.belneza.connect.jni.peEngine.PeApiIMSessionStatus;
import com.belneza.connect.jni.peEngine.PeApiPresenceData;
import com.belneza.connect.jni.peEngine.PeError;
import com.belneza.connect.jni.peEngine.PeIMMessage;
import com.belneza.connect.jni.peEngine.PeIMSessionTerminated;
import com.belneza.connect.jni.rastunnel.RASTunnel;
import com.belneza.connect.jni.transmgr.TransMgrApi;
import com.belneza.connect.jni.uim.UIMContactData;
import com.belneza.connect.ui.IMRingtone;
import com.belneza.connect.ui.PeUIBuddy;
import com.belneza.connect.ui.PeUIGroup;
import com.belneza.connect.ui.PresenceErrorDialog;
import com.belneza.connect.ui.mainscreen.ChatScreen;
import com.belneza.connect.util.CommonUtils;
import com.belneza.connect.util.DateTimeFormatUtil;
import com.belneza.connect.util.NewRelicHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Also listens to the default SharedPreferences: the constructor registers the instance and
 * finalize unregisters it, so changes to sort order, filter and ringtone take effect without a
 * restart. The shared instance is reached through getInstance, which asks RADialerUIEngine for it.
 */
public class PresenceUIEngine implements SharedPreferences.OnSharedPreferenceChangeListener
{
	/**
	 * Joins names in invite-failure texts, participant DB id lists in system messages,
	 * formatParticipantNames and shortenParticipantNames.
	 */
	public static final String PARTICIPANT_NAMES_SEPARATOR = ", ";
	/**
	 * Used both as the notification tag for watcher requests and as the action of the intent that
	 * opens PresenceNotificationsActivity.
	 */
	public static final String ACKNOWLEDGES_NOTIFICATION = "Acknowledges_Notification";
	/**
	 * The session DB id is appended to this prefix to form one tag per session, so each chat has
	 * its own notification while all of them share IM_MESSAGE_NOTIFICATION_ID.
	 */
	public static final String IM_MESSAGE_NOTIFICATION = "IM_Message_Notification";
	public static final String SMS_SETTINGS_NOTIFICATION = "SMS_Sttings_Notification";
	/**
	 * Delay in milliseconds before a queued LOG_OFF_EVENT reaches handleMessage.
	 */
	public static final int LOGOFF_WAITING_TIME = 50;
	/**
	 * Log tag used by processError and processPresenceEnable.
	 */
	private static String TAG = "PresenceUIEngine";
	/**
	 * Preference key for the buddy filter; reloadFilterConfig and resetFilterAndOrder use 4 as its
	 * default.
	 */
	public static final String FILTER = "buddy_filter";
	/**
	 * Preference key for the buddy sort order; the default used by this class is 1.
	 */
	public static final String SORT_ORDER = "buddy_sort_order";
	/**
	 * processOwnerPresentityInfo writes the self display name under this key whenever the server
	 * reports a different one.
	 */
	public static final String SELF_PRESENCE_DISPLAY_NAME = "self_presence_display_name";
	/**
	 * Ringtone URI key: a missing value selects the system default notification sound and an empty
	 * value selects no ringtone.
	 */
	public static final String IM_NOTIFICATION_RINGTONE = "im_notification_ringtone";
	public static final String IM_NOTIFICATION_VIBRATE = "im_notification_vibrate";
	/**
	 * processError retries logIn at most this many times for error 2 before asking the user for
	 * the password; processPresenceLogin and error 8 reset the counter.
	 */
	private static final int MAX_RELOGIN_WHEN_ERROR_CREDENCIALS = 1;
	/**
	 * Sentinel for notifyLoginType meaning no login event is waiting to be replayed.
	 */
	public static final int INVALID_LOGIN_EVENT = -1;

	/**
	 * Bit values for mStateFlags: logIn and processPresenceLoginStart OR in the login bit and
	 * processPresenceLogin ORs in the online bit, while logOff and processPresenceLogoff replace
	 * the whole value with the logoff bit.
	 */
	public static final int enPresenceOffline = 1;
	public static final int enPresenceOnline = 2;
	public static final int enPresenceLogoff = 4;
	public static final int enPresenceLogin = 8;

    /**
     * Notification ids; the acknowledgement and IM ones are always paired with their string tags
     * in notify and cancel calls.
     */
    public static final int ACKNOWLEDGES_NOTIFICATION_ID = 200;
    public static final int IM_MESSAGE_NOTIFICATION_ID = 201;
    public static final int SMS_SETTINGS_NOTIFICATION_ID = 202;
    
    /**
     * Delay in milliseconds (15 s) that updateLine waits after the line drops before logging
     * presence off.
     */
    public static final int LOGIN_TIME_OUT = 15000;
    
    
    //IM Notification Type
    public static final int IM_NOFITICATION_VIBRATE_ALWAYS = 0;
    public static final int IM_NOFITICATION_VIBRATE_ONLY_SILENCE = 1;
    public static final int IM_NOFITICATION_VIBRATE_NEVER = 2;
    
  // presence disable level
    public static final int PRESENCE_NOT_DISABLED          = -1;
    public static final int PRESENCE_DISABLED_AT_LOCAL  = 0;
    public static final int PRESENCE_DISABLED_AT_SERVER = 1;
    
    /**
     * Group id 0 is the one sortListGroupByDisplayName always moves to the end, and setGroups
     * substitutes it when a buddy is left with no group.
     */
    public static final int OTHER_CONTACT_GROUP_ID = 0; 

	/**
	 * Inner (non-static) handler so its callbacks can reach the engine's fields. It is created
	 * with the no-argument Handler constructor in PresenceUIEngine's constructor, so it runs on
	 * the Looper of the thread that built the engine.
	 */
	public class PeUIEngineHandler extends Handler 
	{
		/**
		 * Message codes: the two logoff codes are scheduled through sendMessage(int), the login
		 * code through notifyLoginEvent with the event in arg1.
		 */
		public static final int LOG_OFF_MESAGE 			= 1;
		public static final int LOG_OFF_EVENT 			= 2;
		public static final int NOTIFY_PRESENCE_LOGIN_EVENT 			= 3;
		
		@Override
		public void handleMessage(Message msg) 
		{
			// Runs on the handler's Looper thread, so every branch touches engine state from that
			// thread.
			switch (msg.what) 
			{
				// Queued by updateLine when the line drops while logged in; reaching here means
				// neither updateLine(true) nor processPresenceLogin removed it within
				// LOGIN_TIME_OUT, so presence is logged off unconditionally.
				case LOG_OFF_MESAGE:
				{
					processPresenceLogoff();
				}
				break;
				// Queued from presence event 20. While the engine is paused this only clears the
				// pause flag; because sendMessage(int) already removed any queued LOG_OFF_MESAGE,
				// an event 20 during a line outage cancels the 15 s logoff and unpauses without
				// logging off.
				case LOG_OFF_EVENT:
				{
					if(!pausePeUIEngine)
						processPresenceLogoff();
					else
						pausePeUIEngine = false;
				}
				break;
				// Delivers a login event deferred by notifyLoginEvent; arg1 is a PeLoginListener
				// constant.
				case NOTIFY_PRESENCE_LOGIN_EVENT:
				{
					sendUILoginRequest(msg.arg1);
				}
				break;
			}
		}
			
		/**
		 * Overload that first clears both logoff codes, so at most one logoff message is ever
		 * queued and the newer one replaces the older one with its own delay. Codes other than the
		 * two logoff ones only clear the queue and post nothing.
		 */
		public void sendMessage(int what)
		{
			clearAllMessages();
			switch (what) 
			{
				case LOG_OFF_MESAGE:
				{
					sendEmptyMessageDelayed(what, LOGIN_TIME_OUT);
				}
				break;
				case LOG_OFF_EVENT:
				{
					sendEmptyMessageDelayed(what, LOGOFF_WAITING_TIME);
				}
				break;
			}
		}
		
		/**
		 * Removes only the logoff codes; a queued NOTIFY_PRESENCE_LOGIN_EVENT is left in place.
		 */
		public void	clearAllMessages()
		{
			removeMessages(LOG_OFF_EVENT);
			removeMessages(LOG_OFF_MESAGE);
		}
	}
	
	
	/**
	 * Any message sent here, whatever its what value, shows the previous queued IM notification
	 * via updateWithNextIMIncomingNotification.
	 */
	public class NotificationHandler extends Handler {
        @Override
        public void handleMessage(Message message) {
            updateWithNextIMIncomingNotification();
        }
    }
	
	/**
	 * One entry of the mMessageNotifications queue: session DB id, session ui id, sender name and
	 * text.
	 */
	public class NotificationMessage {
	    public long mSessionDBID;
	    public String mSessionUIID;
	    public String mParticipantName;
	    public String mIMMessage;
	    
	    /**
	     * Empty entry: -1 as the session DB id and empty strings for the texts.
	     */
	    public NotificationMessage() {
	        mSessionDBID = -1;
	        mSessionUIID = "";
	        mParticipantName = "";
	        mIMMessage = "";
	    }
	    
	    public NotificationMessage(long sessionDBID, String sessionUIID, String participantName, String imMessage) {
	        mSessionDBID = sessionDBID;
	        mSessionUIID = sessionUIID;
	        mParticipantName = participantName;
	        mIMMessage = imMessage;
	    }
	}

	/**
	 * Receives the buddy list of presence event 22, the reply to a search request.
	 */
	public interface PeSearchListener
	{
		void onSearchResult(List<PeApiBuddy> list);
	}

	/** UI engine data change listener */
	public interface PeUIEngineListener
	{
		//data changed listener
		public static final int ACKNOWLEDGES_CHANGED = 1;	//d (null)
		public static final int GROUPS_CHANGED = 2;	//d (null)
		public static final int SELF_BUDDY_CHANGED = 3;	//d (PeUIBuddy)
		public static final int BUDDY_CHANGED = 4;	//d (PeUIBuddy)
		public static final int BUDDY_DELETED = 5;	//d (PeUIBuddy)
		public static final int BUDDY_ADDED = 6;	//d (PeUIBuddy)
		public static final int GROUP_CHANGED = 7;	//d (PeUIGroup)
		public static final int GROUP_DELETED = 8;	//d (PeUIGroup)
		public static final int GROUP_ADDED = 9;	//d (PeUIGroup)
		
		//IMSession change listener
		public static final int IMSESSION_ID_CHANGED = 10;
		public static final int IMSESSION_INCOMING = 11;
		public static final int IMSESSION_STATE_CHANGED = 12;
		public static final int IMSESSION_REMOVE = 13;
		public static final int IMSESSION_MODERATOR_CHANGED = 14;
		public static final int IMSESSION_BUDDY_CHANGED = 15;
		
		
		
		/** Notify UI engine that data changed.
		 * 
		 * @param changeType changed object
		 * <ul>
		 * <li>ACKNOWLEDGES_CHANGED</li>
		 * <li>GROUPS_CHANGED</li>
		 * <li>SELF_BUDDY_CHANGED</li>
		 * <li>BUDDY_CHANGED</li>
		 * <li>BUDDY_DELETED</li>
		 * <li>BUDDY_ADDED</li>
		 * <li>GROUP_CHANGED</li>
		 * <li>GROUP_DELETED</li>
		 * <li>GROUP_ADDED</li>
		 * </ul>
		 * @param data data of changed object
		 */
		public void onPeDataChangedListener(int changeType, Object data);
		
		/** Notify presence state changed.
		 * @param state presence state flags
		 */
		public void onPresenceStateChanged(int state);
		
		/**
		 * Called by notifyPresenceStatePaused with the current pause flag: true when updateLine
		 * pauses the engine after line loss, false when the line is restored.
		 */
		public void onPresenceStatePaused(boolean isHandled);

		
	}
	
	/**
	 * Login events reach these listeners only when the app is in the foreground and the current
	 * activity is RADialer; see sendUILoginRequest.
	 */
	public interface PeLoginListener
	{
		public static final int LOGIN_SET_PASSWORD_FAILED	=1;
		public static final int LOGIN_PASSWORD_REQUEST		=2;
		
		public void onLoginEvent(int event);
	}
	
	/**
	 * notifyError calls these after it may have opened PresenceErrorDialog, and only for errors it
	 * did not drop.
	 */
	public interface PeErrorListener
	{
		void onError(PeError error);
	}
	
	/**
	 * processPresenceEnable calls onPresenceEnableChanged only on a real transition, while
	 * onIMEnableChanged is sent after every presence-enable, login-start and service event with
	 * the current isIMEnabled value.
	 */
	public interface PeListener
	{
		public void onPresenceEnableChanged(boolean isEnabled);
		public void onIMEnableChanged(boolean isEnabled);
		
	}
	
	/**
	 * IM Session UI Engine change listener
	 */
	public interface PeIMListener
	{
		
		/** IM Session is forced to be reloaded. */
		public static final int FORCE_RELOAD_CONVERSATION_ID 	= -1;
		public static final int STATE_CHANGED 					= 1;
		public static final int PARTICIPANTS_CHANGED 			= 2;
		public static final int SESSION_ID_CHANGED 				= 3;
		public static final int MESSAGES_CHANGED				= 4;
		public static final int MODERATOR_CHANGED				= 5;
		public static final int CONFERENCE_CHANGED				= 6;
		public static final int COMPOSING_CHANGED				= 7;

		/**
		 * Notify the listener that data changed.
		 * @param changeType type of data changed 
		 * <ul>
		 * <li>{@link #STATE_CHANGED}</li>
		 * <li>{@link #PARTICIPANTS_CHANGED}</li>
		 * <li>{@link #SESSION_ID_CHANGED}</li>
		 * <li>{@link #MESSAGES_CHANGED}</li>
		 * <li>{@link #MODERATOR_CHANGED}</li>
		 * <li>{@link #CONFERENCE_CHANGED}</li>
		 * <li>{@link #COMPOSING_CHANGED}</li>
		 * </ul>
		 * @param sessionDBID session database id, or -1
		 */
		public void onDataChanged(int changeType, long sessionDBID);

	}
	
	/**
	 * Copy-on-write lists let a listener add or remove itself inside a callback without breaking
	 * the notification loop; every add method removes the listener first, so each listener is held
	 * once and re-adding moves it to the end.
	 */
	private CopyOnWriteArrayList<PeUIEngineListener> mUIEngineObservers = new CopyOnWriteArrayList<PeUIEngineListener>();
	private CopyOnWriteArrayList<PeLoginListener> mLoginObservers = new CopyOnWriteArrayList<PeLoginListener>();
	private CopyOnWriteArrayList<PeErrorListener> mPeErrorObserves = new CopyOnWriteArrayList<PeErrorListener>();
	private CopyOnWriteArrayList<PeSearchListener> mSearchObservers = new CopyOnWriteArrayList<PeSearchListener>();
	private CopyOnWriteArrayList<PeIMListener> mIMObservers = new CopyOnWriteArrayList<PeIMListener>();
	private CopyOnWriteArrayList<PeListener> mPeObservers = new CopyOnWriteArrayList<PeListener>();

    /**
     * Loaded from preferences and passed to filterBuddies each time buddy or presence data change.
     */
    private int mFilter;
    /**
     * Null until resetBuddyNameFilter or setBuddyNameFilter runs; it is passed as is to the
     * groups' filterBuddies.
     */
    private String mBuddyNameFilter;
    private int mSortOrder;
	/**
	 * Bit set built from the enPresence* constants.
	 */
	private int mStateFlags;
	/**
	 * Set true by processPresenceLogin and false by processPresenceLogoff; isPresenceAvailable and
	 * checkPresenceStateAndRelogin read it.
	 */
	private boolean mLoggedin;
	/**
	 * The three flags below are combined by isIMEnabled: the tab flag is set by
	 * processPresenceEnable, the UC flag by processError and processPeEvent, the IM service flag
	 * by processPeService.
	 */
	private boolean mPeTabDisabled;
	private boolean mIMServiceDisabled;
	private boolean mUCDisabled;
	/**
	 * Changed only by processPresenceEnable, which reports transitions to PeListener observers.
	 */
	private boolean mPresenceEnabled;
	/**
	 * Buddy list rebuilt from presence events; resetUIObjects empties the old list before
	 * replacing it, so callers that kept a reference see it emptied.
	 */
	private ArrayList<PeUIBuddy> mBuddys;
	private ArrayList<PeUIGroup> mGroups;
	/**
	 * Watcher requests shown to the user; processWatcherInfo replaces the whole list with the one
	 * from event 21.
	 */
	private CopyOnWriteArrayList<PeApiAckData> mAcknowledges;
	/**
	 * DB ids of sessions received from the server (state 0) while not on screen; removed again
	 * when the session reaches state 3 or 5.
	 */
	private ArrayList<Long> mIncomingIMSessions;
	/**
	 * DB ids of sessions created from server invites; a state 6 message or state 5 removes them.
	 */
	private ArrayList<Long> mInviteIMSessions;
	/**
	 * Groups the user collapsed; matched by group id, or by display name when the stored group's
	 * id is -1.
	 */
	private ArrayList<PeUIGroup> mCollapsedGroups;
	/**
	 * Server session ids of invites the user sent to themself, recorded when the sender of a state
	 * 0 event is the user.
	 */
	private ArrayList<String> mSelfInviteSessionIDs;
	/**
	 * Buddies to be put into a group that is still being created, keyed by group display name;
	 * processGroupAddId consumes an entry once event 27 supplies the new group's id.
	 */
	private HashMap<String,ArrayList<PeUIBuddy>> mPendingAddingGroups;
	/**
	 * Session ui id to DB id for sessions that closeAndDeleteIMSession asked to close; a state 5
	 * event for that ui id deletes the DB session instead of saving it.
	 */
	private HashMap<String,Long> mPendingDeleteTerminatingIMSessions;
	/**
	 * Per session DB id, the URIs of participants currently composing, maintained by state 7
	 * events.
	 */
	private HashMap<Long, List<String>> mComposingBuddies;
	/**
	 * Per session DB id, the ordered DB ids of outgoing messages not yet confirmed; a -1 entry is
	 * a placeholder that fills the first slot so no real message gets the first-item treatment of
	 * resendMessagesFromPendingList.
	 */
	private HashMap<Long,ArrayList<Long>> mPendingIMMessages;
	/**
	 * Per session DB id, the tag of its posted IM notification, kept so the notification can be
	 * cancelled.
	 */
	private HashMap<Long,String> mNewIMNotifications;
	/**
	 * First message of an invite already shown in a notification, per session; a state 6 event
	 * carrying the same text and sender is then stored but not notified again.
	 */
	private HashMap<Long,PeIMMessage> mFirstMessagesNotified;
	/**
	 * Per session DB id, URIs that were invited or asked to join and whose join or leave the
	 * server has not yet reported.
	 */
	private HashMap<Long,ArrayList<String>> mRequestingParticipants;
	/**
	 * Per session DB id, typing text set by the UI; getTypingStringByDBID drops entries of
	 * sessions that no longer qualify.
	 */
	private HashMap<Long,String> mTypingString;
	/**
	 * Queue of notification entries, one per session, newest last.
	 */
	private ArrayList<NotificationMessage> mMessageNotifications;
	/**
	 * URIs accepted by acceptBuddyAddAll minus the first one; processWatcherInfo compares incoming
	 * watcher lists against it to skip refreshes.
	 */
	private ArrayList<String> mAcknowledgeUris;
	private PeUIEngineHandler mHandler;
	/**
	 * True while the line is down but presence is still logged in (see updateLine); errors, IM
	 * notifications and login prompts are suppressed or deferred meanwhile.
	 */
	private boolean pausePeUIEngine = false;
	/**
	 * Login event saved by notifyLoginEvent while paused, replayed by reNotifyLoginEvent.
	 */
	private int notifyLoginType = INVALID_LOGIN_EVENT;
	/**
	 * Counter that wraps from Integer.MAX_VALUE back to 0; resetUIObjects also sets it to 0.
	 */
	private int mCurrNewIMNotificationTag;
	/**
	 * DB id of the chat on screen, or -1; notifications are never posted for this session and
	 * incoming invites for it are accepted at once.
	 */
	private long mCurrDisplayedIMSessionDBID = -1;
	/**
	 * UI id of the buddy whose details are shown, or -1; processBuddyOperation uses it for updates
	 * made without a full notification.
	 */
	private long mCurrDisplayedBuddyID = -1;
	private NotificationManager mNotificationManager;
	private IMRingtone mIMNotificationRingtone;
	/**
	 * The user's own presence, updated by event 2 and reset on logoff.
	 */
	private PeUIBuddy mSelfPresence;
	/**
	 * The user's presence id, copied from configuration at each login; null before the first
	 * login, and compared with senders to recognise the user's own messages.
	 */
	private String mSelfPresenceID;
	/**
	 * Queue of session DB ids that hold unsent messages; unsentSessionPointer is the index of the
	 * one being restarted, -1 when idle.
	 */
	private List<Long> imSessionsHaveUnsentMessage;
	private int unsentSessionPointer = -1;
	private boolean isSendingUnsentMsg = false;
	/**
	 * When false, the next UC-disabled error is not shown; processError and event 18 set it back
	 * to true.
	 */
	private boolean mShowDisabledPresenceServerNotify = true;
    /**
     * Set when a password request arrives in the foreground, so RADialer can show the login
     * dialog.
     */
    private boolean mShowPresenceLoginDialog = false;
    private boolean mIMInComing = false;
    /**
     * Number of automatic re-logins made for error 2 since the last successful login or error 8.
     */
    private int mReLoginWhenErrorCredentialCount = 0;
	
	
	/**
	 * Posts notification id 0 with no tag; tapping it opens RADialer, and auto-cancel removes it
	 * after the tap.
	 */
	public static void showHistoryPreventedOsNotification(Context context)
	{
		//in case this notification is requested to Show
		Intent dialerIntent 						= new Intent(context,RADialer.class);
		// Request code 0 and an immutable PendingIntent; repeated calls reuse the same
		// PendingIntent for RADialer.
		PendingIntent notificationPendingIntent 	= PendingIntent.getActivity(context,0,dialerIntent,PendingIntent.FLAG_IMMUTABLE);	
		Notification.Builder builder 				= new Notification.Builder(context)
														.setContentTitle(context.getString(R.string.app_name))
														.setContentText(context.getString(R.string.notification_message_history_access_revoked))
														.setContentIntent(notificationPendingIntent)
														.setSmallIcon(R.drawable.notification_icon)
														.setAutoCancel(true);

		NotificationManager manager = (NotificationManager)  context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		// From Android O a notification needs a channel; the channel id doubles as its name, and
		// creating an existing channel again does not change its importance.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
			String NOTIFICATION_CHANNEL_ID = "NotificationChannelId";
			builder.setChannelId(NOTIFICATION_CHANNEL_ID);
			NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_ID, NotificationManager.IMPORTANCE_HIGH);
			manager.createNotificationChannel(channel);
		}

		// Id 0 with no tag, so a second call replaces the first notification instead of adding
		// one.
		manager.notify(0, builder.build());
	}
	
	/**
	 * Returns null when RADialerUIEngine has not been created yet.
	 */
	public static PresenceUIEngine getInstance()
	{
		RADialerUIEngine uiEngine = RADialerUIEngine.getInstance();
		return uiEngine == null? null: uiEngine.getPeUIEngine();
	}
	
	/**
	 * Needs RegisterService.getService() to be non-null, as it reads preferences and the
	 * notification service from it.
	 */
	public PresenceUIEngine()
	{
		pausePeUIEngine = false;
		mSelfPresence = new PeUIBuddy();
        // resetUIObjects already notifies GROUPS_CHANGED here, but no observer can be registered
        // yet, so nothing is called.
        resetUIObjects();
        mStateFlags = enPresenceOffline;
        mLoggedin = false;
        mPresenceEnabled = false;
        // PE tab and IM service start disabled until events 23 and 24 report otherwise.
        mPeTabDisabled = true;
        mIMServiceDisabled = true;
        mUCDisabled = false;
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(RegisterService.getService());
        reloadConfigFromSharedPreferences(sharedPreferences);
        // The preferences framework holds listeners weakly, so this registration lasts only while
        // the engine itself is referenced elsewhere.
        sharedPreferences.registerOnSharedPreferenceChangeListener(this);
        mNotificationManager = (NotificationManager) RegisterService.getService().getSystemService(Context.NOTIFICATION_SERVICE);
        // Created last, so the constructor must run on a thread with a Looper, normally the main
        // thread.
        mHandler = new PeUIEngineHandler();
	}
	
	/**
	 * Reloads the three settings the engine reads from preferences; onSharedPreferenceChanged
	 * reloads them one by one.
	 */
	private void reloadConfigFromSharedPreferences(final SharedPreferences sp)
	{
		reloadSortOrderConfig(sp);
		reloadFilterConfig(sp);
		reloadIMNotificationRingtone(sp);
	}
	
	private void reloadSortOrderConfig(final SharedPreferences sp)
	{
		// Default 1 when the user never chose a sort order.
		mSortOrder = sp.getInt(SORT_ORDER, 1);
	}
	
	private void reloadFilterConfig(final SharedPreferences sp)
	{
		// Default 4 when the user never chose a filter.
		mFilter = sp.getInt(FILTER, 4);
	}
	
	/**
	 * Writes the default order and filter; commit triggers onSharedPreferenceChanged, which
	 * reloads mSortOrder and mFilter. The name filter is cleared directly because it is not stored
	 * in preferences.
	 */
	public void resetFilterAndOrder()
	{
	    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(RegisterService.getService());
	    SharedPreferences.Editor editor = sharedPrefs.edit();
	    editor.putInt(SORT_ORDER, 1);
	    editor.putInt(FILTER, 4);
	    resetBuddyNameFilter();
	    editor.commit();
	}
	
	public void resetBuddyNameFilter()
	{
	    mBuddyNameFilter = "";
	}
	
	private void reloadIMNotificationRingtone(final SharedPreferences settings) {
	    mIMNotificationRingtone = PresenceUIEngine.makeImNotificationRingtone(settings);
	}
	
	/**
	 * Three cases: no stored value gives the system default notification sound, an empty value
	 * gives null so playMessageRingtoneAndVibration skips the sound and only vibrates, and any
	 * other value is parsed as a ringtone URI.
	 */
	private static IMRingtone makeImNotificationRingtone(final SharedPreferences sp) {
	    IMRingtone ringtone = null;
	    String sRingtoneUri = sp.getString(IM_NOTIFICATION_RINGTONE, null);
	    if(sRingtoneUri == null) {
	        ringtone = new IMRingtone(RegisterService.getService(), Settings.System.DEFAULT_NOTIFICATION_URI);
	    }
	    else if(sRingtoneUri.length() == 0) {
	        ringtone = null;
	    }
	    else {
	        ringtone = new IMRingtone(RegisterService.getService(), Uri.parse(sRingtoneUri));
	    }
	    return ringtone;
	}
	
	/**
	 * Unregisters the preference listener; this runs only if the garbage collector finalizes the
	 * engine.
	 */
	@Override
	protected void finalize() throws Throwable
	{
	    super.finalize();
	    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(RegisterService.getService());
	    sp.unregisterOnSharedPreferenceChangeListener(this);
	}
	
	/**
	 * Clears the old lists before allocating new ones, so screens holding references to the old
	 * lists see them emptied. Observers, state flags, the name filter and the displayed session
	 * are not touched.
	 */
	private void resetUIObjects()
	{
		if (mBuddys != null)
			mBuddys.clear();
		
		if (mGroups != null)
			mGroups.clear();
		
		if (mAcknowledges != null)
			mAcknowledges.clear();
		
		// Every collection is replaced, including pending messages, requesting participants and
		// pending deletes, so any exchange in progress loses its bookkeeping.
		mBuddys = new ArrayList<PeUIBuddy>();
		mGroups = new ArrayList<PeUIGroup>();
		mAcknowledges = new CopyOnWriteArrayList<PeApiAckData>();
		mAcknowledgeUris = new ArrayList<String>();
		mIncomingIMSessions = new ArrayList<Long>();
		mInviteIMSessions = new ArrayList<Long>();
		mCollapsedGroups = new ArrayList<PeUIGroup>();
		mSelfInviteSessionIDs = new ArrayList<String>();
		mPendingAddingGroups = new HashMap<String,ArrayList<PeUIBuddy>>();
		mPendingDeleteTerminatingIMSessions = new HashMap<String,Long>();
		mPendingIMMessages = new HashMap<Long,ArrayList<Long>>();
		mComposingBuddies = new HashMap<Long,List<String>>();
		mNewIMNotifications = new HashMap<Long, String>();
		mMessageNotifications = new ArrayList<NotificationMessage>();
		mFirstMessagesNotified = new HashMap<Long,PeIMMessage>();
		mRequestingParticipants = new HashMap<Long, ArrayList<String>>();
		mTypingString = new HashMap<Long, String>();
		mCurrDisplayedBuddyID = -1;
		mCurrNewIMNotificationTag = 0;

		// Callers processBodyReset and processGroupReset notify GROUPS_CHANGED again right after
		// this.
		notifyDataChanged(PeUIEngineListener.GROUPS_CHANGED, null);
	}

	/**
	 * All groups except the one whose name equals the localized monitor list name.
	 */
	public ArrayList<PeUIGroup> getGroups()
	{
		return getAllGroups(true);
	}
	
	/**
	 * Filter 4 applied to clones, so the live groups keep their current filter.
	 */
	public ArrayList<PeUIGroup> getGroupsWithBuddies(String userName) 
	{
	    return cloneAndfilterBuddies(4, userName);
	}
	
	/**
	 * Unlike getGroupsWithBuddies, this filters and sorts the live groups and returns mGroups
	 * itself, not a copy.
	 */
	public ArrayList<PeUIGroup> getGroupsWithFilterBuddies(int iFilter,String userName) 
	{
	    filterBuddies(iFilter, userName);
	    return mGroups;
	}
	
	/**
	 * Builds a new list holding the same group objects; with isExcludeMonitor false it is a
	 * shallow copy of mGroups.
	 */
	private ArrayList<PeUIGroup> getAllGroups(boolean isExcludeMonitor) 
	{
		ArrayList<PeUIGroup> groups = new ArrayList<PeUIGroup>();
		int size = mGroups.size();
		final String  kMonitorList = RegisterService.getService().getString(R.string.monitor_list);
		
		for (int i = 0; i < size; i ++)
		{
			
			// Exact, case-sensitive match against the localized monitor list name.
			if (!isExcludeMonitor || !mGroups.get(i).getDisplayName().equals(kMonitorList))
			{
			  groups.add(mGroups.get(i));
			}
		}
		
		return groups;
	}
	
	/**
	 * Keeps only groups whose getBuddys list is non-empty, so a filter that hides every member
	 * also hides the group.
	 */
	public ArrayList<PeUIGroup> getVisibleGroups()
	{
		ArrayList<PeUIGroup> list = new ArrayList<PeUIGroup>();
		int size = mGroups.size();
		
		for(int i=0;i<size;i++)
		{
			if(mGroups.get(i).getBuddys().size()>0)
			{
				list.add(mGroups.get(i));
			}
		}
		
		return list;
	}
	/**
	 * Returns clones, so the caller may change them freely.
	 */
	public ArrayList<PeUIGroup> getGroupsExcept(boolean excludeMonitor, boolean excludeFavorites, boolean excludeOtherContacts)
	{
		ArrayList<PeUIGroup> list = new ArrayList<PeUIGroup>();
		cloneBuddiesGroupExcept(list, excludeMonitor, excludeFavorites, excludeOtherContacts);
		return list;
	}
	
	/**
	 * Sorts mBuddys in place by display name before copying, so later index-based reads of mBuddys
	 * see the sorted order too.
	 */
	public ArrayList<PeUIBuddy> getBuddies()
	{
		sortListBuddiesByDisplayName();
		return new ArrayList<PeUIBuddy>(mBuddys);
	}
	
	/**
	 * A blank search returns the live mBuddys list; otherwise it returns copies made by
	 * initWithUIPeBuddy whose display name contains the trimmed search text, ignoring case.
	 */
	public ArrayList<PeUIBuddy> getFilterBuddiesByName(String searchName)
	{
		sortListBuddiesByDisplayName();
		// For example "  an " becomes "an" and matches "Anna" and "Dan".
		if (searchName == null || searchName.trim().length() == 0)
		{
			return mBuddys;
		}
		else 
		{
			int size = mBuddys.size(); 
			ArrayList<PeUIBuddy> newBuddies = new ArrayList<PeUIBuddy>();
			String name = searchName.toLowerCase().trim();

			for(int i = 0; i < size; i ++)
			{
				PeUIBuddy buddy = PeUIBuddy.initWithUIPeBuddy(mBuddys.get(i));

				if (buddy.getDisplayName().toLowerCase().contains(name))
				{
					newBuddies.add(buddy);
				}
			}
			
			return newBuddies;
		}
	}
	/**
	 * The loop does not stop at the first hit, so with both "Favorite" and "Favorites" present the
	 * later one in mGroups wins; the comparison is case-sensitive and the result is null when
	 * neither exists.
	 */
	public PeUIGroup getFavoritesGroup()
	{
		PeUIGroup group = null;
		List<PeUIGroup> lstAllGroup = mGroups;
		for(PeUIGroup itemGroup : lstAllGroup)
		{
			if ("Favorite".equals(itemGroup.getDisplayName()) || "Favorites".equals(itemGroup.getDisplayName()))
			{
				group = itemGroup;
			}
		}
		
		return group;
	}

	/**
	 * Same favourite-group lookup as getFavoritesGroup, but under the mGroups lock, and it
	 * searches getAllBuddys by case-insensitive substring.
	 */
	public ArrayList<PeUIBuddy> getFavoriteBuddiesByName(String searchName)
	{
		List<PeUIBuddy> newBuddies;
		
		synchronized (mGroups)	// Prevents mGroups.get() and mGroups being out-of-sync
		{
			newBuddies = new ArrayList<PeUIBuddy>();
			try
			{
				List<PeUIGroup> lstAllGroup = mGroups;
				PeUIGroup group = null;
				for (PeUIGroup itemGroup : lstAllGroup)
				{
					if ("Favorite".equals(itemGroup.getDisplayName()) || "Favorites".equals(itemGroup.getDisplayName()))
					{
						group = itemGroup;
					}
				}

				if (group != null)
				{
					// A null searchName throws here inside the try, and the catch turns it into an
					// empty result.
					searchName = searchName.toLowerCase();
					for (PeUIBuddy buddy : group.getAllBuddys())
					{
						if (buddy.getDisplayName().toLowerCase().contains(searchName))
						{
							newBuddies.add(buddy);
						}
					}
				}
			}
			catch (Exception e)
			{
			}
		}

		return (ArrayList<PeUIBuddy>)newBuddies;
	}
	
	/**
	 * Fills the caller's list, clearing it first, with buddies from the sorted mBuddys that pass
	 * isAvailableForIM.
	 */
	public void filterAvailableBuddies(ArrayList<PeUIBuddy> buddies)
	{
		sortListBuddiesByDisplayName();
		buddies.clear();
		for (PeUIBuddy buddy : mBuddys) 
		{
			if (isAvailableForIM(buddy))
			{
				buddies.add(buddy);
			}
		}
	}
	
	/**
	 * Applies filter 4 with the given name to the live groups in place; the third argument false
	 * is passed on to PeUIGroup.filterBuddies.
	 */
	public void filterAvailableBuddiesForIMOnGroup(String searchName)
	{
		int size = mGroups.size();

		for (int i = 0; i < size; i ++)
		{
			mGroups.get(i).filterBuddies(4, searchName, false);
		}
	}

	/**
	 * A buddy is excluded when its IM state is 3 or when it is the user, compared with
	 * areTwoPresenceIdsTheSame so "bob@a" and "BOB@b" count as the same.
	 */
	public static boolean isAvailableForIM(PeUIBuddy buddy)
    {
        if (buddy.getImState() == 3)
            return false;

        if (areTwoPresenceIdsTheSame(configMgr.getStringValue(configMgr.RAConfigGroupPeEngine,
                        configParams.RA_S_PE_USRER_NAME), buddy.getUri()))
            return false;

        return true;
    }
	
	/**
	 * Returns the live list; it is copy-on-write so iteration is safe, but processWatcherInfo
	 * replaces the reference, so a held list can go stale.
	 */
	public CopyOnWriteArrayList<PeApiAckData> getAcknowledges()
	{
		return mAcknowledges;
	}
	
	/**
	 * Returns a copy, or null when the session has no composing entry; synchronized on the engine.
	 */
	public synchronized ArrayList<String> getComposingBuddies(long sessionDBID)
	{
		ArrayList<String> buddies;
		if (mComposingBuddies.containsKey(sessionDBID))
		{
			buddies = new ArrayList<String>(mComposingBuddies.get(sessionDBID));
		}
		else
		{
			buddies = null;
		}
		
		return buddies;
	}
	
	public PeUIBuddy getSelfPresence()
	{
		return mSelfPresence;
	}
	
	public int getPresenceState()
	{
		return mStateFlags;
	}
	
	public boolean isLoggedIn() 
	{
		return mLoggedin;
	}
	
	/**
	 * True while the online bit is set, e.g. flags 10 (login 8 + online 2) give 10 & 2 = 2.
	 */
	public boolean isPresenceReady()
	{
		return (getPresenceState() & enPresenceOnline) != 0;
	}
	
	/** Check the presence service is enabled or not.
	 * 
	 * @return boolean enable state
	 */
	public boolean isPresenceEnabled()
	{
		return mPresenceEnabled;
	}
	
	/** Check if the IM service is enabled or not. The IM service is only
	 *  enabled if the PE tab is enabled, PE services are available and not disabled
	 *  for this user.
	 */
	private boolean isIMEnabled()
	{
		// All three must be false; for example a user disabled by a UC error stays without IM even
		// with the tab and service enabled.
		return !mPeTabDisabled && !mUCDisabled && !mIMServiceDisabled;
	}

    public boolean isUCDisabled()
	{
		return mUCDisabled;
	}

	/**
	 * Uses mLoggedin, so a login that started but has not yet succeeded is started again.
	 */
	public void checkPresenceStateAndRelogin()
	{
		if (!mLoggedin)
		{
			AxUtils.axLog(4, 11, "presenceEvent: checkPresenceStateAndRelogin: Presence is log off, relogin again \n");
			logIn();
		}
	}
	
	/**
	 * Checks the server side first: UC disabled or the user-presence setting not 1 gives
	 * PRESENCE_DISABLED_AT_SERVER; otherwise the local presence setting decides between
	 * PRESENCE_DISABLED_AT_LOCAL and PRESENCE_NOT_DISABLED.
	 */
	public int getPresenceDisableLevel()
	{
		boolean isOnOff = (int)configMgr.getIntValue(configMgr.RAConfigGroupPeEngine, configParams.RA_I_PE_ENABLE_USRE_PRESENCE) == 1; 
		boolean isEn = (!mUCDisabled && isOnOff); 
		if (!isEn)
			return PRESENCE_DISABLED_AT_SERVER;
		isOnOff = (int)configMgr.getIntValue(configMgr.RAConfigGroupPeEngine, configParams.RA_I_PE_ENABLED) == 1;
		if (!isOnOff)
			return PRESENCE_DISABLED_AT_LOCAL;
		return PRESENCE_NOT_DISABLED;
	}
	
	/**
	 * Remove-then-add keeps each listener once and moves a re-added listener to the end of the
	 * call order.
	 */
	public void addUIEngineObserver(PeUIEngineListener listener)
	{
		mUIEngineObservers.remove(listener);
		mUIEngineObservers.add(listener);
	}
	
	public void removeUIEngineObserver(PeUIEngineListener listener)
	{
		mUIEngineObservers.remove(listener);
	}
	
	public void addLoginObserver(PeLoginListener listener)
	{
		mLoginObservers.remove(listener);
		mLoginObservers.add(listener);
	}
	
	public void addPeErrorObserver(PeErrorListener listener)
	{
		mPeErrorObserves.remove(listener);
		mPeErrorObserves.add(listener);
	}
	
	public void removePeErrorObserver(PeErrorListener listener)
	{
		mPeErrorObserves.remove(listener);
	}
	
	public void removeLoginObserver(PeLoginListener listener)
	{
		mLoginObservers.remove(listener);
	}
	
	public void addSearchObserver(PeSearchListener listener)
	{
		mSearchObservers.remove(listener);
		mSearchObservers.add(listener);
	}
	
	public void removeSearchObserver(PeSearchListener listener)
	{
		mSearchObservers.remove(listener);
	}
	
	public void addIMObserver(PeIMListener listener)
	{
		mIMObservers.remove(listener);
		mIMObservers.add(listener);
	}
	
	public void removeIMObserver(PeIMListener listener)
	{
		mIMObservers.remove(listener);
	}
	

	/** Add presence enable listener to PeEngine
	 * 
	 * @param listener
	 */
	public void addPeObserver(PeListener listener)
	{
		mPeObservers.remove(listener);
		mPeObservers.add(listener);
	}
	
	/** Remove presence enable listener from PeEngine
	 * 
	 * @param listener
	 */
	public void removePeObserver(PeListener listener)
	{
		mPeObservers.remove(listener);
	}


	/**
	 * Calls each observer synchronously on the caller's thread, in registration order.
	 */
	private void notifyDataChanged(int changeType, Object data)
	{
		for (PeUIEngineListener engineListener : mUIEngineObservers)
		{
			engineListener.onPeDataChangedListener(changeType, data);
		}
	}

	private void notifyPresenceStatePaused(boolean isPasued)
	{
		AxUtils.axLog(4, 11, "presenceEvent: notifyPresenceStatePaused: "+isPasued+"\n");
		for (PeUIEngineListener engineListener : mUIEngineObservers)
		{
			engineListener.onPresenceStatePaused(isPasued);
		}
	}

	private void notifyPresenceStateChanged(int state)
	{
		for (PeUIEngineListener engineListener : mUIEngineObservers)
		{
			engineListener.onPresenceStateChanged(state);
		}
	}

	/**
	 * The argument is stored as it is, so true pauses the engine despite the parameter name.
	 */
	public void SetPausePeUIEngine(boolean isResume)
	{
		pausePeUIEngine = isResume;
	}

	/**
	 * True when the engine is no longer paused and a login event is still waiting for
	 * reNotifyLoginEvent.
	 */
	public boolean isResumeNotify()
	{
		return !pausePeUIEngine && notifyLoginType != INVALID_LOGIN_EVENT;
	}
	
	public boolean isPausePeUIEngine()
	{
		return pausePeUIEngine;
	}

	/**
	 * Call only after unpausing: while still paused, notifyLoginEvent saves the event again and
	 * the next statement wipes it, so it would be lost.
	 */
	public void reNotifyLoginEvent()
	{
		if (notifyLoginType != INVALID_LOGIN_EVENT)
		{
			notifyLoginEvent(notifyLoginType);
		}
		notifyLoginType = INVALID_LOGIN_EVENT;
	}
	
	/**
	 * While paused only the latest event is kept. Otherwise the event is posted to the handler at
	 * once when the app is in the foreground and after 300 ms when it is not, and
	 * sendUILoginRequest then checks the foreground state again.
	 */
	private void notifyLoginEvent(int event)
    {
	    if (pausePeUIEngine)
        {
            notifyLoginType = event;
            return;
        }
	    int timeout = getUiEngine().isAppInForeground() ? 0 : 300;
	    Message msg = new Message();
	    msg.arg1 = event;
	    msg.what = PeUIEngineHandler.NOTIFY_PRESENCE_LOGIN_EVENT;
	    mHandler.sendMessageDelayed(msg, timeout);
    }
	
	private RADialerUIEngine getUiEngine()
	{
		return RegisterService.getService() != null ? RegisterService.getService().getUIEngine() : null;
	}
	
	/**
	 * Events arriving while the app is in the background are dropped. In the foreground a password
	 * request also sets mShowPresenceLoginDialog; if RADialer is not the current activity it is
	 * started instead and the listeners are not called.
	 */
	private void sendUILoginRequest(final int event)
	{
		RADialerUIEngine uiEngine = getUiEngine();
	    if (uiEngine != null ? uiEngine.isAppInForeground() : false)
	    {
	    	if (event == PeLoginListener.LOGIN_PASSWORD_REQUEST)
	    	{
	    		mShowPresenceLoginDialog = true;
	    	}
	    	if (!(uiEngine.getCurrentActivity() instanceof RADialer))
	    	{
	    		Intent intent = new Intent(RegisterService.getService(), RADialer.class);
	    		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    		RegisterService.getService().startActivity(intent);
	    	}
	    	else
	    	{
	    		for (PeLoginListener loginListener : mLoginObservers)
	    		{
	    			loginListener.onLoginEvent(event);
	    		}
	    	}
	    }
	}

	/**
	 * Errors are dropped while paused or when presence IM is not supported. Code 7 uses a
	 * localized text; any other code needs data, and without data the error reaches neither the
	 * dialog nor the listeners.
	 */
	private void notifyError(PeError error)
	{
		if (pausePeUIEngine || !configMgr.isSupportPresenceIM())
		{
			return;
		}
		String errorMessage = null;
		if (error.getError() == 7)
		{
			errorMessage = RegisterService.getService().getString(R.string.conversation_donot_exists);
		}
		else if (error.getData() != null)
		{
			errorMessage = error.getData().toString();
		}
		else
		{
			return;
		}

		Context context = RegisterService.getService();
		if (context == null)
		{
			return;
		}
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> runningTaskInfo = am.getRunningTasks(1);
		// The dialog opens only when the top running task belongs to this package; the listeners
		// are called either way.
		if (!runningTaskInfo.isEmpty() && runningTaskInfo.get(0).topActivity.getPackageName().equalsIgnoreCase(context.getPackageName()))
		{
			Intent intent = new Intent(context, PresenceErrorDialog.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("error_string", errorMessage);
			context.startActivity(intent);
		}
		
		for (PeErrorListener errorObserver : mPeErrorObserves)
		{
			errorObserver.onError(error);
		}
	}

	/** Process error when session in invite state. */
	public void processInviteFailed(IMDatabase imDatabase, IMSession imSession, PeApiIMSessionInviteFailed inviteFailedInfo)
	{
	    String sesTime = null;
		long imSessionDBID = imSession.getDatabaseID();
		AxUtils.axLog(4, 11, "processInviteFailed sesDBID:"+imSessionDBID+"\n");
		// Returns after logging, so a null info still logs the session id but changes nothing.
		if (inviteFailedInfo == null)
			return;
		// The failed buddies are no longer awaited, so they leave the requesting list before the
		// message is built.
		removeParticipantFromRequestingList(imSession.getDatabaseID(), inviteFailedInfo.getBuddies());
		String participants = "";
		List<PeApiBuddy> buddies = inviteFailedInfo.getBuddies();
		int size = buddies.size();
		PeApiBuddy buddy;
		String name;
		Participant participant;

		for (int i = 0; i < size; i++)
		{
		    buddy = buddies.get(i);
		    // The first non-empty buddy timestamp becomes the time of the system message.
		    if (TextUtils.isEmpty(sesTime))
		        sesTime = buddy.getTimesStamp();
			if (i > 0)
			{
				participants += PARTICIPANT_NAMES_SEPARATOR;
			}

			// Get the participant by the IMSession DB ID
			participant = imDatabase.getParticipantBySessionDBID(imSessionDBID, buddy.getUri(), buddy.getContactId());
			if (participant != null)
			{
				name = getName(participant);
			}
			else
			{
				name = getName(buddy);
			}

			participants += name;
		}

		// The reason is used as a format string with the joined names, e.g. a reason "%s declined"
		// and names "Ann, Bob" give "Ann, Bob declined"; the database returns the id of that error
		// text.
		long errorID = imDatabase.getIMErrorIDbyReason(String.format(inviteFailedInfo.getReason(), participants));

		// If IM Session is conference, show error message and add it on IMSesison panel.
		if (imSession.isConference())
		{
			String convertedSesTime = sesTime;
            // Convert the ISO 8601 time from presence to local time.
            if (!TextUtils.isEmpty(convertedSesTime))
                convertedSesTime = DateTimeFormatUtil.stringInISOFormatToLocalTime(convertedSesTime);
			imDatabase.addSystemMessageBySessionDBID(imSessionDBID, participants, errorID, -4L, convertedSesTime);
		}
		else if (mPendingIMMessages.containsKey(imSessionDBID))
		{
			updateErrorForMessageInPendingList(imDatabase, imSessionDBID, errorID);
			mPendingIMMessages.remove(imSessionDBID);
		}

		// Sent in every non-null case, even when neither branch above changed anything.
		notifyIMDataChanged(PeIMListener.MESSAGES_CHANGED, imSessionDBID);
	}

	/**
	 * Display name when non-empty, otherwise the URI; the next two overloads follow the same rule
	 * for UI buddies and stored participants.
	 */
	public String getName(PeApiBuddy buddy)
	{
		String name;
		if (TextUtils.isEmpty(buddy.getDisplayName()))
		{
			name = buddy.getUri();
		}
		else
		{
			name = buddy.getDisplayName();
		}
		return name;
	}
	
	public String getName(PeUIBuddy buddy)
	{
		String name;
		if (TextUtils.isEmpty(buddy.getDisplayName()))
		{
			name = buddy.getUri();
		}
		else
		{
			name = buddy.getDisplayName();
		}
		return name;
	}
	
	public String getName(Participant participant)
	{
		String name;
		if (TextUtils.isEmpty(participant.getDisplayName()))
		{
			name = participant.getUri();
		}
		else
		{
			name = participant.getDisplayName();
		}
		return name;
	}
	
	/**
	 * Empty or null URI gives "", an unknown URI is returned as it is, and a known buddy gives its
	 * display name or URI.
	 */
	public String getName(String uri)
	{
		String name;
		if (TextUtils.isEmpty(uri))
		{
			name = "";	
		}
		else
		{
			PeUIBuddy buddy = findBuddyByUri(uri);
			if (buddy == null)
			{
				name = uri;
			}
			else
			{
				name = getName(buddy);
			}
		}
		return name;
	}

	/** Notifiy UI that receive new search results. */
	private void notifySearchResult(List<PeApiBuddy> buddies)
	{
		for (PeSearchListener listener : mSearchObservers)
		{
			listener.onSearchResult(buddies);
		}
	}
	
	/** Notify UI that immessage data changed.
	 * 
	 * @param what what data changed, one of the {@link PeIMListener} constants
	 * @param sessionDBID db id of the associate session, or -1 if the change
	 * does not refer to a single session.
	 */
	public void notifyIMDataChanged(int what, long sessionDBID)
	{
		for (PeIMListener listener : mIMObservers)
		{
			listener.onDataChanged(what,sessionDBID);
		}
	}
	
	private void notifyPresenceEnableChanged(boolean enabled)
	{
		for (PeListener listener : mPeObservers)
		{
			listener.onPresenceEnableChanged(enabled);
		}
	}
	
	private void notifyIMEnableChanged(boolean enabled)
	{
		for (PeListener listener : mPeObservers)
		{
			listener.onIMEnableChanged(enabled);
		}
	}

	/**
	 * Sorts each group's members in place under the mGroups lock; mBuddys is not reordered.
	 */
	public void sortBuddies(int order)
	{
		synchronized (mGroups)
        {
		    for (PeUIGroup group : mGroups)
            {
                group.sortBuddies(order);
            }
        }

	}

	/**
	 * Group names are compared ignoring case with the localized monitor and other-contacts names
	 * and with the literals "Favorite", "Favorites" and "Contacts"; kept groups are appended as
	 * clones.
	 */
	private void cloneBuddiesGroupExcept(ArrayList<PeUIGroup> outGroups, boolean excludeMonitor, boolean excludeFavorites, boolean excludeOtherContacts)
	{
		if(mGroups == null || outGroups == null)
		{
			return;
		}
		final String monitorListName = RegisterService.getService().getString(R.string.monitor_list);
		final String otherContactName = RegisterService.getService().getString(R.string.other_contacts);
		for (PeUIGroup itor : mGroups)
		{
			String gName = itor.getDisplayName();
				// excludeOtherContacts also drops a group literally named "Contacts", whatever the
				// localized name is.
				if ((excludeMonitor && gName.equalsIgnoreCase(monitorListName))
						|| (excludeFavorites && (gName.equalsIgnoreCase("Favorites")))
						|| (excludeFavorites && (gName.equalsIgnoreCase("Favorite")))
						|| (excludeOtherContacts && (gName.equalsIgnoreCase(otherContactName)))
						|| (excludeOtherContacts && (gName.equalsIgnoreCase("Contacts"))))
				{
					continue;
				}
			outGroups.add(itor.clone());
		}

	}

	/**
	 * Appends a clone of every group, in mGroups order, to the caller's list.
	 */
	private void cloneBuddiesGroup(ArrayList<PeUIGroup> outGroups)
	{
		if (outGroups == null)
		{
			outGroups = new ArrayList<PeUIGroup>();
		}
		if(mGroups ==null)
		{
			return ;
		}
		int groupCount = mGroups.size(); 
		for(int i = 0;i< groupCount ; i++)
		{
			outGroups.add(mGroups.get(i).clone());
		}

	}


	/** Clone presence group and filter with name.
	 * 
	 * @param filter type of filter
	 * @param name only buddies include name in their display name will not be filter out. 
	 * @return ArrayList of clone params groups
	 */
	public ArrayList<PeUIGroup> cloneAndfilterBuddies(int filter, String name)
	{
	    // Filtering runs on the clones, so mGroups keeps its own filter; the clones are not sorted
	    // here.
	    ArrayList<PeUIGroup> cloneGroups = new ArrayList<PeUIGroup>();
	    cloneBuddiesGroup(cloneGroups);
	    
	    for (PeUIGroup item : cloneGroups)
        {
	        item.filterBuddies(filter, name);
        }
		
		return cloneGroups;
	}
	
	/** Filter buddy member of group with name.
	 * 
	 * @param filter type of filter
	 * @param name only buddies include name in their display name will not be filter out. 
	 */
	public void filterBuddies(int filter, String name)
    {
        synchronized (mGroups)
        {
            // Iterates a snapshot so the loop survives changes to mGroups, while each group is
            // filtered and then sorted in place with the current mSortOrder.
            CopyOnWriteArrayList<PeUIGroup> groups = new CopyOnWriteArrayList<PeUIGroup>(mGroups);
            for(PeUIGroup group : groups)
            {
                group.filterBuddies(filter, name);
                group.sortBuddies(mSortOrder);
            }
        }

    }

	/**
	 * Scans from the end, so when two entries share a UI id the later one is found; synchronized
	 * on mBuddys.
	 */
	public PeUIBuddy findBuddyByUiId(int uiID)
	{
		synchronized (mBuddys)
		{
			int size = mBuddys.size();
			PeUIBuddy buddy;

			// Reverse index loop; removals elsewhere that take the same lock cannot shift indexes
			// during it.
			for (int i = size - 1; i >= 0; i--)
			{
				buddy = mBuddys.get(i);
	
				if (buddy.getUiID() == uiID)
				{
					return buddy;
				}
			}
	
			return null;
		}
	}
	
	/**
	 * Exact, case-sensitive URI match; a null uri finds nothing.
	 */
	public PeUIBuddy findBuddyByUri(String uri)
	{
		synchronized (mBuddys)
		{
			PeUIBuddy buddy;

			for (PeUIBuddy item : mBuddys)
			{
				buddy = item;
	
				if (buddy.getUri().equals(uri))
				{
					return buddy;
				}
			}
	
			return null;
		}
	}
	
	/**
	 * Returns the first group that has the API group's uid, or that still has id -1 and the same
	 * display name; a group created locally before the server assigned its id is found by name.
	 */
	public PeUIGroup findGroup(PeApiGroup group)
	{
		synchronized (mGroups)
		{
			for (PeUIGroup item : mGroups)
			{
				PeUIGroup grp = item;
	
				if (grp.getGroupID() == group.getUid())
				{
					return grp;
				}
				
				// Id -1 marks a group without a server id yet.
				if (grp.getGroupID() == -1)
				{
					if(grp.getDisplayName() !=null)
					{
						if(grp.getDisplayName().equals(group.getDisplayName()))
						{
							return grp;
						}
					}
				}
			}
	
			return null;
		}
	}

	public PeUIGroup findGroupByGroupId(int groupId)
	{
		synchronized (mGroups)
		{
			for (PeUIGroup item : mGroups)
			{
				PeUIGroup grp = item;
	
				if (grp.getGroupID() == groupId)
				{
					return grp;
				}
			}
	
			return null;
		}
	}

	/**
	 * First group in mGroups order whose name equals any of the given names exactly; the order of
	 * the arguments does not set priority.
	 */
	public PeUIGroup findGroupByNames(String... groupNames)
	{
		List<String> names = Arrays.asList(groupNames);
		synchronized (mGroups)
		{
			for (PeUIGroup item : mGroups)
			{
				if (names.contains(item.getDisplayName()))
				{
					return item;
				}
			}
	
			return null;
		}
	}

	/**
	 * Returns the group object itself, not a position, by exact group id under the mGroups lock.
	 */
	public PeUIGroup groupIndex(int groupID)
	{
		synchronized (mGroups)
		{
			PeUIGroup group;
	
			for (PeUIGroup item : mGroups)
			{
				group = item;
	
				if (group.getGroupID() == groupID)
				{
					return group;
				}
			}
	
			return null;
		}
	}

	/** Check if IM session has received incomming message or not */
	public boolean isIncomingIMSession(long sessionDBID)
	{
		// Linear scan by value under the list's lock.
		int groupCount;
		
		synchronized (mIncomingIMSessions)	// Prevents mIncomingIMSessions.get() and mIncomingIMSessions being out-of-sync
		{
			groupCount = mIncomingIMSessions.size();
			for (int i = 0; i < groupCount; i++)
			{
				if (mIncomingIMSessions.get(i).longValue() == sessionDBID)
				{
					return true;
				}
			}
		}

		return false;
	}

	/** If presence received invite with self is target, the sessionID
	 * of session invited should added here, in purpose of do not rebuild session 
	 * again when this session change state to talking.
	 * @param sessionID sessionID 
	 * @return index in list, if not found return -1
	 */
	public int getSessionIDIndexInSelfInviteList(String sessionID)
	{
		synchronized (mSelfInviteSessionIDs)	// Prevents mSelfInviteSessionIDs.get() and mSelfInviteSessionIDs being out-of-sync
		{
			int size = mSelfInviteSessionIDs.size();
			for (int i = 0; i < size; i++)
			{
				if (mSelfInviteSessionIDs.get(i).equals(sessionID))
				{
					return i;
				}
			}
		}
		return -1;
	}
	
	
	/** If presence received invite with self is target, the sessionID
	 * of session invited should added here, in purpose of do not rebuild session 
	 * again when this session change state to talking.
	 * @param sessionID sessionID 
	 */
	public void addSelfInviteSessionID(String sessionID)
	{
		// The duplicate check takes the lock but the add does not, so concurrent callers can both
		// add the same id.
		if (getSessionIDIndexInSelfInviteList(sessionID) == -1)
		{
			mSelfInviteSessionIDs.add(sessionID);
		}
	}
	
	/** Remove a sessionID from the self invite list.
	 * @param sessionID sessionID 
	 */
	public void removeSelfInviteSessionID(String sessionID)
	{
		int index = getSessionIDIndexInSelfInviteList(sessionID);
		if (index >= 0)
		{
			mSelfInviteSessionIDs.remove(index);
		}
	}
	
	/** Remove the sessionID at the given position from the self invite list.
	 * @param index position in the list
	 */
	public void removeSelfInviteSessionID(int index)
	{
			// The index must be valid; an out-of-range index throws IndexOutOfBoundsException.
			mSelfInviteSessionIDs.remove(index);
		
	}
	
	/** Check if group with groupID is collapsed or not. */
	public boolean isGroupCollapsed(PeUIGroup group)
	{
		synchronized (mCollapsedGroups)	// Prevents mCollapsedGroups.get() and mCollapsedGroups being out-of-sync
		{
			for (PeUIGroup item : mCollapsedGroups)
			{
				if (item.getGroupID() == group.getGroupID())
				{
					return true;
				}
				
				// A stored group with id -1 still matches by display name, so a group collapsed
				// before it got a server id stays collapsed.
				if(item.getGroupID()==-1)
				{
					if(item.getDisplayName()!=null && group.getDisplayName()!=null)
					{
						if(item.getDisplayName().equals(group.getDisplayName()))
						{
							return true;
						}
					}
				}
			}
	
			return false;
		}
	}
	
	/** Collapse or un-collapse a group */
	public void setGroupCollapsed(PeUIGroup group, boolean collapse)
	{
		if (collapse)
		{
			addToCollapsedGroup(group);
		}
		else
		{
			removeFromCollapsedGroups(group);
		}
	}
	
	/**
	 * Looks the group up by the same id-or-name rule, so the caller may pass a different object
	 * for the same group.
	 */
	private void removeFromCollapsedGroups(PeUIGroup group)
	{
		synchronized (mCollapsedGroups)	// Prevents mCollapsedGroups.get() and mCollapsedGroups being out-of-sync
		{
			PeUIGroup findGroup = findCollapsedGroup(group);
			if (findGroup != null)
			{
				mCollapsedGroups.remove(findGroup);
			}
		}
	}
	
	/**
	 * Stores the caller's object only when no matching group is present, so no group is stored
	 * twice.
	 */
	private void addToCollapsedGroup(PeUIGroup group)
	{
		PeUIGroup findGroup = findCollapsedGroup(group);
		if (findGroup == null)
		{
			mCollapsedGroups.add(group);
		}
	}

	/**
	 * Same matching rule as isGroupCollapsed, but returns the stored object so it can be removed.
	 */
	private PeUIGroup findCollapsedGroup(PeUIGroup group)
	{
		synchronized (mCollapsedGroups)	// Prevents mCollapsedGroups.get() and mCollapsedGroups being out-of-sync
		{
			PeUIGroup itor;
			int size = mCollapsedGroups.size();

			for (int i = 0; i < size; i++)
			{
				itor = mCollapsedGroups.get(i);
				if (itor.getGroupID() == group.getGroupID())
				{
					return itor;
				}
				
				if(itor.getGroupID()==-1 && itor.getDisplayName()!=null && group.getDisplayName() !=null)
				{
					if(itor.getDisplayName().equals(group.getDisplayName()))
					{
						return itor;
					}
						
				}
			}

			return null;
		}
	}

	/**
	 * Case-insensitive URI match; false for an empty URI or a session with no requesting list.
	 */
	public boolean isParticipantRequesting(long sessionDBID, String participantUri)
	{
	    List<String> participantsList = mRequestingParticipants.get(sessionDBID);
	    if (participantsList != null && !TextUtils.isEmpty(participantUri))
	    {
	        int size = participantsList.size();
	        for (int i=0; i < size; i++)
	        {
	            if (participantUri.equalsIgnoreCase(participantsList.get(i)))
	            {
	                return true;
	            }
	        }
	    }
	    
	    return false;
	}	
	
	/**
	 * DB ids of 0 or less are ignored; a null or empty text removes the session's entry.
	 */
	public void addTypingStringByDBID(long sessionDBID, String typingString)
	{
		if (sessionDBID <= 0)
			return;
		
		if(typingString==null || typingString.length()==0)
		{
			removeTypingStringByDBID(sessionDBID);
		}
		else
		{
			mTypingString.put(sessionDBID, typingString);
		}
	}
	
	public void removeTypingStringByDBID(long sessionDBID)
	{
		synchronized(mTypingString) {
			if(mTypingString.containsKey(sessionDBID))
				mTypingString.remove(sessionDBID);
		}
	}
	
	/**
	 * Only when an entry exists is the database opened: a missing session or an inactive
	 * conference drops the entry and yields null, otherwise the text is returned.
	 */
	public String getTypingStringByDBID(long sessionDBID)
	{
		String str = null;
		if(mTypingString.containsKey(sessionDBID))
		{
			IMDatabase imDatabase = IMDatabase.getInstance();
			IMSession imSession = imDatabase.getIMSessionByDBID(sessionDBID);
			// A one-to-one session keeps its text even when inactive; only conferences lose it on
			// becoming inactive.
			if(imSession==null ||(!imSession.isActiveIMSession() && imSession.isConference()))
			{
				removeTypingStringByDBID(sessionDBID);
				imDatabase.closeDatabase();
			}
			else
			{
				str = mTypingString.get(sessionDBID);
				imDatabase.closeDatabase();
			}
		}
		
		
	
		return str;
	}
	
	/**
	 * Part before the first "@": "bob@host" gives "bob", "bob" gives "bob", and "" or null gives
	 * "".
	 */
	private static String getPresenceNameFromPresenceId(String originalString) 
    {
        if (TextUtils.isEmpty(originalString))
            return "";
        // split drops trailing empty strings but keeps a leading one, so "@host" yields "" at
        // index 0.
        String a[] = originalString.split("@");
        return a[0];
    }
    
    
    public static boolean areTwoPresenceIdsTheSame(String presenceId1, String presenceId2)
    {
        if (presenceId1 == null || presenceId2 == null)
            return false;
        if (presenceId1.equalsIgnoreCase(presenceId2))
            return true;
        else if (getPresenceNameFromPresenceId(presenceId1).equalsIgnoreCase(getPresenceNameFromPresenceId(presenceId2)))
            return true;
        return false;
    }

    /**
     * Compares against the self user id, which processOwnerPresentityInfo sets from configuration.
     */
    public static boolean isSelfPresenceTheSameWith(String txtUri)
    {
        return areTwoPresenceIdsTheSame(txtUri, getInstance().getSelfPresence().getUserID());
    }

	/**
	 * Returns silently when CAS must stay hidden or presence IM is not supported. Otherwise it
	 * only starts PeApi and marks the login bit; online state and mLoggedin come later with event
	 * 18.
	 */
	public void logIn()
    {
        if (configMgr.isCASNeedHidden())
            return;
        if (!configMgr.isSupportPresenceIM())
            return;

        PeApi api = null;
        if(RegisterService.getService()!=null && (api = RegisterService.getService().getPeApi())!=null)
        {
            api.Start();

            // ORed in, so an online bit from an earlier login is kept.
            mStateFlags |= enPresenceLogin;
            for (PeUIBuddy buddy : mBuddys)
            {
                buddy.setLogoff(false);
            }

            notifyPresenceStateChanged(mStateFlags);
        }
        else
        {
        	LogManager.getInstance().info("11", "PresenceUIEngine.logIn(): Cancel Login due to PeApi is not started yet or Service has been stoped.\n");
        }
    }
    
    /**
     * Order matters: pending messages are failed with -5 before the pending lists are emptied, IM
     * sessions are terminated while the service still exists, and observers get the logoff state
     * only after the buddy and group lists are emptied.
     */
    public void logOff()
    {
    	PeApi peApi = RegisterService.getService().getPeApi();
    	if(peApi!=null)
    		peApi.Stop(false);
    	// Typing texts belong to sessions that are about to be terminated.
    	mTypingString.clear();
        for (PeUIBuddy buddy : mBuddys)
        {
            buddy.setImState(6);
            buddy.setLogoff(true);
            buddy.setNote("");
        }

		if(mPendingIMMessages != null)
		{
			// Marks every sending message in the database with error -5, not only the ones in
			// mPendingIMMessages.
			updateErrorForAllSendingImMessages(-5L);
			mPendingIMMessages.clear();
		}
		pausePeUIEngine = false;
      	// Pause is cleared first so later notifications are not suppressed.
      	terminateAllIMSessions();
        mStateFlags = enPresenceLogoff;
        mBuddys.clear();
        mGroups.clear();
        notifyPresenceStateChanged(mStateFlags);
        resetBuddyNameFilter();
    }

	/** Terminate all IM session when presenve logoff. */
	public synchronized void terminateAllIMSessions()
	{
		// Writes state 5 to every session not already in it and sends a terminate request for
		// each; see updateStateForAllIMSession.
		AxUtils.axLog(4, 11, "terminateAllIMSessions");
		updateStateForAllIMSession(5);
	}
	
	/** Suspend all IM sessions. */
	public void suspendAllIMSessions()
	{
		AxUtils.axLog(4, 11, "suspendAllIMSessions");
		updateStateForAllIMSession(13);
	}

    /**
     * Update state for all IM session in database that are not terminated.
     * If the new state is terminated then the active sessions are closed.
     *
     * @param imState new state of session
     */
	private synchronized void updateStateForAllIMSession(int imState) 
	{
		// Without the service there is no database or PeApi to use.
		if (RegisterService.getService() == null)
		{
			return;
		}
		
		IMDatabase imDatabase = IMDatabase.getInstance();
		Cursor imSessions = imDatabase.getAllIMSessions();
		String sessionID;
        int index = 0;
		IMSession imSession;
		if (imSessions!= null)
		{
			if (imSessions.moveToFirst())
			{
				do 
				{
					// Sessions already in state 5 are left as they are, so terminating twice sends
					// no second terminate request.
					int sesState = imSessions.getInt(imSessions.getColumnIndex("ses_state"));
					
					if (sesState != 5)
					{
						imSession = new IMSession(imSessions);
						imSession.setSesState(imState);
			        	imDatabase.updateIMSession(imSession);
			        	
						sessionID = imSessions.getString(imSessions.getColumnIndex("uiid")); 

						// Only the terminate case contacts the server; a suspend (13) is a
						// database change only.
						if (imState == 5)
						{
							closeIMSession(sessionID);
						}
						
						index++;
					}
				} 
				while (imSessions.moveToNext());				
			}

			imSessions.close();
		}
		AxUtils.axLog(4, 11, "number of session is updated = " + index + " imState=" + imState);
        // With history disabled the whole IM database is deleted after the update.
        if ((int) configMgr.getIntValue(configMgr.RAConfigGroupPeEngine, configParams.RA_I_IM_HISTORY) == 0)
        {
           imDatabase.deleteDatabase();
        }
        imDatabase.closeDatabase();
        // -1 tells IM observers that more than one session changed.
        notifyIMDataChanged(PeIMListener.STATE_CHANGED, -1);
	}
	
    /**
     * Apply new presence status to server, along with text note;
     * 
     * @param paramStatus
     * @param txtNote
     * @return
     * @see PresenceUIEngine#applyNewState(int)
     */
    public int applyNewStateWithNote(int paramStatus, String txtNote)
    {
        // Status 2 is sent as the pair (1, 2), status 11 as (5, 3), and any other status as
        // (status, -1); the note text is converted to bytes with CommonUtils.
        int si = paramStatus;
        int ei;

        switch (paramStatus)
        {
        case 2:
            si = 1;
            ei = 2;
            break;

        case 11:
            si = 5;
            ei = 3;
            break;

        default:
            ei = -1;
            break;
        }

        byte[] data = CommonUtils.getBytesFromString(txtNote);
         return RegisterService.getService().getPeApi().SetStateWithNote(si, ei, data);
    }

    /**
     * Sends only the note text; status and location stay as they are.
     */
    public int applyNewStatus(String txtNote)
    {
    	return RegisterService.getService().getPeApi().AddNote(txtNote);
    }
    
    /** Set new location status to server
     * 
     * @param status new status for int location
     * @param txtLocation txtLocation new status for string location
     * @return reference of server
     * @see PeApi#SetExtendedStatus(int, int, String, int);
     */
    public int applyNewLocation(int status, String txtLocation)
    {
        // The location text is sent only for status 3; for any other status null is passed, and -1
        // is passed for the first and last arguments.
        PeApi peAPI = RegisterService.getService().getPeApi();
     
        if (status != 3)
        {
           txtLocation = null;
        }
        return peAPI.SetExtendedStatus(-1, status, txtLocation, -1);
    }
    /**
     * Apply new status to server, keeping the current location of self presence.
     * 
     * @param status
     * @return
     */
    public int applyNewState(int status)
    {
        // Same mapping as applyNewStateWithNote: 2 becomes (1, 2), 11 becomes (5, 3), others
        // (status, -1).
        PeApi peApi = RegisterService.getService().getPeApi();
        int mgr_state = status;
        int mobile_state;

        switch (status)
        {
        case 2:
            mgr_state = 1;
            mobile_state = 2;
            break;

        case 11:
            mgr_state = 5;
            mobile_state = 3;
            break;

        default:
            mobile_state = -1;
            break;
        }


        // The current location and custom location of the self presence are sent again, with an
        // empty custom location sent as null.
        String txt = mSelfPresence.getCustomLocation();
        if (txt == null || txt.length() == 0)
            txt = null;

        return peApi.SetExtendedStatus(mgr_state, mSelfPresence.getLocation(), txt, mobile_state);
    }

    /**
     * Passes the server session id and composing state straight to PeApi.
     */
    public void notifyComposingState(String session, int composing)
    {
        PeApi peAPI = RegisterService.getService().getPeApi();
        peAPI.PeApiComposingState(session, composing);
    }
	
	/**
	 * The request is removed locally at once, without waiting for the server; the notification is
	 * refreshed and is cancelled when no requests remain.
	 */
	public int acceptBuddyAdd(PeApiAckData data, int flags)
	{
		int ref = RegisterService.getService().getPeApi().AcceptBuddyAdd(data.getUri(), flags);
		// Removes by equals, so the same request object taken from mAcknowledges must be passed.
		mAcknowledges.remove(data);
		notifyDataChanged(PeUIEngineListener.ACKNOWLEDGES_CHANGED, null);
		notifyAcknowledgesNotification();

		return ref;
	}
	
	/**
	 * Records the accepted URIs so processWatcherInfo can recognise the server's shrinking lists.
	 * For example, accepting [a, b, c] leaves mAcknowledgeUris [b, c]; a later watcher list [b, c]
	 * then matches and only shortens it to [c], without refreshing the UI.
	 */
	public void acceptBuddyAddAll(int flags)
	{
		PeApi pe;
		List<String> uris = new ArrayList<String>();
		String uri;
		
		mAcknowledgeUris.clear();
		
		pe = RegisterService.getService().getPeApi();
		
		for (PeApiAckData itor : mAcknowledges)
		{
			uri = itor.getUri();
			uris.add(uri);
			mAcknowledgeUris.add(uri);
		}
		
		pe.AcceptBuddiesAdd(uris, flags);
		mAcknowledges.clear();
		
		// The first URI is dropped because the server's next list is expected to be one entry
		// shorter; see processWatcherInfo.
		if (mAcknowledgeUris.size() > 0)
		{
			mAcknowledgeUris.remove(0);
		}
		
		notifyDataChanged(PeUIEngineListener.ACKNOWLEDGES_CHANGED, null);
		cancelAcknowledgesNotification();
	}
	
	/**
	 * Sends the buddies to the server; the added buddies come back later as buddy events.
	 */
	public int addBuddys(List<PeApiBuddy> buddies)
	{
		PeApi pe = RegisterService.getService().getPeApi();
		
		return pe.AddBuddys(buddies);
	}
	
	
	public int deleteBuddys(List<PeApiBuddy> buddies)
	{
		PeApi pe = RegisterService.getService().getPeApi();
		int ret = pe.DeleteBuddys(buddies);
		return ret;
	}
	
	/**
	 * Sends the access mode for the buddy with this UI id.
	 */
	public int setAccessLevel(int buddysUiId, int mode)
	{
		PeApi pe = RegisterService.getService().getPeApi();

		return pe.ModifyBuddy(buddysUiId, mode);
	}
	
	/**
	 * The server takes a fixed array of 20 group ids with unused slots set to -1, so the list must
	 * hold at most 20 entries. For example [3, 7] gives {3, 7, -1, ...} and an empty list gives
	 * {0, -1, ...}.
	 */
	public int setGroups(int buddyUiID, List<Short> buddyGroups)
	{
		short groups[] = new short[20];
	    int i,j;
	    PeApi pe;
	
	    pe = RegisterService.getService().getPeApi();
	
	    j = buddyGroups.size();
	    
	    for (i = 0; i < j; i++)
	    {
	        groups[i] = buddyGroups.get(i);
	    }
	    
	    // Pads the remaining slots with -1.
	    for (; i < 20; i++)
	    {
	        groups[i] = -1;
	    }
	    
	    // A buddy without groups is put into group 0.
	    if (groups[0] == -1)
	    {
	    	groups[0] = 0;
	    }
	    
	    return pe.ModifyBuddyGroups(buddyUiID, groups);	
	}
	
	/**
	 * Results arrive later as event 22 and are passed to search observers.
	 */
	public int search(String keywords)
	{
		PeApi pe = RegisterService.getService().getPeApi();
		
		return pe.Search(keywords);
	}


	
	/** Change presence password.
	 * 
	 * @param presenceID presence id
	 * @param currentPassword old password of current user
	 * @param newPassword new password of user
	 * @return true if can connect to ramp and change password.
	 */
	public boolean updatePresencePassword(String presenceID, String currentPassword, String newPassword)
	{
		// When the tunnel is up, the SOAP tunnel is forced for this one request.
		RASTunnel tunel = new RASTunnel();
		boolean isTunnel = tunel.IsTunnelConnected();
		
		if (isTunnel)
		{
			configMgr.setIntValue(configMgr.RAConfigGroupCommon, configParams.RA_FORCE_SOAP_TUNNEL, 1);
		}
		boolean result = TransMgrApi.PresencePasswordUpdate(presenceID, currentPassword, PeApi.encodeString(newPassword));
		// Written as 0 afterwards whatever its value was before the call.
		configMgr.setIntValue(configMgr.RAConfigGroupCommon, configParams.RA_FORCE_SOAP_TUNNEL, 0);
		
		return result;
	}
	
	/**
	 * For each member: if it belongs to more than one group and at least two of its groups are
	 * unlocked, only this group is removed from its list; otherwise the buddy is deleted. The
	 * first server call that fails returns false and leaves earlier changes in place.
	 */
	public boolean deleteAllBuddiesOfGroup(PeUIGroup selectedGroup)
	{
		List<PeUIBuddy> buddys;
		List<Short> tempGroups;
		PeUIBuddy buddy;
		List<Short> groups;
		int i, j, k;
		PeApi pe;
		boolean deleteBuddy;
		int groupId;

		buddys = selectedGroup.getBuddys();
		
		if(buddys==null || buddys.size()==0)
		{
		    return true;
		}

		pe = RegisterService.getService().getPeApi();
		j = buddys.size();

		groupId = selectedGroup.getGroupID();

		for (i = 0; i < j; i++)
		{
			buddy = buddys.get(i);
			groups = buddy.getGroups();
			k = groups.size();
			deleteBuddy = true;
			// For example groups [1, 2, 5] with 5 locked: 3 - 1 = 2 > 1, so only this group is
			// removed; groups [1, 5] with 5 locked give 1, so the buddy is deleted.
			if (k > 1)
			{
				// Only unlocked groups count towards the buddy's remaining groups.
				if (k - countLockedGroups(groups) > 1)
				{
					// Can delete group of buddy
					
					tempGroups = new ArrayList<Short>(groups);
					if (deleteGroupsOfBuddy(tempGroups, groupId))
					{
						if (setGroups(buddy.getUiID(), tempGroups) < 0)
						{
							return false;
						}
						
						deleteBuddy = false;
					}
				}
			}

			// Also reached when this group was not in the buddy's list, in which case the buddy is
			// deleted.
			if (deleteBuddy)
			{
				if (pe.DeleteBuddy(buddy.getUiID()) < 0)
				{
					return false;
				}
			}
		}
		
		return true;
	}
	
	/**
	 * Group ids that match no known group are not counted.
	 */
	private int countLockedGroups(List<Short> groups)
	{
		int j = groups.size();

		int groupCount = 0;
		
		for (int i = 0; i < j; i++)
		{
			PeUIGroup grp = groupIndex(groups.get(i));

			if (grp!=null	&&	grp.isLocked())
			{
				groupCount++;
			}
		}
		return groupCount;
	}

	/**
	 * Removes the first occurrence of the id from the caller's list by index and reports whether
	 * it was found.
	 */
	private boolean deleteGroupsOfBuddy(List<Short> groups, int groupId)
	{
		int i,j;
		
		j = groups.size();
		
		for (i = 0; i < j; i++)
		{
			// The Short is unboxed, so ids are compared by value.
			if (groups.get(i) == groupId)
			{
				groups.remove(i);
				
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * The buddies are stored under the group name before the request, so event 27 can attach them
	 * once the server assigns the id; a second call with the same name replaces the earlier
	 * buddies.
	 */
	public int addGroup(String groupname,ArrayList<PeUIBuddy> buddies)
    {
        mPendingAddingGroups.put(groupname, buddies);
        PeApiGroup apiGroup = new PeApiGroup();
        apiGroup.setDisplayName(groupname);
        return RegisterService.getService().getPeApi().AddGroup(apiGroup);
    }
	
    public int modifyGroup(PeUIGroup group)
    {
        return RegisterService.getService().getPeApi().ModifyGroup(group.apiGroup());
    }
    
    /**
     * The group is locked locally right away; it disappears only when event 11 removes it.
     */
    public void deleteGroup(PeUIGroup group)
    {
        RegisterService.getService().getPeApi().DeleteGroup(group.getGroupID());
        group.setLocked(true);
    }

    /**
     * The stored URI is preferred; otherwise the address is looked up through the participant's
     * contact.
     */
    public static String getParticipantImAddress(Participant participant)
    {
		if (!TextUtils.isEmpty(participant.getUri()))
		{
			return participant.getUri();
		}
		else
		{
			return getContactImAddress(participant.getContactId());
		}
    }
    
	/**
	 * Null when the id is null, the contact is unknown, or the contact has no presence buddy.
	 */
	public static String getContactImAddress(Long contactId)
	{
		if (contactId == null)
		{
			return null;
		}
		ContactItem contact = ContactManager.getInstance().findContactByContactId(contactId);
		if (contact == null)
		{
			return null;
		}
		PeUIBuddy buddy = contact.getPeUIBuddy();
		if (buddy == null)
		{
			return null;
		}
		
		return buddy.getUri();
	}
    
    /** Start a IM session.
     * 
     * @param txtMessage message will be sent
     * @param participants buddies included in session.
     * @return ID of the new IM session
     */
    public long startIMSession(String txtMessage, List<PeUIBuddy> participants)
    {
        // Not logged in gives -1 after the not-logged-in error has been raised.
        if (!isPresenceAvailable(true))
        {
            return -1;
        }

        List<PeApiBuddy> apiParticipants = new ArrayList<PeApiBuddy>();
        for (PeUIBuddy buddy : participants)
        {
            apiParticipants.add(buddy.apiBuddy());
        }
        long imSessionDBID;
        IMDatabase imDatabase = IMDatabase.getInstance();

        // Check if we already have a session open for this participant
        IMSession imSession = null;
        // Only a single-participant chat reuses an existing one-to-one session; a group chat
        // always creates a new session.
        if (participants.size() == 1)
        {
            imSession = imDatabase.getOneToOneSessionByParticipantUri(participants.get(0).getUri());
        }

        if (imSession != null)
        {
            imSessionDBID = imSession.getDatabaseID();
            long errorId = -1;
            // A session still in state 0 (received but not yet accepted) cannot take the message
            // now.
            boolean sessionIncoming = imSession.getSesState() == 0;
            if (sessionIncoming)
            {
                errorId = -2;
            }
            // Error -2 for a session in state 0, -1 otherwise; the message is stored before any
            // network call so it shows on screen at once.
            long messageDBID = addMessageToDatabase(imDatabase, imSessionDBID, txtMessage, errorId);
            addMessageToPendingList(imSessionDBID, messageDBID, false);

            // A session in state 0 only queues the message; otherwise it is sent through the
            // public sendMessage with the DB id already assigned.
            if (sessionIncoming)
            {
                ArrayList<Long> pendingMessages = mPendingIMMessages.get(imSessionDBID);
                // Check if the new message is the first pending message.
                if (pendingMessages != null && pendingMessages.size() > 0 && pendingMessages.get(0) == messageDBID)
                {
                    // The -1 placeholder takes the first slot, which resendMessagesFromPendingList
                    // never marks as sent, so the real message remains among those it resends once
                    // the session reaches state 3.
                    addMessageToPendingList(imSessionDBID, -1, true);
                }
            }
            else
            {
                // isFirstMessage is true, so a not-logged-in error would be raised again.
                sendMessage(imSession, txtMessage, messageDBID, true);
            }
            imDatabase.closeDatabase();
        }
        else
        {
            // New session: the first message travels inside the start request, with an empty
            // sender URI standing for the user.
            PeIMMessage mess = new PeIMMessage();
            mess.setMessage(txtMessage);
            PeApiBuddy from = new PeApiBuddy();
            from.setUri("");
            mess.setToFrom(from);

            PeApiIMSession apiSession = new PeApiIMSession();
            apiSession.setParticipants(apiParticipants);
            apiSession.setState(1);
            // "-2" is the placeholder ui id of a session the server has not yet confirmed.
            apiSession.setSessionID("-2");
            apiSession.setConfUri(null);

            // The DB session is added first so the message can refer to its id.
            imSessionDBID = imDatabase.addIMSession(apiSession, false);
            long messageDBID = addMessageToDatabase(imDatabase, imSessionDBID, txtMessage, -1);
            addMessageToPendingList(imSessionDBID, messageDBID, false);
            // The message DB id is the sending id, so the server's send confirmation (state 12)
            // can find the stored message.
            mess.setSendingID(messageDBID);
            // Start IM session
            apiSession.setMessage(mess);
            imDatabase.closeDatabase();
            
            // The invitees are awaited until the server reports their join or failure.
            addParticipantsToRequestingList(imSessionDBID, apiParticipants);
            RegisterService.getService().getPeApi().PeApiStartIMSession((PeApiIMSession) apiSession);
            NewRelicHelpers.recordSendMessageAttemptFromNewConversationScreen(txtMessage);
        }

        return imSessionDBID;
    }
    
    /**
     * Null buddies are skipped; with none left it logs a warning and sends nothing.
     */
    public void joinConference(IMSession imSession, List<PeUIBuddy> buddies)
    {
        List<PeApiBuddy> participants = new ArrayList<PeApiBuddy>();

        for (PeUIBuddy buddy : buddies)
        {
            if (buddy != null)
            {
                participants.add(buddy.apiBuddy());
            }
        }
        if (participants.size() == 0)
        {
            LogManager.getInstance().warning("11", "PresenceUIEngine.joinConference(): No participants!\n");
            return;
        }
        
        PeApiIMSession session = new PeApiIMSession();
        session.setParticipants(participants);
        session.setConfUri(imSession.getConferenceUri());
        session.setMessage(new PeIMMessage());

        // Store the new IMSession
        IMDatabase imDatabase = IMDatabase.getInstance();
        // The stored session gets the "-2" placeholder so processPresenceIMConferenceID can find
        // it and give it the server's id.
        imSession.setUiID("-2");
        imDatabase.updateIMSession(imSession);
        imDatabase.closeDatabase();
      
        RegisterService.getService().getPeApi().PeApiStartIMSession(session);
    }

    /**
     * Restarts a stored session with the given first message; the subject argument is not
     * forwarded to the request.
     */
    private void restartUnsentIMSession(String subject, PeIMMessage mess, List<PeApiBuddy> participant)
    {
        startTerminatedIMSession(subject, mess, participant);
    }

    /** start IM session is terminated. */
    private void startTerminatedIMSession(String subject, PeIMMessage mess, List<PeApiBuddy> apiParticipants)
    {
        // Start IM session
        PeApiIMSession session = new PeApiIMSession();
        // A new request with state 1 and placeholder id "-2", carrying the first message and the
        // participants.
        session.setMessage(mess);
        session.setParticipants(apiParticipants);
        session.setState(1);
        session.setSessionID("-2");
        RegisterService.getService().getPeApi().PeApiStartIMSession(session);
    }

	/** Send IM session leave message to perence **/
	public int closeIMSession(String sessionID) 
	{
		// Returns -1 without a request when PeApi is not available.
		int ref = -1;
		PeApi pe = RegisterService.getService().getPeApi();
		if (pe != null)
		{
			ref = pe.PeApiTerminateIMSession(sessionID);
		}
		
		return ref;
	}
	
	/** Close an IM session and delete it.	If the session is not closed, then wait with
     * the delete until it is actively closed.
     *
	 * @param session session that will be deleted.
	 * @param imSessionDBID database ID of the session.
	 * @return ref code of terminate operation
	 * 	
	 */
    public int closeAndDeleteIMSession(IMSession session, long imSessionDBID)
    {
        // Unlike closeIMSession, this expects PeApi to be available.
        int ref = -1;
        String sessionUIID = session.getUiID();

        LogManager.getInstance().debug("11",
                "PresenceUIEngine.closeAndDeleteIMSession(): Flagging active session to be deleted when it is terminated, then sending termination request. uiid="
                        + sessionUIID + "sessionDBID=" + imSessionDBID + "\n");
        // Registered before the terminate request so a quick state 5 event already finds it; the
        // key is the current ui id, which must still match when state 5 arrives.
        mPendingDeleteTerminatingIMSessions.put(sessionUIID, imSessionDBID);

        PeApi pe = RegisterService.getService().getPeApi();
        // The session is going away, so its notification is cancelled as well.
        cancelIMMessageNotification(imSessionDBID);
        ref = pe.PeApiTerminateIMSession(sessionUIID);

        return ref;
    }

    /**
     * Called after each login. Collects the DB ids of sessions with unsent messages and starts
     * with the first; restartNextIMSession continues the chain, called directly from
     * restartIMSession or from the session's state 3 or 5 event.
     */
    public void handleUnsentMessages()
    {
    	LogManager.getInstance().debug("11", "PresenceUIEngine.handleUnsentMessages()\n");
    	IMDatabase imDatabase = IMDatabase.getInstance();
		imSessionsHaveUnsentMessage = imDatabase.getAllSessionDBIDHaveUnsentMessages();
       imDatabase.closeDatabase();
       if(imSessionsHaveUnsentMessage==null || imSessionsHaveUnsentMessage.size()==0)
       {
    	   isSendingUnsentMsg = false;
    	   return;
       }
       isSendingUnsentMsg = true;
       // Index 0 is the session restarted now; isSendingUnsentMsg stays true until the queue is
       // used up.
       unsentSessionPointer = 0;
       restartIMSession(imSessionsHaveUnsentMessage.get(0));
    }
    
    /**
     * Restarts only sessions in state 5 or 13 that are not conferences and have participants and
     * an unsent message; each skipped session moves the queue on at once so the chain never
     * stalls.
     */
    private void restartIMSession(long imSessionDBID)
    {
    	LogManager.getInstance().debug("11", "PresenceUIEngine.restartIMSession(): sessionDBID=" + imSessionDBID + "\n");
        IMDatabase imDatabase = IMDatabase.getInstance();
        PeIMMessage sendingMess = new PeIMMessage();

        IMSession imSession = imDatabase.getIMSessionByDBID(imSessionDBID);
        if(imSession==null)
        {
        	LogManager.getInstance().info("11", "PresenceUIEngine.restartIMSession(): IM session not found in the database, aborting. sessionDBID=" + imSessionDBID + "\n");
        	imDatabase.closeDatabase();
        	restartNextIMSession();
        	return;
        }
       
        // A session in another state is already restarting or connected; only state 3 moves the
        // queue on here, other states wait for their own state 3 or 5 event.
        if (imSession.getSesState() != 5 && imSession.getSesState() != 13)
        {
        	LogManager.getInstance().info("11", "PresenceUIEngine.restartIMSession(): Session is restarting or connected, don't do anything." + " imSession.state=" + PeApi.eimses_str(imSession.getSesState()) + "(" + imSession.getSesState() + ")\n");
        	imDatabase.closeDatabase();
        	if (imSession.getSesState() == 3)
        		restartNextIMSession();
        	return;
        }

        // Conference sessions are skipped
        if (imSession.isConference())
        {
            // Conferences are skipped here and move the queue on.
            imDatabase.closeDatabase();
            restartNextIMSession();
            return;
        }

        // Get participants of imSession
        List<Participant> participants = imDatabase.getParticipantsBySessionDBID(imSessionDBID);
        if (participants == null || participants.size() == 0)
        {
            LogManager.getInstance().warning("11", "PresenceUIEngine.restartIMSession(): No participants, aborting.\n");
        	imDatabase.closeDatabase();
            restartNextIMSession();
            return;
        }
        
        // The first unsent message becomes the message carried by the restart request.
        IMMessage firstUnsentMessage = imDatabase.getFirstUnsentMessageBySessionDBID(imSessionDBID);
        if (firstUnsentMessage == null)
        {
            LogManager.getInstance().warning("11", "PresenceUIEngine.restartIMSession(): No unsent messages, aborting.\n");
        	imDatabase.closeDatabase();
            restartNextIMSession();
            return;
        }
        
        // set informations for new session
        PeApiBuddy from = new PeApiBuddy();
        // An empty sender URI stands for the user.
        from.setUri("");
        sendingMess.setToFrom(from);
        sendingMess.setMessage(firstUnsentMessage.getContent());
        sendingMess.setSendingID(firstUnsentMessage.getDatabaseID());
        List<PeApiBuddy> apiParticipants = new ArrayList<PeApiBuddy>();

        for (Participant participant : participants)
        {
            apiParticipants.add(PeUIBuddy.initWithDBObject(participant).apiBuddy());
        }
        
        String subject = firstUnsentMessage.getContent();
        // The old ui id is kept in lastKnownUIID before the placeholder "-2" takes its place, and
        // the first message gets error -2 while it is in flight.
        imSession.setSesState(1);
        imSession.setLastKnownUIID(imSession.getUiID());
       	imSession.setUiID("-2");
        imSession.setSubject(subject);
        firstUnsentMessage.setErrorID(-2L);
        imDatabase.updateMessage(firstUnsentMessage);

        // Do not make new session for single chat
        if (!imSession.isConference())      
        {
            imDatabase.updateIMSession(imSession);
            imDatabase.closeDatabase();
        }
        else
        {
        	// Make a new IM Session
        	imSession.setLastKnownUIID("");
        	long newImSessionDBID = imDatabase.addNewIMSession(imSession, participants);
        	imDatabase.moveMesseagesToNewIMSession(imSessionDBID, newImSessionDBID);
            imDatabase.closeDatabase();
          
            imSessionsHaveUnsentMessage.set(unsentSessionPointer, newImSessionDBID);
        }
        // Registered under the old DB id, which is the id state events for this session will use.
        addParticipantsToRequestingList(imSessionDBID, apiParticipants);

        restartUnsentIMSession(subject, sendingMess, apiParticipants);
    }

    private void restartNextIMSession()
    {
        // If there are more sessions then restart them
        if (++unsentSessionPointer < imSessionsHaveUnsentMessage.size())
        {
           // Restarts the next queued session; restartIMSession moves on again if that one is
           // skipped.
           restartIMSession(imSessionsHaveUnsentMessage.get(unsentSessionPointer));
        }
        else
        {
        	// End of the queue: the restart run is over and the state is reset to idle.
        	isSendingUnsentMsg = false;
        	imSessionsHaveUnsentMessage.clear();
        	unsentSessionPointer = -1;
        }
    }

    /**
     * Chooses how to send: to a terminated session (state 5) by starting a new session, otherwise
     * in the existing one.
     */
    private void sendMessage(IMDatabase imDatabase, IMSession imSession, String txtMessage, long sendingID,
            boolean isFirstMessage)
    {
        // Check if the session we send it to has been terminated.
        boolean requireNewSession = imSession.getSesState() == 5;
        // The message goes first in the pending list because it travels with the start request,
        // and resendMessagesFromPendingList marks the first entry as sent instead of resending it.
        if (requireNewSession)        {
        	// Add the message to pending list and mark it as new session.
            addMessageToPendingList(imSession.getDatabaseID(), sendingID, true);
            sendMessageWithNewSession(imDatabase, imSession, txtMessage, sendingID, isFirstMessage);
        }
        else
        {
        	// Add the message to pending list and mark it as existing session.
            addMessageToPendingList(imSession.getDatabaseID(), sendingID, false);
            sendNextMessage(imDatabase, imSession, txtMessage, sendingID, isFirstMessage);
        }
    }

	/**
	 * The message will be sent by a new session. Have 2 cases: 
	 * <ul>
	 * <li>isFirstMessage=true: add to pendingIMMessage. will be removed when receive to OK from presence.</li>
	 * <li>isFirstMessage=false: resend from pendingIMMessage. will be removed when receive to OK from presence.</li>
	 * </ul>
	 */
	private void sendMessageWithNewSession(IMDatabase imDatabase, IMSession imSession, String txtMessage, long sendingID, boolean isFirstMessage) 
	{
		// The message keeps its DB id as sending id for the later confirmation.
		PeIMMessage mess = new PeIMMessage();
		mess.setMessage(txtMessage);	
		mess.setSendingID(sendingID);
		
		List<Participant> participants = imDatabase.getParticipantsBySessionDBID(imSession.getDatabaseID());
		List<PeApiBuddy> apiParticipants = new ArrayList<PeApiBuddy>();
		int size = participants.size();
		Participant participant;
		
		
		for (int i = 0; i < size; i ++)
		{
			participant = participants.get(i);
			// Participants without a URI are left out of the request.
			if (!TextUtils.isEmpty(participant.getUri()))
			{
				apiParticipants.add(PeUIBuddy.initWithDBObject(participant).apiBuddy());
			}
		}
		
		// The participants are awaited before the request goes out.
		addParticipantsToRequestingList(imSession.getDatabaseID(), apiParticipants);
		startTerminatedIMSession(txtMessage, mess, apiParticipants);
		
		// After the request: the old ui id is kept, the state becomes 1 and the placeholder "-2"
		// marks the session as restarting until the server assigns an id.
		imSession.setLastKnownUIID(imSession.getUiID());
		imSession.setSesState(1);
		imSession.setUiID("-2");
		imDatabase.updateIMSession(imSession);
        	    
		
	}

	/**
	 * Reuse session for sending new Message. Have 2 cases: <br> 
	 * <ul>
	 * <li>isFirstMessage=true: add to pendingMessage, will be removed when receive to OK from presence.</li>
	 * <li>isFirstMessage=false: resend from pendingMessage, will be removed when receive to OK from presence.</li>
	 * </ul> 
	 */
	private void sendNextMessage(IMDatabase imDatabase, IMSession imSession, String txtMessage, long sendingID, boolean isFirstMessage) 
	{
		PeApi pe;
		
		// Sent within the existing session under its current ui id; no database change is made
		// here.
		PeIMMessage mess = new PeIMMessage();
		mess.setMessage(txtMessage);
		
		mess.setSendingID(sendingID);
		
		mess.setSessionID(imSession.getUiID());
		
		pe = RegisterService.getService().getPeApi();
		pe.PeApiSendIM(mess);
	}
	
	/** Send message
	 * 
	 * @param imSession
	 * @param txtMessage
	 * @param sendingID message db id, or -1 to add the message to the database
	 * @param isFirstMessage
	 */
	public void sendMessage(IMSession imSession, String txtMessage, long sendingID, boolean isFirstMessage)
	{
		// The caller's text is stored first when sendingID is -1, and the message is then sent
		// only when the session can take it.
		IMDatabase imDatabase = IMDatabase.getInstance();

		long imSessionDBID = imSession.getDatabaseID();
		// get error if session state is not valid, get new message ID if message ID is -1;

		long errrorID = getIMErrorId(imDatabase, imSession, isFirstMessage);
		
		// With sendingID -1 the message is stored with the error from getIMErrorId: 0 when not
		// logged in, -1 when the session is in state 0, 1 or 2, and -2 when it can be sent now.
		if (sendingID == -1)
		{
			sendingID = addMessageToDatabase(imDatabase, imSessionDBID,
					txtMessage, errrorID);
			// An error of -1 means the session is busy, so the message waits in the pending list
			// for the session's state 3 event.
			if (errrorID == -1)
			{
				/** Presence is OK but the session is busy; keep the message pending.*/
				addMessageToPendingList(imSessionDBID, sendingID, false);
			}
		}

		NewRelicHelpers.recordSendMessageAttemptFromConversationScreen(null, txtMessage);
		// With the values getIMErrorId returns, this holds only for -2: logged in and the session
		// not in state 0, 1 or 2.
		if (errrorID == -4L || errrorID == -2L)
		{
			sendMessage(imDatabase, imSession, txtMessage, sendingID, isFirstMessage);
		}
	
		imDatabase.closeDatabase();

		// Observers are told even when nothing was sent, so the stored message shows up.
		notifyIMDataChanged(PeIMListener.MESSAGES_CHANGED, imSession.getDatabaseID());
	}

	/** Set all messages in pendingIMMessages has received error from presence. */
    private void updateErrorForAllSendingImMessages(long errID)
    {
        // Updates every sending message in the database with the error; observers of the displayed
        // session are told only when a row changed.
        LogManager.getInstance().debug("11", "PresenceUIEngine.updateErrorForAllSendingImMessages(): errorID=" + errID
                + "mCurrDisplayedIMSessionDBID=" + mCurrDisplayedIMSessionDBID + "\n");
        if (RegisterService.getService() != null)
        {
            IMDatabase imDatabase = IMDatabase.getInstance();
            boolean needUpdated = imDatabase.updateErrorIDForAllSendingImMessages(errID);

            if (needUpdated)
                notifyIMDataChanged(PeIMListener.MESSAGES_CHANGED, mCurrDisplayedIMSessionDBID);
            imDatabase.closeDatabase();
        }
    }

	/** Set message in pendingIMMessages has received error from presence. */
	private void updateErrorForMessageInPendingList(IMDatabase imDatabase, long imSessionDBID, long errorID)
	{
		// The session must have a pending list; the only caller checks containsKey first.
		AxUtils.axLog(4, 11, "updateErrorForMessageInPendingList ses=" + imSessionDBID + " err="
				+ errorID + "\n");
		
		// Every entry is written, including a -1 placeholder, which matches no message.
		ArrayList<Long> pd = mPendingIMMessages.get(imSessionDBID);
		Long sendingID;
		Iterator<Long> itor = pd.iterator();
		while (itor.hasNext())
		{
			sendingID = itor.next();
			
			imDatabase.updateErrorIDForMesssageDBID(sendingID, errorID);
		}
	}
	
	/** If isFirst == true, add this message sendingID as first item in list
	 * pendingIMMessage, otherwise add to end of list. Remove it, if it is existing
	 * item in the list.
	 * 
	 * @param sessionDBID database index of session
	 * @param sendingID database index of message
	 * @param isfirst true if the message should become first message of imsession
	 */
	private void addMessageToPendingList(long sessionDBID, long sendingID, boolean isfirst)
	{
		// Creates the session's list on first use.
		ArrayList<Long> pd;
		if (mPendingIMMessages.containsKey(sessionDBID))
		{
			pd = mPendingIMMessages.get(sessionDBID);
		}
		else
		{
			pd = new ArrayList<Long>();
			mPendingIMMessages.put(sessionDBID, pd);
		}
		
		Long itemValue = sendingID;

		// The id is boxed as Long so remove(Object) removes it by value rather than by index; this
		// keeps each id in the list once.
		pd.remove(itemValue);
		
		// For example [5, 6, 7] with 7 added first gives [7, 5, 6]; added last it gives [5, 6, 7].
		if (isfirst)
		{
			pd.add(0, itemValue);
		}
		else
		{
			pd.add(itemValue);
		}
	}

    /**
     * Uses the message's own session id and DB id.
     */
    private void removeMessageFromPendingList(IMMessage imMessage)
    {
        removeMessageFromPendingList(imMessage.getIMSessionID(), imMessage.getDatabaseID());
    }

	/**
	 * Synchronized on the map, but other writers of mPendingIMMessages do not take this lock.
	 */
	private void removeMessageFromPendingList(long imSessionDBID, long msgDBID)
	{
		synchronized (mPendingIMMessages) // Prevents mPendingIMMessages.get() and mPendingIMMessages being out-of-sync
		{
			if (!mPendingIMMessages.containsKey(imSessionDBID))
			{
				return;
			}

			List<Long> msgIDs = mPendingIMMessages.get(imSessionDBID);

			if (msgIDs != null)
			{
				// The long argument cannot narrow to an int index, so the call boxes it and
				// removes by value.
				msgIDs.remove(msgDBID);

				// An empty list is dropped so containsKey checks elsewhere see no pending
				// messages.
				if (msgIDs.size() == 0)
				{
					mPendingIMMessages.remove(imSessionDBID);
				}
			}
		}
	}
	
	/** Resend the pending messages of session with session db id. The first
	 * item of the list is only marked as sent and removed from the list.
	 * 
	 * @param sessionDBID
	 * @param messIDs
	 */
	void resendMessagesFromPendingList(long sessionDBID, ArrayList<Long> messIDs)
	{
	    // The list passed is the live map entry and is changed in place; the map entry itself is
	    // not removed here.
	    AxUtils.axLog(4, 11, "resendMessagesFromPendingList sesDBID: " + sessionDBID + "\n");
		if (messIDs == null || messIDs.size() == 0)
			return;
        IMDatabase imDatabase = IMDatabase.getInstance();
		
		IMSession session = imDatabase.getIMSessionByDBID(sessionDBID);
		if(session==null)
		{
			imDatabase.closeDatabase();
			return;
		}
		PeApi pe = RegisterService.getService().getPeApi();

		// First item is special case
		long messDBID = messIDs.get(0);
		// The first entry is marked sent (-4) unless it is the -1 placeholder. For example [8, 9]
		// marks 8 sent and resends 9 if it has an error, while [-1, 8, 9] marks nothing and
		// resends 8 and 9.
		if (messDBID != -1)
		{
			imDatabase.updateErrorIDForMesssageDBID(messDBID, -4L);
		}

		// The first entry leaves the list whether or not it was a placeholder.
		messIDs.remove(0);

		int size = messIDs.size();
		for (int i = 0; i < size; i++)
		{
			messDBID = messIDs.get(i);
			if (messDBID != -1)
			{
				IMMessage imMessage = imDatabase.getMessageByMessageDBID(messDBID);
				// Only messages still carrying an error are sent again, in the session's current
				// ui id.
				if (imMessage.hasError())
				{
					resendMessage(imDatabase, pe, imMessage, session.getUiID());
				}
			}
		}
		
		imDatabase.closeDatabase();
		notifyIMDataChanged(PeIMListener.MESSAGES_CHANGED, session.getDatabaseID());
	}	

	/** Resend a message identify of an imessage db id. */
	public void resendMessage(long messageDBID)
	{
	    // Clears the error to -1 and sends again: a terminated session starts a new session, any
	    // other sends in place.
	    IMDatabase imDatabase = IMDatabase.getInstance();

	    IMMessage msg = imDatabase.getMessageByMessageDBID(messageDBID);

	    if (msg != null)
	    {
	        IMSession session = imDatabase.getIMSessionByDBID(msg.getIMSessionID());
	        // Written before sending so the screen no longer shows the message as failed.
	        msg.setErrorID(-1L);
	        imDatabase.updateMessage(msg);
	        // isFirstMessage is false for a resend.
	        sendMessage(imDatabase, session, msg.getContent(), messageDBID, false);

	        imDatabase.closeDatabase();
	        notifyIMDataChanged(PeIMListener.MESSAGES_CHANGED, session.getDatabaseID());
	    }
	}
	
	/** Resend all messages of an IM session which have error and those messages are stored in db. 
	 * All messages are sent as new message for the sesion.
	 * @param sessionDBID IM session db id
	 */
	private void resendAllUnsentMessages(long sessionDBID)
	{
		// Used when a restarted session reaches state 3; the first unsent message went with the
		// restart request, so it is only marked sent and the rest are sent in the new session.
		AxUtils.axLog(4, 11, "resendAllUnsentMessages sesDBID: " + sessionDBID + "\n");
		IMDatabase imDatabase = IMDatabase.getInstance();
	
		IMSession session = imDatabase.getIMSessionByDBID(sessionDBID);
		
		if(session == null)
		{
			imDatabase.closeDatabase();
			return;
		}
		
		List<IMMessage> messages = imDatabase.getAllUnsendMessagesBySessionDBID(sessionDBID);
		if (messages == null || messages.size() == 0)
		{
			imDatabase.closeDatabase();
			return;
		}

		PeApi pe = RegisterService.getService().getPeApi();

		int size = messages.size();

		IMMessage firstMessage = messages.get(0);
		// The first unsent message is the one restartIMSession put into the start request.
		updateResentMessage(imDatabase, firstMessage, -4L);
			
		String sessionId = session.getUiID();
		
		// The remaining messages are sent in list order under the new ui id.
		for (int i = 1; i < size; i++)
		{
			resendMessage(imDatabase, pe, messages.get(i), sessionId);
		}	

		notifyIMDataChanged(PeIMListener.MESSAGES_CHANGED, sessionDBID);
		imDatabase.closeDatabase();
	}

	/** 
	 * Resend a message of an imsession.
	 * @param pe
	 * @param imMessage
	 * @param uiSessionId ui ID of the session
	 */
	private void resendMessage(IMDatabase imDatabase, PeApi pe,
			IMMessage imMessage, String uiSessionId) 
	{
		// The DB id goes along as sending id so the state 12 confirmation finds the stored
		// message.
		PeIMMessage mess = new PeIMMessage();

		mess.setMessage(imMessage.getContent());
		mess.setSendingID(imMessage.getDatabaseID());
		mess.setSessionID(uiSessionId);
		pe.PeApiSendIM(mess);
	}
	
	/** Check IMSession is available for send message. 
	 * 
	 * @param session
	 * @param isNotice should show warning message or not
	 * @return true if available
	 */
	private boolean isSessionAvailable(IMSession session, boolean isNotice)
	{
		// False for states 0, 1 and 2, in which the session cannot take a message yet.
		boolean isOk = session.getSesState() != 1
				&& session.getSesState() != 2
				&& session.getSesState() != 0;
		
		return isOk;
	}
	
	/** Check Presence is available for send message. 
	 * @param isNotice should show warning message or not
	 * @return true if available
	 */
	private boolean isPresenceAvailable(boolean isNotice)
	{
		// With isNotice set, a missing login raises error 13 through notifyError, which itself
		// stays silent while paused.
		boolean isOk = isLoggedIn();	
		
		if (!isOk && isNotice)
		{
			notifyError(new PeError(13, RegisterService.getService().getString(R.string.presence_not_logged_in)));
		}
		
		return isOk;
	}

	/** Get the error id for a message that will be sent. The function
	 * notifies an error if isNotice is set and presence is not logged in.
	 * @param isNotice notice the error of UC Engine.
	 * @return 0 if presence is not logged in, -1 if the session is not available, otherwise -2.
	 */
	public long getIMErrorId(IMDatabase imDatabase, IMSession session, boolean isNotice)
	{

		// presence is not logged in
		if (!isPresenceAvailable(isNotice))
		{
			return 0;
		}
		
		// Reached only when logged in.
		if (!isSessionAvailable(session, isNotice))
		{
			return -1;
		}
		
		return -2L;
	}

	/**
	 * The creation time is formatted from the current time and converted from local time to UTC
	 * before it is stored; the message is marked as not new and the new row id is returned.
	 */
	private long addMessageToDatabase(IMDatabase imDatabase, long imSessionDBID, String txtMessage, long errrorID)
	{
		IMMessage imMessage = new IMMessage();
		
		imMessage.setContent(txtMessage);
		imMessage.setFromID(-3L);
		imMessage.setIMSessionID(imSessionDBID);
		imMessage.setErrorID(errrorID);
		imMessage.setNew(false);
		
		String createTime = DateTimeFormatUtil.millisecondsToString(System.currentTimeMillis());
		createTime = DateTimeFormatUtil.localTimeToUTC(createTime);
		
		imMessage.setDate(createTime);
		
		return imDatabase.addMessageBySessionDBID(imSessionDBID, imMessage);
	}
	
	/**
	 * Sets the error id on the given message and saves it.
	 */
	public void updateResentMessage(IMDatabase imDatabase, IMMessage imMessage, long newErrorID)
	{
		

		imMessage.setErrorID(newErrorID);
		
		imDatabase.updateMessage(imMessage);
	}
	
	
	/**
	 * Accepts the invite under its server ui id.
	 */
	public void acceptIMSession(String uiSesID)
	{
		PeApi pe;
		
		pe = RegisterService.getService().getPeApi();
		pe.PeApiAcceptIMSession(uiSesID);
	}

	public int addParticipants(IMSession session, List<PeUIBuddy> participants)
	{
		return addRemoveParticipants(session, participants, true);
	}
	
	public int removeParticipants(IMSession session, List<PeUIBuddy> participants)
	{
		return addRemoveParticipants(session, participants, false);
	}
	
	/**
	 * Adding marks the session as a conference before the request, since a chat with an added
	 * participant has more than two parties. Participants not yet stored are added to the database
	 * with status false, for removal as well as for adding.
	 */
	private int addRemoveParticipants(IMSession imSession, List<PeUIBuddy> participants, boolean isAdded)
	{
		PeApi pe;
		List<PeApiBuddy> apiParticipants = new ArrayList<PeApiBuddy>();

		int ref;
		
		IMDatabase imDatabase = IMDatabase.getInstance();
		
		if (isAdded)
		{
			imSession.setConference(true);
			imDatabase.updateIMSession(imSession);
		}
		
		for (PeUIBuddy item : participants)
		{	
			if(item!=null)
			{
				apiParticipants.add(item.apiBuddy());
	
				// -1 means the participant is not yet stored for this session.
				if (imDatabase.getParticipantDBIDBySessionDBID(imSession.getDatabaseID(), item.getUri(), item.getContactId()) == -1L)
				{
					imDatabase.updateParticipantStatusBySessionDBID(imSession.getDatabaseID(), item, false);
				}
			}
		}
		imDatabase.closeDatabase();
		// Added for removal as well; the matching state 8 or 9 event clears the entries.
		addParticipantsToRequestingList(imSession.getDatabaseID(), apiParticipants);
		// Uses PeApi.getInstance rather than RegisterService.
		pe = PeApi.getInstance();
		ref = pe.PeApiIMParticipants(imSession.getUiID(), apiParticipants, isAdded);
		
		return ref;
	}


	/**
	 * Cancels every IM notification and the acknowledgement notification.
	 */
	public void cancelAllNotification()
	{
		cancelIMMessageNotification();
		cancelAcknowledgesNotification();
	}
	
	/**
	 * Same tag and id as when posting.
	 */
	public void cancelAcknowledgesNotification()
	{
		mNotificationManager.cancel(ACKNOWLEDGES_NOTIFICATION, ACKNOWLEDGES_NOTIFICATION_ID);
	}
	
	/**
	 * With no requests the notification is cancelled. One request shows the requester's name,
	 * several show a count; the ticker always names the last requester in the list. Posting under
	 * the same tag and id replaces the previous notification.
	 */
	private void notifyAcknowledgesNotification()
	{
		Context context = RegisterService.getService();
		
		int size = mAcknowledges.size();
		
		if (size == 0)
		{
			cancelAcknowledgesNotification();
			return;
		}
		
		String userName;
		String tickerTextString;
    	CharSequence contentText;
    	CharSequence contentTitle;
    	
    	userName = getNotificationsDisplayName();
    	
    	if (size == 1)
    	{
    		contentTitle = context.getText(R.string.notification_notificationTitle);
    		contentText = userName;
    		tickerTextString = context.getString(R.string.notification_notificationsTicker, userName);
    	}
    	else
    	{
    		contentTitle = context.getText(R.string.notification_notificationsTitle);
    		contentText = RegisterService.getService().getString(R.string.notification_notificationsMsg, size);
    		tickerTextString = context.getString(R.string.notification_notificationsTicker, userName);
    	}
    	
		Intent intent = new Intent(context, PresenceNotificationsActivity.class);
    	intent.setAction(ACKNOWLEDGES_NOTIFICATION); 
    	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  	
    	
    	PendingIntent notificationPendingIntent = 
    	    PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
    		
    	Notification.Builder builder = new Notification.Builder(context)
    														.setSmallIcon(R.drawable.notification_icon)
    														.setContentTitle(contentTitle)
    														.setContentText(contentText)
    														.setContentIntent(notificationPendingIntent)
															.setWhen(System.currentTimeMillis())
															.setTicker(tickerTextString)														
															.setAutoCancel(true);
		
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O)
		{
			String NOTIFICATION_CHANNEL_ID = "NotificationChannelId";
			builder.setChannelId(NOTIFICATION_CHANNEL_ID);
			NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_ID, NotificationManager.IMPORTANCE_HIGH);
			mNotificationManager.createNotificationChannel(channel);
		}
	
    	// Same tag and id each time, so only one acknowledgement notification exists.
    	mNotificationManager.notify(ACKNOWLEDGES_NOTIFICATION, ACKNOWLEDGES_NOTIFICATION_ID, builder.build());
	}

	/**
	 * The last request's display name, or the localized "unknown" text when it is empty or the
	 * list is empty.
	 */
	private String getNotificationsDisplayName()
	{
		int size = mAcknowledges.size();

		if (size > 0 && !TextUtils.isEmpty(mAcknowledges.get(size - 1).getDisplayName()))
		{
			return mAcknowledges.get(size - 1).getDisplayName();
		}

		return RegisterService.getService().getString(R.string.unknown);
	}
    
    /**
     * Nothing is posted for the session on screen, while paused, or without the service. After
     * posting, the queue of message notifications is cleared.
     */
    private void notifyNewIMMessage(long imSessionDBID, String sessionID, String fromDisplayName, String imMessage, String messageTime, boolean playNotificationSound)
    {
        RegisterService rs = RegisterService.getService();
        LogManager.getInstance().info(
            "11",
            "PresenceUIEngine.notifyNewIMMessage(): mCurrDisplayedIMSessionDBID:" + this.mCurrDisplayedIMSessionDBID
                    + " - imSessionDBID:" + imSessionDBID + " - timestamp:" + messageTime + "\n");
        if (mCurrDisplayedIMSessionDBID == imSessionDBID)
        {
            LogManager.getInstance().info("11",
                    "PresenceUIEngine.notifyNewIMMessage(): Session is already displaying. imSessionDBID=" + imSessionDBID + "\n");
           return;
        }

        if (pausePeUIEngine || rs == null)
        {
        	String s1 = pausePeUIEngine ? "true" : "false";
            String s2 = rs != null ? rs.toString() : "null";
            LogManager.getInstance().info(
                "11",
                "PresenceUIEngine.notifyNewIMMessage(): Ignored. Presence UI cannot be used. pausePeUIEngine=" + s1
                        + "service=" + s2 + "\n");
            return;
        }
        
        // show notification
        LogManager.getInstance().info(
            "11",
            "PresenceUIEngine.notifyNewIMMessage(): In background, adding new message notification. imSessionDBID="
                    + imSessionDBID + "\n");
        // Plays sound only when the caller asked for it; replays from
        // updateWithNextIMIncomingNotification pass false.
        addIncomingMessageNotification(rs, imSessionDBID, fromDisplayName, imMessage, messageTime, playNotificationSound);

        // clear all messages.
        removeAllMessageNotifications();
    }

    /**
     * Any non-zero setting value enables message notifications.
     */
    public static boolean isMessageNotificationsEnabled()
    {
        return 0 != configMgr.getIntValue(configMgr.RAConfigGroupPeEngine, configParams.RA_I_IM_NOTIFICATION_ENABLED);
    }
    
    /** Create IM notification, show on notification bar. */
    private void addIncomingMessageNotification(Context context, long imSessionDBID, String participant, String message, String messageTime, boolean playSound)
	{
		// Also skips the session on screen and a paused engine, mirroring notifyNewIMMessage.
		if (!configMgr.isSupportPresenceIM())
		{
			LogManager.getInstance().info("11", "PresenceUIEngine.addIncomingMessageNotification(): Not support IM yet, don't display the notification.\n");
			return;
		}

		if (mCurrDisplayedIMSessionDBID == imSessionDBID)
		{
			return;
		}
		
		if(pausePeUIEngine)
		{
			return;
		}
		
		String displayMessage;
		
		// A null text is replaced by the localized generic message label.
		if (message == null)
		{
			displayMessage = context.getString(R.string.im_message);
		}
		else
		{
			displayMessage = message;
		}

		// Recorded before the enabled check, so the tag is kept even when notifications are
		// disabled and no notification is posted.
		mNewIMNotifications.put(imSessionDBID, IM_MESSAGE_NOTIFICATION + imSessionDBID);

		if (!isMessageNotificationsEnabled())
		{
			LogManager.getInstance().info("11", "PresenceUIEngine.addIncomingMessageNotification(): Ignored. Message notifications are disabled.\n");
			return;
		}

		// Tapping opens ScreenNavigationActivity, which is told to show the chat screen for this
		// session.
		Intent notificationIntent = new Intent(context, ScreenNavigationActivity.class);
		Bundle data = new Bundle();
		data.putInt("Navigate To Screen", ScreenNavigationActivity.NAVIGATE_TO_CHAT_SCREEN);
		data.putLong("session_db_id", imSessionDBID);
		notificationIntent.putExtra("data", data);
		// The two flags are distinct bits, so adding them equals OR-ing them.
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP + Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The session DB id is the request code, so each session gets its own PendingIntent
        // instead of overwriting another session's extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, (int)imSessionDBID, notificationIntent, PendingIntent.FLAG_IMMUTABLE);

        Notification.InboxStyle inbox = new Notification.InboxStyle();
        IMDatabase imDatabase = IMDatabase.getInstance();

        // Each unread message becomes one line of the inbox style.
        List<IMMessage> messageList = imDatabase.getAllUnreadMessagesBySessionDBID(imSessionDBID);
        int numberOfUnreadMessages = 0;
        if (messageList != null)
        {
            numberOfUnreadMessages = messageList.size();
        }
        
        if (numberOfUnreadMessages > 0)
        {
            for (IMMessage imMessage : messageList)
            {
                inbox.addLine(imMessage.getContent());
            }
        }
        
        List<Participant> participants = imDatabase.getAllStatusParticipantsBySessionDBID(imSessionDBID);
        imDatabase.closeDatabase();
        // A leading space left by formatParticipantNames is trimmed when the title is set; without
        // stored participants the sender name is the title.
        String convpart = formatParticipantNames(participants);
        
        if(TextUtils.isEmpty(convpart))
        {
            convpart = participant;
        }

        String unreadMessagesString = "";
        // The count shows as is up to 99; 150 unread messages show "99+".
        if (numberOfUnreadMessages <= 99)
        {
            unreadMessagesString += numberOfUnreadMessages;
        }
        else
        {
            unreadMessagesString = "99+";
        }
        
        // The plural form follows the real count even when the text says "99+".
        String summaryText = String.format(context.getResources().getQuantityString(R.plurals.im_message_notification_summary, numberOfUnreadMessages), unreadMessagesString);
        inbox.setSummaryText(summaryText);
        
        // With more than one unread message the summary replaces the message text.
        if (numberOfUnreadMessages > 1)
        {
            displayMessage = summaryText;
        }
        
		Notification.Builder notBuilder = 
														new Notification.Builder(context)
														.setSmallIcon(R.drawable.tabs_messages)
														.setStyle(inbox)														
														.setContentTitle(convpart.trim())
														.setContentText(displayMessage)
														.setAutoCancel(true)
														.setPriority(Notification.PRIORITY_HIGH)
														.setDefaults(Notification.DEFAULT_VIBRATE)
														.setContentIntent(pendingIntent);
		
		// The stored time is UTC; it is converted to local time and then to milliseconds for the
		// notification.
		if (!TextUtils.isEmpty(messageTime))
		{
		    notBuilder.setWhen(DateTimeFormatUtil.stringToMilliseconds(DateTimeFormatUtil.stringUTCToLocalTime(messageTime)));
		}
        
        //message_tag
        mCurrNewIMNotificationTag = (mCurrNewIMNotificationTag == Integer.MAX_VALUE ? 0 : (mCurrNewIMNotificationTag + 1));
        
        // Same channel id and settings as the other notifications of this class.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O)
		{
			String NOTIFICATION_CHANNEL_ID = "NotificationChannelId";
			notBuilder.setChannelId(NOTIFICATION_CHANNEL_ID);
			NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_ID, NotificationManager.IMPORTANCE_HIGH);
			mNotificationManager.createNotificationChannel(channel);
		}
        // Tag per session with a shared id, so a new message replaces that session's earlier
        // notification.
        mNotificationManager.notify(IM_MESSAGE_NOTIFICATION + imSessionDBID, IM_MESSAGE_NOTIFICATION_ID, notBuilder.build());
        if (playSound)
        {
           playMessageRingtoneAndVibration();
        }
	}
    
    
    
    /**
     * Keeps one entry per session: an older entry for the same session is removed and the new one
     * goes last, so [A, B] plus A' gives [B, A'].
     */
    public void addNewMessageNotification(NotificationMessage newMessage)
    {
        int count = mMessageNotifications.size();

        if (count == 0)
        {
            mMessageNotifications.add(newMessage);
            return;
        }

        // mMessageNotifications only store one pair of sessionDBID & message
        // string.
        for (int i = 0; i < count; i++)
        {
            // Session DB ids are compared by value.
            if (mMessageNotifications.get(i).mSessionDBID == newMessage.mSessionDBID)
            {
                mMessageNotifications.remove(i);
                break;
            }
        }

        mMessageNotifications.add(newMessage);
    }
    
    /**
     * Empties the queue; notifyNewIMMessage calls this after each posted notification.
     */
    public void removeAllMessageNotifications()
    {
        mMessageNotifications.clear();
    }

    /** Remove the last message notification and return the one in front of it.
     * 
     * @return NotificationMessage null if not foud
     */
    public NotificationMessage getInfrontMessageNotification()
    {
        // For example [A, B, C] drops C and returns B; [A] drops A and returns null; an empty
        // queue returns null.
        int count = mMessageNotifications.size();
        if (count == 0)
            return null;
        
        // Remove the last messageNotification then display the next message.
        mMessageNotifications.remove(count-1);
        // With one entry the queue is now empty.
        if (count == 1)
        {
            return null;
        }
        else
        {
            // count - 2 is now the last index.
            return mMessageNotifications.get(count - 2);
        }
    }

	/**
	 * Cancels the notification of every recorded tag and forgets all tags.
	 */
	public void cancelIMMessageNotification()
	{
		Iterator<String> itor;
		
		itor = mNewIMNotifications.values().iterator();

		while(itor.hasNext())
		{
			mNotificationManager.cancel(itor.next(), IM_MESSAGE_NOTIFICATION_ID);
		}
		
		mNewIMNotifications.clear();
	}
	
	/**
	 * Cancels only this session's notification and forgets its tag.
	 */
	public void cancelIMMessageNotification(long sessionDBID)
	{
		if(mNewIMNotifications.containsKey(sessionDBID))
		{
			String key = mNewIMNotifications.get(sessionDBID);
			if(key!=null)
			{
				mNotificationManager.cancel(key, IM_MESSAGE_NOTIFICATION_ID);
			}
			mNewIMNotifications.remove(sessionDBID);
		}
	}

	/**
	 * Set to -1 when no chat is shown; notifications and invite handling compare against it.
	 */
	public void setCurrDisplayedIMSessionDBID(long imSessionDBID)
	{
        mCurrDisplayedIMSessionDBID = imSessionDBID;
	}
	
	public long getCurrDisplayedIMSessionDBID()
	{
		return mCurrDisplayedIMSessionDBID;
	}
	
	public void setCurrDisplayedBuddyID(long buddyID)
	{
		mCurrDisplayedBuddyID = buddyID;
	}

	/**
	 * Vibrate mode only vibrates; normal mode plays the ringtone when one is set, not already
	 * playing and no call is active, then vibrates; any other mode returns without sound or
	 * vibration.
	 */
	public void playMessageRingtoneAndVibration()
	{
            Context context = RegisterService.getService();
            // The pattern {0, 250, 250, 250} starts at once, vibrates 250 ms, pauses 250 ms and
            // vibrates 250 ms; repeat -1 plays it once.
            switch (((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).getRingerMode())
            {
            case AudioManager.RINGER_MODE_VIBRATE:
                break;
            // No sound during a call, so the ringtone never plays over an active call.
            case AudioManager.RINGER_MODE_NORMAL:
                if (mIMNotificationRingtone != null && !mIMNotificationRingtone.isPlaying() && RegisterService.getService().getUIEngine().getUIState().getNumCalls()==0)
                {
                	mIMNotificationRingtone.play();
                }
               break;
            default:
                return;
            }

            // Start the vibration engine
                ((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(new long[]
                        {
                                0, 250, 250, 250
                        }, -1);
	}
    
    
    /**
     * Only data type 1 is handled; other types are ignored.
     */
    public void processUIMContactData(int dataType, Bundle data)
    {
        if (dataType == 1)
        {
            ArrayList<UIMContactData> contacts = data.getParcelableArrayList("pUIMContactData");
            
            if (contacts != null)
            {
                convertUIMtoCHMstatus(contacts);
            }
        }
    }
    
    /**
     * Rewrites each contact's IM state in place and forwards the list to PresenceUIMEngine. States
     * 0, 1, 3 and 4 map to 1, 2, 6 and 3; state 5 maps to 3 or 4 depending on activity 3 or -2;
     * other values are kept.
     */
    public void convertUIMtoCHMstatus(ArrayList<UIMContactData> contacts)
    {
        ArrayList<UIMContactData> validContacts = new ArrayList<UIMContactData>();
        for (UIMContactData contact : contacts)
        {            
            int uimCurrentState = contact.getImState();
            LogManager.getInstance().debug("11", new StringBuilder("State New:").append(uimCurrentState).toString());
            // A contact with state -1 aborts the whole batch: nothing is forwarded, not even
            // contacts already converted.
            if (uimCurrentState == -1)
            {
                return;
            }

            int peChmAvailability = contact.getImActivity();
            
            switch (uimCurrentState)
            {
                case 0:
                    contact.setImState(1);
                    break;
                case 1:
                    contact.setImState(2);
                    break;
                case 3:
                    contact.setImState(6);
                    break;
                case 4:
                    contact.setImState(3);
                    break;
                // With any other activity the state stays 5.
                case 5:
                    if (peChmAvailability == 3)
                    {
                        contact.setImState(3);                    
                    }
                    else if(peChmAvailability == -2)
                    {
                        contact.setImState(4);                        
                    }                        
                    break;
            }
            // Contacts whose state is not listed are forwarded unchanged.
            validContacts.add(contact);
        }
        // Runs only when every contact in the batch was converted.
        PresenceUIMEngine.getInstance().updateUIMContactListAndNotifyUI(validContacts);
    }
    
    
    /**
     * Entry point for presence engine events; each event's payload is read from the bundle key
     * "peData" and handed to the matching process method. Unlisted ids are ignored.
     */
    public void processPeEvent(int peEventId, Bundle data)
    {
    	LogManager.getInstance().debug("11","processPeEvent:" + peEventId);
		// Every event except 23 and 20 clears the UC-disabled flag, so a UC-disabled error holds
		// only until the next such event; an error event then sets it again in processError.
		if(peEventId!=23 && peEventId!=20)
    	{
    		mUCDisabled = false;
    	}
    
        switch (peEventId)
        {
        case 0:
        	processPresenceStatus();
            break;
        case 1:
            processPresenceBodyListUpdate();
            break;
        case 2:
            processOwnerPresentityInfo((PeApiPresenceData) data.getParcelable("peData"));
            break;
        case 3:
            processPresentityInfo((PeApiPresenceData) data.getParcelable("peData"));
            break;
        case 4:
        	ArrayList<PeApiPresenceData> arr = data.getParcelableArrayList("peData");
        	if(arr!=null)
        	{
        		// Parcelable lists are copied into copy-on-write lists before processing.
        		processPresentityInfoList(new CopyOnWriteArrayList<PeApiPresenceData>(arr));
        	}
        	break;
        case 5:
            // Buddy events map to processBuddyOperation operations: 5 adds, 6 deletes by handle, 7
            // modifies.
            processBuddyOperation((PeApiBuddy) data.getParcelable("peData"), 0, true);
            break;
        case 6: {
            int buddyHandle = data.getInt("peData");
            PeApiBuddy buddy = new PeApiBuddy();

            buddy.setBuddyHandle(buddyHandle);

            processBuddyOperation(buddy, 1, true);
            break;
        }
        case 7:
            processBuddyOperation((PeApiBuddy) data.getParcelable("peData"), 2, true);
            break;
        case 8:
            processBodyReset();
            break;
        case 9:
        	ArrayList<PeApiBuddy> wb = data.getParcelableArrayList("peData");
        	if(wb!=null)
        	{
        		processBodyListOperation(new CopyOnWriteArrayList<PeApiBuddy>(wb));
        	}
            break;
        case 10:
            processGroupOperation((PeApiGroup) data.getParcelable("peData"), 0);
            break;
        // Group deletion carries only the group id, so findGroup can match it only by id.
        case 11: {
            short groupID = (short)data.getInt("peData");
            PeApiGroup group = new PeApiGroup();

            group.setUid(groupID);

            processGroupOperation(group, 1);
            break;
        }
        case 12:
            processGroupOperation((PeApiGroup) data.getParcelable("peData"), 2);
            break;
        case 13:
            processGroupReset();
            break;
        case 14:
            processPresenceBodyListUpdated();
            break;
        case 16:
            PeError error = (PeError) data.getParcelable("peData");

            processError(error);
            break;
        case 17:
            processPresenceAppointment();
            break;
        case 18:
        	// A new login shows the next UC-disabled error again.
        	mShowDisabledPresenceServerNotify = true;
            processPresenceLogin(data.getInt("peData"));
            break;
        case 19:
            processPresenceLoginStart();
            break;
        case 20:
            
            // Logoff is delayed by LOGOFF_WAITING_TIME through the handler, which skips it while
            // paused.
            if (mHandler != null)
                mHandler.sendMessage(PeUIEngineHandler.LOG_OFF_EVENT);
            break;
        case 21: {
            ArrayList<PeApiAckData> uac = data.getParcelableArrayList("peData");

            if (uac != null)
            {
                processWatcherInfo(new CopyOnWriteArrayList<PeApiAckData>(uac));
            }
            
            break;
        }
        case 22:
        	ArrayList<PeApiBuddy> buddies = data.getParcelableArrayList("peData");
        	if(buddies!=null)
        	{
        		processSearch(new CopyOnWriteArrayList<PeApiBuddy>(buddies));
        	}
            break;
        case 23:
           processPresenceEnable(data.getInt("peData"));
            break;
		case 24:
			PeApiDiscoveryInfo service = data.getParcelable("peData");
			// Service discovery result; see processPeService.
			processPeService(service);
			break;
            case 25: {
                PeApiIMSessionStatus imSessionStatus = data.getParcelable("peData");
                processPresenceIMConferenceStatus(imSessionStatus);
                break;
            }
            case 26: {
                String conferenceID = data.getString("peData");

                processPresenceIMConferenceID(conferenceID);
                break;
            }
		case 27: {
			PeApiGroup group = data.getParcelable("peData");
			processGroupAddId(group);
			break;
		}	
			
        }
    }

   
	/**
	 * Stores a changed self display name in preferences, updates the self presence and its user
	 * id, notifies observers and asks the UI engine for message 901 after 100 ms.
	 */
	private void processOwnerPresentityInfo(PeApiPresenceData presenceData)
   {
		if(RegisterService.getService() == null)
      	  return ;
       String display_name = presenceData.getTuple().getDisplayName();	
		
		// Empty names from the server are not stored, so an earlier stored name remains.
		if(display_name !=null && display_name.length() > 0) {

			if(mSelfPresence.getDisplayName() == null || (display_name.compareTo(mSelfPresence.getDisplayName()) != 0)) {
				//store in shared preferences
	            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(RegisterService.getService());
            	 SharedPreferences.Editor editor = sharedPrefs.edit();
            	 editor.putString(PresenceUIEngine.SELF_PRESENCE_DISPLAY_NAME, display_name);
            	 editor.commit();
		 }
		}
	
      // Updated after the preference write, so comparing with the old display name above still
      // sees the previous value.
      mSelfPresence.updateWithPresence(presenceData);
      String local_user_presence_id = configMgr.getStringValue(configMgr.RAConfigGroupPeEngine, configParams.RA_S_PE_USRER_NAME);
      mSelfPresence.setUserID(local_user_presence_id);
      notifyDataChanged(PeUIEngineListener.SELF_BUDDY_CHANGED, mSelfPresence);
      

      RADialerUIEngine uiEngine = getUiEngine();

      if (uiEngine != null)
      {
          uiEngine.sendEmptyMessageDelayed(901, 100);
      }
	}		
	
	/**
	 * Updates the buddy with this handle, copies its new name into stored chat participants, then
	 * refilters, resorts and notifies; an unknown handle is only logged.
	 */
	private void processPresentityInfo(PeApiPresenceData presenceData)
	{
		PeUIBuddy buddy;
		buddy = findBuddyByUiId(presenceData.getBuddyHandle());
		
		if (buddy != null)
		{
		    buddy.updateWithPresence(presenceData);

			// Keeps participant names in stored chats in step with the buddy's display name.
			updateParticipantNameByUri(buddy.getUri(), buddy.getDisplayName(), buddy.getContactId());

			// Both use the current user settings, so the change appears in filtered and sorted
			// groups.
			filterBuddies(mFilter, mBuddyNameFilter);
			sortBuddies(mSortOrder);
			
			notifyDataChanged(PeUIEngineListener.BUDDY_CHANGED, buddy);
			
			notifyDataChanged(PeUIEngineListener.GROUPS_CHANGED, null);
		}
		else
		{
			AxUtils.axLog(4, 11, "processPresentityInfo: Can't find buddy with uiid=" + presenceData.getBuddyHandle() + "\n");
		}
	}
	
	/**
	 * Batch form of processPresentityInfo: unknown handles are skipped, and filtering and
	 * notification happen once for the whole list.
	 */
	private void processPresentityInfoList(List<PeApiPresenceData> presenceDataList)
	{
		PeUIBuddy buddy = null;
		for (PeApiPresenceData itor : presenceDataList)
		{
			buddy = findBuddyByUiId(itor.getBuddyHandle());
			
			if (buddy != null)
			{
                buddy.updateWithPresence(itor);

				updateParticipantNameByUri(buddy.getUri(), buddy.getDisplayName(), buddy.getContactId());
			}
		}
		
		// filterBuddies also sorts each group, so no separate sort is needed here.
		filterBuddies(mFilter, mBuddyNameFilter);
		
		notifyDataChanged(PeUIEngineListener.GROUPS_CHANGED, null);
	}


	/**
	 * Opens and closes the database around a single update.
	 */
	private void updateParticipantNameByUri(String uri, String displayName, long id)
	{
		IMDatabase imDatabase = IMDatabase.getInstance();
		if (imDatabase != null)
		{
		    imDatabase.updateParticipantNameByUri(uri, displayName, id);
			imDatabase.closeDatabase();
		}
	}

	
	/**
	 * Applies one buddy change: 0 adds, 1 deletes, 2 and 3 modify. With isNotify true every change
	 * refilters, resorts and notifies observers.
	 */
	private void processBuddyOperation(PeApiBuddy buddy, int operantion, boolean isNotify)
	{
		PeUIBuddy uibuddy;
		PeUIGroup group;
	    List<Short> groups;
	    ArrayList<Short> setGroups = new ArrayList<Short>();
	    int i;
		switch (operantion)
		{
		// Add: the buddy joins each known group; a non-zero group id that matches no group sends
		// it to a fallback group, and the server's group list for the buddy is then rewritten. For
		// example on a non-Cosmo server groups [4, 99] with 99 unknown put it in group 4 and in
		// "Contacts" or "Other Contacts".
		case 0:
			uibuddy = PeUIBuddy.initWithPeApiBuddy(buddy);
			
			groups = uibuddy.getGroups();
			boolean needModGroup = false;
			for (Short groupId : groups)
			{
			    group = groupIndex(groupId);
			    if (group != null)
			    {
			    	group.addUIBuddy(uibuddy);
			    	setGroups.add(groupId);
			    }
			    else
			    {
			    	// Group id 0 is never redirected to the fallback group.
			    	if(groupId!=0)
			    	{
			    		// Cosmo servers fall back to the favourites group, other servers to the
			    		// contacts group.
			    		if(configMgr.isServerCosmo())
			    			group = findGroupByNames("Favorite", "Favorites");
			    		else
			    			group = findGroupByNames("Contacts", "Other Contacts");
			    		
			    		if (group !=null)
			    		{
			    			group.addUIBuddy(uibuddy);
			    			setGroups.add((short)group.getGroupID());
			    		}
			    		needModGroup = true; 
			    	}
			    }
			}
			
			// Only rewritten when a fallback was needed and at least one group was found.
			if (needModGroup && setGroups.size()>0)
			{
			    setGroups(uibuddy.getUiID(), setGroups);
			}
			
			// Appended with no duplicate check, so an add for a buddy already present leaves two
			// entries; findBuddyByUiId then returns the later one.
			mBuddys.add(uibuddy);
    	    if (isNotify)
    	    {   
    	        filterBuddies(mFilter, mBuddyNameFilter);
                sortBuddies(mSortOrder);
                notifyDataChanged(PeUIEngineListener.BUDDY_ADDED, uibuddy);
                
                notifyDataChanged(PeUIEngineListener.GROUPS_CHANGED, null);
    	    }
			break;
		// Delete: detached from its groups and removed from the list; stored chat participants
		// fall back to the URI as their name. An unknown handle still notifies, with null as data.
		case 1:
			uibuddy = findBuddyByUiId(buddy.getBuddyHandle());
			
			if (uibuddy != null)
			{
			    groups = uibuddy.getGroups();
			    int size = groups.size();
				
				for (i = 0; i < size; i++)
				{
					group = groupIndex(groups.get(i));
					
					if (group != null)
					{
						group.removeBuddy(uibuddy.getUiID());
					}
				}
				
				mBuddys.remove(uibuddy);
				// The URI replaces the display name in stored participants.
				updateParticipantNameByUri(uibuddy.getUri(), uibuddy.getUri(), uibuddy.getContactId());
			}

    	    if (isNotify)
    	    {   
    	        filterBuddies(mFilter, mBuddyNameFilter);
                sortBuddies(mSortOrder);
                notifyDataChanged(PeUIEngineListener.BUDDY_DELETED, uibuddy);
                
                notifyDataChanged(PeUIEngineListener.GROUPS_CHANGED, null);
    	    }
			break;
		case 2: // a modified buddy (PEMSG_TYPE_BODY_MODIFY) is updated as case 3 does
		case 3:
			// Modify: removed from its old groups, updated, then added to its new groups, skipping
			// any group that already holds it.
			uibuddy = findBuddyByUiId(buddy.getBuddyHandle());
			
			if (uibuddy != null)
			{
			    groups = uibuddy.getGroups();
			    int size = groups.size();
				
				for (i = 0; i < size; i++)
				{
					group = groupIndex(groups.get(i));
					
					if (group != null)
					{
						group.removeBuddy(uibuddy.getUiID());
					}
				}
				
				// Groups are read again after the update because they may have changed.
				uibuddy.updateFromApiBuddy(buddy);
				
				groups = uibuddy.getGroups();
				size = groups.size();
				
				for (i = 0; i < size; i++)
				{
					group = groupIndex(groups.get(i));
					
					if (group != null)
					{
						if (group.findBuddy(uibuddy.getUiID()) == null)
						{
							group.addUIBuddy(uibuddy);
						}
					}
				}
			}
    	    if (isNotify)
    	    {   
    	        filterBuddies(mFilter, mBuddyNameFilter);
                sortBuddies(mSortOrder);
                notifyDataChanged(PeUIEngineListener.BUDDY_CHANGED, uibuddy);

                notifyDataChanged(PeUIEngineListener.GROUPS_CHANGED, null);
    	    }
            else 
            {
                // Without a full notification, only the buddy on the detail screen is reported.
                if (mCurrDisplayedBuddyID != -1 && mCurrDisplayedBuddyID == uibuddy.getUiID())
                {
                    notifyDataChanged(PeUIEngineListener.BUDDY_CHANGED, uibuddy);
                }
            }
			break;
		default:
			break;
		}
	}

	/**
	 * Same effect as processGroupReset.
	 */
	private void processBodyReset()
	{
		resetUIObjects();
        notifyDataChanged(PeUIEngineListener.GROUPS_CHANGED, null);
	}
	
	
	/**
	 * Each buddy is processed with notification on, then filtering, sorting and GROUPS_CHANGED run
	 * once more for the whole list.
	 */
	private void processBodyListOperation(List<PeApiBuddy> buddies)
	{
		for (PeApiBuddy itor : buddies)
		{
			processBuddyOperation(itor, itor.getOperation(), true);
		}

		filterBuddies(mFilter, mBuddyNameFilter);
        sortBuddies(mSortOrder);
		notifyDataChanged(PeUIEngineListener.GROUPS_CHANGED, null);
	}
	
	/**
	 * Updates the first group with the same uid, or with id -1 and the same name, in place; null
	 * when none matches. This private overload takes an API group, unlike the public one that
	 * sends a change to the server.
	 */
	private PeUIGroup modifyGroup(PeApiGroup apiGroup)
	{
		PeUIGroup val = null;
		int cnt = mGroups.size();

		PeUIGroup group;

		for (int i = 0; i < cnt; i ++)
		{
			group = mGroups.get(i);

			if (group.getGroupID() == apiGroup.getUid())
			{
				group.copyFromPeApiGroup(apiGroup);
				// Writes the same object back to its slot.
				mGroups.set(i, group);
				
				return group;
			}
			
			// A group still waiting for its id gets the server's id through the copy.
			if (group.getGroupID() == -1 &&  group.getDisplayName() != null && group.getDisplayName().equals(apiGroup.getDisplayName()))
			{
				group.copyFromPeApiGroup(apiGroup);
				mGroups.set(i, group);
				return group;
					
			}

		}
		
		return val;
	}
	
	/**
	 * Applies one group change under the mGroups lock: 0 adds, 1 deletes, 2 modifies.
	 */
	private void processGroupOperation(PeApiGroup apiGroup, int operation)
	{
		PeUIGroup grp;
		PeUIGroup uiGroup;
		synchronized (mGroups)	// Prevents mGroups adding/removing and mGroups.get() being out-of-sync
		{
			grp = findGroup(apiGroup);
			switch (operation)
			{
				case 0:
				{
					String kMonitorListName = RegisterService.getService() !=null ? RegisterService.getService().getString(R.string.monitor_list) : "";
					// Cosmo servers: the monitor list is never added.
					if (configMgr.isServerCosmo() && apiGroup.getDisplayName().equalsIgnoreCase(kMonitorListName))
					{
						return;
					}
			   		// Cosmo servers: "Favorite" is renamed to "Favorites" so the favourites
			   		// lookups find one name.
			   		if (configMgr.isServerCosmo() && apiGroup.getDisplayName().equalsIgnoreCase("Favorite"))
			   		{
			   			apiGroup.setDisplayName("Favorites");
			   		}
			   		// A group already known by id, or by name when still without id, is updated
			   		// instead of duplicated; GROUP_ADDED is still sent in that case.
			   		if (grp != null)
					{
						uiGroup = modifyGroup(apiGroup);
						
						if (uiGroup == null)
						{
							return;
						}
					}
					else
					{
						uiGroup = PeUIGroup.initWithPeApiGroup(apiGroup);
						mGroups.add(uiGroup);
					}
	
					// Sorted by name with group 0 last.
					sortListGroupsByDisplayName();
					notifyDataChanged(PeUIEngineListener.GROUP_ADDED, uiGroup);

					notifyDataChanged(PeUIEngineListener.GROUPS_CHANGED, null);
			
					break;
				}
				// Delete: also dropped from the collapsed list so a new group with the same id or
				// name starts expanded.
				case 1:
				{
					if (grp != null)
					{

						mGroups.remove(grp);
						
						// Uses the same id-or-name rule, so a collapsed entry stored as another
						// object is found as well.
						removeFromCollapsedGroups(grp);
						
						notifyDataChanged(PeUIEngineListener.GROUP_DELETED, grp);

						notifyDataChanged(PeUIEngineListener.GROUPS_CHANGED, null);
					}
	
					break;
				}
				case 2:
				{
			  		// Same rename rule as for added groups.
			  		if (configMgr.isServerCosmo() && apiGroup.getDisplayName().equalsIgnoreCase("Favorite"))
			   		{
			   			apiGroup.setDisplayName("Favorites");
			   		}
					uiGroup = modifyGroup(apiGroup);
	
					if (uiGroup != null)
					{
						sortListGroupsByDisplayName();
						notifyDataChanged(PeUIEngineListener.GROUP_CHANGED, uiGroup);
						notifyDataChanged(PeUIEngineListener.GROUPS_CHANGED, null);
					}
	
					break;
				}
			}
		}
	}

	/**
	 * Clears all presence and chat bookkeeping; resetUIObjects already notifies, so GROUPS_CHANGED
	 * is sent twice.
	 */
	private void processGroupReset()
	{
		resetUIObjects();
		notifyDataChanged(PeUIEngineListener.GROUPS_CHANGED, null);
	}

	/**
	 * Called on login success and on error 8.
	 */
	private void resetReLoginWhenErrorCredentialCount()
	{
		mReLoginWhenErrorCredentialCount = 0;
	}
	
	/**
	 * Error 2: one automatic re-login, then a password request. Error 8: the saved-password flow.
	 * Any other error may carry a UC-disabled message, which disables IM and is shown once per
	 * showing cycle.
	 */
	private void processError(PeError error)
	{
        int errorType = error.getError();

        switch (errorType)
        {
        // For example the first error 2 raises the count from 0 to 1 and logs in again; a second
        // error 2 before a successful login asks the user.
        case 2:
        {
        	if (mReLoginWhenErrorCredentialCount < MAX_RELOGIN_WHEN_ERROR_CREDENCIALS)
        	{
        		mReLoginWhenErrorCredentialCount++;
        		logIn();
        	}
        	else
        	{
	        	notifyLoginEvent(PeLoginListener.LOGIN_PASSWORD_REQUEST);
        	}
	        break;
        }
        // The count is reset so a later error 2 again gets one automatic retry.
        case 8:
        	{
        		resetReLoginWhenErrorCredentialCount();
	        	processPasswordRequest();
	        }
        	break;
        	
		// UC-disabled messages are recognised by two substrings of the server text and replaced by
		// localized texts; any other text is logged and replaced by an empty string, which
		// notifyError still treats as data.
		default:
			boolean hideNotification = false;

			if (error.getData() != null)
			{
				final String MSG_DISABLED_EN = "UC feature disabled for User";

				final String MSG_SERVER_UC_FEATURE_DISABLED = "UC disabled";
				
				String firstError = error.getData().toString();
				
				if (firstError.contains(MSG_DISABLED_EN))
				{
					// Hide tab
					mUCDisabled = true;
	        	
					// Hide notification repeatable
					error.setData(RegisterService.getService().getString(R.string.presence_user_is_disabled));
					
					hideNotification = true;
				}
				else if (firstError.contains(MSG_SERVER_UC_FEATURE_DISABLED))
				{
					// Hide tab
					mUCDisabled = true;

					// Hide notification repeatable
					error.setData(RegisterService.getService().getString(R.string.uc_disabled));

					hideNotification = true;
				}
				else
				{
					LogManager.getInstance().error(TAG, "PresenceUIEngine.processError(): error =" + firstError);
					error.setData("");
				}
				
				if (hideNotification)
				{
					mSelfPresence.setNote("");
				}
			}
		
			// Other errors are always passed on; a UC-disabled error only when the show flag is
			// true.
			if (!hideNotification || (hideNotification && mShowDisabledPresenceServerNotify))
			{
				notifyError(error);
			}
			// Reset to true after every such error, so setShowDisabledPresenceServerNotify(false)
			// hides only the next UC-disabled error.
			mShowDisabledPresenceServerNotify = true;
		break;
		}
	}

	/**
	 * With password saving on and a stored password, that password is decrypted and sent as a type
	 * 9 update request through a new RAMPRequestTask stored in RADialer.m_requestTask; otherwise
	 * the user is asked via a login event.
	 */
	protected void processPasswordRequest()
	{
        String sRampUserLogon = configMgr.getStringValue(configMgr.RAConfigGroupCommon, configParams.RA_S_RAMP_USR_ID);
        String sPresenceUsername = configMgr.getStringValue(configMgr.RAConfigGroupPeEngine, configParams.RA_S_PE_USRER_NAME);
        boolean bAutoSavePasswordSelected = configMgr.getIntValue(configMgr.RAConfigGroupPeEngine,
                        configParams.RA_I_PE_USRER_PASSWORD_SAVE) == 1;

        String sCurrentPresencePassword = "";
        // Saving must be enabled and a stored value must exist; an empty stored value also asks
        // the user.
        if (bAutoSavePasswordSelected)
        {
            String encryptedPassword = configMgr.getStringValue(configMgr.RAConfigGroupPeEngine,
                            configParams.RA_S_PE_USRER_PASSWORD);
            if (!TextUtils.isEmpty(encryptedPassword))
            {
                sCurrentPresencePassword = AxUtils.decryptData(encryptedPassword);

                PresencePasswordUpdateRequest req = new PresencePasswordUpdateRequest();
                req.setUserId(sRampUserLogon);
                req.setPresenceId(sPresenceUsername);
                req.setPassword(sCurrentPresencePassword);
                req.setRememberPassword(bAutoSavePasswordSelected);

                // The task has no activity attached.
                RADialer.m_requestTask = new RAMPRequestTask((Activity) null);
                req.setRequestType(9);
                RADialer.m_requestTask.setRequest(req);

                RAMRRequest[] request = new RAMRRequest[]
                { req };

                RADialer.m_requestTask.execute(request);
            }
            else
            {
            	notifyLoginEvent(PeLoginListener.LOGIN_PASSWORD_REQUEST);
            }
        }
        else
        {
        	notifyLoginEvent(PeLoginListener.LOGIN_PASSWORD_REQUEST);
        }
    }
	
	/**
	 * See processError for how this flag is used.
	 */
	public boolean isShowDisabledPresenceServerNotify() {
		return mShowDisabledPresenceServerNotify;
	}
	public void setShowDisabledPresenceServerNotify(
			boolean showDisabledPresenceServerNotify) {
		this.mShowDisabledPresenceServerNotify = showDisabledPresenceServerNotify;
	}

	private void processPresenceStatus()
	{

	}
	
	private void processPresenceBodyListUpdate()
	{
		
	}
	
	private void processPresenceBodyListUpdated()
	{

	}
	
	private void processPresenceAppointment()
	{
		
	}
	
	/**
	 * Operation 0 resets all presence and chat bookkeeping; any other value keeps it and marks
	 * buddies logged on again. Both then set the online bit, clear pending logoff messages and
	 * restart unsent messages.
	 */
	private void processPresenceLogin(int operation)
	{
		resetReLoginWhenErrorCredentialCount();
		// Operation 0 assumes the server sends buddy and group lists again.
		if (operation == 0)
		{
			AxUtils.axLog(4, 11, "presenceEvent: PEMSG_TYPE_PRESENSE_LOGIN Reset\n");
			resetUIObjects();
		}
		else
		{
			AxUtils.axLog(4, 11, "presenceEvent: PEMSG_TYPE_PRESENSE_LOGIN Restore\n");
			for (PeUIBuddy buddy : mBuddys)
				buddy.setLogoff(false);
		}
		// A visible presence error dialog is closed on login.
		PresenceErrorDialog.closeErrorDialog();
		mStateFlags |= enPresenceOnline;
		mLoggedin = true;

        // Cancels a logoff queued after line loss.
        if(mHandler != null)
        	mHandler.clearAllMessages();

        notifyPresenceStateChanged(mStateFlags);
        // Runs before mSelfPresenceID is refreshed; the restart path does not read it.
        handleUnsentMessages();
        
        mSelfPresenceID = configMgr.getStringValue(configMgr.RAConfigGroupPeEngine, configParams.RA_S_PE_USRER_NAME);
	}

	/**
	 * Marks the login as started and clears the UC-disabled flag, then reports the IM enable
	 * state.
	 */
	private void processPresenceLoginStart()
	{
        mStateFlags |= enPresenceLogin;
        notifyPresenceStateChanged(mStateFlags);

		mUCDisabled = false;
		notifyIMEnableChanged(isIMEnabled());
	}
 
	/**
	 * Unlike logOff, this keeps buddies, groups and sessions; it cancels notifications, closes the
	 * active ScreenNavigationActivity, fails pending messages with -5 and replaces the state with
	 * the logoff bit.
	 */
	private void processPresenceLogoff()
	{
		LogManager.getInstance().debug("11", "PresenceUIEngine.processPresenceLogoff()\n");
		cancelAllNotification();
        mLoggedin = false;
		for (PeUIBuddy buddy : mBuddys) {
			buddy.setLogoff(true);
			buddy.setNote("");
		}
		
		// Closes the screen opened from a message notification, if any is active.
		if (ScreenNavigationActivity.getActiveInstance() != null)
			ScreenNavigationActivity.getActiveInstance().finish();
		
		if(mPendingIMMessages != null)
		{
			updateErrorForAllSendingImMessages(-5L);
			mPendingIMMessages.clear();	
		}
		
		// The self presence shows IM state 6 with no note.
		mSelfPresence.setImState(6);
		mSelfPresence.setNote("");
		mStateFlags = enPresenceLogoff;

		
        
		// Observers get only the logoff bit, the same value mStateFlags now holds.
		notifyPresenceStateChanged(enPresenceLogoff);
		
		resetBuddyNameFilter();
	}
	
	/**
	 * Replaces the request list unless the new list is exactly the expected echo of an accept-all;
	 * see acceptBuddyAddAll.
	 */
	private void processWatcherInfo(CopyOnWriteArrayList<PeApiAckData> dataList)
	{	
		int size = mAcknowledgeUris.size();
		
		// No accept-all pending, or a different length: take the new list and refresh the
		// notification and observers.
		if (size == 0 || size != dataList.size())
		{
			mAcknowledgeUris.clear();
			mAcknowledges = dataList;
			
			if (mAcknowledges.size() > 0)
			{
				notifyAcknowledgesNotification();
			}
			else
			{
				cancelAcknowledgesNotification();
			}
			
			notifyDataChanged(PeUIEngineListener.ACKNOWLEDGES_CHANGED, null);
		}
		else
		{
			int i = 0;
			
			// Compares URIs position by position for the whole expected list.
			while (i < size && mAcknowledgeUris.get(i).compareTo(dataList.get(i).getUri()) == 0)
			{
				i++;
			}
			
			// A full match expects the next list to be one shorter again, so the first URI is
			// dropped; nothing is refreshed.
			if (i == size)
			{
				// match
				mAcknowledgeUris.remove(0);
			}
			else
			{
				mAcknowledgeUris.clear();
				mAcknowledges = dataList;
				if (mAcknowledges.size() > 0)
				{
					notifyAcknowledgesNotification();
				}
				else
				{
					cancelAcknowledgesNotification();
				}
				notifyDataChanged(PeUIEngineListener.ACKNOWLEDGES_CHANGED, null);
			}
		}
	}
	
	/**
	 * Passes the results straight to search observers.
	 */
	private void processSearch(List<PeApiBuddy> buddies)
	{
		notifySearchResult(buddies);
	}

	/** Process presence enable received message from presence. */
	private void processPresenceEnable(int operation)
	{
		// Operation 0 always disables the PE tab; any other value enables it. Observers hear of
		// presence enable changes only on a real transition.
		boolean notify = false;
		boolean peTabDisabled = operation == 0;
		
		// If presence changed from enable to disable, then notify UI.
		if (operation == 0 && mPresenceEnabled)
		{
			mPresenceEnabled = false;
			notify = true;
			peTabDisabled = true;
		}
		// If presence changed from disable to enable, then notify UI.
		else if (operation == 1 && !mPresenceEnabled) 
		{
			mPresenceEnabled = true;
			notify = true;
			peTabDisabled = false;
		}
		// On enable, a user who was UC-disabled and is not logged in is logged in again; the flag
		// is cleared either way.
		if(operation == 1)
		{
			if(!isLoggedIn() && mUCDisabled)
			{
				mUCDisabled = false;
				LogManager.getInstance().debug(TAG,
						"PresenceUIEngine.processPresenceEnable() : re-login Presence since Presence config has been enabled");
				logIn();
			}
			else
			{
				mUCDisabled = false;
			}
		}

		if (notify)
		{
			// Notify UI
			notifyPresenceEnableChanged(mPresenceEnabled);
		}
		// Applied after the notifications above, but before the IM state is reported.
		mPeTabDisabled = peTabDisabled;
		notifyIMEnableChanged(isIMEnabled());
	}

	/** Process PeService result from Presence. */
	private void processPeService(PeApiDiscoveryInfo service)
	{
		if(RegisterService.getService() == null)
			return;
		
		PeApi peApi = RegisterService.getService().getPeApi();
		// The new services are merged by PeApi and read back, so the mask below is the combined
		// one.
		peApi.SetServices(service);
		PeApiDiscoveryInfo currentService = peApi.PeApiGetServices();
		// IM counts as available when any of bits 5 to 9 of the mask is set, e.g. 0x20 enables it
		// and 0x1f does not.
		mIMServiceDisabled = (currentService.getMaskServices() & 0x3e0) == 0;
		notifyIMEnableChanged(isIMEnabled());
	}

    /**
     * Handles session status events: state 0 is a new session from the server, every other state
     * updates a stored session found by its server ui id, with fallbacks for states 12 and 6 when
     * no session has that id.
     */
    private void processPresenceIMConferenceStatus(PeApiIMSessionStatus imSessionStatus)
    {
        IMDatabase imDatabase = IMDatabase.getInstance();
        if (imSessionStatus == null || imDatabase == null)
        {
            return;
        }

        int state = imSessionStatus.getState();

        // New session: matched to a stored conference by URI or stored as a new session, then
        // accepted at once when it is on screen, or recorded and notified otherwise.
        if (state == 0)
        {
            PeApiIMSession apiSession = (PeApiIMSession) imSessionStatus.getLpData();
            apiSession.setState(0);

            IMSession imSession;
            long imSessionDBID = 0;
            
            boolean isMatch = false;
            
            
            // A stored conference with the same URI takes the server's ui id, so rejoining reuses
            // its history.
            if (!TextUtils.isEmpty(apiSession.getConfUri()) && !TextUtils.isEmpty(imSessionStatus.getSessionID()))
            {
                imSession = imDatabase.getIMSessionByConferenceURI(apiSession.getConfUri());

                if (imSession != null)
                {
                	//if a conference with conferenceURI exists, set its uiid
	                imSession.setUiID(imSessionStatus.getSessionID());
	                imDatabase.updateIMSession(imSession);
	                imSessionDBID = imSession.getDatabaseID();
	                isMatch = true;
                }           
            }
            
            PeIMMessage mess;
            PeApiBuddy from;
            int count;
            int i;
            String participantName;
            boolean isSender = false;
            
            mess = apiSession.getMessage();

            from = mess.getToFrom();
            
            participantName = from.getDisplayName();
            
            // A session the user started from another place arrives as from the user; their own
            // display name is used.
            if (areTwoPresenceIdsTheSame(mSelfPresenceID, from.getUri()))
            {
            	isSender = true;
            	participantName = mSelfPresence.getDisplayName();
            }
            else
            {
                String fromUri = from.getUri();
                if (TextUtils.isEmpty(participantName))
                {
                    participantName = getName(fromUri);
                }
                else
                {
                    updateParticipantNameByUri(fromUri, participantName, from.getContactId());
                }
            }              
			
              
			// New sessions are stored without the user: the first entry matching the user's id is
			// removed from the participants.
			if(!isMatch)
			{
	            List<PeApiBuddy> buddies = apiSession.getParticipants();
	                       
	            count = buddies.size();
	            
	            for (i = 0; i < count; i ++)
	            {
	            	// Only the first matching entry is removed.
	            	if (areTwoPresenceIdsTheSame(mSelfPresenceID, buddies.get(i).getUri()))
	                {
	                    buddies.remove(i);
	                    break;
	                }
	            }

	            imSessionDBID = imDatabase.addIMSession(apiSession, false);
            }
            
			// Every new or matched session counts as an invite until a message or termination
			// arrives.
			mInviteIMSessions.add(imSessionDBID);
			
            // Set imSessionDBID for activity ImConversation
			
			if((RADialer.getInstance()!=null) && 
				(RADialer.getInstance().getCurrentPage()!=null) &&
				(RADialer.getInstance().getCurrentPage() instanceof ChatScreen))
			{
					// The chat screen shows a one-to-one chat with the sender, so it takes this
					// session and it counts as displayed.
					ChatScreen imConversation = 
					(ChatScreen)RADialer.getInstance().getCurrentPage();
					List<Participant> participants = imConversation.getParticipants();
					if (participants != null && participants.size() == 1
							&& areTwoPresenceIdsTheSame(from.getUri(), participants.get(0).getUri())
							)
					{
						mCurrDisplayedIMSessionDBID = imSessionDBID;
						imConversation.setIMSessionDBID(imSessionDBID);
					}
				
			}

            // If accept this imsession, not show notification
            if (mCurrDisplayedIMSessionDBID != -1 && imSessionDBID == mCurrDisplayedIMSessionDBID)
            {
                // The session on screen is accepted without a notification.
                acceptIMSession(apiSession.getSessionID());

                if (!mPendingIMMessages.containsKey(imSessionDBID))
                {
                // The -1 placeholder fills the first pending slot, so no queued message is marked
                // sent on state 3 without being sent.
                ArrayList<Long> temp = new ArrayList<Long>();
                temp.add((long) -1);

                mPendingIMMessages.put(imSessionDBID, temp);

                }
            }
			else
			{		
				if (!isSender) //is receiver, notify the new message
				{
				 	// Only invites with a conference URI and a message are notified, and the
				 	// message is kept so a repeat in state 6 is not notified twice.
				 	if (!TextUtils.isEmpty(apiSession.getConfUri()) && mess != null && mess.getMessage() != null)
					{
		                notifyNewIMMessage(imSessionDBID, apiSession.getSessionID(), participantName, mess.getMessage(), "", true);
						mFirstMessagesNotified.put(Long.valueOf(imSessionDBID), mess);
					}
				}
				else
				{
					//if sender add accepted to session
					addSelfInviteSessionID(apiSession.getSessionID());
				}
				
                // Recorded as incoming until state 3 or 5.
                mIncomingIMSessions.add(imSessionDBID);
            }
            
            notifyIMDataChanged(PeIMListener.STATE_CHANGED, imSessionDBID);

            imDatabase.closeDatabase();
        }
        else
        {
            // Other states: the session is found by server ui id.
            IMSession imSession = imDatabase.getIMSessionBySessionID(imSessionStatus.getSessionID());
            int newState = imSessionStatus.getState();
            if (imSession == null)
            {
                // Send confirmation for an unknown ui id: the session is found through the message
                // whose DB id precedes "@" in the data, e.g. "42@<time>" gives message 42.
                if (newState == 12)
                {
                    // Same "id@time" format as handled in case 12 below.
                    String sendingIDAndTimeStamp = imSessionStatus.getLpData().toString();
                    String[] parts = sendingIDAndTimeStamp.split("@");

                    int sendingID = -1;
                    try
                    {
                        sendingID = Integer.parseInt(parts[0]);
                    }
                    catch (Exception e)
                    {

                    }

                    // Ids that fail to parse stay -1 and are ignored.
                    if (sendingID > 0)
                    {
                        IMMessage message = imDatabase.getMessageByMessageDBID(sendingID);
                        if (message != null)
                            imSession = imDatabase.getIMSessionByDBID(message.getIMSessionID());
                    }
                }
                else if (newState == 6)
                {
                    // Message for an unknown ui id: the one-to-one session with the sender takes
                    // this ui id, or a new session in state 5 with the sender as its participant
                    // is stored.
                    PeIMMessage lpData = (PeIMMessage) imSessionStatus.getLpData();
                    PeApiBuddy toFrom = lpData.getToFrom();
                    IMSession existedSession = imDatabase.getOneToOneSessionByParticipantUri(toFrom.getUri());
                    
                    String sessionID = imSessionStatus.getSessionID();

                    // Reusing the stored session keeps the chat history together.
                    if (existedSession != null)
                    {
                        existedSession.setUiID(sessionID);
                        imDatabase.updateIMSession(existedSession);
                    }
                    else
                    {
                        // The sender's display name, or its URI when empty.
                        String displayName = getName(toFrom);
                        IMSession newSession = new IMSession();
                        newSession.setSesState(5);
                        newSession.setUiID(sessionID);
                        newSession.setSubject(lpData.getMessage());
                        
                        List<Participant> participants = new ArrayList<Participant>();
                        Participant participant = new Participant();
                        participant.setDatabaseID(-1);
                        participant.setIMSessionID(-1);
                        participant.setDisplayName(displayName);
                        participant.setUri(toFrom.getUri());
                        participants.add(participant);
                        imDatabase.addNewIMSession(newSession, participants);
                    }

                    // Read back so the session has its DB id.
                    imSession = imDatabase.getIMSessionBySessionID(sessionID);
                }

                // Events for sessions that still cannot be found are dropped.
                if (imSession == null)
                {
                    return;
                }
            }

            switch (newState)
            {
            // States 1 and 2: state saved and, when the data carries one, the new ui id.
            case 1:
            case 2:
                imSession.setSesState(imSessionStatus.getState());
                // The data is cast to a String here.
                if (imSessionStatus.getLpData() != null)
                    imSession.setUiID((String) imSessionStatus.getLpData());
                imDatabase.updateIMSession(imSession);
                notifyIMDataChanged(PeIMListener.STATE_CHANGED, imSession.getDatabaseID());                
                break;
            case 3:
                // State 3: no longer incoming, state saved, then queued messages go out.
                int incomingSessionCount = mIncomingIMSessions.size();
                long imSessionDBID = imSession.getDatabaseID();

                for (int i = 0; i < incomingSessionCount; i++)
                {
                    if (mIncomingIMSessions.get(i).longValue() == imSessionDBID)
                    {
                        mIncomingIMSessions.remove(i);

                        break;
                    }
                }

                imSession.setSesState(imSessionStatus.getState());
                
                imDatabase.updateIMSession(imSession);
                
                long tempImSessionDBID = imSession.getDatabaseID();
                
                notifyIMDataChanged(PeIMListener.STATE_CHANGED, tempImSessionDBID);
                
                //if have sending message in same
                if(isSendingUnsentMsg && (imSessionsHaveUnsentMessage.get(unsentSessionPointer)==imSession.getDatabaseID()))
                {
                	// This session is the one being restarted: the unsent messages go out, the
                	// queue moves on and the pending list is dropped.
                	resendAllUnsentMessages(imSessionsHaveUnsentMessage.get(unsentSessionPointer));
                	restartNextIMSession();
                	if (mPendingIMMessages.containsKey(tempImSessionDBID))
                		mPendingIMMessages.remove(tempImSessionDBID);	
                }
                else
                {
                	// Any other session: the pending list is resent, with its first entry only
                	// marked sent.
                	if (mPendingIMMessages.containsKey(tempImSessionDBID))
                		resendMessagesFromPendingList(tempImSessionDBID,mPendingIMMessages.get(tempImSessionDBID));	
                }
                
                break;
            // State 4: the session becomes a conference with the server's URI and joinable flag.
            case 4:
                PeApiIMSession apiSession = (PeApiIMSession) imSessionStatus.getLpData();

                List<Participant> participants = imDatabase.getParticipantsBySessionDBID(imSession.getDatabaseID());
                int participantsSize = participants.size();
                // A one-to-one session without a conference URI is cloned in the database before
                // it is turned into a conference.
                if (participantsSize == 1)
                {
                    if (TextUtils.isEmpty(imSession.getConferenceUri()))
                    {
                        imDatabase.cloneIMSession(imSession);
                    }
                }

                // The data carries the conference URI and joinable flag.
                imSession.setConferenceUri(apiSession.getConfUri());
                imSession.setJoinable(apiSession.isJoinable());

                imDatabase.updateIMSession(imSession);
                notifyIMDataChanged(PeIMListener.STATE_CHANGED, imSession.getDatabaseID());
                break;
            // State 5: per-session bookkeeping is cleared, the state is saved or the session
            // deleted, and a restart run moves on.
            case 5:
                int incomingSessionsCount = mIncomingIMSessions.size();
                long tempImSessionId = imSession.getDatabaseID();
                                
                for (int i = 0; i < incomingSessionsCount; i++)
                {
                    if (mIncomingIMSessions.get(i).longValue() == tempImSessionId)
                    {
                        mIncomingIMSessions.remove(i);

                        break;
                    }
                }
                
                // Removed as a Long so the value, not an index, is removed.
                mInviteIMSessions.remove(Long.valueOf(tempImSessionId));
                
                mFirstMessagesNotified.remove(Long.valueOf(tempImSessionId));
                
                if (mComposingBuddies.containsKey(tempImSessionId))
				{
                	mComposingBuddies.remove(Long.valueOf(tempImSessionId));
				}
				
				if (mRequestingParticipants.containsKey(Long.valueOf(tempImSessionId)))
				{
					mRequestingParticipants.remove(Long.valueOf(tempImSessionId));
				}
                imSession.setSesState(imSessionStatus.getState());
                // A conference ended with error 12 can no longer be joined, and a system message
                // records the end time.
                if ((imSession.isConference()) && (imSessionStatus.getError().getError() == 12))
                {
                    imSession.setJoinable(false);
                    String timeStamp = ((PeIMSessionTerminated) imSessionStatus.getLpData()).getTimeStamp();
                    String convertedTimestamp = timeStamp;
                    // Convert the ISO 8601 time from presence to local time.
                    if (!TextUtils.isEmpty(convertedTimestamp))
                        convertedTimestamp = DateTimeFormatUtil.stringInISOFormatToLocalTime(convertedTimestamp);
                    imDatabase.addSystemMessageBySessionDBID(tempImSessionId, "", -4L,
                            -7L, convertedTimestamp);
                    notifyIMDataChanged(PeIMListener.PARTICIPANTS_CHANGED, tempImSessionId);
                }
                
                // If session should terminated by closed & delete after terminated.
                String sessionUIID = imSession.getUiID();
                
                // Flagged by closeAndDeleteIMSession: the session is deleted instead of saved.
                if (mPendingDeleteTerminatingIMSessions.containsKey(sessionUIID))
                {
                    imDatabase.deleteIMSession(mPendingDeleteTerminatingIMSessions.get(sessionUIID));                                  
                }
                else
                {
                    imDatabase.updateIMSession(imSession);
                }

                // With history disabled every inactive session is deleted.
                if ((int) configMgr.getIntValue(configMgr.RAConfigGroupPeEngine, configParams.RA_I_IM_HISTORY) == 0)
                {
                    imDatabase.deleteAllInactiveIMSessions();
                }

                notifyIMDataChanged(PeIMListener.STATE_CHANGED, tempImSessionId);
                // Any terminated session moves a running restart queue on, not only the one being
                // restarted.
                if (isSendingUnsentMsg)
                	restartNextIMSession();
                break;
            case 6:

                // State 6: an incoming message is stored and, unless it repeats the notified
                // invite message or is the user's own, notified.
                PeIMMessage mess = (PeIMMessage) imSessionStatus.getLpData();
                boolean hasDuplicate = false;

                long imSesDBID = imSession.getDatabaseID();
                
                // if session state is suspended, then change session to talking.
                if(imSession.getSesState() == 13)
                {
                	imSession.setSesState(3);
                	imDatabase.updateIMSession(imSession);
                    notifyIMDataChanged(PeIMListener.STATE_CHANGED, imSesDBID);

                }

                // The first-message entry is used once: it is removed whether or not it matches.
                PeIMMessage otherMessage = mFirstMessagesNotified
                        .remove(Long.valueOf(imSesDBID));

                // A repeat must match both text and sender URI exactly.
                if (otherMessage != null
                        && otherMessage.getMessage().compareTo(mess.getMessage()) == 0
                        && otherMessage.getToFrom().getUri()
                                .compareTo(mess.getToFrom().getUri()) == 0)
                    hasDuplicate = true;

                String timeStamp = "";

                // The server's ISO 8601 time is converted to local time before storing.
                if (!TextUtils.isEmpty(mess.getTimeStamp()))
                {
                    timeStamp = DateTimeFormatUtil.stringInISOFormatToLocalTime(mess.getTimeStamp());
                    mess.setTimestamp(timeStamp);
                }

                // Stored for every message, including the user's own echoed messages.
                imDatabase.addMessageBySessionDBID(imSesDBID, mess);                

                PeApiBuddy tofrom = mess.getToFrom();
                
                String displayName = tofrom.getDisplayName();
                // Names and notifications are handled only for messages from others.
                if (!areTwoPresenceIdsTheSame(mSelfPresenceID, tofrom.getUri()))
                {
                    String tofromUri = tofrom.getUri();
                    if (TextUtils.isEmpty(displayName))
                    {
                        displayName = getName(tofromUri);
                    }
                    else
                    {
                        updateParticipantNameByUri(tofromUri, displayName, tofrom.getContactId());
                    }
                    String uiID = imSession.getUiID();
                    // A message from the other side ends the session's invite status.
                    if (mInviteIMSessions.contains(imSesDBID))
                    {
                    	mInviteIMSessions.remove(imSesDBID);
					}
					
					// The notification plays sound.
					if (!hasDuplicate)
					{
						notifyNewIMMessage(imSesDBID, uiID, displayName, mess.getMessage(), timeStamp, true);
                }
				}
				
				notifyIMDataChanged(PeIMListener.MESSAGES_CHANGED, imSesDBID);
                break;
            case 7:
                // State 7: composing state 0 adds the buddies' URIs, any other state removes them.
                PeApiIMComposing compo = (PeApiIMComposing) imSessionStatus.getLpData();

                int ComposingState = compo.getState();

                long sessDBID = imSession.getDatabaseID();

                ArrayList<String> cb;
                if (!mComposingBuddies.containsKey(sessDBID))
                {
                    cb = new ArrayList<String>();
                }
                else
                {
                    cb = (ArrayList<String>) mComposingBuddies.get(sessDBID);
                }

                ArrayList<PeApiBuddy> participants1 = (ArrayList<PeApiBuddy>) compo.getBuddies();

                int count = participants1.size();
                int size;

                // Adding: a URI already in the list is skipped.
                if (ComposingState == 0)
                {
                    size = cb.size();

                    // Labelled so a match in the inner loop skips to the next buddy.
                    participants:
                    for (int i = count - 1; i >= 0; --i)
                    {
                        PeApiBuddy eachBuddy = participants1.get(i);
                        String dName = eachBuddy.getUri();

                        for (int j = 0; j < size; ++j)
                        {
                            if (dName.compareTo(cb.get(j)) == 0)
                                continue participants;
                        }
                        // The list is stored in the map only in this branch.
                        cb.add(dName);
                    }
                    mComposingBuddies.put(sessDBID, cb);
                }
                else
                {
                    // Removing changes the stored list in place when the session has one.
                    for (int i = 0; i < count; ++i)
                    {
                        PeApiBuddy eachBuddy = participants1.get(i);
                        String dName = eachBuddy.getUri();

                        size = cb.size();

                        for (int j = 0; j < size; ++j)
                        {
                            if (dName.compareTo(cb.get(j)) == 0)
                            {
                                cb.remove(j);
                                break;
                            }
                        }
                    }
                }
                notifyIMDataChanged(PeIMListener.COMPOSING_CHANGED, sessDBID);

                break;
            // States 8 and 9: participants left (8) or joined (9). The DB is updated, requesting
            // entries are cleared, and system messages list the affected participant DB ids, e.g.
            // "12, 15".
            case 8:
            case 9:
            {
                String selfPresenceId = configMgr.getStringValue(configMgr.RAConfigGroupPeEngine,
                        configParams.RA_S_PE_USRER_NAME);
                ArrayList<PeApiBuddy> changedBuddies = (ArrayList<PeApiBuddy>) imSessionStatus.getLpData();
                StringBuffer addedIDs = new StringBuffer();
                StringBuffer removedIDs = new StringBuffer();
                long sesDBID = imSession.getDatabaseID();
                ArrayList<String> requesting = mRequestingParticipants.get(sesDBID);
                List<Participant> sesParticipants = imDatabase.getParticipantsBySessionDBID(sesDBID);
                boolean conference = imSession.isConference();
                String changeTime = null;
                boolean selfChanged = false;
                int addedCount = 0;
                int removedCount = 0;

                // The first non-empty timestamp is the time of the system messages.
                for (PeApiBuddy changedBuddy : changedBuddies)
                {
                    if (TextUtils.isEmpty(changeTime))
                    {
                        changeTime = changedBuddy.getTimesStamp();
                    }
                    String changedUri = changedBuddy.getUri();
                    if (!TextUtils.isEmpty(changedUri))
                    {
                        // Changes to the user are recorded by a single flag, not as participants.
                        if (!areTwoPresenceIdsTheSame(selfPresenceId, changedUri))
                        {
                            PeUIBuddy uiBuddy = findBuddyByUri(changedUri);
                            if (uiBuddy == null)
                            {
                                uiBuddy = PeUIBuddy.initWithPeApiBuddy(changedBuddy);
                            }
                            // Joined: stored and its participant DB id listed.
                            if (imSessionStatus.getState() == 9)
                            {
                                long participantDBID = imDatabase.addParticipantBySessionDBID(sesDBID, uiBuddy);
                                if (addedCount > 0)
                                {
                                    addedIDs.append(PARTICIPANT_NAMES_SEPARATOR);
                                }
                                addedIDs.append(participantDBID);
                                addedCount++;
                            }
                            else
                            {
                                // In a one-to-one session the remaining peer is kept
                                if (conference || !changedUri.equalsIgnoreCase(sesParticipants.get(0).getUri()))
                                {
                                    // Removed and listed; the session is treated as a conference
                                    // for the rest of this event, so later leavers are removed as
                                    // well.
                                    long participantDBID = imDatabase.deleteParticipantBySessionDBID(sesDBID, uiBuddy);
                                    if (removedCount > 0)
                                    {
                                        removedIDs.append(PARTICIPANT_NAMES_SEPARATOR);
                                    }
                                    removedIDs.append(participantDBID);
                                    removedCount++;
                                    conference = true;
                                }
                                // A leaver is also no longer composing.
                                ArrayList<String> composing = getComposingBuddies(sesDBID);
                                if (composing != null && composing.contains(uiBuddy.getUri()))
                                {
                                    composing.remove(uiBuddy.getUri());
                                    mComposingBuddies.put(sesDBID, composing);
                                }
                            }
                        }
                        else
                        {
                            selfChanged = true;
                        }
                    }
                    // Each changed URI clears its first entry in the requesting list.
                    if (requesting != null)
                    {
                        int requestingSize = requesting.size();
                        for (int i = 0; i < requestingSize; i++)
                        {
                            if (changedUri.equalsIgnoreCase(requesting.get(i)))
                            {
                                requesting.remove(i);
                                break;
                            }
                        }
                    }
                }
                // An empty requesting list is dropped.
                if (requesting != null && requesting.size() == 0)
                {
                    mRequestingParticipants.remove(Long.valueOf(sesDBID));
                }
                // More than one stored participant turns the session into a conference.
                if (!imSession.isConference()
                        && imDatabase.getCountAllStatusParticipantsBySessionDBID(sesDBID) > 1)
                {
                    imSession.setConference(true);
                    imDatabase.updateIMSession(imSession);
                    notifyIMDataChanged(PeIMListener.CONFERENCE_CHANGED, imSession.getDatabaseID());
                }
                // Convert the ISO 8601 time from presence to local time.
                if (!TextUtils.isEmpty(changeTime))
                {
                    changeTime = DateTimeFormatUtil.stringInISOFormatToLocalTime(changeTime);
                }
                if (selfChanged)
                {
                    // The user's own join or leave gets a system message of type -6 or -5,
                    // matching state 9 or 8.
                    long systemMessageType = imSessionStatus.getState() == 9 ? -6L : -5L;
                    imDatabase.addSystemMessageBySessionDBID(sesDBID, String.valueOf(-3L), -4L, systemMessageType, changeTime);
                }
                // Lists of added or removed ids are written only for conferences.
                if (!TextUtils.isEmpty(addedIDs) && imSession.isConference())
                {
                    imDatabase.addSystemMessageBySessionDBID(sesDBID, addedIDs.toString(), -4L, -6L, changeTime);
                }
                if (!TextUtils.isEmpty(removedIDs) && imSession.isConference())
                {
                    imDatabase.addSystemMessageBySessionDBID(sesDBID, removedIDs.toString(), -4L, -5L, changeTime);
                }
                notifyIMDataChanged(PeIMListener.PARTICIPANTS_CHANGED, sesDBID);
                break;
            }
            case 10:
                // The data is an Integer; 1 makes the user moderator.
                imSession.setModerator(((Integer) imSessionStatus.getLpData()).intValue() == 1);
                imDatabase.updateIMSession(imSession);
                notifyIMDataChanged(PeIMListener.MODERATOR_CHANGED, imSession.getDatabaseID());
                break;
            // State 11: see processInviteFailed.
            case 11:
                processInviteFailed(imDatabase, imSession, (PeApiIMSessionInviteFailed)imSessionStatus.getLpData());
                break;
            // State 12: send confirmation with "id@time" data; the message gets its server time
            // and is marked sent (-4).
            case 12:
                String sendingIDAndTimeStamp = imSessionStatus.getLpData().toString();
                // The part after "@", when present, is the server time.
                String[] parts = sendingIDAndTimeStamp.split("@");

                int sendingID = -1;
                try
                {
                    sendingID = Integer.parseInt(parts[0]);
                }
                catch (Exception e)
                {

                }
                
                int code = imSessionStatus.getError().getError();

                // Error code 10 leaves the message unchanged.
                if (sendingID != -1 && code != 10)
                {
                    IMMessage message = imDatabase.getMessageByMessageDBID(sendingID, true);
                    if (message != null)
                    {
                    	AxUtils.axLog(4, 11, "sendingIDAndTimeStamp:" + sendingIDAndTimeStamp + " eimsesMessageSent: sendingID:" + sendingID + " msg: " +message.getContent()+"\n");
                    	
                    	if (parts.length > 1 && !TextUtils.isEmpty(parts[1])) {
                            // Convert the ISO 8601 time from presence to local time.
                    		String createTime = DateTimeFormatUtil.stringInISOFormatToLocalTime(parts[1]);
                    		AxUtils.axLog(4, 11, "eimsesMessageSent: sendingID:" + sendingID + " - timesStampFromServer: " + parts[1] + " - convert to:" + createTime+"\n");
                    		
                            if (createTime != null)
                            {
                                message.setDate(createTime);
                            }
                        }
                        // Marked sent, whatever its previous error.
                        message.setErrorID(-4L);
                        imDatabase.updateMessage(message);
                        // The message leaves the pending list only while the session is in state
                        // 3.
                        if (imSession.getSesState() == 3)
                        {
                            removeMessageFromPendingList(message);
                        }
                        notifyIMDataChanged(PeIMListener.MESSAGES_CHANGED, message.getIMSessionID());
                    }
                }
                break;
            case 14:
                List<PeApiBuddy> buddyList = (List<PeApiBuddy>) imSessionStatus.getLpData();
                
                // State 14: the listed buddies are no longer awaited.
                removeParticipantFromRequestingList(imSession.getDatabaseID(), buddyList);
                
                break;
            default:
                break;
            }

            imDatabase.closeDatabase();
        }
    }

    /**
     * Gives the server's id to the session waiting with the placeholder "-2"; the placeholder
     * moves to lastKnownUIID.
     */
    private void processPresenceIMConferenceID(String conferenceUIID)
    {
        IMDatabase imDatabase = IMDatabase.getInstance();
        // At most one session is found by the placeholder.
        IMSession imSession = imDatabase.getIMSessionBySessionID("-2");

        if (imSession != null)
        {
            imSession.setLastKnownUIID(imSession.getUiID());
            imSession.setUiID(conferenceUIID);
            imDatabase.updateIMSession(imSession);
            notifyIMDataChanged(PeIMListener.SESSION_ID_CHANGED, imSession.getDatabaseID());        
        }
        imDatabase.closeDatabase();
    }

	/**
	 * Attaches the buddies stored by addGroup once the server assigns the group's id: new buddies
	 * are added to the server, known ones get their group list rewritten. The pending entry is
	 * then removed.
	 */
	private void processGroupAddId(PeApiGroup apiGroup)
	{
		if(mPendingAddingGroups.containsKey(apiGroup.getDisplayName()))
		{
			for (PeUIBuddy pendingBuddy:mPendingAddingGroups.get(apiGroup.getDisplayName()))
			{
				List<Short> groups = pendingBuddy.getGroups();
				if (!groups.isEmpty())
				{
					// A leading group 0 is replaced, so [0] becomes [17] when the new id is 17.
					if (groups.get(0) == 0)
					{
						groups.remove(0);
					}
				}
				groups.add((short) apiGroup.getUid());
				pendingBuddy.setGroups(groups);
				LogManager.getInstance().info("11", "PresenceUIEngine.processGroupAddId(): pendingBuddy:" + pendingBuddy.getUiID() + " groups:" + Arrays.toString(pendingBuddy.getGroups().toArray()));
				// Buddies not yet in mBuddys are added to the server with the new group.
				if (findBuddyByUri(pendingBuddy.getUri()) == null)
				{
					LogManager.getInstance().info("11", "PresenceUIEngine.processGroupAddId(): new Buddy");
					ArrayList<PeApiBuddy> buddy = new ArrayList<PeApiBuddy>();
					buddy.add(pendingBuddy.apiBuddy());
					addBuddys(buddy);
				}
				else
				{
					LogManager.getInstance().info("11", "PresenceUIEngine.processGroupAddId(): existing Buddy - modifyGroup");
					setGroups(pendingBuddy.getUiID(), groups);
				}
			}
			// Each name is handled once.
			mPendingAddingGroups.remove(apiGroup.getDisplayName());
		}
	}
	
	/**
	 * Adds the buddies' URIs to the session's requesting list, skipping URIs already present
	 * ignoring case; the list is created on first use.
	 */
	private void addParticipantsToRequestingList(long imSessionDBID, List<PeApiBuddy> buddies)
	{
	    ArrayList<String> participants = mRequestingParticipants.get(imSessionDBID);

        if (participants == null)
        {
            participants = new ArrayList<String>();
            mRequestingParticipants.put(imSessionDBID, participants);
        }
        
        int buddySize = buddies.size();
        int participantsSize = participants.size();
        boolean found; 
        String buddyUri;
        
        for (int i = 0; i < buddySize; i++ )
        {
            buddyUri = buddies.get(i).getUri();
            found = false;
            
            for (int j = 0; j < participantsSize; j++)
            {
                if (buddyUri.equalsIgnoreCase(participants.get(j)))
                {
                    found = true;
                    break;
                }
            }
            
            if (!found)
            {
                participants.add(buddyUri);
            }
        }
	}
	
	/**
	 * Removes the first case-insensitive match of each buddy URI; an emptied list is dropped from
	 * the map.
	 */
	private void removeParticipantFromRequestingList(long imSessionDBID, List<PeApiBuddy> buddies)
	{
	    ArrayList<String> participants = mRequestingParticipants.get(imSessionDBID);

        if (participants != null)
        {
            int participantsSize;
            String buddyUri;
            
            for (PeApiBuddy buddy : buddies)
            {
                buddyUri = buddy.getUri();
                participantsSize = participants.size();
                
                for (int i = 0; i < participantsSize; i++ )
                {
                    if (buddyUri.equalsIgnoreCase(participants.get(i)))
                    {
                        participants.remove(i);
                        break;
                    }
                }
            }
            
            if (participants.size() == 0)
            {
                mRequestingParticipants.remove(imSessionDBID);
            }
        }
	}	
	
    /**
     * Reloads only the setting whose key changed; groups are not refiltered until the next buddy
     * or presence event.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
            String key)
    {
        if (key.equals(SORT_ORDER))
        {
            reloadSortOrderConfig(sharedPreferences);
        }
        else if (key.equals(FILTER))
        {
            reloadFilterConfig(sharedPreferences);
        }
        else if (key.equals(IM_NOTIFICATION_RINGTONE))
        {
            reloadIMNotificationRingtone(sharedPreferences);
        }

    }

	/**
	 * Reacts to the line state: restored unpauses and cancels the queued logoff; lost while logged
	 * in pauses, suspends sessions and schedules a logoff after LOGIN_TIME_OUT; lost while logged
	 * out terminates sessions and logs off at once.
	 */
	public synchronized void updateLine(boolean status)
	{
		
	if (status)
		{
			pausePeUIEngine = false;
			notifyPresenceStatePaused(pausePeUIEngine);
			// clearAllMessages also removes a queued LOG_OFF_EVENT.
			if(mHandler != null && mHandler.hasMessages(PeUIEngineHandler.LOG_OFF_MESAGE))
			{
				mHandler.clearAllMessages();
			}
		}
		else
		{
			if(isLoggedIn())
			{
				pausePeUIEngine = true;
				// Suspended sessions (13) are restarted by restartIMSession after the next login.
				suspendAllIMSessions();
				notifyPresenceStatePaused(pausePeUIEngine);
				// For example a line lost at 0 s and restored at 10 s cancels the logoff; if not
				// restored, processPresenceLogoff runs at 15 s.
				if(mHandler != null)
					mHandler.sendMessage(PeUIEngineHandler.LOG_OFF_MESAGE);

			}
			else
			{
				// Not logged in: nothing to keep, so sessions end and logoff runs now.
				pausePeUIEngine = false;
				terminateAllIMSessions();
				processPresenceLogoff();
			}
		}		
	}
	
	/**
	 * First buddy with exactly the participant's URI; null for an empty URI.
	 */
	public PeUIBuddy getPeUIBuddyByParticipant(Participant participant)
	{
		PeUIBuddy puBuddy = null;
		if(TextUtils.isEmpty(participant.getUri())) 
		{
			return puBuddy;
		}

		int size = mBuddys.size();
		if (size == 0)
		{
			return puBuddy;
		}

		for (int i = 0; i < size; i++)
		{
			puBuddy = mBuddys.get(i);
			if (participant.getUri().equals(puBuddy.getUri()))
			{
				return puBuddy;
			}
		}
		return null;
	}
	
	/**
	 * First buddy with exactly this display name, case-sensitive.
	 */
	public PeUIBuddy getPeUIBuddyByName(String displayName)
	{
		PeUIBuddy puBuddy = null;
		if(displayName == null) 
		{
			return puBuddy;
		}

		int size = mBuddys.size();
		if (size == 0)
		{
			return puBuddy;
		}

		for (int i = 0; i < size; i++)
		{
			puBuddy = mBuddys.get(i);
			if (displayName.equals(puBuddy.getDisplayName()))
			{
				return puBuddy;
			}
		}
		return null;
	}
	/**
	 * First buddy with the UI id in list order, without locking, unlike findBuddyByUiId.
	 */
	public PeUIBuddy getPeUIBuddyByUIID(int uiid)
	{
		PeUIBuddy puBuddy = null;

		int size = mBuddys.size();
		if (size == 0)
		{
			return puBuddy;
		}

		for (int i = 0; i < size; i++)
		{
			puBuddy = mBuddys.get(i);
			if (puBuddy.getUiID() == uiid)
			{
				return puBuddy;
			}
		}
		return null;
	}
	
    /**
     * First buddy with exactly this URI; null for an empty URI.
     */
    public PeUIBuddy getPeUIBuddyByUri(String uri)
    {
        PeUIBuddy puBuddy = null;
        if (TextUtils.isEmpty(uri))
        {
            return puBuddy;
        }

        int size = mBuddys.size();
        if (size == 0)
        {
            return puBuddy;
        }

        for (int i = 0; i < size; i++)
        {
            puBuddy = mBuddys.get(i);
            if (puBuddy.getUri().equals(uri))
            {
                return puBuddy;
            }
        }

        return null;
    }
	
    /**
     * Each name is prefixed with ", " and only the first character is deleted, so ["Ann", "Bob"]
     * gives " Ann, Bob" with a leading space; addIncomingMessageNotification trims it.
     */
    public String formatParticipantNames(List<Participant> participants)
    {
        if (participants == null)
        {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        int participantsSize = participants.size();
        Participant participant;

        for (int i = 0; i < participantsSize; i++)
        {
            participant = participants.get(i);
            sb.append(PARTICIPANT_NAMES_SEPARATOR).append(participant.getDisplayName());
        }

        if(sb.length()>0)
        	sb.deleteCharAt(0);
        return sb.toString();
    }


	/**
	 * The buddy's display name for the URI, otherwise the part of the URI before the first "@".
	 */
	public String getBuddyNameByUri(String uri)
	{
		for (PeUIBuddy itor : mBuddys)
		{
			PeUIBuddy buddy = itor;
			if(buddy.getUri().equals(uri))
			{
				return buddy.getDisplayName();
			}
		}

		return uri.split("@")[0];
	}



    /**
     * If participants list exceed 1 person, shorten the names and display a
     * number instead. Give default values when no participants
     */
    public static String shortenParticipantNames(List<Participant> participants)
    {
        // For example one participant gives "Ann", two give "Ann, 1 other", four give "Ann, 3
        // others"; the words are not localized.
        if (participants == null || participants.size() == 0)
        {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        sb.append(participants.get(0).getDisplayName());
        int participantsSize = participants.size();
        if (participantsSize > 1)
        {
            sb.append(PARTICIPANT_NAMES_SEPARATOR + (participantsSize - 1) + " other");
            if (participantsSize > 2)
            {
                sb.append("s");
            }
        }

        return sb.toString();        
    }

    
    /**
     * Exact, case-sensitive name match.
     */
    public boolean isGroupExisted(String groupName)
	{
		int size = mGroups.size();
		for(int i=0;i<size;i++)
		{
			if(mGroups.get(i).getDisplayName().compareTo(groupName)==0)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Case-sensitive order, so "Zed" sorts before "amy".
	 */
	private void sortListBuddiesByDisplayName()
	{
		Collections.sort(mBuddys, new Comparator<PeUIBuddy>(){
			@Override
			public int compare(PeUIBuddy buddy1, PeUIBuddy buddy2) {
			return buddy1.getDisplayName().compareTo(buddy2.getDisplayName());
			}
		});
	}
	
	public String getBuddyNameFilter() {
		return mBuddyNameFilter;
	}

	public void setBuddyNameFilter(String mBuddyNameFilter) {
		this.mBuddyNameFilter = mBuddyNameFilter;
	}
	
	

	private void sortListGroupsByDisplayName()
	{
		sortListGroupByDisplayName(mGroups);
	}
	
	/**
	 * Group id 0 always sorts last; other groups sort by name ignoring case.
	 */
	public void sortListGroupByDisplayName(ArrayList<PeUIGroup> groups)
	{
		Collections.sort(groups, new Comparator<PeUIGroup>(){
			@Override
			public int compare(PeUIGroup group1, PeUIGroup group2) {
				if(group1.getGroupID() == 0)
					return 1;
				else if(group2.getGroupID() == 0)
					return -1;
				
				return group1.getDisplayName().compareToIgnoreCase(group2.getDisplayName());
			}
		});
	}

    /**
     * Set by sendUILoginRequest for password requests; the UI clears it through the setter.
     */
    public boolean isShowPresenceLoginDialog()
    {
        return mShowPresenceLoginDialog;
    }

    public void setShowPresenceLoginDialog(boolean showPresenceLoginDialog)
    {
        mShowPresenceLoginDialog = showPresenceLoginDialog;
    }

    /**
     * Only read and written through these two methods.
     */
    public boolean isShowIMIncomingDialog()
    {
        return mIMInComing;
    }

    public void setShowIMIncomingDialog(boolean showIMInComing)
    {
        mIMInComing = showIMInComing;
    }

    /** Update with next message notification after click ok. */
    public void updateWithNextIMIncomingNotification()
    {
        // Drops the newest entry and shows the one before it without sound; notifyNewIMMessage
        // then clears the queue, so [A, B, C] shows B and leaves the queue empty.
        NotificationMessage messageNotification = getInfrontMessageNotification();
        if (messageNotification == null)
        {
            return;
        }
        long imSessionDBID = messageNotification.mSessionDBID;
        String imMessage = messageNotification.mIMMessage;
        // The time is empty, so the notification gets no message time.
        notifyNewIMMessage(imSessionDBID, messageNotification.mSessionUIID, messageNotification.mParticipantName, imMessage, "", false);
    }

    public static void displayNewMessageOsNotification(Context context){
	}
  
}
