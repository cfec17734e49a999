package com.fenvetra.ee.util.clock;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Date and time-of-day helpers, in this machine's time zone.
 */
public final class ClockUtilsHelper {

    private ClockUtilsHelper() {
    }

    public static Date getDateFromLong(long time) {
        return new Date(time);
    }

    /** The start of the minute holding {@code time}. */
    public static Date getDateRoundedToMinute(long time) {
        // floorMod keeps times before the epoch rounding down: -1 gives -60000, where % would give
        // 0.
        return new Date(time - Math.floorMod(time, 60000L));
    }

    /** The minute of the hour (0-59) of {@code time}. */
    public static int getMinute(long time) {
        // Uses the default time zone, so zones with a non-hour offset give a different minute than
        // UTC arithmetic.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        return cal.get(Calendar.MINUTE);
    }

    /** {@code time} with its minute of the hour set to {@code minute} and its seconds cleared. */
    public static long getTimeInMillisMinuteRounded(long time, int minute) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        // Calendar is lenient by default, so a minute of 60 rolls into the next hour instead of
        // failing.
        cal.set(Calendar.MINUTE, minute);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    public static long convertNanoSecstoMilliSecs(long nanos) {
        // Truncates toward zero: 1999999 ns gives 1 ms.
        return TimeUnit.NANOSECONDS.toMillis(nanos);
    }

    /** The long name of the default time zone, for example "Coordinated Universal Time". */
    public static String getTimeZoneDisplayName() {
        return TimeZone.getDefault().getDisplayName();
    }
}
