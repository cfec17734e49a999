package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.util.collections.poolable.PoolingHashMap;

import java.util.Map;

/**
 * Tells whether the maps of exit calls handed around with snapshots came from the pool, so that
 * only pooled maps are given back to it.
 */
public class SnapshotExitCallSummaryHelper
{
    private SnapshotExitCallSummaryHelper()
    {
    }

    public static boolean isPoolingHashMap(Map<?, ?> map)
    {
        return map instanceof PoolingHashMap;
    }

    /**
     * This is the same instanceof test as isPoolingHashMap. Only the outer map is checked, not the
     * maps it holds.
     */
    public static boolean isPoolingHashMapNested(Map<?, ? extends Map<?, ?>> map)
    {
        return map instanceof PoolingHashMap;
    }
}
