package com.fenvetra.ee.controller.api.constants;

/**
 * Lowest Python log level that the agent reports as an error.
 */
public enum PythonErrorLevel {
    /**
     * Rising severity: compareTo ranks INFO lowest and ERROR highest.
     */
    INFO,
    WARNING,
    ERROR;
}
