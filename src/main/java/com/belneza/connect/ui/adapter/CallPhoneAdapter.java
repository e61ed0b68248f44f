/*
 * Feeds a list view one row per phone number, each row showing the number and the label at the
 * same index of a parallel list. The row count and the items come only from the number list.
 */
package com.belneza.connect.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belneza.connect.R;

import java.util.ArrayList;

public class CallPhoneAdapter extends BaseAdapter {

    ArrayList<String> phoneNumbers;
    ArrayList<String> phoneLabels;
    private LayoutInflater mInflater;

    public CallPhoneAdapter(Context context, ArrayList<String> phoneNumbers, ArrayList<String> phoneLabels) {
        mInflater = LayoutInflater.from(context);
        this.phoneNumbers = phoneNumbers;
        this.phoneLabels = phoneLabels;
    }

    @Override
    public int getCount() {
        // phoneLabels must hold at least this many entries, because getView reads it at every
        // position below this count.
        return phoneNumbers.size();
    }

    @Override
    public Object getItem(int position) {
        return phoneNumbers.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A fresh row is inflated on every call; convertView is never reused.
        View vi = mInflater.inflate(R.layout.contact_phone_chooser, null);
        TextView tv = (TextView) vi.findViewById(R.id.phone_number_chooser);
        tv.setText(phoneNumbers.get(position));
        TextView typeTv = (TextView) vi.findViewById(R.id.phone_number_label);
        typeTv.setText(phoneLabels.get(position));
        return vi;
    }
}
