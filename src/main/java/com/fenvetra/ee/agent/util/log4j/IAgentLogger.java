package com.fenvetra.ee.agent.util.log4j;

/**
 * The logging calls that agent code makes beyond the plain {@link com.fenvetra.ee.util.logging.ILogger}:
 * messages with "{}" placeholders filled from parameters, logging at a given level, and the level
 * itself.
 */
public interface IAgentLogger {

    String getName();

    ADLevel getLevel();

    void setLevel(ADLevel level);

    /**
     * True when a message at this level would be written.
     */
    boolean isEnabled(ADLevel level);

    /** Logs {@code String.valueOf(message)} at debug level, built only when debug is enabled. */
    void debug(Object message);

    /** Logs {@code String.valueOf(message)} at info level, built only when info is enabled. */
    void info(Object message);

    /** Logs {@code String.valueOf(message)} at error level; a Throwable's stack trace goes with it. */
    void error(Object message);

    void log(ADLevel level, String msg);

    /**
     * Writes only when isEnabled(level) holds; t may be null.
     */
    void log(ADLevel level, String msg, Throwable t);

    /**
     * Logs at debug level with each "{}" in the message replaced by the next parameter; the
     * message is only built when debug is enabled.
     */
    void debugParams(String msg, Object... params);

    /**
     * As {@link #debugParams}, at trace level.
     */
    void traceParams(String msg, Object... params);
}
