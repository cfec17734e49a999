package com.fenvetra.ee.controller.api.dto.dbmon;

/**
 * Operating system of a monitored database host.
 */
public enum DBHostOS {
    /**
     * Constants are serialized by name, so renaming one breaks reading older data.
     */
    LINUX,
    WINDOWS,
    AIX,
    SOLARIS,
    HPUX,
    RDS,
    OTHER;
}
