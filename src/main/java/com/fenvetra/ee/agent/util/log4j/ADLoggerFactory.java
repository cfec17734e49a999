package com.fenvetra.ee.agent.util.log4j;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.spi.ExtendedLogger;

import java.lang.reflect.Constructor;

/**
 * Hands out the agent's loggers. Once Log4j 2 is chosen ({@link #setIsLog4J2(boolean)}) or a
 * wrapper class is set ({@link #setWrapper(Class)}), loggers are instances of the wrapper class
 * (by default {@link AgentLoggerWrapper}) over the Log4j 2 logger of the same name; before that
 * they print to the agent console.
 */
public final class ADLoggerFactory {

    private static volatile boolean isLog4J2 = false;
    private static volatile Class<? extends IADLogger> wrapperClass = null;

    private ADLoggerFactory() {
    }

    public static void setIsLog4J2(boolean log4J2) {
        isLog4J2 = log4J2;
    }

    public static boolean isLog4J2() {
        // Setting a wrapper alone also switches to Log4j 2 loggers.
        return isLog4J2 || wrapperClass != null;
    }

    /**
     * The class of the loggers created from now on. It needs a public constructor taking the
     * Log4j 2 {@link ExtendedLogger}.
     */
    public static void setWrapper(Class<? extends IADLogger> wrapper) {
        try {
            // Checked here so that a class without the constructor fails when it is set, not in
            // every later getLogger. A null wrapper throws NullPointerException.
            wrapper.getConstructor(ExtendedLogger.class);
        } catch (NoSuchMethodException e) {
            throw new IllegalArgumentException("Logger wrapper " + wrapper.getName()
                    + " has no public constructor taking " + ExtendedLogger.class.getName(), e);
        }
        wrapperClass = wrapper;
    }

    public static IADLogger getLogger(String name) {
        if (!isLog4J2()) {
            // A new console logger on each call, so setting its level does not affect other
            // loggers of the same name.
            return new ConsoleADLogger(name);
        }
        return wrap(AgentLoggerWrapper.log4jLogger(name));
    }

    public static IADLogger getLogger(Class<?> clazz) {
        return getLogger(clazz.getName());
    }

    /**
     * The root logger; setting its level changes the level of every logger without its own.
     */
    public static IADLogger getRootLogger() {
        if (!isLog4J2()) {
            return new ConsoleADLogger(LogManager.ROOT_LOGGER_NAME);
        }
        return wrap(AgentLoggerWrapper.log4jLogger(LogManager.ROOT_LOGGER_NAME));
    }

    /**
     * A logger that writes through {@code logger} at most {@code maxMessages} info, warn, error
     * and fatal messages in each period of {@code periodInMillis}; debug and trace messages pass
     * freely.
     */
    public static IADLogger getRateLimitLogger(IADLogger logger, int maxMessages, long periodInMillis) {
        return getRateLimitLogger(logger, maxMessages, periodInMillis, false, false);
    }

    /**
     * As {@link #getRateLimitLogger(IADLogger, int, long)}; {@code limitDebug} and
     * {@code limitTrace} put debug and trace messages under the same limit.
     */
    public static IADLogger getRateLimitLogger(IADLogger logger, int maxMessages, long periodInMillis,
                                               boolean limitDebug, boolean limitTrace) {
        // Each call makes a new limiter with its own count; callers share a limit only by sharing
        // the returned logger.
        return new RateLimitLogger(logger, maxMessages, periodInMillis, limitDebug, limitTrace);
    }

    private static IADLogger wrap(ExtendedLogger log4jLogger) {
        // Read once, so a concurrent setWrapper cannot change the class between the check and the
        // construction.
        Class<? extends IADLogger> wrapper = wrapperClass;
        // The default class is built directly, without reflection.
        if (wrapper == null || wrapper == AgentLoggerWrapper.class) {
            return new AgentLoggerWrapper(log4jLogger);
        }
        try {
            Constructor<? extends IADLogger> c = wrapper.getConstructor(ExtendedLogger.class);
            // The constructor is looked up reflectively on every call.
            return c.newInstance(log4jLogger);
        } catch (Exception e) {
            throw new IllegalStateException("Cannot create logger wrapper " + wrapper.getName(), e);
        }
    }
}
