package com.fenvetra.ee.util.logging;

/**
 * The smallest logging contract of the agent: what code outside the logging framework (boot code,
 * REST requests, install helpers) writes to. Implementations decide where the lines go.
 */
public interface ILogger {

    /**
     * Check before building a costly message, so the string is not made when the level is off.
     */
    boolean isTraceEnabled();

    boolean isDebugEnabled();

    boolean isInfoEnabled();

    void trace(String msg);

    void trace(String msg, Throwable t);

    void debug(String msg);

    void debug(String msg, Throwable t);

    void info(String msg);

    void info(String msg, Throwable t);

    void warn(String msg);

    void warn(String msg, Throwable t);

    void error(String msg);

    void error(String msg, Throwable t);

    /**
     * The most severe level, above error.
     */
    void fatal(String msg);

    void fatal(String msg, Throwable t);
}
