package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.IAgentScheduledExecutorService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Cleans up the per-thread objects registered with it once their threads have died: each run
 * calls {@link AnteMortemCleanable#anteMortemCleanup()} on the objects of every dead thread and
 * forgets them.
 */
@Singleton
public class ThreadArrayCleanupDaemon implements IAgentRunnable {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.ThreadArrayCleanupDaemon");

    public static final int DEFAULT_PERIOD_SECONDS = 60;

    /**
     * Thread keys are strong references, so a dead thread's Thread object stays reachable until a
     * round removes it.
     */
    private final Map<Thread, List<AnteMortemCleanable>> byThread = new ConcurrentHashMap<Thread, List<AnteMortemCleanable>>();

    @Inject
    public ThreadArrayCleanupDaemon() {
    }

    public void register(Thread thread, AnteMortemCleanable cleanable) {
        List<AnteMortemCleanable> list = byThread.get(thread);
        if (list == null) {
            list = new ArrayList<AnteMortemCleanable>(2);
            // When two threads register for the same thread at once, the second one adopts the
            // list that won, so no registration is lost. The cast relies on the field being a
            // ConcurrentHashMap.
            List<AnteMortemCleanable> raced = ((ConcurrentHashMap<Thread, List<AnteMortemCleanable>>) byThread).putIfAbsent(thread, list);
            if (raced != null) {
                list = raced;
            }
        }
        // Each list is guarded by its own monitor, which is also held by the cleanup round.
        synchronized (list) {
            list.add(cleanable);
        }
    }

    /** Runs the cleanup every {@code periodSeconds} on {@code scheduler}. */
    public void start(IAgentScheduledExecutorService scheduler, int periodSeconds) {
        // With a fixed delay, each round starts periodSeconds after the previous one ends, so
        // rounds never overlap; the first runs after one full period.
        scheduler.scheduleWithFixedDelay(this, periodSeconds, periodSeconds, AgentTimeUnit.SECONDS);
    }

    /**
     * One cleanup round.
     *
     * @return how many objects were cleaned up
     */
    public int cleanupDeadThreads() {
        int cleaned = 0;
        for (Iterator<Map.Entry<Thread, List<AnteMortemCleanable>>> it = byThread.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<Thread, List<AnteMortemCleanable>> e = it.next();
            // Objects of live threads are left for a later round.
            if (e.getKey().isAlive()) {
                continue;
            }
            // The entry is removed before cleaning, so cleanups that throw are never retried.
            it.remove();
            List<AnteMortemCleanable> list = e.getValue();
            synchronized (list) {
                for (AnteMortemCleanable c : list) {
                    try {
                        c.anteMortemCleanup();
                        cleaned++;
                    } catch (Throwable t) {
                        logger.warn("Cleanup for dead thread " + e.getKey().getName() + " failed", t);
                    }
                }
            }
        }
        return cleaned;
    }

    public void run() {
        int cleaned = cleanupDeadThreads();
        // Logged only when a round cleaned something.
        if (cleaned > 0 && logger.isDebugEnabled()) {
            logger.debug("Cleaned up " + cleaned + " objects of dead threads");
        }
    }
}
