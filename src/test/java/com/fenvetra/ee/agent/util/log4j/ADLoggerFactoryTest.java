package com.fenvetra.ee.agent.util.log4j;

import org.apache.logging.log4j.Level;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ADLoggerFactoryTest {

    @Test
    public void agentLoggerOverLog4jFollowsItsLevel() {
        // The wrapper class is set on the factory itself, so it holds for later getLogger calls
        // too.
        ADLoggerFactory.setWrapper(AgentLoggerWrapper.class);
        IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.test.ADLoggerFactoryTest");
        assertTrue(logger instanceof AgentLoggerWrapper);
        logger.setLevel(ADLevel.WARN);
        assertEquals(ADLevel.WARN, logger.getLevel());
        // At WARN, debug is off while ERROR is still on.
        assertFalse(logger.isDebugEnabled());
        assertTrue(logger.isEnabled(ADLevel.ERROR));
        logger.setLevel(ADLevel.TRACE);
        assertTrue(logger.isDebugEnabled());
        // the level order the interceptors compare with: more verbose levels come first
        assertTrue(ADLevel.DEBUG.compareTo(logger.getLevel()) >= 0);
        assertTrue(ADLevel.DEBUG.compareTo(ADLevel.INFO) < 0);
    }

    @Test
    public void log4jLevelsMapToAgentLevels() {
        assertEquals(ADLevel.DEBUG, ADLevel.fromLog4j2Level(Level.DEBUG));
        assertEquals(ADLevel.OFF, ADLevel.fromLog4j2Level(Level.OFF));
        assertEquals(ADLevel.ALL, ADLevel.fromLog4j2Level(Level.ALL));
        // between WARN (300) and INFO (400): info messages are not logged at this level
        assertEquals(ADLevel.WARN, ADLevel.fromLog4j2Level(Level.forName("NOTICE", 350)));
    }

    @Test
    public void rateLimitLoggerPassesAtMostMaxMessagesPerPeriod() {
        // Up to 2 messages pass in each 1000 ms period.
        RateLimitLogger limited = new RateLimitLogger(new ConsoleADLogger("t"), 2, 1000L, false, false);
        long start = System.currentTimeMillis();
        // The time is passed in, so the outcome does not depend on the clock. Two calls pass, and
        // a third within the same period is refused.
        assertTrue(limited.tryAcquire(start));
        assertTrue(limited.tryAcquire(start + 1));
        assertFalse(limited.tryAcquire(start + 2));
        // a new period starts once the last one has run out
        assertTrue(limited.tryAcquire(start + 1001));
    }
}
