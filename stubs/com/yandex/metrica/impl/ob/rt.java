/*
 * Stand-in for an analytics library's internal rule data (not served by any registry): the five
 * values RtConverter reads and the constructor it calls.
 */
package com.yandex.metrica.impl.ob;

public class rt {
    public final long a;
    public final int b;
    public final String c;
    public final boolean d;
    public final long e;

    public rt(long a, int b, String c, boolean d, long e) {
        this.a = a;
        this.b = b;
        this.c = c;
        this.d = d;
        this.e = e;
    }
}
