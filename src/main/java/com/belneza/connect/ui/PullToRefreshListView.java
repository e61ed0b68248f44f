/*
 * Adds an inflated header as the list's first header view and drives it with four states: tap,
 * pull, release and refreshing. onTouchEvent picks pull or release from how far the finger has
 * travelled and pads the header by that distance. On lift it either starts a refresh or falls back
 * to tap; a click on the header also starts one. setState is the one place that updates the label,
 * arrow, spinner and padding, and the owner must call onRefreshComplete to leave the refreshing
 * state. Every touch event is still passed on to ListView, so normal scrolling keeps working.
 */
package com.belneza.connect.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belneza.connect.R;

/**
 * A list whose first row (position 0) is a refresh header: pulling the list down from its top far
 * enough and letting go, or tapping the header, asks the listener to refresh. The header shows
 * "refreshing" until onRefreshComplete.
 */
public class PullToRefreshListView extends ListView {

    public interface OnRefreshListener {
        void onRefresh();
    }

    /**
     * The state values double as indexes into LABELS, so the order of the constants and the order
     * of the array must match.
     */
    private static final int STATE_TAP = 0;
    private static final int STATE_PULL = 1;
    private static final int STATE_RELEASE = 2;
    private static final int STATE_REFRESHING = 3;
    private static final int[] LABELS = {R.string.pull_to_refresh_tap_label, R.string.pull_to_refresh_pull_label,
            R.string.pull_to_refresh_release_label, R.string.pull_to_refresh_refreshing_label};

    private OnRefreshListener mOnRefreshListener;
    private View mHeader;
    private TextView mHeaderText;
    private ImageView mHeaderImage;
    private ProgressBar mHeaderProgress;
    private int mState;
    /** Y where a touch started while the list was at its top, or -1. */
    private float mDownY = -1;
    private int mReleaseDistance;

    public PullToRefreshListView(Context context) {
        super(context);
        init();
    }

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PullToRefreshListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // 60 dp in pixels. Because the pull is halved, the finger must travel more than 120 dp to
        // reach release.
        mReleaseDistance = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60,
                getResources().getDisplayMetrics());
        mHeader = LayoutInflater.from(getContext()).inflate(R.layout.pull_to_refresh_header, this, false);
        mHeaderText = (TextView) mHeader.findViewById(R.id.pull_to_refresh_text);
        mHeaderImage = (ImageView) mHeader.findViewById(R.id.pull_to_refresh_image);
        mHeaderProgress = (ProgressBar) mHeader.findViewById(R.id.pull_to_refresh_progress);
        mHeader.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click while refreshing is ignored, so onRefresh is not called twice for one
                // refresh.
                if (mState != STATE_REFRESHING) {
                    startRefresh();
                }
            }
        });
        addHeaderView(mHeader);
        setState(STATE_TAP);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        mOnRefreshListener = listener;
    }

    public void onRefreshComplete() {
        setState(STATE_TAP);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A pull counts only if the touch began with the first row, the header, in view;
                // -1 turns off move handling for this gesture.
                mDownY = getFirstVisiblePosition() == 0 ? event.getY() : -1;
                break;
            case MotionEvent.ACTION_MOVE:
                if (mDownY >= 0 && mState != STATE_REFRESHING) {
                    // The distance is halved to damp the pull. At density 3.0, 60 dp is 180 px: a
                    // 300 px drag gives 150 (pull), and a 400 px drag gives 200 (release).
                    int pulled = (int) (event.getY() - mDownY) / 2;
                    // Moving above the starting point leaves the state and padding as they were.
                    if (pulled > 0) {
                        // Moving back to the threshold or under it, while still below the start
                        // point, turns release back into pull.
                        setState(pulled > mReleaseDistance ? STATE_RELEASE : STATE_PULL);
                        mHeader.setPadding(0, pulled, 0, 0);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A cancel is handled like a lift: release still starts a refresh, and pull snaps
                // back to tap through setState, which also clears the padding.
                if (mState == STATE_RELEASE) {
                    startRefresh();
                } else if (mState == STATE_PULL) {
                    setState(STATE_TAP);
                }
                mDownY = -1;
                break;
        }
        return super.onTouchEvent(event);
    }

    private void startRefresh() {
        setState(STATE_REFRESHING);
        if (mOnRefreshListener != null) {
            mOnRefreshListener.onRefresh();
        }
    }

    private void setState(int state) {
        mState = state;
        mHeaderText.setText(LABELS[state]);
        mHeaderProgress.setVisibility(state == STATE_REFRESHING ? VISIBLE : GONE);
        mHeaderImage.setVisibility(state == STATE_REFRESHING ? GONE : VISIBLE);
        mHeaderImage.setRotation(state == STATE_RELEASE ? 180 : 0);
        // Pull and release keep the padding that onTouchEvent set; only tap and refreshing
        // collapse the header.
        if (state == STATE_TAP || state == STATE_REFRESHING) {
            mHeader.setPadding(0, 0, 0, 0);
        }
    }
}
