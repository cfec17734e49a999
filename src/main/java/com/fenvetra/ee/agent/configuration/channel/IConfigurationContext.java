/*
 * Holds the current configuration state and a stop-polling flag.
 */
package com.fenvetra.ee.agent.configuration.channel;

public interface IConfigurationContext {
  public IConfigurationState getCurrentState();

  public void setNextState(IConfigurationState state);

  public boolean shouldStopPolling();

  public void stopPolling();
}
