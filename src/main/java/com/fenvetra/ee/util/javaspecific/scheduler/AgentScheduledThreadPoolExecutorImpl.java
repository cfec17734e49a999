package com.fenvetra.ee.util.javaspecific.scheduler;

import com.fenvetra.ee.util.javaspecific.threads.IAgentCallable;
import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;
import com.fenvetra.ee.util.logging.ILogger;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.IAgentScheduledFuture;
import com.fenvetra.ee.util.spi.IAgentScheduledThreadPoolExecutor;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The agent's scheduler SPI over an {@link ADScheduledThreadPoolExecutor}. Each task runs inside
 * a guard: what it throws is logged (when a logger is given) and swallowed, so a periodic task
 * keeps its schedule after a failed run; and the run time is handed to the runnable measurer of
 * the measurer provider, when one is set.
 */
public class AgentScheduledThreadPoolExecutorImpl implements IAgentScheduledThreadPoolExecutor {

    private final ADScheduledThreadPoolExecutor executor;
    private final ILogger logger;
    /**
     * Volatile because it is set from one thread and read by every pool thread at the end of each
     * run.
     */
    private volatile IAgentSchedulerMeasurerProvider measurerProvider;

    public AgentScheduledThreadPoolExecutorImpl(ADScheduledThreadPoolExecutor executor, ILogger logger) {
        this.executor = executor;
        this.logger = logger;
        executor.setLogger(logger);
    }

    public ADScheduledThreadPoolExecutor getExecutor() {
        return executor;
    }

    /**
     * Callable tasks are not guarded, so their futures have no run lock and cancel(long) on them
     * does not wait. A null future stays null.
     */
    private static <V> IAgentScheduledFuture<V> wrap(ScheduledFuture<V> future) {
        return future == null ? null : new AgentScheduledFutureImpl<V>(future);
    }

    /**
     * The cast changes only the type argument. The task's run lock lets cancel(long) wait for a
     * run in progress.
     */
    @SuppressWarnings("unchecked")
    private static IAgentScheduledFuture<?> wrap(ScheduledFuture<?> future, GuardedRunnable task) {
        return future == null ? null : new AgentScheduledFutureImpl<Object>((ScheduledFuture<Object>) future, task.runLock);
    }

    public IAgentScheduledFuture<?> schedule(IAgentRunnable command, long delay, AgentTimeUnit unit) {
        GuardedRunnable guarded = new GuardedRunnable(command);
        return wrap(executor.schedule(guarded, delay, unit.toTimeUnit()), guarded);
    }

    /**
     * Callables are timed but not guarded. An Exception is recorded for the measurer and rethrown,
     * so the future completes with it; an Error is passed on with a null failure.
     */
    public <V> IAgentScheduledFuture<V> schedule(final IAgentCallable<V> callable, long delay, AgentTimeUnit unit) {
        return wrap(executor.schedule(new Callable<V>() {
            public V call() throws Exception {
                long start = System.nanoTime();
                Throwable failure = null;
                try {
                    return callable.call();
                } catch (Exception e) {
                    failure = e;
                    throw e;
                } finally {
                    measured(callable, start, failure);
                }
            }
        }, delay, unit.toTimeUnit()));
    }

    public IAgentScheduledFuture<?> scheduleAtFixedRate(IAgentRunnable command, long initialDelay, long period, AgentTimeUnit unit) {
        GuardedRunnable guarded = new GuardedRunnable(command);
        return wrap(executor.scheduleAtFixedRate(guarded, initialDelay, period, unit.toTimeUnit()), guarded);
    }

    public IAgentScheduledFuture<?> scheduleWithFixedDelay(IAgentRunnable command, long initialDelay, long delay, AgentTimeUnit unit) {
        GuardedRunnable guarded = new GuardedRunnable(command);
        return wrap(executor.scheduleWithFixedDelay(guarded, initialDelay, delay, unit.toTimeUnit()), guarded);
    }

    public void shutdown() {
        executor.shutdown();
    }

    public List<Runnable> shutdownNow() {
        return executor.shutdownNow();
    }

    /**
     * Only turns the guard on; nothing here turns it off again.
     */
    public void setGuardAgainstNanoTimeInconsistencies() {
        executor.setGuardAgainstNanoTimeInconsistencies(true);
    }

    public void setAgentSchedulerMeasurerProvider(IAgentSchedulerMeasurerProvider provider) {
        this.measurerProvider = provider;
    }

    /**
     * Reads the provider once, so a provider set concurrently is either used for this run or not
     * at all. Without a provider or measurer, or for a task that is not a Runnable, nothing is
     * measured.
     */
    private void measured(Object task, long startNanos, Throwable failure) {
        IAgentSchedulerMeasurerProvider provider = measurerProvider;
        if (provider == null) {
            return;
        }
        IAgentRunnableMeasurer measurer = provider.getAgentRunnableMeasurer();
        if (measurer != null && task instanceof Runnable) {
            // Uses nanoTime, so the duration is not affected by wall clock changes.
            measurer.measure((Runnable) task, System.nanoTime() - startNanos, failure);
        }
    }

    /**
     * Runs an agent task, logging and swallowing what it throws.
     */
    final class GuardedRunnable implements Runnable {
        private final IAgentRunnable task;
        /** Held while the task runs, so a cancel can wait for a run in progress. */
        final ReentrantLock runLock = new ReentrantLock();

        GuardedRunnable(IAgentRunnable task) {
            this.task = task;
        }

        public void run() {
            // The lock is taken before the run and released in finally, even when the task throws,
            // so cancel(long) sees it free only between runs.
            runLock.lock();
            try {
                runGuarded();
            } finally {
                runLock.unlock();
            }
        }

        private void runGuarded() {
            long start = System.nanoTime();
            Throwable failure = null;
            try {
                task.run();
            } catch (Throwable t) {
                failure = t;
                if (logger != null) {
                    logger.error("Error running agent task " + task, t);
                }
            } finally {
                // Measures the agent task rather than this wrapper, whether or not the run failed.
                measured(task, start, failure);
            }
        }

        @Override
        public String toString() {
            // The error log and any listing of the pool show the agent task, not this wrapper.
            return String.valueOf(task);
        }
    }
}
