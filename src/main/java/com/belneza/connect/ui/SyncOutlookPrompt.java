/*
 * Shows a prompt with "not now" and "sync" areas and forwards each tap to the matching
 * EventOutlookDataManager event. Every constructor runs init, which inflates the layout into this
 * view and registers the view as the click listener for both areas.
 */
package com.belneza.connect.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.belneza.connect.R;
import com.belneza.connect.RADialer;
import com.belneza.connect.manager.EventOutlookDataManager;

public class SyncOutlookPrompt extends RelativeLayout implements View.OnClickListener{
    Context mContext;
    LinearLayout mNotNowLayout;
    LinearLayout mSyncLayout;

    public SyncOutlookPrompt(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        mContext = context;
        init();
    }

    public SyncOutlookPrompt(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        init();
    }

    public SyncOutlookPrompt(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
    }

    public SyncOutlookPrompt(Context context) {
        super(context);
        mContext = context;
        init();
    }

    /**
     * Needs the sync_outlook_prompt layout to contain both ids; a missing one leaves a null field
     * and setOnClickListener would then throw.
     */
    private void init(){
        View rootView = LayoutInflater.from(mContext).inflate(R.layout.sync_outlook_prompt, this, true);
        mNotNowLayout = (LinearLayout)rootView.findViewById(R.id.not_now_layout);
        mSyncLayout = (LinearLayout)rootView.findViewById(R.id.sync_layout);

        mNotNowLayout.setOnClickListener(this);
        mSyncLayout.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Views with any other id are ignored. The manager is fetched with the RADialer activity
        // as its context, not with mContext.
        if (v.getId()==R.id.not_now_layout){
            EventOutlookDataManager.getInstance(RADialer.getInstance()).onEventUserChooseNotNow();
        }else if (v.getId()==R.id.sync_layout){
            EventOutlookDataManager.getInstance(RADialer.getInstance()).onEventUserChooseSync();
        }
    }
}
