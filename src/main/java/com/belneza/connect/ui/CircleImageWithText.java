/*
 * Builds a circular avatar from a layout with a background circle, a bordered photo circle and a
 * title text that shows initials derived from a name. Every constructor runs init, which inflates
 * the layout into this frame and styles the photo. setName turns a full name into up to two
 * uppercase initials and posts the text change to the UI thread through the RADialer instance. The
 * last name is cached in mLongName so a repeated name is skipped.
 */
package com.belneza.connect.ui;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.belneza.connect.R;
import com.belneza.connect.RADialer;

/**
 * Custom view with image (CircleImageView) and text
 */
public class CircleImageWithText extends FrameLayout {
    private CircleImageView mPhoto;
    private FontTextView mTitleTextView;
    /**
     * Last name passed to setName; it starts empty so the first non-empty name is always
     * processed.
     */
    private String mLongName = "";
    private Context mContext;

    public CircleImageWithText(@NonNull Context context) {
        super(context);
        this.mContext = context;
        init();
    }

    public CircleImageWithText(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
        init();
    }

    public CircleImageWithText(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.mContext = context;
        init();
    }

    public CircleImageWithText(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.mContext = context;
        init();
    }

    public CircleImageView getCircleImageView() {
        return mPhoto;
    }

    public FontTextView getTitleTextView() {
        return mTitleTextView;
    }

    private void init() {
        LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaching to this frame makes the inflated views children of this view.
        View rootView = layoutInflater.inflate(R.layout.circle_image_with_text, this, true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        int borderWidth = getResources().getDimensionPixelSize(R.dimen.avatar_border_width);

        CircleImageView circleImageView = rootView.findViewById(R.id.background_photo);
        // The background circle is filled with the default avatar color under the photo.
        circleImageView.setImageResource(R.color.avatar_default_bg);

        mPhoto = rootView.findViewById(R.id.circle_photo);
        mTitleTextView = rootView.findViewById(R.id.photo_title);

        // Gives the photo view a reference back to this container.
        mPhoto.setCircleImageWithText(this);

        mPhoto.setBorderWidth(borderWidth);
        mPhoto.setBorderColor(ContextCompat.getColor(mContext, R.color.avatar_stroke_color));
    }

    public void reloadName() {
        // Passes the stored name back through setName, whose rules decide whether the title
        // changes; an empty stored name clears it.
        setName(mLongName);
    }

    public void setTextSizeByPhotoSize(boolean isBigPhoto) {
        mTitleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, isBigPhoto ?
                getResources().getDimension(R.dimen.text_size_for_photo_big) : getResources().getDimension(R.dimen.text_size_for_photo_small));
    }

    public void hideTitle() {
        // Clears the text directly without touching mLongName, so a later setName with the same
        // name returns early and the title stays empty.
        mTitleTextView.setText("");
    }

    public void setName(String name) {
        //check if name has changed
        String shortName;
        boolean isNameChanged = false;
        // Empty or null names clear the title and skip the initials step; only the empty name is
        // stored.
        if (TextUtils.isEmpty(name)) {
            //no name available, show empty string
            isNameChanged = true;

            RADialer.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mTitleTextView.setText("");
                }
            });
        } else if (name.equals(mLongName)) {
            return;
        } else if (name.equals(getResources().getString(R.string.unknown))) {
            RADialer.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mTitleTextView.setText("#");
                }
            });
            // The "unknown" string shows "#" and is stored as mLongName before returning.
            mLongName = name;
            return;
        }

        if (!isNameChanged) {
            //name available, create initials
            name = name.trim();
            // Splits on runs of whitespace and takes the first letters of the first and last
            // words: 'Mary Ann Lee' gives 'ML', and a single word gives one letter.
            String[] sabc = name.split("\\s+");
            int n = sabc.length;
            shortName = "";

            //get first letter of first name
            if (n > 0 && sabc[0].length() > 0) {
                shortName += sabc[0].charAt(0);
            }

            //get first letter of last name
            if (n > 1 && sabc[n - 1].length() > 0) {
                shortName += sabc[n - 1].charAt(0);
            }

            // remove punctuation from the initials
            shortName = shortName.replaceAll("[-+.*^:,()'\"%#!&$/]","");

            // If the initials were only punctuation, as for a single word that begins with an
            // apostrophe, removing it leaves nothing, so # is shown instead.
            if (TextUtils.isEmpty(shortName )) {
                shortName = "#";
            }

            // need this final/temp element due to the anonymous class below
            final String finalShortName = shortName;

            // Posting through runOnUiThread lets setName be called from any thread; the initials
            // are upper-cased when the text is set.
            RADialer.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mTitleTextView.setText(finalShortName.toUpperCase());
                }
            });
        }

        // The trimmed name is stored, so the next equality check compares the incoming name
        // against the trimmed form.
        mLongName = name;
    }

    public void setImageUrl(String url) {
        mPhoto.setImageUrl(url);
    }
}
