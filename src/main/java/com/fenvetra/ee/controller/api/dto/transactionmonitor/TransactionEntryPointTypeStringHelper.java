package com.fenvetra.ee.controller.api.dto.transactionmonitor;

/**
 * Converts entry point types to and from their names.
 */
public final class TransactionEntryPointTypeStringHelper {


    private TransactionEntryPointTypeStringHelper() {
    }

    public static String getString(TransactionEntryPointType type) {
        return type == null ? null : type.name();
    }

    /** The type of the name, or null when the name is not a legacy type. */
    public static TransactionEntryPointType getEnum(String name) {
        // The check comes first because valueOf throws IllegalArgumentException on unknown names
        // and NullPointerException on null. With it, both return null.
        return TransactionEntryPointTypeHelper.isLegacyType(name) ? TransactionEntryPointType.valueOf(name) : null;
    }
}
