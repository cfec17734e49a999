/*
 * Runs a timed, agent-free resource report. When the report-window node property is set to a value
 * from 5 to 30 minutes, a task is scheduled 10 seconds later that disables agent services through
 * the lifecycle manager. A second task then runs once the window has passed and flags the
 * configuration context so the agent is brought back on the next config poll. Two static fields
 * coordinate the cycle. currentlyScheduled stops a second cycle from starting while one is
 * pending. lastAgentDisableTimestamp keeps at least one hour between disables. Calls always run in
 * this order: setter, scheduleAgentDisabledReporting, disableAgentServices, enableAgentServices.
 */
package com.fenvetra.ee.agent.appagent.services.agentdiagnostics.overhead;

import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodeProperty;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannelContext;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.IAgentScheduledThreadPoolExecutor;

import java.util.Date;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The constructor registers each instance with the config manager, which is how values of the
 * report-window property reach setAgentResourceConsumptionReporting.
 */
@Singleton
@NodePropertyListener(id = "AgentFreeResourceReporter")
public class AgentFreeResourceReporter
{
    private static final IADLogger logger = ADLoggerFactory.getLogger(AgentFreeResourceReporter.class);

    public static final String AGENT_FREE_PERFORMANCE_REPORT_FOR_WINDOW = "agent-free-performance-report-for-window";//In Min
    public static final int AGENT_FREE_PERFORMANCE_REPORT_FOR_WINDOW_DEFAULT = -1;

    /**
     * Holds the last accepted window in minutes and stays -1 until a value in range arrives. It is
     * read when the delayed tasks run, not when they are scheduled.
     */
    private static volatile long timeWindowInMin = -1;
    private static final long LOWER_BOUND = 5;
    private static final long UPPER_BOUND = 30;
    /**
     * Set true when the disable task is scheduled and set false only in enableAgentServices, so a
     * new accepted value during a pending cycle does not start another one.
     */
    public static volatile boolean currentlyScheduled = false;
    /**
     * Epoch milliseconds of the last actual disable; -1 means the agent has never been disabled by
     * this reporter.
     */
    public static long lastAgentDisableTimestamp = -1L;
    public static final long ONE_HOUR_IN_MILLIS = 60 * 60 * 1000L;

    /**
     * Captured in disableAgentServices and read in enableAgentServices, so the enable step depends
     * on the disable step having run first.
     */
    public static IConfigurationChannelContext context;

    private final IConfigurationChannel configurationChannel;
    private final IAgentScheduledThreadPoolExecutor schedulerManager;

    @Inject
    public AgentFreeResourceReporter(IConfigManager configManager, IAgentSchedulerManager agentSchedulerManager)
    {
        configManager.registerConfigPropertyChangeListener(this);
        this.configurationChannel = configManager.getIConfigChannel();
        this.schedulerManager = agentSchedulerManager.getAgentGlobalScheduler();
    }

    /*
     * if set to a value within [LOWER_BOUND, UPPER_BOUND] and not currently scheduled, will disable agent for _ min.
     * Reports resource consumption
     * Sets flag to schedule full config refresh when complete
     */
    @NodeProperty(key = AGENT_FREE_PERFORMANCE_REPORT_FOR_WINDOW, description = "Will disable agent for a time frame(window value) and report resource consumption data", defaultValue = "" + AGENT_FREE_PERFORMANCE_REPORT_FOR_WINDOW_DEFAULT)
    public void setAgentResourceConsumptionReporting(int value)
    {
        // The default value only logs; it neither cancels a pending cycle nor changes
        // timeWindowInMin.
        if (value == AGENT_FREE_PERFORMANCE_REPORT_FOR_WINDOW_DEFAULT)
        {
            logger.info("AgentFreeResourceReporter Disabled.");
        } else if (value < LOWER_BOUND || value > UPPER_BOUND)
        {
            logger.warn("Property [" + AGENT_FREE_PERFORMANCE_REPORT_FOR_WINDOW + "] value outside range[" + LOWER_BOUND + "," + UPPER_BOUND + "] Please set a valid value.");
        } else
        {
            logger.info("Setting Report Agent Resource consumption for window: " + value);
            // Stored before scheduling; a later valid value also changes the window that a
            // still-pending disable task will use.
            timeWindowInMin = value;
            scheduleAgentDisabledReporting();
        }
    }

    private void scheduleAgentDisabledReporting()
    {
        // Both conditions must hold: no cycle pending and no disable within the last hour.
        if (!currentlyScheduled && shouldDisable())
        {
            logger.info("Initiating AgentFreeResourceReporter for time window(min): " + timeWindowInMin);
            currentlyScheduled = true;
            schedulerManager.schedule(new IAgentRunnable() {
                public void run()
                {
                    disableAgentServices();
                }
            }, 10, AgentTimeUnit.SECONDS);

        } else
        {
            logger.info("An AgentFreeResourceReporter is already scheduled, returning.");
        }
    }

    private boolean shouldDisable()
    {
        if (this.lastAgentDisableTimestamp == -1) //Agent has never been disabled
        {
            return true;
        }

        // Math.abs keeps the gap positive if the clock moved backwards. For example, a disable 30
        // minutes ago gives 1,800,000 ms, which is below 3,600,000 ms, so the method returns
        // false.
        long diffInMillis = Math.abs(System.currentTimeMillis() - this.lastAgentDisableTimestamp);
        if (diffInMillis < ONE_HOUR_IN_MILLIS) //It has been less than ONE_HOUR_IN_MILLIS since last disable, not disabling again.
        {
            logger.info("Not Disabling Agent as last disable was within 1 hour. Last Disable time: " + new Date(lastAgentDisableTimestamp));
            return false;
        }

        return true;

    }

    private void disableAgentServices()
    {
        // Rechecked when the task runs, because the hour rule may have changed during the 10
        // second delay.
        if (!shouldDisable())
        {
            return;
        }

        logger.warn("Disabling Agent services for Agent free resource performance report for time window(min): " + timeWindowInMin);

        if (this.configurationChannel == null)
        {
            logger.warn("Config channel is null, failed AgentFreeResourceReporter");
            return;
        }
        // Recorded only after the null-channel check, so an attempt that fails does not start the
        // one-hour hold-off.
        lastAgentDisableTimestamp = System.currentTimeMillis();

        this.context = configurationChannel.getConfigurationContext();

        LifeCycleManager lifeCycleManager = (LifeCycleManager) context.getLifeCycleManager();
        lifeCycleManager.disableServices(false);
        // The window is converted to seconds here; for example, 15 minutes schedules the enable
        // task 900 seconds later.
        schedulerManager.schedule(new IAgentRunnable() {
            public void run()
            {
                enableAgentServices();
            }
        }, timeWindowInMin * 60, AgentTimeUnit.SECONDS);//Convert from minutes to seconds
    }

    private void enableAgentServices()
    {
        logger.warn("Setting Agent Full Config Refresh in next Config poll");

        // Does not start services itself; it marks the context so the next config poll performs a
        // full refresh.
        this.context.setAgentReEnableTriggered(true);

        logger.info("AgentFreeResourceReporter task completed.");
        // Clearing the flag is what lets a later property value start a new cycle.
        currentlyScheduled = false;
    }

    public static long getTimeWindowInMin()
    {
        return timeWindowInMin;
    }

    public static boolean isCurrentlyScheduled()
    {
        return currentlyScheduled;
    }
}
