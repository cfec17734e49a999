package com.fenvetra.ee.agent.resolver;

/**
 * Finds the application, tier and node the agent registers as.
 */
public interface IAgentRegistrationInfoResolver extends IResolver {
    /**
     * Holds what the last run found; see resolutionSucceeded.
     */
    AgentRegistrationInfo getAgentRegistrationInfo();
}
