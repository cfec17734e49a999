package com.fenvetra.ee.controller.api.constants;

/**
 * Texts shown for a {@link ConditionUnitType}.
 */
public final class ConditionUnitTypeHelper {

    private ConditionUnitTypeHelper() {
    }

    public static String getDisplayName(ConditionUnitType unitType) {
        // Null shows as an empty string rather than failing.
        if (unitType == null) {
            return "";
        }
        switch (unitType) {
            case ABSOLUTE: return "Absolute Value";
            case BASELINE_STANDARD_DEVIATION: return "Baseline Standard Deviation";
            case BASELINE_PERCENTAGE: return "Baseline Percentage";
            case BASELINE_PERCENTILE: return "Baseline Percentile";
            // A constant added later shows its enum name until it gets a label here.
            default: return unitType.name();
        }
    }
}
