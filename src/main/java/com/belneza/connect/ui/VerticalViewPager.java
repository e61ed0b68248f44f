package com.belneza.connect.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager that pages vertically: touch coordinates are swapped between axes and each page is
 * moved from a horizontal offset to a vertical one.
 */
public class VerticalViewPager extends ViewPager {

    public VerticalViewPager(Context context) {
        super(context);
        init();
    }

    public VerticalViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // Passing true asks ViewPager to draw the pages in reverse order.
        setPageTransformer(true, new VerticalPageTransformer());
        // Disable the overscroll drawing
        setOverScrollMode(OVER_SCROLL_NEVER);
    }

    private class VerticalPageTransformer implements ViewPager.PageTransformer {

        @Override
        public void transformPage(View view, float position) {

            if (position < -1) { // [-Infinity,-1)
                // This page is way off-screen to the left.
                view.setAlpha(0);

            } else if (position <= 1) { // [-1,1]
                view.setAlpha(1);

                // Counteract the default slide transition
                view.setTranslationX(view.getWidth() * -position);

                //set Y position to swipe in from top
                float yPosition = position * view.getHeight();
                view.setTranslationY(yPosition);

            } else { // (1,+Infinity]
                // This page is way off-screen to the right.
                view.setAlpha(0);
            }
        }
    }

    /**
     * Swaps the X and Y coordinates of your touch event.
     */
    private MotionEvent swapXY(MotionEvent ev) {
        float width = getWidth();
        float height = getHeight();

        // Maps scaled across axes. On a 400x800 view, a touch at (100, 400) becomes (200, 200).
        float newX = ev.getY() / height * width;
        float newY = ev.getX() / width * height;

        ev.setLocation(newX, newY);

        return ev;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // swapXY changes ev in place. Applying it twice gives back the exact original point, which
        // the second call below relies on before child views see the event.
        boolean intercept = super.onInterceptTouchEvent(swapXY(ev));
        // return touch coordinates to original reference frame for any child views
        swapXY(ev);
        return intercept;

    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The event is not swapped back here.
        return super.onTouchEvent(swapXY(ev));
    }
}
