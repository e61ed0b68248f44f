/*
 * A ListView that paints a caller-chosen header view on top of its rows, shifted down by a
 * caller-set offset, for pinned section headers. Callers set the header and offset.
 * ensurePinnedHeaderLayout then measures the header using the width mode cached by the last
 * onMeasure.
 */
package com.belneza.connect.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

public class PinnedHeaderCustomListView extends ListView {

	private View mCurrentHeader;

	private int mWidthMode;
	private int mHeightMode;

	/**
	 * Vertical shift in pixels; a negative value pushes the header partly above the top edge.
	 */
	private float mHeaderOffset;

	private boolean mShouldPin = true;

	public PinnedHeaderCustomListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public PinnedHeaderCustomListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PinnedHeaderCustomListView(Context context) {
		super(context);
	}

	/**
	 * Does nothing unless the header has requested layout. The width is the list's measured width.
	 * The height is the layout params height, exactly, when that is positive, otherwise the
	 * header's natural height. Call this after the list has been measured.
	 */
	public void ensurePinnedHeaderLayout(View header) {
		if (header.isLayoutRequested()) {
			int widthSpec = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), mWidthMode);
			int heightSpec;
			ViewGroup.LayoutParams layoutParams = header.getLayoutParams();
			if (layoutParams != null && layoutParams.height > 0) {
				heightSpec = MeasureSpec.makeMeasureSpec(layoutParams.height, MeasureSpec.EXACTLY);
			} else {
				heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
			}
			header.measure(widthSpec, heightSpec);
			header.layout(0, 0, header.getMeasuredWidth(), header.getMeasuredHeight());
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Drawing after the rows puts the header on top; save and restoreToCount keep the
		// translation from affecting later drawing.
		super.dispatchDraw(canvas);

		if (getAdapter() == null) {
			return;
		}

		// Draw optionalHeader on top of the list.
		if (mShouldPin && mCurrentHeader != null) {
			int saveCount = canvas.save();
			canvas.translate(0, mHeaderOffset);
			mCurrentHeader.draw(canvas);
			canvas.restoreToCount(saveCount);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// Cache the measure specs so we know how to measure the pinned header
		mWidthMode = MeasureSpec.getMode(widthMeasureSpec);
		mHeightMode = MeasureSpec.getMode(heightMeasureSpec);
	}

	public View getCurrentHeader() {
		return mCurrentHeader;
	}

	public void setCurrentHeader(View mCurrentHeader) {
		this.mCurrentHeader = mCurrentHeader;
	}

	public float getHeaderOffset() {
		return mHeaderOffset;
	}

	public void setHeaderOffset(float mHeaderOffset) {
		this.mHeaderOffset = mHeaderOffset;
	}

	public boolean getShouldPin() {
		return mShouldPin;
	}

	public void setShouldPin(boolean mShouldPin) {
		this.mShouldPin = mShouldPin;
	}
}
