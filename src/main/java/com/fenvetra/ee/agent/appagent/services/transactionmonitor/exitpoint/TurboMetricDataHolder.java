package com.fenvetra.ee.agent.appagent.services.transactionmonitor.exitpoint;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.GeneralPerformanceDataHolder;

/**
 * The calls of one turbo custom exit point within one transaction: counted here (calls, total
 * time, errors) and reported in one go to the BT's and the tier's holders of that exit when the
 * transaction reports its metrics.
 */
public class TurboMetricDataHolder
{
    private GeneralPerformanceDataHolder btHolder;
    private GeneralPerformanceDataHolder componentHolder;
    private int calls;
    private long totalTime;
    private int errors;

    /**
     * A single holder is enough for the counter to count as set.
     */
    public synchronized boolean isPerfCounterSet()
    {
        return btHolder != null || componentHolder != null;
    }

    public synchronized void setupDataHolders(GeneralPerformanceDataHolder btHolder, GeneralPerformanceDataHolder componentHolder)
    {
        this.btHolder = btHolder;
        this.componentHolder = componentHolder;
    }

    /**
     * Counts one call of the given time (ms).
     */
    public synchronized void record(long timeTaken, boolean isError)
    {
        calls++;
        // Negative times count as 0. For example, record(-5, false) adds a call but no time.
        totalTime += Math.max(0L, timeTaken);
        if (isError)
        {
            errors++;
        }
    }

    public synchronized int getCalls()
    {
        return calls;
    }

    /**
     * Reports the calls counted so far to the holders and starts counting again.
     */
    public synchronized void flush()
    {
        // With no calls nothing is reported, but the counters are still reset.
        if (calls > 0)
        {
            if (btHolder != null)
            {
                // Calls, time and errors go out together as one batch for the whole period.
                btHolder.reportCalls(null, calls, totalTime, errors);
            }
            if (componentHolder != null)
            {
                componentHolder.reportCalls(null, calls, totalTime, errors);
            }
        }
        calls = 0;
        totalTime = 0L;
        errors = 0;
    }
}
