// Replacement of the SIT base library (kd.sit.sitbp): date range helpers.
package kd.sit.sitbp.common.util;

import java.util.Date;

public class SitDateUtil {
    /** Whether date's day lies in start..end, both included; a null bound is open. */
    public static boolean isCover(Date date, Date start, Date end) {
        if (date == null) {
            return false;
        }
        Date day = SITDateTimeUtils.dayOf(date);
        return (start == null || !day.before(SITDateTimeUtils.dayOf(start)))
                && (end == null || !day.after(SITDateTimeUtils.dayOf(end)));
    }

    /** The time from one date to another as hh:mm:ss; empty when either is missing. */
    public static String timeDifference(Date from, Date to) {
        return from == null || to == null ? "" : SITDateTimeUtils.getConsumeTime(from, to);
    }
}
