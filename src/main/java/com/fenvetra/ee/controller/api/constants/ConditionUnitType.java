package com.fenvetra.ee.controller.api.constants;

/**
 * Unit in which a health rule condition's threshold is given.
 */
public enum ConditionUnitType {
    /**
     * ABSOLUTE is the only unit here that is not relative to a baseline.
     */
    ABSOLUTE,
    BASELINE_STANDARD_DEVIATION,
    BASELINE_PERCENTAGE,
    BASELINE_PERCENTILE;
}
