/*
 * Shows the signed-in user's presence buddies as an expandable list of groups, with a name search
 * box and an options popup. The view registers itself with the presence engine (login, data,
 * error) and with the contact manager, and any of their events leads to `switchMode` or
 * `loadListView`. `loadListView` starts a buddy search through `GlobalSearchManager`. Results come
 * back in `onSearchResults`, which fills `BuddyItemListAdapter` and then restores each group's
 * collapsed state. Sort order and filter are kept in default `SharedPreferences`. A static
 * password-update task is shared across instances, and its dialogs are shown again in `onResume`
 * and removed in `onPause`. The host must call `onResume`, `onPause` and `onDestroy` so observers
 * are added and removed in pairs.
 */
package com.belneza.connect.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.belneza.connect.ContactSearchEditText;
import com.belneza.connect.IMDatabase.IMDatabase;
import com.belneza.connect.PresenceNotificationsActivity;
import com.belneza.connect.PresencePasswordUpdateRequest;
import com.belneza.connect.PresenceUIEngine;
import com.belneza.connect.R;
import com.belneza.connect.RADialer;
import com.belneza.connect.RADialerUIEngine;
import com.belneza.connect.RAMPRequestTask;
import com.belneza.connect.RegisterService;
import com.belneza.connect.dialog.DialogManager;
import com.belneza.connect.jni.ax.AxLog;
import com.belneza.connect.jni.ax.AxUtils;
import com.belneza.connect.jni.configmgr.configMgr;
import com.belneza.connect.jni.peEngine.PeError;
import com.belneza.connect.manager.ScreenManager;
import com.belneza.connect.search.GlobalSearchManager;
import com.belneza.connect.search.SearchError;
import com.belneza.connect.search.SearchResultSet;
import com.belneza.connect.search.SearchableService;
import com.belneza.connect.search.service.BuddiesSearchManager;
import com.belneza.connect.search.service.ContactSearchManager;
import com.belneza.connect.ui.mainscreen.PeopleScreen;

import java.util.ArrayList;
import java.util.List;

/**
 * The view is its own listener for list, key, text, search and engine callbacks, so every callback
 * runs against this instance's fields. The host drives its lifecycle through `onResume`, `onPause`
 * and `onDestroy`.
 */
public class BuddiesApartScreen extends LinearLayout implements
		DialogFragmentWrapper.OnCreateDialogFragmentListener,
		ExpandableListView.OnChildClickListener, 
		PresenceUIEngine.PeUIEngineListener,
		PresenceUIEngine.PeLoginListener, View.OnKeyListener, ExpandableListView.OnGroupExpandListener,
		ExpandableListView.OnGroupCollapseListener, View.OnClickListener, TextWatcher, GlobalSearchManager.SearchObserver,
		RADialerUIEngine.ContactManagerListener, PresenceUIEngine.PeErrorListener, ApartScreen {
	/**
	 * Dialog ids passed to `DialogFragmentWrapper.showDialog`, which calls back into
	 * `onCreateDialog` with the same id to build the dialog.
	 */
	public static final int DIALOG_PROGRESS = 0;
	public static final int OPTIONS_DIALOG = 1;
	public static final int DIALOG_FAILED_UPDATE_PRESENCE_PASSWORD = 2;
	public static final int CHAT_GROUP_DIALOG = 3;
	public static final int WARNING_LOGOFF_DIALOG = 4;

	/**
	 * Shared by every instance and kept alive across view rebuilds. `onResume` reads its state to
	 * decide which dialog to show again, and `destroyTask` cancels it and clears the reference.
	 */
	public static RAMPRequestTask m_requestTask;
	/**
	 * Quiet time after the last keystroke before the name filter is applied. It is public and not
	 * final, so other code can change it at run time.
	 */
	public static int SEARCH_TYPING_INTERVAL = ContactSearchManager.GLOBAL_SEARCH_TYPING_INTERVAL;
	/**
	 * Written only by `BuddyItemListAdapter` (constructor and `filterDisplayGroups`). It holds the
	 * groups that had at least one buddy at filter time, in their original order.
	 */
	private List<PeUIGroup> mDisplayGroups;
	private ExpandableListView mBuddiesListView;
	private ContactSearchEditText mBuddiesSearchEditText;
	private BuddyItemListAdapter mBuddyItemListAdapter;
	private Context mContext;
	private View mRootView;
	private ImageView mClearTextImg;
	private LinearLayout mMainLayout;

	public static final int NORMAL_MODE = 0;
	public static final int OFFLINE_MODE = 1;
	public static final String LOGIN_EVENT = "login_event";

	/**
	 * `NORMAL_MODE` or `OFFLINE_MODE`. `switchMode` stores it, and the main layout is enabled only
	 * in `NORMAL_MODE` while the engine is not paused.
	 */
	private int mMode = NORMAL_MODE;
	private PresenceUIEngine mPeUIEngine = null;
	private RADialerUIEngine mUIEngine = null;

	/**
	 * Sort order id as stored under "buddy_sort_order". The matching converters map it to and from
	 * list positions in the options dialog.
	 */
	private int mSortOrder;
	/**
	 * Filter id as stored under "buddy_filter" (default 4). It is passed to the buddy search and
	 * mapped to and from dialog positions.
	 */
	private int mFilter;
	private SharedPreferences sharedPreference;
	private String mBuddyNameFilter;
	/**
	 * Debounce for typing: `onTextChanged` posts `SEARCH_TYPING_WHAT` after the typing interval,
	 * and the handler clears `mIsSearchTyping` and applies the filter.
	 */
	private Handler mSearchTypingHandler;
	private int SEARCH_TYPING_WHAT = 1;
	/**
	 * While this is true, `search()` does nothing, so no search runs in the middle of typing.
	 */
	private boolean mIsSearchTyping = false;
	private PopupWindow mPopup;
	/**
	 * Display size in pixels, filled once by `caculateScreenMetrics` during `init`.
	 * `showPopupMenu` uses it to place and limit the popup.
	 */
	protected int mWidth;
	protected int mHeigth;
	private ListView mMenuLV;
	/**
	 * Vertical offset in pixels at which the options popup is shown. It also reduces the height
	 * the popup may use.
	 */
	private int mHeaderHeight = 0;

	private PeopleScreen mPeopleScreen;

	/**
	 * Group picked for a group chat. It must be set by `chatWithGroup` before `CHAT_GROUP_DIALOG`
	 * is built, because `createChatWithGroupDialog` reads it.
	 */
	private PeUIGroup mChatWithGroup;
	/**
	 * Receives the delayed message from `loadListView`, and each delivery starts one search.
	 */
	MyUIHandle mHandler = new MyUIHandle();

	public void setPeopleScreen(PeopleScreen peopleScreen) {
		mPeopleScreen = peopleScreen;
	}

	public void setHeaderHeight(int headerHeight) {
		mHeaderHeight = headerHeight;
	}

	/**
	 * Builds a fresh popup list each time, so the items always match the presence state and server
	 * type at the moment of the click. It does nothing while the engine is paused.
	 */
	private void showOptionsMenu() {

		if (mPeUIEngine != null) {
			if (mPeUIEngine.isPausePeUIEngine())
				return;
		}

		// Choose the menu items by the current presence state.
		boolean isPresent = (mPeUIEngine.getPresenceState() & 2) != 0;

		// With presence value 2 set, the online menu is used, and `configMgr.isServerCosmo()`
		// picks its variant. Otherwise only the offline menu is offered.
		if (isPresent) {
			if (configMgr.isServerCosmo()) {
				mMenuLV = createPopupMenu(getResources()
						.getStringArray(R.array.menuBuddies_online_mobility));
			} else {
				mMenuLV = createPopupMenu(getResources().getStringArray(
						R.array.menuBuddies_online));
			}
		} else {
			mMenuLV = createPopupMenu(getResources().getStringArray(
					R.array.menuBuddies_offline));
		}

		// `createPopupMenu` replaced `mMenuLV` just above, so the click listener must be attached
		// afterwards or the new list would get none.
		setMenuListener();
		showPopupMenu(mMenuLV, mHeaderHeight, false);
	}

	/**
	 * Matches a click by the item's text rather than its position. The reference strings come from
	 * the offline array (entry 0) and the online array (entries 0 to 2), so the same handler
	 * serves every menu variant that reuses those strings.
	 */
	private void setMenuListener() {
		final Resources resource = getResources();
		final String loginMenuStr = resource
				.getStringArray(R.array.menuBuddies_offline)[0];
		final String[] menuArr = resource
				.getStringArray(R.array.menuBuddies_online);
		final String displayOptionsStr = menuArr[0];
		final String notificationStr = menuArr[1];
		// With `isServerCosmo()` true, no logout text is taken from the array, so the logout
		// branch matches only an item whose text is empty.
		final String logoutStr = !configMgr.isServerCosmo() ? menuArr[2] : "";
		mMenuLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				// Relies on each popup row having a `LinearLayout` root whose first child is the
				// `TextView` set by `PopupMenuAdapter`. A different row layout would break this
				// cast.
				TextView tv = (TextView) ((LinearLayout) v).getChildAt(0);
				String menuStr = tv.getText().toString();
				// The popup is closed before acting, so it does not stay over the dialog or
				// activity opened next.
				mPopup.dismiss();
				if (menuStr.equals(loginMenuStr)) {
					mPeUIEngine.logIn();
				} else if (menuStr.equals(displayOptionsStr)) {
					DialogFragmentWrapper.showDialog(RADialer.getInstance()
							.getSupportFragmentManager(),
							BuddiesApartScreen.this, OPTIONS_DIALOG);
				} else if (menuStr.equals(notificationStr)) {
					RADialer.getInstance().startActivity(
							new Intent(mContext,
									PresenceNotificationsActivity.class));
				} else if (menuStr.equals(logoutStr)) {
					// Logging off with open IM sessions first asks for confirmation. The
					// `WARNING_LOGOFF_DIALOG` OK button performs the log-off.
					if (hasIMSessionInProgress()) {
						DialogFragmentWrapper.showDialog(RADialer.getInstance()
								.getSupportFragmentManager(),
								BuddiesApartScreen.this, WARNING_LOGOFF_DIALOG);
					} else {
						mPeUIEngine.logOff();
					}
				}
			}
		});
	}

	@Override
	public Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_PROGRESS:
			return createDialogProgress();
		case OPTIONS_DIALOG:
			return createOptionsDialog();
		case DIALOG_FAILED_UPDATE_PRESENCE_PASSWORD:
			return createFailedUpdatePresencePassword();

		case CHAT_GROUP_DIALOG:
			return createChatWithGroupDialog();
		case WARNING_LOGOFF_DIALOG:
			return createWarningLogoffDialog();
		}
		return null;
	}

	@Override
	public void onCancelDialog(int id, Dialog dialog) {
	}

	/**
	 * Every constructor funnels into `init`, so the layout, engine hookup and handlers are set up
	 * the same way no matter how the view is created.
	 */
	public BuddiesApartScreen(Context context, AttributeSet attrs,
			int defStyle, int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);
		init(context);
	}

	public BuddiesApartScreen(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public BuddiesApartScreen(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public BuddiesApartScreen(Context context) {
		super(context);
		init(context);
	}

	/**
	 * Inflating with attach set to true returns the parent, so `mRootView` is this view itself,
	 * and child lookups run on the inflated `buddies_list` content.
	 */
	private void init(Context context) {
		mContext = context;
		mRootView = LayoutInflater.from(context).inflate(R.layout.buddies_list,
				this, true);
		mMainLayout = (LinearLayout) mRootView
				.findViewById(R.id.buddies_list_main_layout);

		setupView(mRootView);

		// Presence observers are registered only when both engines exist; otherwise `mPeUIEngine`
		// stays null. The contact-manager observer is added in `onResume`, not here.
		if (RegisterService.getService().getUIEngine() != null) {
			mUIEngine = RegisterService.getService().getUIEngine();
			if (RegisterService.getService().getUIEngine().getPeUIEngine() != null) {
				mPeUIEngine = RegisterService.getService().getUIEngine()
						.getPeUIEngine();
				mPeUIEngine.addLoginObserver(this);
				mPeUIEngine.addUIEngineObserver(this);
				mPeUIEngine.addPeErrorObserver(this);
			}
		}
		sharedPreference = PreferenceManager
				.getDefaultSharedPreferences(mContext);

		// The no-argument `Handler` binds to the looper of the thread running the constructor, so
		// the view must be built on a thread with a looper, normally the UI thread.
		mSearchTypingHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == SEARCH_TYPING_WHAT) {
					mIsSearchTyping = false;
					searchFilterBuddiesGroup();
				}
			}
		};
		// Start offline unless the engine is present and already logged in.
		mMode = (mPeUIEngine != null && mPeUIEngine.isLoggedIn()) ? NORMAL_MODE : OFFLINE_MODE;
		caculateScreenMetrics();

		// One `PopupWindow` is created here and reused for every options menu.
		mPopup = new PopupWindow(mContext);
	}

	/**
	 * Editing buddies needs an active, unpaused presence login. Otherwise a toast explains that
	 * presence is off and nothing opens.
	 */
	private void openBuddiesManagementScreen() {

		if (!mPeUIEngine.isLoggedIn() || mPeUIEngine.isPausePeUIEngine()) {
			showToastPresenceOff();
			return;
		}
		RADialer.getInstance().openScreen(ScreenManager.BUDDIES_EDIT_SCREEN);
	}

	@Override
	public void onDestroy() {
		AxUtils.axLog(4, 11,
				"BuddiesApartScreen: onDestroy");
		if (mUIEngine != null) {
			mUIEngine.removeContactManagerObserver(this);
		}
		if (mPeUIEngine != null) {
			mPeUIEngine.removeLoginObserver(this);
			mPeUIEngine.removeUIEngineObserver(this);
			mPeUIEngine.removePeErrorObserver(this);
		}
	}

	public void onMenuOneClick() {
		openBuddiesManagementScreen();

	}

	public void onMenuTwoClick() {
		RADialer.getInstance().openScreen(ScreenManager.SEARCH_CONTACTS_SCREEN);
	}

	/**
	 * Reloads sort and filter from preferences (defaults 1 and 4), shows again any dialog tied to
	 * the shared request task, then picks the mode.
	 */
	public void onResume() {

		AxUtils.axLog(4, 11,
				"BuddiesApartScreen: onResume");
		RADialerUIEngine.getInstance().addContactManagerObserver(this);
		mSortOrder = sharedPreference.getInt("buddy_sort_order", 1);
		mFilter = sharedPreference.getInt("buddy_filter", 4);

		// If the task is still running, the progress dialog is shown. If it has finished and
		// `getRequestResult()` is false, the failure dialog is shown. If the task has no request,
		// it is cancelled and cleared.
		if (m_requestTask != null) {
			if (m_requestTask.getRequest() != null) {
				if (m_requestTask.isRunning()) {
					DialogFragmentWrapper
							.showDialog(RADialer.getInstance()
									.getSupportFragmentManager(), this,
									DIALOG_PROGRESS);
				} else {
					// Assumes the task's request is a `PresencePasswordUpdateRequest`.
					if (!((PresencePasswordUpdateRequest) m_requestTask
							.getRequest()).getRequestResult()) {
						DialogFragmentWrapper
								.showDialog(RADialer.getInstance()
										.getSupportFragmentManager(), this,
										DIALOG_FAILED_UPDATE_PRESENCE_PASSWORD);
					}
				}
			} else {
				destroyTask();
			}

		}

		// When presence is up and the mode is normal, the adapter is first emptied so old results
		// are not shown. `switchMode` then schedules the new search.
		if ((mPeUIEngine.getPresenceState() & 2) != 0) {

			if (mMode == NORMAL_MODE) {
				if (mBuddyItemListAdapter == null) {
					List<PeUIGroup> groupList = new ArrayList<PeUIGroup>();
					mBuddyItemListAdapter = new BuddyItemListAdapter(mContext,
							groupList);
					mBuddiesListView.setAdapter(mBuddyItemListAdapter);
				} else {
					mBuddyItemListAdapter.changeGroups(new ArrayList<PeUIGroup>());
				}
				
			}

			switchMode(mMode);
		} else {
			switchMode(OFFLINE_MODE);
		}
	}

	/**
	 * Detaches the task from any fragment and removes its dialogs, because `onResume` recreates
	 * them from the task state. It also stops listening to the contact manager and hides the
	 * keyboard.
	 */
	public void onPause() {
		AxLog.d(11, "BuddiesApartScreen.onPause()\n");

		if (m_requestTask != null) {

			m_requestTask.setFragment(null);
			if (m_requestTask.getRequest() != null) {
				DialogFragmentWrapper.removeDialog(RADialer.getInstance()
						.getSupportFragmentManager(), DIALOG_PROGRESS);
				DialogFragmentWrapper.removeDialog(RADialer.getInstance()
						.getSupportFragmentManager(),
						DIALOG_FAILED_UPDATE_PRESENCE_PASSWORD);
			} else {
				destroyTask();
			}

		}
		RADialerUIEngine.getInstance().removeContactManagerObserver(this);
		RADialer.getInstance().displaySoftKeyBoard(mBuddiesSearchEditText,
				false);
	}

	/**
	 * Every mode change also pushes the current trimmed search text to the engine and schedules a
	 * reload, so the list always reflects the filter that is on screen.
	 */
	private void switchMode(int mode) {

		mMode = mode;

		mBuddyNameFilter = mBuddiesSearchEditText.getText().toString().trim();
		mPeUIEngine.setBuddyNameFilter(mBuddyNameFilter);

		loadListView();

		// Example: mode `NORMAL_MODE` with the engine paused gives false, and the layout is
		// disabled just as it would be offline.
		boolean enabled = mMode != OFFLINE_MODE
				&& !mPeUIEngine.isPausePeUIEngine();
		mMainLayout.setEnabled(enabled);
	}

	/**
	 * Finds the child views and sets up their listeners.
	 */
	private void setupView(View view) {
		mBuddiesListView = (ExpandableListView) view
				.findViewById(R.id.buddies_list_view);
		mBuddiesSearchEditText = (ContactSearchEditText) view
				.findViewById(R.id.buddies_search_text_view);
		mClearTextImg = (ImageView) view.findViewById(R.id.img_clear_text);

		mBuddiesSearchEditText.setOnKeyListener(this);
		mBuddiesSearchEditText.addTextChangedListener(this);
		mClearTextImg.setOnClickListener(this);
		// Child Click Listener
		mBuddiesListView.setOnChildClickListener(this);

		// A long press on any row opens buddy management. Returning false leaves the long click
		// unconsumed.
		mBuddiesListView
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

					public boolean onItemLongClick(
							AdapterView<?> parent,
							View view,
							int position,
							long id) {

						openBuddiesManagementScreen();

						return false;
					}
				});

		// Returning false lets the list still scroll and handle clicks after the keyboard is
		// hidden.
		mBuddiesListView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// Hide soft-keyboard, if there is one.
				RADialer.getInstance().displaySoftKeyBoard(
						mBuddiesSearchEditText, false);

				return false;
			}
		});
	}

	/**
	 * Returns false while paused so the click is not consumed. Otherwise it opens a chat for the
	 * buddy unless the buddy is marked for delete, and it always consumes the click.
	 */
	public boolean onChildClick(ExpandableListView parent, View view,
			int groupPosition, int childPosition, long id) {
		AxUtils.axLog(4, 11,
				"BuddiesApartScreen.onChildClick(): postision=" + childPosition);
		if (mPeUIEngine != null) {
			if (mPeUIEngine.isPausePeUIEngine())
				return false;
		}

		PeUIBuddy buddy = (PeUIBuddy) mBuddyItemListAdapter.getChild(
				groupPosition, childPosition);

		if (buddy != null) {
			if (!buddy.isMarkForDelete()) {
				ScreenManager.getInstance().openChatScreenByBuddyID(
						buddy.getUiID(), buddy.getUri());
			}
		}
		return true;
	}

	/**
	 * Updates the group collapse state with the PeUIEngine.
	 */
	public void onGroupCollapse(int groupPosition) {
		if (mBuddyItemListAdapter != null) {
			PeUIGroup group = (PeUIGroup) mBuddyItemListAdapter
					.getGroup(groupPosition);
			if (group != null) {
				mPeUIEngine.setGroupCollapsed(group, true);
			}
		}
	}

	/**
	 * Updates the group collapse state with the PeUIEngine.
	 */
	public void onGroupExpand(int groupPosition) {
		if (mBuddyItemListAdapter != null) {
			PeUIGroup group = (PeUIGroup) mBuddyItemListAdapter
					.getGroup(groupPosition);
			if (group != null) {
				mPeUIEngine.setGroupCollapsed(group, false);
			}
		}
	}

	/**
	 * Engine data changes trigger a reload only when the list has no adapter or no rows. A
	 * populated list is left alone until another event reloads it.
	 */
	public void onPeDataChangedListener(int type, Object arg) {
		if ((mBuddiesListView.getAdapter() == null || mBuddiesListView
				.getAdapter().getCount() == 0)) {
			switchMode(mMode);
		}
	}

	/**
	 * With presence value 2 set, offline mode becomes normal and normal stays normal. Without it,
	 * the screen goes offline. Either path reloads the list.
	 */
	public void onPresenceStateChanged(int state) {
		if ((state & 2) != 0) {
			if (mMode == OFFLINE_MODE) {

				mMode = NORMAL_MODE;
			}
			switchMode(mMode);
		} else {

			switchMode(OFFLINE_MODE);
		}
	}

	/**
	 * Only a pause triggers a reload in normal mode. `switchMode` then disables the layout if the
	 * engine reports that it is paused. A resume (false) does nothing here.
	 */
	public void onPresenceStatePaused(boolean isPaused) {
		if (isPaused) {

			switchMode(NORMAL_MODE);
		}
	}

	/**
	 * The login result value is ignored, and every login event puts the screen in offline mode.
	 */
	public void onLoginEvent(int successLogin) {
		switchMode(OFFLINE_MODE);
	}

	/**
	 * True only when the active-session cursor exists and has rows. The database is closed on both
	 * return paths, and the cursor is closed when it exists.
	 */
	private boolean hasIMSessionInProgress() {
		IMDatabase mImDB = IMDatabase.getInstance();
		Cursor cursor = mImDB.getActiveIMSessions();
		boolean res = false;
		if (cursor == null) {
			// no IM session
			mImDB.closeDatabase();
			return res;
		}

		if (cursor.getCount() != 0) {
			res = true;
		}
		cursor.close();
		mImDB.closeDatabase();
		return res;
	}

	/**
	 * Debounce of 100 ms: each call drops any pending reload and posts a new one. For example,
	 * three calls within 50 ms lead to a single search 100 ms after the last call.
	 */
	private void loadListView() {
		mHandler.removeMessages(0);
		mHandler.sendEmptyMessageDelayed(0, 100);
	}

	/**
	 * Cancels any search this screen started, then searches buddies with the current name filter
	 * and `mFilter`. Sort order is not passed here; it is applied through `sortBuddies` on the
	 * engine.
	 */
	private void search() {
		if (mBuddiesListView != null && !mIsSearchTyping) {
			GlobalSearchManager globalSearchManager = GlobalSearchManager
					.getInstance();
			globalSearchManager.cancelSearch(this);
			globalSearchManager.search(mContext, this,
					SearchableService.SearchType.BUDDIES_SEARCH, mBuddyNameFilter, mFilter);
		}
	}

	/**
	 * Collapses or expands the group list according to the group status.
	 */
	private void updateGroupsCollapse() {
		mBuddiesListView.setOnGroupExpandListener(null);
		mBuddiesListView.setOnGroupCollapseListener(null);

		if (mBuddiesListView.getExpandableListAdapter() == null) {
			return;
		}

		List<PeUIGroup> groups = mBuddyItemListAdapter.getDisplayGroups();

		int listCount = groups.size();
		int groupCount = mBuddiesListView.getExpandableListAdapter()
				.getGroupCount();

		// The rows shown must line up index for index with the display groups. On a mismatch, it
		// logs and changes nothing.
		if (listCount != groupCount) {
			AxLog.w(
					"BuddiesScreen.updateGroupsCollapse(): Failed. Group count out-of-synch. groups.size=%d groupCount=%d\n",
					groups.size(), mBuddiesListView.getExpandableListAdapter()
							.getGroupCount());
			return;
		}
		for (int idx = 0, limit = groups.size(); idx < limit; ++idx) {
			PeUIGroup group = groups.get(idx);
			// collapse the group if it is marked collapsed, otherwise expand it when it has buddies
			if (mPeUIEngine.isGroupCollapsed(group)) {
				mBuddiesListView.collapseGroup(idx);
			} else if (group.getBuddys().size() > 0) {
				mBuddiesListView.expandGroup(idx);
			}
		}

		mBuddiesListView.setOnGroupExpandListener(this);

		mBuddiesListView.setOnGroupCollapseListener(this);

	}

	/**
	 * Indeterminate spinner shown while the shared password-update task runs.
	 */
	private Dialog createDialogProgress() {
		ProgressDialog progressDialog = new ProgressDialog(mContext);
		progressDialog.setTitle(R.string.alert_dialog_updating);
		progressDialog.setMessage(RADialer.getInstance().getString(
				R.string.alert_dialog_please_wait));

		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		return progressDialog;
	}

	/**
	 * Two single-choice lists preset from `mSortOrder` and `mFilter`. On OK, the checked positions
	 * are converted back to ids and applied. Cancel changes nothing.
	 */
	private Dialog createOptionsDialog() {
		LayoutInflater factory = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = factory.inflate(R.layout.presence_options_dialog, null);

		final ListView sortOrderListView = (ListView) view
				.findViewById(R.id.buddy_sort_order_list);
		List<String> itemList = new ArrayList<String>();
		itemList.add(mContext.getString(R.string.presence_sort_order_name));
		itemList.add(mContext
				.getString(R.string.presence_sort_order_availability));
		// The location sort option exists only when `isServerCosmo()` is false, so sort position 2
		// can only be chosen in that case.
		if (!configMgr.isServerCosmo()) {
			itemList.add(mContext
					.getString(R.string.presence_sort_order_location));
		}
		sortOrderListView.setAdapter(new ArrayAdapter<String>(mContext,
				R.layout.simple_list_item_single_choice, itemList));
		sortOrderListView.setItemChecked(
				convertFromSortOrderIdToPosition(mSortOrder), true);

		final ListView filterListView = (ListView) view
				.findViewById(R.id.buddy_filter_list);
		itemList = new ArrayList<String>();
		itemList.add(mContext.getString(R.string.presence_filter_all));
		itemList.add(mContext.getString(R.string.presence_filter_online_only));
		itemList.add(mContext.getString(R.string.presence_filter_blocked));
		filterListView.setAdapter(new ArrayAdapter<String>(mContext,
				R.layout.simple_list_item_single_choice, itemList));
		filterListView.setItemChecked(convertFromFilterIdToPosition(mFilter),
				true);

		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mContext)
				.setIcon(R.drawable.alert_dialog_icon).setView(view)
				.setTitle(R.string.options_dialog_title);

		dialogBuilder.setPositiveButton(R.string.alert_dialog_ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int whichButton) {

						// `getCheckedItemPosition` returns -1 when nothing is checked. The
						// converters map -1 to their defaults, sort 4 and filter 4.
						int newSortOrder = convertFromPositionIdToSortOrder(sortOrderListView
								.getCheckedItemPosition());
						int newFilter = convertFromPositionToFilterId(filterListView
								.getCheckedItemPosition());

						applySortOrderAndFilter(newSortOrder, newFilter);

					}
				});

		dialogBuilder.setNegativeButton(R.string.alert_dialog_cancel, null);

		return dialogBuilder.create();

	}

	/**
	 * Confirming drops the shared task so that `onResume` no longer shows this dialog again.
	 */
	private Dialog createFailedUpdatePresencePassword() {
		AlertDialog.Builder adb = new AlertDialog.Builder(mContext)
				.setIcon(R.drawable.alert_dialog_icon)
				.setTitle(R.string.alert_update_password_failed_confirm);
		adb.setPositiveButton(R.string.alert_dialog_cancel_ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						BuddiesApartScreen.destroyTask();
					}
				});
		return adb.create();
	}

	/**
	 * The message is the localized prompt formatted with the chosen group's display name. Yes
	 * opens the group chat; No only closes.
	 */
	private AlertDialog createChatWithGroupDialog() {
		String groupName = mChatWithGroup.getDisplayName();
		String msg = String.format(
				mContext.getString(R.string.do_you_want_to_init_chat),
				groupName);
		return new AlertDialog.Builder(mContext)
				.setTitle(R.string.chat_group_title)
				.setMessage(msg)
				.setPositiveButton(R.string.confirm_yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								openChatGroup();
							}
						}).setNegativeButton(R.string.confirm_no, null)
				.create();
	}

	/**
	 * OK logs off even though IM sessions are open. Cancel keeps the login.
	 */
	private Dialog createWarningLogoffDialog() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(mContext)
				.setIcon(R.drawable.alert_dialog_icon);
		dialog.setTitle(R.string.presence_activity_menu_log_off)
				.setMessage(R.string.presence_warning_im_session_in_progress)
				.setPositiveButton(R.string.alert_dialog_ok,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								mPeUIEngine.logOff();
							}

						}).setNegativeButton(R.string.alert_dialog_cancel, null);

		return dialog.create();
	}

	/**
	 * Filter id to list position: 5 gives 1, 6 gives 2, and anything else (such as 4) gives 0.
	 */
	public int convertFromFilterIdToPosition(final int filter) {
		int position;
		switch (filter) {
		case 5:
			position = 1;
			break;
		case 6:
			position = 2;
			break;
		default:
			position = 0;
			break;
		}
		return position;
	}

	/**
	 * List position to sort id: 1 gives 2, 2 gives 3, and anything else gives 4. For example, the
	 * stored default 1 is shown at position 0 and saved back as 4 on OK.
	 */
	public int convertFromPositionIdToSortOrder(final int position) {
		int sortOrder;
		switch (position) {
		case 1:
			sortOrder = 2;
			break;
		case 2:
			sortOrder = 3;
			break;
		default:
			sortOrder = 4;
			break;
		}
		return sortOrder;
	}

	/**
	 * Sort id to list position: 2 gives 1, 3 gives 2, and anything else gives 0.
	 */
	public int convertFromSortOrderIdToPosition(final int sortOrder) {
		int position;
		switch (sortOrder) {
		case 2:
			position = 1;
			break;
		case 3:
			position = 2;
			break;
		default:
			position = 0;
			break;
		}
		return position;
	}

	/**
	 * List position to filter id: 1 gives 5, 2 gives 6, and anything else gives 4, which is the
	 * inverse of `convertFromFilterIdToPosition`.
	 */
	public int convertFromPositionToFilterId(int position) {
		int filterId;
		switch (position) {
		case 1:
			filterId = 5;
			break;
		case 2:
			filterId = 6;
			break;
		default:
			filterId = 4;
			break;
		}
		return filterId;
	}

	/**
	 * The engine sorts first, then both values are saved together with a synchronous `commit`, and
	 * the list reloads through the debounce.
	 */
	private void applySortOrderAndFilter(int sortOrder, int filter) {

		mSortOrder = sortOrder;
		mFilter = filter;
		mPeUIEngine.sortBuddies(mSortOrder);

		// save to preferences
		final SharedPreferences.Editor editor = sharedPreference.edit();
		editor.putInt("buddy_sort_order", mSortOrder);
		editor.putInt("buddy_filter", mFilter);
		editor.commit();
		loadListView();
	}

	/**
	 * Runs when the typing debounce fires and pushes the trimmed text to the engine before
	 * reloading.
	 */
	private void searchFilterBuddiesGroup() {
		mBuddyNameFilter = mBuddiesSearchEditText.getText().toString().trim();
		mPeUIEngine.setBuddyNameFilter(mBuddyNameFilter);
		loadListView();
	}

	/**
	 * A null group is ignored. Otherwise the group is remembered for the confirmation dialog,
	 * which reads it when built.
	 */
	private void chatWithGroup(final PeUIGroup group) {
		if (group != null) {
			mChatWithGroup = group;
			DialogFragmentWrapper.showDialog(RADialer.getInstance()
					.getSupportFragmentManager(), this, CHAT_GROUP_DIALOG);
		}
	}

	private void showToastPresenceOff() {
		Toast.makeText(mContext, R.string.toast_presence_off,
				Toast.LENGTH_LONG).show();
	}

	/**
	 * Login is checked again because the dialog may be confirmed after presence has changed. The
	 * chat opens only if some buddy in the group is available for IM; otherwise nothing happens.
	 */
	private void openChatGroup() {
		if (!mPeUIEngine.isLoggedIn() || mPeUIEngine.isPausePeUIEngine()) {
			showToastPresenceOff();
			return;
		}

		if (mChatWithGroup != null) {
			// Get list of buddies in group.
			List<PeUIBuddy> buddies = mChatWithGroup.getBuddys();
			// Determine if any buddy in the group is available for IM.
			boolean hasBuddyAvailable = false;
			int numBuddies = buddies.size();
			PeUIBuddy buddy;
			for (int idx = 0; idx < numBuddies; ++idx) {
				buddy = buddies.get(idx);
				if (PresenceUIEngine.isAvailableForIM(buddy)) {
					hasBuddyAvailable = true;
					break;
				}
			}

			// If at least 1 buddy is available for IM, start IM with group.
			if (hasBuddyAvailable) {
				ScreenManager.getInstance().openChatScreenByGroupID(
						mChatWithGroup.getGroupID());
			}
		}
	}

	/**
	 * Static so that dialog buttons and any instance can clear the shared task. `cancel(true)` may
	 * interrupt the running work.
	 */
	public static void destroyTask() {
		if (m_requestTask != null) {
			m_requestTask.cancel(true);
			m_requestTask = null;
		}
	}

	/**
	 * Each return path that handles non-null results closes them. Results that arrive while the
	 * app is in the background or the activity is finishing are dropped.
	 */
	public void onSearchResults(SearchableService.SearchType searchType,
			SearchResultSet<?> results, SearchError error) {

		AxUtils.axLog(4, 11,
				"BuddiesScreen.onSearchResults()");

		if (RADialer.getInstance() == null || !RADialerUIEngine.getInstance().isAppInForeground()) {
			AxUtils.axLog(4, 11,
					"BuddiesScreen.onSearchResults() app is in background, ignore the update");
			if (results != null) {
				results.close();
			}
			return;
		}
		if (RADialer.getInstance() != null && RADialer.getInstance().isFinishing()) {
			if (results != null) {
				results.close();
			}
			return;
		}
		// The result set is cast to the buddies type, because this screen only issues
		// `BUDDIES_SEARCH`.
		ArrayList<PeUIGroup> buddiesGroup = ((BuddiesSearchManager.BuddiesSearchResultSet) results)
				.getGroups();

		// An adapter that is still attached gets the new groups. Otherwise a new adapter is
		// created and attached. The collapse states are restored in both cases.
		if (mBuddyItemListAdapter != null && mBuddiesListView.getAdapter() != null) {
			AxUtils.axLog(4, 11,
					"BuddiesScreen.onSearchResults(): update list adapter - group size:"
							+ buddiesGroup.size() + ".\n");
			mBuddyItemListAdapter.changeGroups(buddiesGroup);
		} else {
			AxUtils.axLog(4, 11,
					"BuddiesScreen.onSearchResults(): adapter maybe be destroyed, create new adapter  group size:"
							+ buddiesGroup.size() + ".\n");
			mBuddyItemListAdapter = new BuddyItemListAdapter(mContext,
					buddiesGroup);
			mBuddiesListView.setAdapter(mBuddyItemListAdapter);
		}
		updateGroupsCollapse();
		if (results != null) {
			results.close();
		}

	}

	/**
	 * Popup rows with a fixed height and white text. Each row is inflated from `popup_menu_item`,
	 * whatever layout id the constructor was given.
	 */
	public class PopupMenuAdapter extends ArrayAdapter<String> {

		private int rowHeight;

		public PopupMenuAdapter(Context context, int resource,
				int textViewResourceId, String[] objects) {
			super(context, resource, textViewResourceId, objects);
			// 48 dp in pixels. For example, at density 2.0 this is 96 px.
			rowHeight = (int) TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, 48, context.getResources()
							.getDisplayMetrics());
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;

			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getContext()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.popup_menu_item, null);
			}

			TextView itemTextView = (TextView) v.findViewById(R.id.textView);
			itemTextView.setHeight(rowHeight);
			if (getItem(position) != null) {
				itemTextView.setTextColor(Color.WHITE);
				itemTextView.setText((CharSequence) getItem(position));
			}

			return v;
		}
	}

	/**
	 * The code argument is ignored. The reload is posted to the UI thread, and it is skipped when
	 * there is no `RADialer` instance.
	 */
	public void onChangeContactManager(int code) {

		if (RADialer.getInstance() != null) {
			// Reload the list on the UI thread.
			RADialer.getInstance().runOnUiThread(new Runnable() {
				public void run() {
					loadListView();
				}
			});
		}

	}

	/**
	 * Logs off only when the error's data text equals one of two localized strings, so the match
	 * depends on the engine reporting text in the same language as the app resources.
	 */
	public void onError(PeError error) {
		if (error.getData() != null) {
			String text = error.getData().toString();
			if (text.equals(RADialer.getInstance().getString(
					R.string.presence_user_is_disabled))
					|| text.equals(RADialer.getInstance().getString(
							R.string.uc_disabled))) {
				if (mPeUIEngine != null) {
					mPeUIEngine.logOff();
				}
			}
		}
	}

	/**
	 * Clearing the text fires `onTextChanged`, which schedules the filter update. The length check
	 * avoids a needless search when the field is already empty.
	 */
	public void onClick(View view) {

		if (view.getId() == R.id.img_clear_text) {
			if (mBuddiesSearchEditText.getText().length() > 0) {
				mBuddiesSearchEditText.setText("");
			}

		}

	}

	public void afterTextChanged(Editable s) {
	}

	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	/**
	 * Each keystroke restarts the timer. For example, a pause longer than `SEARCH_TYPING_INTERVAL`
	 * applies the filter, and about 100 ms later `loadListView` runs the search.
	 */
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		mIsSearchTyping = true;
		if (mSearchTypingHandler.hasMessages(SEARCH_TYPING_WHAT)) {
			mSearchTypingHandler.removeMessages(SEARCH_TYPING_WHAT);
		}
		mSearchTypingHandler.sendEmptyMessageDelayed(SEARCH_TYPING_WHAT,
				SEARCH_TYPING_INTERVAL);

	}

	/**
	 * Search or Enter on key up asks for an immediate reload and consumes the event. If the typing
	 * flag is still set, `search()` skips, and the pending typing timer performs the search later.
	 */
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_UP) {

			if (keyCode == KeyEvent.KEYCODE_SEARCH || keyCode == KeyEvent.KEYCODE_ENTER) {
				loadListView();
				return true;
			}
		}
		return false;
	}

	/**
	 * Every message, whatever its `what`, starts one search.
	 */
	class MyUIHandle extends Handler {
		@Override
		public void handleMessage(Message msg) {
			search();
		}
	}

	/**
	 * Non-static inner adapter. `mGroups` is the full list, and the outer `mDisplayGroups` is the
	 * filtered list actually shown. Building an adapter replaces the outer list.
	 */
	private final class BuddyItemListAdapter extends BaseExpandableListAdapter {

		private List<PeUIGroup> mGroups;
		private LayoutInflater mLayoutInflater;

		/**
		 * Constructor that wraps a specified list of groups.
		 */
		public BuddyItemListAdapter(Context context, List<PeUIGroup> groups) {
			mDisplayGroups = new ArrayList<PeUIGroup>();
			mGroups = groups;
			mLayoutInflater = LayoutInflater.from(context);
			filterDisplayGroups();
		}

		public Object getChild(int groupPosition, int childPosition) {
			PeUIGroup group = (PeUIGroup) getGroup(groupPosition);
			if (group != null) {
				List<PeUIBuddy> buddies = group.getBuddys();
				if ((childPosition >= 0) && (childPosition < buddies.size())) {
					return buddies.get(childPosition);
				}
			}

			return null;
		}

		/**
		 * Packs the child index in the low 16 bits and the group index above them. For example,
		 * group 3, child 5 gives 0x30005 = 196613. Ids stay distinct only while child indexes stay
		 * below 65536.
		 */
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition | (groupPosition << 16);
		}

		/**
		 * Reuses recycled rows through the holder stored in the view tag. The detail click
		 * listener is set on every bind so a recycled row always targets its current buddy.
		 */
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			ChildViewHolder holder = new ChildViewHolder();
			if (convertView == null) {
				convertView = mLayoutInflater.inflate(R.layout.new_buddy_item_view, parent, false);

				holder.displayNameView = (TextView) convertView
						.findViewById(R.id.buddy_name);
				holder.statusView = (TextView) convertView
						.findViewById(R.id.buddy_status);
				holder.displayNameView.setSelected(true);

				holder.detailView = (OnCLickImageView) convertView
						.findViewById(R.id.buddy_detail_icon);
				convertView.setTag(holder);
			} else {
				holder = (ChildViewHolder) convertView.getTag();
			}

			final PeUIBuddy buddy = (PeUIBuddy) getChild(groupPosition,
					childPosition);
			if (buddy != null) {
				holder.detailView.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						startDetailBuddy(buddy.getDisplayName(),
								buddy.getUiID(), 2);
					}
				});

				String displayName = "";
				// The status line shows the buddy's note when it is not blank. Otherwise it shows
				// the localized state string when `stateString()` is not -1, and otherwise it is
				// empty. `getNote()` must not return null, because `trim` is called on it.
				if (TextUtils.isEmpty(buddy.getNote().trim())) {
					if (buddy.stateString() != -1) {
						displayName = getResources().getString(
								buddy.stateString());
					}
				} else {
					displayName = buddy.getNote();
				}

				holder.statusView.setText(displayName);
				holder.displayNameView.setText(buddy.getDisplayName());
			} else {
				holder.detailView.setOnClickListener(null);
				holder.displayNameView.setText("");
			}

			return convertView;
		}

		/**
		 * Opens the contact detail overlay with the detail type, the buddy's UI id and its name
		 * under the keys it reads.
		 */
		public void startDetailBuddy(String buddyName, int buddyUIID, int type) {
			Bundle buddieBundle = new Bundle();
			buddieBundle.putInt("typeDetail", type);
			buddieBundle.putInt("contactId", buddyUIID);
			buddieBundle.putString("contactName", buddyName);
			ScreenManager.getInstance().openOverlayDetailContact(
					buddieBundle, null);
		}

		public int getChildrenCount(int groupPosition) {
			PeUIGroup group = (PeUIGroup) getGroup(groupPosition);
			if (group != null) {
				return group.getBuddys().size();
			}
			return 0;
		}

		/**
		 * Indexes into the filtered display list, not `mGroups`. Out-of-range positions yield
		 * null.
		 */
		public Object getGroup(int groupPosition) {
			if ((groupPosition >= 0)
					&& (groupPosition < mDisplayGroups.size())) {
				return mDisplayGroups.get(groupPosition);
			}
			return null;
		}

		public int getGroupCount() {
			return mDisplayGroups.size();
		}

		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		/**
		 * Header row with the group name and a chat icon. The unused right-hand text is hidden.
		 * Tapping the icon leads through `chatWithGroup` to the confirmation dialog.
		 */
		public View getGroupView(final int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			final int childrenCount = getChildrenCount(groupPosition);
			if (childrenCount <= 0) {
				return null;
			}
			if (convertView == null) {
				convertView = mLayoutInflater.inflate(
						R.layout.buddy_item_header, parent, false);
				GroupViewHolder holder = new GroupViewHolder();
				holder.groupNameView = (TextView) convertView
						.findViewById(R.id.main_title);
				holder.chatGroupView = convertView
						.findViewById(R.id.chat_view);

				holder.groupNameView.setSelected(true);

				convertView.findViewById(R.id.right_textview).setVisibility(
						View.GONE);
				holder.chatGroupView.setVisibility(View.VISIBLE);
				convertView.setTag(holder);
			}

			final PeUIGroup group = (PeUIGroup) getGroup(groupPosition);
			GroupViewHolder holder = (GroupViewHolder) convertView.getTag();
			holder.groupNameView.setText(group.getDisplayName());

			// Set on every bind so a recycled header opens the chat for the group now shown in it.
			holder.chatGroupView.setOnClickListener(new OnClickListener() {
				public void onClick(View view) {
					chatWithGroup(group);
				}
			});
			return convertView;
		}

		/**
		 * The display list is filtered again before notifying, so group counts and positions match
		 * the new data when the list reads them.
		 */
		public void notifyDataSetChanged() {
			filterDisplayGroups();
			super.notifyDataSetChanged();
		}

		/**
		 * Builds a new list each time, so a reference returned earlier by `getDisplayGroups` keeps
		 * the old contents.
		 */
		private void filterDisplayGroups() {
			mDisplayGroups = new ArrayList<PeUIGroup>();
			PeUIGroup group;
			int numGroups = mGroups.size();
			for (int idx = 0; idx < numGroups; ++idx) {
				group = mGroups.get(idx);
				if (group.getBuddys().size() > 0) {
					mDisplayGroups.add(mGroups.get(idx));
				}
			}
		}

		public boolean hasStableIds() {
			return false;
		}

		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		/**
		 * Changes the contents of the wrapped list of groups.
		 */
		public void changeGroups(ArrayList<PeUIGroup> groups) {
			mGroups = groups;

			this.notifyDataSetChanged();
		}

		public List<PeUIGroup> getGroups() {
			return mGroups;
		}

		public List<PeUIGroup> getDisplayGroups() {
			return mDisplayGroups;
		}

		private class ChildViewHolder {
			public TextView displayNameView;
			public TextView statusView;

			public OnCLickImageView detailView;

		}

		private class GroupViewHolder {
			public TextView groupNameView;
			public View chatGroupView;
		}
	}

	/**
	 * Reads the default display size in pixels. It is called once from `init`.
	 */
	protected void caculateScreenMetrics() {
		DisplayMetrics mDisplayMetrics = new DisplayMetrics();
		RADialer.getInstance().getWindowManager().getDefaultDisplay()
				.getMetrics(mDisplayMetrics);
		mWidth = mDisplayMetrics.widthPixels;
		mHeigth = mDisplayMetrics.heightPixels;
	}

	/**
	 * When `touchable` is true, the call only refreshes a popup that is already showing. When it
	 * is false, any open popup is closed and reopened. The popup is 219 dp wide, sits 10 dp from
	 * the right edge, and is `(48dp + 1)` per item high, capped at the height below
	 * `paddingHeight`.
	 */
	public void showPopupMenu(ListView menuView, int paddingHeight,
			boolean touchable) {

		if (mPopup.isShowing()) {
			if (!touchable)
				mPopup.dismiss();
		} else {
			if (touchable)
				return;
		}

		menuView.setBackgroundColor(Color.GRAY);
		menuView.setScrollingCacheEnabled(false);
		menuView.setSmoothScrollbarEnabled(true);
		menuView.setFastScrollEnabled(true);
		menuView.setScrollbarFadingEnabled(false);

		mPopup.dismiss();

		Resources resources = getResources();
		int spaceWhenClose = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 10, resources.getDisplayMetrics());
		int itemHeight = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 48, resources.getDisplayMetrics());
		int popupWidth = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 219, resources.getDisplayMetrics());

		// Example at density 2.0: three items give (96 + 1) × 3 = 291 px. On a 1080 px wide
		// screen, x = 1080 - 438 - 20 = 622.
		int height = ((itemHeight + 1) * menuView.getAdapter().getCount());
		int xPos = mWidth - popupWidth - spaceWhenClose;
		int yPos = paddingHeight;

		int avaliableHeight = mHeigth - paddingHeight;
		if (height > avaliableHeight) {
			height = avaliableHeight;
		}
		// An empty drawable gives the popup a non-null background, which `PopupWindow` needs to
		// handle outside touches.
		mPopup.setBackgroundDrawable(new BitmapDrawable());
		mPopup.setContentView(menuView);
		mPopup.setWidth(popupWidth);
		mPopup.setHeight(height);
		mPopup.setFocusable(true);
		// The position is relative to the people screen's view, so `setPeopleScreen` must have
		// been called before a menu is shown.
		mPopup.showAtLocation(mPeopleScreen.getView(), Gravity.NO_GRAVITY, xPos, yPos);
		DialogManager.getInstance().addPopUp(mPopup);
	}

	/**
	 * The list starts at one row tall (48 dp). `showPopupMenu` then sets the real popup height
	 * from the item count.
	 */
	protected ListView createPopupMenu(String[] menuItemList) {
		ListView mSettings = new ListView(mContext);

		int itemHeight = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 48, getResources()
						.getDisplayMetrics());
		mSettings.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, itemHeight));

		PopupMenuAdapter popupMenuadapter = new PopupMenuAdapter(mContext,
				android.R.layout.simple_expandable_list_item_1,
				android.R.id.text1, menuItemList);
		mSettings.setAdapter(popupMenuadapter);
		return mSettings;
	}
}
