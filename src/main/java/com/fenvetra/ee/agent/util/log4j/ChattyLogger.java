package com.fenvetra.ee.agent.util.log4j;

import com.fenvetra.ee.util.logging.ILogger;

/**
 * An {@link ILogger} for chatty code such as the controller REST requests, which report every
 * exchange at info level: it hands their info messages to the wrapped agent logger at debug level
 * and passes every other level unchanged.
 */
public class ChattyLogger implements ILogger {

    private final IADLogger logger;

    public ChattyLogger(IADLogger logger) {
        this.logger = logger;
    }

    @Override
    public boolean isTraceEnabled() {
        return logger.isTraceEnabled();
    }

    @Override
    public boolean isDebugEnabled() {
        return logger.isDebugEnabled();
    }

    @Override
    public boolean isInfoEnabled() {
        return logger.isDebugEnabled();
    }

    @Override
    public void trace(String msg) {
        logger.trace(msg);
    }

    @Override
    public void trace(String msg, Throwable t) {
        logger.trace(msg, t);
    }

    @Override
    public void debug(String msg) {
        logger.debug(msg);
    }

    @Override
    public void debug(String msg, Throwable t) {
        logger.debug(msg, t);
    }

    @Override
    public void info(String msg) {
        logger.debug(msg);
    }

    @Override
    public void info(String msg, Throwable t) {
        logger.debug(msg, t);
    }

    @Override
    public void warn(String msg) {
        logger.warn(msg);
    }

    @Override
    public void warn(String msg, Throwable t) {
        logger.warn(msg, t);
    }

    @Override
    public void error(String msg) {
        logger.error(msg);
    }

    @Override
    public void error(String msg, Throwable t) {
        logger.error(msg, t);
    }

    @Override
    public void fatal(String msg) {
        logger.fatal(msg);
    }

    @Override
    public void fatal(String msg, Throwable t) {
        logger.fatal(msg, t);
    }
}
