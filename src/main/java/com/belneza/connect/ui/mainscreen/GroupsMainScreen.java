/*
 * Lists the presence groups returned by the engine, and opens the detail screen for a tapped group
 * or the edit screen from the action-bar icon. Each row's view carries a GroupItemTag with the
 * group ID, set in bindView and read by the click listener. The list is rebuilt on resume when the
 * engine is logged in and not paused, and on selected engine data events. The screen observes
 * those events from onCreate until onDestroy.
 */
package com.belneza.connect.ui.mainscreen;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belneza.connect.PresenceUIEngine;
import com.belneza.connect.R;
import com.belneza.connect.RegisterService;
import com.belneza.connect.jni.ax.AxUtils;
import com.belneza.connect.manager.ScreenManager;
import com.belneza.connect.ui.PeUIGroup;
import com.belneza.connect.ui.slidingmenu.framework.ActionBar;
import com.belneza.connect.ui.slidingmenu.framework.RADialerMainScreenAbstract;

import java.util.ArrayList;
import java.util.List;

public class GroupsMainScreen extends RADialerMainScreenAbstract implements
		PresenceUIEngine.PeUIEngineListener {
	private ListView mGroupListView;

	/**
	 * Presence engine, left null when no UI engine exists at creation.
	 */
	private PresenceUIEngine mUIEngine = null;

	public static GroupsMainScreen newInstance(int type) {
		
		GroupsMainScreen mainScreen = new GroupsMainScreen();
		mainScreen.packInitParams(type);
		return mainScreen;
	}

	@Override
	protected View onCreateContentView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {

		mRootView = inflater.inflate(R.layout.groups_screen, container, false);

		mGroupListView = (ListView) mRootView.findViewById(R.id.list_groups);
		mGroupListView.setOnItemClickListener(groupItemClickListener);
		return mRootView;
	}

	@Override
	public void loadHeader() {
		createHeader(R.layout.screen_header_common_layout);
	}

	@Override
	public void refreshActionBarContent() {
		setIconBackAction(new ActionBar.MenuCallBack() {

			@Override
			public void doAction() {
				backToPreviousScreen();
			}
		});
		mActionBar.setMenuBackgroundAndCallBack(R.id.img_right_icon_one,
				R.drawable.actionbar_edit_icon, new ActionBar.MenuCallBack() {

					public void doAction() {
						mContext.openScreen(ScreenManager.BUDDIES_GROUP_EDIT_SCREEN);
					}
				});
		mActionBar.setPrimaryTitle(R.string.groups);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registers this screen as an engine observer; onDestroy removes the registration.
		if (RegisterService.getService().getUIEngine() != null) {
			mUIEngine = RegisterService.getService().getUIEngine()
					.getPeUIEngine();
			mUIEngine.addUIEngineObserver(this);
		}
	}

	public void onDestroy() {
		super.onDestroy();
		if (mUIEngine != null)
			mUIEngine.removeUIEngineObserver(this);

	}

	@Override
	public void onResume() {
		super.onResume();
		// mUIEngine stays null if onCreate found no UI engine; the screen then leaves.
		if (mUIEngine != null && mUIEngine.isLoggedIn() && !mUIEngine.isPausePeUIEngine())
			reloadListView();
		else if (!backToPreviousScreen()) {
			mContext.openScreen(ScreenManager.PEOPLE_SCREEN);
		}
	}

	/**
	 * Only events 2, 7, 8 and 9 rebuild the list; all other events are ignored.
	 */
	public void onPeDataChangedListener(int event, Object obj) {
		if (event == 2
				|| event == 7
				|| event == 9
				|| event == 8) {
			// Engine events arrive on the engine's thread; the list is rebuilt on the UI thread.
			mContext.runOnUiThread(new Runnable() {
				public void run() {
					reloadListView();
				}
			});
		}
	}

	private void reloadListView() {
		// A new adapter is built over the freshly fetched list rather than updating the old one.
		ArrayList<PeUIGroup> groups = mUIEngine.getGroupsExcept(true, false,
				false);
		mGroupListView.setAdapter(null);
		mGroupListView.setAdapter(new GroupsListAdapter(getActivity(), groups));
	}

	AdapterView.OnItemClickListener groupItemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int pos,
				long id) {
			// The tag comes from bindView; a row without one is ignored.
			GroupItemTag tag = (GroupItemTag) view.getTag();
			if (tag == null)
				return;
			mContext.openScreen(ScreenManager.BUDDIES_GROUP_DETAIL_SCREEN,
					tag.groupId);
		}
	};

	/**
	 * Per-row data stored as the view tag so a click can find the group ID without going through
	 * the adapter.
	 */
	public class GroupItemTag {
		public int groupId;
		public String groupName;

		public GroupItemTag(int groupId, String groupName) {
			this.groupId = groupId;
			this.groupName = groupName;
		}
	}

	/**
	 *初始化数据到Adapter.
	 */
	private class GroupsListAdapter extends BaseAdapter {

		private Context mContext;

		private List<PeUIGroup> groupList;

		public GroupsListAdapter(Context mContext, List<PeUIGroup> groupList) {
			super();
			this.mContext = mContext;
			this.groupList = groupList;
		}

		public int getCount() {
			return groupList.size();
		}

		public Object getItem(int position) {
			return groupList.get(position);
		}

		/**
		 * Every row reports ID 0; clicks go by the tag instead.
		 */
		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = newView(parent);
			}
			bindView(convertView, position);
			return convertView;
		}

		private View newView(ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			return inflater
					.inflate(R.layout.groups_item_view, parent, false);
		}

		/**
		 * Rebinding replaces the tag too, so a recycled row carries its current group's ID.
		 */
		private void bindView(View view, int position) {

			TextView groupNmaeView = (TextView) view
					.findViewById(R.id.tv_group_name);
			String name = groupList.get(position).getDisplayName();
			int groupID = groupList.get(position).getGroupID();
			groupNmaeView.setText(name);
			groupNmaeView.setSelected(true);
			view.setTag(new GroupItemTag(groupID, name));
		}
	}

	public void onPresenceStateChanged(int state) {
		
	}

	public void onPresenceStatePaused(boolean paused) {
		
		// Pause changes are only logged here; onResume checks the pause state itself.
		AxUtils.axLog(4, 11,
				"PresenceGroupsActivity: onPresenceStatePaused: " + paused
						+ "\n");
	}

}
