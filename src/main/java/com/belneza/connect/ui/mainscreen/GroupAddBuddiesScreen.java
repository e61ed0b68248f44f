/*
 * Lets the user search buddies, tick several of them and add them all to the group whose ID
 * arrives in the fragment arguments. Each edit of the search box starts a buddy search through
 * GlobalSearchManager, and onSearchResults pushes the returned buddies into BuddiesSearchAdapter.
 * The adapter remembers ticked buddies by URI, so ticks survive later searches, and the action bar
 * shows how many ticked buddies are in the current results. The back button or the overflow menu's
 * add entry calls addNewBuddies, which works out each buddy's new group list and hands it to the
 * presence engine. onCreate fetches the engines and registers the contact-manager observer,
 * onResume requires a logged-in, unpaused engine, and onDestroy unregisters the observer.
 */
package com.belneza.connect.ui.mainscreen;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.ArrayMap;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belneza.connect.PresenceUIEngine;
import com.belneza.connect.R;
import com.belneza.connect.RADialer;
import com.belneza.connect.RADialerUIEngine;
import com.belneza.connect.RegisterService;
import com.belneza.connect.contact.ContactManager;
import com.belneza.connect.contact.ContactPhotoManager;
import com.belneza.connect.jni.ax.AxUtils;
import com.belneza.connect.manager.ScreenManager;
import com.belneza.connect.search.GlobalSearchManager;
import com.belneza.connect.search.SearchError;
import com.belneza.connect.search.SearchResultSet;
import com.belneza.connect.search.SearchableService;
import com.belneza.connect.search.service.BuddiesSearchManager;
import com.belneza.connect.ui.DialogFragmentWrapper;
import com.belneza.connect.ui.OnCLickImageView;
import com.belneza.connect.ui.PeUIBuddy;
import com.belneza.connect.ui.slidingmenu.framework.ActionBar;
import com.belneza.connect.ui.slidingmenu.framework.RADialerMainScreenAbstract;
import com.belneza.connect.ui.slidingmenu.framework.RADialerScreenAbstract;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class GroupAddBuddiesScreen extends RADialerMainScreenAbstract implements RADialerUIEngine.ContactManagerListener,
        DialogFragmentWrapper.OnCreateDialogFragmentListener, AdapterView.OnItemClickListener, TextWatcher,
        GlobalSearchManager.SearchObserver {
    String tag = "BuddiesAddScreen";
    /**
     * True until the first full onResume, so the search text and list ticks are reset once and not
     * on every return to this screen.
     */
    private boolean mJustConstructed = true;
    /**
     * Set in onCreate only when the register service and its UI engine both exist.
     */
    private RADialerUIEngine mUIEngine;
    private PresenceUIEngine mPeEngine;

    private EditText mSearchUIPeBuddiesEditText;
    private ListView mBudiesListView;
    private BuddiesSearchAdapter mBuddiesSearchAdapter;
    private ContactPhotoManager mContactPhotoManager;
    private TextView mSelectedCountTextView;

    private View mMenuImg;
    private ListView mMenuLV;
    /**
     * Filled in onCreate; used to build the overflow menu and to tell which entry was clicked by
     * comparing its label text.
     */
    private static String mMenuAddString;
    private static String mMenuCancelString;
    /**
     * Group that the ticked buddies are added to, read back from the arguments under "groupId" in
     * unpackInitParams.
     */
    private int mGroupID;

    /**
     * Dialog id that onCreateDialog turns into the empty-result alert.
     */
    private static final int SEARCH_RESULT_EMPTY = 1;


    public static GroupAddBuddiesScreen newInstance(int screenType, int groupID) {
        GroupAddBuddiesScreen fragment = new GroupAddBuddiesScreen();
        // Stores the screen type and group ID in the arguments before the fragment is shown, so
        // they are restored through unpackInitParams.
        fragment.packInitParams(screenType, groupID);
        return fragment;
    }

    public void packInitParams(int screenType, int groupID) {
        super.packInitParams(screenType);
        Bundle args = getArguments();
        // Puts the group ID into the same arguments bundle that holds the screen type, under the
        // key unpackInitParams reads.
        args.putInt("groupId", groupID);
    }


    @Override
    public void unpackInitParams() {
        super.unpackInitParams();
        Bundle args = getArguments();
        // Bundle.getInt yields 0 when the key is absent.
        mGroupID = args.getInt("groupId");
    }

    @Override
    public void loadHeader() {
        super.createHeader(R.layout.edit_buddies_screen_header);
    }

    @Override
    public void refreshActionBarContent() {
        // The previous button commits the ticked buddies first and stays on this screen when
        // addNewBuddies refuses, for example when a buddy would exceed the group limit.
        mActionBar.setMenuButtonCallBack(R.id.img_previous, new ActionBar.MenuCallBack() {
            @Override
            public void doAction() {
                if (addNewBuddies()) {
                    backToPreviousScreen();
                }
            }
        });
        mActionBar.setMenuBackgroundAndCallBack(R.id.img_menu, R.drawable.ic_action_overflow, new ActionBar.MenuCallBack() {
            @Override
            public void doAction() {
                showOptionsMenu();
            }
        });
        View v = mActionBar.getRootView();
        // The count view and menu image come from the action bar; the menu image's measured height
        // later places the popup.
        mSelectedCountTextView = (TextView) v.findViewById(R.id.selected_count);
        mMenuImg = v.findViewById(R.id.img_menu);
        mActionBar.setPrimaryTitle(R.string.buddies_add_screen_tittle);
    }

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AxUtils.axLog(4, 11, "BuddiesAddScreen: onCreateContentView");
        mRootView = inflater.inflate(R.layout.add_buddies_list, container, false);
        // Initialize the search box
        mSearchUIPeBuddiesEditText = (EditText) mRootView.findViewById(R.id.edittext_search_buddies);
        // Every change to the search text reaches onTextChanged, which starts a new search.
        mSearchUIPeBuddiesEditText.addTextChangedListener(this);
        mSearchUIPeBuddiesEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);

        // Initialize buddies search listView
        mBudiesListView = (ListView) mRootView.findViewById(R.id.buddies_list);
        // Multiple-choice mode makes the ListView keep per-position checked state, which
        // onItemClick reads back.
        mBudiesListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        mBudiesListView.setOnItemClickListener(this);
        // Touching the list hides the soft keyboard; returning false leaves the touch to the list,
        // so scrolling and clicks still work.
        mBudiesListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mContext.displaySoftKeyBoard(mSearchUIPeBuddiesEditText, false);
                return false;
            }
        });

        // get contact photo manager
        mContactPhotoManager = ContactPhotoManager.getInstance(mContext);
        // Starts with no buddies, checkboxes on and contact icon hidden. The last argument is this
        // field: null on the first creation, so nothing is taken over, but on a later view
        // creation it is the previous adapter, whose selected URIs then carry into the new one.
        mBuddiesSearchAdapter = new BuddiesSearchAdapter(mContext, null, mContactPhotoManager, true, true, mBuddiesSearchAdapter);
        mBudiesListView.setAdapter(mBuddiesSearchAdapter);
        return mRootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AxUtils.axLog(4, 11, "BuddiesAddScreen: onCreate");
        super.onCreate(savedInstanceState);
        Resources res = getResources();
        // Cached so the menu can be built and its clicks matched without reloading resources.
        mMenuAddString = res.getString(R.string.presence_activity_menu_add_buddies);
        mMenuCancelString = res.getString(R.string.cancel);
        RegisterService service = RegisterService.getService();
        if (service != null) {
            mUIEngine = service.getUIEngine();
            if (mUIEngine != null) {
                mPeEngine = mUIEngine.getPeUIEngine();
                // Registers for contact-manager changes so onChangeContactManager runs; onDestroy
                // removes the registration.
                mUIEngine.addContactManagerObserver(this);
            }
        }

        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Photo loading resumes here and is paused again in onPause.
        mContactPhotoManager.resume();

        // If not logged in or paused, go back to the previous screen,
        // or open PEOPLE_SCREEN when there is no previous screen
        if ((!mPeEngine.isLoggedIn()) || mPeEngine.isPausePeUIEngine()) {
            // The rest of onResume is skipped for this screen.
            if (!backToPreviousScreen()) {
                mContext.openScreen(ScreenManager.PEOPLE_SCREEN);
            }
            return;
        }

        if (mSearchUIPeBuddiesEditText != null) {
            mBudiesListView.setFocusableInTouchMode(true);
            mBudiesListView.requestFocus();
            // Only the first resume clears the search; setText("") fires onTextChanged, so this
            // also starts a search with an empty query.
            if(mJustConstructed) {
                mJustConstructed = false;
                mSearchUIPeBuddiesEditText.setText("");
                // Clears only the ListView's checked positions; the adapter's set of selected URIs
                // is left as it is.
                mBudiesListView.clearChoices();
            }
            mSearchUIPeBuddiesEditText.requestFocus();
            mContext.displaySoftKeyBoard(mSearchUIPeBuddiesEditText, true);
        }


        // Refreshes the count after the early-return checks, since results or ticks may have
        // changed while away.
        updateSelectedCountTextView();
    }

    @Override
    public void onPause() {
        super.onPause();
        mContactPhotoManager.pause();
        // Hides the keyboard so it does not stay open over the next screen.
        mContext.displaySoftKeyBoard(mSearchUIPeBuddiesEditText, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mUIEngine != null) {
            mUIEngine.removeContactManagerObserver(this);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> l, View v, int position, long id) {
        // In multiple-choice mode the ListView has already toggled this position before calling
        // the listener, so this reads the new state.
        boolean checked = mBudiesListView.getCheckedItemPositions().get(position);
        // The adapter records the tick by the buddy's URI, so it follows the buddy when the result
        // list changes.
        mBuddiesSearchAdapter.setItemSelected(position, checked);
        BuddiesSearchAdapter.BuddyHolderView holderView = (BuddiesSearchAdapter.BuddyHolderView) v.getTag();
        holderView.setSelected(checked);
        updateSelectedCountTextView();
    }

    private void updateSelectedCountTextView() {
        if (mSelectedCountTextView != null) {
            // Counts only ticked buddies present in the current results. Example: A and B ticked,
            // search narrowed to A, text shows " - 1 selected" plus the localized word.
            int selectedItems = mBuddiesSearchAdapter.getFilteredSelections().size();
            // Nothing is shown when no visible buddy is ticked.
            String selectedText = selectedItems > 0 ? " - " + selectedItems + " " + mContext.getString(R.string.selected) : "";
            mSelectedCountTextView.setText(selectedText);
        }
    }

    private void showOptionsMenu() {
        // Two entries when any visible buddy is ticked, otherwise one. Cancel always takes the
        // last index: one ticked gives [add, cancel], none gives [cancel].
        int MENU_COUNT;
        HashSet<PeUIBuddy> buddyList = mBuddiesSearchAdapter.getFilteredSelections();
        if (buddyList.size() > 0) {
            MENU_COUNT = 2;
        } else {
            MENU_COUNT = 1;
        }
        String menu[] = new String[MENU_COUNT];
        menu[MENU_COUNT - 1] = mMenuCancelString;
        if (MENU_COUNT > 1) {
            menu[0] = mMenuAddString;
        }
        mMenuLV = createPopup(menu);
        setMenuOptionListener();
        // Places the popup below the action bar: menu icon height plus the notification bar
        // height.
        showPopupMenu(mMenuLV, mMenuImg.getMeasuredHeight()+mNotificationBarHeight, false);
    }

    private void setMenuOptionListener() {
        mMenuLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                mPopup.dismiss();
                // The row is taken as a LinearLayout whose first child is the label; the choice is
                // identified by that text, not by position.
                String menuItem = ((TextView) ((LinearLayout) view)
                        .getChildAt(0)).getText().toString();

                // A refused add keeps the screen open; cancel or a successful add both go back.
                if (menuItem.equals(mMenuAddString)) {          //Add buddies
                    if (!addNewBuddies()) {
                        return;
                    }
                }
                backToPreviousScreen();
            }
        });
    }

    private ListView createPopup(String menu[]) {
        ListView lv = new ListView(mContext);
        Resources res = getResources();
        // 48 dp converted to pixels for the current display, e.g. 96 px at density 2.0.
        int h = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48,
                res.getDisplayMetrics());
        int w = LinearLayout.LayoutParams.MATCH_PARENT;
        lv.setLayoutParams(new LinearLayout.LayoutParams(w, h));
        RADialerScreenAbstract.PopupMenuAdapter adapter = new RADialerScreenAbstract.PopupMenuAdapter(getActivity(),
                android.R.layout.simple_expandable_list_item_1,
                android.R.id.text1, menu);
        lv.setAdapter(adapter);
        return lv;
    }

    /**
     * add new buddies to group when click the icon on edit buddies screen
     */
    public boolean addNewBuddies() {
        // Two phases: every buddy's new group list is computed and checked first, and setGroups is
        // called only after all pass, so one buddy over the limit leaves every buddy unchanged.
        ArrayMap<PeUIBuddy, List<Short>> optQueue = new ArrayMap<>();
        for (PeUIBuddy peUIBuddy : mBuddiesSearchAdapter
                .getFilteredSelections()) {
            List<Short> groups = peUIBuddy.getGroups();
            // Works on a copy so the buddy's own group list is not altered before the commit.
            List<Short> newList = new ArrayList<Short>(groups);
            addBuddyToGroup(newList);
            // a buddy may belong to at most 20 groups
            if (newList.size() > 20) {
                String displayName = peUIBuddy.getDisplayName();
                String exceedWarning = getString(R.string.exceed_of_group_selection_when_add_buddy_to_group, displayName, 20);
                Toast toast = Toast.makeText(mContext, exceedWarning,
                        Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                return false;
            }
            optQueue.put(peUIBuddy, newList);
        }
        // Commit phase; runs only when every ticked buddy passed the limit check.
        for (int i = 0; i < optQueue.size(); i++) {
            PeUIBuddy buddy = optQueue.keyAt(i);
            AxUtils.axLog(4, 11, "GroupAddBuddiesScreen: addGroup groupID=" + mGroupID
                    + " name=" + buddy.getDisplayName() + " uiid=" + buddy.getUiID() + " uri= " + buddy.getUri());
            // Hands the engine the buddy's complete new group list, the old groups plus this one.
            mPeEngine.setGroups(buddy.getUiID(), optQueue.valueAt(i));
        }
        return true;
    }

    /**
     * add groupID to Buddy list
     */
    private void addBuddyToGroup(List<Short> list) {
        // drop the leading group 0 entry before adding the new group
        if (list.get(0).shortValue() == 0) {
            list.remove(0);
        }
        // Converts the int group ID to short by parsing its text; a value outside the short range
        // throws NumberFormatException.
        list.add(Short.parseShort(String.valueOf(mGroupID)));
    }

    @Override
    public Dialog onCreateDialog(int id) {
        // Only SEARCH_RESULT_EMPTY builds a dialog; any other id gets null.
        switch (id) {
            case SEARCH_RESULT_EMPTY:
                return new AlertDialog.Builder(mContext)
                        .setIcon(R.drawable.alert_dialog_icon)
                        .setTitle(R.string.alert_dialog_presence_error)
                        .setMessage(R.string.search_result_empty)
                        .setPositiveButton(R.string.alert_dialog_cancel_ok, null)
                        .create();
            default:
                break;
        }
        return null;
    }

    @Override
    public void onCancelDialog(int idString, Dialog dialog) {

    }

    @Override
    public void onChangeContactManager(int changeType) {
        // The change can be reported off the UI thread, so the check runs on the UI thread; a
        // paused presence engine sends the user to the People screen.
        RADialer.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if ((mPeEngine != null) && mPeEngine.isPausePeUIEngine()) {
                    mContext.openScreen(ScreenManager.PEOPLE_SCREEN);
                }
            }
        });
    }


    /**
     * Search buddies filter
     */
    @Override
    public void onSearchResults(SearchableService.SearchType searchType, SearchResultSet<?> results, SearchError error) {
        // Results are cast to the buddy result set; null results become an empty list inside
        // changeBuddiesList.
        BuddiesSearchManager.BuddiesSearchResultSet buddySearchResults = (BuddiesSearchManager.BuddiesSearchResultSet) results;

        // Update adapter
        ArrayList<PeUIBuddy> buddyList = buddySearchResults != null ? buddySearchResults.getBuddies() : null;
        mBuddiesSearchAdapter.changeBuddiesList(buddyList);
        updateSelectedCountTextView();

        // The result set is closed once its buddy list has been handed to the adapter, which keeps
        // that list.
        if (results != null) {
            results.close();
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        String query = s.toString();
        startQuery(query);
    }

    private void startQuery(String query) {
        GlobalSearchManager manager = GlobalSearchManager.getInstance();
        // Cancels this observer's earlier search before starting the new one, so results are
        // awaited only for the latest text.
        manager.cancelSearch(this);
        manager.search(mContext, this, SearchableService.SearchType.BUDDIES_SEARCH, query);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    /**
     * Buddies search adapter, displayed within a ListView
     */
    public class BuddiesSearchAdapter extends BaseAdapter {

        /**
         * Current search results, replaced by changeBuddiesList; the constructors and
         * changeBuddiesList turn null into an empty list.
         */
        private List<PeUIBuddy> mBuddies;
        /**
         * URIs of ticked buddies. changeBuddiesList leaves it alone, so ticks persist across
         * searches even for buddies not currently listed.
         */
        private HashSet<String> mSelectedUris;
        private String mSearchString;
        private boolean mShowSelectedCheckBox = false;
        private boolean mHideContactIcon = false;
        ContactManager mContactManager;
        private Activity mActivity;

        /**
         * Constructor
         *
         * @param activity            The activity
         * @param buddies             List of buddies
         * @param contactPhotoManager The contact photo manager
         * @param showSelectedCheckBox Add the Checkbox to the unselected/selected buddies
         * @param hideContactIcon Remove the Contact icon from the buddies view
         * @param adapter The adapter whose selections are taken over, may be null
         */
        public BuddiesSearchAdapter(Activity activity, List<PeUIBuddy> buddies,
                                    ContactPhotoManager contactPhotoManager, boolean showSelectedCheckBox,
                                    boolean hideContactIcon, BuddiesSearchAdapter adapter) {

            mActivity = activity;

            if (buddies == null) {
                mBuddies = new ArrayList<PeUIBuddy>();
            } else {
                mBuddies = buddies;
            }
            mShowSelectedCheckBox = showSelectedCheckBox;
            mHideContactIcon = hideContactIcon;
            mSelectedUris = new HashSet<String>();
            // The service is dereferenced directly, so it must already be running when the adapter
            // is created.
            mContactManager = RegisterService.getService().getContactManager();

            if (adapter != null) {
                // Takes the other adapter's set object itself, not a copy, so both adapters then
                // share the same ticks.
                setSelections(adapter.getSelections());
            }
        }


        public BuddiesSearchAdapter(Activity activity, List<PeUIBuddy> buddies,
                                    ContactPhotoManager contactPhotoManager) {
            mActivity = activity;
            if (buddies == null) {
                mBuddies = new ArrayList<PeUIBuddy>();
            } else {
                mBuddies = buddies;
            }
            mShowSelectedCheckBox = false;
            mHideContactIcon = false;
            mContactManager = RegisterService.getService().getContactManager();
        }

        public void setSearchString(String searchString) {
            mSearchString = searchString;
        }

        public String getSearchString() {
            return mSearchString;
        }

        public void changeBuddiesList(List<PeUIBuddy> buddies) {
            if (buddies == null) {
                mBuddies = new ArrayList<PeUIBuddy>();
            } else {
                mBuddies = buddies;
            }
            notifyDataSetChanged();
        }

        public int getCount() {
            return mBuddies.size();
        }

        public Object getItem(int position) {
            // Positions outside the list give null.
            if (position >= 0 && position < mBuddies.size()) {
                return mBuddies.get(position);
            } else {
                return null;
            }
        }

        public long getItemId(int position) {
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {

            // create the new view
            if (convertView == null) {
                // A recycled row already holds its BuddyHolderView in its tag, so only new rows
                // are inflated.
                convertView = newView(parent);
            }

            // bound data to view
            bindView(convertView, position);
            return convertView;
        }

        private View newView(ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.new_buddy_item_view, parent, false);
            BuddyHolderView holderView = new BuddyHolderView();
            holderView.displayNameView = (TextView) view.findViewById(R.id.buddy_name);
            holderView.displayNameView.setSelected(true);
            holderView.detailView = (OnCLickImageView) view.findViewById(R.id.buddy_detail_icon);
            holderView.detailView.setVisibility(View.VISIBLE);
            holderView.divideView = view.findViewById(R.id.divider);
            holderView.divideView.setVisibility(View.VISIBLE);
            // On this screen mHideContactIcon is true, so the detail icon and divider are gone.
            if (mHideContactIcon) {
                holderView.detailView.setVisibility(View.GONE);
                holderView.divideView.setVisibility(View.GONE);
            } else {
                holderView.detailView.setVisibility(View.VISIBLE);
                holderView.divideView.setVisibility(View.VISIBLE);
            }
            view.setTag(holderView);
            return view;
        }

        private void bindView(View view, int position) {
            BuddyHolderView holderView = (BuddyHolderView) view.getTag();
            // Final so the click listener below can capture the buddy and its name.
            final PeUIBuddy buddy = mBuddies.get(position);

            final String buddyName = buddy.getDisplayName();

            // With the icon shown, tapping it opens the buddy's details with detail type 2;
            // otherwise any recycled listener is cleared.
            if (!mHideContactIcon) {
                holderView.detailView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startDetailBuddy(buddyName, buddy.getUiID(), 2);
                    }
                });
                holderView.displayNameView.setText(buddy.getDisplayName());
            } else {
                holderView.detailView.setOnClickListener(null);
                holderView.displayNameView.setText("");
            }

            if (mShowSelectedCheckBox) {
                // The tick is taken from the URI set, so a recycled row shows the right state for
                // its new buddy.
                holderView.setSelected(isItemSelected(position));
            }

            // The name is always set last, so the row shows the buddy's name whichever branch ran
            // above.
            holderView.displayNameView.setText(buddyName);
        }

        public void setItemSelected(Integer position, boolean selected) {
            // Looks the buddy up by position and stores or drops its URI.
            PeUIBuddy buddy = (PeUIBuddy) getItem(position);
            if (selected) {
                mSelectedUris.add(buddy.getUri());
            } else {
                mSelectedUris.remove(buddy.getUri());
            }
        }

        public boolean isItemSelected(Integer position) {
            PeUIBuddy buddy = (PeUIBuddy) getItem(position);
            return mSelectedUris.contains(buddy.getUri());
        }

        public HashSet<String> getSelections() {
            return mSelectedUris;
        }

        public void setSelections(HashSet<String> selections) {
            mSelectedUris = selections;
        }

        /**
         * Intersects the current results with the selected URIs and returns a new set on each
         * call; ticked buddies outside the results are left out.
         */
        public HashSet<PeUIBuddy> getFilteredSelections() {

            HashSet<PeUIBuddy> list = new HashSet<PeUIBuddy>();
            for (PeUIBuddy buddy : mBuddies) {
                if (mSelectedUris.contains(buddy.getUri())) {
                    list.add(buddy);
                }
            }
            return list;
        }

        public class BuddyHolderView {
            /* The checked indicator for the list */
            public ImageView selectedImageView;
            /* The name view */
            public TextView displayNameView;
            public OnCLickImageView detailView;
            public View divideView;

            /**
             * Swaps the checkbox drawable; does nothing while selectedImageView is null.
             */
            public void setSelected(boolean selected) {
                if (selectedImageView != null) {
                    if (selected) {
                        selectedImageView
                                .setImageResource(R.drawable.checkbox_on_background);
                    } else {
                        selectedImageView
                                .setImageResource(R.drawable.checkbox_off_background);
                    }
                }
            }
        }

        public void startDetailBuddy(String name, int uiID, int typeDetail) {
            // Passes detail type, buddy UI id and name to the overlay detail screen under the keys
            // it reads.
            Bundle bundle = new Bundle();
            bundle.putInt("typeDetail", typeDetail);
            bundle.putInt("contactId", uiID);
            bundle.putString("contactName", name);
            ScreenManager.getInstance().openOverlayDetailContact(bundle, null);
        }
    }
}
