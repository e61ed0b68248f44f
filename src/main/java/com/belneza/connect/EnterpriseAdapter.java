/*
 * Feeds enterprise search results into a list view, drawing each entry with the
 * new_buddy_item_view row layout. updateData swaps in a new list and triggers a redraw. getView
 * then reads rows from that list by position and recycles row views through a holder stored as the
 * view's tag.
 */
package com.belneza.connect;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belneza.connect.jni.transmgr.DirectoryUserEntry;
import com.belneza.connect.search.EnterpriseIMAddressEntry;
import com.belneza.connect.search.EnterpriseNumberEntry;
import com.belneza.connect.search.SearchEntry;

import java.util.ArrayList;

public class EnterpriseAdapter extends BaseAdapter {
	/**
	 * Caches the row's subviews so recycled rows skip findViewById.
	 */
	private class ChildViewHolder {
		public View separateView;
		public TextView displayNameView;
		public TextView statusView;
	}

	private Context mContext;
	private ArrayList<SearchEntry> mDataList;

	public EnterpriseAdapter(Context context) {
		mDataList = new ArrayList<SearchEntry>();
		mContext = context;
	}

	/**
	 * Keeps the given list itself, not a copy, so later changes to it show on the next redraw.
	 */
	public void updateData(ArrayList<SearchEntry> list) {
		mDataList = list;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mDataList.size();
	}

	@Override
	public SearchEntry getItem(int position) {
		return mDataList.get(position);
	}

	/**
	 * Every row reports id 0.
	 */
	@Override
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * Only newly inflated views get a new holder; recycled views bring theirs in the tag.
	 */
	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ChildViewHolder holder = new ChildViewHolder();
		View contentView = view;
		if (view == null) {
			contentView = LayoutInflater.from(mContext).inflate(
					R.layout.new_buddy_item_view, parent, false);

			holder.displayNameView = (TextView) contentView
					.findViewById(R.id.buddy_name);
			holder.statusView = (TextView) contentView
					.findViewById(R.id.buddy_status);
			holder.displayNameView.setSelected(true);
			holder.separateView = contentView.findViewById(R.id.separate_view);
			contentView.setTag(holder);
		} else {
			holder = (ChildViewHolder) contentView.getTag();
		}

		// Hides the separator on the last row only; with 3 entries, positions 0 and 1 show it and
		// position 2 does not.
		holder.separateView.setVisibility(position < mDataList.size() - 1 ? View.VISIBLE
				: View.GONE);

		SearchEntry entry = mDataList.get(position);
		// Number entries show the number and label under the name, and IM entries show the
		// address. Directory users show only the full name, with the status line hidden.
		if (entry instanceof EnterpriseNumberEntry) {
			EnterpriseNumberEntry enterpriseEntry = (EnterpriseNumberEntry) entry;
			holder.displayNameView.setText(enterpriseEntry.name);
			holder.statusView.setText(enterpriseEntry.number + " "
					+ enterpriseEntry.label);
			holder.statusView.setVisibility(View.VISIBLE);
		} else if (entry instanceof EnterpriseIMAddressEntry) {
			EnterpriseIMAddressEntry enterpriseEntry = (EnterpriseIMAddressEntry) entry;
			holder.displayNameView.setText(enterpriseEntry.name);
			holder.statusView.setText(enterpriseEntry.imAddress);
			holder.statusView.setVisibility(View.VISIBLE);
		} else if (entry instanceof DirectoryUserEntry) {
			DirectoryUserEntry directoryEntry = (DirectoryUserEntry) entry;
			holder.displayNameView.setText(directoryEntry.getFullName());
			holder.statusView.setVisibility(View.GONE);
		}
		return contentView;
	}
}
