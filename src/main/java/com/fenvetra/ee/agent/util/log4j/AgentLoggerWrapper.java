package com.fenvetra.ee.agent.util.log4j;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.spi.ExtendedLogger;

/**
 * The agent's logger over a Log4j 2 logger. {@link ADLoggerFactory#setWrapper(Class)} names this
 * class (or a subclass with the same constructor) for the loggers it creates. Log calls pass this
 * class's name to Log4j so that layouts report the agent code that logged, not this wrapper.
 */
public class AgentLoggerWrapper extends AADLogger {

    /**
     * The name of AADLogger, which declares the methods agent code calls. Log4j reports the first
     * stack frame after that class as the logging location.
     */
    private static final String FQCN = AADLogger.class.getName();

    private final ExtendedLogger logger;

    public AgentLoggerWrapper(ExtendedLogger logger) {
        this.logger = logger;
    }

    public ExtendedLogger getLog4jLogger() {
        return logger;
    }

    @Override
    public String getName() {
        return logger.getName();
    }

    @Override
    public ADLevel getLevel() {
        return ADLevel.fromLog4j2Level(logger.getLevel());
    }

    /**
     * Sets the level of this logger's configuration entry; the root logger's level for the root.
     */
    @Override
    public void setLevel(ADLevel level) {
        if (LogManager.ROOT_LOGGER_NAME.equals(logger.getName())) {
            Configurator.setRootLevel(level.toLog4j2Level());
        } else {
            Configurator.setLevel(logger.getName(), level.toLog4j2Level());
        }
    }

    @Override
    public boolean isEnabled(ADLevel level) {
        return logger.isEnabled(level.toLog4j2Level());
    }

    @Override
    protected void write(ADLevel level, String msg, Throwable t) {
        // Log4j checks the level again. The marker is null.
        logger.logIfEnabled(FQCN, level.toLog4j2Level(), null, msg, t);
    }

    @Override
    protected void writeParams(ADLevel level, String msg, Object[] params) {
        // Log4j fills the placeholders itself, and only when the level is enabled.
        logger.logIfEnabled(FQCN, level.toLog4j2Level(), null, msg, params);
    }

    /**
     * The Log4j 2 logger behind a name, as an {@link ExtendedLogger}.
     */
    static ExtendedLogger log4jLogger(String name) {
        Logger l = LogManager.getLogger(name);
        // Log4j 2 logger contexts return ExtendedLogger instances, so this cast holds.
        return (ExtendedLogger) l;
    }
}
