/*
 * A title label with a numeric badge, inflated from text_with_badge into this FrameLayout by each
 * constructor. updateTitle sets the title text and shows or hides the title. updateBadgeNumber
 * shows the count, capped at "99+", and hides the badge when there is nothing to count.
 */
package com.belneza.connect.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.belneza.connect.R;

public class TextWithBadge extends FrameLayout {
    private Context mContext;
    private TextView mTitleTextView;
    private TextView mBadgeNumberTextView;
    private View mBadgeLayout;

    public TextWithBadge(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        mContext = context;
        init();
    }

    public TextWithBadge(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        init();
    }

    public TextWithBadge(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
    }

    public TextWithBadge(Context context) {
        super(context);
        mContext = context;
        init();
    }

    private void init(){
        View rootLayout = LayoutInflater.from(mContext).inflate(R.layout.text_with_badge, this, true);
        mBadgeLayout = rootLayout.findViewById(R.id.badge_layout);
        mTitleTextView = (TextView)rootLayout.findViewById(R.id.title_textview);
        mBadgeNumberTextView = (TextView)rootLayout.findViewById(R.id.badge_number_textview);
    }

    public void updateTitle(String title, boolean hasBadge){
        mTitleTextView.setText(title);
        // The title follows hasBadge, and INVISIBLE keeps the title's space in the layout so
        // surrounding views do not shift.
        mTitleTextView.setVisibility(hasBadge? View.VISIBLE: View.INVISIBLE);
    }
    public void updateBadgeNumber(int number){
        String displayedNumber;
        // Counts above 99 show "99+", e.g. 150 gives "99+" and 7 gives "7"; zero or a negative
        // count still sets its text, but the badge is hidden below.
        if (number>99){
            displayedNumber = "99+";
        }else{
            displayedNumber = number + "";
        }
        mBadgeNumberTextView.setText(displayedNumber);
        // GONE removes the badge from layout entirely, unlike the INVISIBLE used for the title.
        mBadgeLayout.setVisibility(number>0? View.VISIBLE: View.GONE);
    }


}
