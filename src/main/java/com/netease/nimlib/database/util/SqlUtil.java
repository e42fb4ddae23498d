/*
 * Escapes text for a single-quoted SQL literal: it's becomes it''s, and null stays null.
 */
package com.netease.nimlib.database.util;

public final class SqlUtil {

    /** Doubles single quotes for a value inside a quoted SQL string. */
    public static String escape(String value) {
        return value == null ? null : value.replace("'", "''");
    }
}
