/*
 * Starts and stops a timed find-entry-point reporting session in response to the node property
 * "start-find-entry-point-session". The property setter takes a value of the form "T#W#N" and
 * checks it. If the checks pass, it starts FindEntryPointScheduler, sets the running flag and arms
 * a one-shot task on the agent's global scheduler. After W minutes that task clears the flag and
 * stops the scheduler. The volatile running flag, shared with the nested task, keeps a second
 * session from starting while one is active.
 */
package com.fenvetra.ee.agent.appagent.services.findentrypoint;

import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodeProperty;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.IAgentScheduledThreadPoolExecutor;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
@NodePropertyListener(id = "FindEntryPointConfiguration")
public class FindEntryPointConfiguration
{
    private static final IADLogger logger = ADLoggerFactory.getLogger(FindEntryPointConfiguration.class);
    /**
     * Agent-wide global scheduler, used here only for the one-shot task that ends a session.
     */
    private final IAgentScheduledThreadPoolExecutor schedulerManager;

    /**
     * String.split treats this as a regex, but '#' has no special meaning there, so the value is
     * split on the literal character.
     */
    public static final String FEP_DELIMITER = "#";
    /**
     * 900,000 ms; the oldest a session timestamp may be.
     */
    public static final long FIFTEEN_MIN_IN_MILLIS = TimeUnit.MINUTES.toMillis(15);

    private final FindEntryPointScheduler findEntryPointScheduler;
    private final IConfigurationChannel configChannel;
    /**
     * Written by the property setter and by the disable task on the scheduler's thread, so
     * volatile makes each write visible to the other side.
     */
    private volatile boolean running = false;


    @Inject
    public FindEntryPointConfiguration(IConfigManager configManager,
                                       IAgentSchedulerManager agentSchedulerManager,
                                       FindEntryPointScheduler findEntryPointScheduler)
    {
        // Registers this instance so the config manager delivers property values to the
        // @NodeProperty setter below.
        configManager.registerConfigPropertyChangeListener(this);
        this.configChannel = configManager.getIConfigChannel();
        this.schedulerManager = agentSchedulerManager.getAgentGlobalScheduler();
        this.findEntryPointScheduler = findEntryPointScheduler;
    }

    /**
     * The value is "T#W#N": T is epoch milliseconds, W is the session length in minutes and N is
     * the target node id. For example, "T#15#42" on node 42, with T five minutes old, starts
     * reporting and stops it 900,000 ms later. The checks run in order: empty, already running,
     * fewer than three fields, wrong node, stale timestamp. Each failing check returns without
     * starting anything.
     */
    @NodeProperty(key = "start-find-entry-point-session", description = "Will start Reporting FEP stack traces to Controller for 15min", defaultValue = "")
    public void setFindEntryPointProperty(String value)
    {
        if (StringOperations.isEmpty(value))
        {
            logger.info("Invalid node property value: " + value);
            return;
        }
        // Checked before parsing, so any value that arrives during an active session is ignored,
        // even a valid one.
        if (running)
        {
            logger.warn("Find Entry Point Reporter is already scheduled.");
            return;
        }
        // Fields after the third are ignored, and split drops trailing empty strings, so "T#15#"
        // gives two fields and is rejected.
        String[] split = value.split(FEP_DELIMITER);
        if (split.length < 3)
        {
            logger.info("Invalid node property value: " + value);
            return;
        }
        long timeStamp = StringOperations.safeParseLong(split[0]);
        int windowSize = StringOperations.safeParseInteger(split[1]);
        long nodeId = StringOperations.safeParseLong(split[2]);

        if (!isValidNodeId(nodeId))
        {
            return;
        }
        if (!isValidTimestamp(timeStamp))
        {
            return;
        }
        logger.info("Setting Agent Find Entry Point property : " + value);
        // The scheduler starts before running is set and before the disable task is armed; the
        // disable task undoes both.
        findEntryPointScheduler.start();
        running = true;
        scheduleDisable(windowSize);
    }

    private boolean isValidNodeId(long nodeId)
    {
        if (nodeId == configChannel.getNodeID())
        {
            return true;
        }
        logger.warn("Incorrect Node id, Not starting Find Entry Point reporting");
        return false;
    }

    private void scheduleDisable(int windowSize)
    {
        // One-shot, not repeating: a window of 15 becomes a delay of 900,000 ms.
        schedulerManager.schedule(new Runnable(this), TimeUnit.MINUTES.toMillis(windowSize), AgentTimeUnit.MILLISECONDS);
    }

    /**
     * Accepts when now minus T is below 900,000 ms. T ten minutes ago gives 600,000 and passes;
     * twenty minutes ago gives 1,200,000 and is rejected. A T later than now gives a negative
     * difference, which also passes.
     */
    private boolean isValidTimestamp(long timeStamp)
    {
        // the timestamp in the property value must be less than 15 min old
        if (System.currentTimeMillis() - timeStamp < FIFTEEN_MIN_IN_MILLIS)
        {
            return true;
        }
        logger.info("Not starting Find Entry Point reporting, Invalid timestamp : " + new Date(timeStamp));
        return false;
    }

    public boolean isRunning()
    {
        return running;
    }

    /**
     * One-shot task that ends a session; it holds the configuration so it can reset the parent's
     * flag and stop its scheduler.
     */
    private static class Runnable implements IAgentRunnable
    {

        private final FindEntryPointConfiguration parent;

        public Runnable(FindEntryPointConfiguration parent)
        {
            this.parent = parent;
        }

        @Override
        public void run()
        {
            logger.info("Disabling Find Entry Point Reporter");
            // The flag is cleared first so the next property value can open a new session; stop()
            // also cancels the periodic send and empties the event channel's maps.
            parent.running = false;
            parent.findEntryPointScheduler.stop();
        }
    }
}
