package com.fenvetra.ee.util.javaspecific.scheduler;

/**
 * Told how long each task run on the agent's scheduler pools took.
 */
public interface IAgentRunnableMeasurer {

    /**
     * @param task              the task that ran (the agent's own task, not the pool's wrapper)
     * @param executionTimeNanos how long the run took
     * @param failure           what the run threw, or null
     */
    void measure(Runnable task, long executionTimeNanos, Throwable failure);
}
