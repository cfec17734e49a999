package com.fenvetra.ee.util.spi;

import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;

/**
 * An {@link IAgentScheduledExecutorService} backed by a thread pool of its own.
 */
public interface IAgentScheduledThreadPoolExecutor extends IAgentScheduledExecutorService {

    /**
     * Makes the pool watch for {@link System#nanoTime()} running backwards between task runs (seen
     * on some virtual machines), which leaves delayed tasks waiting far too long; each jump found
     * is logged and counted.
     */
    void setGuardAgainstNanoTimeInconsistencies();

    /**
     * The scheduler manager whose runnable measurer (if any) is told how long each task of the pool ran.
     */
    void setAgentSchedulerMeasurerProvider(IAgentSchedulerManager provider);
}
