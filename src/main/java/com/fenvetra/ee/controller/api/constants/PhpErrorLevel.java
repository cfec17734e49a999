package com.fenvetra.ee.controller.api.constants;

/**
 * Lowest PHP error level that the agent reports.
 */
public enum PhpErrorLevel {
    /**
     * Rising severity: compareTo ranks NOTICE lowest and ERROR highest.
     */
    NOTICE,
    WARNING,
    ERROR;
}
