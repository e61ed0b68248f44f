/*
 * Supplies rows for a list of reply-message strings, drawing the first entry as a caption row and
 * every later entry as a blue option row. Row views are inflated through the service from
 * RegisterService.getService() rather than a passed context, so that service must exist whenever
 * the list draws. A null list gives an adapter with no rows.
 */
package com.belneza.connect.ui.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belneza.connect.R;
import com.belneza.connect.RegisterService;

import java.util.ArrayList;

public class OverlayOptionsAdapter extends BaseAdapter {

    private ArrayList<String> mReplyMessageData;

    public OverlayOptionsAdapter(ArrayList<String> replyMessageData) {
        mReplyMessageData = replyMessageData;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so getView is never asked for a row.
        return (mReplyMessageData != null) ? mReplyMessageData.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return (mReplyMessageData != null) ? mReplyMessageData.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // All rows share id 0.
        return 0;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Recycled rows keep the styling of their previous position, so both branches below set
        // every attribute either one changes (text colour, text size, right caption visibility).
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) RegisterService.getService().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.reply_message_item, parent, false);
        }

        TextView upperTextView = (TextView) convertView.findViewById(R.id.reply_message_title);
        TextView rightTextView = (TextView) convertView.findViewById(R.id.reply_message_right_textview);
        // getItem is non-null here, since rows exist only when the list is non-null.
        upperTextView.setText(getItem(position).toString());

        // Position 0 becomes a black, small-text caption with a blue right-side caption shown;
        // every other row gets blue, normal-size text and the right caption is hidden.
        if (position == 0) {
            upperTextView.setTextColor(RegisterService.getService().getResources().getColor(R.color.black));
            upperTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, RegisterService.getService().getResources().getDimension(R.dimen.content_small_text_size));
            rightTextView.setText(R.string.cancel_in_caption);
            rightTextView.setTextColor(RegisterService.getService().getResources().getColor(R.color.blue));
            rightTextView.setVisibility(View.VISIBLE);
        } else {
            upperTextView.setTextColor(RegisterService.getService().getResources().getColor(R.color.blue));
            upperTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, RegisterService.getService().getResources().getDimension(R.dimen.content_text_size));
            rightTextView.setVisibility(View.GONE);
        }

        return convertView;
    }
}
