package com.fenvetra.ee.agent.util;

import org.junit.Test;

import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;

public class ThreadArrayCleanupDaemonTest {

    @Test
    public void onlyObjectsOfDeadThreadsAreCleanedUpAndOnlyOnce() throws Exception {
        final AtomicInteger cleaned = new AtomicInteger();
        AnteMortemCleanable counting = new AnteMortemCleanable() {
            public void anteMortemCleanup() {
                cleaned.incrementAndGet();
            }
        };
        ThreadArrayCleanupDaemon daemon = new ThreadArrayCleanupDaemon();
        // The thread is started and joined, so it is dead before it is registered.
        Thread finished = new Thread();
        finished.start();
        finished.join();
        daemon.register(finished, counting);
        daemon.register(Thread.currentThread(), counting);

        // Only the dead thread's object is cleaned. The entry is dropped afterwards, so a second
        // pass finds nothing and the cleanup ran once.
        assertEquals(1, daemon.cleanupDeadThreads());
        assertEquals(0, daemon.cleanupDeadThreads());
        assertEquals(1, cleaned.get());
    }

    @Test
    public void clearAllDropsTheValuesOfEveryThread() {
        ClearableThreadLocal<String> local = new ClearableThreadLocal<String>() {
            @Override
            protected String initialValue() {
                return "initial";
            }
        };
        local.set("changed");
        assertEquals("changed", local.get());
        // clearAll drops the stored value, so the next get falls back to initialValue.
        local.clearAll();
        assertEquals("initial", local.get());
    }
}
