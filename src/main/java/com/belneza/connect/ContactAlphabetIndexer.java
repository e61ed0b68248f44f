/*
 * Adapts the platform AlphabetIndexer to a sorted cursor column, passing a null column value to
 * the base letter comparison as an empty string.
 */
package com.belneza.connect;

import android.database.Cursor;
import android.widget.AlphabetIndexer;

 public class ContactAlphabetIndexer extends AlphabetIndexer {
    public ContactAlphabetIndexer(Cursor cursor, int sortedColumnIndex,
            CharSequence alphabet) {
        super(cursor, sortedColumnIndex, alphabet);
    }

    @Override
    protected int compare(String word, String letter) {
        if (word == null) {
            word = "";
        }
        return super.compare(word, letter);
    }
}
