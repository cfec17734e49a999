package com.fenvetra.ee.agent.configuration.channel;

/**
 * Base of the configuration states: keeps the channel the state works on.
 */
public abstract class AConfigurationState implements IConfigurationState {

    /**
     * Set at construction; a state works on a single channel.
     */
    private final IConfigurationChannel channel;

    protected AConfigurationState(IConfigurationChannel channel) {
        this.channel = channel;
    }

    public IConfigurationChannel getChannel() {
        return channel;
    }
}
