/*
 * Stand-in for an analytics library's internal converter interface (not served by any registry):
 * just what RtConverter implements.
 */
package com.yandex.metrica.impl.ob;

public interface lc<A, B> {
    A a(B b);

    Object b(Object state);
}
