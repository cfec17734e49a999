package com.fenvetra.ee.agent.configuration.channel;

/**
 * A state of a configuration channel; each refresh asks the current state for its next step.
 */
public interface IConfigurationState {
    /**
     * Called with the channel's own context on each refresh, and only while that context does not
     * say to stop polling.
     */
    void nextTransition(IConfigurationContext context);
}
