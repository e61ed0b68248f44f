package com.belneza.connect.ui;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belneza.connect.R;
import com.belneza.connect.search.service.TransferSearchManager.TransferEntry;

/**
 * One recent transfer target on the transfer screen: its name (the number when it has none) over
 * its number. The screen reads the entry back when the item is tapped.
 */
public class RecentTransferItem extends LinearLayout {

    private TextView mTitle;
    private TextView mContent;
    private TransferEntry mTransferEntry;

    public RecentTransferItem(Context context) {
        super(context);
        init();
    }

    public RecentTransferItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RecentTransferItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.recent_transfer_item, this, true);
        mTitle = (TextView) findViewById(R.id.recent_transfer_title);
        mContent = (TextView) findViewById(R.id.recent_transfer_content);
    }

    public void updateTransferItem(TransferEntry entry) {
        mTransferEntry = entry;
        resetState();
    }

    public TransferEntry getTransferEntry() {
        return mTransferEntry;
    }

    /** Clears a pressed or selected look and shows the entry's texts again. */
    public void resetState() {
        setPressed(false);
        setSelected(false);
        if (mTransferEntry != null) {
            String name = mTransferEntry.getTransferName();
            mTitle.setText(TextUtils.isEmpty(name) ? mTransferEntry.getTransferNumber() : name);
            mContent.setText(mTransferEntry.getTransferNumber());
        }
    }
}
