// Stand-in for the Vidyo renderer view (com.vidyo.LmiDeviceManager): a plain View that drives its
// Callback the way the GL renderer would: resize on size change, render on each draw, release when
// detached, touches as (pointer id, 0 down / 1 move / 2 up, x, y) and a tap as a click.
package com.vidyo.LmiDeviceManager;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

public class LmiDeviceManagerView extends View {
    public interface Callback {
        void LmiDeviceManagerViewRender();

        void LmiDeviceManagerViewResize(int width, int height);

        void LmiDeviceManagerViewRenderRelease();

        void LmiDeviceManagerViewTouchEvent(int id, int type, int x, int y);

        void LmiDeviceManagerViewOnCLick();
    }

    private final Callback mCallback;

    /**
     * overlay (the remote view passes true) only orders GL surfaces, so a plain view ignores it.
     */
    public LmiDeviceManagerView(Context context, Callback callback, boolean overlay) {
        super(context);
        mCallback = callback;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        mCallback.LmiDeviceManagerViewResize(w, h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        mCallback.LmiDeviceManagerViewRender();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mCallback.LmiDeviceManagerViewRenderRelease();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        int type = action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN ? 0
                : action == MotionEvent.ACTION_MOVE ? 1 : 2;
        int i = event.getActionIndex();
        mCallback.LmiDeviceManagerViewTouchEvent(event.getPointerId(i), type, (int) event.getX(i), (int) event.getY(i));
        if (action == MotionEvent.ACTION_UP) {
            mCallback.LmiDeviceManagerViewOnCLick();
        }
        return true;
    }
}
