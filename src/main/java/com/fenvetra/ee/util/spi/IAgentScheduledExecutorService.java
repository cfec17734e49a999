package com.fenvetra.ee.util.spi;

import com.fenvetra.ee.util.javaspecific.threads.IAgentCallable;
import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;

import java.util.List;

/**
 * The scheduler the agent's services run their tasks on. A schedule call returns null when the
 * scheduler is bounded and refused the task silently.
 */
public interface IAgentScheduledExecutorService {

    /**
     * Null means the task was refused and will never run, so check for null before keeping or
     * cancelling the result.
     */
    IAgentScheduledFuture<?> schedule(IAgentRunnable command, long delay, AgentTimeUnit unit);

    <V> IAgentScheduledFuture<V> schedule(IAgentCallable<V> callable, long delay, AgentTimeUnit unit);

    /**
     * Fixed rate spaces the starts of runs by period. Fixed delay, below, waits delay after each
     * run ends.
     */
    IAgentScheduledFuture<?> scheduleAtFixedRate(IAgentRunnable command, long initialDelay, long period, AgentTimeUnit unit);

    IAgentScheduledFuture<?> scheduleWithFixedDelay(IAgentRunnable command, long initialDelay, long delay, AgentTimeUnit unit);

    /**
     * Stops taking tasks; tasks already scheduled still run.
     */
    void shutdown();

    /**
     * Stops taking tasks, interrupts running ones and drops the waiting ones.
     *
     * @return the tasks that never ran
     */
    List<Runnable> shutdownNow();
}
