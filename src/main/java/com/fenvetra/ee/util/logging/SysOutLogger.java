package com.fenvetra.ee.util.logging;

import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * An {@link ILogger} that prints to standard out, for code that runs before any logging framework
 * is configured. Info and above are always printed; debug and trace only when the system property
 * {@value #DEBUG_PROPERTY} is "true".
 */
public class SysOutLogger implements ILogger {

    public static final String DEBUG_PROPERTY = "appdynamics.sysout.logger.debug";

    private final String name;
    private final boolean debugEnabled;

    public SysOutLogger(String name) {
        this.name = name;
        // Read once per logger when it is made, so setting the property later affects only loggers
        // made afterwards.
        this.debugEnabled = Boolean.getBoolean(DEBUG_PROPERTY);
    }

    public String getName() {
        return name;
    }

    /**
     * Override to print elsewhere; print locks whichever stream this returns.
     */
    protected PrintStream out() {
        return System.out;
    }

    /**
     * One line: time, level, logger name, message; the throwable's stack trace follows it.
     */
    protected void print(String level, String msg, Throwable t) {
        // A new format on each call, because one SimpleDateFormat must not be shared between
        // threads.
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS").format(new Date());
        PrintStream out = out();
        // Locking the stream keeps a line and its stack trace together when several threads print
        // at once.
        synchronized (out) {
            out.println("[" + time + "] " + level + " " + name + " - " + msg);
            if (t != null) {
                t.printStackTrace(out);
            }
        }
    }

    @Override
    public boolean isTraceEnabled() {
        // Trace follows the same property as debug.
        return debugEnabled;
    }

    @Override
    public boolean isDebugEnabled() {
        return debugEnabled;
    }

    @Override
    public boolean isInfoEnabled() {
        return true;
    }

    @Override
    public void trace(String msg) {
        trace(msg, null);
    }

    @Override
    public void trace(String msg, Throwable t) {
        if (isTraceEnabled()) {
            print("TRACE", msg, t);
        }
    }

    @Override
    public void debug(String msg) {
        debug(msg, null);
    }

    @Override
    public void debug(String msg, Throwable t) {
        if (isDebugEnabled()) {
            print("DEBUG", msg, t);
        }
    }

    @Override
    public void info(String msg) {
        print("INFO", msg, null);
    }

    @Override
    public void info(String msg, Throwable t) {
        print("INFO", msg, t);
    }

    @Override
    public void warn(String msg) {
        print("WARN", msg, null);
    }

    @Override
    public void warn(String msg, Throwable t) {
        print("WARN", msg, t);
    }

    @Override
    public void error(String msg) {
        print("ERROR", msg, null);
    }

    @Override
    public void error(String msg, Throwable t) {
        print("ERROR", msg, t);
    }

    @Override
    public void fatal(String msg) {
        print("FATAL", msg, null);
    }

    @Override
    public void fatal(String msg, Throwable t) {
        print("FATAL", msg, t);
    }
}
