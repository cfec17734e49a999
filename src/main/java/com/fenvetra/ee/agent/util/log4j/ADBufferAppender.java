package com.fenvetra.ee.agent.util.log4j;

import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.Core;
import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.Layout;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.config.plugins.PluginAttribute;
import org.apache.logging.log4j.core.config.plugins.PluginElement;
import org.apache.logging.log4j.core.config.plugins.PluginFactory;

import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * Log4j 2 appender "ADBufferAppender" that keeps log events in memory while the agent does not yet
 * know where its log files go (the node name is not known). It holds at most the buffer limit of
 * events; once full, each new event pushes out the oldest one. The events are shared by all
 * instances of the appender, so they survive a reconfiguration and can be written out by the
 * configuration that follows.
 */
@Plugin(name = "ADBufferAppender", category = Core.CATEGORY_NAME, elementType = Appender.ELEMENT_TYPE, printObject = true)
public class ADBufferAppender extends AbstractAppender {

    public static final int DEFAULT_BUFFER_LIMIT = 5000;

    private static volatile int bufferLimit = DEFAULT_BUFFER_LIMIT;
    /**
     * Static, so every instance and every reconfiguration share it; all access is guarded by its
     * own monitor.
     */
    private static final Deque<LogEvent> buffer = new ArrayDeque<LogEvent>();

    protected ADBufferAppender(String name, Filter filter, Layout<? extends Serializable> layout) {
        // Passing true means exceptions thrown in append are not passed back to the logging call.
        super(name, filter, layout, true, Property.EMPTY_ARRAY);
    }

    @PluginFactory
    public static ADBufferAppender createAppender(@PluginAttribute("name") String name,
                                                  @PluginElement("Filter") Filter filter,
                                                  @PluginElement("Layout") Layout<? extends Serializable> layout) {
        if (name == null) {
            LOGGER.error("No name provided for ADBufferAppender");
            // Returning null makes Log4j leave this appender out of the configuration.
            return null;
        }
        return new ADBufferAppender(name, filter, layout);
    }

    /**
     * Sets how many events the buffer holds; events beyond a smaller new limit are dropped, oldest
     * first.
     */
    public static void setBufferLimit(int limit) {
        if (limit < 0) {
            throw new IllegalArgumentException("Buffer limit must not be negative: " + limit);
        }
        synchronized (buffer) {
            // The limit is set and applied under the same lock that append takes, so no append
            // trims against a limit being changed.
            bufferLimit = limit;
            trim();
        }
    }

    public static int getBufferLimit() {
        return bufferLimit;
    }

    /**
     * Takes all buffered events out of the buffer, oldest first.
     */
    public static List<LogEvent> drainBufferedEvents() {
        synchronized (buffer) {
            // Copy and clear happen under one lock, so no event is lost or handed out twice.
            List<LogEvent> events = new ArrayList<LogEvent>(buffer);
            buffer.clear();
            return events;
        }
    }

    @Override
    public void append(LogEvent event) {
        // Log4j reuses mutable events; a copy keeps this one's content.
        LogEvent copy = event.toImmutable();
        synchronized (buffer) {
            // A limit of 0 keeps nothing; the event is dropped without touching the buffer.
            if (bufferLimit == 0) {
                return;
            }
            buffer.addLast(copy);
            // Trimming after each add keeps at most bufferLimit events. With a limit of 3 and
            // events 1 to 3 buffered, adding event 4 removes event 1.
            trim();
        }
    }

    private static void trim() {
        while (buffer.size() > bufferLimit) {
            buffer.removeFirst();
        }
    }
}
