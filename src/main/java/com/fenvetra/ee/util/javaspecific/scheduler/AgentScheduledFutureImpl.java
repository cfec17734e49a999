package com.fenvetra.ee.util.javaspecific.scheduler;

import com.fenvetra.ee.util.spi.IAgentScheduledFuture;

import java.util.concurrent.ScheduledFuture;

/**
 * An {@link IAgentScheduledFuture} over a {@link ScheduledFuture}.
 */
public class AgentScheduledFutureImpl<V> implements IAgentScheduledFuture<V> {

    private final ScheduledFuture<V> future;

    public AgentScheduledFutureImpl(ScheduledFuture<V> future) {
        this.future = future;
    }

    public boolean cancel(boolean mayInterruptIfRunning) {
        return future.cancel(mayInterruptIfRunning);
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
