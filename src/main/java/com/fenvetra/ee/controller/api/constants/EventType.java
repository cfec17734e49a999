package com.fenvetra.ee.controller.api.constants;

/**
 * Type of an event that an agent reports to the controller.
 */
public enum EventType {
    /**
     * The REG_LIMIT_REACHED types differ by which registration limit was hit; keep declaration
     * order stable.
     */
    AGENT_EVENT,
    AGENT_DIAGNOSTICS,
    AGENT_METRIC_BLACKLIST_REG_LIMIT_REACHED,
    AGENT_ADD_BLACKLIST_REG_LIMIT_REACHED,
    AGENT_ASYNC_ADD_REG_LIMIT_REACHED,
    AGENT_CONFIGURATION_ERROR,
    APPLICATION_ERROR,
    CUSTOM,
    POLICY_OPEN_WARNING,
    POLICY_OPEN_CRITICAL,
    POLICY_CLOSE;
}
