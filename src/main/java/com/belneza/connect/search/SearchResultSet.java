package com.belneza.connect.search;

import android.database.Cursor;

/**
 * The rows of a search: over a cursor, or (cursor null) over a count given by getResultSize, with
 * the position kept here. getObject builds the row at the current position.
 */
public abstract class SearchResultSet<T> {
    private final Cursor mCursor;
    private int mPosition = -1;

    public SearchResultSet(Cursor cursor, int type) {
        mCursor = cursor;
    }

    protected abstract T populateObject();

    public abstract String[] getColumnNames();

    public int getColumnCount() {
        String[] names = getColumnNames();
        return names == null ? 0 : names.length;
    }

    public int getResultSize() {
        return 0;
    }

    public Cursor getCursor() {
        return mCursor;
    }

    public int getPosition() {
        return mCursor != null ? mCursor.getPosition() : mPosition;
    }

    public int getCount() {
        return mCursor != null ? mCursor.getCount() : getResultSize();
    }

    public boolean moveToPosition(int position) {
        if (mCursor != null) {
            return mCursor.moveToPosition(position);
        }
        int count = getCount();
        mPosition = Math.max(-1, Math.min(position, count));
        return position >= 0 && position < count;
    }

    public boolean moveToFirst() {
        return moveToPosition(0);
    }

    public boolean moveToNext() {
        return moveToPosition(getPosition() + 1);
    }

    public T getObject() {
        return populateObject();
    }

    public void close() {
        if (mCursor != null) {
            mCursor.close();
        }
    }
}
