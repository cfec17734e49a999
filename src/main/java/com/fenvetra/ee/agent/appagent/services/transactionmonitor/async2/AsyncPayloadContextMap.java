package com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Finds the asynchronous transaction a request object belongs to: the entry interceptors register
 * the transaction under its payload object (by identity) when the entry method hands the request
 * off, and the completion interceptors and error reporting look it up (and remove it) later, on
 * whatever thread completes it. At most MAX_ENTRIES are kept; the oldest are dropped beyond that.
 */
@Singleton
public class AsyncPayloadContextMap
{
    /**
     * When the map is full, each new payload first costs a full scan in dropOldest.
     */
    public static final int MAX_ENTRIES = 10000;

    /**
     * Keys match by identity, so two distinct payloads that are equals() get separate entries.
     * Iterating the map requires holding its lock (see containsTransaction).
     */
    private final Map<Object, AsyncTransactionContext> contexts =
            Collections.synchronizedMap(new IdentityHashMap<Object, AsyncTransactionContext>());

    @Inject
    public AsyncPayloadContextMap()
    {
    }

    public AsyncTransactionContext get(Object payload)
    {
        return payload == null ? null : contexts.get(payload);
    }

    public void put(Object payload, AsyncTransactionContext context)
    {
        if (payload == null || context == null)
        {
            return;
        }
        synchronized (contexts)
        {
            // Replacing the entry of a payload already present does not grow the map, so nothing
            // is dropped.
            if (contexts.size() >= MAX_ENTRIES && !contexts.containsKey(payload))
            {
                dropOldest();
            }
            contexts.put(payload, context);
        }
    }

    /**
     * Must be called while holding the lock on contexts. On equal start times the first entry
     * iterated is dropped.
     */
    private void dropOldest()
    {
        Object oldestKey = null;
        long oldest = Long.MAX_VALUE;
        for (Map.Entry<Object, AsyncTransactionContext> entry : contexts.entrySet())
        {
            if (entry.getValue().getStartTime() < oldest)
            {
                oldest = entry.getValue().getStartTime();
                oldestKey = entry.getKey();
            }
        }
        if (oldestKey != null)
        {
            contexts.remove(oldestKey);
        }
    }

    public AsyncTransactionContext remove(Object payload)
    {
        return payload == null ? null : contexts.remove(payload);
    }

    /**
     * Whether some payload is registered for the transaction.
     */
    public boolean containsTransaction(ICurrentTransactionContext ctc)
    {
        // Iterating a synchronizedMap's view needs the map's own lock. Without it a concurrent put
        // or remove can throw ConcurrentModificationException.
        synchronized (contexts)
        {
            for (AsyncTransactionContext context : contexts.values())
            {
                // Compared by identity: the same transaction registered under a new payload
                // counts.
                if (context.getCtc() == ctc)
                {
                    return true;
                }
            }
        }
        return false;
    }

    public int size()
    {
        return contexts.size();
    }
}
