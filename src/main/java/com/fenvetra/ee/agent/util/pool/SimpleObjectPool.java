package com.fenvetra.ee.agent.util.pool;

import com.fenvetra.ee.util.logging.ILogger;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

/**
 * An {@link IObjectPool} keeping released instances per class, up to
 * {@value #MAX_PER_TYPE} of each, for the thread that owns the pool (it is not synchronized).
 */
public class SimpleObjectPool implements IObjectPool {

    public static final int MAX_PER_TYPE = 16;

    private final ILogger logger;
    private final Map<Class<?>, ArrayDeque<Object>> free = new HashMap<Class<?>, ArrayDeque<Object>>();

    public SimpleObjectPool(ILogger logger) {
        this.logger = logger;
    }

    public Object getPooledObject(Class<?> type) {
        ArrayDeque<Object> q = free.get(type);
        if (q != null && !q.isEmpty()) {
            // The most recently released instance comes first. It keeps whatever state it had when
            // released, because nothing here resets it.
            return q.pop();
        }
        return create(type, logger);
    }

    public void releasePooledObject(Object object) {
        if (object == null) {
            return;
        }
        // Keyed by the exact runtime class, so a released subclass instance is handed out only for
        // requests of that subclass.
        ArrayDeque<Object> q = free.get(object.getClass());
        if (q == null) {
            q = new ArrayDeque<Object>();
            free.put(object.getClass(), q);
        }
        // Once MAX_PER_TYPE instances are kept, further released ones are dropped for the garbage
        // collector.
        if (q.size() < MAX_PER_TYPE) {
            q.push(object);
        }
    }

    static Object create(Class<?> type, ILogger logger) {
        try {
            return type.getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            if (logger != null) {
                logger.warn("Cannot create pooled instance of " + type.getName(), e);
            }
            return null;
        }
    }
}
