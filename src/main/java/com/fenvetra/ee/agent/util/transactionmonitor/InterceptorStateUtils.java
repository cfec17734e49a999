package com.fenvetra.ee.agent.util.transactionmonitor;

/**
 * Combines the state an entry interceptor's superclass returned at method begin with whether the
 * interceptor itself set up the correlation context (and must release it at method end).
 */
public final class InterceptorStateUtils {

    /** The state returned when only the correlation context needs releasing. */
    public static final Object OWNS_CRC_STATE = Boolean.TRUE;

    private InterceptorStateUtils() {
    }

    /**
     * {@code state} when the superclass returned one; otherwise a non-null marker when
     * {@code ownsCrc}, so that the end callback still runs its release path; otherwise null.
     */
    public static Object mergeStatus(Object state, boolean ownsCrc) {
        // A non-null superclass state passes through unchanged, and ownsCrc is then not encoded in
        // the result.
        if (state != null) {
            return state;
        }
        return ownsCrc ? OWNS_CRC_STATE : null;
    }
}
