package com.fenvetra.ee.controller.api.constants;

/**
 * Operations that the controller can ask a database agent to run.
 */
public enum DBAgentOperations {
    /**
     * Add new operations at the end so existing ordinals stay the same.
     */
    THREAD_DUMP,
    CHANGE_LOGGER_LEVEL,
    RESTART;
}
