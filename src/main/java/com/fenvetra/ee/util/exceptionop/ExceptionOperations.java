/*
 * Reads and prints exception stack traces, optionally trimming a trace to a frame limit with a
 * marker frame at the end. The first trace request tries once to reach the internal members of
 * Throwable by reflection and keeps the handles in static fields. Later requests read the stored
 * trace array directly when those handles exist and fall back to the public getStackTrace
 * otherwise. Every trace path ends in cloneWithDepth, which applies the limit.
 */
package com.fenvetra.ee.util.exceptionop;

import com.fenvetra.ee.util.logging.ILogger;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Operations on exceptions.
 */
public class ExceptionOperations {

    private ExceptionOperations() {
    }

    private static final StackTraceElement[] EMPTY_ARRAY = new StackTraceElement[0];

    private static Method getOurStackTrace;
    private static Method getStackTraceElement;
    private static Method getStackTraceDepth;
    private static Field stackTraceField;

    private static volatile boolean gotMethods;

    private static boolean getMethods(ILogger logger) {
        boolean success = false;
        if (!gotMethods) {
            // set this 1st so we don't have n threads trying it
            gotMethods = true;
            try
            {
                // use reflection to get these internal methods
                // e.g. getOurStackTrace(),getStackTraceElement(int depth),getStackTraceDepth()
                getOurStackTrace = Throwable.class.getDeclaredMethod("getOurStackTrace");
                getOurStackTrace.setAccessible(true);

                getStackTraceElement = Throwable.class.getDeclaredMethod("getStackTraceElement", Integer.TYPE);
                getStackTraceElement.setAccessible(true);

                getStackTraceDepth = Throwable.class.getDeclaredMethod("getStackTraceDepth");
                getStackTraceDepth.setAccessible(true);

                stackTraceField = Throwable.class.getDeclaredField("stackTrace");
                stackTraceField.setAccessible(true);

                success = true;

            } catch (Throwable t) {
                // If any lookup fails, the handles set before it stay filled and the rest stay
                // null; the null check in getStackTraceOptimized sends every such case to the
                // public path.
                if (logger != null) {
                    String message = String.format("%s caught trying to reflect Throwable methods", t);
                    // With debug enabled the throwable is logged in full; otherwise only a
                    // one-line warning is written.
                    if (logger.isDebugEnabled())
                    {
                        logger.debug(message, t);
                    } else
                    {
                        logger.warn(message);
                    }
                }
            }
        }
        return success;
    }

    /**
     * Prints the stack trace of the specified exception to standard out.
     *
     * @param e exception
     */
    public static void printStackTrace(Throwable e) {
        e.printStackTrace(System.out);
    }

    public static void printStackTrace(Throwable t, PrintWriter writer) {
        t.printStackTrace(writer);
    }

    public static void printStackTrace(Throwable t, StringBuilder builder) {
        StringWriter stringWriter = new StringWriter();
        PrintWriter writer = new PrintWriter(stringWriter);
        printStackTrace(t, writer);
        // Flushing before the append ensures all text written through the PrintWriter has reached
        // the StringWriter.
        writer.flush();
        builder.append(stringWriter);
    }

    /**
     * A null t makes getMessage throw, which is caught and yields an empty string; a getMessage
     * override that throws yields the class name instead.
     */
    public static String getMessage(Throwable t) {
        try {
            return t.getMessage();
        } catch (Throwable e) {
            if (t != null) {
                return t.getClass().getName();
            }
            return "";
        }
    }

    public static StackTraceElement[] getStackTrace(Throwable t) {
        return getStackTrace(t, null);
    }
    public static StackTraceElement[] getStackTrace(Throwable t, ILogger logger) {
        return getStackTraceOptimized(t, Integer.MAX_VALUE, logger);
    }
    public static StackTraceElement[] getStackTraceOptimized(Throwable t, int stackDepth, ILogger logger) {
        if (!gotMethods) {
            getMethods(logger);
        }
        // A thread racing the first lookup can see gotMethods already true while the handles are
        // still null, and then simply uses the public trace.
        if (getOurStackTrace == null || getStackTraceDepth == null || getStackTraceElement == null
                || stackTraceField == null) {
            return cloneWithDepth(t.getStackTrace(), stackDepth);
        }
        try {
            // return the stack trace we saved off in the Throwable if present
            StackTraceElement[] stackTraceElements = (StackTraceElement[]) stackTraceField.get(t);
            if (stackTraceElements != null && stackTraceElements.length > 0) {
                return cloneWithDepth(stackTraceElements, stackDepth);
            }

            // otherwise ask the Throwable for its stack trace
            StackTraceElement[] elements = (StackTraceElement[]) getOurStackTrace.invoke(t);

            return cloneWithDepth(elements, stackDepth);

        } catch (Throwable t1) {

            // unexpected exception
            if (logger != null)
            {
                logger.error(String.format("%s caught in getStackTraceOptimized", t1), t1);
            }
            // Clearing this handle makes every later call take the public getStackTrace path
            // instead of retrying reflection.
            getOurStackTrace = null;

            // get the stack trace normally
            return cloneWithDepth(t.getStackTrace(), stackDepth);
        }
    }

    public static StackTraceElement[] getStackTraceOptimized(Throwable t, int stackDepth) {
        return getStackTraceOptimized(t, stackDepth, null);
    }

    /**
     * Frames beyond the limit are replaced by one marker frame: 10 frames with a limit of 3 give 4
     * elements, frames 0 to 2 plus "Exception limited to 3 frames". A limit of Integer.MAX_VALUE
     * never trims, and a null array yields the shared empty array.
     */
    private static StackTraceElement[] cloneWithDepth(StackTraceElement[] elements, int stackDepth) {
        // If there are no stack frames or the trace fits within the requested depth
        if (elements == null) {
            return EMPTY_ARRAY;
        } else if (!(elements.length >  stackDepth)) {
            return elements;
        }

        // Otherwise, trim to requested stack depth
        StackTraceElement[] clonedElements = new StackTraceElement[stackDepth + 1];
        System.arraycopy(elements, 0, clonedElements, 0, stackDepth);
        clonedElements[stackDepth] = new StackTraceElement("Exception limited to " + stackDepth + " frames", "", "", 0);
        return clonedElements;
    }
}
