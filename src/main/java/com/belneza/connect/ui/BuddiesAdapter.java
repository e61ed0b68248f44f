/*
 * A list adapter that shows buddies from one of two sources, a list of PeUIBuddy or a list of
 * PeApiBuddy, and the static factory methods choose which one. Each row shows the buddy's trimmed
 * display name, or the URI when the name is blank. Selections are kept as a set of buddy URIs, not
 * positions, so a buddy stays checked when rows move after changeBuddyList.
 * getAdapterWithPeApiBuddyList can carry the selection set over from an earlier adapter. Check
 * marks are only drawn, and selection methods only work, in PeApiBuddy mode.
 */
package com.belneza.connect.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.belneza.connect.R;
import com.belneza.connect.jni.peEngine.PeApiBuddy;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class BuddiesAdapter extends BaseAdapter
{
    Context context;
    /**
     * When this list is non-null, it takes precedence over peApiBuddiesList in getCount, getItem
     * and getView.
     */
    List<PeUIBuddy> uiPeBuddiesList;
    List<PeApiBuddy> peApiBuddiesList = null;
    /**
     * URIs of checked buddies. Because the set is keyed by URI, adding the same buddy twice has no
     * effect.
     */
    HashSet<String> mSelectedUris;

    /**
     * Private, so instances come only from the static factories, which also choose the data
     * source.
     */
    private BuddiesAdapter(Context context)
    {
        super();
        this.context = context;
        this.mSelectedUris = new HashSet<String>();
    }

    public static BuddiesAdapter getAdapterWithUIPeBuddiesList(Context context, List<PeUIBuddy> uiPeBuddiesList)
    {
        BuddiesAdapter buddiesAdapter = new BuddiesAdapter(context);
        buddiesAdapter.setUIPeBuddiesList(uiPeBuddiesList);
        return buddiesAdapter;
    }

    private void setUIPeBuddiesList(List<PeUIBuddy> uiPeBuddiesList)
    {
        this.uiPeBuddiesList = uiPeBuddiesList;
        this.peApiBuddiesList = null;
    }

    public static BuddiesAdapter getAdapterWithPeApiBuddyList(Context context, List<PeApiBuddy> peApiBuddiesList, BuddiesAdapter prevAdapter)
    {
        BuddiesAdapter buddiesAdapter = new BuddiesAdapter(context);
        buddiesAdapter.setPeApiBuddiesList(peApiBuddiesList);
        if( prevAdapter != null )
        {
            // setSelections stores the earlier adapter's set object itself, so both adapters share
            // one set and see each other's later changes.
            buddiesAdapter.setSelections(prevAdapter.getSelections());
        }
        return buddiesAdapter;
    }


    private void setPeApiBuddiesList(List<PeApiBuddy> peApiBuddiesList)
    {
        this.uiPeBuddiesList = null;
        this.peApiBuddiesList = peApiBuddiesList;
    }

    /**
     * Same effect as setPeApiBuddiesList, but public. notifyDataSetChanged is not called, so the
     * caller must trigger the redraw.
     */
    public void Init(List<PeApiBuddy> peApiBuddiesList)
    {
        this.uiPeBuddiesList = null;
        this.peApiBuddiesList = peApiBuddiesList;
    }

    @Override
    public long getItemId(int position)
    {
        return 0;
    }

    public class NewBuddyListItem
    {
        public CheckedTextView cbChooseUIPeBuddy;
        public TextView tvDisplayName;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        NewBuddyListItem buddyListItem = null;
        // View-holder pattern: the holder is stored as the row's tag, so recycled rows skip the
        // findViewById lookups.
        if(convertView == null)
        {
            LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = mInflater.inflate(R.layout.new_buddies_list_item, null);
            buddyListItem = new NewBuddyListItem();
            buddyListItem.cbChooseUIPeBuddy = (CheckedTextView)convertView.findViewById(R.id.cb_choose_buddy);
            buddyListItem.tvDisplayName = (TextView) convertView.findViewById(R.id.tv_display_name_buddy);
            convertView.setTag(buddyListItem);
        }
        else
        {
            buddyListItem = (NewBuddyListItem)convertView.getTag();
        }

        if(uiPeBuddiesList != null)
        {
            PeUIBuddy uiPeBuddy = uiPeBuddiesList.get(position);
            // A whitespace-only name trims to empty, so for example "  " makes the row show the
            // URI instead.
            String displayName = uiPeBuddy.getDisplayName().trim();
            if(!TextUtils.isEmpty(displayName))
                buddyListItem.tvDisplayName.setText(displayName);
            else
                buddyListItem.tvDisplayName.setText(uiPeBuddy.getUri());
        }
        else
        {
            PeApiBuddy peApiBuddy = peApiBuddiesList.get(position);
            String displayName = peApiBuddy.getDisplayName().trim();
            if(!TextUtils.isEmpty(displayName))
                buddyListItem.tvDisplayName.setText(displayName);
            else
                buddyListItem.tvDisplayName.setText(peApiBuddy.getUri());
            // Only PeApiBuddy rows take their check mark from the URI set.
            buddyListItem.cbChooseUIPeBuddy.setChecked(isItemSelected(position));
        }

        return convertView;
    }

    @Override
    public int getCount()
    {
        // The PeUIBuddy list wins when it is set, and with both lists null the adapter shows zero
        // rows.
        if(uiPeBuddiesList == null)
        {
            if(peApiBuddiesList == null)
                return 0;
            return peApiBuddiesList.size();
        }
        return uiPeBuddiesList.size();
    }

    @Override
    public Object getItem(int position)
    {
        if(uiPeBuddiesList == null)
        {
            // A missing list or an out-of-range position returns null instead of throwing.
            if(peApiBuddiesList == null || position < 0 || position >= peApiBuddiesList.size())
                return null;
            return peApiBuddiesList.get(position);
        }
        else
        {
            if(position < 0 || position >= uiPeBuddiesList.size())
                return null;
            return uiPeBuddiesList.get(position);
        }
    }

    public HashSet<String> getSelections() {
        return mSelectedUris;
    }

    public void setSelections(HashSet<String> selections) {
        mSelectedUris = selections;
    }

    /**
     * The position must be valid in the PeApiBuddy list. The buddy's URI is added or removed, so
     * the choice survives reordering.
     */
    public void setItemSelected( Integer position, boolean isSelected )
    {
        PeApiBuddy buddy = (PeApiBuddy)getItem(position);
        if( isSelected )
            mSelectedUris.add(buddy.getUri());
        else
            mSelectedUris.remove(buddy.getUri());
    }

    public boolean isItemSelected(Integer position)
    {
        PeApiBuddy buddy = (PeApiBuddy)getItem(position);
        return mSelectedUris.contains(buddy.getUri());
    }

    /**
     * A null list is replaced with an empty one. The selection set is kept, so buddies still
     * present in the new list stay checked when the rows redraw.
     */
    public void changeBuddyList(List<PeApiBuddy> newList)
    {
        if(newList == null)
            newList = new ArrayList<PeApiBuddy>();
        this.peApiBuddiesList = newList;
        notifyDataSetChanged();
    }

}
