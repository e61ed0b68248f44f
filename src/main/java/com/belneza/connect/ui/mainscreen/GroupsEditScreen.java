/*
 * Lets the user rename, add and delete presence groups shown as editable rows, writing the changes
 * back through the presence engine. refreshView loads groups from the engine, re-appends rows
 * added but not yet saved, and carries checked ids and pending renames over to the fresh list by
 * group id. A row's text box validates its name when it loses focus, which is why scrolling,
 * pausing and back first move focus to the list. Back then calls insertAndUpdateGroup after a
 * delay: new groups are added at once, while renames go through UpdateGroupRequest, which leaves
 * the screen when it finishes. Engine callbacks remove deleted groups, and a paused engine closes
 * the screen.
 */
package com.belneza.connect.ui.mainscreen;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.belneza.connect.PresenceUIEngine;
import com.belneza.connect.R;
import com.belneza.connect.RADialer;
import com.belneza.connect.RAMPRequestTask;
import com.belneza.connect.RAMRRequest;
import com.belneza.connect.RegisterService;
import com.belneza.connect.dialog.DialogManager;
import com.belneza.connect.jni.ax.AxLog;
import com.belneza.connect.jni.ax.AxUtils;
import com.belneza.connect.jni.configmgr.configMgr;
import com.belneza.connect.manager.ScreenManager;
import com.belneza.connect.ui.PeUIGroup;
import com.belneza.connect.ui.slidingmenu.framework.ActionBar;
import com.belneza.connect.ui.slidingmenu.framework.RADialerMainScreenAbstract;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class GroupsEditScreen extends RADialerMainScreenAbstract implements View.OnClickListener,
		PresenceUIEngine.PeUIEngineListener {
	/**
	 * Delete-dialog states: CLOSED_BY_SYSTEM marks a dismissal without a button press, which
	 * checkShowDialog turns into reopening the dialog on resume.
	 */
	private final static int DIALOG_STATE_CLOSED_BY_SYSTEM = 1;
	private final static int DIALOG_STATE_CLOSED_BY_USER = 2;
	private final static int DIALOG_STATE_SHOWING = 3;

	private PresenceUIEngine mUIEngine = null;
	private ListView mGroupsLv;
	private List<PeUIGroup> uiPeGroupList;
	private TextView mSelectedCountTextView;
	/**
	 * Number of groups loaded from the engine: positions below it are existing groups (checkbox
	 * shown), positions at or above it are rows added on this screen (add icon shown).
	 */
	private int countGroupCurrent = 0;
	private ImageView mDeleteGroup;
	private ImageView mAddGroup;
	/**
	 * Blank groups created by the add button, kept here so refreshView can append them again after
	 * reloading from the engine.
	 */
	private List<PeUIGroup> uiPeGroupListNew = new ArrayList<PeUIGroup>();
	/**
	 * Ids of groups marked for deletion, keyed by id rather than position so the selection
	 * survives list rebuilds and removals.
	 */
	private HashSet<Integer> mCheckedGroupIds = new HashSet<Integer>();
	/**
	 * Set when back is pressed so a second press does nothing; the error dialogs and the delete
	 * dialog's cancel button reset it.
	 */
	private boolean isBackAction = false;
	/**
	 * True while a name error dialog is open; the delayed back action skips saving while it is
	 * set.
	 */
	private boolean isDuplicate = false;
	/**
	 * Once set by the add button it is not cleared here; while set, delete is disabled and
	 * existing rows become read-only.
	 */
	private boolean isAddButtonClick = false;
	/**
	 * Renames not yet sent, by group id; insertAndUpdateGroup turns them into modify requests and
	 * clears them.
	 */
	private SparseArray<String> mModifiedGroups = new SparseArray<String>();

	private EditText mCurrentET;
	private int mDeleteDialogState;
	/**
	 * Pending runnable that puts focus back on the text box; replaced each time a box gains focus.
	 */
	private Runnable mFocusAgainToTextbox;
	private Handler mHandler = new Handler();
	private boolean mIsCurrentETFocused;
	/**
	 * Set when the update request finishes while the screen is inactive; the delayed runnable in
	 * onResume consumes it and leaves the screen.
	 */
	boolean mWaitingBackToPreviousScreen = false;

	public static GroupsEditScreen newInstance(int screenType) {
		GroupsEditScreen f = new GroupsEditScreen();
		f.packInitParams(screenType);
		return f;
	}
	
	public List<PeUIGroup> getUIPeGroupList() {
		return uiPeGroupList;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected View onCreateContentView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		
		mRootView = inflater.inflate(R.layout.groups_edit_screen, container,
				false);

		mGroupsLv = (ListView) mRootView.findViewById(R.id.list_groups);
		
		mGroupsLv.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Starting a drag hides the keyboard and moves focus to the list, so the edited
				// box loses focus and its name is validated.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
					mGroupsLv.requestFocus();
					if (mCurrentET != null) {
						mContext.displaySoftKeyBoard(mCurrentET, false);
					}
				}
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});

		// Registers for engine callbacks; onDestroy removes the observer.
		mUIEngine = RegisterService.getService().getUIEngine().getPeUIEngine();
		mUIEngine.addUIEngineObserver(this);

		mAddGroup = (ImageView) mRootView.findViewById(R.id.img_add_group);
		mAddGroup.setOnClickListener(this);

		mDeleteGroup = (ImageView) mRootView.findViewById(R.id.img_delete_group);
		mDeleteGroup.setOnClickListener(this);

		return mRootView;

	}
	
	@Override
	public void loadHeader() {
		super.createHeader(R.layout.edit_groups_screen_header);
	}

	@Override
	public void refreshActionBarContent() {
		// Action bar
		AxUtils.axLog(4, 11,
				"GroupEditScreen::setContentMenu()");

		this.mActionBar.setMenuButtonCallBack(R.id.img_previous,
				new ActionBar.MenuCallBack() {

					@Override
					public void doAction() {
						// Focusing the list makes the current text box lose focus and run
						// checkDuplicateAndSetText; the 500 ms delay lets that check finish, and
						// possibly open an error dialog that sets isDuplicate, before anything is
						// saved.
						if (!isBackAction) {
							isBackAction = true;
							mGroupsLv.requestFocus();
							new Handler().postDelayed(new Runnable() {

								@Override
								public void run() {
									if (!isDuplicate) {
										boolean res = insertAndUpdateGroup();
										// A false result means a rename request is running and its
										// finish() leaves the screen instead.
										if (res) {
											backToPreviousScreen();
										}
									}
								}
							}, 500);
						}
					}
				});

		mActionBar.setPrimaryTitle(R.string.buddies_edit_screen_tittle);

		mSelectedCountTextView = (TextView) mActionBar.findViewById(R.id.selected_count);

	}

	@Override
	public void onResume() {
		AxUtils.axLog(4, 11,
				"GroupEditScreen::onResume()");
		super.onResume();

		// Without a logged-in, running engine the screen closes, opening the people screen if
		// there is no previous screen to return to.
		if (!mUIEngine.isLoggedIn()
				|| mUIEngine.isPausePeUIEngine()) {
			if (!backToPreviousScreen())
				mContext.openScreen(ScreenManager.PEOPLE_SCREEN);
		}
		refreshView();

		// After 500 ms, reopens a delete dialog the system dismissed, re-shows the update progress
		// dialog if the task still runs, and performs a back deferred by the update request.
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				checkShowDialog();
				if (mWaitingBackToPreviousScreen) {
					mWaitingBackToPreviousScreen = false;
					backToPreviousScreen();
				}
			}
		}, 500);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Taking focus from the text box triggers its focus-lost validation before the screen goes
		// away.
		if (mCurrentET != null) {
			mContext.displaySoftKeyBoard(mCurrentET, false);
		}

		mGroupsLv.requestFocus();
	}

	/**
	 * Sets UI based on the uiPeGroupList
	 */
	private void refreshView() {
		uiPeGroupList = mUIEngine.getGroupsExcept(true, configMgr.isServerCosmo(), false);
		// Counted before the new rows are appended, so it holds only engine groups; e.g. 4 from
		// the engine plus 1 added row gives a 5-row list with row 4 showing the add icon.
		countGroupCurrent = uiPeGroupList.size();
		if (isAddButtonClick) {
			for (PeUIGroup group : uiPeGroupListNew) {
				uiPeGroupList.add(group);
			}
		}
		mGroupsLv.setAdapter(new GroupsAdapter());

		HashSet<Integer> checkedGroups = new HashSet<Integer>(); //checked groups that not delete yet
		SparseArray<String> modifiedGroups = new SparseArray<String>(); //modified names that not save yet
		int itemCount = mGroupsLv.getCount();

		// set delete selection for UI refresh
		for (int i=0; i<itemCount; i++) {
			PeUIGroup group = (PeUIGroup) mGroupsLv.getItemAtPosition(i);
			if (group != null) {
				int groupId = group.getGroupID();
				if (mCheckedGroupIds.contains(groupId)){
					checkedGroups.add(groupId);
					mGroupsLv.setItemChecked(i, true);
				}
				
				if (mModifiedGroups.indexOfKey(groupId) >= 0) {
					String name = mModifiedGroups.get(groupId);
					modifiedGroups.put(groupId, name);
					
					group.setDisplayName(name);
				}
			}
		}
		
		mCheckedGroupIds = checkedGroups;
		mModifiedGroups = modifiedGroups;
		
		// Delete is disabled while added rows exist, and add is disabled while any rename is
		// pending.
		mDeleteGroup.setEnabled(!isAddButtonClick);
		mAddGroup.setEnabled(mModifiedGroups.size() == 0);

		setTitle();
	}

	@Override
	public void onDestroy() {

		AxUtils.axLog(4, 11,
				"GroupEditScreen::onDestroy()");
		if (mUIEngine != null) // set with the view
			mUIEngine.removeUIEngineObserver(this);

		super.onDestroy();
	}

	private final void showDeleteDialDialog() {
		// Does nothing when no group is checked or the dialog is already open.
		if (mCheckedGroupIds.size() < 1) {
			return;
		}

		if (mDeleteDialogState == DIALOG_STATE_SHOWING)
			return;


		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.delete_group_label)
		.setMessage(R.string.delete_group_message)
		.setNegativeButton(R.string.alert_dialog_cancel,
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog,
					final int which) {
				isBackAction = false;
				mDeleteDialogState = DIALOG_STATE_CLOSED_BY_USER;
			}
		}).setPositiveButton(R.string.alert_dialog_delete,
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog,
					final int which) {
				deleteGroupsAndBuddiesOfGroups();
				// Deleting from the back path leaves the screen; otherwise the list is reloaded.
				if (isBackAction) {
					backToPreviousScreen();
				} else {
					refreshView();
				}
				mDeleteDialogState = DIALOG_STATE_CLOSED_BY_USER;
			}
		}).setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(final DialogInterface dialog) {
				// A button press sets CLOSED_BY_USER before dismissal; any other dismissal is
				// recorded as closed by the system.
				if (mDeleteDialogState != DIALOG_STATE_CLOSED_BY_USER) {
					mDeleteDialogState = DIALOG_STATE_CLOSED_BY_SYSTEM;
				}
			}
		});
		// Create the AlertDialog from the AlertDialog.Builder
		Dialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(false);
		DialogManager.getInstance().addDialog(dialog);
		dialog.show();
		mDeleteDialogState = DIALOG_STATE_SHOWING;
	}
	
	/**
	 * True if any row's name trims to empty, including added rows the user has not typed into.
	 */
	private boolean hasBlankEditText() {
		int count = uiPeGroupList.size();
		for (int i = 0; i < count; i ++) {
			if (uiPeGroupList.get(i).getDisplayName().trim().length() == 0) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Case-sensitive match against every other row's trimmed name; e.g. value "Work" matches a
	 * stored "Work " at another index, but not "work".
	 */
	private boolean isDuplicateGroupName(int index, String value) {
		int count = uiPeGroupList.size();
		for (int i = 0; i < count; i ++) {
			if (i != index && uiPeGroupList.get(i).getDisplayName().trim()
						.compareTo(value) == 0) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Keeps the blank-name dialog from being stacked while one is already open.
	 */
	private boolean notAllowBlankShowing = false;
	
	private final void showNotAllowBlankName() {
		if (notAllowBlankShowing) {
			return;
		}
		
		notAllowBlankShowing = true;

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(mContext.getString(R.string.alert_dialog_presence_error))
		.setMessage(mContext.getString(R.string.group_name_is_empty))
		.setPositiveButton(R.string.alert_dialog_ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog,
							final int which) {
						// user ok
						isDuplicate = false;
						isBackAction = false;
						notAllowBlankShowing = false;
					}
				});
		
		Dialog dialog = builder.create();
		DialogManager.getInstance().addDialog(dialog);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				isDuplicate = false;
				isBackAction = false;
				notAllowBlankShowing = false;
			}
		});
		
		// Marking isDuplicate keeps the delayed back save from running while the dialog is open;
		// OK or cancel clear it together with isBackAction so back can be pressed again.
		isDuplicate = true;
		dialog.show();
	}

	/**
	 * Same reset behaviour as the blank-name dialog, but there is no guard against several of
	 * these being open at once.
	 */
	private final void showDuplicateGroupDialog(String name) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(mContext.getString(R.string.alert_dialog_presence_error))
		.setMessage(String.format(mContext.getString(R.string.group_name_existed), name))
		.setPositiveButton(R.string.alert_dialog_ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog,
							final int which) {
						// user ok
						isDuplicate = false;
						isBackAction = false;
					}
				});
		
		Dialog dialog = builder.create();
		DialogManager.getInstance().addDialog(dialog);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				isDuplicate = false;
				isBackAction = false;
			}
		});
		
		isDuplicate = true;
		dialog.show();
	}
	
	

	@Override
	public void onPeDataChangedListener(int type, Object object) {
		switch (type) {
		// group deleted
		case 8: {

			final PeUIGroup groupUI = (PeUIGroup) object;
			// Engine events arrive on the engine's thread; the list is changed on the UI thread.
			mContext.runOnUiThread(new Runnable() {
			public void run() {
			// Remove the group from the list
			for (PeUIGroup group : uiPeGroupList) {
				if (group.getGroupID() == groupUI.getGroupID()) {
					// Removing an existing group shifts the boundary to added rows; e.g. count 4
					// and removal at index 1 gives 3.
					if (uiPeGroupList.indexOf(group) < countGroupCurrent) {
						countGroupCurrent--;
					}
					uiPeGroupList.remove(group);
					mCheckedGroupIds.remove(group.getGroupID());
					setTitle();
					mGroupsLv.setAdapter(new GroupsAdapter());
					// Leaving the for-each right after the removal keeps the iterator from running
					// over the modified list.
					break;
				}
			}
			}
			});
			break;
		}
		default:
			break;
		}

	}

	/**
	 * View holder stored as the row's tag; position is updated on every bind so listeners on a
	 * recycled row act on the group it currently shows.
	 */
	private class GroupsListItem {
		// List item layout elements
		EditText tvDisplayName;
		RadioButton cbAddNewIcon;
		CheckBox cbChooseGroup;
		int position;
	}

	public class GroupsAdapter extends BaseAdapter {

		private GroupsAdapter() {
		}

		/**
		 * Runs when a box loses focus: an unchanged name is ignored, a non-empty duplicate is
		 * reverted to the stored name with an error dialog, and anything else, including an empty
		 * name, becomes a pending rename and disables add.
		 */
		private void checkDuplicateAndSetText (final GroupsListItem viewHolder) {
			
			
			String newName = viewHolder.tvDisplayName.getText().toString().trim().replaceAll(" +$", "");

			String oldName = uiPeGroupList.get(viewHolder.position)
					.getDisplayName();
			
			if (newName.equals(oldName)) {
				return;
			}
			
			if (newName.length() > 0 && isDuplicateGroupName(viewHolder.position, newName)) {
				viewHolder.tvDisplayName.setText(uiPeGroupList.get(viewHolder.position)
						.getDisplayName());
				
				if (mCurrentET != null) {
					mContext.displaySoftKeyBoard(mCurrentET, false);
				}
				
				showDuplicateGroupDialog(newName);
			} else {
				mModifiedGroups.put(uiPeGroupList.get(viewHolder.position).getGroupID(), newName);
				uiPeGroupList.get(viewHolder.position).setDisplayName(newName);
				mAddGroup.setEnabled(false);
			}
			
			// During back, once no error dialog is open, any blank name blocks leaving with its
			// own dialog.
			if (isBackAction && !isDuplicate && hasBlankEditText()) {
				showNotAllowBlankName();
			}
		}
		
		@Override
		public int getCount() {
			return uiPeGroupList == null ? 0 : uiPeGroupList.size();
		}

		@Override
		public Object getItem(int position) {
			if (uiPeGroupList == null || position < 0
					|| position >= uiPeGroupList.size())
				return null;

			return uiPeGroupList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View rowView = convertView;
			final PeUIGroup group = uiPeGroupList.get(position);
			GroupsListItem viewHolder = null;

			// Listeners are created once per inflated row and look up the holder through view
			// tags, because the same row view is rebound to other positions.
			if (rowView == null) {
				LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(
						Context.LAYOUT_INFLATER_SERVICE);

				rowView = inflater.inflate(R.layout.groups_edit_list_item,
						null);

				// Create, store and attach the view holder pattern
				viewHolder = new GroupsListItem();
				viewHolder.tvDisplayName = (EditText) rowView.findViewById(R.id.tv_display_name_group);
				viewHolder.tvDisplayName.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
				
				viewHolder.tvDisplayName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						// The box's direct parent must be the row root carrying the holder tag,
						// otherwise this cast fails.
						GroupsListItem holder = (GroupsListItem) ((View)v.getParent()).getTag();
						mCurrentET = holder.tvDisplayName;
						mIsCurrentETFocused = hasFocus;
						
						if (!hasFocus) {
							checkDuplicateAndSetText(holder);
						} else {
							// Gaining focus scrolls the list to the row, moves the cursor to the
							// end and schedules a check 250 ms later.
							mGroupsLv.setSelection(holder.position);
							mCurrentET.setSelection(mCurrentET.getText().length());
							
							if (mFocusAgainToTextbox != null) {
								mHandler.removeCallbacks(mFocusAgainToTextbox);
							}
							
							mFocusAgainToTextbox = new Runnable() {
								
								@Override
								public void run() {
									// Focus is restored only if the fragment is attached, there is
									// at least one row, the box has lost focus in the meantime and
									// the screen is active.
									if (getActivity() == null
											|| countGroupCurrent + uiPeGroupListNew.size() == 0
											|| mIsCurrentETFocused
											|| !mContext.isScreenActive(GroupsEditScreen.this)) {
										return;
									}
									
									mCurrentET.requestFocus();
								}
							};
							
							mHandler.postDelayed(mFocusAgainToTextbox, 250);
						}
					}
				});
				viewHolder.cbAddNewIcon = (RadioButton) rowView
						.findViewById(R.id.cb_add_new_icon);
				viewHolder.cbChooseGroup = (CheckBox) rowView
						.findViewById(R.id.cb_choose_group);
				viewHolder.cbChooseGroup.setTag(viewHolder);
				viewHolder.cbChooseGroup
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								GroupsListItem holder = (GroupsListItem) v
										.getTag();
								PeUIGroup singleGroup = uiPeGroupList
										.get(holder.position);
								if (holder.cbChooseGroup.isChecked()) {
									mCheckedGroupIds.add(singleGroup
											.getGroupID());
								} else {
									mCheckedGroupIds.remove(singleGroup
											.getGroupID());
								}
								setTitle();
							}
						});
				rowView.setTag(viewHolder);
			} else {
				viewHolder = (GroupsListItem) rowView.getTag();
			}

			viewHolder.cbAddNewIcon
					.setVisibility((position < countGroupCurrent) ? View.GONE
							: View.VISIBLE);
			viewHolder.cbChooseGroup
					.setVisibility((position < countGroupCurrent) ? View.VISIBLE
							: View.GONE);
			viewHolder.cbChooseGroup.setChecked(mCheckedGroupIds.contains(group
					.getGroupID()));
			// Text is rewritten only when the box is empty or now shows another position, so typed
			// text survives rebinds of the same row.
			if (viewHolder.tvDisplayName.getText().toString().trim().isEmpty()
					|| position != viewHolder.position) {
				viewHolder.tvDisplayName.setText(group.getDisplayName());
			}
			// After add is pressed, existing rows can be neither edited nor checked; added rows
			// stay editable.
			boolean editEnable =  !((isAddButtonClick)
					&& position < countGroupCurrent);
			viewHolder.tvDisplayName.setEnabled(editEnable);
			viewHolder.cbChooseGroup.setEnabled(editEnable);

			// Stored after the comparison above, which needs the position the row showed before.
			viewHolder.position = position;
			return rowView;
		}
	}

	/**
	 * Request for renaming groups, run through RAMPRequestTask: prepare shows a spinner, process
	 * sends the modify calls, finish closes the spinner and leaves the screen.
	 */
	public class UpdateGroupRequest extends RAMRRequest {
		ArrayList<PeUIGroup> updateGroups;
		ProgressDialog progressDialog;

		public UpdateGroupRequest(int requestType, ArrayList<PeUIGroup> updateGroups) {
			super();
			this.requestType = requestType;
			this.updateGroups = updateGroups;
			createDialog();
		}

		private void createDialog() {
			progressDialog = new ProgressDialog(mContext);
			progressDialog.setTitle(R.string.update_group_progress_title);
			progressDialog.setMessage(getString(R.string.alert_dialog_please_wait));
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setCanceledOnTouchOutside(false);
			// The spinner cannot be dismissed while the renames are being sent.
			progressDialog.setCancelable(false);
		}

		public void prepare() {
			// checkShowDialog may call this again after resume; the isShowing check keeps it from
			// being shown twice.
			if (!progressDialog.isShowing()) {
				DialogManager.getInstance().addDialog(progressDialog);
				progressDialog.show();
			}
		}

		public void process() {
			for (PeUIGroup updateGroup : updateGroups) {
				AxLog.d("GroupEditScreen.insertAndUpdateGroup(): send request to update GroupName=" + updateGroup.getDisplayName() + " GroupID=" + updateGroup.getGroupID());
				mUIEngine.modifyGroup(updateGroup);
				try {
					// 500 ms between modify calls; an interruption only cuts the current pause
					// short and the loop carries on.
					Thread.sleep(500);
				} catch (InterruptedException e) {	
				}
			}
		}

		public void finish() {
			progressDialog.dismiss();
			if (mContext.isScreenActive(GroupsEditScreen.this)) {
				backToPreviousScreen();
			} else {
				// Picked up by the delayed runnable in onResume, which then leaves the screen.
				mWaitingBackToPreviousScreen = true;
			}
		}
	}

	/**
	 * Rows are not removed here; the engine's group-deleted callback removes them, and refreshView
	 * prunes the checked ids.
	 */
	private void deleteGroupsAndBuddiesOfGroups() {
		for (PeUIGroup group : uiPeGroupList) {
			if (mCheckedGroupIds.contains(group.getGroupID())) {
				// Remove all buddies in this group
				mUIEngine.deleteAllBuddiesOfGroup(group);
				mUIEngine.deleteGroup(group);
			}
		}
		setTitle();
	}

	/**
	 * Reserved names are compared in lower case, so "Favorites" also matches on the cosmo server;
	 * a match shows a toast and returns true, so the back action still leaves the screen.
	 */
	private boolean insertAndUpdateGroup() {
		List<String> nameList = new ArrayList<String>();

		nameList.add(mContext.getString(R.string.monitor_list).toLowerCase());
		if (configMgr.isServerCosmo()) {
			nameList.add("favorite");
			nameList.add("favorites");
		}

		int sizeGroupList = uiPeGroupList.size();

		for (int i = 0; i < sizeGroupList; i++) {
			String name = uiPeGroupList.get(i).getDisplayName();
			if (nameList.contains(name.toLowerCase())) {
				Toast.makeText(mContext,
						String.format(mContext.getString(R.string.group_name_is_in_black_list), name), Toast.LENGTH_SHORT)
						.show();
				return true;
			}
		}

		AxUtils.axLog(7, 7,
				"GroupEditScreen.insertAndUpdateGroup(): countGroupCurrent= "
						+ countGroupCurrent + ", sizeMap = "
						+ mCheckedGroupIds.size() + ", sizeGroupList = "
						+ sizeGroupList);

		ArrayList<PeUIGroup> updateGroups = new ArrayList<PeUIGroup>();

		for (int i = 0; i < sizeGroupList; i++) {
            PeUIGroup group = uiPeGroupList.get(i);
			String groupName = group.getDisplayName();

			// Rows with empty names are skipped; e.g. count 3 with rows 3 "A" and 4 "" adds only
			// "A".
			if (!TextUtils.isEmpty(groupName)) {
				if (i >= countGroupCurrent) {
					mUIEngine.addGroup(groupName, new ArrayList<>());
				} else {
					if (mModifiedGroups.indexOfKey(group.getGroupID()) >= 0) {
						updateGroups.add(group);
					}
				}
			}

		}
		
		mModifiedGroups.clear();
		
		if (updateGroups.size() > 0) {
			// Kept in the static field so checkShowDialog can find the running task after the
			// screen resumes.
			RADialer.mUpdateGroupTask = new RAMPRequestTask(GroupsEditScreen.this);
			UpdateGroupRequest request = new UpdateGroupRequest(11, updateGroups);
			RADialer.mUpdateGroupTask.setRequest(request);
			
			RADialer.mUpdateGroupTask.executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR, request);
			// the screen is left when the update task finishes
			return false;
		}

		return true;
	}

	private void checkShowDialog() {
		if (mDeleteDialogState == DIALOG_STATE_CLOSED_BY_SYSTEM) {
			// Reopens the delete dialog through onClick, which again requires at least one checked
			// group.
			mDeleteGroup.performClick();
		}

		// The stored request must be an UpdateGroupRequest for this cast to hold.
		if (RADialer.mUpdateGroupTask != null && RADialer.mUpdateGroupTask.isRunning()) {
			((UpdateGroupRequest)RADialer.mUpdateGroupTask.getRequest()).prepare();
		}		
	}
	
	@Override
	public void onPresenceStatePaused(boolean paused) {

		AxUtils.axLog(4, 11, "PresenceGroupsDeleteActivity: onPresenceStatePaused: "
				+ paused + "\n");

		if (paused)
			backToPreviousScreen();

	}

	@Override
	public void onClick(View buttonClicked) {

		int id = buttonClicked.getId();
		if (id == R.id.img_add_group) {
			// After 150 ms both buttons are disabled and a blank group is appended to both lists,
			// then after another 250 ms the new row is focused with the keyboard shown.
			if (!this.isAddButtonClick) {
				this.isAddButtonClick = true;
			}
			new Handler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					//Disable AddNewGroup and DeleteGroups Button
					mAddGroup.setEnabled(false);
					mDeleteGroup.setEnabled(false);
							
					PeUIGroup newGroup = new PeUIGroup();
					newGroup.setDisplayName("");
					uiPeGroupList.add(newGroup);
					uiPeGroupListNew.add(newGroup);
					((GroupsAdapter)mGroupsLv.getAdapter()).notifyDataSetChanged();
					
					final int position = mGroupsLv.getCount() - 1;
					mGroupsLv.setSelection(position);
					
					new Handler().postDelayed(new Runnable() {
						
						@Override
						public void run() {
							int visiblePosition = mGroupsLv.getFirstVisiblePosition();
							// Child views are indexed from the first visible row; if the new row
							// is not laid out yet, nothing is focused.
							View view = mGroupsLv.getChildAt(position - visiblePosition);
							if (view == null) {
								return;
							}
							
							GroupsListItem holder = (GroupsListItem) view.getTag();
							holder.tvDisplayName.requestFocus();
							mContext.displaySoftKeyBoard(holder.tvDisplayName, true);
						}
					}, 250);
				}
			}, 150);
		}
		else if (id == R.id.img_delete_group) {
			showDeleteDialDialog();
		}
	}

	public void setTitle() {
		// The view is found in refreshActionBarContent, so it is null before the action bar is
		// built; e.g. 2 checked shows " - 2 " plus the selected label, 0 shows nothing.
		if (mSelectedCountTextView != null) {
			int checked = mCheckedGroupIds.size();
			mSelectedCountTextView.setText((checked > 0) ? (" - " + checked + " " + mContext.getString(R.string.selected)) : "");
		}
	}

	@Override
	public void onPresenceStateChanged(int connectionStatus) {
	}

}
