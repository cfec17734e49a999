package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Counts the requests that were sent to the overflow business transaction, per original BT name
 * and type, between two reports. The number of distinct names is bounded; once the bound is
 * reached, {@link #isWithinBTOverflowLimits()} turns false and callers count every further
 * overflow under one shared name.
 */
@Singleton
public class BTOverflowCounter
{
    public static final int DEFAULT_MAX_DISTINCT_NAMES = 200;

    private final int maxDistinctNames;
    private final ConcurrentHashMap<String, AtomicLong> counts = new ConcurrentHashMap<String, AtomicLong>();

    @Inject
    public BTOverflowCounter()
    {
        this(DEFAULT_MAX_DISTINCT_NAMES);
    }

    public BTOverflowCounter(int maxDistinctNames)
    {
        this.maxDistinctNames = maxDistinctNames;
    }

    public boolean isWithinBTOverflowLimits()
    {
        // Counts the names held now, so a drain frees room under the limit again.
        return counts.size() < maxDistinctNames;
    }

    public void incrementBTOverflowCount(String btName, BusinessTransactionType type)
    {
        String key = key(btName, type);
        // No allocation when the key already exists. putIfAbsent settles racing first increments,
        // and the loser uses the winner's counter, so no count is lost.
        AtomicLong count = counts.get(key);
        if (count == null)
        {
            AtomicLong fresh = new AtomicLong();
            count = counts.putIfAbsent(key, fresh);
            if (count == null)
            {
                count = fresh;
            }
        }
        // The limit is not checked here; callers check isWithinBTOverflowLimits first.
        count.incrementAndGet();
    }

    public long getCount(String btName, BusinessTransactionType type)
    {
        AtomicLong count = counts.get(key(btName, type));
        return count == null ? 0L : count.get();
    }

    /**
     * @return the counts gathered since the last call, keyed "type:name"; the counter starts
     * again from empty
     */
    public Map<String, Long> drainCounts()
    {
        if (counts.isEmpty())
        {
            // Returns an immutable empty map when nothing was counted.
            return Collections.emptyMap();
        }
        Map<String, Long> snapshot = new HashMap<String, Long>();
        for (String key : counts.keySet())
        {
            // Keys are removed one by one rather than by clear(). A key counted again after its
            // removal starts a new counter, which the next drain reports.
            AtomicLong removed = counts.remove(key);
            if (removed != null)
            {
                snapshot.put(key, removed.get());
            }
        }
        return snapshot;
    }

    private static String key(String btName, BusinessTransactionType type)
    {
        // A null type is keyed "UNKNOWN", for example "UNKNOWN:checkout". A null name gives
        // "TYPE:null".
        return (type == null ? "UNKNOWN" : type.name()) + ":" + btName;
    }
}
