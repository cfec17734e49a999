package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.collections.bounded.IBoundedCollection;

import java.util.Map;

/**
 * Shrinks a bounded cache while the agent is in heap optimised mode: the bound drops to a tenth
 * of the normal one (at least {@link #MIN_OPTIMISED_BOUND}) and the entries above it are dropped;
 * leaving the mode restores the normal bound. A map that is not bounded is only cleared when the
 * mode starts.
 */
public class AgentHeapOptimisedModeObserver<K, V> implements HeapOptimisationConfiguration.IHeapOptimisedModeObserver
{
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.AgentHeapOptimisedModeObserver");

    static final int MIN_OPTIMISED_BOUND = 100;

    private final Map<K, V> map;
    private final int normalBound;
    private final String name;

    public AgentHeapOptimisedModeObserver(Map<K, V> map, int normalBound, String name)
    {
        this.map = map;
        this.normalBound = normalBound;
        this.name = name;
    }

    int getOptimisedBound()
    {
        // With normal bound 5000 the result is 500. With 500 it is 100, since 50 is raised to the
        // minimum. With 60 it stays 60, because the optimised bound never exceeds the normal one.
        return Math.min(normalBound, Math.max(MIN_OPTIMISED_BOUND, normalBound / 10));
    }

    @Override
    public void onHeapOptimisedModeChanged(boolean heapOptimisedMode)
    {
        int bound = heapOptimisedMode ? getOptimisedBound() : normalBound;
        if (map instanceof IBoundedCollection)
        {
            ((IBoundedCollection) map).setNewUpperBound(bound);
        }
        // Any map over the new bound is cleared completely, not trimmed. Leaving the mode never
        // clears.
        if (heapOptimisedMode && map.size() > bound)
        {
            map.clear();
        }
        logger.info("Heap optimised mode " + (heapOptimisedMode ? "on" : "off") + ": " + name + " bound set to " + bound);
    }

    @Override
    public String toString()
    {
        return "AgentHeapOptimisedModeObserver[" + name + "]";
    }
}
