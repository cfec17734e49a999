package com.fenvetra.ee.util.spi;

/**
 * A task scheduled on an {@link IAgentScheduledExecutorService}.
 */
public interface IAgentScheduledFuture<V> {

    /**
     * Cancels the task; with {@code mayInterruptIfRunning} a run in progress is interrupted.
     *
     * @return false when the task could not be cancelled, typically because it already completed
     */
    boolean cancel(boolean mayInterruptIfRunning);

    boolean isCancelled();

    boolean isDone();
}
