/*
 * String helpers for joining with a separator, trimming null to empty, and checking for empty,
 * blank or all-digit text.
 */
package com.netease.nrtc.base;

public class StringUtils {

    public static String join(CharSequence separator, CharSequence... sequence) {
        if (separator == null || sequence == null) {
            throw new NullPointerException();
        }

        StringBuilder result = new StringBuilder();
        // The separator goes only between items, never after the last; e.g. join(", ", "a", "b")
        // gives "a, b", and an empty sequence gives "". Null items are appended as the text null.
        for (int i = 0, count = sequence.length, end = count - 1; i < count; i++) {
            result.append(sequence[i]);
            if (i != end) {
                result.append(separator);
            }
        }

        return result.toString();
    }

    public static String trimToEmpty(final String str) {
        return str == null ? "" : str.trim();
    }


    public static boolean isEmpty(CharSequence cs) {
        return cs == null || cs.length() == 0;
    }

    public static boolean isNotEmpty(final CharSequence cs) {
        return !isEmpty(cs);
    }

    /**
     * Steps by code point, so supplementary-plane digits count. An empty sequence returns true,
     * and null throws NullPointerException from length().
     */
    public static boolean isNumeric(final CharSequence cs) {
        int size = cs.length();
        for (int i = 0; i < size; i += Character.charCount(Character.codePointAt(cs, i))) {
            if (!Character.isDigit(Character.codePointAt(cs, i))) {
                return false;
            }
        }
        return true;
    }

    public static boolean isBlank(CharSequence cs) {
        int size;
        if (cs == null || (size = cs.length()) == 0) {
            return true;
        }
        for (int i = 0; i < size; i++) {
            if (!Character.isWhitespace(cs.charAt(i))) {
                return false;
            }
        }
        return true;
    }
}
