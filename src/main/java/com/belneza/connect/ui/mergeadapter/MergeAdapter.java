/*
 * Shows several list adapters and single fixed views as one continuous list. pieceAt maps a list
 * position to a piece and a position inside it, and every per-position method goes through it. Two
 * parallel lists hold the pieces and their active flags. Changes reported by any piece are relayed
 * to this adapter's observers, and adding or toggling a piece also notifies them.
 */
package com.belneza.connect.ui.mergeadapter;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * One list built from pieces in the order they were added: adapters, and single views (one row
 * each, not clickable). An inactive piece keeps its place but shows no rows.
 */
public class MergeAdapter extends BaseAdapter {

    /**
     * Index-aligned with mActive: addAdapter appends to both, and nothing removes from either.
     */
    private final List<ListAdapter> mPieces = new ArrayList<ListAdapter>();
    private final List<Boolean> mActive = new ArrayList<Boolean>();

    /**
     * Registered on every added piece, so a change or invalidation inside any piece reaches the
     * list using this adapter.
     */
    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            notifyDataSetInvalidated();
        }
    };

    public void addAdapter(ListAdapter adapter) {
        mPieces.add(adapter);
        mActive.add(true);
        adapter.registerDataSetObserver(mObserver);
        notifyDataSetChanged();
    }

    public void addView(View view) {
        addAdapter(new SingleViewAdapter(view));
    }

    public void setActive(ListAdapter adapter, boolean active) {
        // indexOf matches by equals and takes the first match, so an adapter added twice is
        // toggled only at its first place; an unknown adapter is ignored without a notification.
        int index = mPieces.indexOf(adapter);
        if (index >= 0) {
            mActive.set(index, active);
            notifyDataSetChanged();
        }
    }

    /** The piece holding a list position; the position inside that piece is left in offset[0]. */
    private ListAdapter pieceAt(int position, int[] offset) {
        // Subtracts each active piece's count in turn: with counts 3 (active), 2 (inactive) and 4
        // (active), position 5 passes the first (leaving 2), skips the second and lands at offset
        // 2 of the third; position 7 or more gives null.
        for (int i = 0; i < mPieces.size(); i++) {
            if (!mActive.get(i)) {
                continue;
            }
            int count = mPieces.get(i).getCount();
            if (position < count) {
                offset[0] = position;
                return mPieces.get(i);
            }
            position -= count;
        }
        return null;
    }

    @Override
    public int getCount() {
        int count = 0;
        for (int i = 0; i < mPieces.size(); i++) {
            if (mActive.get(i)) {
                count += mPieces.get(i).getCount();
            }
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        int[] offset = new int[1];
        ListAdapter piece = pieceAt(position, offset);
        return piece == null ? null : piece.getItem(offset[0]);
    }

    @Override
    public long getItemId(int position) {
        int[] offset = new int[1];
        ListAdapter piece = pieceAt(position, offset);
        return piece == null ? -1 : piece.getItemId(offset[0]);
    }

    /** Each piece gets its own range of view types, so rows are only recycled within a piece. */
    @Override
    public int getViewTypeCount() {
        int count = 0;
        // Inactive pieces count too, so a piece's type range stays fixed when pieces are toggled;
        // ListView needs at least one view type, hence the minimum of 1.
        for (ListAdapter piece : mPieces) {
            count += piece.getViewTypeCount();
        }
        return Math.max(count, 1);
    }

    @Override
    public int getItemViewType(int position) {
        int[] offset = new int[1];
        ListAdapter piece = pieceAt(position, offset);
        int base = 0;
        // With type counts 1, 2 and 1, type 0 of the third piece becomes 3. Negative types such as
        // IGNORE_ITEM_VIEW_TYPE pass through unchanged, so those rows are still not recycled.
        for (ListAdapter p : mPieces) {
            if (p == piece) {
                int type = piece.getItemViewType(offset[0]);
                return type < 0 ? type : base + type;
            }
            base += p.getViewTypeCount();
        }
        return IGNORE_ITEM_VIEW_TYPE;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // False makes the list ask isEnabled for each row, which the disabled single-view rows
        // need.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        int[] offset = new int[1];
        ListAdapter piece = pieceAt(position, offset);
        return piece != null && piece.isEnabled(offset[0]);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int[] offset = new int[1];
        return pieceAt(position, offset).getView(offset[0], convertView, parent);
    }

    /**
     * A one-row piece that always returns the same view instance, with BaseAdapter's single view
     * type.
     */
    private static class SingleViewAdapter extends BaseAdapter {
        private final View mView;

        SingleViewAdapter(View view) {
            mView = view;
        }

        @Override
        public int getCount() {
            return 1;
        }

        @Override
        public Object getItem(int position) {
            return mView;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean isEnabled(int position) {
            return false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return mView;
        }
    }
}
