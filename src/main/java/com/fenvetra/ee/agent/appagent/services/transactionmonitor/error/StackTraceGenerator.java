package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error;

import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Turns a throwable and its causes into the stack-trace text sent with error events and snapshots.
 * The number of lines is capped by the stack trace line limit (a limit of 0 or below means no cap).
 */
public class StackTraceGenerator
{
    public static final int DEFAULT_STACK_TRACE_LINE_LIMIT = 100;
    private static final StackTraceGenerator INSTANCE = new StackTraceGenerator();

    /**
     * Volatile, so a limit set from another thread applies to the next trace.
     */
    private volatile int stackTraceLineLimit = DEFAULT_STACK_TRACE_LINE_LIMIT;

    StackTraceGenerator()
    {
    }

    public static StackTraceGenerator getInstance()
    {
        return INSTANCE;
    }

    public int getStackTraceLineLimit()
    {
        return stackTraceLineLimit;
    }

    public void setStackTraceLineLimit(int stackTraceLineLimit)
    {
        this.stackTraceLineLimit = stackTraceLineLimit;
    }

    /**
     * The trace as the JVM prints it: the throwable's line, its frames, then each cause introduced
     * by "Caused by: ". A cycle in the cause chain is cut at the first repeat.
     */
    public String generateStackTrace(Throwable t)
    {
        if (t == null)
        {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        // A one-element array, so appendLine can keep one line count across the throwable and all
        // its causes.
        int[] lines = {0};
        // The limit is read once, so a change made mid-trace does not apply to only part of it.
        int limit = stackTraceLineLimit;
        // Identity rather than equals, so distinct throwables that compare equal are all printed.
        Map<Throwable, Boolean> seen = new IdentityHashMap<Throwable, Boolean>();
        Throwable current = t;
        boolean first = true;
        while (current != null && !seen.containsKey(current))
        {
            seen.put(current, Boolean.TRUE);
            // The limit counts every line, "Caused by" headers included. For example, with limit 3
            // and five frames, the output is the header and two frames, and no cause.
            if (!appendLine(sb, (first ? "" : "Caused by: ") + current.toString(), lines, limit))
            {
                break;
            }
            first = false;
            StackTraceElement[] frames = current.getStackTrace();
            boolean full = false;
            if (frames != null)
            {
                for (StackTraceElement frame : frames)
                {
                    if (!appendLine(sb, "\tat " + frame, lines, limit))
                    {
                        full = true;
                        break;
                    }
                }
            }
            // Once the limit is hit no cause is printed, not even its header.
            if (full)
            {
                break;
            }
            current = current.getCause();
        }
        return sb.toString();
    }

    private static boolean appendLine(StringBuilder sb, String line, int[] lines, int limit)
    {
        if (limit > 0 && lines[0] >= limit)
        {
            return false;
        }
        sb.append(line).append('\n');
        lines[0]++;
        return true;
    }
}
