package com.fenvetra.ee.util.dtobootimpl;

/**
 * Event severities as the boot code names them; the twin of the controller's
 * NotificationSeverity.
 */
public enum NotificationSeverityBoot {
    /**
     * Names must match NotificationSeverity, because conversion is by name.
     */
    INFO,
    WARN,
    ERROR
}
