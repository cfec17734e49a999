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

    /**
     * Cancels the task without interrupting it and waits up to {@code waitMillis} for a run in
     * progress to finish.
     *
     * @return true when no run of the task is in progress any more, so the caller may run its work
     *         itself without overlapping a scheduled run; false when a run is still going on
     */
    boolean cancel(long waitMillis);

    boolean isCancelled();

    boolean isDone();
}
