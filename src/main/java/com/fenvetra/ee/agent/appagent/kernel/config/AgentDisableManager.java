package com.fenvetra.ee.agent.appagent.kernel.config;

import com.fenvetra.ee.util.logging.ILogger;

/**
 * The agent counts as disabled while the controller's configuration says so; metric reporting
 * also stops while the controller refuses the agent's metric data.
 */
public class AgentDisableManager implements IAgentDisableManager {

    private final ILogger logger;
    /**
     * Two independent switches, each written only by its own channel; volatile so readers on other
     * threads see the latest value without locking.
     */
    private volatile boolean disabledByConfigChannel;
    private volatile boolean disabledByDataChannel;

    public AgentDisableManager(ILogger logger) {
        this.logger = logger;
    }

    @Override
    public boolean isAgentDisabled() {
        return disabledByConfigChannel;
    }

    @Override
    public boolean isAgentMetricReportingDisabled() {
        // A configuration-channel disable also stops reporting, while a data-channel disable stops
        // only reporting and leaves the agent on.
        return disabledByConfigChannel || disabledByDataChannel;
    }

    @Override
    public void setAgentDisabledByConfigChannel(boolean disabled) {
        // Logs only on a change, so identical answers from repeated polls stay quiet.
        if (disabled != disabledByConfigChannel) {
            logger.info("Agent " + (disabled ? "disabled" : "enabled") + " by the configuration channel");
        }
        disabledByConfigChannel = disabled;
    }

    @Override
    public void setAgentDisabledByDataChannel(boolean disabled) {
        if (disabled != disabledByDataChannel) {
            logger.info("Agent metric reporting " + (disabled ? "disabled" : "enabled") + " by the data channel");
        }
        disabledByDataChannel = disabled;
    }
}
