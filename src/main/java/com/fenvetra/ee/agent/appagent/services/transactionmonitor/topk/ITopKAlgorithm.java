package com.fenvetra.ee.agent.appagent.services.transactionmonitor.topk;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.topk.datastructures.SummaryStats;

import java.util.Map;

/**
 * Aggregates ended exit calls by backend and keeps, per backend, the calls with the most time.
 * Callers synchronize around process and getAndReset.
 */
public interface ITopKAlgorithm
{
    /**
     * Adds one exit call (or a batch of calls with the same detail) to the backend's summary.
     */
    void process(String toComponentId, String exitCallName, String snapshotGuid, int count, int timeTaken,
                 int maxTimeTaken, int minTimeTaken, String detail);

    /**
     * Returns the summaries gathered since the last call, keyed by backend, and starts a new
     * interval.
     */
    Map<String, SummaryStats> getAndReset();
}
