package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

/**
 * What a match rule is matched against: the request of an entry point (HTTP request, message,
 * invoked method...). Payload instances are taken from the thread's payload pool and given back
 * between requests; a payload that outlives its interceptor call (kept by the request context) is
 * released when the enclosing transaction ends instead.
 *
 * The pooling members have the answers of a payload that is never pooled, which is right for
 * shared stateless payloads; pooled payload classes override them.
 */
public interface IMatchPointPayload
{
    /** Drops the request the payload was initialised with. */
    default void reset()
    {
        // a payload without request state has nothing to drop
    }

    /** Whether the payload is released only when the enclosing transaction ends. */
    default boolean shouldReleaseOnEnclosingTransactionEnd()
    {
        // Default false: a payload that is never pooled is never held for the end of the enclosing
        // transaction.
        return false;
    }

    default void setReleaseOnEnclosingTransactionEnd(boolean shouldRelease)
    {
        // a payload that is never pooled is never released
    }

    /** Whether the payload is handed out and serving a request. */
    default boolean isInUse()
    {
        // A payload that is never pooled is neither handed out nor in a pool. isInPool gives the
        // same answer, and pooled classes override both.
        return false;
    }

    /** Whether the payload sits in a pool, waiting to be handed out. */
    default boolean isInPool()
    {
        return false;
    }

    /** Marks the payload handed out. */
    default void acquire()
    {
        // a payload that is never pooled keeps no hand-out state
    }

    /** Marks the payload given back. */
    default void release()
    {
        // a payload that is never pooled keeps no hand-out state
    }
}
