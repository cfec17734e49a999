package com.fenvetra.ee.agent.util.log4j;

import org.apache.logging.log4j.Level;

/**
 * The agent's log levels, ordered from the most verbose to the least: a level compares lower than
 * every level it lets through, so {@code ADLevel.DEBUG.compareTo(loggerLevel) >= 0} tells that a
 * logger at {@code loggerLevel} writes debug messages.
 */
public enum ADLevel {
    ALL(Level.ALL),
    TRACE(Level.TRACE),
    DEBUG(Level.DEBUG),
    INFO(Level.INFO),
    WARN(Level.WARN),
    ERROR(Level.ERROR),
    FATAL(Level.FATAL),
    OFF(Level.OFF);

    private final Level log4jLevel;

    ADLevel(Level log4jLevel) {
        this.log4jLevel = log4jLevel;
    }

    public Level toLog4j2Level() {
        return log4jLevel;
    }

    /**
     * The level matching a Log4j 2 level; a custom level maps to the next less verbose standard
     * level, so no message counts as enabled that the logger would drop.
     */
    public static ADLevel fromLog4j2Level(Level level) {
        if (level == null) {
            // A null level counts as writing nothing.
            return OFF;
        }
        ADLevel[] values = values();
        // Log4j 2 gives more verbose levels larger int values.
        for (int i = 0; i < values.length; i++) {
            // Scans from ALL toward OFF and returns the first level the given one reaches.
            // Example: a custom level of 450, between INFO (400) and DEBUG (500), maps to INFO.
            if (level.intLevel() >= values[i].log4jLevel.intLevel()) {
                return values[i];
            }
        }
        return OFF;
    }
}
