package com.fenvetra.ee.controller.api.dto.dbmon.dbagentoperations;

/**
 * State of an operation a database agent runs.
 */
public enum DBAgentOperationStatus {
    /**
     * Serialized by name, so renaming a status breaks reading stored ones.
     */
    IN_PROGRESS,
    SUCCESS,
    FAILED;
}
