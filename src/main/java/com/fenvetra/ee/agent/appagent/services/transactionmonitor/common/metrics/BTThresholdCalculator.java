package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ThresholdCompareResult;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.AgentBusinessTransaction;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTThresholdCalculator;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Standard deviation based thresholds: a request is slow above the BT's moving average plus
 * SLOW_STD_DEVS standard deviations, very slow above the average plus VERY_SLOW_STD_DEVS. Until a
 * BT has performance data the static defaults apply. Thresholds never drop below the minimums, so a
 * BT with a near constant time does not flag every small variation.
 */
@Singleton
public class BTThresholdCalculator implements IBTThresholdCalculator
{
    /**
     * Slow begins at three standard deviations above the moving average and very slow at four.
     * With average 100 ms and deviation 20 ms that gives 160 ms and 180 ms.
     */
    static final float SLOW_STD_DEVS = 3.0f;
    static final float VERY_SLOW_STD_DEVS = 4.0f;
    static final int DEFAULT_SLOW_MS = 1000;
    static final int DEFAULT_VERY_SLOW_MS = 2000;
    static final int MIN_SLOW_MS = 10;
    static final int MIN_VERY_SLOW_MS = 20;

    /**
     * Keyed by BT id. Each calculateThresholds call replaces the BT's entry, and remove drops it.
     */
    private final ConcurrentMap<Long, BTCurrentMinuteThresholds> thresholds = new ConcurrentHashMap<Long, BTCurrentMinuteThresholds>();

    @Inject
    public BTThresholdCalculator()
    {
    }

    @Override
    public BTCurrentMinuteThresholds getCurrentMinuteThreshold(AgentBusinessTransaction bt)
    {
        // A null BT, or one not yet calculated, gives null. evaluateThreshold then uses the
        // defaults.
        return bt == null ? null : thresholds.get(bt.getId());
    }

    @Override
    public void calculateThresholds(AgentBusinessTransaction bt)
    {
        if (bt == null)
        {
            return;
        }
        // Left at 0 until the aggregators are initialized, so compute falls back to the defaults.
        float average = 0;
        float stdDev = 0;
        BTPerformanceDataHolder holder = bt.getPerformanceDataHolder();
        if (holder != null && holder.isAggregatorsInitialized())
        {
            average = holder.getMovingAverageForResponseTime();
            stdDev = holder.getMovingStdDevForResponseTime();
        }
        thresholds.put(bt.getId(), compute(average, stdDev));
    }

    /**
     * The thresholds for a moving average and standard deviation; without data the defaults.
     */
    static BTCurrentMinuteThresholds compute(float average, float stdDev)
    {
        // No average means no data, and the deviation is ignored.
        if (average <= 0)
        {
            return new BTCurrentMinuteThresholds(DEFAULT_SLOW_MS, DEFAULT_VERY_SLOW_MS);
        }
        int slow = Math.max(MIN_SLOW_MS, Math.round(average + SLOW_STD_DEVS * stdDev));
        // slow + 1 keeps very slow strictly above slow. At average 500 ms and deviation 0 this
        // gives 500 ms and 501 ms; at average 2 ms it gives 10 ms and 20 ms.
        int verySlow = Math.max(Math.max(MIN_VERY_SLOW_MS, slow + 1), Math.round(average + VERY_SLOW_STD_DEVS * stdDev));
        return new BTCurrentMinuteThresholds(slow, verySlow);
    }

    @Override
    public ThresholdCompareResult evaluateThreshold(AgentBusinessTransaction bt, int timeTaken)
    {
        BTCurrentMinuteThresholds current = getCurrentMinuteThreshold(bt);
        if (current == null)
        {
            // The defaults are only used here, not stored.
            current = compute(0, 0);
        }
        // Very slow is checked first, so a time above both thresholds counts only as extremely
        // slow. A negative threshold disables its check, and a time equal to a threshold does not
        // exceed it.
        if (current.getVerySlowThreshold() >= 0 && timeTaken > current.getVerySlowThreshold())
        {
            return new ThresholdCompareResult(ThresholdCompareResult.Result.EXTREMELY_SLOW,
                    "Request took " + timeTaken + " ms, very slow threshold is " + current.getVerySlowThreshold() + " ms", current);
        }
        if (current.getSlowThreshold() >= 0 && timeTaken > current.getSlowThreshold())
        {
            return new ThresholdCompareResult(ThresholdCompareResult.Result.SLOW,
                    "Request took " + timeTaken + " ms, slow threshold is " + current.getSlowThreshold() + " ms", current);
        }
        return new ThresholdCompareResult(ThresholdCompareResult.Result.BELOW_THRESHOLD, "", current);
    }

    /** Forgets a removed BT's thresholds. */
    public void remove(long btId)
    {
        thresholds.remove(btId);
    }
}
