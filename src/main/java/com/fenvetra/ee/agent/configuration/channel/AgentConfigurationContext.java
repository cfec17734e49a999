/*
 * Holds a channel's current configuration state and a stop-polling flag that the refresh task
 * reads at the start of each run.
 */
package com.fenvetra.ee.agent.configuration.channel;

public class AgentConfigurationContext implements IConfigurationContext {
  private IConfigurationState state;
  private final IConfigurationChannel channel;

  /**
   * Once set by stopPolling, this class never clears it.
   */
  private boolean stopPolling = false;

  protected AgentConfigurationContext(IConfigurationChannel chn, IConfigurationState st) {
    channel = chn;
    state = st;
  }

  public IConfigurationState getCurrentState() {
    return state;
  }

  public void setNextState(IConfigurationState st) {
    state = st;
  }

  public boolean shouldStopPolling() {
    return stopPolling;
  }

  public void stopPolling() {
    stopPolling = true;
  }
}
