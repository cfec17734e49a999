package com.fenvetra.ee.agent.util.transactionmonitor;

import java.sql.ResultSet;

/**
 * Checks on the return value of a JDBC exit call.
 */
public final class EntryExitPointTypeUtilsHelper {

    private EntryExitPointTypeUtilsHelper() {
    }

    /** Whether a JDBC call returned a result set. */
    public static boolean isResultSet(Object returnValue) {
        // False for null and for any non-ResultSet value.
        return returnValue instanceof ResultSet;
    }
}
