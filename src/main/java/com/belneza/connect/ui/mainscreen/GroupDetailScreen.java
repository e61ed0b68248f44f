/*
 * Shows the members of one presence group as a multi-choice list, and lets the user remove the
 * checked members or open the add-buddies screen for the same group. The group ID travels in the
 * fragment arguments from newInstance to unpackInitParams. reloadGroup then copies the group's
 * buddies into mBuddiesInGroup, which the inner adapter reads directly, so list positions match
 * that list's indexes. Checked buddies are tracked by URI in mCheckedBuddyUris, which outlives
 * each adapter rebuild and is pruned on every reload. Reloads happen on resume and whenever the
 * contact manager reports a change; the screen observes it from onCreate until onDestroy.
 */
package com.belneza.connect.ui.mainscreen;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belneza.connect.CrashHandler;
import com.belneza.connect.PresenceUIEngine;
import com.belneza.connect.R;
import com.belneza.connect.RADialer;
import com.belneza.connect.RADialerUIEngine;
import com.belneza.connect.RegisterService;
import com.belneza.connect.jni.peEngine.PeApiBuddy;
import com.belneza.connect.manager.ScreenManager;
import com.belneza.connect.ui.PeUIBuddy;
import com.belneza.connect.ui.PeUIGroup;
import com.belneza.connect.ui.slidingmenu.framework.ActionBar;
import com.belneza.connect.ui.slidingmenu.framework.RADialerMainScreenAbstract;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class GroupDetailScreen extends RADialerMainScreenAbstract implements View.OnClickListener,
		RADialerUIEngine.ContactManagerListener,AdapterView.OnItemClickListener
{
	/**
	 * Group being shown, or a fresh empty PeUIGroup when mGroupID is -1.
	 */
	PeUIGroup modifyGroup;
	private ImageButton mBtnAddBuddies;
	private ImageButton mBtnRemoveBuddies;
	
	private String mGroupName="";
	/**
	 * Group ID read from the arguments; -1 selects the empty-group branch of reloadGroup.
	 */
	private int mGroupID;
	private List<PeUIBuddy> mBuddiesInGroup;
	private ListView mBuddyListView;
	private String TAG= "GroupDetailScreen";
	private RADialerUIEngine mUIEngine;
	/**
	 * URIs of checked buddies, keyed by URI rather than position because each reload rebuilds the
	 * list and positions may shift.
	 */
	private HashSet<String> mCheckedBuddyUris = new HashSet<String>();
	private PresenceUIEngine mPeEngine = null;
	
	public static GroupDetailScreen newInstance(int screenType, int groupId) {
		GroupDetailScreen cf = new GroupDetailScreen();
		cf.packInitParams(screenType, groupId);
		return cf;
	}
	/**
	 * Stores the group ID under the "groupId" key next to the base screen parameters;
	 * unpackInitParams reads it back from the same key.
	 */
	public void packInitParams(int screenType, int groupId) {
		super.packInitParams(screenType);
		getArguments().putInt("groupId", groupId);
	}
	public void unpackInitParams() {
		super.unpackInitParams();
		mGroupID = getArguments().getInt("groupId");
	}
	public void onResume() {
		super.onResume();
		// A logged-out or paused presence engine sends the user back, or to the people screen when
		// there is no previous screen; reloadGroup still runs afterwards.
		if (!mPeEngine.isLoggedIn() || mPeEngine.isPausePeUIEngine()) {
			if(!backToPreviousScreen())
				mContext.openScreen(ScreenManager.PEOPLE_SCREEN);
		}
		reloadGroup();
	}

	private void refreshHeader()
	{
		if (mActionBar != null) 
			mActionBar.setPrimaryTitle(mGroupName);
	}
	
	private void reloadGroup()
	{	
		if (mGroupID != -1){
			modifyGroup = mPeEngine.groupIndex(mGroupID);
			// An unknown ID leaves the previous list, adapter and title untouched.
			if (modifyGroup == null) {
				return;
			}
			
			mGroupName = modifyGroup.getDisplayName();
			mBuddiesInGroup = new ArrayList<PeUIBuddy>(modifyGroup.getAllBuddys());
			refreshHeader();
		}
		else{
			modifyGroup=new PeUIGroup();
			mBuddiesInGroup = new ArrayList<PeUIBuddy>();
		}
		
		
		// A new adapter is set because mBuddiesInGroup was just replaced and the adapter reads
		// that field on every call.
		BuddiesListAdapter adder = new BuddiesListAdapter(mContext);
		mBuddyListView.setAdapter(adder);
		// keep only the checked buddies that are still in the group
		HashSet<String> newCheckedUris = new HashSet<String>();
		// Re-checks rows whose URI was checked before and drops URIs of buddies no longer in the
		// group, e.g. checked {a,b} with members [b,c] gives {b}, with row 0 checked.
		for (int i = 0; i < mBuddyListView.getCount(); i++)
		{
			PeUIBuddy buddy = (PeUIBuddy) mBuddyListView.getItemAtPosition(i);
			if(buddy !=null)
			{
				if (mCheckedBuddyUris.contains(buddy.getUri()))
				{
					newCheckedUris.add(buddy.getUri());
					mBuddyListView.setItemChecked(i, true);
				}
			}
			
		}
		mCheckedBuddyUris = newCheckedUris;
		
	}
	
	@Override
	protected View onCreateContentView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		CrashHandler.Install();
		super.onCreate(savedInstanceState);
		mRootView = inflater.inflate(R.layout.group_detail_view, container,
				false);
		

		mBuddyListView = (ListView) mRootView.findViewById(R.id.list_buddys);
		mBuddyListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		mBuddyListView.setOnItemClickListener(this);
		
		mBtnAddBuddies = (ImageButton) mRootView.findViewById(R.id.img_add);
		mBtnRemoveBuddies = (ImageButton) mRootView.findViewById(R.id.img_remove);
		
		mBtnAddBuddies.setOnClickListener(this);
		mBtnRemoveBuddies.setOnClickListener(this);

		
		return mRootView;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (RegisterService.getService()!=null){
			mUIEngine = RegisterService.getService().getUIEngine();
			if (mUIEngine != null)
			{
				mUIEngine.addContactManagerObserver(this);
				mPeEngine = mUIEngine.getPeUIEngine();
			}
			
		}
			
	}
	
	public void onDestroy()
	{
		super.onDestroy();
		if (mUIEngine != null)
			mUIEngine.removeContactManagerObserver(this);
	}

	private String getDisplayName(PeUIBuddy buddy)
	{
		String name = buddy.getDisplayName();
		if (name == null || name.length() == 0)
			name = buddy.getUri();
		return name;
	}

	public void onClick(View v) {
		if (v.getId()==R.id.img_add) {
			addBuddies();
		}
		else if(v.getId()==R.id.img_remove) {
			removeBuddies();
		}
	}

	private void addBuddies()
	{
		mContext.openScreen(ScreenManager.BUDDIES_GROUP_ADD_SCREEN,mGroupID);
	}

	private void removeBuddies()
	{
		// Checked positions index mBuddiesInGroup directly because the adapter serves that list in
		// order.
		SparseBooleanArray selection = mBuddyListView.getCheckedItemPositions();
		
		if (selection.size() == 0)
			return;
		
		for (int i = 0; i < mBuddiesInGroup.size(); i++)
		{
			// The array can hold false entries for unchecked rows, so the value at each position
			// is tested.
			if (selection.get(i) )
			{
				PeUIBuddy buddy = mBuddiesInGroup.get(i);
				List<Short> groups= buddy.getGroups();
				// a buddy in other groups only leaves this one; otherwise it is deleted
				if(groups.size()>1)
				{
					// Removes this group from a copy of the buddy's group list and hands the copy
					// to the engine, e.g. groups [3,5] while showing group 5 become [3].
					List<Short> newGroups = new ArrayList<Short>(groups);
					removeGroupsOfGroup(newGroups,mGroupID);
					mPeEngine.setGroups(buddy.getUiID(), newGroups);
					
				}
				else
				{
					// A buddy whose only group is this one is marked and deleted through the
					// engine, each in its own single-element list.
					buddy.setMarkForDelete(true);
					List<PeApiBuddy> deleteBuddyList = new ArrayList<PeApiBuddy>();
					deleteBuddyList.add(buddy.apiBuddy());
					mPeEngine.deleteBuddys(deleteBuddyList);
				}
	
			}
		}
	}
	
	/**
	 * Removes only the first entry equal to groupID; the Short is unboxed so the comparison is
	 * numeric, and remove(int) removes by index, not by value.
	 */
	private void removeGroupsOfGroup(List<Short> groups,int groupID)
	{
		for(int i =0;i< groups.size();i++)
		{
			if(groups.get(i)==groupID)
			{
				groups.remove(i);
				break;
			}
		}
	}
	
	/**
	 * Called from onItemClick after the ListView has already toggled the row, so the
	 * checked-positions array holds the new state.
	 */
	private void updateSelectionStatus(final ChildViewHolder holder, final int pos) {
		Log.d(TAG, "updateSelectionStatus pos=" + pos);
		SparseBooleanArray booleanArray = mBuddyListView.getCheckedItemPositions();
		// The remove button is enabled while the array holds any entry at all.
		mBtnRemoveBuddies.setEnabled(booleanArray.size()>0);
		holder.isSelected = booleanArray.get(pos);
		PeUIBuddy buddy = (PeUIBuddy) mBuddyListView.getItemAtPosition(pos);
		if (holder.isSelected)
		{
			// Mirrors the row's new state into the URI set so bindView and later reloads show the
			// same checkbox.
			mCheckedBuddyUris.add(buddy.getUri());
			holder.selectionIcon.setImageResource(R.drawable.checkbox_on_background);
		}
		else
		{
			mCheckedBuddyUris.remove(buddy.getUri());
			holder.selectionIcon.setImageResource(R.drawable.checkbox_off_background);
		}
	}

	/**
	 * The reload and the button update are posted to the UI thread through RADialer, and every
	 * event type triggers the same reload; both buttons are disabled while the engine is paused.
	 */
	public void onChangeContactManager(int eventType) 
	{
		RADialer.getInstance().runOnUiThread(new Runnable()
		{
			public void run()
			{
				reloadGroup();
				if(mPeEngine!=null){
					enableButton(!mPeEngine.isPausePeUIEngine());
				}
			}
		});

	}
	
	private void enableButton(boolean enable){
		mBtnAddBuddies.setEnabled(enable);
		mBtnRemoveBuddies.setEnabled(enable);
	}
	
	/**
	 * Backed by the screen's mBuddiesInGroup rather than a copy, so its positions are the same
	 * indexes removeBuddies uses.
	 */
	private class BuddiesListAdapter extends BaseAdapter
	{
		private Context mContext;
		
		public BuddiesListAdapter(Context context) {
			mContext = context;
		}

		public int getCount() {
			return mBuddiesInGroup.size();
		}

		public Object getItem(int position) {
			return mBuddiesInGroup.get(position);
		}

		public long getItemId(int position) {
			// Every row reports ID 0; selection relies on positions, not IDs.
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null)
				convertView = newView(parent);
			bindView(convertView, position);
			return convertView;
		}
		
		/**
		 * Inflates a row once and caches its views in a ChildViewHolder tag so recycled rows skip
		 * the lookups.
		 */
		private View newView(ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			ChildViewHolder cvh = new ChildViewHolder();
			View view = inflater.inflate(R.layout.new_buddy_item_view, parent, false);
			cvh.selectionIcon = (ImageView) view.findViewById(R.id.check_icon);
			cvh.selectionIcon.setVisibility(View.VISIBLE);
			cvh.displayNameView = (TextView) view.findViewById(R.id.buddy_name);
			cvh.displayNameView.setSelected(true);
			cvh.statusView = (TextView) view.findViewById(R.id.buddy_status);
			view.setTag(cvh);
			
			return view;
		}
		
		private void bindView(View view, int position) {
			ChildViewHolder cvh = (ChildViewHolder) view.getTag();
			PeUIBuddy buddy = (PeUIBuddy) mBuddiesInGroup.get(position);
			cvh.displayNameView.setText(getDisplayName(buddy));
			// show the note if set, otherwise the presence state text
			String status= "";
			// A blank or whitespace-only note falls back to the presence state string, and a state
			// value of -1 leaves the status empty.
			if( TextUtils.isEmpty(buddy.getNote().trim()))
			{
				if(buddy.stateString()!=-1)
					status = getResources().getString(buddy.stateString());
			}
			else
			 	status= buddy.getNote();
			
			cvh.statusView.setText(status);
			// The checkbox image comes from the URI set rather than from the holder, so recycled
			// views show the state of the buddy they now display.
			if (mCheckedBuddyUris.contains(buddy.getUri()))	{
				cvh.selectionIcon.setImageResource(R.drawable.checkbox_on_background);
			} else {
				cvh.selectionIcon.setImageResource(R.drawable.checkbox_off_background);
			}
				
		}
	}
	
	private class ChildViewHolder 
	{
		public TextView displayNameView;
		public ImageView selectionIcon;
		public TextView statusView;
		public boolean isSelected = false;
	}
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		ChildViewHolder holder = (ChildViewHolder)view.getTag();
		updateSelectionStatus(holder, position);
	}

	@Override
	public void loadHeader() {
		super.createHeader(R.layout.edit_buddies_screen_header);
	}
	@Override
	public void refreshActionBarContent() {
		// The previous button goes back, the menu icon is hidden, and the title is the group name
		// last loaded.
		mActionBar.setMenuButtonCallBack(R.id.img_previous, new ActionBar.MenuCallBack() {
			
			public void doAction() {
				backToPreviousScreen();
			}
		});
		View imgMenu = mActionBar.getRootView().findViewById(R.id.img_menu);
		imgMenu.setVisibility(View.GONE);
		mActionBar.setPrimaryTitle(mGroupName);
	}
}
