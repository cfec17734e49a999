package com.fenvetra.ee.controller.api.constants;

/**
 * Kind of application diagnostic data (ADD) an agent registers with the controller.
 */
public enum ApplicationDiagnosticDataType {
    /**
     * valueOf and name() use these exact names; renaming one changes both.
     */
    ERROR,
    THREAD_TASK,
    SERVICE_ENDPOINT;
}
