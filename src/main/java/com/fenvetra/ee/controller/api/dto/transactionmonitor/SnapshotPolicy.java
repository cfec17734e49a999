package com.fenvetra.ee.controller.api.dto.transactionmonitor;

/**
 * Why a transaction snapshot was collected.
 */
public enum SnapshotPolicy {
    OCCURRENCE_SAMPLING,
    TIME_SAMPLING,
    ERROR_SAMPLING,
    STALL_SAMPLING,
    SLA_FAILURE,
    HOTSPOT,
    HOTSPOT_LEARN,
    CONTINUING,
    CROSS_APP_POLICY,
    ON_DEMAND,
    APPLICATION_STARTUP,
    INFLIGHT_SLOW_SESSION,
    DIAGNOSTIC_SESSION,
    SLOW_DIAGNOSTIC_SESSION,
    ERROR_DIAGNOSTIC_SESSION,
    POLICY_FAILURE_DIAGNOSTIC_SESSION;
}
