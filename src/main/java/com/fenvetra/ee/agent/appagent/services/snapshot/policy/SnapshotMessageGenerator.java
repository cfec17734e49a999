package com.fenvetra.ee.agent.appagent.services.snapshot.policy;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * The reason texts shown with sampled snapshots.
 */
public class SnapshotMessageGenerator
{
    private SnapshotMessageGenerator()
    {
    }

    private static String format(long time)
    {
        // A new formatter is made on each call because SimpleDateFormat is not thread safe. Times
        // always print in UTC, whatever the JVM's zone.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(time));
    }

    /**
     * e.g. "Collected every 10 minute(s), scheduled at 2024-01-01 10:00:00 UTC"
     */
    public static String getMessageForTimeSampling(int minuteFrequency, long scheduledTime)
    {
        return "Collected every " + minuteFrequency + " minute(s), scheduled at " + format(scheduledTime);
    }

    /**
     * e.g. "Collected every 100 occurrence(s), occurrence 300"
     */
    public static String getMessageForOccurrenceSampling(int occurrenceFrequency, long occurrence)
    {
        return "Collected every " + occurrenceFrequency + " occurrence(s), occurrence " + occurrence;
    }

    /**
     * The GUID goes in as given. A null prints as "Diagnostic session null".
     */
    public static String getMessageForDiagnosticSession(String sessionGUID)
    {
        return "Diagnostic session " + sessionGUID;
    }

    /**
     * e.g. "Application startup, 30 second(s) after start".
     */
    public static String getMessageForApplicationStartup(int secondsSinceStart)
    {
        return "Application startup, " + secondsSinceStart + " second(s) after start";
    }
}
