package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.cache;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;

import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Links a ResultSet to the snapshot exit call of the statement that returned it, per thread, so
 * that time spent reading rows can be added to that call. The link lives until the thread's
 * transaction ends (clearCacheForCurrentThread). The transaction monitor sets {@link #disabled}
 * from its "enable-resultset-tracking" property.
 */
public final class ResultSetTracker {

    /** When true nothing is tracked. */
    public static volatile boolean disabled = false;

    /**
     * Once a thread tracks this many result sets, only ones already tracked are updated, and new
     * ones are dropped until the thread's map is cleared.
     */
    static final int MAX_TRACKED_PER_THREAD = 500;

    /**
     * Made on a thread's first tracked result set.
     */
    private static final ThreadLocal<Map<Object, SnapshotExitCall>> TRACKED = new ThreadLocal<Map<Object, SnapshotExitCall>>();

    private ResultSetTracker() {
    }

    public static void trackResultSetWithSECPartOfCGCorrespondingToStmt(Object resultSet, SnapshotExitCall snapshotExitCall) {
        if (disabled || resultSet == null || snapshotExitCall == null) {
            return;
        }
        Map<Object, SnapshotExitCall> tracked = TRACKED.get();
        if (tracked == null) {
            // Result sets are compared by identity, so driver equals() and hashCode() are never
            // called.
            tracked = new IdentityHashMap<Object, SnapshotExitCall>();
            TRACKED.set(tracked);
        }
        if (tracked.size() < MAX_TRACKED_PER_THREAD || tracked.containsKey(resultSet)) {
            tracked.put(resultSet, snapshotExitCall);
        }
    }

    /**
     * The exit call the result set belongs to, or null.
     */
    public static SnapshotExitCall getSnapshotExitCall(Object resultSet) {
        Map<Object, SnapshotExitCall> tracked = TRACKED.get();
        return tracked == null || resultSet == null ? null : tracked.get(resultSet);
    }

    public static void clearCacheForCurrentThread() {
        // Drops the whole map. The next tracked result set makes a new one.
        TRACKED.remove();
    }
}
