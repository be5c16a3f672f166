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
        calendar.setTimeInMillis(((long)MRGS.timeUnix() - (long)regUnixTime) *1000);

        // For 400 elapsed days the date is 5 February 1971, giving years 1, month index 1 and days
        // 5 - 1 = 4. Because days are skipped once years is nonzero, the result is "1 year 1 month
        // ago".
        int years = calendar.get(Calendar.YEAR) - 1970;
        int months = calendar.get(Calendar.MONTH);
        int days = calendar.get(Calendar.DATE) - 1;

        StringBuffer rd = new StringBuffer();
        // "Today" is returned alone, with no ago suffix, when less than one whole day has passed.
        if ((years == 0) && (months == 0) && (days == 0)) {
            rd.append(resources.getString(R.string.today));
        } else {
            if (years > 0) {
                rd.append(years);
                rd.append(" ");
                int ndx = 0;
                // Years and months pick their word form from the raw count: 1 gives the singular,
                // 2 to 4 give the plural, and 5 or more give the "many" form.
                if (years == 1) {
                    ndx = R.string.year;
                } else if (years < 5) {
                    ndx = R.string.years;
                } else {
                    ndx = R.string.years_many;
                }
                rd.append(resources.getString(ndx));
                rd.append(" ");
            }
            if (months > 0) {
                rd.append(months);
                rd.append(" ");
                int ndx = 0;
                if (months == 1) {
                    ndx = R.string.month;
                } else if (months < 5) {
                    ndx = R.string.months;
                } else {
                    ndx = R.string.months_many;
                }
                rd.append(resources.getString(ndx));
                rd.append(" ");
            }
            if ((days > 0) && (years == 0)) {
                // Days, which run from 0 to 30, choose their word form from days % 20. For
                // example, 21 gives 1, so the singular is used, and 22 gives 2, so "days" is used.
                // A remainder of 0 (day 20) falls back to the full count, which gives the "many"
                // form.
                int tmp = days % 20;
                if (tmp == 0) {
                    tmp = days;
                }
                rd.append(days);
                rd.append(" ");
                int ndx = 0;
                if (tmp == 1) {
                    ndx = R.string.day;
                } else if (tmp < 5) {
                    ndx = R.string.days;
                } else {
                    ndx = R.string.days_many;
                }
                rd.append(resources.getString(ndx));
                rd.append(" ");
            }
            // Every part already ends with a space, so without the suffix the result has a
            // trailing space.
            if (addAgoSuffix) {
                rd.append(resources.getString(R.string.ago));
            }
        }
        return rd.toString();
    }

}
