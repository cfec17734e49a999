package com.fenvetra.ee.util.spi;

import com.fenvetra.ee.util.javaspecific.scheduler.IAgentSchedulerMeasurerProvider;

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
     * The source of the measurer (if any) told how long each task of the pool ran.
     */
    void setAgentSchedulerMeasurerProvider(IAgentSchedulerMeasurerProvider provider);
}
