package com.fenvetra.ee.controller.api.dto.transactionmonitor;

/**
 * Which entry point type names are the legacy (enum) types.
 */
public final class TransactionEntryPointTypeHelper {


    private TransactionEntryPointTypeHelper() {
    }

    /** Whether the name is the name of a TransactionEntryPointType constant. */
    public static boolean isLegacyType(String entryPointTypeString) {
        if (entryPointTypeString == null) {
            return false;
        }
        // The match is exact and case sensitive: "SERVLET" matches, "Servlet" does not.
        for (TransactionEntryPointType type : TransactionEntryPointType.values()) {
            if (type.name().equals(entryPointTypeString)) {
                return true;
            }
        }
        return false;
    }
}
