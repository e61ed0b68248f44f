/*
 * Lists pending presence acknowledgements from the presence UI engine and lets the user answer
 * them one at a time or all at once. onCreate registers the activity as an engine observer and
 * loads the list, and onDestroy unregisters it. Tapping a row stores its position and rebuilds the
 * confirmation dialog. The dialog's two buttons call acceptBuddyAdd with -1 or 2, and the two
 * options menu items call acceptBuddyAddAll with the same two values. A change report of type 1
 * refetches the list on the UI thread, and a pause report closes the screen.
 */
package com.belneza.connect;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belneza.connect.dialog.DialogManager;
import com.belneza.connect.jni.ax.AxLog;
import com.belneza.connect.jni.peEngine.PeApiAckData;

import java.util.concurrent.CopyOnWriteArrayList;

public class PresenceNotificationsActivity extends RADListActivity implements PresenceUIEngine.PeUIEngineListener  {

	private static final int MENU_ITEM_ACKNOWLEDGE_ALL = 0;
	private static final int MENU_ITEM_ACKNOWLEDGE_AND_ADD_ALL = 1;
	
	private final int DIALOG_CONFIRM_ACTION = 1;
	
	private PresenceUIEngine uiEngine;
	private CopyOnWriteArrayList<PeApiAckData> peApiAckDataList;
	/**
	 * Position of the tapped row, or -1 when none is pending. onListItemClick sets it and either
	 * dialog button resets it to -1.
	 */
	int penotification_list_item_clicked = -1;
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle icicle) {
        
    	CrashHandler.Install();
    	
        super.onCreate(icicle);
        
        setContentView(R.layout.penotification_list);
        
        // uiEngine must be set here, because onResume, onPrepareOptionsMenu and the dialog
        // callbacks all use it without a null check.
        uiEngine = RegisterService.getService().getUIEngine().getPeUIEngine();
        uiEngine.addUIEngineObserver(this);
        
        // This also sets peApiAckDataList for the first time, and onPrepareOptionsMenu and the
        // adapter read that field.
        refreshPeApiAckDataListView();
        
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        
        // Each time the screen comes to the front, the engine is asked to cancel its
        // acknowledgement notification.
        uiEngine.cancelAcknowledgesNotification();
    }
    
    @Override
    protected void onDestroy(){
    	super.onDestroy();
    	
    	// Unregistering here stops engine callbacks from reaching an activity that has been
    	// destroyed.
    	uiEngine.removeUIEngineObserver(this);
    }
    
    private void refreshPeApiAckDataListView(){
    	
    	// The field is replaced with whatever list the engine returns now. The new adapter reads
    	// this field, not its constructor arguments.
    	peApiAckDataList = uiEngine.getAcknowledges();
    	setListAdapter(new PeNotificationViewAdapter(this, peApiAckDataList));
    	
    }

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		penotification_list_item_clicked = position;
		// Removing the cached dialog first makes showDialog call onCreateDialog again, so the
		// message and the captured entry match the row just tapped. Otherwise Android would reuse
		// the first dialog it built.
		removeDialog(DIALOG_CONFIRM_ACTION);
		showDialog(DIALOG_CONFIRM_ACTION);
	}
	
	
	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		// With no pending position, the dialog is still built and uses this empty object for its
		// message. selectedAckData is then null, so neither button calls the engine.
		PeApiAckData peApiAckData = new PeApiAckData();
		Dialog alertDialog = null;
		
		if(penotification_list_item_clicked != -1)
			peApiAckData = peApiAckDataList.get(penotification_list_item_clicked);
		// Held as a final local so the button listeners keep the entry chosen when the dialog was
		// built, even after the field is reset.
		final PeApiAckData selectedAckData = penotification_list_item_clicked != -1 ? peApiAckData : null;
		
		switch (id) {
			case DIALOG_CONFIRM_ACTION:
				alertDialog = new AlertDialog.Builder(
						PresenceNotificationsActivity.this)
						.setTitle(R.string.penotification_label)
						.setIcon(R.drawable.alert_dialog_icon)
						.setMessage(
								peApiAckData.getDisplayName() + " " + getString(R.string.penotification_add_to))
						.setPositiveButton(R.string.alert_dialog_penotification_acknowledge, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
																
								if (selectedAckData != null)
									uiEngine.acceptBuddyAdd(selectedAckData, -1);
								penotification_list_item_clicked = -1;
							}
						})
						
						.setNegativeButton(R.string.alert_dialog_penotification_add, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								if (selectedAckData != null)
									uiEngine.acceptBuddyAdd(selectedAckData, 2);
								penotification_list_item_clicked = -1;
							}
						}).create();
						
				DialogManager.getInstance().addDialog(alertDialog);
				return alertDialog;
		}
		return null;
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, MENU_ITEM_ACKNOWLEDGE_ALL, 0, R.string.penotification_acknowledge_all_menu)
                .setIcon(android.R.drawable.ic_menu_add);
        menu.add(0, MENU_ITEM_ACKNOWLEDGE_AND_ADD_ALL, 1, R.string.penotification_acknowledge_and_add_all_menu)
                .setIcon(android.R.drawable.ic_menu_add);
        return true;
    }
	
	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Both menu items are enabled only while at least one acknowledgement is listed; an empty
        // list disables them.
        boolean enabled = peApiAckDataList.size() > 0;
        menu.findItem(MENU_ITEM_ACKNOWLEDGE_ALL).setEnabled(enabled);

        menu.findItem(MENU_ITEM_ACKNOWLEDGE_AND_ADD_ALL).setEnabled(enabled);
        
        return super.onPrepareOptionsMenu(menu);
    }
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
		case MENU_ITEM_ACKNOWLEDGE_ALL:
			uiEngine.acceptBuddyAddAll(-1);
            return true;
        case MENU_ITEM_ACKNOWLEDGE_AND_ADD_ALL:
        	uiEngine.acceptBuddyAddAll(2);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

	/**
	 * Supplies rows from the activity's peApiAckDataList field. The constructor stores neither
	 * argument, so getCount and getView follow whichever list the last refresh assigned.
	 */
	public class PeNotificationViewAdapter extends BaseAdapter {
		public PeNotificationViewAdapter(
				Context context,
				CopyOnWriteArrayList<PeApiAckData> peApiAckDataList) {
		}

		@Override
		public int getCount() {
			return peApiAckDataList.size();
		}

		@Override
		public Object getItem(int position) {

			// A position outside the list returns null instead of throwing.
			if (position >= 0 && position < peApiAckDataList.size())
				return peApiAckDataList.get(position);
			else
				return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			TextView tv;
			// A recycled row keeps its TextView in the view tag, so findViewById runs only when a
			// row is first inflated.
			if (v == null) {
				LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = li.inflate(R.layout.penotification_list_item, parent, false);
				tv = (TextView) v.findViewById(R.id.tv_notification);
				v.setTag(tv);
			} else {
				tv = (TextView) v.getTag();
			}

			PeApiAckData peApiAckData = peApiAckDataList.get(position);

			tv.setText(peApiAckData.getDisplayName());

			return v;
		}

	}

	@Override
	public void onPeDataChangedListener(int type, Object data) {
		switch (type) {
		// Only type 1 triggers a refresh; every other type is ignored.
		case 1:
			// Engine events arrive on the engine's thread; the list is rebuilt on the UI thread.
			runOnUiThread(new Runnable() {
				public void run() {
					refreshPeApiAckDataListView();
				}
			});
			break;
		default:
			break;
		}
	}

	@Override
	public void onPresenceStateChanged(int paused) {
		
	}

	@Override
	public void onPresenceStatePaused(boolean paused) {
		AxLog.i(11,
				"PresenceNotificationsActivity.onPresenceStatePaused(): pause=%s\n",
				new Object[]{paused ? "true" : "false"});

		// The screen closes when presence pauses; a resume leaves it open.
		if (paused)
			finish();
		
	}
}
