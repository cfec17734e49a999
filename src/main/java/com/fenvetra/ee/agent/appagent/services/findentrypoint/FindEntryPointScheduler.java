/*
 * Runs FindEntryPointEventChannel periodically on the agent's global scheduler. start() schedules
 * the channel's run at a fixed rate, first after 30 seconds and then every 60 seconds. stop()
 * cancels that task, interrupting it if needed, and clears the channel's maps. Both methods are
 * synchronized so the stored future is read and replaced under one lock.
 */
package com.fenvetra.ee.agent.appagent.services.findentrypoint;

import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.IAgentScheduledFuture;
import com.fenvetra.ee.util.spi.IAgentScheduledThreadPoolExecutor;

import dagger.CustomImpl;
import dagger.IncludeDependency;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
@CustomImpl
public class FindEntryPointScheduler
{
    private static final IADLogger logger = ADLoggerFactory.getLogger(FindEntryPointScheduler.class);
    private final IAgentScheduledThreadPoolExecutor schedulerManager;

    /**
     * Period of the fixed-rate task, in seconds.
     */
    private static final long pollingFrequency = 60; // seconds
    private final FindEntryPointEventChannel findEntryPointEventChannel;
    private IAgentScheduledFuture scheduledTaskFuture;


    @Inject
    public FindEntryPointScheduler(@IncludeDependency IAgentSchedulerManager agentSchedulerManager,
        FindEntryPointEventChannel findEntryPointEventChannel)
        {
        this.schedulerManager = agentSchedulerManager.getAgentGlobalScheduler();
        this.findEntryPointEventChannel = findEntryPointEventChannel;
    }

    public synchronized void start()
    {
        // A second call would replace the stored future; FindEntryPointConfiguration checks its
        // running flag before calling this.
        scheduledTaskFuture =
            schedulerManager.scheduleAtFixedRate(findEntryPointEventChannel, 30, pollingFrequency, AgentTimeUnit.SECONDS);

        logger.info("Find Entry Point Reporting enabled");
    }

    public synchronized void stop()
    {
        // With no task, or one already cancelled or done, it returns early and the maps are not
        // cleared.
        if (scheduledTaskFuture == null || scheduledTaskFuture.isCancelled() || scheduledTaskFuture.isDone())
        {
            return;
        }
        // Passing true lets the cancel interrupt a send that is in progress.
        scheduledTaskFuture.cancel(true);
        scheduledTaskFuture = null;
        findEntryPointEventChannel.clearMaps();
        logger.info("Find Entry Point Reporting disabled");
    }
}
