package com.belneza.connect.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.belneza.connect.jni.ax.AxLog;

import java.util.ArrayList;
import java.util.List;

/**
 * HelpOverlayView provides an overlay mechanism to help walk new users through the application.
 * Provide a list of knockouts (cutouts) with {@link #addKnockout(android.view.View, String, float, float)}.
 * A descriptive text instruction can be provided for each knockout.  The HelpOverlayView will show/hide itself
 * when {@link #show(android.app.Activity)} and {@link #hide()} are called respectively.
 *
 */
public class HelpOverlayView extends View {

    /**
     * Opaque colour shared by the knockout borders, arrows and instruction text.
     */
    private static final int COLOR_OVERLAY_CONTENT = 0xFF00ACE5;

    /**
     * Rects are in window coordinates from getLocationInWindow; onDraw shifts them by the
     * overlay's own window location.
     */
    private List<Knockout> knockouts = new ArrayList<>();
    private Paint knockoutBorderPaint;
    private Paint arrowPaint;
    private TextPaint textPaint;
    private DisplayMetrics displayMetrics;
    private ImageView sampleDataImage;
    private boolean clickThroughInsideKnockoutsAllowed = false;

    public HelpOverlayView(Context context) {
        super(context);
    }

    public HelpOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HelpOverlayView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public boolean isClickThroughInsideKnockoutsAllowed() {
        return clickThroughInsideKnockoutsAllowed;
    }

    public void setClickThroughInsideKnockoutsAllowed(boolean clickThroughInsideKnockoutsAllowed) {
        this.clickThroughInsideKnockoutsAllowed = clickThroughInsideKnockoutsAllowed;
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Unless a knockout permits click-through, every touch is consumed, so nothing beneath the
        // overlay receives it.
        if (super.onTouchEvent(event)) {
            return true;
        }
        if (clickThroughInsideKnockoutsAllowed) {
            int[] overlayLocation = new int[2];
            getLocationInWindow(overlayLocation);
            float windowX = event.getX() + overlayLocation[0];
            float windowY = event.getY() + overlayLocation[1];
            for (Knockout knockout : knockouts) {
                // Returning false inside a knockout lets the touch reach the views underneath; the
                // test uses window coordinates, matching the knockout rects.
                if (knockout.getRect().contains(windowX, windowY)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Adds the overlay to the decor view so it covers the whole window. A view that already has a
     * parent cannot be added again, so call hide() before showing a second time.
     */
    public void show(Activity activity) {
        ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
        decorView.addView(this);
    }

    public void hide() {
        // Has no effect when the overlay is not attached.
        ViewGroup parent = (ViewGroup) getParent();
        if (parent != null) {
            parent.removeView(this);
        }
    }

    /**
     * Get the knockouts used in the overlay.
     * @return List of knockouts.
     */
    public List<Knockout> getKnockouts() {
        // Returns the live list, so changes show on the next draw. It is null after the view is
        // detached.
        return knockouts;
    }

    /**
     * Set the knockouts used in the overlay.
     */
    public void setKnockouts(List<Knockout> knockouts) {
        // The list must not be null, because onDraw iterates it on every draw.
        this.knockouts = knockouts;
    }

    /**
     * Add a rectangular cutout or 'knockout' to the overlay.
     * @param view The view to be held in focus.
     * @return The {@link Knockout} object.
     */
    public Knockout addKnockout(View view) {
        // Only this overload rejects views that are not VISIBLE. The other overloads rely on the
        // zero-size check in getKnockoutRect. All of them return null on rejection.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }

        RectF boundingBox = getKnockoutRect(view);

        if (boundingBox == null) {
            return null;
        }

        Knockout knockout = new Knockout(boundingBox);
        knockouts.add(knockout);
        return knockout;
    }

    /**
     * Add a rectangular cutout or 'knockout' to the overlay.
     *
     * @param view The view to be held in focus.
     * @param text Instructional text to be associated with the given view.
     * @param arrowLength Length of the arrow in dp.
     * @return The {@link Knockout} object.
     */
    public Knockout addKnockout(View view, String text, float arrowLength) {
        RectF boundingBox = getKnockoutRect(view);

        if (boundingBox == null) {
            return null;
        }

        // The cast selects the Integer overload, passing a null max text width. layoutText treats
        // that as unbounded width.
        Knockout k = new Knockout(boundingBox, text, (Integer) null, arrowLength);
        knockouts.add(k);
        return k;
    }

    /**
     * Add a rectangular cutout or 'knockout' to the overlay.
     * @param view The view to be held in focus.
     * @param text Instructional text to be associated with the given view.
     * @param arrowLength Length of the arrow in dp.
     * @param arrowDirection Angle, in radians, that the arrow will point at. 0 is to the right, PI/2 is up, etc.
     * @return The {@link Knockout} object.
     */
    public Knockout addKnockout(View view, String text, float arrowLength, float arrowDirection) {
        RectF boundingBox = getKnockoutRect(view);

        if (boundingBox == null) {
            return null;
        }

        Knockout k = new Knockout(boundingBox, text, (Integer) null, arrowLength, arrowDirection);
        knockouts.add(k);
        return k;
    }

    /**
     * Needs a laid-out view: before measurement the width and height are 0 and null is returned.
     * For example, a 50x40 view at (100,200) gives (95,195,155,245) after padding, before
     * clamping.
     */
    public static RectF getKnockoutRect(View view) {
        int[] viewLocation = new int[2];
        view.getLocationInWindow(viewLocation);
        int viewHeight = view.getHeight();
        int viewWidth = view.getWidth();

        if (viewHeight <= 0 || viewWidth <= 0) {
            AxLog.w("HelpOverlayView.addKnockout(): View has zero height and/or width. Returning null. height=%d width=%d\n",
                    viewHeight, viewWidth);
            return null;
        }

        Rect windowVisibleRect = new Rect();
        view.getWindowVisibleDisplayFrame(windowVisibleRect);

        // Only views entirely outside the visible frame are rejected. Partly visible ones are kept
        // and clamped below.
        if (!windowVisibleRect.intersects(viewLocation[0], viewLocation[1],
                viewLocation[0] + viewWidth, viewLocation[1] + viewHeight)) {
            AxLog.w("HelpOverlayView.addKnockout(): View is entirely outside the screen. Returning null. x=%d y=%d width=%d height=%d\n",
                    viewLocation[0], viewLocation[1], viewWidth, viewHeight);
            return null;
        }

        RectF boundingBox = new RectF(viewLocation[0], viewLocation[1],
                viewLocation[0] + viewWidth, viewLocation[1] + viewHeight);
        boundingBox.left -= 5;
        boundingBox.right += 5;
        boundingBox.top -= 5;
        boundingBox.bottom += 5;

        // Keeps the 5px padding inside the visible frame. For example, a view at x=0 would get
        // left -5, raised to the frame's left edge.
        if (boundingBox.left < windowVisibleRect.left) {
            boundingBox.left = windowVisibleRect.left;
        }
        if (boundingBox.right > windowVisibleRect.right) {
            boundingBox.right = windowVisibleRect.right;
        }
        if (boundingBox.top < windowVisibleRect.top) {
            boundingBox.top = windowVisibleRect.top;
        }
        if (boundingBox.bottom > windowVisibleRect.bottom) {
            boundingBox.bottom = windowVisibleRect.bottom;
        }

        return boundingBox;
    }

    private static StaticLayout layoutText(TextPaint paint, String text, Integer maxWidth) {
        // With no positive max width, lines wrap only at explicit line breaks.
        return new StaticLayout(text, paint, maxWidth != null && maxWidth > 0 ? maxWidth : Integer.MAX_VALUE,
                Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
    }

    /**
     * The layout's own width is the wrap width, which may be Integer.MAX_VALUE, so the widest
     * actual line is measured instead.
     */
    private static float getMaxLineWidth(StaticLayout layout) {
        int lines = layout.getLineCount();
        float width = 0;
        for (int i = 0; i < lines; ++i) {
            if (layout.getLineWidth(i) > width) {
                width = layout.getLineWidth(i);
            }
        }
        return width;
    }

    /**
     * Set a sample data image to cutout of the overlay, leaving it as-is.
     *
     * @param image ImageView to leave unmodified.
     */
    public void setSampleDataImage(ImageView image) {
        sampleDataImage = image;
    }

    /**
     * Paints are created lazily and recreated after onDetachedFromWindow clears them. The knockout
     * list is not recreated here.
     */
    private void init() {
        if (knockoutBorderPaint == null) {
            knockoutBorderPaint = new Paint();
            knockoutBorderPaint.setColor(COLOR_OVERLAY_CONTENT);
            knockoutBorderPaint.setStyle(Paint.Style.STROKE);
            knockoutBorderPaint.setStrokeWidth(3);
            knockoutBorderPaint.setAntiAlias(true);
        }

        if (arrowPaint == null) {
            arrowPaint = new Paint();
            arrowPaint.setColor(COLOR_OVERLAY_CONTENT);
            arrowPaint.setStyle(Paint.Style.STROKE);
            arrowPaint.setStrokeWidth(2);
            arrowPaint.setStrokeCap(Paint.Cap.ROUND);
            arrowPaint.setAntiAlias(true);
        }

        if (textPaint == null) {
            textPaint = new TextPaint();
            textPaint.setColor(COLOR_OVERLAY_CONTENT);
            displayMetrics = new DisplayMetrics();
            WindowManager windowManager = (WindowManager) (getContext().getSystemService(Context.WINDOW_SERVICE));
            windowManager.getDefaultDisplay().getMetrics(displayMetrics);

            float TEXT_SIZE_SP = 20;
            // Converts 20sp to pixels. With scaledDensity 2.0 this gives 40px.
            float textSizePt = TEXT_SIZE_SP * displayMetrics.scaledDensity;
            textPaint.setTextSize(textSizePt);
            textPaint.setTextAlign(Paint.Align.LEFT);
        }
    }

    @Override
    public void scrollTo(int x, int y) {
        super.scrollTo(x, y);
    }

    @Override
    protected void onDetachedFromWindow() {
        // To reuse the view after removal, call setKnockouts with a new list, because the list is
        // nulled below.
        super.onDetachedFromWindow();

        // release memory
        knockouts = null;
        knockoutBorderPaint = null;
        arrowPaint = null;
        textPaint = null;
        sampleDataImage = null;
        displayMetrics = null;
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        init();

        int[] overlayLocation = new int[2];
        getLocationInWindow(overlayLocation);

        RectF sampleDataRect = null;
        if (sampleDataImage != null) {
            int[] parentView = {0, 0};
            getLocationOnScreen(parentView);
            int[] childView = {0, 0};
            sampleDataImage.getLocationOnScreen(childView);
            // Screen positions are subtracted to give the sample image's rect in overlay-local
            // coordinates.
            int relativeLeft = childView[0] - parentView[0];
            int relativeTop = childView[1] - parentView[1];
            sampleDataRect = new RectF(relativeLeft, relativeTop,
                    relativeLeft + sampleDataImage.getWidth(), relativeTop + sampleDataImage.getHeight());
            sampleDataImage.setDrawingCacheEnabled(false);
        }

        // The DIFFERENCE clips below are undone by restore(). Each border is drawn before its own
        // hole is clipped, so its own clip does not remove it.
        canvas.save();

        for (Knockout knockout : knockouts) {
            // Convert from absolute coordinates to coordinates relative to this HelpOverlayView.
            RectF knockoutRect = new RectF(knockout.getRect());
            knockoutRect.offset(-overlayLocation[0], -overlayLocation[1]);

            // Draw a box around the knockout.
            canvas.drawRoundRect(knockoutRect, 10, 10, knockoutBorderPaint);

            // Cut out a hole in the section to highlight the knockout.
            canvas.clipRect(knockoutRect, Region.Op.DIFFERENCE);
        }

        // The sample image is left undimmed and gets no border.
        if (sampleDataRect != null) {
            canvas.clipRect(sampleDataRect, Region.Op.DIFFERENCE);
        }

        // Once the holes are punched through, fill in the rest of the screen with a semi-transparent black.
        canvas.drawColor(0x88000000);

        // Restore the canvas to the way it was when we got it.
        canvas.restore();

        // A second pass after restore(), so the text and arrows are not clipped by the holes.
        for (Knockout knockout : knockouts) {

            if (TextUtils.isEmpty(knockout.getText())) {
                continue;
            }
            StaticLayout layout = layoutText(textPaint, knockout.getText(), knockout.getMaxTextWidth());
            RectF textBox = new RectF(0, 0,
                    getMaxLineWidth(layout),
                    layout.getHeight());

            RectF blockNavRect = new RectF(knockout.getRect());
            blockNavRect.offset(-overlayLocation[0], -overlayLocation[1]);

            // Center the text box over the knockout.
            textBox.offsetTo(blockNavRect.left, blockNavRect.top);
            textBox.offset((blockNavRect.width() - textBox.width()) / 2,
                    (blockNavRect.height() - textBox.height()) / 2);

            // Move it to the knockout's edge in the arrow direction.
            double arrowDirection = knockout.getArrowDirection();
            // Moves the text centre from the knockout centre to the knockout edge along the arrow
            // direction.
            float[] offsets = getOffsetsToBoxBoundary(blockNavRect, arrowDirection);
            textBox.offset(offsets[0], offsets[1]);

            // The arrow starts here and runs along the arrow direction.
            float originX = textBox.centerX();
            float originY = textBox.centerY();
            // arrowLength is in dp. The y term is negated because screen y grows downward while
            // the direction follows math angles. For example, 40dp at density 2 and direction PI/2
            // gives an end point 80px straight up.
            float finalX = originX + knockout.getArrowLength() * displayMetrics.density * (float) Math.cos(arrowDirection);
            float finalY = originY + -knockout.getArrowLength() * displayMetrics.density * (float) Math.sin(arrowDirection);

            // Move the text box to the end of the arrow.
            textBox.offset(finalX - originX, finalY - originY);

            // Push the text box out so its edge sits at the end of the arrow.
            offsets = getOffsetsToBoxBoundary(textBox, arrowDirection);
            textBox.offset(offsets[0], offsets[1]);

            // Draw the text.
            canvas.save();

            if (textPaint.getTextAlign() == Paint.Align.CENTER) {
                canvas.translate(textBox.centerX(), textBox.top);
            } else if (textPaint.getTextAlign() == Paint.Align.LEFT) {
                float deltaX = (layout.getLineCount() == 1) ? 0 : (textBox.width() / 4);
                canvas.translate(textBox.left + deltaX, textBox.top);
            } else {
                float deltaX = (layout.getLineCount() == 1) ? 0 : (textBox.width() / 4);
                canvas.translate(textBox.right - deltaX, textBox.top);
            }

            layout.draw(canvas);
            canvas.restore();

            // Draw the arrow.
            canvas.drawLine(originX, originY, finalX, finalY, arrowPaint);

            // The arrowhead apex sits at the origin on the knockout edge. Its two sides run 15dp
            // out at ±30° toward the text, so the arrow points at the knockout.
            final float arrowHeadLength = 15 * displayMetrics.density;
            float headX1 = arrowHeadLength * (float) Math.cos(arrowDirection + (float) Math.PI / 6);
            float headY1 = -arrowHeadLength * (float) Math.sin(arrowDirection + (float) Math.PI / 6);
            float headX2 = arrowHeadLength * (float) Math.cos(arrowDirection - (float) Math.PI / 6);
            float headY2 = -arrowHeadLength * (float) Math.sin(arrowDirection - (float) Math.PI / 6);
            Path arrowHead = new Path();
            arrowHead.moveTo(0, 0);
            arrowHead.lineTo(headX1, headY1);
            arrowHead.lineTo(headX2, headY2);
            arrowHead.close();
            arrowHead.offset(originX, originY);

            // arrowPaint is shared, so it is switched back to STROKE for the next knockout's line.
            arrowPaint.setStyle(Paint.Style.FILL);
            canvas.drawPath(arrowHead, arrowPaint);
            arrowPaint.setStyle(Paint.Style.STROKE);
        }
    }

    /**
     * Returns the (dx, dy) from the box centre to where a ray at the given direction leaves the
     * box. The direction is in radians, with 0 east and PI/2 up, so up is negative dy. For
     * example, a 100x50 box gives (50, 0) at direction 0, (0, -25) at PI/2, and (25, -25) at PI/4.
     */
    public static float[] getOffsetsToBoxBoundary(RectF box, double direction) {
        float dx = 0, dy = 0;
        // Computed before normalising; tan has period PI, so the result is the same.
        float tanDir = (float) Math.tan(direction);
        // This is the angle from the centre to the top-right corner, atan(0.5) ≈ 0.464 for a
        // 100x50 box. A zero width gives atan(Infinity) = PI/2.
        double minTanDir = Math.atan(box.height() / box.width());

        // Normalises into [0, 2PI] so the sector tests below work. For example, -PI/2 becomes
        // 3PI/2, which falls in the south sector.
        while (direction < 0) {
            direction += 2 * Math.PI;
        }
        while (direction > 2 * Math.PI) {
            direction -= 2 * Math.PI;
        }

        if (direction >= minTanDir && direction <= (Math.PI - minTanDir)) { // North
            dx += box.height() / 2 / tanDir;
            dy -= box.height() / 2;
        } else if (direction - Math.PI >= minTanDir && direction <= (2 * Math.PI - minTanDir)) { // South
            dx -= box.height() / 2 / tanDir;
            dy += box.height() / 2;
        } else if (direction <= minTanDir || direction >= (2 * Math.PI - minTanDir)) { // East
            dx += box.width() / 2;
            dy -= box.width() / 2 * tanDir;
        } else if (direction >= (Math.PI - minTanDir) && direction <= (Math.PI + minTanDir)) { // West
            dx -= box.width() / 2;
            dy += box.width() / 2 * tanDir;
        }

        return new float[]{dx, dy};
    }

}
