package com.fenvetra.ee.agent.appagent.kernel.spi;

/**
 * What every agent flavour (Java agent, proxy) tells about itself.
 */
public interface IAgentDelegateBase {
    /**
     * A human-readable description of this agent flavour.
     */
    String getAgentDescription();
}
