package com.fenvetra.ee.controller.api.dto.transactionmonitor;

/**
 * How a request went for its user.
 */
public enum RequestUserExperience {
    /**
     * Enum compareTo and ordinal follow this declaration order, so reordering the constants
     * changes both.
     */
    NORMAL,
    SLOW,
    VERY_SLOW,
    STALL,
    ERROR;
}
