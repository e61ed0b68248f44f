package com.belneza.connect;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

/**
 * A list whose adapter can describe a section header pinned at its top (ContactAdapter).
 */
public class PinnedHeaderListView extends ListView {

    /** What a pinned-header adapter answers: the header's state at a position, and its look. */
    public interface PinnedHeaderAdapter {
        int getPinnedHeaderState(int position);

        void configurePinnedHeader(View header, int position, int alpha);
    }

    public PinnedHeaderListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
