/*
 * Turns a registration time into a localized "how long ago" phrase. It takes the seconds elapsed
 * since that time, reads them as a UTC date after the Unix epoch, and treats the year, month and
 * day fields of that date as the elapsed years, months and days. Each nonzero part is joined with
 * a word form chosen from string resources.
 */
package ru.pelraro.mrgservice.gc.utils;

import android.content.res.Resources;

import java.util.Calendar;
import java.util.TimeZone;

import ru.pelraro.mrgservice.MRGS;
import ru.pelraro.mrgservice.gamecenter.R;

public class GCStringUtils {

    /**
     * Returns formatted register time
     * @param regUnixTime - time in seconds since 01.01.1970
     * @param addAgoSuffix - add " ago" suffix
     * @param resources - Application resources
     * @return Formatted register time
     */
    public static String formatRegisterTime(int regUnixTime, boolean addAgoSuffix, Resources resources) {
        TimeZone timeZone = TimeZone.getTimeZone("UTC");
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(timeZone);
        // Both operands are widened to long before multiplying by 1000, because seconds times 1000
        // overflows an int after about 24 days.
        calendar.setTimeInMillis(((long)MRGS.timeUnix() - regUnixTime) *1000);

        // For 400 elapsed days the date is 5 February 1971, giving years 1, month index 1 and days
        // 5 - 1 = 4. Because days are skipped once years is nonzero, the result is "1 year 1 month
        // ago".
        int years = calendar.get(Calendar.YEAR) - 1970;
        int months = calendar.get(Calendar.MONTH);
        int days = calendar.get(Calendar.DATE) - 1;

        StringBuffer result = new StringBuffer();
        // "Today" is returned alone, with no ago suffix, when less than one whole day has passed.
        if ((years == 0) && (months == 0) && (days == 0)) {
            result.append(resources.getString(R.string.today));
        } else {
            if (years > 0) {
                result.append(years);
                result.append(" ");
                int wordId = 0;
                // Years and months pick their word form from the raw count: 1 gives the singular,
                // 2 to 4 give the plural, and 5 or more give the "many" form.
                if (years == 1) {
                    wordId = R.string.year;
                } else if (years < 5) {
                    wordId = R.string.years;
                } else {
                    wordId = R.string.years_many;
                }
                result.append(resources.getString(wordId));
                result.append(" ");
            }
            if (months > 0) {
                result.append(months);
                result.append(" ");
                int wordId = 0;
                if (months == 1) {
                    wordId = R.string.month;
                } else if (months < 5) {
                    wordId = R.string.months;
                } else {
                    wordId = R.string.months_many;
                }
                result.append(resources.getString(wordId));
                result.append(" ");
            }
            if ((days > 0) && (years == 0)) {
                // Days, which run from 0 to 30, choose their word form from days % 20. For
                // example, 21 gives 1, so the singular is used, and 22 gives 2, so "days" is used.
                // A remainder of 0 (day 20) falls back to the full count, which gives the "many"
                // form.
                int formCount = days % 20;
                if (formCount == 0) {
                    formCount = days;
                }
                result.append(days);
                result.append(" ");
                int wordId = 0;
                if (formCount == 1) {
                    wordId = R.string.day;
                } else if (formCount < 5) {
                    wordId = R.string.days;
                } else {
                    wordId = R.string.days_many;
                }
                result.append(resources.getString(wordId));
                result.append(" ");
            }
            // Every part already ends with a space, so without the suffix the result has a
            // trailing space.
            if (addAgoSuffix) {
                result.append(resources.getString(R.string.ago));
            }
        }
        return result.toString();
    }

}
