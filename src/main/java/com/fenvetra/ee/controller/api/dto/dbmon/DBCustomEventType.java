/*
 * Names the kinds of database custom event a DBCustomEvent can hold: AG listener and replica
 * states, connection up or down, failovers, replication, blocking, deadlocks and backup checks.
 */
package com.fenvetra.ee.controller.api.dto.dbmon;

import com.appdynamics.ui.codegen.annotations.TSCodeGen;
import com.appdynamics.ui.codegen.annotations.UiCodeGen;

@TSCodeGen(
        exclude = true
)
@UiCodeGen
public enum DBCustomEventType {
	AG_LISTENER_IP_NOT_ONLINE,
    AG_REPLICA_DISCONNECTED,
    AG_REPLICA_NOT_SYNCHRONIZING,
	AG_LISTENER_ONLINE,
    AG_REPLICA_CONNECTED,
    AG_REPLICA_SYNCHRONIZED,
    DB_CONNECTION_DOWN,
    DB_CONNECTION_UP,
    CLUSTER_FAILOVER,
    FCI_FAILOVER,
    REPLICATION_FAILURE,
    BLOCKING_SESSION,
    DEADLOCK,
	DAYS_SINCE_FULL_BACKUP,
	DAYS_NO_FULL_BACKUP,
	HOURS_LOG_BACKUP,
	BACKUP,
	BACKUP_SUCCESSFUL,
	BACKUP_FAILED,
	/**
	 * The trailing comma before the closing brace is valid enum syntax.
	 */
	DAYS_SINCE_FULL_BACKUP_PDB,
}
