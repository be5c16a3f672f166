/*
 * Stand-in for an analytics library's internal proto holder (not served by any registry): the
 * nested message a.h with the fields RtConverter fills and reads.
 */
package com.yandex.metrica.impl.ob;

public final class pp {
    public static final class a {
        public static final class h {
            public long b;
            public int c;
            public byte[] d;
            public boolean e;
            public long f;
        }
    }
}
