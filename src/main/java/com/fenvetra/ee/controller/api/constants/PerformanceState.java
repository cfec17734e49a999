package com.fenvetra.ee.controller.api.constants;

/**
 * Health of an entity as the controller deduces it.
 */
public enum PerformanceState {
    /**
     * Declared best to worst, then UNKNOWN, so compareTo ranks UNKNOWN above CRITICAL.
     */
    NORMAL,
    WARNING,
    CRITICAL,
    UNKNOWN;
}
