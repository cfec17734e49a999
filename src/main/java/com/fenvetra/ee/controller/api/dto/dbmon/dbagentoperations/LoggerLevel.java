package com.fenvetra.ee.controller.api.dto.dbmon.dbagentoperations;

/**
 * Log levels a database agent can be switched to.
 */
public enum LoggerLevel {
    /**
     * Ordinals run from TRACE at 0 to ERROR at 4, in the order listed.
     */
    TRACE,
    DEBUG,
    INFO,
    WARN,
    ERROR;
}
