package com.fenvetra.ee.agent.util.log4j;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.impl.Log4jLogEvent;
import org.apache.logging.log4j.message.SimpleMessage;
import org.junit.After;
import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;

public class ADBufferAppenderTest {

    /**
     * The buffer and its limit are static, so they are reset after each test to keep them from
     * leaking into others.
     */
    @After
    public void reset() {
        ADBufferAppender.setBufferLimit(ADBufferAppender.DEFAULT_BUFFER_LIMIT);
        ADBufferAppender.drainBufferedEvents();
    }

    private static LogEvent event(String text) {
        return Log4jLogEvent.newBuilder().setLoggerName("t").setLevel(Level.INFO).setMessage(new SimpleMessage(text)).build();
    }

    @Test
    public void keepsTheNewestEventsUpToTheLimit() {
        // Draining first starts the test from an empty buffer.
        ADBufferAppender.drainBufferedEvents();
        ADBufferAppender.setBufferLimit(2);
        ADBufferAppender appender = ADBufferAppender.createAppender("buffer", null, null);
        appender.append(event("one"));
        appender.append(event("two"));
        appender.append(event("three"));
        List<LogEvent> events = ADBufferAppender.drainBufferedEvents();
        assertEquals(2, events.size());
        // Once the limit is reached, the oldest event is dropped, and the rest come back oldest
        // first.
        assertEquals("two", events.get(0).getMessage().getFormattedMessage());
        assertEquals("three", events.get(1).getMessage().getFormattedMessage());
        // Draining empties the buffer.
        assertEquals(0, ADBufferAppender.drainBufferedEvents().size());
    }
}
