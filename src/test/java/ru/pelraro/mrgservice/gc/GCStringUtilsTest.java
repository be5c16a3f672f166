/*
 * Checks the Russian age text that GCStringUtils.formatRegisterTime builds from a Unix time. This
 * covers the count-dependent word forms for days, months and years, and the optional trailing word
 * for "ago".
 */
package ru.pelraro.mrgservice.gc;

import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.pelraro.mrgservice.MRGS;
import ru.pelraro.mrgservice.gc.utils.GCStringUtils;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class GCStringUtilsTest {
    /**
     * Seconds in a day, for Unix-second arithmetic.
     */
    private static final int DAY = 24 * 60 * 60;

    /** The text for a time this many days (and a minute) ago. */
    private static String daysAgo(int days, boolean addAgo) {
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        // The extra 60 seconds puts the time just past the whole-day count.
        return GCStringUtils.formatRegisterTime(MRGS.timeUnix() - days * DAY - 60, addAgo, resources);
    }

    @Test
    public void registerTimeReadsAsYearsMonthsAndDaysAgo() {
        // 1 January 1971 + 59 days = 1 March 1971.
        assertEquals("1 год 2 месяца назад", daysAgo(365 + 59, true));
        // Without addAgo the text keeps a trailing space.
        assertEquals("3 дня ", daysAgo(3, false));
        // Zero days reads as a single word rather than a count.
        assertEquals("сегодня", daysAgo(0, true));
    }

    @Test
    public void wordFormsFollowTheCount() {
        assertEquals("1 день назад", daysAgo(1, true));
        assertEquals("5 дней назад", daysAgo(5, true));
        // 21 takes the same word form as 1, and 20 the same form as 5.
        assertEquals("21 день назад", daysAgo(21, true));
        assertEquals("20 дней назад", daysAgo(20, true));
        assertEquals("1 месяц 1 день назад", daysAgo(32, true));
        assertEquals("5 месяцев назад", daysAgo(151, true));
        assertEquals("2 года назад", daysAgo(730, true));
        assertEquals("5 лет назад", daysAgo(1826, true));
    }
}
