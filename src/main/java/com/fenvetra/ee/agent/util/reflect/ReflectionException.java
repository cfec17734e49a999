package com.fenvetra.ee.agent.util.reflect;

/**
 * A reflective lookup or call failed. {@link #isCached()} tells that the same lookup had failed
 * before and the failure was answered from the cache of failed lookups, so callers can log only
 * the first failure of each kind.
 */
public class ReflectionException extends Exception {

    private static final long serialVersionUID = 1L;

    private final boolean cached;

    public ReflectionException(String message) {
        this(message, null, false);
    }

    public ReflectionException(String message, Throwable cause) {
        this(message, cause, false);
    }

    /**
     * Only this constructor can set cached. The shorter ones always report a fresh failure, which
     * callers then log.
     */
    public ReflectionException(String message, Throwable cause, boolean cached) {
        super(message, cause);
        this.cached = cached;
    }

    public boolean isCached() {
        return cached;
    }
}
