package com.fenvetra.ee.controller.api.constants;

/**
 * How much instrumentation an application is configured for.
 */
public enum InstrumentationLevel {
    /**
     * Only two levels; compareTo ranks DEVELOPMENT below PRODUCTION.
     */
    DEVELOPMENT,
    PRODUCTION;
}
