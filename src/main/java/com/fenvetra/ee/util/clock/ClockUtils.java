package com.fenvetra.ee.util.clock;

import com.fenvetra.ee.controller.api.constants.TimeRangeSpecifierType;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * The agent's clock and calendar arithmetic.
 */
public final class ClockUtils {

    private static final String FORMAT = "yyyy-MM-dd HH:mm:ss.SSS z";

    private ClockUtils() {
    }

    /** The current time in milliseconds since the epoch. */
    public static long getCurrentTime() {
        return System.currentTimeMillis();
    }

    /** The current time as "yyyy-MM-dd HH:mm:ss.SSS zone". */
    public static String getFormattedTime() {
        return new SimpleDateFormat(FORMAT).format(new Date(getCurrentTime()));
    }

    /** The id of this machine's default time zone. */
    public static String getDefaultServerTimeZone() {
        return TimeZone.getDefault().getID();
    }

    /** The start of the minute after {@code time}; {@code time} itself when it starts a minute. */
    public static long roundUpTimestampToNextMinute(long time) {
        // Example: 125000 ms has remainder 5000 and rounds up to 180000; 120000 stays 120000.
        long remainder = time % 60000L;
        return remainder == 0 ? time : time - remainder + 60000L;
    }

    /**
     * The start ({@code start} true) or end of the last whole day, week or month before
     * {@code currentTime}, in the time zone {@code timeZoneId} (the default zone when null): for
     * PREV_DAY_END, midnight starting yesterday or midnight starting today. Other range types give
     * {@code currentTime}.
     */
    public static Date getPreviousTimeSpan(Date currentTime, TimeRangeSpecifierType type, boolean start, String timeZoneId) {
        TimeZone zone = timeZoneId == null ? TimeZone.getDefault() : TimeZone.getTimeZone(timeZoneId);
        Calendar cal = Calendar.getInstance(zone);
        cal.setTime(currentTime);
        // Truncating to midnight in the given zone makes cal the start of the current day.
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        String name = type == null ? "" : type.name();
        int field;
        if (name.equals("PREV_DAY_END")) {
            field = Calendar.DAY_OF_MONTH;
        } else if (name.equals("PREV_WEEK_END")) {
            // Moving to the first day of the week can land after currentTime in the calendar's
            // week numbering. Stepping back a week keeps cal at or before now.
            cal.set(Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek());
            if (cal.getTime().after(currentTime)) {
                cal.add(Calendar.WEEK_OF_YEAR, -1);
            }
            field = Calendar.WEEK_OF_YEAR;
        } else if (name.equals("PREV_MONTH_END")) {
            cal.set(Calendar.DAY_OF_MONTH, 1);
            field = Calendar.MONTH;
        } else {
            // A null type also ends up here, since its name reads as "".
            return currentTime;
        }
        // cal now holds the start of the current period, which is the end of the previous one
        if (start) {
            // Example for PREV_MONTH_END: on the 15th, cal is midnight on the 1st of this month
            // (the end). With start true it becomes midnight on the 1st of last month.
            cal.add(field, -1);
        }
        return cal.getTime();
    }
}
