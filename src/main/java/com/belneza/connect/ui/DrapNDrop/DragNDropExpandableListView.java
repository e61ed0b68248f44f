package com.belneza.connect.ui.DrapNDrop;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;

/**
 * An expandable list whose rows can be dragged to another place once enableDragMode is called
 * (from a long press): the pressed row is picked up, follows the finger within the top and bottom
 * limits, and is dropped on the row under the finger when it is lifted.
 */
public class DragNDropExpandableListView extends ExpandableListView {

    private DropListener mDropListener;
    private RemoveListener mRemoveListener;
    private DragListener mDragListener;

    private boolean mDragMode = false;
    private boolean mLimitSet = false;
    private int mLimitTop;
    private int mLimitBottom;
    private int mLastX;
    private int mLastY;
    private int mFromPosition = INVALID_POSITION;
    private View mDragView;

    public DragNDropExpandableListView(Context context) {
        super(context);
    }

    public DragNDropExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DragNDropExpandableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setDropListener(DropListener listener) {
        mDropListener = listener;
    }

    public void setRemoveListener(RemoveListener listener) {
        mRemoveListener = listener;
    }

    public void setDragListener(DragListener listener) {
        mDragListener = listener;
    }

    public boolean isLimitTopAndBottomSet() {
        return mLimitSet;
    }

    public void setLimitTopAndBottom(int top, int bottom) {
        mLimitTop = top;
        mLimitBottom = bottom;
        mLimitSet = true;
    }

    /** Picks up the row under the current touch; the drag ends when the finger is lifted. */
    public void enableDragMode() {
        mFromPosition = pointToPosition(mLastX, mLastY);
        if (mFromPosition == INVALID_POSITION) {
            return;
        }
        mDragMode = true;
        mDragView = getChildAt(mFromPosition - getFirstVisiblePosition());
        if (mDragListener != null && mDragView != null) {
            mDragListener.onStartDrag(mDragView);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        mLastX = (int) ev.getX();
        mLastY = (int) ev.getY();
        return mDragMode || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        mLastX = (int) ev.getX();
        mLastY = (int) ev.getY();
        if (!mDragMode) {
            return super.onTouchEvent(ev);
        }
        if (mLimitSet) {
            mLastY = Math.max(mLimitTop, Math.min(mLimitBottom, mLastY));
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_MOVE:
                if (mDragListener != null) {
                    mDragListener.onDrag(mLastX, mLastY, this);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mDragMode = false;
                int to = pointToPosition(mLastX, mLastY);
                if (mDragListener != null) {
                    mDragListener.onStopDrag(mDragView);
                }
                if (ev.getAction() == MotionEvent.ACTION_CANCEL) {
                    // A cancelled gesture leaves the rows where they were.
                } else if (to == INVALID_POSITION) {
                    if (mRemoveListener != null) {
                        mRemoveListener.onRemove(mFromPosition);
                    }
                } else if (mDropListener != null) {
                    mDropListener.onDrop(mFromPosition, to);
                }
                mDragView = null;
                break;
        }
        return true;
    }
}
