package com.fenvetra.ee.util.javaspecific.scheduler;

import com.fenvetra.ee.util.collections.bounded.BoundsPolicy;
import com.fenvetra.ee.util.collections.bounded.safety.ICustomAction;
import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.IAgentScheduledFuture;
import com.fenvetra.ee.util.spi.IAgentScheduledThreadPoolExecutor;

import org.junit.Test;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class AgentScheduledThreadPoolExecutorImplTest {

    @Test
    public void periodicTaskKeepsRunningAfterAFailedRunAndIsMeasured() throws Exception {
        // A plain ScheduledThreadPoolExecutor never runs a periodic task again after one run
        // throws, but this one must run it three times.
        IAgentScheduledThreadPoolExecutor pool = new AgentExecutorFactory().newScheduledThreadPool(1);
        final AtomicInteger measured = new AtomicInteger();
        pool.setAgentSchedulerMeasurerProvider(new IAgentSchedulerMeasurerProvider() {
            public IAgentRunnableMeasurer getAgentRunnableMeasurer() {
                return new IAgentRunnableMeasurer() {
                    public void measure(Runnable task, long executionTimeNanos, Throwable failure) {
                        measured.incrementAndGet();
                    }
                };
            }
        });
        final CountDownLatch runs = new CountDownLatch(3);
        try {
            pool.scheduleAtFixedRate(new IAgentRunnable() {
                public void run() {
                    runs.countDown();
                    throw new IllegalStateException("task failure");
                }
            }, 0, 10, AgentTimeUnit.MILLISECONDS);
            assertTrue(runs.await(5, TimeUnit.SECONDS));
            // With one thread, runs 1 and 2 are measured before run 3 starts, and run 3 may still
            // be going when the latch opens, hence at least 2.
            assertTrue(measured.get() >= 2);
        } finally {
            pool.shutdownNow();
        }
    }

    @Test
    public void boundedPoolRefusesTasksBeyondItsLimit() {
        final AtomicInteger refused = new AtomicInteger();
        ICustomAction countRefusals = new ICustomAction() {
            public void execute(Object task) {
                refused.incrementAndGet();
            }
        };
        // One thread and a bound of one waiting task.
        IAgentScheduledThreadPoolExecutor silent = new AgentExecutorFactory().newScheduledThreadPool(1, 1,
                BoundsPolicy.SILENT_FAIL_BOUND_EXCEEDED, countRefusals, null, null);
        IAgentScheduledThreadPoolExecutor strict = new AgentExecutorFactory().newScheduledThreadPool(1, 1,
                BoundsPolicy.EXCEPTION_IF_BOUND_EXCEEDED, null, null, null);
        IAgentRunnable noop = new IAgentRunnable() {
            public void run() {
            }
        };
        try {
            // The first task waits a second, so it still holds the only place when the second one
            // is scheduled.
            silent.schedule(noop, 1, AgentTimeUnit.SECONDS);
            // Over the bound, the silent policy returns null and passes the task to the custom
            // action instead of throwing.
            assertNull(silent.schedule(noop, 1, AgentTimeUnit.SECONDS));
            assertEquals(1, refused.get());

            // The same situation under the strict policy must throw RejectedExecutionException.
            strict.schedule(noop, 1, AgentTimeUnit.SECONDS);
            try {
                strict.schedule(noop, 1, AgentTimeUnit.SECONDS);
                fail("the second waiting task passes the limit");
            } catch (RejectedExecutionException expected) {
            }
        } finally {
            silent.shutdownNow();
            strict.shutdownNow();
        }
    }

    @Test
    public void nanoTimeGoingBackIsCounted() {
        ADScheduledThreadPoolExecutor pool = new ADScheduledThreadPoolExecutor(1);
        try {
            long now = System.nanoTime();
            // The first reading, a second ahead, becomes the last one seen, so it returns false.
            assertFalse(pool.checkNanoTime(now + 1000000000L));
            // now is a second behind the last reading, so the check returns true and counts one
            // inconsistency.
            assertTrue(pool.checkNanoTime(now));
            assertEquals(1, pool.getNanoTimeInconsistencies());
        } finally {
            pool.shutdownNow();
        }
    }

    /** flush on shutdown: cancel, wait for a run in progress, and only then run the task directly. */
    @Test
    public void cancelWithWaitReportsWhetherARunIsStillGoingOn() throws Exception {
        IAgentScheduledThreadPoolExecutor pool = new AgentExecutorFactory().newScheduledThreadPool(1);
        final CountDownLatch started = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        try {
            IAgentScheduledFuture<?> future = pool.scheduleWithFixedDelay(new IAgentRunnable() {
                public void run() {
                    started.countDown();
                    try {
                        // The wait is bounded so the pool thread cannot stay blocked after the
                        // test, even without an interrupt.
                        release.await(5, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        // Sets the interrupt flag again, because catching InterruptedException
                        // cleared it.
                        Thread.currentThread().interrupt();
                    }
                }
            }, 0, 10, AgentTimeUnit.MILLISECONDS);
            assertTrue(started.await(5, TimeUnit.SECONDS));
            // The run is held by the latch, so 50 ms is too short a wait and cancel reports false,
            // but the future is cancelled all the same.
            assertFalse(future.cancel(50L));
            assertTrue(future.isCancelled());
            release.countDown();
            // Once released, the run ends within the 2 s wait, so a second cancel reports true.
            assertTrue(future.cancel(2000L));
        } finally {
            pool.shutdownNow();
        }
    }
}
