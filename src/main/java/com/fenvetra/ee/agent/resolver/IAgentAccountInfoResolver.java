package com.fenvetra.ee.agent.resolver;

/**
 * Finds the account name and access key the agent authenticates with.
 */
public interface IAgentAccountInfoResolver extends IResolver {
    /**
     * Holds what the last run found; see resolutionSucceeded.
     */
    AgentAccountInfo getAgentAccountInfo();
}
