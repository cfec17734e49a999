package com.fenvetra.ee.agent.appagent.kernel.spi;

/**
 * Process-wide facts about the agent.
 */
public interface IAgentProperties {

    boolean isDotNet();

    /**
     * Whether the agent is still in its premain phase.
     */
    boolean isInPreMain();
}
