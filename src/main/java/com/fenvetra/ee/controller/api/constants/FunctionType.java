package com.fenvetra.ee.controller.api.constants;

/**
 * Function applied to a metric's values in a health rule condition.
 */
public enum FunctionType {
    /**
     * Declaration order is ordinal order; add new functions after GROUP_COUNT.
     */
    VALUE,
    MIN,
    MAX,
    SUM,
    COUNT,
    CURRENT,
    GROUP_COUNT;
}
