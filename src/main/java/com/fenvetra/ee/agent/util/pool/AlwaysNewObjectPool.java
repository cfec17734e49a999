package com.fenvetra.ee.agent.util.pool;

import com.fenvetra.ee.util.logging.ILogger;

/**
 * An {@link IObjectPool} that keeps nothing: every request creates a new instance and released
 * ones are left to the garbage collector.
 */
public class AlwaysNewObjectPool implements IObjectPool {

    private final ILogger logger;

    public AlwaysNewObjectPool(ILogger logger) {
        this.logger = logger;
    }

    public Object getPooledObject(Class<?> type) {
        // Null when the class has no usable no-argument constructor or that constructor throws; a
        // warning is logged only when a logger is set.
        return SimpleObjectPool.create(type, logger);
    }

    public void releasePooledObject(Object object) {
        // nothing kept
    }
}
