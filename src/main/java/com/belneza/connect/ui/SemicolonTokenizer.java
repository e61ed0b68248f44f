/*
 * Splits the text of a MultiAutoCompleteTextView into semicolon-separated entries, so completion
 * applies to one entry at a time, and ends each chosen completion with a semicolon.
 */
package com.belneza.connect.ui;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.widget.MultiAutoCompleteTextView;

public class SemicolonTokenizer implements MultiAutoCompleteTextView.Tokenizer {

    @Override
    public int findTokenStart(final CharSequence text, final int cursor) {
        int i = cursor;

        // Walks back to just after the previous semicolon, or to 0, then skips leading spaces
        // without passing the cursor; for "a; bo" with the cursor at 5 this gives 3.
        while (i > 0 && text.charAt(i - 1) != ';') {
            i--;
        }
        // Skip spaces
        while (i < cursor && text.charAt(i) == ' ') {
            i++;
        }

        return i;
    }

    @Override
    public int findTokenEnd(final CharSequence text, final int cursor) {
        // Returns the index of the first semicolon at or after the cursor, or the text length when
        // none follows.
        int i = cursor;
        final int len = text.length();
        while (i < len) {
            if (text.charAt(i) == ';') {
                return i;
            } else {
                i++;
            }
        }
        return len;
    }

    @Override
    public CharSequence terminateToken(final CharSequence text) {
        int i = text.length();
        // Skip trailing spaces
        while (i > 0 && text.charAt(i - 1) == ' ') {
            i--;
        }

        // Text that already ends in a semicolon, ignoring trailing spaces, is returned unchanged;
        // otherwise a semicolon is appended and any spans are copied over, so the completion's
        // formatting is kept.
        if (i > 0 && text.charAt(i - 1) == ';') {
            return text;
        } else {
            if (text instanceof Spanned) {
                final SpannableString sp = new SpannableString(text + ";");
                TextUtils.copySpansFrom((Spanned) text, 0, text.length(), Object.class, sp, 0);
                return sp;
            } else {
                return text + ";";
            }
        }
    }

}
