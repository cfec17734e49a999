package com.fenvetra.ee.controller.api.constants;

/**
 * Texts shown for a {@link ConditionOperator}.
 */
public final class ConditionOperatorHelper {

    private ConditionOperatorHelper() {
    }

    public static String getDisplayName(ConditionOperator operator) {
        // Null shows as an empty string rather than failing.
        if (operator == null) {
            return "";
        }
        switch (operator) {
            case LESS_THAN: return "<";
            case LESS_THAN_EQUALS: return "<=";
            case GREATER_THAN: return ">";
            case GREATER_THAN_EQUALS: return ">=";
            case EQUALS: return "==";
            case NOT_EQUALS: return "!=";
            // Reached only by constants without a symbol above; they show their enum name.
            default: return operator.name();
        }
    }

    /** For a baseline condition the operator reads as "below"/"above" the baseline. */
    public static String getDisplayNameForBaseline(ConditionOperator operator) {
        if (operator == null) {
            return "";
        }
        switch (operator) {
            case LESS_THAN:
            // Strict and non-strict forms read alike: "<" and "<=" both give "is lower than".
            case LESS_THAN_EQUALS:
                return "is lower than";
            case GREATER_THAN:
            case GREATER_THAN_EQUALS:
                return "is greater than";
            case EQUALS:
                return "is equal to";
            // Covers NOT_EQUALS and any constant added later, which would also read "is not equal
            // to".
            default:
                return "is not equal to";
        }
    }
}
