package com.fenvetra.ee.agent.appagent.services.transactionmonitor.topk;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.topk.datastructures.SummaryStats;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps one SummaryStats per backend (to component and exit call name). Not thread-safe by itself:
 * TopBackendsProcessor calls it under its mutex.
 */
public class TopKAlgorithm implements ITopKAlgorithm
{
    /**
     * How many distinct details a backend may track in one interval; further details are counted
     * only when one already tracked is hit again.
     */
    static final int MAX_DETAILS_PER_BACKEND = 100;

    private Map<String, SummaryStats> stats = new HashMap<String, SummaryStats>();

    @Override
    public void process(String toComponentId, String exitCallName, String snapshotGuid, int count, int timeTaken,
                        int maxTimeTaken, int minTimeTaken, String detail)
    {
        // Calls without a backend or detail, and empty batches, are dropped. Keeping count above
        // zero also stops SummaryStats.add from dividing by zero.
        if (toComponentId == null || detail == null || count <= 0)
        {
            return;
        }
        // Example: component "7" and exit call "JDBC" give the key "7|JDBC". A null exitCallName
        // becomes "null" in the key.
        String key = toComponentId + "|" + exitCallName;
        SummaryStats summary = stats.get(key);
        if (summary == null)
        {
            summary = new SummaryStats(toComponentId, exitCallName, MAX_DETAILS_PER_BACKEND);
            stats.put(key, summary);
        }
        summary.add(detail, snapshotGuid, count, timeTaken, maxTimeTaken, minTimeTaken);
    }

    @Override
    public Map<String, SummaryStats> getAndReset()
    {
        // The old map is handed over whole and a fresh one started, so later process calls never
        // touch the returned map.
        Map<String, SummaryStats> result = stats;
        stats = new HashMap<String, SummaryStats>();
        return result;
    }
}
