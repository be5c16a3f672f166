/*
 * Null-tolerant emptiness checks and a joiner that puts a separator between items.
 */
package ru.pelraro.mrgservice.utils;

import java.util.Collection;

public final class MRGSStringUtils {
    private MRGSStringUtils() {}

    public static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }

    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }

    public static String join(Collection<String> items, String separator) {
        StringBuilder builder = new StringBuilder();
        for (String item : items) {
            // An empty collection gives ""; ["a", "b"] with "," gives "a,b", and a null item is
            // appended as "null".
            if (builder.length() > 0) {
                builder.append(separator);
            }
            builder.append(item);
        }
        return builder.toString();
    }
}
