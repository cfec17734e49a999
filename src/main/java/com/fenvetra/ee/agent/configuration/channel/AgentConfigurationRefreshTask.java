/*
 * Runs each scheduled cycle for one channel. It either refreshes the channel's configuration or,
 * once the context asks to stop, cancels the schedule through the manager. Any Throwable is caught
 * and logged rather than thrown out of run.
 */
package com.fenvetra.ee.agent.configuration.channel;

import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;
import com.fenvetra.ee.util.logging.ILogger;
import com.fenvetra.ee.util.spi.IAgentScheduledFuture;

/**
 * A periodic task that refreshes the configuration of a channel.
 */
public class AgentConfigurationRefreshTask implements IAgentRunnable {
  private final ILogger logger;

  private final IConfigurationChannel channel;

  private IAgentScheduledFuture future;

  private AgentConfigManager configManager;

  protected AgentConfigurationRefreshTask(IConfigurationChannel ch, ILogger logger) {
    this.channel = ch;

    this.logger = logger;
  }

  public void setFuture(IAgentScheduledFuture f) {
    future = f;
  }

  public void setConfigManager(AgentConfigManager cm) {
    configManager = cm;
  }

  /**
   * Refreshes the configuration, or disables the config manager once polling should stop.
   */
  public void run() {
    try {
      // While the future is still null, the stop flag is ignored and the channel refreshes as
      // usual; configManager must be set by the time the flag and future are both present.
      if(channel.getConfigurationContext().shouldStopPolling() && future != null) {
        // Uses the non-interrupting cancel because this call runs on the thread of the very task
        // being cancelled.
        configManager.nonInterruptingDisable();
        logger.debug("Cancelling the SystemAgentPolling future task for Machine Id " + channel.getMachineId());
      } else {
        channel.refreshConfiguration();
      }
    } catch (Throwable throwable) {
      logger.error("Error occurred while attempting to refresh configuration", throwable);
    }
  }
}
