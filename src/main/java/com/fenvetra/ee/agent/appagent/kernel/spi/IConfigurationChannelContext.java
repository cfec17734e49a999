package com.fenvetra.ee.agent.appagent.kernel.spi;

/**
 * What the configuration channel shares with those that build its requests.
 */
public interface IConfigurationChannelContext {

    /**
     * Lets request builders reach the life cycle manager and its running services.
     */
    ILifeCycleManager getLifeCycleManager();

    /**
     * @return true until the first registration request has been answered
     */
    boolean isInitialAgentRegistrationAttempt();

    void setAgentReEnableTriggered(boolean agentReEnableTriggered);
}
