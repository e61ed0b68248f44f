/*
 * Draws its image clipped to the largest circle that fits the view, with an optional ring in the
 * border paint drawn on top. It can also fetch the image from a URL: setImageUrl downloads and
 * decodes on a new thread, then posts the bitmap to the main looper. There only the most recent
 * request is applied, and the linked initials view, if any, is told to hide its title.
 */
package com.belneza.connect.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

/**
 * An image shown in a circle with an optional ring around it (avatars, badges, the middle of the
 * bottom bar).
 */
public class CircleImageView extends ImageView {

    private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mClipPath = new Path();
    private int mBorderWidth = 0;
    private CircleImageWithText mCircleImageWithText;
    /**
     * Number of the latest setImageUrl call; a download is shown only if its number still matches
     * when its bitmap reaches the main thread.
     */
    private int mImageRequest = 0;

    public CircleImageView(Context context) {
        super(context);
        init();
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CircleImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // A stroke style makes the paint draw a ring rather than a filled disc, and center crop
        // fills the whole circle with the image.
        mBorderPaint.setStyle(Paint.Style.STROKE);
        setScaleType(ScaleType.CENTER_CROP);
    }

    public void setBorderColor(int color) {
        mBorderPaint.setColor(color);
        invalidate();
    }

    public void setBorderWidth(int width) {
        mBorderWidth = width;
        mBorderPaint.setStrokeWidth(width);
        invalidate();
    }

    /** The view showing the initials under this photo; they are cleared once a photo loads. */
    public void setCircleImageWithText(CircleImageWithText circleImageWithText) {
        mCircleImageWithText = circleImageWithText;
    }

    /** Loads the picture in the background and shows it when it arrives. */
    public void setImageUrl(final String url) {
        final Handler handler = new Handler(Looper.getMainLooper());
        // If setImageUrl is called again before this download finishes, the counter moves on and
        // this result is dropped at the check below, so a slow earlier picture cannot replace a
        // later one.
        final int request = ++mImageRequest;
        new Thread(new Runnable() {
            public void run() {
                try (InputStream in = new URL(url).openStream()) {
                    final Bitmap bitmap = BitmapFactory.decodeStream(in);
                    // A stream that cannot be decoded gives null and nothing is posted, so the
                    // current image stays.
                    if (bitmap != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                if (request != mImageRequest) {
                                    return;
                                }
                                setImageBitmap(bitmap);
                                if (mCircleImageWithText != null) {
                                    mCircleImageWithText.hideTitle();
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    // keeps what is shown
                }
            }
        }).start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // The circle uses the smaller half-dimension: a 100 by 80 view gives centre (50, 40) and
        // radius 40.
        float radius = Math.min(cx, cy);
        mClipPath.reset();
        mClipPath.addCircle(cx, cy, radius, Path.Direction.CW);
        canvas.save();
        canvas.clipPath(mClipPath);
        super.onDraw(canvas);
        canvas.restore();
        if (mBorderWidth > 0) {
            // The stroke is centred on its circle, so drawing at radius minus half the width keeps
            // it inside the view: with radius 40 and width 4 the ring is drawn at 38 and covers 36
            // to 40.
            canvas.drawCircle(cx, cy, radius - mBorderWidth / 2f, mBorderPaint);
        }
    }
}
