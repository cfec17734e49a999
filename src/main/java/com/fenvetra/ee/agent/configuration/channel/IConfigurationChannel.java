package com.fenvetra.ee.agent.configuration.channel;

import com.fenvetra.ee.config.IConfigurationListener;

import java.util.List;

/**
 * A channel that polls the controller for an agent's configuration and hands each new
 * configuration to its listeners.
 */
public interface IConfigurationChannel {

    String getControllerHost();

    int getControllerPort();

    String getMachineId();

    String getAgentId();

    IConfigurationContext getConfigurationContext();

    /**
     * Runs the current state's next transition once.
     */
    void refreshConfiguration();

    List<IConfigurationListener> getConfigListeners();

    void registerPropertyListener(IConfigurationListener listener);

    void unRegisterPropertyListener(IConfigurationListener listener);

    /**
     * Reset, increment and read are separate calls, so a check-then-act across them is not atomic.
     */
    void resetConsecutiveFailureCount();

    void incrementConsecutiveFailureCount();

    int getConsecutiveFailureCount();
}
