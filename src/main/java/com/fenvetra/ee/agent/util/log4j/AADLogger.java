package com.fenvetra.ee.agent.util.log4j;

import org.apache.logging.log4j.message.ParameterizedMessage;

/**
 * Base of the agent's loggers: every level-named call goes through {@link #isEnabled(ADLevel)}
 * and {@link #write(ADLevel, String, Throwable)}, which the subclasses implement.
 */
public abstract class AADLogger implements IADLogger {

    /**
     * Writes one message at the level; called only when the level is enabled.
     */
    protected abstract void write(ADLevel level, String msg, Throwable t);

    /**
     * Writes a message whose "{}" placeholders take the parameters; called only when the level is
     * enabled.
     */
    protected void writeParams(ADLevel level, String msg, Object[] params) {
        // A Throwable given as the last parameter with no placeholder left becomes the exception.
        // Example: ("took {} ms", 5, e) gives "took 5 ms" with e's stack trace.
        ParameterizedMessage message = new ParameterizedMessage(msg, params);
        write(level, message.getFormattedMessage(), message.getThrowable());
    }

    @Override
    public void log(ADLevel level, String msg) {
        log(level, msg, null);
    }

    @Override
    public void log(ADLevel level, String msg, Throwable t) {
        // Subclasses rely on write being reached only after this check.
        if (isEnabled(level)) {
            write(level, msg, t);
        }
    }

    @Override
    public void debugParams(String msg, Object... params) {
        if (isEnabled(ADLevel.DEBUG)) {
            writeParams(ADLevel.DEBUG, msg, params);
        }
    }

    @Override
    public void traceParams(String msg, Object... params) {
        if (isEnabled(ADLevel.TRACE)) {
            writeParams(ADLevel.TRACE, msg, params);
        }
    }

    @Override
    public boolean isTraceEnabled() {
        return isEnabled(ADLevel.TRACE);
    }

    @Override
    public boolean isDebugEnabled() {
        return isEnabled(ADLevel.DEBUG);
    }

    @Override
    public boolean isInfoEnabled() {
        return isEnabled(ADLevel.INFO);
    }

    @Override
    public void trace(String msg) {
        log(ADLevel.TRACE, msg, null);
    }

    @Override
    public void trace(String msg, Throwable t) {
        log(ADLevel.TRACE, msg, t);
    }

    @Override
    public void debug(String msg) {
        log(ADLevel.DEBUG, msg, null);
    }

    @Override
    public void debug(String msg, Throwable t) {
        log(ADLevel.DEBUG, msg, t);
    }

    @Override
    public void debug(Object message) {
        // String.valueOf runs only after the check, so a costly toString is skipped when debug is
        // off.
        if (isEnabled(ADLevel.DEBUG)) {
            write(ADLevel.DEBUG, String.valueOf(message), null);
        }
    }

    @Override
    public void info(Object message) {
        if (isEnabled(ADLevel.INFO)) {
            write(ADLevel.INFO, String.valueOf(message), null);
        }
    }

    @Override
    public void error(Object message) {
        if (isEnabled(ADLevel.ERROR)) {
            // A Throwable passed as the message is also passed as the exception, so its stack
            // trace is written.
            write(ADLevel.ERROR, String.valueOf(message), message instanceof Throwable ? (Throwable) message : null);
        }
    }

    @Override
    public void info(String msg) {
        log(ADLevel.INFO, msg, null);
    }

    @Override
    public void info(String msg, Throwable t) {
        log(ADLevel.INFO, msg, t);
    }

    @Override
    public void warn(String msg) {
        log(ADLevel.WARN, msg, null);
    }

    @Override
    public void warn(String msg, Throwable t) {
        log(ADLevel.WARN, msg, t);
    }

    @Override
    public void error(String msg) {
        log(ADLevel.ERROR, msg, null);
    }

    @Override
    public void error(String msg, Throwable t) {
        log(ADLevel.ERROR, msg, t);
    }

    @Override
    public void fatal(String msg) {
        log(ADLevel.FATAL, msg, null);
    }

    @Override
    public void fatal(String msg, Throwable t) {
        log(ADLevel.FATAL, msg, t);
    }

    @Override
    public String toString() {
        // For example "AgentLoggerWrapper[com.example.Foo]".
        return getClass().getSimpleName() + "[" + getName() + "]";
    }
}
