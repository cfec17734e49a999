package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.boot;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Keeps interceptor failures from flooding the log: each exception class is logged at error level
 * for its first MAX_ERROR_LOGS_PER_TYPE occurrences, later ones only at debug level.
 */
public final class InterceptorExceptionLogging
{
    /**
     * Counted per exception class name: the 10th occurrence logs at error level, the 11th and
     * later do not.
     */
    static final int MAX_ERROR_LOGS_PER_TYPE = 10;

    private static final ConcurrentMap<String, AtomicInteger> counts = new ConcurrentHashMap<String, AtomicInteger>();

    private InterceptorExceptionLogging()
    {
    }

    /**
     * Whether this occurrence of the exception is to be logged at error level.
     */
    public static boolean LogAtErrorLevel(Exception e)
    {
        if (e == null)
        {
            return false;
        }
        // Keyed by class name, so subclasses count separately, and same-named classes from
        // different class loaders share one count.
        String key = e.getClass().getName();
        AtomicInteger count = counts.get(key);
        if (count == null)
        {
            AtomicInteger created = new AtomicInteger();
            // putIfAbsent makes threads that race on a new class share one counter. The loser
            // adopts the winner's counter.
            count = counts.putIfAbsent(key, created);
            if (count == null)
            {
                count = created;
            }
        }
        return count.incrementAndGet() <= MAX_ERROR_LOGS_PER_TYPE;
    }

    /**
     * Clears every count, so each class gets its full quota again.
     */
    static void reset()
    {
        counts.clear();
    }
}
