package com.fenvetra.ee.util.collections;

import com.fenvetra.ee.util.logging.ILogger;

import java.util.Collection;

/**
 * Logs the elements of a collection in lines of limited length.
 */
public final class CollectionUtils {

    public enum LogType {
        DEBUG, INFO, WARN, ERROR
    }

    private CollectionUtils() {
    }

    /**
     * Logs the elements, comma separated, starting a new log line whenever a line would pass
     * {@code maxCharsPerLine} characters.
     */
    public static void logElements(Collection<?> elements, ILogger logger, LogType type, int maxCharsPerLine) {
        StringBuilder line = new StringBuilder();
        for (Object e : elements) {
            String s = String.valueOf(e);
            // The first element of a line is always taken, so an element longer than
            // maxCharsPerLine gets a line of its own and is not truncated. The 2 counts the ", "
            // separator: with a limit of 10, "abc" plus "defgh" makes exactly 10 and stays on one
            // line.
            if (line.length() > 0 && line.length() + s.length() + 2 > maxCharsPerLine) {
                log(logger, type, line.toString());
                line.setLength(0);
            }
            if (line.length() > 0) {
                line.append(", ");
            }
            line.append(s);
        }
        // Flushes the last partial line. An empty collection logs nothing.
        if (line.length() > 0) {
            log(logger, type, line.toString());
        }
    }

    private static void log(ILogger logger, LogType type, String msg) {
        switch (type) {
            case DEBUG:
                logger.debug(msg);
                break;
            case INFO:
                logger.info(msg);
                break;
            case WARN:
                logger.warn(msg);
                break;
            // ERROR takes this default branch.
            default:
                logger.error(msg);
        }
    }
}
