package com.fenvetra.ee.agent.appagent.kernel.spi;

/**
 * A state of the configuration channel (unregistered, registering, initialized...).
 */
public interface IConfigurationChannelState {
    /**
     * The state's name, for showing which state the channel is in.
     */
    String getName();
}
