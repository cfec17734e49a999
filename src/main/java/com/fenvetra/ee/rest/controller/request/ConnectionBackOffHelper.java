package com.fenvetra.ee.rest.controller.request;

/**
 * Backs off from a controller that cannot be reached: after each run of consecutive connection
 * failures the next attempt waits twice as long as the one before (1 second doubling up to a
 * minute); a request made within the wait is held back.
 */
public class ConnectionBackOffHelper {

    static final long INITIAL_WAIT_MILLIS = 1000L;

    static final long MAX_WAIT_MILLIS = 60 * 1000L;

    private long lastFailureCount;

    private long nextAttemptAt;

    /**
     * Whether a request that follows the given number of consecutive connection failures is held
     * back now.
     */
    public synchronized boolean isRequestOverConnectionLimit(int connectionFailures) {
        long now = System.currentTimeMillis();
        if (connectionFailures <= 0) {
            lastFailureCount = 0;
            nextAttemptAt = 0;
            return false;
        }
        // A new failure count starts a fresh wait and holds this request back.
        if (connectionFailures != lastFailureCount) {
            lastFailureCount = connectionFailures;
            // Capping the shift at 20 keeps 1000 << shift far from overflow. For example, 3
            // failures wait 4000 ms, and from 7 failures on (64000 ms) the one-minute cap applies.
            int shift = Math.min(connectionFailures - 1, 20);
            long wait = Math.min(INITIAL_WAIT_MILLIS << shift, MAX_WAIT_MILLIS);
            nextAttemptAt = now + wait;
            return true;
        }
        return now < nextAttemptAt;
    }
}
