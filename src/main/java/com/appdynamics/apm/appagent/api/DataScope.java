package com.appdynamics.apm.appagent.api;

/**
 * Where custom data added to a transaction is reported.
 */
public enum DataScope {
    /** Only with the transaction's snapshots. */
    SNAPSHOTS_ONLY,
    /** With snapshots and analytics. */
    ALL
}
