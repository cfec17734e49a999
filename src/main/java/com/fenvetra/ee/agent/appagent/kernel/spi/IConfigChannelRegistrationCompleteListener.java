package com.fenvetra.ee.agent.appagent.kernel.spi;

/**
 * Told when the node has registered with the controller (and again when the controller's id
 * changes, for listeners registered for that).
 */
public interface IConfigChannelRegistrationCompleteListener {
    /**
     * The channel is passed in so the listener can read the ids it was given.
     */
    void registrationComplete(IConfigurationChannel configChannel);
}
