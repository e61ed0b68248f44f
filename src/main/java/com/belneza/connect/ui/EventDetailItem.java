/*
 * Shows one detail row: an icon, a label from a string resource, a value on the right and an
 * optional description underneath. setData fills all of them. Two labels add behaviour: the local
 * dial-in number turns blue and dials when tapped, and the participant code becomes selectable
 * text with no click handler.
 */
package com.belneza.connect.ui;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belneza.connect.R;
import com.belneza.connect.RADialerUIEngine;

public class EventDetailItem extends RelativeLayout {
    private Context mContext;
    private View mLeftImg;
    private TextView mLabelTextView;
    private TextView mRightTextView;
    private TextView mBelowTextView;

    public EventDetailItem(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        mContext = context;
        init();
    }

    public EventDetailItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        init();
    }

    public EventDetailItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
    }

    public EventDetailItem(Context context) {
        super(context);
        mContext = context;
        init();
    }

    private void init() {
        View view = LayoutInflater.from(mContext).inflate(R.layout.event_detail_item, this, true);
        mLeftImg = view.findViewById(R.id.left_img);
        mLabelTextView = view.findViewById(R.id.label_textview);
        mRightTextView = view.findViewById(R.id.right_textview);
        mBelowTextView = view.findViewById(R.id.below_textview);
    }

    public void setData(int drawableResId, int labelResId, final String rightText, String descriptionText) {
        mLeftImg.setBackgroundResource(drawableResId);
        
        mLabelTextView.setText(labelResId);
        mRightTextView.setText(rightText);

        // A null or empty description hides the line below, so no blank gap is left.
        mBelowTextView.setVisibility(TextUtils.isEmpty(descriptionText) ? GONE : VISIBLE);
        mBelowTextView.setText(descriptionText);

        // Only these two labels change colour, selection or the click listener. With any other
        // label, those settings stay as earlier calls left them.
        if (labelResId == R.string.local_dial_in){
            mRightTextView.setTextColor(Color.BLUE);
            mRightTextView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Dials the exact string shown on the right, which the final parameter
                    // captures.
                    RADialerUIEngine.getInstance().makeCall(rightText);
                }
            });
        } else if (labelResId == R.string.participant_code) {
            mRightTextView.setTextIsSelectable(true);
            mRightTextView.setOnClickListener(null);
        }
    }
}
