/*
 * Schedules a periodic configuration refresh for one channel and lets callers add or remove
 * listeners on that channel or stop the refresh. Both constructors store the channel and logger,
 * then initialize picks the interval and schedules an AgentConfigurationRefreshTask after a
 * five-second start. The task is given the future and this manager so it can disable the manager
 * from inside its own run.
 */
package com.fenvetra.ee.agent.configuration.channel;

import com.fenvetra.ee.config.IConfigurationListener;
import com.fenvetra.ee.util.logging.ILogger;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.IAgentScheduledExecutorService;
import com.fenvetra.ee.util.spi.IAgentScheduledFuture;

public abstract class AgentConfigManager {
    private final ILogger logger;

    public static final int INITIAL_DELAY = 5;

    public static final int DEFAULT_REFRESH_INTERVAL = 60;
    /**
     * Static, so it is shared by every manager: the first constructor reads it and initialize
     * overwrites it with whatever interval it ends up using.
     */
    private static volatile int refreshInterval = DEFAULT_REFRESH_INTERVAL;

    private IConfigurationChannel channel;

    private IAgentScheduledFuture refreshTaskFuture;

    protected AgentConfigManager(AgentConfigurationChannel channel, IAgentScheduledExecutorService scheduler, ILogger logger) {
        this.channel = channel;
        this.logger = logger;

        initialize(scheduler, refreshInterval);
    }

    protected AgentConfigManager(AgentConfigurationChannel channel,
                                 IAgentScheduledExecutorService scheduler, int refreshInterval, ILogger logger) {

        this.channel = channel;
        this.logger = logger;

        initialize(scheduler, refreshInterval);
    }

    private void initialize(IAgentScheduledExecutorService scheduler, int newRefreshInterval) {
        AgentConfigManager.refreshInterval = newRefreshInterval;
        // The system property overrides both the constructor argument and setRefreshInterval; for
        // example, an argument of 30 with the property set to 120 schedules every 120 seconds. A
        // non-numeric value makes parseInt throw out of the constructor.
        String configInterval = System.getProperty("config.interval");

        if (configInterval != null) {
            refreshInterval = Integer.parseInt(configInterval);
        }

        logger.info("Scheduling configuration refresh at an interval of " + refreshInterval + " seconds");

        AgentConfigurationRefreshTask refreshTask = new AgentConfigurationRefreshTask(channel, logger);

        // Fixed delay means the interval runs from the end of one refresh to the start of the
        // next, not start to start.
        refreshTaskFuture = scheduler.scheduleWithFixedDelay(refreshTask, INITIAL_DELAY, refreshInterval, AgentTimeUnit.SECONDS);
        // Until this runs, the task ignores the stop flag and keeps refreshing; the five-second
        // initial delay leaves time for both setters.
        refreshTask.setFuture(refreshTaskFuture);
        refreshTask.setConfigManager(this);
        logger.info("Configuration refresh task interval is " + refreshInterval + " seconds");
    }

    public void registerConfigListener(IConfigurationListener propertyListener) {
        channel.registerPropertyListener(propertyListener);
    }

    public void unregisterConfigListener(IConfigurationListener propertyListener) {
        channel.unRegisterPropertyListener(propertyListener);
    }

    /**
     * Only managers built afterwards through the first constructor pick this up; a task already
     * scheduled keeps the delay it was given.
     */
    public static void setRefreshInterval(int refreshInterval) {
        AgentConfigManager.refreshInterval = refreshInterval;
    }

    public void disable() {
        // Expects the future to still be set, unlike nonInterruptingDisable; passing true may
        // interrupt a refresh that is in progress.
        refreshTaskFuture.cancel(true);
        channel = null;
        refreshTaskFuture = null;
    }

    /**
     * Can be called repeatedly. The refresh task calls it from its own run, so it must not
     * interrupt that thread.
     */
    public void nonInterruptingDisable() {
        if (refreshTaskFuture != null) {
            refreshTaskFuture.cancel(false);
            refreshTaskFuture = null;
        }
        channel = null;
    }

    /**
     * Returns null after either disable method.
     */
    public IConfigurationChannel getChannel() {
        return this.channel;
    }
}
