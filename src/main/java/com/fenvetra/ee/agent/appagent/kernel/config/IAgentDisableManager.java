package com.fenvetra.ee.agent.appagent.kernel.config;

/**
 * Knows whether the agent, or only its metric reporting, is switched off and by whom.
 */
public interface IAgentDisableManager {

    boolean isAgentDisabled();

    /**
     * Reporting can be off while the agent itself still runs.
     */
    boolean isAgentMetricReportingDisabled();

    void setAgentDisabledByConfigChannel(boolean disabled);

    void setAgentDisabledByDataChannel(boolean disabled);
}
