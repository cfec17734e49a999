package com.fenvetra.ee.controller.api.constants;

/**
 * How a metric interval without data is treated: a REGULAR_COUNTER leaves it empty, a RATE_COUNTER counts it as zero.
 */
public enum MetricHoleHandlingType {
    /**
     * valueOf needs these exact names; reordering changes ordinal().
     */
    REGULAR_COUNTER,
    RATE_COUNTER;
}
