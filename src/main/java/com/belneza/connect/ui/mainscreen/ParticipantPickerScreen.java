/*
 * Lets the user pick IM participants through a recipients text field and a searchable buddy list
 * with check boxes. The field holds committed names, each followed by ';', then a trailing query.
 * Typing is debounced through mSearchTypingHandler, which prunes mRecipientList against the text,
 * takes the query and calls GlobalSearchManager; onSearchResults fills mSearchBuddies for
 * BuddiesListAdapter. Tapping a row toggles a recipient and rebuilds the highlighted field text.
 * Without SESSION_DB_ID the send button starts a new IM session; with it, save compares recipients
 * with the session's stored participants and asks PresenceUIEngine to add or remove them.
 */
package com.belneza.connect.ui.mainscreen;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.belneza.connect.IMDatabase.IMDatabase;
import com.belneza.connect.IMDatabase.IMSession;
import com.belneza.connect.IMDatabase.Participant;
import com.belneza.connect.PresenceUIEngine;
import com.belneza.connect.R;
import com.belneza.connect.RADialer;
import com.belneza.connect.RADialerUIEngine;
import com.belneza.connect.RegisterService;
import com.belneza.connect.ScreenOrientationManager;
import com.belneza.connect.contact.ContactItem;
import com.belneza.connect.contact.ContactPhotoManager;
import com.belneza.connect.contact.util.PhoneNumberUtils;
import com.belneza.connect.dialog.DialogManager;
import com.belneza.connect.jni.ax.AxLog;
import com.belneza.connect.jni.ax.AxUtils;
import com.belneza.connect.manager.ScreenManager;
import com.belneza.connect.search.GlobalSearchManager;
import com.belneza.connect.search.SearchError;
import com.belneza.connect.search.SearchResultSet;
import com.belneza.connect.search.SearchableService;
import com.belneza.connect.search.service.BuddiesSearchManager;
import com.belneza.connect.search.service.ContactSearchManager;
import com.belneza.connect.ui.PeUIBuddy;
import com.belneza.connect.ui.slidingmenu.framework.RADialerMainScreenAbstract;

import java.util.ArrayList;
import java.util.List;

/**
 * Screen to display participants to IM conversations.
 * In one-on-one conversations participants can be changed.
 * In group conversations, assuming that the user has the necessary permissions, participants can be added or removed.
 */
public class ParticipantPickerScreen
		extends
		RADialerMainScreenAbstract
		implements 
		PresenceUIEngine.PeUIEngineListener,
		PresenceUIEngine.PeIMListener, 
		GlobalSearchManager.SearchObserver,
		TextWatcher,
		AdapterView.OnItemClickListener,
		View.OnClickListener{

	/** Argument key for DB ID of the IM session. Type: long. Optional. Set only if this screen is modifying an IM session's participants. */
	public static final String SESSION_DB_ID = "SessionDBID";
	
	/**
	 * Argument key for a comma-separated list of addresses to preselect. Type: String.
	 * populateParticipants reads it once and then removes it from the arguments.
	 */
	public static final String CROSSLAUNCH_PARTICIPANT_LIST = "cl_part_list";
	
	/**
	 * Argument key for the UI id of one buddy to preselect. Type: int. It is read only when the
	 * cross-launch list is empty or absent, and it is removed after use.
	 */
	public static final String BUDDY_ID = "buddyId";
	
	/**
	 * Argument key for initial message text. It is copied into the message field only when the
	 * cross-launch participant list is non-empty.
	 */
	public static final String CROSSLAUNCH_IM_TEXT = "cl_im_text";
	
	private String EMAIL_REGEX = "^[\\w-_\\.+]*[\\w-_\\.]\\@([\\w]+\\.)+[\\w]+[\\w]$";	
	
	/**
	 * Debounce delay in milliseconds passed to sendEmptyMessageDelayed in onTextChanged. It is
	 * taken from ContactSearchManager so both searches wait the same time.
	 */
	public static int SEARCH_TYPING_INTERVAL = ContactSearchManager.GLOBAL_SEARCH_TYPING_INTERVAL;
	
    /** 
     * Creates a new instance of this class and initializes its arguments with the given screen type.
     */
    public static ParticipantPickerScreen newInstance(int screenType) {    	
        ParticipantPickerScreen fragment = new ParticipantPickerScreen();
        fragment.packInitParams(screenType);
        return fragment;
    }		
    
	/** Buddy list view */
	private ListView mBuddyListView;
	
    private ProgressBar mSendProgressBar;
    
    /**
     * Message body field. Send does nothing while it is empty, and its text becomes the first
     * message of a new session.
     */
    private EditText mEditContent;
    
	/**
	 * Recipients field holding the committed names, each followed by TOKEN, then the query being
	 * typed. For example, "Ann;Bob;jo" means recipients Ann and Bob with the query "jo".
	 */
	private EditText mRecipentsEditText;
	
	private Button mBtnSend;
	
	/**
	 * Separator between names in the recipients field. TOKEN_SIZE must stay equal to its length
	 * because span and caret offsets add it once per name.
	 */
	private static final String TOKEN = ";";
	private static final int TOKEN_SIZE = 1;
	
	/**
	 * Presence engine singleton. It supplies buddy lookups and session actions, and this screen
	 * observes it from onResume to onPause.
	 */
	private PresenceUIEngine mPeEngine;
    
    /** Saved DB ID of current IM session. Initialized from the screen's arguments' properties. */
    private long imSessionDBID;

    /**
     * Recipients chosen so far, shared by the text field, the list check boxes, send and save.
     * updateRecipientTextView writes them in list order. checkRecipentsWhenTextChanged matches
     * them back to the text by exact name, and they are matched to participants by IM address.
     */
    private ArrayList<Recipient> mRecipientList = new ArrayList<Recipient>();

	/**
	 * Latest buddy search results backing the adapter. onSearchResults replaces the whole list,
	 * and the row positions in onItemClick index into it.
	 */
	private ArrayList<PeUIBuddy> mSearchBuddies = new ArrayList<PeUIBuddy>();
	
	private BuddiesListAdapter mBuddiesListAdapter;

	/**
	 * Text after the last separator, used as the search query. makeBlockColorForPaticipantNames
	 * also uses its length to find where the highlighted names end.
	 */
	private String mSearchText = "";
	
	private ContactPhotoManager mContactPhotoManager;
	
	private RADialerUIEngine mUiEngine;
	
	/**
	 * Debounce handler. A message arrives only after SEARCH_TYPING_INTERVAL passes with no new
	 * keystroke.
	 */
	private Handler mSearchTypingHandler;
	
	/**
	 * True while the code itself rewrites the recipients field. onTextChanged then ignores the
	 * change instead of treating it as typing. It is set and cleared around every programmatic
	 * setText.
	 */
	private boolean mIsAutoProcessRecipent = false;

	private int SEARCH_TYPING_WHAT = 1;

	/**
	 * True from a keystroke until the debounce message fires. While it is true, search does
	 * nothing, so presence callbacks cannot search with a query that is out of date.
	 */
	private boolean mIsSearchTyping = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AxLog.d("ParticipantPickerScreen.onCreate()\n");
		
		mContactPhotoManager = ContactPhotoManager.getInstance(mContext);
		mUiEngine = RADialerUIEngine.getInstance();
		mPeEngine = PresenceUIEngine.getInstance();
		mSearchTypingHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg) 
			{
				if(msg.what == SEARCH_TYPING_WHAT) //no typing during the timeout - run the search
				{
					// The flag is cleared first because search returns early while it is true. The
					// query is updated before search because search reads mSearchText.
					mIsSearchTyping = false;
					checkRecipentsWhenTextChanged();
					updateSearchText();
					search();
				}
			} 
		};
		
	}	
	
	@Override
	public void onResume(){
		super.onResume();
		AxLog.d("ParticipantPickerScreen.onResume()\n");
		mContactPhotoManager.resume();
		// Participants are loaded before the text watcher is attached. The setText inside
		// populateParticipants therefore does not schedule a debounced search.
		populateParticipants();
		attachObservers();
		
		// Search and focus run 300 ms after resume, after populateParticipants has set mSearchText
		// and the field text. assignFocus decides from both values.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				search();
				assignFocus();
			}
		}, 300);
	}
	 
	/** Load header layout for the screen. */
	@Override
	public void loadHeader() {
		super.createHeader(R.layout.screen_header_common_layout);
	}

	/** Refresh the action bar content to the current state. */
	@Override
	public void refreshActionBarContent() {
		mActionBar.setPrimaryTitle(R.string.participant_picker_screen_title);
	}
	
	/**
	 * Drops every recipient whose name is not exactly equal to one of the segments before the last
	 * separator. For "Ann;Bob;jo", lastIndexOf gives 7, the segments are [Ann, Bob], and a
	 * recipient Carl is removed. For text with no separator, the segment list is [""], so every
	 * recipient with a non-empty name is removed.
	 */
	private void checkRecipentsWhenTextChanged()
	{
		String text = mRecipentsEditText.getText().toString();
		
		int length = text.lastIndexOf(TOKEN);
		
		String searchText = "";
		if(length > 0)
			searchText = text.substring(0, length);
		
		String[] nameArray = searchText.split(TOKEN);
		
		ArrayList<Recipient> recipients = mRecipientList;
		
		boolean isRemoved = false;
		
		int i = 0;
		int recipientSize = recipients.size();
	
		// i advances only when a recipient is kept, because a removal shifts the later entries
		// down into slot i.
		while(i < recipientSize )
		{		
			Recipient recipient = recipients.get(i);
			String name = recipient.getName();
			
			boolean isSelected = false;
			for(String nameStr : nameArray)
			{				
				if(name.equals(nameStr))
					isSelected = true;
			}
			
			if(!isSelected)
			{
				// remove(Object) uses Recipient.equals, which compares uri, name, phone number and
				// contact id.
				recipients.remove(recipient);
			    recipientSize = recipients.size();
			    isRemoved = true;
			}
			else
				i++;
				
		}
		
		// Only the highlighting is reapplied; the text itself is not rewritten. The flag stops
		// that setText from restarting the debounce.
		if(isRemoved)
		{
			mIsAutoProcessRecipent = true;
		    makeBlockColorForPaticipantNames();
			mIsAutoProcessRecipent = false;
		}
			
	}	
	
	/**
	 * Sets the query to the last segment of the trimmed field text, or to "" when the text ends
	 * with a separator. For example, "Ann;Bob;jo " gives "jo", "Ann;" gives "", and an empty field
	 * splits to [""], which gives "".
	 */
	private void updateSearchText()
	{
		String text = mRecipentsEditText.getText().toString().trim();
		if(text.endsWith(TOKEN))
		{
		   mSearchText = "";
		   return;
		}
		
		String[] nameArray = text.split(TOKEN);
		mSearchText = nameArray[nameArray.length - 1];
		
	}
	
	/** 
	 * Validate and save changes made to the current IM session.
	 * Will show an error message and will not exit, if changes made won't pass validation.
	 */
    private void save() {
    	AxLog.d(11, "ParticipantPickerScreen.save(): Validating and saving changes.\n");
    	// A session id is required. Validation failures return early and keep the screen open,
    	// while success and the unexpected branch both leave it.
    	if (imSessionDBID > -1) {
    		// verifyParticipantsEditText may append typed e-mail addresses to mRecipientList, so
    		// it must run before saveParticipants reads that list.
    		if(!verifyParticipantsEditText()) {    			
    			AxLog.d(11, "ParticipantPickerScreen.save(): Validation failed. Entered text is not valid. Canceling save.\n");
    			return;
    		}    		
       		if (!saveParticipants()) {
       			AxLog.d(11, "ParticipantPickerScreen.save(): Validation failed. Cannot use selected participants.\n");
       			return;
       		}
       		AxLog.i(11, "ParticipantPickerScreen.save(): Changes saved. Returning to previous screen.\n");
        } else {
        	// This is an unexpected state.
        	AxLog.e(11, "ParticipantPickerScreen.save(): Unexpected - no imSessionDBID. imSessionDBID=%d\n", imSessionDBID);
        }
       	clear();
       	backToPreviousScreen();
    }
    
    /** Cancel screen - discard changes and return to previous screen. */
    private void cancel() {
    	AxLog.i(11, "ParticipantPickerScreen.cancel(): Returning to previous screen without saving changes.\n");
    	clear();
        backToPreviousScreen();    	
    }
	
	/**
	 * Creates the content for the screen.
	 * @return content view
	 */			
	@Override
	protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	Bundle arguments = getArguments();		
    	if (null != arguments) {
			// -1 marks new-conversation mode. isModifyingSession compares against this same value.
			imSessionDBID = arguments.getLong(SESSION_DB_ID, -1);
    	} else {
    		imSessionDBID = -1;
    	}
    	AxLog.d("ParticipantPickerScreen.onCreateContentView(): imSessionDBID=%d\n", imSessionDBID);

		View screenView = inflater.inflate(R.layout.participant_picker_view, container, false);		
		
		mBuddyListView = (ListView) screenView.findViewById(R.id.list_partscreen_buddies);				

        mBuddyListView.setOnItemClickListener(this);
	    mBuddiesListAdapter = new BuddiesListAdapter(mContext);
	    mBuddyListView.setAdapter(mBuddiesListAdapter);
		
        mSendProgressBar = (ProgressBar) screenView.findViewById(R.id.progress_bar);
		mEditContent = (EditText) screenView.findViewById(R.id.content_participant_edit);
		mRecipentsEditText = (EditText) screenView.findViewById(R.id.participant_edit);
        
        mBtnSend = (Button) screenView.findViewById(R.id.send_participant_btn);
        
		// In session mode the send bar is hidden and save/cancel is shown instead. The send button
		// listener is still set, but its bar is gone.
		if (isModifyingSession()) {
        	// this is a session - display save/cancel
        	screenView.findViewById(R.id.bottom_participant_layout).setVisibility(View.GONE);
        	screenView.findViewById(R.id.bottom_save_cancel_layout).setVisibility(View.VISIBLE);
			
			((Button) screenView.findViewById(R.id.btn_save)).setOnClickListener(this);
			((Button) screenView.findViewById(R.id.btn_cancel)).setOnClickListener(this);			
		}
		// Clicks on the field go to onClick, which moves the caret out of the committed names.
		mRecipentsEditText.setOnClickListener(this);
        mBtnSend.setOnClickListener(this);
		
		return screenView;
	}

	/**
	 * Figure out whether to start new IM session or to modify participants of an existing session.
	 * @return true if a DB ID of an IM session is set (not -1) - this signals that we are modifying participants of that session.
	 */
	private boolean isModifyingSession() {
		return imSessionDBID != -1;
	}
	
	/** Verify entered text */
	protected boolean verifyParticipantsEditText() {
		String input = mRecipentsEditText.getText().toString().trim();
		// An empty field passes only when editing a session, whose current participants are
		// already in mRecipientList.
		if(TextUtils.isEmpty(input)) {			
			if (isModifyingSession()) {
				// participants are already validated
				return true; 
			}			
			showToast(getResources().getString(R.string.please_choose_participant));
			return false;
		} 
		
		String[] recipents = input.split(TOKEN);
		for (String participant : recipents) {
			
			participant = participant.trim();
			
			boolean isHaveSameUri = false;
			for(Recipient recipient : mRecipientList) {
				// An empty segment never matches here. It then falls to the e-mail check, which
				// rejects it, so "Ann;;Bob" fails with a toast.
				if((!TextUtils.isEmpty(participant)) && participant.equals(recipient.getName())) {
					isHaveSameUri = true;
					break;
				}
			}
			
			if(!isHaveSameUri) {
				
				if(!isEmailFormat(participant)) {					
					showToast(String.format(getResources().getString(R.string.not_email_format), participant));
					return false;
				}
				Recipient recipient = new Recipient();
				recipient.setUri(participant);
				recipient.setName(participant);
				mRecipientList.add(recipient);
			}
		}	
		
		return true;
	}

	private void showToast(String str) {
		// The toast is centered on screen instead of at the default bottom position.
		Toast toast = Toast.makeText(mContext, str, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}
	
	protected boolean canAddAsImAddress(CharSequence uri) {
		// Even if entered URI is valid for IM address, we have to have a way to send a message with it.
		// RADialerUIEngine.isPresenceUiNeeded() tells us whether this is possible.
		if (!(RADialerUIEngine.isPresenceUiNeeded())) {
			return false;
		}
		
		if(!isEmailFormat(uri)) {
			return false;
		}

		return true;
	}	

	protected boolean canAddAsPhoneNumber(CharSequence recipient) {
		// Delegates the whole check to isPhoneNumberFormat.
		if(!isPhoneNumberFormat(recipient.toString())) {
			return false;
		}

		return true;
	}
	
	private boolean isEmailFormat(CharSequence uri) {
		
		// Null and empty input are rejected before the regex runs.
		if((uri == null) || uri.length() == 0) {
			return false;
		}
		
		String str = uri.toString();
		return str.matches(EMAIL_REGEX);
	}

	/**
	 * Verify entered text.
	 * @param recipient 
	 * @return true if recipient is valid
	 */
	private boolean isPhoneNumberFormat(CharSequence recipient) {
		if(TextUtils.isEmpty(recipient))
			return false;
		
		// libphonenumber's isPossibleNumber mainly checks length. Numbers without a leading '+'
		// are parsed as US numbers.
		return PhoneNumberUtil.getInstance().isPossibleNumber(recipient.toString(), "US");
	}
	
	/** Return true if the buddy's IM address matches any recipient */
	public boolean isRecipient(PeUIBuddy buddy) {
		// Compares the buddy's uri, ignoring case, with each recipient's IM address. That address
		// is the recipient's uri, or one derived from its contact id.
		if (mRecipientList.size() == 0 || null == buddy)
			return false;

		String recipientURI = buddy.getUri();
		if(TextUtils.isEmpty(recipientURI))
			return false;
		
		int size = mRecipientList.size();
		for(int i=0; i<size; i++)
		{	
			String uri  = getRecipientImAdress(mRecipientList.get(i));
		    if(recipientURI.equalsIgnoreCase(uri))
		    	return true;	
		}

		return false;
	}	

	/** Return true if it's in the recipient list */
	public boolean isRecipient(Recipient recipient) {
		// contains uses Recipient.equals, so all four fields must match.
		return mRecipientList.contains(recipient);
	}

	/** 
	 * Save participants changes in db and send PeRequests.
	 * @return true if successful. False otherwise (e.g., caller had invalid state to save the changes).
	 */
    private boolean saveParticipants() {
		// Compares the stored participants with mRecipientList. A participant is removed if it is
		// not requesting to join and is not a recipient; a recipient is added if its address is
		// not a participant. For example, participants {a, b} and recipients {b, c} remove a and
		// add c. The database is closed before any engine request is sent.
		IMDatabase imdb = IMDatabase.getInstance();
		IMSession imSession = imdb.getIMSessionByDBID(imSessionDBID);
		List<Participant> currentParticipants = imdb.getParticipantsBySessionDBID(imSessionDBID);
		imdb.closeDatabase();
		if (null == imSession) {
	    	AxLog.w(11, "ParticipantPickerScreen.saveParticipants(): Unexpected! imSession=null imSessionDBID=%s\n", imSessionDBID);
			// we should not get to this point without a session.
			return true;
		}
		if (null == currentParticipants) {
	    	AxLog.w(11, "ParticipantPickerScreen.saveParticipants(): Unexpected! Session has no participants. imSessionDBID=%d\n");
			// we should have at least one participant.
			return true;
		}
		
		// Prepare list of participants to be removed
		List<PeUIBuddy> removeBuddies = new ArrayList<PeUIBuddy>();
		// Skip participants that have requested to participate or that are still recipients.
		List<Participant> removePartcipants = new ArrayList<Participant>();
		// A participant is removed only if it has no pending join request and its IM address
		// belongs to no recipient. This compare, like the add check below, ignores case.
		for (Participant participant : currentParticipants) {
			String currentAddress = PresenceUIEngine.getParticipantImAddress(participant);
			// only remove participant if it does not have a pending request to join the session.
    		if (!mPeEngine.isParticipantRequesting(imSessionDBID, currentAddress)) {
    			// only remove participant if it is no longer a recipient
	    		if (!isImAddressInRecipientList(currentAddress, mRecipientList)) {
			    	removeBuddies.add(PeUIBuddy.initWithDBObject(participant));
			    	removePartcipants.add(participant);
	    		}
			}
		}
		
		// Prepare list of participants to be added
		List<PeUIBuddy> addBuddies = new ArrayList<PeUIBuddy>();
		// A recipient with no IM address stops the whole save before any add or remove request is
		// sent.
		int size = mRecipientList.size();
		for(int i = 0; i < size; i++)
		{
			Recipient recipient = mRecipientList.get(i);
			String recipentURI = getRecipientImAdress(recipient);
			if (TextUtils.isEmpty(recipentURI)) {
				showToast(String.format(getString(R.string.toast_error_no_im_address, recipient.getName())));
				return false;
			}
			
			if (!(isURIExistInParticipants(recipentURI, currentParticipants))) {
				// A known buddy object is reused; otherwise a minimal buddy carrying only the uri
				// is created.
				PeUIBuddy buddy = mPeEngine.getPeUIBuddyByUri(recipentURI);
				if (buddy == null)
				{
					buddy = new PeUIBuddy();
					buddy.setUri(recipentURI);
				}					
				addBuddies.add(buddy);
			}
		}

		int addCount = addBuddies.size();
		int removeCount = removeBuddies.size();
		
		// Make sure that if it's a one-on-one session the other party is not removed
		if (!imSession.isConference()
			&& addCount == 0
			&& removeCount == currentParticipants.size()
		) {
			// With one participant, no additions and that participant removed, a one-on-one
			// session would be left empty, so the save is refused.
			AxLog.i(11, "ParticipantPickerScreen.saveParticipants(): Other party cannot be removed from a one-on-one session.\n");
			showToast(getString(R.string.toast_error_no_recipients));
			return false;
		}
		
		if (removeCount > 0) {
			// Removal needs moderator rights. Returning here also skips the additions, so nothing
			// is sent at all.
			if (!imSession.isModerator()) {
				// user is not moderator - can't remove participant
				showToast(mContext.getString(R.string.participant_picker_screen_no_remove_permission));
				return false;
			} else {
				AxLog.i(11, "ParticipantPickerScreen.saveParticipants(): Removing participants. removeCount=%d\n", removeCount);
				mPeEngine.removeParticipants(imSession, removeBuddies);
			}
		}
		
		if(addCount > 0 ){
			AxLog.i(11, "ParticipantPickerScreen.saveParticipants(): Adding participants. addCount=%d\n", addCount);
			// Additions are sent after removals, and only when the removal step did not refuse.
			mPeEngine.addParticipants(imSession, addBuddies);
		}
		
		return true;
	}

	/**
	 * Helper: Check if a given IM address is the IM address of a recipient in the given list.  
	 * @param imAddress
	 * @param recipientList
	 * @return true if imAddress is the IM address of a recipient
	 */
	private boolean isImAddressInRecipientList(String imAddress, ArrayList<Recipient> recipientList) {
		// An empty address never counts as a recipient, so a participant with no address is always
		// queued for removal unless it is requesting.
		if (TextUtils.isEmpty(imAddress))
			return false;
		
		int size = recipientList.size();
		for(int i = 0; (i < size); i++) {
			Recipient recipient = recipientList.get(i); 
			String recipientImAddress = getRecipientImAdress(recipient);
			if (imAddress.equalsIgnoreCase(recipientImAddress)) {
				return true;
			}
		}
		
		return false;
	}

	private boolean isURIExistInParticipants(String uri, List<Participant> participants) {
		
		if(TextUtils.isEmpty(uri))
			return false;

		for(int i=0; i<participants.size(); i++)
		{	
			String participatntUri  = PresenceUIEngine.getParticipantImAddress(participants.get(i));
		    // Matching ignores case, like the removal check in saveParticipants.
		    if(uri.equalsIgnoreCase(participatntUri))
		    	return true;	
		}		

		return false;		
	}

	/** Create a new IM conversation with the entered user.
	 * Caller must ensure that entered string is a valid URI choice.
	 */
	private void initConversation(String messageContent) {
		// Precondition: mRecipientList is non-empty, which onClick checks. More than one recipient
		// needs presence UI, otherwise a dialog is shown. A single recipient starts IM only when
		// presence is on and the recipient has a uri; in every other case the method does nothing.
		boolean presenceUi = RADialerUIEngine.isPresenceUiNeeded();
		
		if (mRecipientList.size() > 1) {
			
			if (presenceUi) {
				initImConversation(messageContent);
			} else {
				showNoMultiPartySmsDialog(mRecipientList);
			}
			
			return;
		}

		Recipient recipient = mRecipientList.get(0);
		
		if (presenceUi && !TextUtils.isEmpty(recipient.getUri()))  {
			initImConversation(messageContent);
		}
	}

	/** 
	 * Let user know that entered string cannot be a valid URI when multiple recipients are entered but presence UI is not supported. 
	 * @param recipientList 
	 */
	private void showNoMultiPartySmsDialog(ArrayList<Recipient> recipientList) {
		// The dialog is registered with DialogManager before it is shown.
		AlertDialog alert = new AlertDialog.Builder(getActivity())
			.setTitle(R.string.title_too_many_recipients)
			.setMessage(R.string.msg_only_one_recipient_allowed_for_sms)
			.setIcon(R.drawable.alert_dialog_icon)
			.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();	
				}
			}).create();
		DialogManager.getInstance().addDialog(alert);
		alert.show();
	}
	
	private void showCannotMixSmsWithImDialog(ArrayList<String> recipientMissingIm){
		// Builds the message from a fixed header followed by one line per recipient name that
		// lacks an IM address.
		StringBuilder builder = new StringBuilder(getResources().getString(R.string.msg_recipients_without_im_address));
		for (String name : recipientMissingIm) {
			builder.append("\n").append(name);
		}
		AlertDialog alert = new AlertDialog.Builder(getActivity())
			.setTitle(R.string.title_missing_im_address)
			.setMessage(builder.toString())
			.setIcon(R.drawable.alert_dialog_icon)
			.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();	
				}
			}).create();
		DialogManager.getInstance().addDialog(alert);
		alert.show();
	}
	
	public void clear(){
		// Empties the recipients and both fields. If the text watcher is attached, clearing the
		// recipients field counts as typing and schedules a debounced search.
		mRecipientList.clear();
		mRecipentsEditText.clearComposingText();
		mRecipentsEditText.getText().clear();
		mEditContent.clearComposingText();
		mEditContent.getText().clear();
	}
	
	private void initImConversation(String messageContent) {
		
		// Callers reach here only after checking isPresenceUiNeeded; otherwise this throws.
		if (!(RADialerUIEngine.isPresenceUiNeeded())) {
	    	AxLog.e("ParticipantPickerScreen.initImConversation(): Attempted IM conversation when presence is not enabled. Should never happen!\n");
	        throw new RuntimeException("Presence not enabled.");
		}
		
		List<PeUIBuddy> initParticipants = new ArrayList<PeUIBuddy>();
		int size = mRecipientList.size();
		ArrayList<String> recipientsMissingIm = new ArrayList<String>();
		// Every recipient is checked before a session starts. A single recipient without an
		// address blocks the whole session and is listed in the dialog.
		for(int i=0; i<size; i++)
		{	
			Recipient recipient = mRecipientList.get(i);
			String recipientUri = getRecipientImAdress(recipient);
			if (TextUtils.isEmpty(recipientUri)) {
				// Error - recipient does not have a valid IM address
				recipientsMissingIm.add(recipient.getName());
			} else {
				PeUIBuddy buddy = mPeEngine.getPeUIBuddyByUri(recipientUri);
				if (buddy == null) {
					buddy = new PeUIBuddy();
					buddy.setUri(recipientUri);
				}
				initParticipants.add(buddy);
			}		
		}
		if (recipientsMissingIm.size() > 0) {
			// Error - some recipients do not have a valid IM address and we cannot mix SMS with IM.
			showCannotMixSmsWithImDialog(recipientsMissingIm);
		} else {
			long sessionDBID = mPeEngine.startIMSession(messageContent, initParticipants);
			
			openChatScreen(sessionDBID);
		}
	}
	
    private String getRecipientImAdress(Recipient recipient){
    	// A non-empty uri wins; otherwise the address comes from the recipient's contact id.
    	if (!TextUtils.isEmpty(recipient.getUri())) {
    		return recipient.getUri();
    	}
    	return PresenceUIEngine.getContactImAddress(recipient.getContactId());
    }
	
	/** Create a new IM conversation with given URI and session's topic. */
	private void initImConversation(String messageContent, String uriString) {
		// Starts a one-party session with the given uri, reusing a known buddy object when one
		// exists.
		PeUIBuddy buddy = mPeEngine.getPeUIBuddyByUri(uriString);
		if (buddy == null)
		{
			buddy = new PeUIBuddy();
			buddy.setUri(uriString);			
		}		
		
		List<PeUIBuddy> initParticipants = new ArrayList<PeUIBuddy>();
		initParticipants.add(buddy);
		
		long sessionDBID = mPeEngine.startIMSession(messageContent, initParticipants);
		
		openChatScreen(sessionDBID);
	}
	
	private void openChatScreen(long sessionDBID) {
		// The chat screen is opened before the fields are cleared.
		ScreenManager.getInstance().openChatScreenBySessionDBID(sessionDBID);
		clear();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		AxLog.d(11, "ParticipantPickerScreen.onPause(): imSessionDBID=%d\n", imSessionDBID);
		// Observers are detached here and again in onDestroy, so engine callbacks and the text
		// watcher stop while the screen is paused.
		mContactPhotoManager.pause();
		detachObservers();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		AxLog.d(11, "ParticipantPickerScreen.onDestroy(): imSessionDBID=%d\n", imSessionDBID);
		detachObservers();
	}
	
	/** PresenceUIEngine callback. */
	@Override
	public void onPeDataChangedListener(int type, Object obj) {
		// Any presence data change re-runs the current query so rows and presence states refresh.
		search();
	}

	@Override
	public void onPresenceStateChanged(int arg0) {		
		search();
	}
	
	@Override
	public void onPresenceStatePaused(boolean paused) {	
		AxUtils.axLog(4, 11, "ParticipantPickerView: onPresenceStatePaused: " + paused + "\n");
		// Only a pause of presence (true) leaves the screen, discarding all picks; a resume is
		// ignored.
		if (!paused) {
			return;
		}
		clear();
		backToPreviousScreen();
	}


	/**
	 * Data changed notifications.
	 * @param event 2 - participants changed, 1 - update the screen orientation.
	 * @param id ID of the related IM session.
	 */
	@Override
	public void onDataChanged(int event, long id) {
		// Updates are skipped while the app is in the background.
		if ( mUiEngine != null && (!mUiEngine.isAppInForeground())) {
			AxLog.i(11, "ParticipantPickerScreen:onDataChanged(): Ignore UI update while app is in background.\n");
			return;
		}

		if (event == 2) {
	        // Event 2 pulls in newly stored participants for this session, then refreshes the
	        // check boxes and rebuilds the field text.
	        processParticipantChanged(id);
        	mBuddiesListAdapter.notifyDataSetChanged();
        	updateRecipientTextView();
		} else if (event == 1) {
			ScreenOrientationManager.setScreenOritation(mContext, imSessionDBID);
		}
	}

	private void assignFocus() {
		if(mRecipentsEditText != null) {			
			// With names present and no pending query, focus goes to the message body; otherwise
			// it goes to the recipients field. The keyboard is requested for the recipients field
			// in both cases.
			if(!TextUtils.isEmpty(mRecipentsEditText.getText()) && TextUtils.isEmpty(mSearchText)){
				mEditContent.requestFocus();
				mContext.displaySoftKeyBoard(mRecipentsEditText, true);
			} else {				
				mRecipentsEditText.requestFocus();
				mContext.displaySoftKeyBoard(mRecipentsEditText, true);
			}			
		}
	}

	private void attachObservers() {
		if (mPeEngine != null) {
			mPeEngine.addUIEngineObserver(this);
			mPeEngine.addIMObserver(this);
		}
		
		// The watcher is attached after populateParticipants has run, so the initial text is not
		// treated as typing.
		mRecipentsEditText.addTextChangedListener(this);
	}

	private void detachObservers() {
		if (mPeEngine != null) {
			mPeEngine.removeUIEngineObserver(this);
			mPeEngine.removeIMObserver(this);
		}
		
		mRecipentsEditText.removeTextChangedListener(this);
	}	
	
	/** Make sure that session DB object is valid for modification, and add session participants that are not yet recipients. */
	private void processParticipantChanged(long id) {
		// Acts only on notifications for the session being edited. It adds every participant that
		// is not requesting, has an address, and matches no recipient (ignoring case). It never
		// removes recipients, so a participant the user has deselected but not yet saved comes
		// back on the next notification.
		if (isModifyingSession() && imSessionDBID == id) {		
		
			List<Participant> currentParticipants = IMDatabase.getInstance().getParticipantsBySessionDBID(imSessionDBID);
			IMDatabase.getInstance().closeDatabase();
			for (Participant participant : currentParticipants) {
				String participantImAdress = PresenceUIEngine.getParticipantImAddress(participant);
    			// skip participants that have a pending request to join the session.
        		if (!mPeEngine.isParticipantRequesting(imSessionDBID, participantImAdress)) {
        			int sizeRecipient = mRecipientList.size();
					boolean matched = false;
					
					if(TextUtils.isEmpty(participantImAdress))
						continue;
					
					for (int i = 0; i < sizeRecipient; i++) {
						Recipient recipient = mRecipientList.get(i);			
						String recipientImAdress = getRecipientImAdress(recipient);			
						
						if (participantImAdress.equalsIgnoreCase(recipientImAdress)) {
							matched = true;
							break;
						}
					}
					
	    			if (!matched) {
	    				Recipient recipient = Recipient.fromParticipant(participant);
	    	    		AxLog.i(11, "ParticipantPickerScreen:onDataChanged(): Adding recipient. recipient=%s\n", recipient.toString());						
	    				mRecipientList.add(recipient);
	    			}
				}
			}
		}		
	}

	private void populateParticipants() {
		if (isModifyingSession()) {        	
	        processParticipantChanged(imSessionDBID);
		} else {
			Bundle arguments = getArguments();		

			
			if (null != arguments) {
				
				String participant = arguments.getString(CROSSLAUNCH_PARTICIPANT_LIST);
				arguments.remove(CROSSLAUNCH_PARTICIPANT_LIST);
				if(!TextUtils.isEmpty(participant)){
					String[] recipArray = participant.split(",");

					int length = recipArray.length;
					mSearchText = "";
					for(int i=0; i< length; i++) {
						
						PeUIBuddy findBuddy = mPeEngine.findBuddyByUri(recipArray[i]);
						if(null != findBuddy) {
							addRecipient(findBuddy);
						}
						else{
							if(mSearchText.length() > 0)
								mSearchText +=";";
							
							mSearchText +=recipArray[i];
						}
					}
					
					String imText = arguments.getString(CROSSLAUNCH_IM_TEXT);
					if(!TextUtils.isEmpty(imText)) {
						mEditContent.setText(imText);
					}
				}
				else {
				int uiId = -1;
				if (null != arguments) {			
					uiId = arguments.getInt(BUDDY_ID, -1);
				}
				arguments.remove(BUDDY_ID);
				PeUIBuddy buddy = mPeEngine.findBuddyByUiId(uiId);		
				if(null != buddy)
					addRecipient(buddy);
				}
			}
		}
		
		// The field is rebuilt in every mode, even when nothing was added.
		updateRecipientTextView();
	}
	
	/**
	 * Writes "name;" for each recipient, then the query. For example, [Ann, Bob] with "jo" gives
	 * "Ann;Bob;jo". The flag keeps onTextChanged from treating the rewrite as typing.
	 */
	private void updateRecipientTextView()
	{ 
		mIsAutoProcessRecipent = true;
        
		int size = mRecipientList.size();
		StringBuilder result = new StringBuilder();
		for(int i=0; i < size; i++)
		{
			Recipient recipient = mRecipientList.get(i);
			result.append(recipient.name + ";");
		}
		
		result.append(mSearchText);
		
		mRecipentsEditText.setText(result.toString());
		makeBlockColorForPaticipantNames();	
		
		mIsAutoProcessRecipent = false;
		
	}
	
	/**
	 * A buddy whose uri exactly matches an existing recipient's uri (case-sensitive) is not added
	 * again.
	 */
	private void addRecipient(PeUIBuddy buddy)
	{
		int size = mRecipientList.size();
		String uri = buddy.getUri();
		for (int i = 0 ; i < size; i++)
		{
			if(mRecipientList.get(i).uri.equals(uri))
				return;
		}
			
		Recipient recipient = Recipient.fromBuddy(buddy);	
		mRecipientList.add(recipient);
	}

	private void removeRecipient(PeUIBuddy buddy)
	{
		int size = mRecipientList.size();
		String uri = buddy.getUri();
		for (int i = 0 ; i < size; i++)
		{
			if(mRecipientList.get(i).uri.equals(uri))
			{									
				mRecipientList.remove(i);
				return;
			}
		}
	}


	private void editParticipant(PeUIBuddy buddy, boolean selected) 
	{
		if(selected)
		{
			addRecipient(buddy);
			// Selecting a buddy discards the typed query, so the rebuilt field ends right after
			// the new name's separator.
			mSearchText = "";
		}
		else
		{
			removeRecipient(buddy);
		}
		
		updateRecipientTextView();
		mBuddiesListAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Reapplies spans. Each segment ending at or before index (text length minus query length)
	 * gets the block background, and each separator after a segment gets white text. For
	 * "Ann;Bob;jo" with query "jo", split gives 3 segments; the text does not end with ';', so 2
	 * are walked with index 8. The results are background [0,3) and [4,7), and white on [3,4) and
	 * [7,8).
	 */
	private void makeBlockColorForPaticipantNames()
	{
		
		String text = mRecipentsEditText.getText().toString();
		int pos = mRecipentsEditText.getSelectionStart();
		String[] recipArray = text.split(TOKEN);
		
		SpannableString spannableString = new SpannableString(text);
		
		int length = recipArray.length;
		
		// When the text ends with a separator, split drops the trailing empty string, so every
		// segment is a name. Otherwise the last segment is the query and is not walked.
		if(!text.endsWith(TOKEN))
			length -= TOKEN_SIZE;
		
		int index = text.length() - mSearchText.length();
		
		int length2 = 0;
		int color = getResources().getColor(R.color.participant_block_name_bg);
		for(int i=0; i<length; i++)
		{
			length2 += recipArray[i].length();
			if(length2 <= index)
				spannableString.setSpan(new BackgroundColorSpan(color), (length2 - recipArray[i].length()), length2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);	
			
			spannableString.setSpan(new ForegroundColorSpan(Color.WHITE), length2, length2 + TOKEN_SIZE, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			
			length2 += TOKEN_SIZE;
		}
		
		// setText replaces the content and resets the caret, which is why pos was saved
		// beforehand.
		mRecipentsEditText.setText(spannableString);

		length2 = 0; // reset variables
		
		for (Recipient recipient : mRecipientList)	{
			length2 += recipient.getName().length() + TOKEN_SIZE;
		}
		
		// Committed names span their lengths plus one separator each; for Ann and Bob that is 8. A
		// caret that was inside that span goes to the end, so typing lands in the query.
		if (pos < length2) {
			int end = mRecipentsEditText.getText().length();
			mRecipentsEditText.setSelection(end);
		} else {
			mRecipentsEditText.setSelection(pos);
		}
	}	
	
    /** Search for buddies that match the current search text. */
    private void search() {
    	// Nothing happens without the list view or while a debounce is pending. Any earlier search
    	// for this observer is cancelled first, so only the latest query reports back.
    	if(mBuddyListView != null && !mIsSearchTyping){    	
    		GlobalSearchManager searchMgr = GlobalSearchManager.getInstance();
    		// cancel search if pending
    		searchMgr.cancelSearch(this);
    		
    		searchMgr.search(mContext, this, SearchableService.SearchType.BUDDIES_SEARCH, mSearchText, -1);
    	}
    }			

	/**
	 * Matches by exact, case-sensitive uri, unlike isRecipient. The flag stored in the holder is
	 * what onItemClick inverts.
	 */
	private void updateSelectionStatus(ChildViewHolder viewHolder, PeUIBuddy buddy) {
		
		boolean isRecipent = false;
		for(Recipient recipent : mRecipientList)
		{			
			if(recipent.getUri().equals(buddy.getUri()))
			{
				isRecipent = true;
				break;
			}
		}
		
		viewHolder.isSelected = isRecipent;	
		
		// set check icon status
		viewHolder.selectionIcon.setImageResource(viewHolder.isSelected ? R.drawable.checkbox_on_background
				: R.drawable.checkbox_off_background);
	}	
    
	/**
	 * SearchEngine callback for receiving search results after the search has finished. The result set is closed here.
	 * @param resultSet - result set holding the found buddies.
	 */
	@Override
	public void onSearchResults(SearchableService.SearchType type, SearchResultSet<?> resultSet, SearchError error) {
		AxUtils.axLog(4, 11, "ParticipantPickerScreen.onSearchResults()");

		// In the background the results are closed and dropped.
		if(RADialer.getInstance() == null || RADialerUIEngine.getInstance().isAppInForeground() == false) {
			// inactive - drop updates;
			AxUtils.axLog(4, 11, "ParticipantPickerScreen.onSearchResults() app is in background, ignore the update");
			if (null != resultSet) {
				resultSet.close();
			}
			return;
		}

		if (mContext != null && !mContext.isFinishing() && resultSet != null) {
			// The whole result list is replaced, so row positions change with each search.
			mSearchBuddies = ((BuddiesSearchManager.BuddiesSearchResultSet)resultSet).getBuddies();	
			mBuddiesListAdapter.notifyDataSetChanged();
		}

		// The result set is closed in every path once its buddies have been taken.
		if (resultSet != null) {
			resultSet.close();
		}

	}

	@Override
	public void afterTextChanged(Editable s) {		
	}


	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		
	}


	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	    // Edits made by the code itself are ignored.
	    if(!mIsAutoProcessRecipent){

	     mIsSearchTyping = true;
	     
		 // Each keystroke replaces the pending message, so the search runs only after a full
		 // interval with no typing.
		 if (mSearchTypingHandler.hasMessages(SEARCH_TYPING_WHAT)) 
		 {
			 mSearchTypingHandler.removeMessages(SEARCH_TYPING_WHAT);
	     }
		
		 mSearchTypingHandler.sendEmptyMessageDelayed(SEARCH_TYPING_WHAT, SEARCH_TYPING_INTERVAL);
	     }
		
	}
	
	/**
	 * Row views cached through setTag. isSelected mirrors the check box and is set in
	 * updateSelectionStatus.
	 */
	private class ChildViewHolder{
		
		public ImageView selectionIcon;

		public TextView displayNameView;
		public TextView statusView;
		public boolean isSelected = false;
	}	
	
	/**
	 * Adapter over mSearchBuddies. Rows are reused through convertView and rebound on every
	 * getView.
	 */
	private class BuddiesListAdapter extends BaseAdapter {

		private Context mContext;

		public BuddiesListAdapter(Context context) {
			mContext = context;
		}

		@Override
		public int getCount() {
			return mSearchBuddies.size();
		}

		@Override
		public Object getItem(int position) {
			return mSearchBuddies.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row has id 0; onItemClick goes by position instead.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (null == convertView) {
				convertView = newView(parent);
			}
			bindView(convertView, position);
			return convertView;
		}

		private View newView(ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			ChildViewHolder viewHolder = new ChildViewHolder();			
			View itemView = inflater.inflate(R.layout.new_buddy_item_view, parent, false);			
			viewHolder.selectionIcon = (ImageView) itemView.findViewById(R.id.check_icon);
			viewHolder.selectionIcon.setVisibility(View.VISIBLE);
			
			viewHolder.displayNameView = (TextView) itemView.findViewById(R.id.buddy_name);
			viewHolder.displayNameView.setSelected(true);
			viewHolder.statusView = (TextView) itemView.findViewById(R.id.buddy_status);

			itemView.setTag(viewHolder);		
			return itemView;
		}

		/**
		 * Updates view with information about the buddy.
		 * @param view item view to bind buddy data to and
		 * @param buddyIndex index of the buddy
		 */
		private void bindView(View view, int buddyIndex) {

			ChildViewHolder viewHolder = (ChildViewHolder) view.getTag();
			PeUIBuddy buddy = mSearchBuddies.get(buddyIndex);

			// name and capabilities  
			viewHolder.displayNameView.setText(buddy.getDisplayName());						

			// status message
			String statusText = "";
			// A non-empty note wins. Otherwise the buddy's state string resource is used, and -1
			// means no status text.
			if (TextUtils.isEmpty(buddy.getNote().trim())) {
				if (buddy.stateString()== -1) {
					statusText = "";
				} else {
					statusText = getResources().getString(buddy.stateString());
				}
			} else {
				statusText = buddy.getNote();
			}
			
			viewHolder.statusView.setText(statusText);

			updateSelectionStatus(viewHolder, buddy);
		}
	}	
    
    /**
     * Recipient value object. At least a name is expected, because the field text and its matching
     * rely on getName. Equality and hash cover uri, name, phone number and contact id.
     */
    private static class Recipient {

		private Long contactId;
        private String phoneNumber;
        private String name;
        private String uri;

        /**
         * A known contact becomes a contact-based recipient. Otherwise the number is normalized,
         * and its display form becomes the name.
         */
        public static Recipient fromPhoneNumber(String number) {
            ContactItem dcontact = RegisterService.getService().getContactManager().findContactByNumber(number);

			if(dcontact != null) {
                return Recipient.fromContact(dcontact);
            } else {
				Recipient recipient = new Recipient();
				recipient.setPhoneNumber(PhoneNumberUtils.normalize(number));
				recipient.setName(PhoneNumberUtils.formatForDisplay(recipient.getPhoneNumber()));

				return recipient;
        }
		}

		public static Recipient fromParticipant(Participant participant) {
			Recipient recipient = new Recipient();
			recipient.setUri(participant.getUri());
			recipient.setName(participant.getDisplayName());
			recipient.setContactId(participant.getContactId());
			recipient.setPhoneNumber(participant.getSmsPhoneNumber());
			
			return recipient;
		}
        
        /**
         * Only the contact id and name are set. The IM address is then derived from the contact id
         * in getRecipientImAdress.
         */
        public static Recipient fromContact(ContactItem contact) {
            Recipient recipient = new Recipient();
			recipient.setContactId(contact.getContactId());
            recipient.setName(contact.getDisplayName());
			
			return recipient;
		}

		public static Recipient fromBuddy(PeUIBuddy buddy) {
			Recipient recipient = new Recipient();
			recipient.setUri(buddy.getUri());
			recipient.setName(buddy.getDisplayName());

			return recipient;
        }
        
        /**
         * The address serves as both uri and name, the same shape verifyParticipantsEditText
         * builds.
         */
        public static Recipient fromEmail(String email) {
            Recipient recipient = new Recipient();
			recipient.setUri(email);
            recipient.setName(email);
			
			return recipient;			
        }

        @Override
        public String toString() {
			return String.format(
				"[name='%s' contactId=%s uri='%s' phoneNumber='%s']",
				getName(),
				(contactId != null ? contactId.toString() : "null"), 	
				getUri(),
				getPhoneNumber()
			);
		}

		@Override
		public boolean equals(Object obj) {
            // Object.equals is identity, so the same instance is equal at once.
            if (super.equals(obj)) {
                return true;
            } else if (obj == null) {
            	return false;
            }
			if (!(obj instanceof Recipient)) {
				return false;
			}
            Recipient recipient = (Recipient)obj;
            
            // For each field the null states must match first, and only then are the values
            // compared.
            if ((recipient.getUri() == null) != (getUri() == null)) {
            	return false;
            }
            if (getUri() != null && (!getUri().equals(recipient.getUri()))) {
            	return false;
            }
            if ((recipient.getName() == null) != (getName() == null)) {
            	return false;
            }
            if (getName() != null && (!getName().equals(recipient.getName()))) {
            	return false;
            }
            if ((recipient.getPhoneNumber() == null) != (getPhoneNumber() == null)) {
            	return false;
            }
            if (getPhoneNumber() != null && (!getPhoneNumber().equals(recipient.getPhoneNumber()))) {
            	return false;
            }
            if ((recipient.contactId == null) != (contactId == null)) {
            	return false;
            }
            if (contactId != null && (!contactId.equals(recipient.contactId))) {
            	return false;
            }
            return true;
		}

		@Override
		public int hashCode() {
			int hash = 17;
			hash = hash * 31 + (getUri() == null ? 0 : getUri().hashCode());
			hash = hash * 31 + (getName() == null ? 0 : getName().hashCode());
			hash = hash * 31 + (getPhoneNumber() == null ? 0 : getPhoneNumber().hashCode());
			// A null contact id contributes -1, which keeps it apart from a contact id whose hash
			// is 0.
			hash = hash * 31 + (contactId == null ? -1 : contactId.hashCode());
			return hash;
		}

        public Long getContactId() {
			return contactId;
		}

        public void setContactId(Long contactId) {
			this.contactId = contactId;
		}
        
        public String getPhoneNumber() {
			return phoneNumber;
		}

        public void setPhoneNumber(String phoneNumber) {
			this.phoneNumber = phoneNumber;
		}

        public String getName() {
			return name;
		}

        public void setName(String name) {
			this.name = name;
		}
        
        public String getUri() {
			return uri;
		}

        public void setUri(String uri) {
			this.uri = uri;
        }
        
    }

	@Override
	public void onItemClick(AdapterView<?> parent, View itemView, int pos, long id) {
		ChildViewHolder viewHolder = (ChildViewHolder) itemView.getTag();
		// The new state is the inverse of the row's shown check state; pos indexes mSearchBuddies
		// directly.
		boolean selected = !viewHolder.isSelected;	
		
		editParticipant(mSearchBuddies.get(pos), selected);
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.btn_save) {
			save();
		} else if (view.getId() == R.id.btn_cancel) {
			cancel();
		}
		else if(view.getId() == R.id.send_participant_btn){
			// Sending needs message text, valid recipient text and at least one recipient, checked
			// in that order. Validation may add typed e-mail addresses first.
			if(TextUtils.isEmpty(mEditContent.getText()))
				return;
			
			if (!verifyParticipantsEditText()) {
				return;
			}
			
			if(mRecipientList.size() == 0)
				return;
			
			initConversation(mEditContent.getText().toString());
			
		}
		
		else if(view.getId() == R.id.participant_edit) { 
			
			// Uses the same rule as makeBlockColorForPaticipantNames: a tap inside the committed
			// names, whose lengths plus one separator each sum to length2, moves the caret to the
			// end so the names stay intact.
			int pos = mRecipentsEditText.getSelectionStart();
			int length2 = 0;
			for (Recipient recipient : mRecipientList) {
				length2 += recipient.getName().length() + TOKEN_SIZE;
			}
			
			if (pos < length2) {
				int end = mRecipentsEditText.getText().length();
				mRecipentsEditText.setSelection(end);
			}
		}
	}	
}
