package com.fenvetra.ee.controller.api.constants;

/**
 * How the values of one metric over several minutes are combined: AVERAGE, SUM or the CURRENT (last) value.
 */
public enum MetricTimeRollupType {
    /**
     * valueOf needs these exact names; reordering changes ordinal().
     */
    AVERAGE,
    SUM,
    CURRENT;
}
