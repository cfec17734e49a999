package com.fenvetra.ee.agent.util.thread;

import com.fenvetra.ee.agent.util.io.Console;

/**
 * Thread helpers.
 */
public final class ThreadUtil {

    /** Frames of the agent's own packages start with this. */
    private static final String AGENT_PACKAGE_PREFIX = "com.fenvetra.";

    private ThreadUtil() {
    }

    public static Thread getCurrentThread() {
        return Thread.currentThread();
    }

    public static String getName(Thread thread) {
        return thread.getName();
    }

    /**
     * Thread.getId is deprecated on recent JDKs; the annotation silences only that warning.
     */
    @SuppressWarnings("deprecation")
    public static long getThreadId(Thread thread) {
        return thread.getId();
    }

    public static StackTraceElement[] getStackTrace(Thread thread) {
        return thread.getStackTrace();
    }

    /** The calling thread's stack, taken on behalf of {@code context} (which the thread owns). */
    public static StackTraceElement[] getStackTrace(Object context) {
        return Thread.currentThread().getStackTrace();
    }

    /** The thread's stack, one "at frame" line per frame. */
    public static String getStackSummary(Thread thread) {
        StringBuilder sb = new StringBuilder();
        // A thread not yet started or already ended has an empty stack, which gives an empty
        // string.
        for (StackTraceElement e : thread.getStackTrace()) {
            sb.append("\tat ").append(e).append('\n');
        }
        return sb.toString();
    }

    /**
     * All frames of a stack, the agent's own included, one "at frame" line per frame, with the
     * agent's frames marked.
     */
    public static String getUnfilteredADStackSummary(StackTraceElement[] stack) {
        StringBuilder sb = new StringBuilder();
        for (StackTraceElement e : stack) {
            // A frame whose class starts with "com.fenvetra." reads "\t[agent] at
            // com.fenvetra.ee.X.m(X.java:10)"; any other frame reads "\tat ...". The array must
            // not be null.
            sb.append(e.getClassName().startsWith(AGENT_PACKAGE_PREFIX) ? "\t[agent] at " : "\tat ").append(e).append('\n');
        }
        return sb.toString();
    }

    /** Prints the throwable's stack trace to the agent console. */
    public static void printStackTrace(Throwable t) {
        // Goes to the agent console, not to System.err.
        t.printStackTrace(Console.out());
    }
}
