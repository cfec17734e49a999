package com.fenvetra.ee.agent.util.pool;

/**
 * Hands out instances of classes with a no-argument constructor and takes them back for reuse.
 */
public interface IObjectPool {

    /** An instance of {@code type}, reused or new; null when one cannot be created. */
    Object getPooledObject(Class<?> type);

    /** Gives an instance back; the caller must not use it afterwards. */
    void releasePooledObject(Object object);
}
