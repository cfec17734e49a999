package com.fenvetra.ee.util.dtobootimpl;

/**
 * Agent event types as the boot code names them; the twin of the controller's EventType.
 */
public enum EventTypeBoot {
    /**
     * Names must match EventType exactly, because EventTypeConverter maps by name.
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
    POLICY_CLOSE
}
