package com.belneza.connect.ui.DrapNDrop;

import android.view.View;
import android.widget.ListView;

/** Told when a row is picked up, moved and put down in a DragNDropExpandableListView. */
public interface DragListener {
    void onStartDrag(View itemView);

    void onDrag(int x, int y, ListView listView);

    void onStopDrag(View itemView);
}
