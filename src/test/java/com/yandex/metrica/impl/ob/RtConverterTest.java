/*
 * Converts one rule with RtConverter's b and back with its a, then checks that all five fields
 * survive the round trip.
 */
package com.yandex.metrica.impl.ob;

import org.junit.Test;

import static org.junit.Assert.*;

public class RtConverterTest {
    @Test
    public void aRuleGoesToItsProtoFormAndBackWithAllFiveValues() {
        RtConverter converter = new RtConverter();
        // The text mixes Latin and Cyrillic letters, and both long values are beyond int range. A
        // lossy charset or a narrowing conversion would therefore fail an assertion.
        rt rule = new rt(1234567890123L, 42, "rule текст", true, 9876543210L);

        pp.a.h proto = (pp.a.h) converter.b(rule);
        rt back = converter.a(proto);

        assertEquals(1234567890123L, back.a);
        assertEquals(42, back.b);
        assertEquals("rule текст", back.c);
        assertTrue(back.d);
        assertEquals(9876543210L, back.e);
    }
}
