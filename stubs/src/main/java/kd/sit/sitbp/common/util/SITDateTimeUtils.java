// Replacement of the SIT base library (kd.sit.sitbp): date helpers.
package kd.sit.sitbp.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class SITDateTimeUtils {
    /** The date in the pattern; null gives null. */
    public static String format(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    public static Date parseDate(String text, String pattern) throws ParseException {
        return new SimpleDateFormat(pattern).parse(text);
    }

    public static Date addDay(Date date, long days) {
        if (date == null) {
            return null;
        }
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(Calendar.DAY_OF_MONTH, (int) days);
        return c.getTime();
    }

    /** Whether a's day is before b's day (time of day ignored). */
    public static boolean dayBefore(Date a, Date b) {
        return dayOf(a).before(dayOf(b));
    }

    public static Date getTodayDateWithoutTime() {
        return dayOf(new Date());
    }

    /** The date at 00:00:00.000. */
    public static Date dayOf(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    /** The time from start to end as hh:mm:ss. */
    public static String getConsumeTime(Date start, Date end) {
        long seconds = Math.max(0L, (end.getTime() - start.getTime()) / 1000L);
        return String.format("%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    public static String getConsumeTime(Date start) {
        return getConsumeTime(start, new Date());
    }
}
