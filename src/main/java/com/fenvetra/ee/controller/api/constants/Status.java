package com.fenvetra.ee.controller.api.constants;

/**
 * The common execution status.
 */
public enum Status {

    /**
     * The constants are declared in the order WARNING, SUCCESS, ERROR, so ordinal() does not rank
     * severity.
     */
    WARNING,

    SUCCESS,

    ERROR
}
