/*
 * Screen for searching presence buddies and adding them to groups. Pressing Enter or Search in the
 * search field sends the query to the presence engine. Results come back through onSearchResult
 * and fill a multiple-choice list, and checking rows or typing an email-shaped address sets
 * mIsAddBuddiesAllow. Adding runs in two passes of addNewBuddies: the first swaps the buddy list
 * for a group picker with some groups pre-checked, and the second sends the chosen buddies and
 * groups to the engine and leaves the screen. The screen registers with the engine in onCreate and
 * unregisters in onDestroy.
 */
package com.belneza.connect.ui.mainscreen;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belneza.connect.PresenceUIEngine;
import com.belneza.connect.R;
import com.belneza.connect.RegisterService;
import com.belneza.connect.jni.ax.AxUtils;
import com.belneza.connect.jni.configmgr.configMgr;
import com.belneza.connect.jni.configmgr.configParams;
import com.belneza.connect.jni.peEngine.PeApiBuddy;
import com.belneza.connect.manager.ScreenManager;
import com.belneza.connect.ui.BuddiesAdapter;
import com.belneza.connect.ui.DialogFragmentWrapper;
import com.belneza.connect.ui.PeUIBuddy;
import com.belneza.connect.ui.PeUIGroup;
import com.belneza.connect.ui.slidingmenu.framework.ActionBar;
import com.belneza.connect.ui.slidingmenu.framework.RADialerMainScreenAbstract;
import com.belneza.connect.ui.slidingmenu.framework.RADialerScreenAbstract;

import java.util.ArrayList;
import java.util.List;

public class BuddiesAddScreen extends RADialerMainScreenAbstract implements
        View.OnKeyListener,
        PresenceUIEngine.PeUIEngineListener,
        DialogFragmentWrapper.OnCreateDialogFragmentListener,
        PresenceUIEngine.PeSearchListener,
        AdapterView.OnItemClickListener {

    /**
     * Used by isEmailFormat so the add action can accept a typed address that matches no search
     * result.
     */
    private String EMAIL_REGEX = "^[\\w-_\\.+]*[\\w-_\\.]\\@([\\w]+\\.)+[\\w]+[\\w]$";

    private ListView mBudiesListView;
    private BuddiesAdapter mBuddiesListAdapter;
    private LinearLayout mBuddiesLayout;

    private ListView mGroupsListView;
    private GroupsSelectionAdapter mAddToGroupsAdapter;
    private LinearLayout mGroupsLayout;

    /**
     * Values of mIsAddBuddiesAllow. For ALLOW_ADD_SELECTED_BUDDIES, addNewBuddies builds its buddy
     * list from checked rows; for ALLOW_ADD_EMAIL_FORMAT_BUDDY, it builds it from the search text.
     */
    private static final int NOT_ALLOW_ADD_BUDDIES = 0;
    private static final int ALLOW_ADD_SELECTED_BUDDIES = 1;
    private static final int ALLOW_ADD_EMAIL_FORMAT_BUDDY = 2;

    /**
     * updateIsAddBuddiesAllow resets this and sets it only from the list's check state.
     * checkSearchInputIsEmailFormat can only raise it from NOT_ALLOW_ADD_BUDDIES to the email
     * value, which then lasts until the next recount.
     */
    private int mIsAddBuddiesAllow = NOT_ALLOW_ADD_BUDDIES;

    /**
     * Dialog id for onCreateDialog; it differs from DIALOG_PROGRESS (0) so the two dialogs are
     * told apart.
     */
    private static final int SEARCH_RESULT_EMPTY = 1;

    private EditText mSearchUIPeBuddiesEditText;

    /**
     * Menu labels loaded in onCreate; the popup click listener matches a row's text against them
     * to pick the action.
     */
    private static String mMenuAddString;
    private static String mMenuCancelString;

    private View mMenuImg;
    private ListView mMenuLV;

    /**
     * Non-null while the search progress dialog is shown. While it is set, onKey shows no second
     * dialog, and showSearchResult removes the dialog and resets this to null.
     */
    private ProgressDialog mDialogProgress = null;
    public static final int DIALOG_PROGRESS = 0;

    /**
     * Signed-in user name read in the constructor; showSearchResult drops this user from search
     * results.
     */
    private String currentUser = null;

    /**
     * Set when the user submits a search, so only that search's result hides the keyboard and
     * closes the progress dialog, not the re-search run from onResume.
     */
    private boolean isUserSearch = false;

    // clear search content on the first construction
    private boolean mJustConstructed = true;

    private PresenceUIEngine mUIEngine;

    public BuddiesAddScreen() {
        currentUser = configMgr.getStringValue(configMgr.RAConfigGroupPeEngine,
                configParams.RA_S_PE_USRER_NAME);
    }
    /**
     * Creates the screen and stores screenType as its init parameter through packInitParams.
     */
    public static BuddiesAddScreen newInstance(int screenType) {
        BuddiesAddScreen contact = new BuddiesAddScreen();
        contact.packInitParams(screenType);
        return contact;
    }

    @Override
    public void loadHeader() {
        super.createHeader(R.layout.screen_header_common_layout);
    }

    @Override
    public void refreshActionBarContent() {
        // The back icon works as a done button: if there is something to add it runs
        // addNewBuddies, otherwise it just returns. The email check runs first so a typed address
        // alone can enable adding.
        mActionBar.setMenuButtonCallBack(R.id.img_previous, new ActionBar.MenuCallBack() {

            @Override
            public void doAction() {
                checkSearchInputIsEmailFormat();
                if (mIsAddBuddiesAllow != NOT_ALLOW_ADD_BUDDIES) {
                    addNewBuddies();
                } else {
                    backToPreviousScreen();
                }
            }
        });

        mActionBar.setMenuBackgroundAndCallBack(R.id.img_right_icon_two,
                R.drawable.ic_action_overflow, new ActionBar.MenuCallBack() {

                    @Override
                    public void doAction() {
                        showOptionsMenu();
                    }
                });

        // Kept so showOptionsMenu can offset the popup by this icon's measured height.
        mMenuImg = mActionBar.getRootView().findViewById(R.id.img_right_icon_two);

        mActionBar.setPrimaryTitle(R.string.buddies_add_screen_tittle);
    }

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        AxUtils.axLog(Log.INFO,
                    11,
                    "BuddiesAddScreen: onCreateContentView");
        mRootView = inflater.inflate(R.layout.add_buddies_list, container, false);

        mBuddiesLayout = (LinearLayout) mRootView.findViewById(R.id.buddies_list_layout);
        mGroupsLayout = (LinearLayout) mRootView.findViewById(R.id.groups_list_layout);

        mSearchUIPeBuddiesEditText = (EditText) mRootView
                .findViewById(R.id.edittext_search_buddies);
        mSearchUIPeBuddiesEditText.setOnKeyListener(this);

        mBudiesListView = (ListView) mRootView.findViewById(R.id.buddies_list);
        // Multiple choice lets several results be checked; updateIsAddBuddiesAllow and
        // addNewBuddies read them through getCheckedItemPositions.
        mBudiesListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        mBudiesListView.setOnItemClickListener(this);

        mGroupsListView = (ListView) mRootView.findViewById(R.id.groups_list);
        // Group rows are also routed to onItemClick, which ignores them; their checks come from
        // the list itself.
        mGroupsListView.setOnItemClickListener(this);

        // Touching the results hides the keyboard; returning false lets the list still handle the
        // touch and toggle rows.
        mBudiesListView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mContext.displaySoftKeyBoard(mSearchUIPeBuddiesEditText, false);
                return false;
            }
        });
        // Starts with an empty list; showSearchResult swaps in results through changeBuddyList.
        mBuddiesListAdapter = BuddiesAdapter.getAdapterWithPeApiBuddyList(mContext,
                new ArrayList<PeApiBuddy>(), mBuddiesListAdapter);
        mBudiesListView.setAdapter(mBuddiesListAdapter);
        return mRootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AxUtils.axLog(Log.INFO,
                    11,
                    "BuddiesAddScreen: onCreate");
        super.onCreate(savedInstanceState);

        Resources res = getResources();
        mMenuAddString = res.getString(R.string.presence_activity_menu_add_buddies);
        mMenuCancelString = res.getString(R.string.cancel);

        // Observers are registered here and removed in onDestroy, so search results and presence
        // events reach this screen for its whole lifetime.
        mUIEngine = RegisterService.getService().getUIEngine().getPeUIEngine();
        mUIEngine.addUIEngineObserver(this);
        mUIEngine.addSearchObserver(this);

        setHasOptionsMenu(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mUIEngine.removeUIEngineObserver(this);
        mUIEngine.removeSearchObserver(this);
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {

        // Acts only on the key release of Search or Enter; other keys return false so the EditText
        // still handles them.
        if ((event.getAction() == KeyEvent.ACTION_UP)
                && ((keyCode == KeyEvent.KEYCODE_SEARCH) || (keyCode == KeyEvent.KEYCODE_ENTER))) {

            isUserSearch = true;

            // The search is sent even when the text is empty; in that case only the toast is
            // shown, with no progress dialog.
            mUIEngine.search(mSearchUIPeBuddiesEditText.getText().toString().trim());

            // Displays the progress dialog if no dialog is displayed
            if (mDialogProgress == null) {
                if (TextUtils.isEmpty(mSearchUIPeBuddiesEditText.getText())) {
                    Toast toast = Toast.makeText(mContext,
                            R.string.search_no_result,
                            Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                } else {
                    DialogFragmentWrapper.showDialog(getFragmentManager(),
                                                     this,
                                                     DIALOG_PROGRESS);
                }
            }

            return true;
        }

        return false;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent.getId() == R.id.buddies_list) {
            // The row's checkbox state, read from the view holder, is copied into the adapter
            // before the allow state is recounted.
            BuddiesAdapter.NewBuddyListItem lv = (BuddiesAdapter.NewBuddyListItem) view.getTag();
            mBuddiesListAdapter.setItemSelected(position, lv.cbChooseUIPeBuddy.isChecked());
            updateIsAddBuddiesAllow();
        }
    }

    /**
     * Recomputes from scratch: any checked position below the adapter count gives
     * ALLOW_ADD_SELECTED_BUDDIES, otherwise NOT_ALLOW_ADD_BUDDIES. This also discards an earlier
     * email-format state.
     */
    private void updateIsAddBuddiesAllow() {
        mIsAddBuddiesAllow = NOT_ALLOW_ADD_BUDDIES;

        SparseBooleanArray checkStates = mBudiesListView.getCheckedItemPositions();
        BuddiesAdapter adapter = (BuddiesAdapter) mBudiesListView.getAdapter();
        // The list keeps rows that were later unchecked as false entries, so a non-empty array
        // still needs the loop below.
        if ((checkStates.size() <= 0) || (adapter == null)) {
            return;
        }

        for (int index = 0, N = adapter.getCount(); index < N; index++) {
            if (checkStates.get(index) == true) {
                mIsAddBuddiesAllow = ALLOW_ADD_SELECTED_BUDDIES;
                break;
            }
        }
    }

    /**
     * Null or empty input returns false before the regex runs; otherwise the whole string must
     * match EMAIL_REGEX.
     */
    private boolean isEmailFormat(String buddyID) {
        boolean isEmail = false;
        if (buddyID == null || buddyID.length() == 0) {
            return isEmail;
        }
        if (buddyID.matches(EMAIL_REGEX)) {
            isEmail = true;
        }
        return isEmail;
    }

    /**
     * Only upgrades the state when nothing is checked, so checked rows take precedence over typed
     * text.
     */
    private void checkSearchInputIsEmailFormat() {
        if (mIsAddBuddiesAllow != NOT_ALLOW_ADD_BUDDIES) {
            return;
        }

        if (isEmailFormat(mSearchUIPeBuddiesEditText.getText().toString().trim())) {
            mIsAddBuddiesAllow = ALLOW_ADD_EMAIL_FORMAT_BUDDY;
        }
    }

    /**
     * The menu is either add plus cancel, or cancel alone, and cancel always takes the last slot.
     * For example, with one checked buddy menuAmount is 2, add sits at index 0 and cancel at index
     * 1.
     */
    private void showOptionsMenu() {
        checkSearchInputIsEmailFormat();
        // menu amount
        int menuAmount = 1;
        if (mIsAddBuddiesAllow != NOT_ALLOW_ADD_BUDDIES) {
            menuAmount++;
        }

        String[] menuOptionItems = new String[menuAmount];

        if (menuAmount > 1) {
            menuOptionItems[0] = mMenuAddString;
        }

        menuOptionItems[menuOptionItems.length - 1] = mMenuCancelString;
        mMenuLV = createPopup(menuOptionItems);
        setMenuOptionListener();

        // The popup is placed below the header icon plus the notification bar height.
        showPopupMenu(mMenuLV, mMenuImg.getMeasuredHeight() + mNotificationBarHeight, false);
    }

    private void setMenuOptionListener() {
        mMenuLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mPopup.dismiss();
                // Each row is a LinearLayout whose first child holds the label; that text is
                // compared with the stored strings to choose the action.
                TextView tv = (TextView) ((LinearLayout) view).getChildAt(0);
                String selectString = tv.getText().toString();

                if (selectString.equals(mMenuAddString)) {
                    addNewBuddies();
                }
                if (selectString.equals(mMenuCancelString)) {
                    // When there is no previous screen, cancel falls back to the dashboard.
                    if (!backToPreviousScreen()) {
                        mContext.openScreen(ScreenManager.DASHBOARD_SCREEN);
                    }
                }
            }
        });
    }

    private ListView createPopup(String[] items) {
        ListView listview_options = new ListView(mContext);
        // Row height of 48dp converted to pixels for the current display density.
        int pxInDp = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 48,
                getResources().getDisplayMetrics());
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, pxInDp);
        listview_options.setLayoutParams(param);
        RADialerScreenAbstract.PopupMenuAdapter adapter = new RADialerScreenAbstract.PopupMenuAdapter(getActivity(),
                android.R.layout.simple_expandable_list_item_1,
                android.R.id.text1, items);
        listview_options.setAdapter(adapter);
        return listview_options;
    }

    /**
     * Runs in two passes, chosen by the group picker's visibility. The first pass hides the buddy
     * list, shows the groups and pre-checks some of them. The second pass reads the checked
     * groups, requires 1 to 20 of them, hands the buddies to the engine and leaves. The buddy list
     * is rebuilt on each pass from the current check state or search text.
     */
    private void addNewBuddies() {
        BuddiesAdapter adapter = null;
        SparseBooleanArray checkStates = null;
        if (mIsAddBuddiesAllow == ALLOW_ADD_SELECTED_BUDDIES) {
            adapter = (BuddiesAdapter) mBudiesListView.getAdapter();
            if (adapter == null) {
                backToPreviousScreen();
                return;
            }

            // initialize list of selected items
            checkStates = mBudiesListView.getCheckedItemPositions();
            // With nothing checked, the screen is left without adding.
            if (checkStates.size() == 0) {
                backToPreviousScreen();
                return;
            }
        }

        List<PeApiBuddy> buddies = new ArrayList<PeApiBuddy>();

        if (mIsAddBuddiesAllow == ALLOW_ADD_SELECTED_BUDDIES) {
            // construct list of buddies to be added to the Presence Engine,
            // reusing the handle of buddies that already exist
            if (adapter != null) {
                for (int i = 0, N = adapter.getCount(); i < N; i++) {
                    if (checkStates.get(i) == true) {
                        final PeApiBuddy apiBuddy = (PeApiBuddy) adapter.getItem(i);
                        // A result that is already a known buddy gets that buddy's handle, so it
                        // is sent with the existing entry's handle.
                        PeUIBuddy peUIBuddy = mUIEngine.findBuddyByUri(apiBuddy.getUri());
                        if (peUIBuddy != null) {
                            apiBuddy.setBuddyHandle(peUIBuddy.getUiID());
                        }
                        buddies.add(apiBuddy);
                    }
                }
            }
        } else if (mIsAddBuddiesAllow == ALLOW_ADD_EMAIL_FORMAT_BUDDY) {
            // In the email case, the trimmed search text becomes both the URI and the display name
            // of one new buddy.
            String userName = mSearchUIPeBuddiesEditText.getText().toString().trim();
            PeApiBuddy apiBuddy = new PeApiBuddy();
            apiBuddy.setUri(userName);
            apiBuddy.setDisplayName(userName);
            buddies.add(apiBuddy);
        }

        if (mGroupsLayout.getVisibility() == View.GONE) {

            mContext.displaySoftKeyBoard(mSearchUIPeBuddiesEditText, false);

            mBuddiesLayout.setVisibility(View.GONE);
            mGroupsLayout.setVisibility(View.VISIBLE);

            mActionBar.setTextViewText(R.id.tv_primary_title,
                    R.string.buddy_add_to_groups_screen_title);

            // The adapter may add a ghost Contacts group to the engine's group list before it is
            // shown.
            mAddToGroupsAdapter = new GroupsSelectionAdapter(mUIEngine.getGroups());
            mGroupsListView.setAdapter(mAddToGroupsAdapter);

            boolean isHasBuddyExist = false;
            // For a single buddy, every group already holding a buddy with that display name is
            // pre-checked; for example, a buddy in two groups starts with both checked.
            if (buddies.size() == 1) {
                PeApiBuddy apiBuddy = buddies.get(0);

                for (int i = 0; i < mGroupsListView.getCount(); i++) {
                    PeUIGroup group = (PeUIGroup) mGroupsListView.getItemAtPosition(i);
                    PeUIBuddy buddy = group.findBuddy(apiBuddy.getDisplayName());
                    if (buddy != null) {
                        mGroupsListView.setItemChecked(i, true);
                        isHasBuddyExist = true;
                    }
                }
            }

            // Otherwise, the first group named Favorites, in any letter case, is pre-checked if
            // present.
            if (!isHasBuddyExist) {
                for (int i = 0; i < mGroupsListView.getCount(); i++) {
                    PeUIGroup group = (PeUIGroup) mGroupsListView.getItemAtPosition(i);
                    if (group.getDisplayName().equalsIgnoreCase("Favorites")) {
                        mGroupsListView.setItemChecked(i, true);
                        break;
                    }
                }
            }
        } else {
            // Checked positions map one to one onto the adapter's group list, so index i gives the
            // ID of group i.
            SparseBooleanArray checkeds = mGroupsListView.getCheckedItemPositions();
            List<PeUIGroup> groups = mAddToGroupsAdapter.getGroups();
            List<Short> groupIDs = new ArrayList<Short>();
            for (int index = 0; index < groups.size(); index++) {
                if (checkeds.get(index)) {
                    groupIDs.add((short) groups.get(index).getGroupID());
                }
            }

            // With no group chosen, a toast is shown and the picker stays open so the user can
            // choose.
            if (groupIDs.size() == 0) {
                Toast toast = Toast.makeText(mContext,
                        getString(R.string.none_of_group_selection_when_add_buddy),
                        Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                return;
            }
            // More than 20 groups are refused; extractGroupIDs has exactly 20 slots.
            if (groupIDs.size() > 20) {
                Toast toast = Toast.makeText(mContext,
                        getString(R.string.exceed_of_group_selection_when_add_buddy,
                                20),
                        Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                return;
            }

            // The ghost group does not exist in the engine yet. Its ID is dropped from the list,
            // and the engine is asked to create the Contacts group with the buddies, each carrying
            // the remaining group IDs. new Short forces List.remove(Object); a plain short
            // argument would widen to int and remove by index.
            if (groupIDs.contains(GroupsSelectionAdapter.GHOST_CONTACTS_GROUP_ID)) {
                groupIDs.remove(new Short(GroupsSelectionAdapter.GHOST_CONTACTS_GROUP_ID));

                final ArrayList<PeUIBuddy> buddiesOfContactsGroup = new ArrayList<PeUIBuddy>();
                for (PeApiBuddy buddy : buddies) {
                    PeUIBuddy uiBuddy = PeUIBuddy.initWithPeApiBuddy(buddy);
                    uiBuddy.setGroups(groupIDs);
                    buddiesOfContactsGroup.add(uiBuddy);
                }
                Runnable runnable = new Runnable() {

                    @Override
                    public void run() {
                        mUIEngine.addGroup(
                                GroupsSelectionAdapter.GHOST_CONTACTS_GROUP_NAME,
                                buddiesOfContactsGroup);

                    }
                };
                // Posting with zero delay runs the group creation on this thread's looper after
                // the current call, including backToPreviousScreen, has returned.
                new Handler().postDelayed(runnable, 0);
            } else {
                executeAddBuddiesToGroups(buddies, groupIDs);
            }

            // Both paths leave the screen after handing off the buddies.
            backToPreviousScreen();
        }
    }

    /**
     * Splits buddies by whether the engine already knows their URI. Known buddies take the
     * existing handle and have their groups replaced through setGroups one at a time. New buddies
     * get the group array and are added in one addBuddys call. An empty list sends nothing.
     */
    private void executeAddBuddiesToGroups(
            List<PeApiBuddy> buddies,
            List<Short> groupIDs) {
        if (buddies.size() > 0) {
            List<PeApiBuddy> alreadyExistBuddies = new ArrayList<PeApiBuddy>();
            List<PeApiBuddy> notExistBuddies = new ArrayList<PeApiBuddy>();
            for (PeApiBuddy newBuddy : buddies) {
                PeUIBuddy existBuddy = mUIEngine.findBuddyByUri(newBuddy.getUri());
                if (existBuddy != null) {
                    newBuddy.setBuddyHandle(existBuddy.getUiID());
                    alreadyExistBuddies.add(newBuddy);
                } else {
                    notExistBuddies.add(newBuddy);
                }
            }
            for (PeApiBuddy buddy : alreadyExistBuddies) {
                mUIEngine.setGroups(buddy.getBuddyHandle(), groupIDs);
            }

            for (PeApiBuddy buddy : notExistBuddies) {
                buddy.setGroup(extractGroupIDs(groupIDs));
            }
            mUIEngine.addBuddys(notExistBuddies);
        }
    }


    /**
     * Packs group IDs into a fixed 20-slot array padded with -1; for example, [3, 7] gives {3, 7,
     * -1, ..., -1}. IDs past the 20th would be dropped, which the 20-group limit in addNewBuddies
     * prevents.
     */
    private short[] extractGroupIDs(List<Short> list) {
        int size = list.size();
        short[] arrLength = new short[20];
        for (int i = 0; i < 20; i++) {
            if (i < size) {
                arrLength[i] = list.get(i);
            } else {
                arrLength[i] = -1;
            }
        }
        return arrLength;
    }

    /**
     * Called through DialogFragmentWrapper for the ids this screen shows; an unknown id returns
     * null.
     */
    @Override
    public Dialog onCreateDialog(int id) {
        if (id == SEARCH_RESULT_EMPTY) {
            return new AlertDialog.Builder(mContext)
            .setIcon(R.drawable.alert_dialog_icon)
            .setTitle(R.string.alert_dialog_presence_error)
            .setMessage(R.string.search_result_empty)
            .setPositiveButton(R.string.alert_dialog_cancel_ok, null)
            .create();
        } else if (id == DIALOG_PROGRESS) {
            // Stored so onKey and showSearchResult know a progress dialog is up.
            mDialogProgress = new ProgressDialog(getActivity());
            mDialogProgress.setTitle(R.string.alert_dialog_sending);
            mDialogProgress.setMessage(getActivity()
                    .getString(R.string.alert_dialog_please_wait));
            mDialogProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            return mDialogProgress;
        }

        return null;
    }

    @Override
    public void onSearchResult(final List<PeApiBuddy> searchBuddies) {
        // Results arrive on the engine's thread; the list and the dialogs change on the UI thread.
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showSearchResult(searchBuddies);
            }
        });
    }

    /**
     * Removes the signed-in user from the results, then shows them. When none remain, it shows the
     * empty-result dialog instead, and the list keeps its previous rows.
     */
    private void showSearchResult(List<PeApiBuddy> searchBuddies) {

        if (this.currentUser != null) {
            boolean useUri = false;
            // A user name containing @ is compared with each result's full URI, otherwise with its
            // short URI, ignoring case; only the first match is removed. For example, a
            // currentUser of user1 is checked against getShortUri.
            if (this.currentUser.contains("@")) {
                useUri = true;
            }
            int removeIndex = -1;
            for (int i = 0; i < searchBuddies.size(); i++) {
                if (useUri) {
                    if (searchBuddies.get(i).getUri().equalsIgnoreCase(this.currentUser)) {
                        removeIndex = i;
                        break;
                    }
                } else {
                    if (searchBuddies.get(i).getShortUri().equalsIgnoreCase(this.currentUser)) {
                        removeIndex = i;
                        break;
                    }
                }
            }
            if (removeIndex != -1) {
                searchBuddies.remove(removeIndex);
            }
        }

        if (searchBuddies.size() != 0) {
            mBuddiesListAdapter.changeBuddyList(searchBuddies);
        } else {
            DialogFragmentWrapper.showDialog(getFragmentManager(), this,
                    SEARCH_RESULT_EMPTY);
        }

        // Recounts the allow state against the list as it now stands.
        updateIsAddBuddiesAllow();

        // Only a user-submitted search hides the keyboard and closes the progress dialog; the flag
        // is cleared so the next result does not.
        if (isUserSearch) {
            isUserSearch = false;

            InputMethodManager imm = (InputMethodManager) mContext
                    .getSystemService(Context.INPUT_METHOD_SERVICE);

            if (imm != null && mSearchUIPeBuddiesEditText != null) {
                // hide the soft keyboard
                imm.hideSoftInputFromWindow(mSearchUIPeBuddiesEditText.getWindowToken(), 0);
            }

            if (mDialogProgress != null) {
                // dismiss the progress dialog
                DialogFragmentWrapper.removeDialog(getFragmentManager(),
                        DIALOG_PROGRESS);
                mDialogProgress = null;
            }
        }
    }

    @Override
    public void onPeDataChangedListener(int type, Object arg) {

    }

    @Override
    public void onPresenceStateChanged(int peState) {

    }

    @Override
    public void onResume() {
        super.onResume();
        // The screen is usable only while logged in and the presence engine is not paused;
        // otherwise it is left, falling back to the people screen.
        if (mUIEngine.isLoggedIn() && !mUIEngine.isPausePeUIEngine()) {
            updateIsAddBuddiesAllow();
            if (mSearchUIPeBuddiesEditText != null) {
                // Focus passes through the layouts before returning to the search field, which
                // then gets the keyboard.
                mBuddiesLayout.setFocusableInTouchMode(true);
                mGroupsLayout.setFocusableInTouchMode(true);

                mBuddiesLayout.requestFocus();
                mGroupsLayout.requestFocus();

                // The first resume starts with empty text and no checks. Later resumes rerun the
                // current search to refresh results, without the progress dialog, since
                // isUserSearch stays false.
                if (mJustConstructed) {
                    mJustConstructed = false;
                    mSearchUIPeBuddiesEditText.setText("");
                    mBudiesListView.clearChoices();
                } else {
                    mUIEngine.search(mSearchUIPeBuddiesEditText
                            .getText().toString().trim());
                }
                mSearchUIPeBuddiesEditText.requestFocus();
                mContext.displaySoftKeyBoard(mSearchUIPeBuddiesEditText, true);
            }
        } else if (!backToPreviousScreen()) {
            // back to presence screen, if PE show off
            mContext.openScreen(ScreenManager.PEOPLE_SCREEN);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the keyboard while the screen is not in front.
        mContext.displaySoftKeyBoard(mSearchUIPeBuddiesEditText, false);

    }

    @Override
    public void onPresenceStatePaused(boolean pauseUI) {
        AxUtils.axLog(Log.INFO,
                    11,
                    "BuddiesAddScreen: onPresenceStatePaused: "
                    + pauseUI + "\n");
        // Leaves this screen while presence is paused, opening PEOPLE_SCREEN only when there is no
        // previous screen.
        if (!pauseUI) {
            return;
        }
        if (!backToPreviousScreen()) {
            mContext.openScreen(ScreenManager.PEOPLE_SCREEN);
        }
    }

    @Override
    public void onCancelDialog(int id, Dialog dialog) {

    }

    /**
     * Lists the groups to choose from; it keeps the list passed in and may add a ghost Contacts
     * group to it.
     */
    private class GroupsSelectionAdapter extends BaseAdapter {
        private ArrayList<PeUIGroup> groups;
        /**
         * Marks the ghost group; addNewBuddies spots it by this ID and creates it through the
         * engine instead of passing it on as a group ID.
         */
        public static final short GHOST_CONTACTS_GROUP_ID = -2;
        public static final String GHOST_CONTACTS_GROUP_NAME = "Contacts";

        public GroupsSelectionAdapter(ArrayList<PeUIGroup> groups) {
            this.groups = groups;
            checkAndCreateGhostContactsGroup();
        }

        /**
         * Adds the ghost group only when no group is named with the other_contacts string or
         * Contacts, ignoring case, and then re-sorts by display name. The passed list itself is
         * changed.
         */
        private void checkAndCreateGhostContactsGroup() {
            boolean hasOtherContactsGroup = false;
            for (PeUIGroup group : groups) {
                if (group.getDisplayName().equalsIgnoreCase(
                        BuddiesAddScreen.this.getResources()
                                .getString(R.string.other_contacts))
                        || group.getDisplayName().equalsIgnoreCase("Contacts")) {
                    hasOtherContactsGroup = true;
                    break;
                }
            }
            if (!hasOtherContactsGroup) {
                PeUIGroup otherContactsGroup = new PeUIGroup();
                otherContactsGroup.setDisplayName(GHOST_CONTACTS_GROUP_NAME);
                otherContactsGroup.setGroupID(GHOST_CONTACTS_GROUP_ID);
                groups.add(otherContactsGroup);
                mUIEngine.sortListGroupByDisplayName(groups);
            }

        }

        @Override
        public int getCount() {
            return groups.size();
        }

        @Override
        public Object getItem(int position) {
            if (position >= 0 && position < groups.size()) {
                return groups.get(position);
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            // Every row reports ID 0; the shown code works by position.
            return 0;
        }

        public List<PeUIGroup> getGroups() {
            return groups;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when there is one; the inflated layout's root is used directly
            // as the TextView.
            View rView = convertView;
            if (rView == null) {
                LayoutInflater inflater = (LayoutInflater) mContext
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rView = inflater.inflate(R.layout.simple_list_item_single_choice,
                        parent, false);
            }

            ((TextView) rView).setText(groups.get(position).getDisplayName());

            return rView;
        }

    }
}
