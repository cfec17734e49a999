package com.fenvetra.ee.controller.api.constants;

/**
 * State of an operation that the controller asked an app agent to run.
 */
public enum AppAgentOperationStatus {
    /**
     * Declaration order is ordinal order, so reordering changes ordinal() and compareTo.
     */
    NEW,
    IN_PROGRESS,
    SUCCESS,
    FAILED,
    TIMED_OUT,
    CANCELLED;
}
