/*
 * Static emptiness checks for strings in which a null value and a zero-length value both count as
 * empty.
 */
package de.dravirix.app.utils;

public final class StringUtil {
    private StringUtil() {
    }

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }
}
