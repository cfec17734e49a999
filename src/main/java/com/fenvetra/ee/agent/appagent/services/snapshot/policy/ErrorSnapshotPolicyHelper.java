/*
 * Lets an error snapshot through at most once per error id between clears of a shared set of ids.
 * The constructor registers the object with the global scheduler so that run() empties that set
 * every hour, first one hour after construction. shouldAllowOncePerHour and run() both lock on the
 * set, so a check-and-add and a clear never interleave.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.policy;

import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.IAgentScheduledThreadPoolExecutor;

import java.util.HashSet;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ErrorSnapshotPolicyHelper implements IAgentRunnable {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.snapshot.ErrorSnapshotPolicyHelper");

    private final Set<Long> errorSnapshotTakenSet = new HashSet<Long>();
    private static final long ONE_HOUR_IN_SECONDS = 60L * 60L;

    @Inject
    public ErrorSnapshotPolicyHelper(IAgentSchedulerManager agentSchedulerManager) {

        IAgentScheduledThreadPoolExecutor scheduler = agentSchedulerManager.getAgentGlobalScheduler();
        scheduler.scheduleAtFixedRate(this,
                ONE_HOUR_IN_SECONDS,
                ONE_HOUR_IN_SECONDS,
                AgentTimeUnit.SECONDS);
    }

    /**
     * Example: the first call with id 7 returns true, then every later call with 7 returns false
     * until run() clears the set. The real window therefore runs from that first call to the next
     * clear, which is at most one hour. A null id always yields false.
     */
    boolean shouldAllowOncePerHour(Long errorId)
    {
        if (errorId == null)
        {
            return false;
        }

        synchronized(errorSnapshotTakenSet)
        {
            if (errorSnapshotTakenSet.contains(errorId))
            {
                return false;
            }
            if (logger.isDebugEnabled()) {
                logger.debugParams("Allowing Error Snapshot for error id: {}", errorId);
            }
            errorSnapshotTakenSet.add(errorId);
            return true;
        }
    }

    @Override
    public void run() {
        logger.info("Performing hourly reset of the error snapshot set.");
        synchronized(errorSnapshotTakenSet)
        {
            // clear the set once per hour
            errorSnapshotTakenSet.clear();
        }
    }
}
