/*
 * Lets the user pick a chat participant by typing a name. Each text change restarts a
 * Handler-based delay, and when typing settles an enterprise-contacts search runs for the typed
 * keyword through GlobalSearchManager. Results come back in onSearchResults, which keeps only
 * directory users whose IM address passes the email-format check, hands them to the list adapter
 * and swaps the loading indicator for the list. Tapping a result opens a chat with that user, and
 * the contact-list button opens the contacts search screen. onPause drops any pending delayed
 * search and cancels this screen's search, and onResume searches again after a short delay.
 */
package com.belneza.connect.ui.mainscreen;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.belneza.connect.EnterpriseAdapter;
import com.belneza.connect.R;
import com.belneza.connect.jni.ax.AxLog;
import com.belneza.connect.jni.transmgr.DirectoryUserEntry;
import com.belneza.connect.manager.ScreenManager;
import com.belneza.connect.search.EnterpriseIMAddressEntry;
import com.belneza.connect.search.GlobalSearchManager;
import com.belneza.connect.search.SearchEntry;
import com.belneza.connect.search.SearchError;
import com.belneza.connect.search.SearchResultSet;
import com.belneza.connect.search.SearchableService;
import com.belneza.connect.search.service.ContactSearchManager;
import com.belneza.connect.search.service.DirectorySearchManager;
import com.belneza.connect.ui.slidingmenu.framework.ActionBar;
import com.belneza.connect.ui.slidingmenu.framework.RADialerMainScreenAbstract;
import com.belneza.connect.util.CommonUtils;

import java.util.ArrayList;

public class SelectParticipantScreen extends RADialerMainScreenAbstract implements View.OnClickListener,
        AdapterView.OnItemClickListener, TextWatcher, GlobalSearchManager.SearchObserver {

    private EditText mParticipantNameEditText;
    private EditText mComposeEditText;
    private View mSearchContactView;
    private ListView mEnterpriseListView;
    private EnterpriseAdapter mEnterpriseAdapter;
    private View mLoadingView;
    /**
     * Debounce handler: each keystroke replaces the single pending SEARCH_TYPING_WHAT message, so
     * only the last keystroke within the interval leads to a search.
     */
    private Handler mSearchTypingHandler;
    private int SEARCH_TYPING_WHAT = 1;
    private int SEARCH_TYPING_INTERVAL = ContactSearchManager.GLOBAL_SEARCH_TYPING_INTERVAL;
    /**
     * Set on every text change and cleared only when the debounce message fires or on pause; while
     * it is true, searchEnterpriseContacts returns without searching.
     */
    private boolean mIsTyping = false;

    public static SelectParticipantScreen newInstance(int parameters) {
        SelectParticipantScreen screen = new SelectParticipantScreen();
        screen.packInitParams(parameters);
        return screen;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void loadHeader() {
        super.createHeader(R.layout.screen_header_common_layout);
    }

    @Override
    public void refreshActionBarContent() {
        mActionBar.setMenuBackgroundAndCallBack(R.id.img_right_icon_two, R.drawable.icon_close, new ActionBar.MenuCallBack() {

            @Override
            public void doAction() {
                backToPreviousScreen();
            }
        });
        mActionBar.setPrimaryTitle(R.string.new_message);
    }

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.select_participant_layout, container, false);
        mParticipantNameEditText = (EditText) mRootView.findViewById(R.id.edittext_participant);
        mComposeEditText = (EditText) mRootView.findViewById(R.id.edittext_compose);
        mEnterpriseListView = (ListView) mRootView.findViewById(R.id.contact_list_view);
        mSearchContactView = mRootView.findViewById(R.id.contact_list_btn);
        mLoadingView = mRootView.findViewById(R.id.loading_indicator);
        mSearchContactView.setOnClickListener(this);
        mParticipantNameEditText.addTextChangedListener(this);
        mEnterpriseAdapter = new EnterpriseAdapter(mContext);
        mEnterpriseListView.setAdapter(mEnterpriseAdapter);
        mEnterpriseListView.setOnItemClickListener(this);
        // Hides the soft keyboard when the list is touched; returning false leaves the touch to
        // the list, so scrolling and item clicks still work.
        mEnterpriseListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mContext.displaySoftKeyBoard(mComposeEditText, false);
                return false;
            }
        });
        mSearchTypingHandler = new Handler() {
            public void handleMessage(Message msg) {
                if (msg.what == SEARCH_TYPING_WHAT) {
                    // The flag must be cleared before the call, or searchEnterpriseContacts would
                    // return at its typing check and never search.
                    mIsTyping = false;
                    searchEnterpriseContacts();
                }
            }
        };
        return mRootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        AxLog.d("SelectParticipantScreen" + ".onResume()\n");

        mParticipantNameEditText.requestFocus();
        // The 100 ms delayed run checks that this screen is still the current page, so the
        // keyboard and search are not triggered after the user has moved to another screen.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mContext.getCurrentPage() instanceof SelectParticipantScreen) {
                    mContext.displaySoftKeyBoard(mParticipantNameEditText, true);

                    searchEnterpriseContacts();
                }
            }
        }, 100);
    }

    @Override
    public void onPause() {
        super.onPause();
        mContext.displaySoftKeyBoard(mParticipantNameEditText, false);
        mContext.displaySoftKeyBoard(mComposeEditText, false);
        // Removes a pending debounce so no search starts while paused; the flag reset lets the
        // next resume search straight away.
        mSearchTypingHandler.removeMessages(SEARCH_TYPING_WHAT);
        mIsTyping = false;
        GlobalSearchManager.getInstance().cancelSearch(this);
    }

    private void searchEnterpriseContacts() {
        // Still typing: the pending debounce message will call this again once the interval passes
        // without a keystroke.
        if (mIsTyping)
            return;

        GlobalSearchManager manager = GlobalSearchManager.getInstance();
        String keyword = mParticipantNameEditText.getText().toString();
        // The earlier search for this observer is cancelled before branching, so clearing the text
        // also cancels a search already running.
        manager.cancelSearch(this);
        // An empty keyword shows an empty list without querying; otherwise the loading indicator
        // stays up until onSearchResults swaps it back.
        if (TextUtils.isEmpty(keyword)) {
            displayLoadingAndList(true);
            mEnterpriseAdapter.updateData(new ArrayList<SearchEntry>());
        } else {
            displayLoadingAndList(false);
            manager.search(mContext, this, SearchableService.SearchType.ENTERPRISE_CONTACTS_SEARCH, keyword);
        }
    }

    /**
     * True shows the list and hides the indicator, false does the reverse, so one of the two is
     * visible after each call.
     */
    private void displayLoadingAndList(boolean displayList) {
        if (displayList) {
            mLoadingView.setVisibility(View.GONE);
            mEnterpriseListView.setVisibility(View.VISIBLE);
        } else {
            mLoadingView.setVisibility(View.VISIBLE);
            mEnterpriseListView.setVisibility(View.GONE);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Example: typing "ann" quickly restarts the delay three times, and one search for "ann"
        // runs SEARCH_TYPING_INTERVAL ms after the last key.
        mIsTyping = true;
        if (mSearchTypingHandler.hasMessages(SEARCH_TYPING_WHAT)) {
            mSearchTypingHandler.removeMessages(SEARCH_TYPING_WHAT);
        }
        mSearchTypingHandler.sendEmptyMessageDelayed(SEARCH_TYPING_WHAT, SEARCH_TYPING_INTERVAL);
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        SearchEntry entry = mEnterpriseAdapter.getItem(position);
        // Only EnterpriseIMAddressEntry items open a chat and other entry types are ignored; the
        // email check repeats the filter in onSearchResults and shows a toast if it fails.
        if (entry instanceof EnterpriseIMAddressEntry) {
            EnterpriseIMAddressEntry imAddressEntry = (EnterpriseIMAddressEntry) entry;
            if (CommonUtils.isEmailFormat(imAddressEntry.imAddress)) {
                ScreenManager.getInstance().openChatScreenByEnterprise(imAddressEntry.id, imAddressEntry.imAddress);
            } else {
                Toast.makeText(mContext, R.string.not_im_format, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.contact_list_btn:
                mContext.openScreen(ScreenManager.SEARCH_CONTACTS_SCREEN);
                break;
        }
    }

    @Override
    public void onSearchResults(SearchableService.SearchType type, SearchResultSet<?> data, SearchError error) {
        // Results of other search types are ignored, and the loading indicator is left as it is.
        if (type == SearchableService.SearchType.ENTERPRISE_CONTACTS_SEARCH) {
            // The cast expects enterprise-contact results as a DirectorySearchResultSet; a null
            // set still ends with an empty list being shown.
            DirectorySearchManager.DirectorySearchResultSet resultSet = (DirectorySearchManager.DirectorySearchResultSet) data;
            ArrayList<SearchEntry> results = new ArrayList<SearchEntry>();
            if (resultSet != null) {
                // Cursor-style reading: moveToFirst returns false when there are no rows, and the
                // set is closed after reading whether or not it had rows.
                if (resultSet.moveToFirst()) {
                    do {
                        DirectoryUserEntry entry = resultSet.getObject();
                        String imAddress = entry.getImAddress();
                        // Users whose IM address is not in email format are dropped; for example,
                        // three matches with one bad address show two rows.
                        if (CommonUtils.isEmailFormat(imAddress)) {
                            EnterpriseIMAddressEntry enterpriseIMAddressEntry = new EnterpriseIMAddressEntry();
                            enterpriseIMAddressEntry.id = entry.getId();
                            enterpriseIMAddressEntry.name = entry.getFullName();
                            enterpriseIMAddressEntry.imAddress = imAddress;
                            results.add(enterpriseIMAddressEntry);
                        }
                    } while (resultSet.moveToNext());
                }
                resultSet.close();
            }
            displayLoadingAndList(true);
            mEnterpriseAdapter.updateData(results);
        }
    }
}
