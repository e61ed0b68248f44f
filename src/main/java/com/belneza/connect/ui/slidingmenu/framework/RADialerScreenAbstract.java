package com.belneza.connect.ui.slidingmenu.framework;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.belneza.connect.R;
import com.belneza.connect.manager.ScreenManager;

/**
 * Base of every screen ScreenManager shows. The screen id and the "extend" flag travel in the
 * fragment arguments, so they are known as soon as newInstance returns.
 */
public abstract class RADialerScreenAbstract extends Fragment {

    /** Argument keys. An extend screen is dropped from the back history with the screen above it. */
    public static final String ARG_SCREEN_TYPE = "screen_type";
    public static final String ARG_EXTEND_SCREEN = "extend_screen";

    protected int mScreenType = ScreenManager.UNKNOWN_SCREEN;

    /** Lets a screen take the hardware back key before the activity does. */
    public interface ActivityKeyUpListener {
        boolean onBackKeyUp();
    }

    public void packInitParams(int screenType) {
        Bundle args = getArguments();
        if (args == null) {
            args = new Bundle();
            setArguments(args);
        }
        args.putInt(ARG_SCREEN_TYPE, screenType);
        mScreenType = screenType;
    }

    public void unpackInitParams() {
        if (getArguments() != null) {
            mScreenType = getArguments().getInt(ARG_SCREEN_TYPE, mScreenType);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        unpackInitParams();
    }

    public int getScreenType() {
        return mScreenType;
    }

    public boolean isExtendScreen() {
        return getArguments() != null && getArguments().getBoolean(ARG_EXTEND_SCREEN, false);
    }

    /**
     * Rows of the popup menus: a LinearLayout whose first child is the text, 48 dp high, white text.
     */
    public static class PopupMenuAdapter extends ArrayAdapter<String> {

        private int rowHeight;
        private int[] mImages;

        public PopupMenuAdapter(Context context, int resource, int textViewResourceId, String[] objects) {
            super(context, resource, textViewResourceId, objects);
            rowHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48,
                    context.getResources().getDisplayMetrics());
        }

        /** Icons shown left of the texts, index-aligned with them. */
        public void setImages(int[] images) {
            mImages = images;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            if (v == null) {
                v = LayoutInflater.from(getContext()).inflate(R.layout.popup_menu_item, null);
            }
            TextView itemTextView = (TextView) v.findViewById(R.id.textView);
            itemTextView.setHeight(rowHeight);
            itemTextView.setTextColor(Color.WHITE);
            itemTextView.setText(getItem(position));
            if (mImages != null && position < mImages.length) {
                itemTextView.setCompoundDrawablesWithIntrinsicBounds(mImages[position], 0, 0, 0);
            }
            return v;
        }
    }
}
