/*
 * Builds the Wi-Fi preferred-networks dialog: a checkbox list of saved connection configurations
 * plus an "any network" radio option that disables the list. createDialog uses one
 * PreferredNetworksDialog both as the button listener and as the owner of the adapter. Building
 * the adapter loads the configurations from the communication manager and checks those whose ids
 * are currently saved. Checkbox changes flow from each row into the adapter's own array and,
 * through MultiChoiceClickListener, into checkedItems. On Save the checked rows are mapped back to
 * configuration ids and saved, or null is saved when "any" is chosen; either button then dismisses
 * the dialog.
 */
package com.belneza.connect.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.belneza.connect.R;
import com.belneza.connect.RegisterService;
import com.belneza.connect.jni.commmgr.ConnectionConfiguration;

import java.util.ArrayList;

public class PreferredNetworksDialog implements DialogInterface.OnClickListener
{
	private Activity mContext;
	/**
	 * Configurations loaded by getNetworksListNames; their indexes line up with items and
	 * checkedItems, and Save maps checked rows back through them.
	 */
	private ArrayList<ConnectionConfiguration> data = null;
	private boolean[] checkedItems = null;
	CharSequence[] items = null;
	private int dialogId;
	/**
	 * Mirrors the "any network" radio; while true the list is disabled and Save stores null
	 * instead of ids.
	 */
	private boolean mAnyIsChecked = false;
	
    /**
     * Copies a row's checked state into the dialog's checkedItems; the adapter keeps its own
     * cloned array, and this listener keeps the two in step.
     */
    class MultiChoiceClickListener implements DialogInterface.OnMultiChoiceClickListener
    {
        private PreferredNetworksDialog mDialog;
        
        MultiChoiceClickListener(final PreferredNetworksDialog dialog)
        {
            mDialog = dialog;
        }
        
        @Override
        public void onClick(final DialogInterface dialog, final int which, final boolean isChecked)
        {
            mDialog.getCheckedItems()[which] = isChecked;
        }
    }
	
	PreferredNetworksDialog(final Activity context, final int dialogId)
	{
		mContext = context;
		this.dialogId = dialogId;
	}

	/**
	 * Order matters here. The AlertDialog is created before the adapter so rows can pass mDialog
	 * to the listener, and the adapter exists before setAnyIsChecked, which calls
	 * notifyDataSetInvalidated on it.
	 */
	public static AlertDialog createDialog(final Activity context, final int dialogId)
	{
	    final PreferredNetworksDialog alert = new PreferredNetworksDialog(context, dialogId);
		
		final AlertDialog.Builder builder = new AlertDialog.Builder(context);
		
		builder.setTitle(context.getResources().getString(R.string.settings_wifi_title));
		
		builder.setPositiveButton(R.string.save, alert);
        builder.setNegativeButton(R.string.close, alert);

        alert.mDialog = builder.create();
		
        final LinearLayout linear = (LinearLayout) View.inflate(context, R.layout.preferred_network, null);
        final ListView listView = (ListView) linear.findViewById(R.id.preferred_network_list_view);
        listView.setAdapter(alert.getAdapter());
        
        final RadioButton any = (RadioButton)linear.findViewById(R.id.any_network_option);
        final RadioButton preferred = (RadioButton)linear.findViewById(R.id.preferred_network_option);
        
        // Registered before setChecked, so setting the initial state also passes through this
        // listener when it changes the radio.
        any.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked)
            {
                alert.setAnyIsChecked(isChecked);
                listView.setEnabled(!isChecked);
            }
        });
        
        final boolean anyIsChecked = RegisterService.getService().getComManager().isAnyPreferredNetwork();
        any.setChecked(anyIsChecked);
        // The preferred radio is optional in the layout; it is checked only when "any" is off.
        if(preferred != null && !anyIsChecked)
            preferred.setChecked(true);
        
        // Applied directly as well, because setChecked(false) on an unchecked radio fires no
        // change.
        alert.setAnyIsChecked(anyIsChecked);
        listView.setEnabled(!anyIsChecked);
        
        alert.mDialog.setView(linear);
        return alert.mDialog;
	}

	/**
	 * -1 and -2 are DialogInterface.BUTTON_POSITIVE and BUTTON_NEGATIVE, the Save and Close
	 * buttons; only Save writes settings.
	 */
	@Override
	public void onClick(final DialogInterface dialog, final int which)
	{
		switch (which)
		{
			case -1 :
			    {
			        // All networks selected
			        if(mAnyIsChecked)
			        {
			            RegisterService.getService().getComManager().saveConnectionConfigurationIds(null);
			        } else // Selected from list 
			        {
                        // Counts the checked rows; with three rows and one checked, size ends at
                        // 1. When none are checked an empty id list is saved, which differs from
                        // the null saved for "any".
                        int size = getCheckedItems().length;
                        for (int i = 0; i < getCheckedItems().length; i++) {
                            if (!getCheckedItems()[i]) {
                                --size;
                            }
                        }
                        final ArrayList<Integer> ids = new ArrayList<Integer>();
                        if (size > 0) {
                            // Each checked row is matched against data to find its configuration,
                            // and the UID of the first match is collected.
                            for (int i = 0; i < getCheckedItems().length; i++) {
                                if (getCheckedItems()[i]) {
                                    for (int j = 0; j < data.size(); j++) {
                                        final ConnectionConfiguration cc = data.get(j);
                                        if (items[i] == cc.GetSSID()) {
                                            ids.add(cc.GetUID());
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                        RegisterService.getService().getComManager().saveConnectionConfigurationIds(ids);
			        }
			    }
				break;
			case -2 :
				break;
			default :
				break;
		}
		
		// Every button dismisses the dialog and removes the managed dialog, so the next showDialog
		// builds it again from the current saved settings.
		dialog.dismiss();
		mContext.removeDialog(dialogId);
	}

	/**
	 * Loads the configurations and saved ids from the communication manager and fills items and
	 * checkedItems in parallel; a row is checked when its UID is among the saved ids. Each call
	 * replaces data, items and checkedItems.
	 */
	public CharSequence[] getNetworksListNames()
	{
		data = RegisterService.getService().getComManager().getConnectionConfigurations();

		final ArrayList<Integer> list = RegisterService.getService().getComManager().getConnectionConfigurationIds();

		items = new CharSequence[data.size()];
		checkedItems = new boolean[data.size()];

		for (int i = 0; i < data.size(); i++)
		{
			final ConnectionConfiguration cc = data.get(i);
			items[i] = cc.GetSSID();
			checkedItems[i] = false;

			for (final int configId : list)
			{
				if (cc.GetUID() == configId)
				{
					checkedItems[i] = true;
				}
			}
		}

		return items;
	}

	public boolean[] getCheckedItems()
	{
		return checkedItems;
	}

	public MultiChoiceClickListener getListener()
	{
		return new MultiChoiceClickListener(this);
	}
	
	private MultiChoiseListAdapter mAdapter = null;
	/**
	 * Built once, lazily. The arguments run left to right, so getNetworksListNames fills
	 * checkedItems before getCheckedItems reads it.
	 */
	public MultiChoiseListAdapter getAdapter()
	{
	    if(mAdapter == null)
	    {
    	    mAdapter = new MultiChoiseListAdapter(mContext,
                                                getNetworksListNames(),
                                                getCheckedItems(),
                                                getListener()
    	                                          );
	    }
        return mAdapter;
	}
	
	/**
	 * Holds clones of the names and checked states, so row changes update its own copy and reach
	 * the dialog only through mListener.
	 */
	public class MultiChoiseListAdapter extends BaseAdapter
	{
	    CharSequence[]      mItems;
	    boolean[]           mCheckedItems;
	    Context             mContext;
	    DialogInterface.OnMultiChoiceClickListener     mListener;
	    
	    public MultiChoiseListAdapter(final Context context,
	                                  final CharSequence[]  items,
	                                  final boolean[]       checkedItems,
	                                  final DialogInterface.OnMultiChoiceClickListener  listener)
	    {
	        mContext = context;
	        mItems  = items.clone();
	        mCheckedItems = checkedItems.clone();
	        mListener = listener;
	    }
	    
        @Override
        public int getCount()
        {
            return mItems.length;
        }

        @Override
        public Object getItem(int position)
        {
            if(position < 0 && position >= mItems.length)
                return null;
            
            return mItems[position];
        }

        @Override
        public long getItemId(int position)
        {
            return 0;
        }
        
        public boolean isItemChecked(int position)
        {
            if(position < 0 && position >= mItems.length)
                return false;
            
            return mCheckedItems[position];
        }

        /**
         * Inflates a fresh row on each call, ignoring convertView. The position is kept as the
         * checkbox tag for the listener. setChecked runs before the listener is attached, so
         * restoring the state fires nothing. Rows are disabled while "any" is chosen.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            final LayoutInflater inflater = ( LayoutInflater )mContext.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
            final View rowView = inflater.inflate(R.layout.preferred_network_list_item_view, parent, false);
            
            final TextView networkName = (TextView) rowView.findViewById(R.id.network_name);
            final CheckBox check = (CheckBox) rowView.findViewById(R.id.network_check);
            
            if(networkName != null)
            {
                networkName.setText(mItems[position]);
            }  
            
            if(check != null)
            {
                check.setTag(position);
                check.setChecked(mCheckedItems[position]);
                check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                    {
                        mCheckedItems[(Integer)buttonView.getTag()] = isChecked;
                        mListener.onClick(mDialog, (Integer)buttonView.getTag(), isChecked);
                    }
                });
                
                check.setEnabled(!mAnyIsChecked);
            }
            
            rowView.setEnabled(!mAnyIsChecked);
            
            return rowView;
        }
	}

    /**
     * Invalidating the adapter redraws every row with the new enabled state, so the adapter must
     * already exist.
     */
    public void setAnyIsChecked(boolean anyIsChecked)
    {
        this.mAnyIsChecked = anyIsChecked;
        mAdapter.notifyDataSetInvalidated();
    }

    public boolean getAnyIsChecked()
    {
        return mAnyIsChecked;
    }

    /**
     * Set by createDialog and passed to the row listener as its DialogInterface argument.
     */
    public AlertDialog           mDialog = null;
}
