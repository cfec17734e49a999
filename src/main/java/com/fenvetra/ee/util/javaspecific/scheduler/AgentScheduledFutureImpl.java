package com.fenvetra.ee.util.javaspecific.scheduler;

import com.fenvetra.ee.util.spi.IAgentScheduledFuture;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;

/**
 * An {@link IAgentScheduledFuture} over a {@link ScheduledFuture}.
 */
public class AgentScheduledFutureImpl<V> implements IAgentScheduledFuture<V> {

    private final ScheduledFuture<V> future;
    /** Held by the task while it runs; null when the runs are not tracked. */
    private final Lock runLock;

    public AgentScheduledFutureImpl(ScheduledFuture<V> future) {
        this(future, null);
    }

    public AgentScheduledFutureImpl(ScheduledFuture<V> future, Lock runLock) {
        this.future = future;
        this.runLock = runLock;
    }

    public boolean cancel(boolean mayInterruptIfRunning) {
        return future.cancel(mayInterruptIfRunning);
    }

    /**
     * Cancels without interrupting a run in progress, then waits up to waitMillis for that run to
     * end. Returns true when no run holds the lock by then, and also true without waiting when
     * runs are not tracked. Returns false on timeout or interrupt.
     */
    public boolean cancel(long waitMillis) {
        future.cancel(false);
        if (runLock == null) {
            return true;
        }
        try {
            // Taking and at once releasing the lock proves no run is in progress. Called from
            // inside the task itself, the reentrant lock is taken at once.
            if (runLock.tryLock(waitMillis, TimeUnit.MILLISECONDS)) {
                runLock.unlock();
                return true;
            }
            return false;
        } catch (InterruptedException e) {
            // Restores the flag the exception cleared, so the caller still sees the interrupt.
            Thread.currentThread().interrupt();
            return false;
        }
    }

    public boolean isCancelled() {
        return future.isCancelled();
    }

    public boolean isDone() {
        return future.isDone();
    }

    public ScheduledFuture<V> getScheduledFuture() {
        return future;
    }
}
