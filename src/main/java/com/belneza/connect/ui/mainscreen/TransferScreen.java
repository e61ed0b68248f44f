/*
 * Runs the call-transfer screen: the user dials a number on a tone-playing keypad, picks one of up
 * to four recent transfers, or searches local contacts and the enterprise directory, then chooses
 * a blind or consult transfer. onCreateContentView builds the views and the merged contact list.
 * onResume leaves the screen when no transfer is in progress, registers observers and starts the
 * recent-transfer and local-contact searches; onPause cancels searches, unregisters and releases
 * the tone generator. Three SearchListener instances feed results into the adapters and recent
 * items. A chosen number sits in the digits field or in the tag of mTransferOptionsLayout, and
 * doTransfer records it and places the call.
 */
package com.belneza.connect.ui.mainscreen;

import android.content.Context;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belneza.connect.ContactAdapter;
import com.belneza.connect.DirectoryDatabase;
import com.belneza.connect.EnterpriseAdapter;
import com.belneza.connect.HapticFeedback;
import com.belneza.connect.PresenceUIEngine;
import com.belneza.connect.R;
import com.belneza.connect.RADialer;
import com.belneza.connect.RADialerUIEngine;
import com.belneza.connect.RADialerUIListener;
import com.belneza.connect.TransferDatabase.TransferDatabase;
import com.belneza.connect.contact.DataContact.CPhoneData;
import com.belneza.connect.jni.ax.AxLog;
import com.belneza.connect.jni.callcontrol.CcApi;
import com.belneza.connect.jni.transmgr.DirectoryUserEntry;
import com.belneza.connect.jni.transmgr.TransMgrApi;
import com.belneza.connect.manager.AppPermissionManager;
import com.belneza.connect.manager.ScreenManager;
import com.belneza.connect.search.ContactNumberEntry;
import com.belneza.connect.search.EnterpriseNumberEntry;
import com.belneza.connect.search.GlobalSearchManager;
import com.belneza.connect.search.GlobalSearchManager.SearchObserver;
import com.belneza.connect.search.SearchEntry;
import com.belneza.connect.search.SearchError;
import com.belneza.connect.search.SearchResultSet;
import com.belneza.connect.search.SearchableService.SearchType;
import com.belneza.connect.search.service.ContactSearchManager;
import com.belneza.connect.search.service.ContactSearchManager.ContactEntry;
import com.belneza.connect.search.service.ContactSearchManager.ContactNumberResultSet;
import com.belneza.connect.search.service.ContactSearchManager.ContactSearchResultSet;
import com.belneza.connect.search.service.DirectorySearchManager.DirectorySearchResultSet;
import com.belneza.connect.search.service.TransferSearchManager.TransferEntry;
import com.belneza.connect.search.service.TransferSearchManager.TransferSearchResultSet;
import com.belneza.connect.ui.DetailContactApartScreen;
import com.belneza.connect.ui.FontTextView;
import com.belneza.connect.ui.KeypadButton;
import com.belneza.connect.ui.RecentTransferItem;
import com.belneza.connect.ui.mergeadapter.MergeAdapter;
import com.belneza.connect.ui.slidingmenu.framework.ActionBar;
import com.belneza.connect.ui.slidingmenu.framework.RADialerMainScreenAbstract;
import com.belneza.connect.util.NewRelicHelpers;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Transfer screen
 */
public class TransferScreen extends RADialerMainScreenAbstract implements View.OnClickListener, AdapterView.OnItemClickListener, RADialerUIListener, PresenceUIEngine.PeUIEngineListener {

    /**
     * Stream number for tone events. In this case Music PCM stream type.
     */
    private static final int DIAL_TONE_STREAM_TYPE = AudioManager.STREAM_MUSIC;

    /** The DTMF tone, volume relative to other sounds. Range is 0-100. */
    private static final int TONE_RELATIVE_VOLUME = 80;

    /** The DTMF tone length in milliseconds */
    private static final int TONE_LENGTH_MS = 150;

    /**
     * Null until the first audible key press; playTone replaces it on every press and onPause
     * releases it and sets it back to null.
     */
    private ToneGenerator mToneGenerator; // The ToneGenerator used for the DTMF event.

    /**
     * Guards mToneGenerator so the checks in onResume and onPause and the replace-and-start
     * sequence in playTone each run as a unit.
     */
    private Object mToneGeneratorLock = new Object();

    /**
     * Vibrates once for each keypad or delete press through keyPressed.
     */
    private HapticFeedback mHaptic = new HapticFeedback();

    /** digits EditText */
    private EditText mDigitsEditText;

    /** delete button */
    private View mDeleteView;

    /** TextView to show hint */
    private TextView mHintTextView;
    /**
     * Made visible by updateRecentTransfers only when the deduplicated recent list is empty, and
     * hidden otherwise.
     */
    private TextView mNoRecentTransferTextView;

    /** search contact view */
    private View mTranferSearchView;

    /** transfer blind button */
    private Button mTransferBlindBtn;

    /** transfer consult button */
    private Button mTransferConsultBtn;

    /** Text of transfer blind button */
    private TextView mTransferBlindTextView;

    /** Text of transfer consult button */
    private TextView mTransferConsultTextView;

    /** Recent transfer one*/
    private RecentTransferItem mRecentOne;

    /** Recent transfer two*/
    private RecentTransferItem mRecentTwo;

    /** Recent transfer three*/
    private RecentTransferItem mRecentThree;

    /** Recent transfer four*/
    private RecentTransferItem mRecentFour;

    /** contact list view */
    private ListView mAllContactListView;

    /** local contact adapter */
    private ContactAdapter mLocalContactAdapter;

    /** Contact search listener */
    private SearchListener mTransferSearchListener;

    /** Local contact search listener */
    private SearchListener mLocalContactSearchListener;

    /** Enterprise contact search listener */
    private SearchListener mEnterpriseSearchListener;

    /** contact EditText */
    private EditText mSearchContactEditText;

    /** all contact list layout */
    private View mTransferContactParentView;

    /**
     * Clicking it closes the contact list overlay through displayTransferContactListLayout(false),
     * which also hides the soft keyboard and restores the header.
     */
    private View mTransferContactBackView;

    /**
     * Shown only while the contact search field holds text, as set by
     * TransferContactListTextWatcher; clicking it empties the field, which in turn reschedules the
     * debounced search.
     */
    private View mTransferContactClearView;

    /** Options of transfer */
    private RelativeLayout mTransferOptionsLayout;

    /** Layout of blind transfer button */
    private RelativeLayout mBlindTransferOptionLayout;

    /** Layout of consult transfer button */
    private RelativeLayout mConsultTransferOptionLayout;

    /** Text of hide transfer option*/
    private TextView mHideTransferOptionsTextView;

    /**
     * Holds one EnterpriseNumberEntry per non-empty number of each directory user found, so one
     * person can fill up to four rows.
     */
    private EnterpriseAdapter mEnterpriseAdapter;

    /**
     * Combines four pieces in a fixed order: enterprise title row, enterprise rows, the
     * searching/matching row, then local contact rows; onItemClick's position arithmetic depends
     * on this order.
     */
    private MergeAdapter mMergeAdapter;

    /**
     * Holds the "searching" or "enter a name" text; hidden once directory results arrive and shown
     * again when a new enterprise search starts.
     */
    private View mSearchingTextLayout;

    /**
     * Hidden when the user reveals the enterprise rows through the matching view, and shown again
     * by searchEnterpriseContacts.
     */
    private View mSearchingDiretoryView;
    private TextView mSearchingDiretoryTextView;

    /**
     * Tappable summary of the directory hit count or error text; it only reveals the enterprise
     * rows when the adapter has at least one entry.
     */
    private View mMatchingDirectoryView;
    private View mMatchingDirectoryIconView;
    private TextView mMatchingDirectoryTextView;
    /**
     * Title above the local results, visible only while the contact query has non-blank text.
     */
    private FontTextView mLocalMatchTextView;

    /**
     * Tracks whether the enterprise rows are active in mMergeAdapter, which changes how
     * onItemClick maps a list position to an adapter index.
     */
    private boolean mIsEnterpriseListActive = false;

    /**
     * Debounce timer for the contact search field; created in onCreateContentView, so it handles
     * messages on the main thread.
     */
    private Handler mSearchTypingHandler;

    /**
     * The single message code the debounce handler reacts to; each keystroke removes any pending
     * copy before posting a new one.
     */
    private int SEARCH_TYPING_WHAT = 1;

    /**
     * Idle delay in milliseconds after the last keystroke before local and enterprise searches
     * run.
     */
    private int SEARCH_TYPING_INTERVAL = ContactSearchManager.GLOBAL_SEARCH_TYPING_INTERVAL;

    /**
     * True from the latest keystroke until the debounce message fires; while true,
     * searchEnterpriseContacts returns without searching.
     */
    private boolean mIsTyping = false;

    /**
     * True when the active call is SIP or cell-data; decides whether the consult button and
     * consult option can be used. Set in onResume.
     */
    private boolean mIsTranferringVoIPCall = true;

    /** limit spamming user */
    private long mPreviousDialPressTime = 0;
    /**
     * Minimum gap in milliseconds between two accepted transfer presses in doTransfer; a gap equal
     * to it is still rejected because the test is less-than-or-equal.
     */
    private long DIAL_BUTTON_PRESS_INTERVAL = 1000;

    /**
     * Creates the screen and stores the screen type through packInitParams; this is the way to
     * build it so the init params are set.
     */
    public static TransferScreen newInstance(int screenType) {
        TransferScreen screen = new TransferScreen();
        screen.packInitParams(screenType);
        return screen;
    }

    /**
     * Inflates the layout, caches every view, assembles the merged contact list, wires all click
     * and text listeners to this screen and creates the debounce handler. Searches do not start
     * here; onResume starts them.
     */
    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AxLog.d("TransferScreen.onCreateContentView()\n");

        mRootView = inflater.inflate(R.layout.transfer_layout, container, false);
        mTranferSearchView = mRootView.findViewById(R.id.transfer_search_view);
        mDigitsEditText = (EditText)mRootView.findViewById(R.id.transfer_digits);
        mDeleteView = mRootView.findViewById(R.id.transfer_delete);
        mTransferBlindBtn = (Button) mRootView.findViewById(R.id.transfer_blind_btn);
        mTransferConsultBtn = (Button) mRootView.findViewById(R.id.transfer_consult_btn);
        mNoRecentTransferTextView = (TextView) mRootView.findViewById(R.id.no_recent_transfers);
        mHintTextView = (TextView) mRootView.findViewById(R.id.hint_title);
        mTransferBlindTextView = (TextView) mRootView.findViewById(R.id.transfer_blind_textview);
        mTransferConsultTextView = (TextView) mRootView.findViewById(R.id.transfer_consult_textview);

        mRecentOne = (RecentTransferItem) mRootView.findViewById(R.id.recent_one);
        mRecentTwo = (RecentTransferItem) mRootView.findViewById(R.id.recent_two);
        mRecentThree = (RecentTransferItem) mRootView.findViewById(R.id.recent_three);
        mRecentFour = (RecentTransferItem) mRootView.findViewById(R.id.recent_four);

        mTransferContactParentView = mRootView.findViewById(R.id.transfer_contact_list_layout);
        mTransferContactBackView = mRootView.findViewById(R.id.contact_list_back_view);
        mTransferContactClearView = mRootView.findViewById(R.id.contact_list_clear);
        mSearchContactEditText = (EditText) mRootView.findViewById(R.id.transfer_contact_search);
        mAllContactListView = (ListView) mRootView.findViewById(R.id.contact_list_view);

        mMergeAdapter = new MergeAdapter();

        //
        // Initialize merger contact list view
        //
        mMergeAdapter = new MergeAdapter();
        mLocalContactAdapter = new ContactAdapter(mContext);

        mEnterpriseAdapter = new EnterpriseAdapter(mContext);

        View enterpriseContactTitleLayout;

        // Header rows are inflated with no parent because they are added to the list through
        // mMergeAdapter rather than attached to the layout directly.
        LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        enterpriseContactTitleLayout = layoutInflater.inflate(R.layout.enterprise_title_view, null, false);
        View searchingLocalContactLayout = layoutInflater.inflate(R.layout.search_enterprise_matching_view, null, false);
        mSearchingDiretoryView = searchingLocalContactLayout.findViewById(R.id.searching_directory_view);
        mSearchingTextLayout = searchingLocalContactLayout.findViewById(R.id.searching_text_layout);
        mSearchingDiretoryTextView = (TextView) searchingLocalContactLayout.findViewById(R.id.searching_directory_textview);

        mMatchingDirectoryView = searchingLocalContactLayout.findViewById(R.id.matching_directory_view);
        mMatchingDirectoryIconView = searchingLocalContactLayout.findViewById(R.id.matching_directory_icon);
        mMatchingDirectoryTextView = (TextView) searchingLocalContactLayout.findViewById(R.id.matching_directory_click_to_view);
        mLocalMatchTextView = (FontTextView) searchingLocalContactLayout.findViewById(R.id.local_contact_title);

        // Order matters: the enterprise title is position 0, which onItemClick never treats as
        // selectable, and the searching/matching row sits between the two adapters.
        mMergeAdapter.addView(enterpriseContactTitleLayout);
        mMergeAdapter.addAdapter(mEnterpriseAdapter);

        mMergeAdapter.addView(searchingLocalContactLayout);
        mMergeAdapter.addAdapter(mLocalContactAdapter);

        mAllContactListView.setAdapter(mMergeAdapter);

        // Register the click listener for the clicks on these button(s).
        mAllContactListView.setOnItemClickListener(this);

        mTransferOptionsLayout = (RelativeLayout) mRootView.findViewById(R.id.transfer_option_layout);
        mBlindTransferOptionLayout = (RelativeLayout) mRootView.findViewById(R.id.blind_transfer_layout);
        mConsultTransferOptionLayout = (RelativeLayout) mRootView.findViewById(R.id.consult_transfer_layout);
        mHideTransferOptionsTextView = (TextView) mRootView.findViewById(R.id.hide_transfer_options);

        // The digits watcher drives the delete button, hint and transfer buttons; the contact
        // watcher drives the debounced search.
        mDigitsEditText.addTextChangedListener(new TransferNumberTextWatcher());
        mSearchContactEditText.addTextChangedListener(new TransferContactListTextWatcher());

        mDeleteView.setOnClickListener(this);
        mTranferSearchView.setOnClickListener(this);
        mHintTextView.setOnClickListener(this);
        mTransferContactBackView.setOnClickListener(this);
        mTransferContactClearView.setOnClickListener(this);
        mTransferBlindBtn.setOnClickListener(this);
        mTransferConsultBtn.setOnClickListener(this);
        mBlindTransferOptionLayout.setOnClickListener(this);
        mConsultTransferOptionLayout.setOnClickListener(this);
        mHideTransferOptionsTextView.setOnClickListener(this);
        mMatchingDirectoryView.setOnClickListener(this);

        // Add onclick listener for Recent Transfers
        mRecentOne.setOnClickListener(this);
        mRecentTwo.setOnClickListener(this);
        mRecentThree.setOnClickListener(this);
        mRecentFour.setOnClickListener(this);

        // Separate listener objects let each search type be canceled on its own, since
        // GlobalSearchManager.cancelSearch takes the listener as its key.
        mLocalContactSearchListener = new SearchListener();
        mEnterpriseSearchListener = new SearchListener();
        mTransferSearchListener = new SearchListener();

        // Initialize the buttons.
        KeypadButton buttonOne = (KeypadButton) mRootView.findViewById(R.id.one);
        KeypadButton buttonTwo = (KeypadButton) mRootView.findViewById(R.id.two);
        KeypadButton buttonThree = (KeypadButton) mRootView.findViewById(R.id.three);
        KeypadButton buttonFour = (KeypadButton) mRootView.findViewById(R.id.four);
        KeypadButton buttonFive = (KeypadButton) mRootView.findViewById(R.id.five);
        KeypadButton buttonSix = (KeypadButton) mRootView.findViewById(R.id.six);
        KeypadButton buttonSeven = (KeypadButton) mRootView.findViewById(R.id.seven);
        KeypadButton buttonEight = (KeypadButton) mRootView.findViewById(R.id.eight);
        KeypadButton buttonNine = (KeypadButton) mRootView.findViewById(R.id.nine);
        KeypadButton buttonStar = (KeypadButton) mRootView.findViewById(R.id.star);
        KeypadButton buttonZero = (KeypadButton) mRootView.findViewById(R.id.zero);
        KeypadButton buttonPound = (KeypadButton) mRootView.findViewById(R.id.pound);

        // Each key gets its digit plus a secondary label; the matching DTMF tone and key code are
        // chosen in onClick by view id.
        buttonOne.setStringData("1", "");
        buttonTwo.setStringData("2", "ABC");
        buttonThree.setStringData("3", "DEF");
        buttonFour.setStringData("4", "GHI");
        buttonFive.setStringData("5", "JKL");
        buttonSix.setStringData("6", "MNO");
        buttonSeven.setStringData("7", "PQRS");
        buttonEight.setStringData("8", "TUV");
        buttonNine.setStringData("9", "WXYZ");
        buttonStar.setStringData("*", ",");
        buttonZero.setStringData("0", "+");
        buttonPound.setStringData("#", ";");

        Resources resources = getResources();
        // Every key uses the same pair of colors, read from resources once through the cached
        // Resources object.
        buttonOne.setTextLineColor(resources.getColor(R.color.black_light), resources.getColor(R.color.grey_lower));
        buttonTwo.setTextLineColor(resources.getColor(R.color.black_light), resources.getColor(R.color.grey_lower));
        buttonThree.setTextLineColor(resources.getColor(R.color.black_light), resources.getColor(R.color.grey_lower));
        buttonFour.setTextLineColor(resources.getColor(R.color.black_light), resources.getColor(R.color.grey_lower));
        buttonFive.setTextLineColor(resources.getColor(R.color.black_light), resources.getColor(R.color.grey_lower));
        buttonSix.setTextLineColor(resources.getColor(R.color.black_light), resources.getColor(R.color.grey_lower));
        buttonSeven.setTextLineColor(resources.getColor(R.color.black_light), resources.getColor(R.color.grey_lower));
        buttonEight.setTextLineColor(resources.getColor(R.color.black_light), resources.getColor(R.color.grey_lower));
        buttonNine.setTextLineColor(resources.getColor(R.color.black_light), resources.getColor(R.color.grey_lower));
        buttonStar.setTextLineColor(resources.getColor(R.color.black_light), resources.getColor(R.color.grey_lower));
        buttonZero.setTextLineColor(resources.getColor(R.color.black_light), resources.getColor(R.color.grey_lower));
        buttonPound.setTextLineColor(resources.getColor(R.color.black_light), resources.getColor(R.color.grey_lower));

        buttonOne.setOnClickListener(this);
        buttonTwo.setOnClickListener(this);
        buttonThree.setOnClickListener(this);
        buttonFour.setOnClickListener(this);
        buttonFive.setOnClickListener(this);
        buttonSix.setOnClickListener(this);
        buttonSeven.setOnClickListener(this);
        buttonEight.setOnClickListener(this);
        buttonNine.setOnClickListener(this);
        buttonStar.setOnClickListener(this);
        buttonZero.setOnClickListener(this);
        buttonPound.setOnClickListener(this);

        // When the debounce message arrives, clears mIsTyping first so searchEnterpriseContacts is
        // allowed to run, then searches both sources with the current field text.
        mSearchTypingHandler = new Handler() {
            public void handleMessage(Message msg) {
                if (msg.what == SEARCH_TYPING_WHAT) {
                    mIsTyping = false;
                    // Search local contactList
                    searchLocalContacts();

                    // Search in enterprise contactList
                    searchEnterpriseContacts();
                }
            }
        };

        return mRootView;
    }

    @Override
    public void loadHeader() {
        super.createHeader(R.layout.screen_header_common_layout);
    }

    /**
     * The close icon ends the transfer state in the UI engine before leaving, so returning to this
     * screen later would hit the isTransferringCall check in onResume and go back again.
     */
    @Override
    public void refreshActionBarContent() {
        mActionBar.setMenuBackgroundAndCallBack(R.id.img_right_icon_two, R.drawable.icon_close, new ActionBar.MenuCallBack() {
            @Override
            public void doAction() {
                RADialerUIEngine.getInstance().getUIState().endCallTransfer();
                backToPreviousScreen();
            }
        });
        mActionBar.setPrimaryTitle(R.string.transfer);
    }

    /**
     * Returns to the previous screen right away if the UI state says no transfer is in progress;
     * otherwise configures consult availability from the call type, registers for call and
     * presence updates, and schedules the initial searches.
     */
    @Override
    public void onResume() {
        super.onResume();
        AxLog.d("TransferScreen.onResume()\n");
        RADialerUIEngine uiEngine = RADialerUIEngine.getInstance();
        if (uiEngine != null) {
            if (!uiEngine.getUIState().isTransferringCall()) {
                // We are not in transfer call status.
                // Maybe call is ended.
                backToPreviousScreen();
                return;
            }

            // Reads the active call's type; if getActiveCall returned null here the field access
            // would throw, so this relies on a transfer implying an active call.
            CcApi.callStateObject selectedCall = uiEngine.getUIState().getActiveCall();

            // Determine whether the selected call is VoIP or not. (VoIP also conference)
            mIsTranferringVoIPCall = (selectedCall.type == CcApi.CallTypeSIP
                    || selectedCall.type == CcApi.CallTypeCellData)
                    ? true : false;
            // Only disables the consult button for non-VoIP calls; for VoIP calls its enabled
            // state is left to TransferNumberTextWatcher, which ties it to whether digits are
            // present.
            if (!mIsTranferringVoIPCall) {
                mTransferConsultBtn.setEnabled(mIsTranferringVoIPCall);
            }
            // Hides the consult choice in the transfer-options panel for non-VoIP calls, so a
            // recent or contact pick can only be blind-transferred.
            mConsultTransferOptionLayout.setVisibility(!mIsTranferringVoIPCall ? View.GONE : View.VISIBLE);

            uiEngine.addRADialerUIObserver(this);
            PresenceUIEngine.getInstance().addUIEngineObserver(this);

            // Points the hardware volume keys at the music stream that keypad tones play on;
            // skipped when a tone generator already exists.
            synchronized (mToneGeneratorLock) {
                if (mToneGenerator == null) {
                    mContext.setVolumeControlStream(DIAL_TONE_STREAM_TYPE);
                }
            }

            // Posts both searches 100 ms after resume on the main thread; the enterprise search is
            // not started here and runs only after typing in the contact field.
            Handler h = new Handler();
            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    searchRecentTransfers();
                    searchLocalContacts();
                }
            }, 100);
        }
    }

    /**
     * Undoes onResume: cancels all three searches so late results are not applied, hides the
     * keyboard, unregisters both observers and frees the tone generator.
     */
    @Override
    public void onPause() {
        super.onPause();
        AxLog.d("TransferScreen.onPause()\n");

        //
        // Cancel the search (if it is in progress)
        //
        GlobalSearchManager.getInstance().cancelSearch(mTransferSearchListener);
        GlobalSearchManager.getInstance().cancelSearch(mLocalContactSearchListener);
        GlobalSearchManager.getInstance().cancelSearch(mEnterpriseSearchListener);

        mContext.displaySoftKeyBoard(mSearchContactEditText, false);

        RADialerUIEngine.getInstance().removeRADialerUIObserver(this);
        PresenceUIEngine.getInstance().removeUIEngineObserver(this);

        // playTone makes a new ToneGenerator on the next key press.
        synchronized (mToneGeneratorLock) {
            if (mToneGenerator != null) {
                mToneGenerator.release();
                mToneGenerator = null;
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AxLog.d("TransferScreen.onDestroy()\n");
    }

    /**
     * Ignores the payload and re-checks the UI state on every call event, leaving the screen as
     * soon as the transfer is no longer in progress.
     */
    @Override
    public void callStateObjectReceived(CcApi.callStateObject callStateObject) {
        RADialerUIEngine uiEngine = RADialerUIEngine.getInstance();
        if (!uiEngine.getUIState().isTransferringCall()) {
            // Current active call has been ended
            backToPreviousScreen();
            return;
        }
    }

    /**
     * search recent transfers list
     */
    private void searchRecentTransfers()
    {
        // Cancels any running recent-transfer search before starting a new one with an empty
        // query, so only one result set per listener is in flight.
        GlobalSearchManager searchManager = GlobalSearchManager.getInstance();
        searchManager.cancelSearch(mTransferSearchListener);

        // Start a new search
        searchManager.search(mContext, mTransferSearchListener, SearchType.TRANSFERS_SEARCH, "");
    }

    /**
     * search contacts locally
     */
    private void searchLocalContacts()
    {
        // An empty or whitespace-only query is still searched, with hasQuery false, and the local
        // match title is hidden; a query like "an" sets hasQuery true.
        GlobalSearchManager searchManager = GlobalSearchManager.getInstance();
        String query = mSearchContactEditText.getText().toString();
        boolean hasQuery = query.trim().length() > 0;
        mLocalMatchTextView.setVisibility(hasQuery ? View.VISIBLE : View.GONE);

        searchManager.cancelSearch(mLocalContactSearchListener);

        // Start a new search
        searchManager.search(mContext, mLocalContactSearchListener, SearchType.LOCAL_CONTACTS_SEARCH, query, hasQuery);
    }

    /**
     * search contacts from enterprises contacts
     */
    private void searchEnterpriseContacts()
    {
        // Returns while the debounce window is open, so a call made mid-typing does nothing; the
        // handler clears mIsTyping before calling again.
        if ( mIsTyping ) {
            return;
        }

        // Resets the directory section before each search: hides the count row and the enterprise
        // rows and clears the flag onItemClick uses for offsets.
        mMatchingDirectoryView.setVisibility(View.GONE);
        mMergeAdapter.setActive(mEnterpriseAdapter, false);

        mIsEnterpriseListActive = false;

        GlobalSearchManager searchManager = GlobalSearchManager.getInstance();
        String query = mSearchContactEditText.getText().toString();

        searchManager.cancelSearch(mEnterpriseSearchListener);
        mSearchingDiretoryView.setVisibility(View.VISIBLE);
        mSearchingTextLayout.setVisibility(View.VISIBLE);

        // A blank query only shows the prompt to type a name and starts no directory search, so
        // the enterprise rows stay hidden until a non-blank query returns results.
        if ( TextUtils.isEmpty(query.trim()) ) {
            mSearchingDiretoryTextView.setText(R.string.enter_name_above_to_search_directory);
        } else {
            mSearchingDiretoryTextView.setText(R.string.searching_enterprise_directory);
            // Start a new search
            searchManager.search(mContext, mEnterpriseSearchListener, SearchType.ENTERPRISE_CONTACTS_SEARCH, query);
        }
    }

    /**
     * Plays nothing when the ringer is silent or vibrate. Otherwise stops and releases any
     * previous generator, builds a new one at volume 80 on the music stream and plays the tone for
     * 150 ms, all under the lock shared with onPause.
     */
    private void playTone(int tone) {
        AudioManager audioManager =
                (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        int ringerMode = audioManager.getRingerMode();
        if ((ringerMode == AudioManager.RINGER_MODE_SILENT)
                || (ringerMode == AudioManager.RINGER_MODE_VIBRATE)) {
            return;
        }

        synchronized (mToneGeneratorLock) {
            if ( mToneGenerator != null ) {
                mToneGenerator.stopTone();
                mToneGenerator.release();
            }

            mToneGenerator = new ToneGenerator(DIAL_TONE_STREAM_TYPE, TONE_RELATIVE_VOLUME);
            mToneGenerator.startTone(tone, TONE_LENGTH_MS);
        }
    }

    /**
     * Vibrates, then feeds a synthetic ACTION_DOWN key event into the digits field so the EditText
     * inserts the digit or handles delete itself, which fires TransferNumberTextWatcher.
     */
    private void keyPressed(int keyCode) {
        mHaptic.vibrate();
        KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
        mDigitsEditText.onKeyDown(keyCode, event);
    }

    /**
     * Wall-clock time in milliseconds, used only for the press-rate check in doTransfer.
     */
    private long getCurrentTimeInMillis() {
        Calendar cal = Calendar.getInstance();
        return cal.getTimeInMillis();
    }

    /**
     * Does nothing for an empty number. Otherwise applies the press-rate limit, records the
     * number, clears and hides the dial state, returns to the previous screen, then sets the
     * consult flag and places the audio call.
     */
    private void doTransfer(boolean isConsult, String number) {
        if (number.length() > 0) {
            long currentTimeInMillis = getCurrentTimeInMillis();

            // The press time is stored before the check, so rejected presses also restart the
            // window. Example: presses at 5000, 5800 and 6500 ms give gaps of 800 and 700, so the
            // second and third are both rejected.
            long diff = currentTimeInMillis - mPreviousDialPressTime;
            mPreviousDialPressTime = currentTimeInMillis;
            if (diff <= DIAL_BUTTON_PRESS_INTERVAL) {
                Toast.makeText(mContext, getString(R.string.action_too_fast_please_wait), Toast.LENGTH_SHORT).show();
                return;
            }

            AxLog.i("TransferScreen.doTransfer(): Making call. isConsult=" + isConsult + " - number=%s \n", number);
            RADialerUIEngine uiEngine = RADialerUIEngine.getInstance();

            // A consult transfer hands the number to the UI engine to store later, while a blind
            // transfer writes it to the transfer database now, with an empty name and the current
            // time.
            if (isConsult) {
                ContactNumberEntry contactEntry = new ContactNumberEntry();
                contactEntry.mName = "";
                contactEntry.mPhoneNumber = number;
                uiEngine.setWaitToAddTransferDatabaseEnty(contactEntry);
            } else {
                // Save transfer number to transfer database
                TransferDatabase transferDatabase = TransferDatabase.getInstance();
                transferDatabase.addTransfer("", number, System.currentTimeMillis());
                transferDatabase.closeDatabase();
            }

            // Local UI is reset and the screen left before the call is placed, so the digits field
            // is empty if this screen is shown again.
            mDigitsEditText.setText("");
            displayTransferOption(false);
            backToPreviousScreen();

            // The consult flag is set before makeAudioCall so the engine can read it while placing
            // the call.
            uiEngine.getUIState().setIsConsultTransfer(isConsult);
            uiEngine.makeAudioCall(number);

            //Report to New relic
            NewRelicHelpers.recordTransferEvents(isConsult, number);
        }
    }

    /**
     * Dispatches on view id: keypad keys play a DTMF tone and type a digit, recent items and
     * option buttons route a number to the options panel or to doTransfer, and the remaining ids
     * open or close overlays.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.one) {
            playTone(ToneGenerator.TONE_DTMF_1);
            keyPressed(KeyEvent.KEYCODE_1);
        } else if (view.getId() == R.id.two) {
            playTone(ToneGenerator.TONE_DTMF_2);
            keyPressed(KeyEvent.KEYCODE_2);
        } else if (view.getId() == R.id.three) {
            playTone(ToneGenerator.TONE_DTMF_3);
            keyPressed(KeyEvent.KEYCODE_3);
        } else if (view.getId() == R.id.four) {
            playTone(ToneGenerator.TONE_DTMF_4);
            keyPressed(KeyEvent.KEYCODE_4);
        } else if (view.getId() == R.id.five) {
            playTone(ToneGenerator.TONE_DTMF_5);
            keyPressed(KeyEvent.KEYCODE_5);
        } else if (view.getId() == R.id.six) {
            playTone(ToneGenerator.TONE_DTMF_6);
            keyPressed(KeyEvent.KEYCODE_6);
        } else if (view.getId() == R.id.seven) {
            playTone(ToneGenerator.TONE_DTMF_7);
            keyPressed(KeyEvent.KEYCODE_7);
        } else if (view.getId() == R.id.eight) {
            playTone(ToneGenerator.TONE_DTMF_8);
            keyPressed(KeyEvent.KEYCODE_8);
        } else if (view.getId() == R.id.nine) {
            playTone(ToneGenerator.TONE_DTMF_9);
            keyPressed(KeyEvent.KEYCODE_9);
        } else if (view.getId() == R.id.zero) {
            playTone(ToneGenerator.TONE_DTMF_0);
            keyPressed(KeyEvent.KEYCODE_0);
        } else if (view.getId() == R.id.pound) {
            playTone(ToneGenerator.TONE_DTMF_P);
            keyPressed(KeyEvent.KEYCODE_POUND);
        } else if (view.getId() == R.id.star) {
            playTone(ToneGenerator.TONE_DTMF_S);
            keyPressed(KeyEvent.KEYCODE_STAR);
        } else if (view.getId() == R.id.recent_one) {
            // A recent item stores its number as the options panel tag; blind_transfer_layout and
            // consult_transfer_layout later read that tag back.
            mTransferOptionsLayout.setTag(mRecentOne.getTransferEntry().getTransferNumber());
            displayTransferOption(true);
        } else if (view.getId() == R.id.recent_two) {
            mTransferOptionsLayout.setTag(mRecentTwo.getTransferEntry().getTransferNumber());
            displayTransferOption(true);
        } else if (view.getId() == R.id.recent_three) {
            mTransferOptionsLayout.setTag(mRecentThree.getTransferEntry().getTransferNumber());
            displayTransferOption(true);
        } else if (view.getId() == R.id.recent_four) {
            mTransferOptionsLayout.setTag(mRecentFour.getTransferEntry().getTransferNumber());
            displayTransferOption(true);
        }  else if (view.getId() == R.id.transfer_delete) {
            keyPressed(KeyEvent.KEYCODE_DEL);
        } else if (view.getId() == R.id.contact_list_clear) {
            mSearchContactEditText.setText("");
        } else if (view.getId() == R.id.transfer_blind_btn) {
            // The bottom buttons transfer the typed digits; TransferNumberTextWatcher keeps them
            // disabled while the field is empty, and doTransfer also ignores an empty string.
            doTransfer(false, mDigitsEditText.getText().toString());
        } else if (view.getId() == R.id.transfer_consult_btn) {
            doTransfer(true, mDigitsEditText.getText().toString());
        } else if (view.getId() == R.id.blind_transfer_layout) {
            // Reads the number stored in the tag by whichever list or recent item opened the
            // panel; the panel is only shown after a tag is set.
            doTransfer(false, mTransferOptionsLayout.getTag().toString());
        }  else if (view.getId() == R.id.consult_transfer_layout) {
            doTransfer(true, mTransferOptionsLayout.getTag().toString());
        } else if (view.getId() == R.id.hide_transfer_options) {
            displayTransferOption(false);
        } else if (view.getId() == R.id.transfer_search_view || view.getId() == R.id.hint_title) {
            displayTransferContactListLayout(true);
        } else if (view.getId() == R.id.contact_list_back_view) {
            displayTransferContactListLayout(false);
        } else if (view.getId() == R.id.matching_directory_view) {
            // Reveals the enterprise rows only when there are results; with zero matches the tap
            // does nothing and the row keeps showing the no-match text.
            if (mEnterpriseAdapter.getCount() > 0) {
                mSearchingDiretoryView.setVisibility(View.GONE);
                mMergeAdapter.setActive(mEnterpriseAdapter, true);
                mIsEnterpriseListActive = true;
            }
        }
    }

    /**
     * Ignores position 0, the enterprise title. An enterprise row opens the options panel with its
     * number; a local row either opens the contact detail overlay or, for a single-number entry,
     * opens the options panel directly.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent.getId() == R.id.contact_list_view) {
            //
            // We should not allow the user to select the header item
            //
            if (position == 0) {
                return;
            }

            // The arithmetic assumes these rows: title at 0, then the enterprise rows only while
            // they are active, then one searching/matching row, then the local contacts.
            int itemIndex = position;
            int firstSectionListSize = 0;
            itemIndex -= 1; // position of Title in the list
            if (mIsEnterpriseListActive) {
                firstSectionListSize = mEnterpriseAdapter.getCount();
                if (itemIndex < firstSectionListSize) {
                    // Hide SoftKeyboard
                    mContext.displaySoftKeyBoard(mSearchContactEditText, false);

                    // We have selected item from first list.
                    EnterpriseNumberEntry entry = (EnterpriseNumberEntry) mEnterpriseAdapter.getItem(itemIndex);
                    mTransferOptionsLayout.setTag(entry.number);
                    displayTransferOption(true);
                    return;
                }
                firstSectionListSize += 1; // position of Title in the list
            } else {
                // With the enterprise rows inactive, only the title and the searching/matching row
                // come before the local contacts, so local index = position - 2.
                firstSectionListSize = 1;
            }

            // Example with 3 enterprise rows active: position 5 gives 5 - 1 = 4, not below 3, then
            // 5 - (4 + 1) = 0, the first local contact.
            itemIndex = position - (firstSectionListSize + 1); // Subtract 1 for the title for the second section
            int secondSectionListSize = mLocalContactAdapter.getCount();
            if (itemIndex < secondSectionListSize) {
                // Hide SoftKeyboard
                mContext.displaySoftKeyBoard(mSearchContactEditText, false);
                // We have selected item from second list.
                SearchEntry entryObj = mLocalContactAdapter.getItem(itemIndex);
                // Whole-contact results open the detail overlay limited to numbers, whose row
                // clicks are handled by OverlayDetailContactItemClickListener; number results skip
                // the overlay.
                if(entryObj instanceof ContactSearchManager.ContactEntry) {
                    // Get Displayed contact entry
                    ContactSearchManager.ContactEntry entry = (ContactSearchManager.ContactEntry)entryObj;

                    // Setup data for detailContactActivityOverlay
                    Bundle bundle = new Bundle();
                    bundle.putInt("contactId", (int)entry.getId());
                    bundle.putString("contactName", entry.getName());
                    bundle.putBoolean("isDisplayNumberOnly", true);
                    bundle.putInt("typeDetail", 0);

                    ScreenManager.getInstance().openOverlayDetailContact(bundle,
                            new OverlayDetailContactItemClickListener());
                }
                else if (entryObj instanceof ContactNumberEntry) {
                    ContactNumberEntry contactNumberEntry = (ContactNumberEntry)entryObj;

                    String number = contactNumberEntry.mPhoneNumber;
                    // A number entry with no number is ignored, leaving the panel closed and its
                    // previous tag unused.
                    if ( TextUtils.isEmpty(number) ) {
                        return;
                    }
                    mTransferOptionsLayout.setTag(number);
                    displayTransferOption(true);
                }
            }
        }
    }

    /**
     * hide Transfer Option or all contacts
     */
    public boolean hideOverlayLayouts()
    {
        // Closes only the topmost layer: the options panel first, else the contact list. Returns
        // true when it closed something and false when neither was visible.
        if (mTransferOptionsLayout.getVisibility() == View.VISIBLE) {
            displayTransferOption(false);
            return true;
        } else if (mTransferContactParentView.getVisibility() == View.VISIBLE) {
            displayTransferContactListLayout(false);
            return true;
        }

        return false;
    }

    /**
     * display Transfer Option
     * @param isDisplay   display Transfer Option
     */
    public void displayTransferOption(boolean isDisplay)
    {
        // Disables the header while the panel shows and enables it when hidden. Hiding does not
        // clear the tag, so the last number stays stored until a new one replaces it.
        disableHeader(isDisplay);
        mTransferOptionsLayout.setVisibility(isDisplay ? View.VISIBLE : View.GONE);
    }

    /**
     * select contact list display
     * @param isDisplay   display contactList view
     */
    private void displayTransferContactListLayout(boolean isDisplay)
    {
        // Always closes the options panel first. Showing the list hides the header and shadow;
        // hiding it also hides the keyboard and restores them.
        displayTransferOption(false);
        if ( isDisplay ) {
            mTransferContactParentView.setVisibility(View.VISIBLE);
            mHeaderLayout.setVisibility(View.GONE);
            mHeaderShadowFrame.setVisibility(View.GONE);

            // Asks for contacts permission 100 ms after the list is shown, and only when it is not
            // already granted.
            Handler h = new Handler();
            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!AppPermissionManager.getCurrentInstance().isReadContactsPermissionAllowed()) {
                        AppPermissionManager.getCurrentInstance().checkAndAskForReadContactsPermission();
                    }
                }
            }, 100);
        } else {
            mContext.displaySoftKeyBoard(mSearchContactEditText, false);
            mTransferContactParentView.setVisibility(View.GONE);
            mHeaderLayout.setVisibility(View.VISIBLE);
            mHeaderShadowFrame.setVisibility(View.VISIBLE);
        }
    }

    /**
     * search result change listener
     */
    private class SearchListener implements SearchObserver
    {
        /**
         * One class serves all three search types and branches on searchType. Results are dropped
         * when the main activity is missing or finishing, so they never touch views of a finished
         * screen.
         */
        @Override
        public void onSearchResults(SearchType searchType,
                SearchResultSet<?> searchResultSet,
                SearchError error)
        {
			// Even though this is an observer, the search results can be initiated
            // from a different activity (and different context). If this activity
            // has been destroyed then searchResult wont actually be updated, so
            // ignore this result.
            if (RADialer.getInstance() == null || RADialer.getInstance().isFinishing()) {
                return;
            }

            if (searchType == SearchType.LOCAL_CONTACTS_SEARCH) {
                // Collects entries for the local adapter; isContactResult tells it whether the
                // list holds whole contacts or single numbers, and stays true for any other
                // result-set type.
                ArrayList<SearchEntry> userNameList = new ArrayList<SearchEntry>();
                boolean isContactResult = true;

                if ( searchResultSet instanceof ContactSearchManager.ContactSearchResultSet ) {
                    ContactSearchResultSet localContactResultSet = (ContactSearchResultSet) searchResultSet;
                    if (localContactResultSet != null) {
                        // Copies every row into the list, then closes the cursor-like result set;
                        // an empty set still clears the adapter through updateData with an empty
                        // list.
                        if (localContactResultSet.moveToFirst()) {
                            do
                            {
                                ContactEntry contactEntry = (ContactEntry) localContactResultSet.getObject();
                                userNameList.add(contactEntry);
                            } while (localContactResultSet.moveToNext());
                        }

                        localContactResultSet.close();
                    }
                }
                else if ( searchResultSet instanceof ContactSearchManager.ContactNumberResultSet ) {
                    // Number results arrive as a ready list, which is copied entry by entry and
                    // marks the data as numbers rather than contacts.
                    ContactNumberResultSet localContactResultSet = (ContactNumberResultSet) searchResultSet;

                    List<ContactNumberEntry> listContact = localContactResultSet.getContactNumberList();
                    for ( ContactNumberEntry entry : listContact ) {
                        userNameList.add(entry);
                    }

                    isContactResult = false;
                }

                mLocalContactAdapter.updateData(userNameList, isContactResult);
            }
            else if (searchType == SearchType.ENTERPRISE_CONTACTS_SEARCH) {
                // Scrolls to the top so the directory summary row, placed above the local
                // contacts, is in view when results arrive.
                mAllContactListView.smoothScrollToPosition(0);

                DirectorySearchResultSet directorySearchResultSet = (DirectorySearchResultSet)searchResultSet;

                ArrayList<SearchEntry> contactList = new ArrayList<SearchEntry>();

                if ( directorySearchResultSet != null ) {
                    if (directorySearchResultSet.moveToFirst()) {
                        do
                        {
                            DirectoryUserEntry entry = (DirectoryUserEntry) directorySearchResultSet.getObject();

                            // Each directory user expands into one row per non-empty number, in
                            // order enterprise, directory, cell and home, with label codes 2, 1, 3
                            // and 4 passed to getPhoneLabel.
                            String number = entry.getEnterpriseNum();
                            if ( !TextUtils.isEmpty(number) ) {
                                EnterpriseNumberEntry entryNumber = new EnterpriseNumberEntry();
                                entryNumber.name = entry.getFullName();
                                entryNumber.number = number;
                                entryNumber.label = entry.getPhoneLabel(mContext, 2);
                                contactList.add(entryNumber);
                            }

                            number = entry.getDirNum();
                            if ( !TextUtils.isEmpty(number) ) {
                                EnterpriseNumberEntry entryNumber = new EnterpriseNumberEntry();
                                entryNumber.name = entry.getFullName();
                                entryNumber.number = number;
                                entryNumber.label = entry.getPhoneLabel(mContext, 1);
                                contactList.add(entryNumber);
                            }

                            number = entry.getCellNum();
                            if ( !TextUtils.isEmpty(number) ) {
                                EnterpriseNumberEntry entryNumber = new EnterpriseNumberEntry();
                                entryNumber.name = entry.getFullName();
                                entryNumber.number = number;
                                entryNumber.label = entry.getPhoneLabel(mContext, 3);
                                contactList.add(entryNumber);
                            }

                            number = entry.getHomeNum();
                            if ( !TextUtils.isEmpty(number) ) {
                                EnterpriseNumberEntry entryNumber = new EnterpriseNumberEntry();
                                entryNumber.name = entry.getFullName();
                                entryNumber.number = number;
                                entryNumber.label = entry.getPhoneLabel(mContext, 4);
                                contactList.add(entryNumber);
                            }
                        } while (directorySearchResultSet.moveToNext());
                    }

                    directorySearchResultSet.close();
                }

                mEnterpriseAdapter.updateData(contactList);

                // The summary row's width changes with the outcome: full width for the no-match
                // text, wrapped to content when the icon is shown beside the count.
                LayoutParams paramMatchingDirectoryTextView = (LayoutParams) mMatchingDirectoryTextView
                        .getLayoutParams();
                int matchingDirectoryCount = contactList.size();
                if ( matchingDirectoryCount == 0 ) {
                    String matchesText = getString(R.string.no_matches_found);
                    mMatchingDirectoryTextView.setText(matchesText);
                    mMatchingDirectoryTextView.setTextColor(getResources().getColor(R.color.black_light));
                    mMatchingDirectoryView.setBackgroundResource(R.color.transparent);
                    mMatchingDirectoryIconView.setVisibility(View.GONE);
                    paramMatchingDirectoryTextView.width = LayoutParams.MATCH_PARENT;
                } else {
                    // The count text caps at twenty: 1 gives "1" plus the single-match text, 7
                    // gives "7" plus the plural text, and 35 gives "20+" plus the plural text.
                    String matchesText = "" + matchingDirectoryCount;
                    if ( matchingDirectoryCount == 1 ) {
                        matchesText += getString(R.string.match_click_to_view);
                    } else {
                        if ( matchingDirectoryCount > 20 ) {
                            matchesText = "20+";
                        }
                        matchesText += getString(R.string.matches_click_to_view);
                    }

                    mMatchingDirectoryTextView.setText(matchesText);
                    mMatchingDirectoryTextView.setTextColor(getResources().getColor(R.color.white));
                    mMatchingDirectoryView.setBackgroundResource(R.color.blue);
                    mMatchingDirectoryIconView.setVisibility(View.VISIBLE);
                    paramMatchingDirectoryTextView.width = LayoutParams.WRAP_CONTENT;
                }

                // Replaces the searching text with the summary row, which is shown even for zero
                // matches so the no-match or error text is visible.
                mSearchingTextLayout.setVisibility(View.GONE);

                // we have search results so make the results icon visible.
                mMatchingDirectoryView.setVisibility(View.VISIBLE);

                // The error code can overwrite the count text set above; any code other than 0 and
                // 6 shows the directory return-code message, or a generic server text when that
                // message is empty.
                switch (error.mErrorCode)
                {
                    case 6:
                        // Too many results
                        mMatchingDirectoryTextView.setText(getResources().getString(R.string.directory_narrow_search_message));
                        break;

                    case 0:
                        // No error.
                        break;
                    default:
                        // it is possible that although there is no results
                        // we may have an error. For example the server may have
                        // been unreachable
                        String msg = TransMgrApi.messageFromDirectoryReturnCode(error.mErrorCode);
                        if (!TextUtils.isEmpty(msg)) {
                            mMatchingDirectoryTextView.setText(msg);
                        } else {
                            mMatchingDirectoryTextView.setText(mContext.getString(R.string.cannot_contact_server));
                        }
                        break;
                }
            }
            else if (searchType == SearchType.TRANSFERS_SEARCH) {
                // Walks the stored transfers in result order, fills in missing names from the
                // directory, removes duplicates and keeps at most four, then shows them and trims
                // the database.
                TransferSearchResultSet transferSearchResultSet = (TransferSearchResultSet)searchResultSet;
                ArrayList<TransferEntry> transferList = new ArrayList<TransferEntry>();

                // Need this arraylist to check the transferentry in transferList is same
                ArrayList<String> transferNameList = new ArrayList<String>();
                ArrayList<String> transferNumberList = new ArrayList<String>();
                if (transferSearchResultSet != null) {
                    if (transferSearchResultSet.moveToFirst()) {
                        do
                        {
                            TransferEntry transferEntry = (TransferEntry) transferSearchResultSet.getObject();

                            String transferName = transferEntry.getTransferName();
                            String transferNumber = transferEntry.getTransferNumber();

                            // For an unnamed transfer, looks the number up in the local directory
                            // database and takes the full name when found; the database is closed
                            // after each lookup.
                            if (TextUtils.isEmpty(transferName) && TextUtils.isEmpty(transferName)) {
                                DirectoryDatabase directoryDatabase = DirectoryDatabase.getInstance(mContext);
                                DirectoryUserEntry directoryUserEntry = directoryDatabase
                                        .getDirectoryUserEntryByNumber(transferNumber);
                                if ( directoryUserEntry != null ) {
                                    transferName = directoryUserEntry.getFullName();
                                }
                                directoryDatabase.close();
                            }

                            // if the same entry was added then dont add it again
                            boolean addToTransferList = true;
                            // Duplicate rules: an unnamed entry is dropped if an earlier kept
                            // entry has the same empty name and number; a named entry replaces an
                            // earlier kept entry with the same number, keeping the earlier slot.
                            int length = transferList.size();
                            for(int i = 0; i < length; i++) {
                                String addedName = transferNameList.get(i);
                                String addedNumber = transferNumberList.get(i);
                                if (TextUtils.isEmpty(transferName)) {
                                    if(transferName.equals(addedName)
                                            && transferNumber.equals(addedNumber)) {
                                        addToTransferList = false;
                                        break;
                                    }
                                } else {
                                    // Check transfer entry is duplicate each other
                                    if (transferNumber.equals(addedNumber)
                                            && !transferName.equals("")) {
                                        transferEntry.setTransferName(transferName);
                                        transferList.set(i, transferEntry);
                                        addToTransferList = false;
                                        break;
                                    }
                                }
                            }

                            if(addToTransferList) {
                                transferList.add(transferEntry);
                                transferNameList.add(transferName);
                                transferNumberList.add(transferNumber);
                            }

                            // Stops reading once four distinct entries are kept, matching the four
                            // recent-transfer views.
                            if (transferList.size() == 4) {
                                break;
                            }
                        } while (transferSearchResultSet.moveToNext());
                    }

                    transferSearchResultSet.close();

                    // Runs only when a result set exists, so a null result leaves the recent items
                    // unchanged.
                    updateRecentTransfers(transferList);
                }
            }
        }
    }

    /**
     * change transfer number textwatcher
     */
    private class TransferNumberTextWatcher implements TextWatcher
    {
        /**
         * Reads the field rather than the CharSequence argument. Empty digits show the hint, hide
         * the delete icon and grey out the buttons; any digit does the reverse.
         */
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
            boolean isDigitsEmpty = mDigitsEditText.getText().length() <= 0;

            // Delete button display
            mDeleteView.setVisibility(isDigitsEmpty ? View.INVISIBLE : View.VISIBLE);

            // Hint text display
            mHintTextView.setVisibility(isDigitsEmpty ? View.VISIBLE : View.GONE);

            // Transfer button enable
            mTransferBlindBtn.setEnabled(!isDigitsEmpty);
            // For non-VoIP calls the consult button is left disabled as set in onResume, although
            // its text color still follows the digits.
            if ( mIsTranferringVoIPCall ) {
                mTransferConsultBtn.setEnabled(!isDigitsEmpty);
            }

            // Transfer button text setting
            mTransferBlindTextView.setTextColor(!isDigitsEmpty ? getResources().getColor(R.color.black) : getResources()
                    .getColor(R.color.grey_low));
            mTransferConsultTextView.setTextColor(!isDigitsEmpty ? getResources().getColor(R.color.black) : getResources()
                    .getColor(R.color.grey_low));

        }
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
        @Override
        public void afterTextChanged(Editable s) { }
    }

    /**
     * change transfer contactList textwatcher
     */
    private class TransferContactListTextWatcher implements TextWatcher
    {
        /**
         * Each change shows or hides the clear icon, marks typing as active and restarts the
         * debounce: typing "a", "n", "n" quickly posts three messages, but only the last survives
         * and fires.
         */
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)  {
            mTransferContactClearView.setVisibility(s.length() > 0 ? View.VISIBLE : View.INVISIBLE);

            mIsTyping = true;

            if (mSearchTypingHandler.hasMessages(SEARCH_TYPING_WHAT)) {
                mSearchTypingHandler.removeMessages(SEARCH_TYPING_WHAT);
            }

            mSearchTypingHandler.sendEmptyMessageDelayed(SEARCH_TYPING_WHAT, SEARCH_TYPING_INTERVAL);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
        @Override
        public void afterTextChanged(Editable s) { }
    }

    /**
     * All contact list overlay layout click listener
     */
    public class OverlayDetailContactItemClickListener implements AdapterView.OnItemClickListener
    {
        /**
         * Used for rows in the contact detail overlay opened from onItemClick; a phone row puts
         * its number in the options panel tag and opens the panel.
         */
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            DetailContactApartScreen.ViewContactItem tag = (DetailContactApartScreen.ViewContactItem) view.getTag();
            if (tag != null && tag.itemData instanceof CPhoneData) {
                CPhoneData itemData = (CPhoneData) tag.itemData;

                mTransferOptionsLayout.setTag(itemData.sphone);
                displayTransferOption(true);
            }

            // Hides the overlay on any row click, including rows that carry no phone data and so
            // open nothing.
            ScreenManager.getInstance().hideOverlayDetailContact();

        }
    }

    /**
     * update recent transfers list
     * @param transferList   recent transfer list
     */
    private void updateRecentTransfers(ArrayList<TransferEntry> transferList)
    {
        // Hides all four items first so a shorter list leaves no stale entries. When the list is
        // not empty, passes the id of its last kept entry to deleteOldTransfer.
        mRecentOne.setVisibility(View.INVISIBLE);
        mRecentTwo.setVisibility(View.INVISIBLE);
        mRecentThree.setVisibility(View.INVISIBLE);
        mRecentFour.setVisibility(View.INVISIBLE);

        int length = transferList.size();
        if (length > 0) {
            // delete older transfer history in database
            TransferDatabase transferDatabase = TransferDatabase.getInstance();
            transferDatabase.deleteOldTransfer(transferList.get(transferList.size() - 1).getId());
            transferDatabase.closeDatabase();
        }
        // Cases fall through on purpose: length 3 enters at case 3 and fills items three, two and
        // one before the break. The only caller caps the list at four; length 0 reaches the
        // default case.
        switch (length) {
        case 4:
            mRecentFour.setVisibility(View.VISIBLE);
            mRecentFour.updateTransferItem(transferList.get(3));
        case 3:
            mRecentThree.setVisibility(View.VISIBLE);
            mRecentThree.updateTransferItem(transferList.get(2));
        case 2:
            mRecentTwo.setVisibility(View.VISIBLE);
            mRecentTwo.updateTransferItem(transferList.get(1));
        case 1:
            mRecentOne.setVisibility(View.VISIBLE);
            mRecentOne.updateTransferItem(transferList.get(0));
            break;
        default:
            mNoRecentTransferTextView.setVisibility(length > 0? View.GONE : View.VISIBLE);
            break;
        }
        // Sets the empty-list text for every length, so it is correct for the cases above that
        // return through break.
        mNoRecentTransferTextView.setVisibility(length > 0? View.GONE : View.VISIBLE);
    }

    /**
     * Presence updates may arrive off the main thread, so resetting the recent items is posted to
     * it; the null checks cover updates arriving before the views exist.
     */
    @Override
    public void onPeDataChangedListener(int type, Object params) {
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mRecentOne != null) {
                    mRecentOne.resetState();
                }
                if (mRecentTwo != null) {
                    mRecentTwo.resetState();
                }
                if (mRecentThree != null) {
                    mRecentThree.resetState();
                }
                if (mRecentFour != null) {
                    mRecentFour.resetState();
                }
            }
        });
    }

    /**
     * These listener callbacks need no action on this screen and are left empty.
     */
    @Override public void onPresenceStateChanged(int state) {}
    @Override public void onPresenceStatePaused(boolean paused) { }
    @Override
    public void audioRouteEventReceived(int audioEvent, int callId) { }
}
