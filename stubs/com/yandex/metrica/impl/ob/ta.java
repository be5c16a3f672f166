/*
 * Stand-in for an analytics library's internal helper (not served by any registry): converts the
 * rule's text value to the proto's bytes (UTF-8) and back, null to empty.
 */
package com.yandex.metrica.impl.ob;

import java.nio.charset.StandardCharsets;

public final class ta {
    public static byte[] a(String value) {
        return value == null ? new byte[0] : value.getBytes(StandardCharsets.UTF_8);
    }

    public static String a(byte[] value) {
        return value == null ? null : new String(value, StandardCharsets.UTF_8);
    }
}
