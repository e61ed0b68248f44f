package com.belneza.connect.contact.util;

import android.net.Uri;

/**
 * Utils for {@code Uri}
 *
 */
public class UriUtils {

    /**
     * Holds only static helpers, so it cannot be instantiated.
     */
    private UriUtils() {
    }

    /**
     * Compare {@code lhs} with {@code rhs}. They are 'equal' if both of them are {@code null} or
     * if they are equal.
     */
    public static boolean areEqual(Uri lhs, Uri rhs) {
        if (lhs == null && rhs == null) {
            return true;
        }

        // Here at least one side is non-null, so exactly one null gives false below.
        if (lhs != null && rhs != null) {
            return lhs.equals(rhs);
        }

        return false;
    }

    /**
     * Parse a {@code Uri} from its string representation.
     * @return A {@code Uri} instance if {@code uriStr} is not {@code null}; otherwise {@code null}.
     */
    public static Uri parseUriOrNull(String uriStr) {
        if (uriStr == null) {
            return null;
        }

        return Uri.parse(uriStr);
    }

    /**
     * Convert a {@code Uri} instance to its string representation.
     * @return The string representation or {@code null} if {@code uri} is {@code null}.
     */
    public static String uriToString(Uri uri) {
        // Null passes through, so this round-trips with parseUriOrNull.
        return uri == null ? null : uri.toString();
    }
}
