package com.fenvetra.ee.controller.api.constants;

/**
 * How the values of one metric from several nodes are combined into a tier value: INDIVIDUAL averages them, COLLECTIVE adds them up.
 */
public enum MetricClusterRollupType {
    /**
     * valueOf needs these exact names; reordering changes ordinal().
     */
    INDIVIDUAL,
    COLLECTIVE;
}
