package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.resolution;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitTracker;
import com.fenvetra.ee.agent.util.javalang.ADLong;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The backend resolution a strategy built from one configuration response: per backend (exit id)
 * where it resolves to, and the backends the controller deleted.
 */
public class AgentExitInfo
{
    /**
     * Exit ids map to their trackers. Being a ConcurrentHashMap, it rejects null keys and values.
     */
    private final Map<ADLong, ExitTracker> exitIdVsExitTracker = new ConcurrentHashMap<ADLong, ExitTracker>();
    private final Set<Long> deletedBackends = new HashSet<Long>();

    public Map<ADLong, ExitTracker> getExitIdVsExitTracker()
    {
        return exitIdVsExitTracker;
    }

    /**
     * This is the live set, not a copy; strategies add to it directly.
     */
    public Set<Long> getDeletedBackends()
    {
        return deletedBackends;
    }
}
