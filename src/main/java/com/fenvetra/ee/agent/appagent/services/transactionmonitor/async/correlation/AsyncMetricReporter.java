package com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionIdentificationContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.ComponentMetricReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.TransactionMetricReporter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Measures end-to-end latency of asynchronous transactions per BT: each segment that ends on a tier
 * the transaction's configuration names as its last ends one of the transaction's outstanding
 * operations; when the last one ends, the time since the transaction began is counted once as the
 * transaction's end-to-end latency.
 */
public class AsyncMetricReporter
{
    private final ComponentMetricReporter componentMetricReporter;
    private final TransactionMetricReporter transactionMetricReporter;

    /** BT id to {count, total latency ms, max latency ms, segments}. */
    private final Map<Long, AtomicLong[]> latencies = new ConcurrentHashMap<Long, AtomicLong[]>();

    public AsyncMetricReporter(ComponentMetricReporter componentMetricReporter,
                               TransactionMetricReporter transactionMetricReporter)
    {
        this.componentMetricReporter = componentMetricReporter;
        this.transactionMetricReporter = transactionMetricReporter;
    }

    /**
     * Returns the BT's counters, creating them on first use. putIfAbsent makes racing threads
     * share the one array that won, so no update lands on a discarded array. The cast holds
     * because the field is always a ConcurrentHashMap.
     */
    private AtomicLong[] stats(long btId)
    {
        AtomicLong[] stats = latencies.get(btId);
        if (stats == null)
        {
            AtomicLong[] fresh = {new AtomicLong(), new AtomicLong(), new AtomicLong(), new AtomicLong()};
            stats = ((ConcurrentHashMap<Long, AtomicLong[]>) latencies).putIfAbsent(btId, fresh);
            if (stats == null)
            {
                stats = fresh;
            }
        }
        return stats;
    }

    /**
     * Ends one operation of the transaction's end-to-end latency; true when that completed the
     * transaction and its latency was counted.
     */
    public boolean endE2eLatencySegment(TransactionIdentificationContext context)
    {
        ETELatencyTimestamp timestamp = context == null ? null : context.getETELatencyTimestamp();
        if (timestamp == null)
        {
            return false;
        }
        // Only the call that ends the last outstanding operation goes on. endOperation also
        // returns 0 once the count is already at zero, so markReported lets just one such caller
        // count the latency.
        if (timestamp.endOperation() > 0 || !timestamp.markReported())
        {
            return false;
        }
        long latency = timestamp.getElapsedMillis(System.currentTimeMillis());
        AtomicLong[] stats = stats(context.getBtID());
        stats[0].incrementAndGet();
        stats[1].addAndGet(latency);
        long max;
        // The max is raised only while this latency exceeds it. The loop retries when another
        // thread changed the max in between, and stops once the max is at least this latency.
        while ((max = stats[2].get()) < latency && !stats[2].compareAndSet(max, latency))
        {
            // retry
        }
        return true;
    }

    /**
     * Counts a segment of a transaction with end-to-end latency measured.
     */
    public void reportEteLatencySegmentMetrics(TransactionIdentificationContext context, boolean segmentEnded)
    {
        if (context == null)
        {
            return;
        }
        // A segment is counted whether or not it completed a transaction.
        stats(context.getBtID())[3].incrementAndGet();
    }

    /**
     * @return {transactions completed, average latency ms, max latency ms, segments} of the BT
     *         since the last call, which starts the counts anew
     */
    public long[] getAndResetLatency(long btId)
    {
        // Removing the entry starts the next period with fresh counters, which are created on next
        // use.
        AtomicLong[] stats = latencies.remove(btId);
        if (stats == null)
        {
            return new long[4];
        }
        long count = stats[0].get();
        // The average is truncated integer division: 4 transactions totalling 1000 ms give 250. A
        // count of 0 gives 0 rather than dividing by zero.
        return new long[] {count, count == 0 ? 0 : stats[1].get() / count, stats[2].get(), stats[3].get()};
    }
}
