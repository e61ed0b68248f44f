/*
 * Searches the phone's contacts and the enterprise directory as the user types, and shows both in
 * one list. Each keystroke restarts a delay on a Handler, and only when it expires are both
 * searches sent through GlobalSearchManager, each with its own SearchListener. SearchListener
 * fills ContactAdapter or EnterpriseAdapter and updates the directory summary row. A MergeAdapter
 * stacks a title view, the enterprise rows, the searching/matching layout and the local rows; item
 * clicks map list positions back onto those segments to open a contact overlay or place a call.
 * onResume focuses the field and starts a local search, and onPause hides the keyboard and cancels
 * both searches.
 */
package com.belneza.connect.ui.mainscreen;

import android.content.Context;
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
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.belneza.connect.ContactAdapter;
import com.belneza.connect.EnterpriseAdapter;
import com.belneza.connect.R;
import com.belneza.connect.RADialer;
import com.belneza.connect.RADialerUIEngine;
import com.belneza.connect.jni.ax.AxLog;
import com.belneza.connect.jni.transmgr.DirectoryUserEntry;
import com.belneza.connect.jni.transmgr.TransMgrApi;
import com.belneza.connect.manager.AppPermissionManager;
import com.belneza.connect.manager.ScreenManager;
import com.belneza.connect.search.ContactNumberEntry;
import com.belneza.connect.search.EnterpriseNumberEntry;
import com.belneza.connect.search.GlobalSearchManager;
import com.belneza.connect.search.SearchEntry;
import com.belneza.connect.search.SearchError;
import com.belneza.connect.search.SearchResultSet;
import com.belneza.connect.search.SearchableService;
import com.belneza.connect.search.service.ContactSearchManager;
import com.belneza.connect.search.service.DirectorySearchManager;
import com.belneza.connect.ui.FontTextView;
import com.belneza.connect.ui.mergeadapter.MergeAdapter;
import com.belneza.connect.ui.slidingmenu.framework.RADialerMainScreenAbstract;
import com.belneza.connect.util.NewRelicHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * The screen is its own listener for button clicks, list item clicks and text changes, so all
 * three kinds of event act on the same fields below.
 */
public class SearchContactsScreen extends RADialerMainScreenAbstract implements View.OnClickListener, AdapterView.OnItemClickListener, TextWatcher
{
	private EditText mSearchContactEditText;
	private View mTransferContactClearView;
	private View mTransferContactBackView;
	
	private MergeAdapter mMergeAdapter;
	private ContactAdapter mLocalContactAdapter;
	private EnterpriseAdapter mEnterpriseAdapter;
	private SearchListener mLocalContactSearchListener;
	private SearchListener mEnterpriseSearchListener;
	
	private ListView mAllContactListView;
	
	private FontTextView mLocalMatchTextView;
	
	private View mSearchingDiretoryView;
	private View mSearchingTextLayout;
	private TextView mSearchingDiretoryTextView;
	private View mMatchingDirectoryView;
	private View mMatchingDirectoryIconView;
	private TextView mMatchingDirectoryTextView;
	
	/**
	 * Its queued SEARCH_TYPING_WHAT message marks a pending search; onTextChanged keeps only one
	 * queued at a time.
	 */
	private Handler mSearchTypingHandler;
	private int SEARCH_TYPING_WHAT = 1;
	private int SEARCH_TYPING_INTERVAL = ContactSearchManager.GLOBAL_SEARCH_TYPING_INTERVAL;
	/**
	 * Set on every keystroke and cleared only when the delayed message fires; while true,
	 * searchEnterpriseContacts returns at once.
	 */
	private boolean mIsTyping = false;
	/**
	 * Kept equal to whether the enterprise adapter is set active in mMergeAdapter, because
	 * onItemClick uses it to decide whether enterprise rows sit between the title and the local
	 * rows.
	 */
	private boolean mIsEnterpriseListActive = false;
	
	public SearchContactsScreen(){
		super();
	}
	
	/**
	 * Builds the screen and hands the screen type to the base class before any view is created.
	 */
	public static SearchContactsScreen newInstance(int screenType){
		
		SearchContactsScreen theScreen = new SearchContactsScreen();
		theScreen.packInitParams(screenType); 
		return theScreen;
	}
	
	@Override
	protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		AxLog.d("SearchContactsScreen.onCreateContentView()\n");
		
		mRootView = inflater.inflate(R.layout.transfer_contact_list_screen, container, false);
		// The shared layout's "to" label has no use in plain search, so it is removed from layout
		// rather than just hidden.
		mRootView.findViewById(R.id.to_textview).setVisibility(View.GONE);
		
		mTransferContactBackView = mRootView.findViewById(R.id.contact_list_back_view);
		mTransferContactClearView = mRootView.findViewById(R.id.contact_list_clear);
		mSearchContactEditText = (EditText) mRootView.findViewById(R.id.transfer_contact_search);
		mAllContactListView = (ListView) mRootView.findViewById(R.id.contact_list_view);
		
		mMergeAdapter = new MergeAdapter();
		mLocalContactAdapter = new ContactAdapter(mContext);
		mEnterpriseAdapter = new EnterpriseAdapter(mContext);
		
		LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
		View enterpriseTitleView = layoutInflater.inflate(R.layout.enterprise_title_view, null, false);		
		View matchingLayout = layoutInflater.inflate(R.layout.search_enterprise_matching_view, null, false);
        mSearchingDiretoryView = matchingLayout.findViewById(R.id.searching_directory_view);
        mSearchingTextLayout = matchingLayout.findViewById(R.id.searching_text_layout);
        mSearchingDiretoryTextView = (TextView) matchingLayout.findViewById(R.id.searching_directory_textview);
        mMatchingDirectoryView = matchingLayout.findViewById(R.id.matching_directory_view);
        mMatchingDirectoryIconView = matchingLayout.findViewById(R.id.matching_directory_icon);
        mMatchingDirectoryTextView = (TextView) matchingLayout.findViewById(R.id.matching_directory_click_to_view);
		
        mLocalMatchTextView = (FontTextView) matchingLayout.findViewById(R.id.local_contact_title);
        
		// Segment order is fixed: position 0 is the enterprise title, then the enterprise rows,
		// then the searching/matching layout, then the local rows. The offset arithmetic in
		// onItemClick depends on this order.
		mMergeAdapter.addView(enterpriseTitleView);
		mMergeAdapter.addAdapter(mEnterpriseAdapter);
		mMergeAdapter.addView(matchingLayout); 
		mMergeAdapter.addAdapter(mLocalContactAdapter);
		mAllContactListView.setAdapter(mMergeAdapter);
		
		mTransferContactBackView.setOnClickListener(this);
		mTransferContactClearView.setOnClickListener(this);
		mMatchingDirectoryView.setOnClickListener(this);
		mAllContactListView.setOnItemClickListener(this);
		mSearchContactEditText.addTextChangedListener(this);
		
		// Two separate observers let each search be cancelled on its own, and both report to the
		// same class, which branches on searchType.
		mLocalContactSearchListener = new SearchListener();
		mEnterpriseSearchListener = new SearchListener();
		
		// Searches only once typing has paused for SEARCH_TYPING_INTERVAL
		mSearchTypingHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				if(msg.what == SEARCH_TYPING_WHAT)
				{
					// mIsTyping must be cleared before searchEnterpriseContacts runs, or that
					// method would return without searching.
					mIsTyping = false;
					searchLocalContacts();
					searchEnterpriseContacts();
				}
			}
		};
    	
    	// Touching or scrolling the list hides the keyboard; returning false leaves the touch for
    	// the list to handle normally.
    	mAllContactListView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				mContext.displaySoftKeyBoard(mSearchContactEditText, false);				
				return false;
			}
		});
    	mAllContactListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				mContext.displaySoftKeyBoard(mSearchContactEditText, false);
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});
		
		return mRootView;
	}

	@Override
	public void loadHeader()
	{
		int title = -1;
		super.createHeader(title);
	}

	@Override
	public void refreshActionBarContent()
	{
		// The shared header is always hidden on this screen; the search field sits in the content
		// layout instead.
		mHeaderLayout.setVisibility(View.GONE);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		AxLog.d("SearchContactsScreen.onResume()\n");
		
		mSearchContactEditText.requestFocus();
		
		// After 100 ms the keyboard is shown only if this is still the current page and no contact
		// detail overlay is open, so it does not appear over a screen the user has moved to.
		new Handler().postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				if(mContext.getCurrentPage() == null || mContext.getCurrentPage().getScreenType() != ScreenManager.SEARCH_CONTACTS_SCREEN
                        || ScreenManager.getInstance().isOverlayDetailContactVisible()){
                    return;
                }
				mContext.displaySoftKeyBoard(mSearchContactEditText, true);
			}
		}, 100);
		
		// Without contacts permission no local search is started here; the app only asks for the
		// permission.
		if(AppPermissionManager.getCurrentInstance().isReadContactsPermissionAllowed())
		{
			new Handler().postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					if(mContext.getCurrentPage() == null || mContext.getCurrentPage().getScreenType() != ScreenManager.SEARCH_CONTACTS_SCREEN)
					{
						return;
					}
					searchLocalContacts();
				}
			}, 100);
		}
		else
		{
			AppPermissionManager.getCurrentInstance().checkAndAskForReadContactsPermission();
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
		AxLog.d("SearchContactsScreen.onPause()\n");
		mContext.displaySoftKeyBoard(mSearchContactEditText, false);
		
		// Cancelling both observers stops results from reaching the adapters while the screen is
		// paused.
		GlobalSearchManager.getInstance().cancelSearch(mLocalContactSearchListener);
		GlobalSearchManager.getInstance().cancelSearch(mEnterpriseSearchListener);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		AxLog.d("SearchContactsScreen.onDestroy()\n");
	}
	
	/**
	 * Runs for a blank keyword too. Whitespace such as "  " trims to empty, so the local title is
	 * hidden and needSort is false. Sorting is asked for only with a real keyword while the
	 * mid-call screen is not done. Any earlier local search on this observer is cancelled first.
	 */
	private void searchLocalContacts()
	{
		GlobalSearchManager searchManager = GlobalSearchManager.getInstance();
		String searchKeyword = mSearchContactEditText.getText().toString();
		boolean hasKeyword = (searchKeyword.trim().length() > 0);
		
		mLocalMatchTextView.setVisibility(hasKeyword ? View.VISIBLE : View.GONE);
		boolean needSort = hasKeyword && !(RADialerUIEngine.getInstance().getUIState().isMidcallScreenDone());
		searchManager.cancelSearch(mLocalContactSearchListener);
		searchManager.search(mContext, mLocalContactSearchListener, SearchableService.SearchType.LOCAL_CONTACTS_SEARCH, searchKeyword, needSort);
	}
	
	/**
	 * Returns early during typing or when another page is current. Otherwise it first collapses
	 * the enterprise list and hides the match summary, so new results stay hidden until the
	 * summary is tapped again.
	 */
	private void searchEnterpriseContacts()
	{
		if(mIsTyping)
		{
			return;
		}
        if(mContext.getCurrentPage() instanceof SearchContactsScreen == false)
        {
        	return;
        }
        mMatchingDirectoryView.setVisibility(View.GONE);
        mMergeAdapter.setActive(mEnterpriseAdapter, false);
        mIsEnterpriseListActive = false;
		GlobalSearchManager searchManager = GlobalSearchManager.getInstance();
		String searchKeyword = mSearchContactEditText.getText().toString();
		searchManager.cancelSearch(mEnterpriseSearchListener);
		mSearchingDiretoryView.setVisibility(View.VISIBLE);
		mSearchingTextLayout.setVisibility(View.VISIBLE);
		// A blank keyword shows a prompt and sends no directory search.
		if(TextUtils.isEmpty(searchKeyword.trim()))
		{
			mSearchingDiretoryTextView.setText(R.string.enter_name_above_to_search_directory);
		}
		else
		{
			mSearchingDiretoryTextView.setText(R.string.searching_enterprise_directory);
			searchManager.search(mContext, mEnterpriseSearchListener, SearchableService.SearchType.ENTERPRISE_CONTACTS_SEARCH, searchKeyword);
		}
	}

	@Override
	public void onClick(View v)
	{
		if (v.getId() == R.id.contact_list_clear)
		{
			// Clearing the text fires onTextChanged, which queues a fresh debounced search for the
			// empty keyword.
			mSearchContactEditText.setText("");	
			
			mContext.displaySoftKeyBoard(mSearchContactEditText, true);
		}
		else if (v.getId() == R.id.contact_list_back_view)
		{
			mContext.displaySoftKeyBoard(mSearchContactEditText, false);
			
			backToPreviousScreen();
		}
		else if(v.getId() == R.id.matching_directory_view)
		{
			// With no enterprise rows, tapping the summary does nothing, so an empty list is never
			// expanded.
			if(mEnterpriseAdapter.getCount() > 0)
			{
				mContext.displaySoftKeyBoard(mSearchContactEditText, false);
				
				mSearchingDiretoryView.setVisibility(View.GONE);
				mMergeAdapter.setActive(mEnterpriseAdapter, true);
				mIsEnterpriseListActive = true;
			}
		}
	}
	
	/**
	 * Receives results for both searches and routes them by searchType to the matching adapter.
	 */
	private class SearchListener implements GlobalSearchManager.SearchObserver
	{
		@SuppressWarnings("unchecked")
		@Override
		public void onSearchResults(SearchableService.SearchType searchType,
				SearchResultSet<?> searchResultSet, SearchError searchError)
		{			
			// The do/while(false) lets a single break skip all UI work once the activity is gone
			// or finishing, or the fragment is detached.
			do
			{
				if(RADialer.getInstance() == null || RADialer.getInstance().isFinishing() || !SearchContactsScreen.this.isAdded())
				{
					break;
				}
				boolean hideSectionHeader = true;
				if(searchType == SearchableService.SearchType.LOCAL_CONTACTS_SEARCH)
				{
					ArrayList<SearchEntry> data = new ArrayList<SearchEntry>();
					if(searchResultSet instanceof ContactSearchManager.ContactSearchResultSet)
					{
						ContactSearchManager.ContactSearchResultSet resultSet = (ContactSearchManager.ContactSearchResultSet) searchResultSet;
						if(resultSet != null)
						{
							// The cursor-style result set is walked from first to last and then
							// closed, whatever its length.
							if(resultSet.moveToFirst()){
								do{
									ContactSearchManager.ContactEntry contactEntry = (ContactSearchManager.ContactEntry) resultSet.getObject();
									data.add(contactEntry);
								}while(resultSet.moveToNext());
							}
							resultSet.close();
						}
						String keyword = mSearchContactEditText.getText().toString();
						// Section headers show only for a non-blank keyword.
						hideSectionHeader = keyword.trim().length() > 0 ? false : true;
					}
					else if(searchResultSet instanceof ContactSearchManager.ContactNumberResultSet)
					{
						ContactSearchManager.ContactNumberResultSet resultSet = (ContactSearchManager.ContactNumberResultSet)searchResultSet;
						List<ContactNumberEntry> list = resultSet.getContactNumberList();
						for(ContactNumberEntry contactNumberEntry : list)
						{
							data.add(contactNumberEntry);
						}
						// Number results always show section headers. A result set of any other
						// type leaves data empty and clears the adapter with headers hidden.
						hideSectionHeader = false;
					}
					mLocalContactAdapter.updateData(data, hideSectionHeader);
				}
				else if (searchType == SearchableService.SearchType.ENTERPRISE_CONTACTS_SEARCH)
				{
					// Read once per batch. During a call, directory people are turned into
					// callable number rows below.
					boolean callExists = RADialerUIEngine.getInstance().getUIState().getNumCalls() > 0;

					// Each new directory result scrolls the merged list back to the top.
					mAllContactListView.smoothScrollToPosition(0);
					DirectorySearchManager.DirectorySearchResultSet resultSet = (DirectorySearchManager.DirectorySearchResultSet) searchResultSet;
					ArrayList<SearchEntry> data = new ArrayList<SearchEntry>();
					// A null result set leaves data empty, so the adapter is cleared and the
					// no-matches text is shown.
					if (resultSet != null)
					{
						if (resultSet.moveToFirst())
						{
							do
							{
								DirectoryUserEntry contactEntry = resultSet.getObject();
								// During a call, list each number separately so it can be called directly
								if(callExists)
								{
									String enterpriseNumber = contactEntry.getEnterpriseNum();
									if(!TextUtils.isEmpty(enterpriseNumber))
									{
										EnterpriseNumberEntry numberEntry = new EnterpriseNumberEntry();
										numberEntry.name = contactEntry.getFullName();
										numberEntry.number = enterpriseNumber;
										numberEntry.label = contactEntry.getPhoneLabel(mContext, 2);
										data.add(numberEntry);
									}
									
									String directNumber = contactEntry.getDirNum();
									if(!TextUtils.isEmpty(directNumber))
									{
										EnterpriseNumberEntry numberEntry = new EnterpriseNumberEntry();
										numberEntry.name = contactEntry.getFullName();
										numberEntry.number = directNumber;
										numberEntry.label = contactEntry.getPhoneLabel(mContext, 1);
										data.add(numberEntry);
									}
									String cellNumber = contactEntry.getCellNum();
									if(!TextUtils.isEmpty(cellNumber))
									{
										EnterpriseNumberEntry numberEntry = new EnterpriseNumberEntry();
										numberEntry.name = contactEntry.getFullName();
										numberEntry.number = cellNumber;
										numberEntry.label = contactEntry.getPhoneLabel(mContext, 3);
										data.add(numberEntry);
									}
									String homeNumber = contactEntry.getHomeNum();
									if(!TextUtils.isEmpty(homeNumber))
									{
										EnterpriseNumberEntry numberEntry = new EnterpriseNumberEntry();
										numberEntry.name = contactEntry.getFullName();
										numberEntry.number = homeNumber;
										numberEntry.label = contactEntry.getPhoneLabel(mContext, 4);
										data.add(numberEntry);
									}
								}
								else
								{
									data.add(contactEntry);
								}
							} while (resultSet.moveToNext());
						}
						resultSet.close();
					}
					mEnterpriseAdapter.updateData(data);
					
					LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mMatchingDirectoryTextView.getLayoutParams();
					// Counts rows, not people, so during a call one person with three numbers
					// counts as three matches.
					int matchNumber = data.size();
					// Zero matches gives plain text on a transparent, full-width row with no icon.
					// Any match gives a blue, tappable, content-width row with the icon.
					if(matchNumber == 0)
					{
						mMatchingDirectoryTextView.setText(getString(R.string.no_matches_found));
						mMatchingDirectoryTextView.setTextColor(getResources().getColor(R.color.black_light));
						mMatchingDirectoryView.setBackgroundResource(R.color.transparent);
						mMatchingDirectoryIconView.setVisibility(View.GONE);
						params.width = LinearLayout.LayoutParams.MATCH_PARENT;
					}
					else
					{
						if (matchNumber == 1)
						{
							mMatchingDirectoryTextView.setText(matchNumber + getString(R.string.match_click_to_view));
						}
						else
						{
							String matchCount = "" + matchNumber;
							// The shown count is capped: 25 rows read "20+", 7 rows read "7", and
							// exactly 1 uses the singular string.
							if (matchNumber > 20)
							{
								matchCount = "20+";
							}
							mMatchingDirectoryTextView.setText(matchCount + getString(R.string.matches_click_to_view));
						}
						mMatchingDirectoryTextView.setTextColor(getResources().getColor(R.color.white));
						mMatchingDirectoryView.setBackgroundResource(R.color.blue);
						mMatchingDirectoryIconView.setVisibility(View.VISIBLE);
						params.width = LinearLayout.LayoutParams.WRAP_CONTENT;
					}
					// Results replace the "searching" text with the summary row.
					mSearchingTextLayout.setVisibility(View.GONE);
					mMatchingDirectoryView.setVisibility(View.VISIBLE);
					
					// 0 = no error, 6 = too many matches
					if(searchError.mErrorCode != 0 && searchError.mErrorCode != 6)
					{
						// An error message replaces the count text but keeps the colours chosen
						// above. If the code maps to no message, a generic cannot-contact-server
						// string is used.
						String errorMessage = TransMgrApi.messageFromDirectoryReturnCode(searchError.mErrorCode);
						if(!TextUtils.isEmpty(errorMessage)){
							mMatchingDirectoryTextView.setText(errorMessage);
						}
						else{
    						mMatchingDirectoryTextView.setText(mContext.getString(R.string.cannot_contact_server));
						}
					}
					else if(searchError.mErrorCode == 6)
					{
						// Code 6 replaces the count with a prompt to narrow the search, while the
						// returned rows stay in the adapter.
						mMatchingDirectoryTextView.setText(getResources().getString(R.string.directory_narrow_search_message));
					}
				}
			} while (false);
		}
	}

	@Override
	public void afterTextChanged(Editable editable)
	{}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after)
	{}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
		// INVISIBLE instead of GONE keeps the search bar's layout steady when the clear button
		// toggles.
		mTransferContactClearView.setVisibility(s.length() > 0 ? View.VISIBLE : View.INVISIBLE);
		mIsTyping = true;
		// Removing the queued message and posting a new one means only the last keystroke within
		// SEARCH_TYPING_INTERVAL triggers a search. Typing "a" then "b" quickly gives one search,
		// for "ab".
		if(mSearchTypingHandler.hasMessages(SEARCH_TYPING_WHAT))
		{
			mSearchTypingHandler.removeMessages(SEARCH_TYPING_WHAT);
		}
		mSearchTypingHandler.sendEmptyMessageDelayed(SEARCH_TYPING_WHAT, SEARCH_TYPING_INTERVAL);
	}

	/**
	 * Maps a merged-list position back to an adapter row. Position 0 is the enterprise title and
	 * is ignored, and titleIndex counts the rows before the searching/matching layout.
	 */
	@Override
	public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id)
	{
		switch (parent.getId())
		{
			case R.id.contact_list_view:
			{
				if (position == 0)
				{
					break;
				}
				int titleIndex = 1;
				String keyword = mSearchContactEditText.getText().toString();
				if(mIsEnterpriseListActive)
				{
					int enterpriseSize = mEnterpriseAdapter.getCount();
					// When the enterprise list is active, positions 1 through enterpriseSize are
					// enterprise rows at index position - 1. Later positions shift titleIndex past
					// them.
					if(!(position <= enterpriseSize))
					{
						titleIndex += enterpriseSize;
					}
					else
					{
						int enterpriseIndex = position - 1;
						mContext.displaySoftKeyBoard(mSearchContactEditText, false);
						SearchEntry data = mEnterpriseAdapter.getItem(enterpriseIndex);
						if (data instanceof DirectoryUserEntry)
						{
							DirectoryUserEntry dirData = (DirectoryUserEntry) data;
							//open overlay contact detail screen
							Bundle bundle = new Bundle();
							int contactId = dirData.getId();
							// typeDetail 1 marks a directory contact for the overlay; local
							// contacts use 0 below.
							bundle.putInt("typeDetail", 1);
							bundle.putInt("contactId", contactId);
							bundle.putString("contactName", dirData.getFullName());
							ScreenManager.getInstance().openOverlayDetailContact(bundle, null);
							//new relic record
							NewRelicHelpers.recordSearchDirectoryEvents(keyword, dirData.getFullName(), true);
						}
						else if(data instanceof EnterpriseNumberEntry)
						{
							String number = ((EnterpriseNumberEntry) data).number;
							//start call
							RADialerUIEngine.getInstance().makeCall(number);
						}
						
						break;
					}
				}
	
				int localContactSize = mLocalContactAdapter.getCount();
				// The extra 1 skips the searching/matching layout row. With the enterprise list
				// inactive, position 2 gives localIndex 2 - (1 + 1) = 0. With 3 active enterprise
				// rows, position 5 gives 5 - (4 + 1) = 0.
				int localIndex = position - (titleIndex + 1);
				// Positions past the last local row do nothing.
				if (localIndex < localContactSize)
				{
					mContext.displaySoftKeyBoard(mSearchContactEditText, false);
					SearchEntry data = mLocalContactAdapter.getItem(localIndex);
					if (data instanceof ContactSearchManager.ContactEntry)
					{
						ContactSearchManager.ContactEntry contactEntry = (ContactSearchManager.ContactEntry) data;
						//open overlay contact detail screen
						Bundle bundle = new Bundle();
						bundle.putInt("contactId", (int)contactEntry.getId());
						bundle.putInt("typeDetail", 0);
						bundle.putString("contactName", contactEntry.getName());
						ScreenManager.getInstance().openOverlayDetailContact(bundle, null);
						//new relic record
						NewRelicHelpers.recordSearchDirectoryEvents(keyword, contactEntry.getName(), false);
					}
					else if(data instanceof ContactNumberEntry)
					{
						String number = ((ContactNumberEntry) data).mPhoneNumber;
						//start call
						RADialerUIEngine.getInstance().makeCall(number);
					}
					
				}
			}
		}
	}

}
