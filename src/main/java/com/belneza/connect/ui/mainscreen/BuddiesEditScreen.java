/*
 * Lets the user edit the buddy list. The engine's visible groups appear in a drag-and-drop
 * expandable list: tapping a buddy row queues that buddy/group pair for removal, and a long-press
 * drag moves a buddy to another group. onCreate gets the engine from the register service and
 * observes contact-manager changes. onResume reads filter preferences and calls switchMode, which
 * rebuilds the list and enables or disables it. Pending removals live in mRemoveBuddiesList, which
 * the row binder and count label read and the remove icon commits. Collapse state lives in the
 * engine and is reapplied after every rebuild.
 */
package com.belneza.connect.ui.mainscreen;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.belneza.connect.PhotoHolder;
import com.belneza.connect.PresenceUIEngine;
import com.belneza.connect.R;
import com.belneza.connect.RADialer;
import com.belneza.connect.RADialerUIEngine;
import com.belneza.connect.RAMPRequestTask;
import com.belneza.connect.RegisterService;
import com.belneza.connect.contact.ContactPhotoManager;
import com.belneza.connect.jni.ax.AxLog;
import com.belneza.connect.jni.ax.AxUtils;
import com.belneza.connect.jni.configmgr.configMgr;
import com.belneza.connect.jni.peEngine.PeApiBuddy;
import com.belneza.connect.manager.ScreenManager;
import com.belneza.connect.ui.DialogFragmentWrapper;
import com.belneza.connect.ui.DrapNDrop.DragListener;
import com.belneza.connect.ui.DrapNDrop.DragNDropExpandableListView;
import com.belneza.connect.ui.DrapNDrop.DropListener;
import com.belneza.connect.ui.DrapNDrop.RemoveListener;
import com.belneza.connect.ui.PeUIBuddy;
import com.belneza.connect.ui.PeUIGroup;
import com.belneza.connect.ui.slidingmenu.framework.ActionBar;
import com.belneza.connect.ui.slidingmenu.framework.RADialerMainScreenAbstract;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own listener for the three icons, child taps, long presses, group expand and
 * collapse, and contact-manager changes. It also supplies the progress dialog through
 * DialogFragmentWrapper. The inner adapter reads this screen's engine, dragged buddy and removal
 * list directly.
 */
public class BuddiesEditScreen extends RADialerMainScreenAbstract implements View.OnClickListener,
                                      DialogFragmentWrapper.OnCreateDialogFragmentListener, ExpandableListView.OnChildClickListener,
                                      RADialerUIEngine.ContactManagerListener, ExpandableListView.OnGroupExpandListener,
                                      ExpandableListView.OnGroupCollapseListener, AdapterView.OnItemLongClickListener {

   public final static String LOGIN_EVENT = "login_event";
   // Id to identify a progress dialog
   public static final int DIALOG_PROGRESS = 0;
   /**
    * Screen modes kept in mMode; OFFLINE_MODE makes switchMode disable the main layout.
    */
   public static final int NORMAL_MODE = 0;
   public static final int OFFLINE_MODE = 1;

   private LinearLayout mMainLayout;

   private DragNDropExpandableListView mBuddiesListView;
   /**
    * First set in onCreateContentView from the login state. switchMode later replaces it when the
    * screen resumes or the contact manager changes.
    */
   private int mMode = NORMAL_MODE;

   // Define a adapter for IM buddies' list
   private BuddyItemListAdapter mBuddyItemListAdapter;

   // Use Photo Loader to load image
   private ContactPhotoManager mPhotoLoader;

   /* Handle to the API RADialerUIEngine */
   private RADialerUIEngine mUIEngine;
   private PresenceUIEngine mPeEngine = null;
   /**
    * Groups from the engine's last getVisibleGroups call; after reloadListView the adapter holds
    * this same list reference, not a copy.
    */
   private ArrayList<PeUIGroup> mBuddiesGroup;
   /* Buddy currently being dragged */
   private BuddyInGroup mMovedBuddy;

   // Buddy/group pairs selected for removal
   private List<BuddyInGroup> mRemoveBuddiesList = new ArrayList<BuddyInGroup>();

   /**
    * Lives in the action bar, so it stays null until refreshActionBarContent runs;
    * updateSelectedCountTextView skips the update while it is null.
    */
   private TextView mSelectedCountTextView;

   // Use to declare sharedPreference
   private SharedPreferences sharedPreference;
   // Use to get the value Filter
   private int mFilter;
   // Use to get the value Buddy_Sort_Order
   private int mSortOrder;
   // use to filter Buddy names
   private String mBuddyNameFilter;

   private ImageView mAdd;
   private ImageView mRemove;
   private ImageView mGroup;

   /**
    * Static, so one request task is shared by every instance of this screen; onPause and
    * destroyTask are the places that drop it.
    */
   public static RAMPRequestTask m_requestTask;

   @Override
   public void loadHeader() {
      super.createHeader(R.layout.edit_buddies_screen_header);
   }

   @Override
   protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      AxUtils.axLog(4, 11, "BuddiesEditScreen: onCreateContentView");

      /* Get a handle to the layout obj for this screen */
      mRootView = inflater.inflate(R.layout.edit_buddies_list, container, false);
      mMainLayout = (LinearLayout) mRootView.findViewById(R.id.buddies_list_main_layout);
      mAdd = (ImageView) mRootView.findViewById(R.id.img_add);
      mRemove = (ImageView) mRootView.findViewById(R.id.img_remove);
      mGroup = (ImageView) mRootView.findViewById(R.id.img_group);

      mAdd.setOnClickListener(this);
      mRemove.setOnClickListener(this);
      mGroup.setOnClickListener(this);

      // Attaches the drag, drop, remove, child-click and long-click listeners; the group expand
      // and collapse listeners are attached later by updateGroupsCollapse.
      setupListView(mRootView);

      // mPeEngine is set in onCreate, which runs before this method in the fragment lifecycle, so
      // a missing or logged-out engine starts the screen offline.
      mMode = (mPeEngine != null && mPeEngine.isLoggedIn()) ? NORMAL_MODE : OFFLINE_MODE;

      return mRootView;
   }

   @Override
   public void refreshActionBarContent() {
      mActionBar.setMenuButtonCallBack(R.id.img_previous, new ActionBar.MenuCallBack() {
         @Override
         public void doAction() {
            backToPreviousScreen();
         }
      });

      View contentView = mActionBar.getRootView();
      // Looked up here rather than in the content view because the count label belongs to the
      // action bar header.
      mSelectedCountTextView = (TextView) contentView.findViewById(R.id.selected_count);

      /*
       * Hide the ActionBar menu icon.
       */
      contentView.findViewById(R.id.img_menu).setVisibility(View.GONE);
      mActionBar.setPrimaryTitle(R.string.buddies_edit_screen_tittle);
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      AxUtils.axLog(4, 11, "BuddiesEditScreen: onCreate");
      super.onCreate(savedInstanceState);
      setHasOptionsMenu(true);

      // The photo loader exists only when this check is false, and each later use of mPhotoLoader
      // is guarded by the same check.
      if (!configMgr.isServerCosmo())
         mPhotoLoader = ContactPhotoManager.getInstance(mContext);

      /*
       * Get the RADialerUIEngine from the RegisterService, so it may be accessed by this
       * screen. Save a handle so it may be cleaned up/removed later on
       * (e.g. when this screen is destroyed).
       */
      RegisterService regService = RegisterService.getService();
      if (regService != null) {
         mUIEngine = regService.getUIEngine();
         if (mUIEngine != null) {
            mUIEngine.addContactManagerObserver(this);
            mPeEngine = mUIEngine.getPeUIEngine();
         }
      }

      sharedPreference = PreferenceManager.getDefaultSharedPreferences(mContext);
   }

   @Override
   public void onSaveInstanceState(Bundle outState) {
      AxUtils.axLog(4, 11, "BuddiesEditScreen: onSaveInstanceState");
      super.onSaveInstanceState(outState);
      try {
         // Calls setRetainInstance(true) through reflection so the fragment instance is kept
         // across configuration changes where the method exists; any lookup or invocation
         // exception is swallowed and state saving goes on.
         BuddiesEditScreen.class
               .getMethod("setRetainInstance", boolean.class)
               .invoke(this, true);
      }
      catch (Exception e) {
         // setRetainInstance is not available; ignore
      }

   }

   @Override
   public void onDestroy() {
      AxUtils.axLog(4, 11, "BuddiesEditScreen: onDestroy");
      super.onDestroy();

      if (!configMgr.isServerCosmo())
         mPhotoLoader.pause();

      // Clean up the Presence listener.
      if (mUIEngine != null) {
         // Unregisters the observer added in onCreate so onChangeContactManager is no longer
         // delivered to a destroyed screen.
         mUIEngine.removeContactManagerObserver(this);
      }
   }

   @Override
   public void onResume() {
      AxUtils.axLog(4, 11, "BuddiesEditScreen: onResume");

      super.onResume();

      // If not logged in or the engine is paused, the screen leaves. PEOPLE_SCREEN is opened only when
      // there is no previous screen. When going back succeeds, the rest of onResume still runs.
      if (mPeEngine == null || !mPeEngine.isLoggedIn() || mPeEngine.isPausePeUIEngine()) {
         if (!backToPreviousScreen()) {
            mContext.openScreen(ScreenManager.PEOPLE_SCREEN);
            return;
         }
         // Reached only when going back succeeded; without an engine the rest of this method would
         // dereference null, so it stops here.
         if (mPeEngine == null)
            return;
      }

      /* Makes the list take up the focus. */
      mMainLayout.setFocusableInTouchMode(true);
      mMainLayout.requestFocus();

      // The defaults 1 and 4 apply when these preferences were never written; mFilter and the
      // engine's name filter reach reloadListView through switchMode below.
      mSortOrder = sharedPreference.getInt("buddy_sort_order", 1);
      mFilter = sharedPreference.getInt("buddy_filter", 4);
      mBuddyNameFilter = mPeEngine.getBuddyNameFilter();
      if (!configMgr.isServerCosmo()) {
         /*
          * Ensure the photo loader is enabled.
          */
         mPhotoLoader.resume();
      }

      // The label exists by now because the action bar content has been set up.
      updateSelectedCountTextView();
      // The mode chosen at creation is kept only while the presence state has bit value 2 set;
      // otherwise the screen is forced offline. Either way switchMode rebuilds the list.
      if ((mPeEngine.getPresenceState() & 2) != 0)
         switchMode(mMode);
      else
         switchMode(OFFLINE_MODE);
   }

   @Override
   public void onPause() {
      AxUtils.axLog(4, 11, "BuddiesEditScreen: onPause");

      super.onPause();

      if (!configMgr.isServerCosmo())
         mPhotoLoader.pause();
      // The task is first detached from this fragment. When it still has a request, only its
      // progress dialog is dismissed and the task keeps running. A task without a request is
      // cancelled and the static handle cleared.
      if (m_requestTask != null) {
         m_requestTask.setFragment(null);
         if (m_requestTask.getRequest() != null)
            DialogFragmentWrapper.removeDialog(getFragmentManager(), DIALOG_PROGRESS);
         else
            destroyTask();
      }

   }

   /**
    * Rebuilds the list before changing enablement, so both modes show current groups; the layout
    * is enabled only in NORMAL_MODE with the engine not paused.
    */
   private void switchMode(int newMode) {
      mMode = newMode;
      reloadListView();

      boolean enable = mMode == OFFLINE_MODE || mPeEngine.isPausePeUIEngine() ? false : true;
      mMainLayout.setEnabled(enable);
   }

   /**
    * Computes the buddy's new group list and passes it to the engine. Example: groups [1, 2],
    * source 1, destination 3 gives [2, 3]. A destination id of 0 discards every existing group and
    * yields just [0].
    */
   private void moveBuddyToGroup(PeUIBuddy buddy, int sourceGroupId, int destGroupId) {
      Short groupId = Short.valueOf((short) destGroupId);
      List<Short> groups;

      if (destGroupId != 0) {
         groups = new ArrayList<Short>(buddy.getGroups());
         removeBuddyOfGroup(groups, sourceGroupId);
      }
      else
         groups = new ArrayList<Short>();

      groups.add(groupId);
      mPeEngine.setGroups(buddy.getUiID(), groups);
   }

   /**
    * Drops the first pending-removal entry matching both ids, so a buddy dragged out of a group is
    * no longer queued for removal from it. One match is enough because editRemoveBuddiesList never
    * adds a duplicate pair.
    */
   private void removeBuddyInGroupList(int buddyUIId, int groupID) {
      BuddyInGroup buddyInGroup;

      int size = mRemoveBuddiesList.size();
      for (int i = 0; i < size; i++) {
         buddyInGroup = mRemoveBuddiesList.get(i);
         if ((buddyInGroup.groupId == groupID) && (buddyInGroup.buddyUiId == buddyUIId)) {
            mRemoveBuddiesList.remove(i);
            return;
         }
      }
   }

   /**
    * Commits the pending removals. Entries for the same buddy are merged, so the engine gets one
    * setGroups call per buddy. A buddy left with no groups is instead marked and deleted in a
    * single deleteBuddys batch. Example: groups [1, 2, 3] with entries (7, 1) and (7, 3) ends as
    * setGroups(7, [2]).
    */
   private void deleteBuddiesInGroup() {
      BuddyInGroup buddyInGroup;
      PeUIBuddy peUIBuddy;
      List<PeApiBuddy> apiBuddiesToBeDeleted = new ArrayList<PeApiBuddy>();
      int size = mRemoveBuddiesList.size();

      for (int index = 0; index < size; index++) {
         buddyInGroup = mRemoveBuddiesList.get(index);
         peUIBuddy = mPeEngine.getPeUIBuddyByUIID(buddyInGroup.buddyUiId);
         if (peUIBuddy != null) {
            // Edits a copy, so the list returned by getGroups is untouched until the engine
            // applies the result.
            List<Short> groups = new ArrayList<Short>(peUIBuddy.getGroups());
            removeBuddyOfGroup(groups, (Short) (short) buddyInGroup.groupId);

            int j;
            BuddyInGroup bInGroup;
            // Applies every later entry for the same buddy and removes it from the list. j
            // advances only when nothing was removed, because a removal shifts the next entry into
            // slot j. The outer loop re-reads size so it stops at the shortened end.
            for (j = index + 1; j < mRemoveBuddiesList.size();) {

               bInGroup = mRemoveBuddiesList.get(j);
               if (buddyInGroup.buddyUiId == bInGroup.buddyUiId) {
                  removeBuddyOfGroup(groups, (Short) (short) bInGroup.groupId);
                  mRemoveBuddiesList.remove(j);
                  size = mRemoveBuddiesList.size();
               }
               else {
                  j++;
               }
            }

            // A non-empty remainder keeps the buddy in its other groups; an empty one means each
            // of its groups was selected, so the buddy itself is deleted.
            if (groups.size() > 0) {
               mPeEngine.setGroups(buddyInGroup.buddyUiId, groups);
            }
            else {
               apiBuddiesToBeDeleted.add(peUIBuddy.apiBuddy());
               peUIBuddy.setMarkForDelete(true);
            }
         }
      }

      // Pending removals are emptied after the loop, so rows rebound afterwards show no check.
      mRemoveBuddiesList.clear();
      mRemoveBuddiesList = new ArrayList<BuddyInGroup>();
      if (apiBuddiesToBeDeleted.size() > 0)
         mPeEngine.deleteBuddys(apiBuddiesToBeDeleted);

   }

   /**
    * Removes only the first occurrence of the id and returns at once, so the loop never reads past
    * the shortened list; an absent id leaves the list unchanged.
    */
   private void removeBuddyOfGroup(List<Short> groups, int removeGroupId) {
      int size = groups.size();

      for (int i = 0; i < size; i++) {
         if (groups.get(i).shortValue() == removeGroupId) {
            groups.remove(i);
            return;
         }
      }
   }

   private void setupListView(View rootView) {
      mBuddiesListView = (DragNDropExpandableListView) rootView.findViewById(R.id.buddies_list_view);
      mBuddiesListView.setDropListener(mDropListener);
      mBuddiesListView.setRemoveListener(mRemoveListener);
      mBuddiesListView.setDragListener(mDragListener);
      mBuddiesListView.setOnChildClickListener(this);
      mBuddiesListView.setOnItemLongClickListener(this);
   }

   private void openGroupMainScreen() {
      mContext.openScreen(ScreenManager.BUDDIES_GROUP_SCREEN);
   }

   /**
    * Stores the screen type through packInitParams on a new fragment before it is attached.
    */
   public static BuddiesEditScreen newInstance(int screenType) {
      BuddiesEditScreen f = new BuddiesEditScreen();
      f.packInitParams(screenType);
      return f;
   }

   /**
    * After the adapter applies a drop, the list is rebuilt from the engine so row positions match
    * the new group membership.
    */
   private DropListener mDropListener = new DropListener() {
      public void onDrop(int from, int to) {
          BuddiesEditScreen.this.mBuddyItemListAdapter.onDrop(from, to);
          reloadListView();
      }
   };

   /**
    * The adapter's onRemove has an empty body, so a remove gesture only triggers a redraw.
    */
   private RemoveListener mRemoveListener = new RemoveListener() {
      public void onRemove(int which) {
         mBuddyItemListAdapter.onRemove(which);
         mBuddyItemListAdapter.notifyDataSetChanged();
      }
   };

   private DragListener mDragListener = new DragListener() {

      @Override
      public void onDrag(int x, int y, ListView listView) {
      }

      @Override
      public void onStartDrag(View itemView) {
         // Hides the original row while the dragged copy follows the finger.
         itemView.setVisibility(View.INVISIBLE);
      }

      @Override
      public void onStopDrag(View itemView) {
         // Clearing the dragged pair lets getChildView show that row again on its next bind.
         mMovedBuddy = null;
         if (itemView != null) {
            itemView.setVisibility(View.VISIBLE);
         }
      }
   };

   public void openBuddiesAddScreen() {
      mContext.openScreen(ScreenManager.BUDDIES_ADD_SCREEN);
   }

   /**
    * Ignored while the engine is paused. The remove icon commits every selected buddy/group pair
    * at once.
    */
   @Override
   public void onClick(View v) {
      if (mPeEngine != null && mPeEngine.isPausePeUIEngine())
         return;
      if (v.getId() == R.id.img_add)
         openBuddiesAddScreen();
      else if (v.getId() == R.id.img_remove)
         deleteBuddiesInGroup();
      else if (v.getId() == R.id.img_group)
         openGroupMainScreen();
   }

   /**
    * Toggles the tapped row, mirrors the change into the pending-removal list, then refreshes the
    * count and checkbox. Returns false while the engine is paused so the tap is not consumed.
    */
   @Override
   public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
      if (mPeEngine != null && mPeEngine.isPausePeUIEngine())
         return false;
      ChildViewHolder holder = (ChildViewHolder) v.getTag();
      holder.isSelected = !holder.isSelected;

      boolean isSelectd = holder.isSelected;
      PeUIGroup group = (PeUIGroup) mBuddyItemListAdapter.getGroup(groupPosition);
      PeUIBuddy peUIBuddy = group.getBuddys().get(childPosition);
      // The holder flag is only view state; the removal list is the record that survives rebinding
      // and recycling.
      editRemoveBuddiesList(group, peUIBuddy, isSelectd);
      updateSelectedCountTextView();
      updateSelectionStatus(holder);

      return true;
   }

   /**
    * Starts a drag only for child rows of the buddies list. The flat position is mapped back to a
    * buddy and its group by the adapter's walk over group headers. The pair is stored as
    * mMovedBuddy so that row stays hidden during the drag.
    */
   @Override
   public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
      final int viewId = parent.getId();
      if (viewId == R.id.buddies_list_view && ExpandableListView.getPackedPositionType(id) == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
         Object object = mBuddyItemListAdapter.getValueAtPosition(position);
         if (object instanceof PeUIBuddy) {
            PeUIBuddy buddy = (PeUIBuddy) object;
            PeUIGroup group = mBuddyItemListAdapter.getNearestUpperGroupByPosition(position);
            mMovedBuddy = new BuddyInGroup(group.getGroupID(), buddy.getUiID()); //the start moved position, it also the default position if this buddy don't move.
            // Drag bounds are set only once, to the list's height at the first drag.
            if (!mBuddiesListView.isLimitTopAndBottomSet()) {
               final int mDeviceHeight = mBuddiesListView.getHeight();
               mBuddiesListView.setLimitTopAndBottom(0, mDeviceHeight);
            }
            mBuddiesListView.enableDragMode();
            return true;
         }
      }
      return false;
   }

   /**
    * Writes the user's collapse back to the engine so it survives list rebuilds;
    * updateGroupsCollapse detaches this listener while it reapplies that state.
    */
   @Override
   public void onGroupCollapse(int groupPosition) {
      if (mBuddyItemListAdapter != null) {
         PeUIGroup group = (PeUIGroup) mBuddyItemListAdapter.getGroup(groupPosition);
         if (group != null) {
            mPeEngine.setGroupCollapsed(group, true);
         }
      }
   }

   @Override
   public void onGroupExpand(int groupPosition) {
      if (mBuddyItemListAdapter != null) {
         PeUIGroup group = (PeUIGroup) mBuddyItemListAdapter.getGroup(groupPosition);
         if (group != null) {
            mPeEngine.setGroupCollapsed(group, false);
         }
      }
   }

   /**
    * Only DIALOG_PROGRESS gets a dialog, a spinner; any other id returns null.
    */
   @Override
   public Dialog onCreateDialog(int id) {
      switch (id) {
         case DIALOG_PROGRESS:
            return createDialogProgress();
      }
      return null;
   }

   @Override
   public void onCancelDialog(int id, Dialog dialog) {
   }

   /**
    * Refreshes the screen mode when the contact manager is changed.
    */
   @Override
   public void onChangeContactManager(int state) {
      // Posted to the UI thread because switchMode touches views; the login state is read when the
      // runnable runs, not when the callback arrives.
      RADialer.getInstance().runOnUiThread(new Runnable() {
         @Override
         public void run() {
            if (mPeEngine.isLoggedIn())
               switchMode(NORMAL_MODE);
            else
               switchMode(OFFLINE_MODE);
         }
      });
   }

   /**
    * Set up the list view to be displayed <br>
    *
    */
   private void loadListView() {

      // Reuses an existing adapter where it can; a list that lost its adapter gets the old one
      // back rather than a new one.
      if (mBuddiesListView != null) {
         if (mBuddyItemListAdapter == null) {
            mBuddyItemListAdapter = new BuddyItemListAdapter(mContext, mBuddiesGroup);
            mBuddiesListView.setAdapter(mBuddyItemListAdapter);
         }
         else {
            if (mBuddiesListView.getAdapter() == null)
               mBuddiesListView.setAdapter(mBuddyItemListAdapter);
            else
               mBuddyItemListAdapter.changeGroups(mBuddiesGroup);
         }
         updateGroupsCollapse();
      }
   }

   private void reloadListView() {
      // Filtering must come first so getVisibleGroups reflects the current filter and name filter.
      mPeEngine.filterBuddies(mFilter, mBuddyNameFilter);
      mBuddiesGroup = mPeEngine.getVisibleGroups();
      // A new adapter is built on first use or when the list lost its adapter; otherwise the
      // existing one is pointed at the new groups and notified.
      if ((mBuddyItemListAdapter == null) || (mBuddiesListView.getAdapter() == null)) {
         mBuddyItemListAdapter = new BuddyItemListAdapter(mContext, mBuddiesGroup);
         mBuddiesListView.setAdapter(mBuddyItemListAdapter);
      }
      else {
         mBuddyItemListAdapter.changeGroups(mBuddiesGroup);
      }

      updateGroupsCollapse();
      updateSelectedCountTextView();
   }

   /**
    * Applies the engine's collapse state to each group by adapter position, so the adapter's group
    * order must match what the list shows.
    */
   private void updateGroupsCollapse() {
      //temporary remove the group events listener.
      mBuddiesListView.setOnGroupExpandListener(null);
      mBuddiesListView.setOnGroupCollapseListener(null);

      if (mBuddiesListView.getExpandableListAdapter() == null) {
         return;
      }

      List<PeUIGroup> groups = mBuddyItemListAdapter.getGroups();

      int groupsCount = groups.size();
      // A mismatch means adapter positions would not line up with the list's groups, so the method
      // logs and stops without applying any state.
      if (groupsCount != mBuddiesListView.getExpandableListAdapter().getGroupCount()) {
         AxLog.w("BuddiesEditScreen.updateGroupsCollapse(): Failed. Group count out-of-synch. groups.size=%d groupCount=%d\n",
               groups.size(), mBuddiesListView.getExpandableListAdapter().getGroupCount());
         return;
      }

      // expandGroup and collapseGroup notify the group listeners, which are detached above so
      // applying stored state does not write it back to the engine.
      for (int i = 0, size = groups.size(); i < size; i++) {
         if (mPeEngine.isGroupCollapsed(groups.get(i))) {
            mBuddiesListView.collapseGroup(i);
         }
         else {
            mBuddiesListView.expandGroup(i);
         }
      }

      //restore events listener.
      mBuddiesListView.setOnGroupExpandListener(this);
      mBuddiesListView.setOnGroupCollapseListener(this);
   }

   private Dialog createDialogProgress() {
      ProgressDialog loadingDialog = new ProgressDialog(mContext);
      loadingDialog.setTitle(R.string.alert_dialog_updating);
      loadingDialog.setMessage(getString(R.string.alert_dialog_please_wait));
      loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
      return loadingDialog;
   }

   /** Employs the ViewHolder pattern for improved performance.
    * 
    * This class maintains a "local cache" of the child view's so that they
    * do not need to be re-inflated when reused. This allows ListView the ability
    * to quickly render items.
    */
   private final class BuddyItemListAdapter extends BaseExpandableListAdapter {
      /**
       * Same list the screen holds in mBuddiesGroup; the adapter never copies it.
       */
      private List<PeUIGroup> mGroups;
      private LayoutInflater mLayoutInflater;

      public BuddyItemListAdapter(Context context, List<PeUIGroup> groups) {
         mGroups = groups;
         mLayoutInflater = LayoutInflater.from(context);
      }

      /**
       * Replaces the list and notifies the view, which then asks again for group and child counts.
       */
      public void changeGroups(ArrayList<PeUIGroup> groups) {
         mGroups = groups;
         notifyDataSetChanged();
      }

      public List<PeUIGroup> getGroups() {
         return mGroups;
      }

      /**
       * Packs group and child into one id, with the group in the upper 16 bits. Example: group 2,
       * child 5 gives 131072 | 5 = 131077. Child positions of 65536 or more would overlap the
       * group bits.
       */
      @Override
      public long getChildId(int groupPosition, int childPosition) {
         return (groupPosition << 16) | childPosition;
      }

      @Override
      public Object getChild(int groupPosition, int childPosition) {
         PeUIGroup group = (PeUIGroup) getGroup(groupPosition);
         if (group == null) {
            return null;
         }

         List<PeUIBuddy> buddys = group.getBuddys();
         // Out-of-range positions return null instead of throwing.
         if ((childPosition < 0) || (childPosition >= buddys.size())) {
            return null;
         }

         return buddys.get(childPosition);
      }

      @Override
      public int getChildrenCount(int groupPosition) {
         PeUIGroup group = (PeUIGroup) getGroup(groupPosition);
         if (group != null) {
            return group.getBuddys().size();
         }
         else {
            return 0;
         }
      }

      @Override
      public boolean isChildSelectable(int groupPosition, int childPosition) {
         return true;
      }

      @Override
      public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

         // Inflates and caches the row views only for a new row; recycled rows reuse the holder
         // kept in the tag.
         if (convertView == null) {
            ChildViewHolder viewHolder = new ChildViewHolder();
            convertView = mLayoutInflater.inflate(R.layout.new_buddy_item_view, parent, false);
            viewHolder.selectionIcon = convertView.findViewById(R.id.check_icon);
            viewHolder.selectionIcon.setVisibility(View.VISIBLE);
            viewHolder.displayNameView = (TextView) convertView.findViewById(R.id.buddy_name);
            viewHolder.displayNameView.setSelected(true);
            viewHolder.statusView = (TextView) convertView.findViewById(R.id.buddy_status);
            convertView.setTag(viewHolder);
         }

         ChildViewHolder viewHolder = (ChildViewHolder) convertView.getTag();

         PeUIGroup group = (PeUIGroup) getGroup(groupPosition);
         if (group == null) {
            return convertView;
         }

         List<PeUIBuddy> buddies = group.getBuddys();
         int size = buddies.size();

         // A group that shrank since the list last asked for counts returns the row unbound.
         if (size <= childPosition) {
            return convertView;
         }

         PeUIBuddy buddy = buddies.get(childPosition);

         BuddyInGroup buddyInGroup = new BuddyInGroup(group.getGroupID(), buddy.getUiID());
         // selected when the buddy/group pair is in mRemoveBuddiesList
         viewHolder.isSelected = (getBuddyInRemoveBuddiesList(buddyInGroup) > -1) ? true : false;

         updateSelectionStatus(viewHolder);
         viewHolder.displayNameView.setText(buddy.getDisplayName());
         String status;
         // A non-blank note is shown as is; otherwise the status is the presence state's string
         // resource, or empty when stateString returns -1.
         if (TextUtils.isEmpty(buddy.getNote().trim())) {
            int text = buddy.stateString();
            if (text == -1)
               status = "";
            else
               status = getResources().getString(buddy.stateString());
         }
         else {
            status = buddy.getNote();
         }
         viewHolder.statusView.setText(status);

         // hide the row of the buddy being dragged
         if (mMovedBuddy != null && mMovedBuddy.groupId == group.getGroupID()
               && mMovedBuddy.buddyUiId == buddy.getUiID()) {
            convertView.setVisibility(View.INVISIBLE);
         }
         else {
            convertView.setVisibility(View.VISIBLE);
         }

         return convertView;
      }

      @Override
      public Object getGroup(int groupPosition) {
         if ((groupPosition < 0) || (groupPosition >= mGroups.size())) {
            return null;
         }

         return mGroups.get(groupPosition);
      }

      @Override
      public long getGroupId(int groupPosition) {
         return groupPosition;
      }

      @Override
      public int getGroupCount() {
         return mGroups.size();
      }

      /**
       * Ids are positions, so they change whenever groups or buddies move.
       */
      @Override
      public boolean hasStableIds() {
         return false;
      }

      @Override
      public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
         // A group with no buddies gets a blank untagged view. If that view is later recycled for
         // a non-empty group, the tag check below replaces it with a header. getChildrenCount
         // returns 0 for a missing group, so the group read below is never null.
         if (getChildrenCount(groupPosition) <= 0) {
            return new View(parent.getContext());
         }

         // Inflates a header when there is no view or when the recycled view is the blank one from
         // an empty group.
         if (convertView == null || convertView.getTag() == null) {
            convertView = mLayoutInflater.inflate(R.layout.buddy_item_header, parent, false);
            GroupViewHolder viewHolder = new GroupViewHolder();
            viewHolder.groupNameView = (TextView) convertView.findViewById(R.id.main_title);
            viewHolder.chatGroupView = convertView.findViewById(R.id.chat_view);
            viewHolder.groupNameView.setSelected(true);
            convertView.findViewById(R.id.right_textview).setVisibility(View.GONE);
            viewHolder.chatGroupView.setVisibility(View.VISIBLE);
            convertView.setTag(viewHolder);
         }

         GroupViewHolder viewHolder = (GroupViewHolder) convertView.getTag();

         PeUIGroup group = (PeUIGroup) getGroup(groupPosition);

         // Set group's name into a label on the screen.
         viewHolder.groupNameView.setText(group.getDisplayName());
         return convertView;
      }

      /**
       * Maps a flat list position to a group or buddy. Each group takes one header row, plus one
       * row per buddy when expanded. Example: expanded group A with 2 buddies, then group B, puts
       * A at 0, its buddies at 1 and 2, and B at 3. Position 2 gives A's buddy index 2 - 0 - 1 =
       * 1. Returns null past the last row.
       */
      public Object getValueAtPosition(int position) {
         int startPosition = 0;
         int nextPosition = 0;  // index of the next group
         Object object = null;

         for (int i = 0, size = mGroups.size(); i < size; i++) {
            PeUIGroup group = mGroups.get(i);
            startPosition = nextPosition;
            if (startPosition == position) {
               return group;
            }

            // A collapsed group adds only its header row, matching what the list shows.
            nextPosition = startPosition + (mPeEngine.isGroupCollapsed(group) == true ? 0 : group.getBuddys().size()) + 1;

            if (position < nextPosition) {
               object = group.getBuddys().get(position - startPosition - 1);
               break;
            }
         }
         return object;
      }

      /**
       * Same walk as getValueAtPosition, but returns the group whose header or buddy rows contain
       * the position, or null past the end.
       */
      public PeUIGroup getNearestUpperGroupByPosition(int position) {
         int startPosition = 0;
         int nextPosition = 0;  // index of the next group
         PeUIGroup group = null;

         for (int i = 0, size = mGroups.size(); i < size; i++) {
            group = mGroups.get(i);
            startPosition = nextPosition;
            if (startPosition == position) {
               return group;
            }

            nextPosition = startPosition + (mPeEngine.isGroupCollapsed(group) == true ? 0 : group.getBuddys().size()) + 1;

            if (position < nextPosition) {
               return group;
            }
         }
         return null;
      }
      /**
       * Moves a dragged buddy from the group above the start position to the group above the drop
       * position. Nothing happens while the engine is paused, when the start is a header, when
       * both positions fall in one group, or when the destination already holds the buddy.
       */
      public void onDrop(int from, int to) {
         if ((mPeEngine != null) && ((mPeEngine.isPausePeUIEngine()))) {
            return;
         }
         Object object = getValueAtPosition(from);

         if (object != null && object instanceof PeUIBuddy) {
            PeUIBuddy buddy = (PeUIBuddy)object;
            PeUIGroup sourceGroup = getNearestUpperGroupByPosition(from);
            PeUIGroup destGroup = getNearestUpperGroupByPosition(to);

            if (sourceGroup == destGroup) {
               return;
            }
            if (destGroup.findBuddy(buddy.getUiID()) != null)
               return;
            
            // Local groups change first so the rows move at once. The source pair leaves the
            // pending-removal list because the buddy is leaving that group. Then the engine
            // receives the new group list.
            sourceGroup.removeBuddy(buddy);
            destGroup.addUIBuddy(buddy);
            removeBuddyInGroupList(buddy.getUiID(), sourceGroup.getGroupID());
            moveBuddyToGroup(buddy, sourceGroup.getGroupID(), destGroup.getGroupID());
         }
      }

      public void onRemove(int which) {
      }
   }

   private class GroupViewHolder {
      public TextView groupNameView;
      public View chatGroupView;
   }

   /**
    * A buddy/group pair held by ids. The class has no equals, so matches go through
    * isTwoBuddyInGroupTheSame, which compares both ids.
    */
   private class BuddyInGroup {
      int buddyUiId;
      int groupId;

      public BuddyInGroup(int groupId, int buddyUiId) {
         this.groupId = groupId;
         this.buddyUiId = buddyUiId;
      }
   }

   /**
    * Cached row views plus the selection flag, which getChildView resets from the removal list on
    * every bind.
    */
   private class ChildViewHolder {
      public View selectionIcon;
      public TextView displayNameView;
      public TextView statusView;
      PhotoHolder photoHolder;
      public boolean isSelected = false;
   }

   /**
    * Sets the checkbox background to match the holder's flag.
    */
   private void updateSelectionStatus(ChildViewHolder holder) {
      if (holder.isSelected)
         holder.selectionIcon.setBackgroundResource(R.drawable.checkbox_on_background);
      else
         holder.selectionIcon.setBackgroundResource(R.drawable.checkbox_off_background);
   }

   /**
    * Example: three pending pairs show " - 3 " followed by the selected string; zero pairs give an
    * empty label.
    */
   private void updateSelectedCountTextView() {
      if (mSelectedCountTextView != null) {
         int count = 0;
         if (mRemoveBuddiesList != null)
            count = mRemoveBuddiesList.size();

         mSelectedCountTextView.setText(count > 0 ? " - " + count + " " + mContext.getString(R.string.selected) : "");
      }
   }

   private boolean isTwoBuddyInGroupTheSame(BuddyInGroup bInGroup1, BuddyInGroup bInGroup2) {
      if ((bInGroup1.groupId == bInGroup2.groupId) && (bInGroup1.buddyUiId == bInGroup2.buddyUiId))
         return true;
      else
         return false;
   }

   /**
    * Linear search comparing both ids; returns the index, or -1 when the pair is absent.
    */
   private int getBuddyInRemoveBuddiesList(BuddyInGroup buddy) {
      BuddyInGroup buddyInGroup;

      int size = mRemoveBuddiesList.size();
      for (int index = 0; index < size; index++) {
         buddyInGroup = mRemoveBuddiesList.get(index);
         if (isTwoBuddyInGroupTheSame(buddy, buddyInGroup)) {
            return index;
         }
      }
      return -1;
   }

   /*
    * Adds or removes the buddy/group pair in mRemoveBuddiesList;
    * returns true if the list changed.
    */
   private boolean editRemoveBuddiesList(PeUIGroup group, PeUIBuddy peUIBuddy, boolean add2BeRemoved) {
      // Adding a pair that is already present or removing an absent one leaves the list unchanged
      // and returns false, so the list never holds duplicates.
      boolean editChagned = false;
      int index;
      BuddyInGroup buddy = new BuddyInGroup(group.getGroupID(), peUIBuddy.getUiID());
      index = getBuddyInRemoveBuddiesList(buddy);
      if (add2BeRemoved) {
         if (index == -1) {
            mRemoveBuddiesList.add(buddy);
            editChagned = true;
         }
      }
      else {
         if (index >= 0) {
            mRemoveBuddiesList.remove(index);
            editChagned = true;
         }
      }

      return editChagned;
   }

   /**
    * Calls cancel(true) on the shared task and clears the static handle; does nothing when no task
    * is set.
    */
   public static void destroyTask() {
      if (m_requestTask != null) {
         m_requestTask.cancel(true);
         m_requestTask = null;
      }
   }
}
