package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ComponentLink;

import com.fenvetra.ee.metrics.boot.CategoryNav;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Per-minute figures of one reporting scope (a component, an exit call), per caller chain: calls,
 * total response time and errors of the running minute, and the values of the last complete
 * minute, which the agent reads to react to load (for example to suspend development mode).
 */
public class GeneralPerformanceDataHolder
{
    /**
     * A value summed over wall-clock minutes; reading gives the sum of the last complete minute.
     */
    public static class MinuteCounter
    {
        /**
         * Starts at the minute of creation.
         */
        private long minute = currentMinute();
        private long current;
        private long last;

        static long currentMinute()
        {
            // Minutes since the epoch, e.g. 125000 ms gives minute 2.
            return System.currentTimeMillis() / 60000L;
        }

        private void roll(long now)
        {
            if (now != minute)
            {
                // Only a step into the very next minute keeps the sum; a gap, or a clock that went
                // back, gives 0. E.g. current 7 in minute 5: read in minute 6 gives 7, in minute 7
                // gives 0.
                last = now == minute + 1 ? current : 0L;
                current = 0L;
                minute = now;
            }
        }

        public synchronized void report(long value)
        {
            // Every access rolls first, so an idle counter reads 0 rather than a stale sum.
            roll(currentMinute());
            current += value;
        }

        /**
         * @return the sum of the last complete minute (0 when nothing was reported in it)
         */
        public synchronized long getLastAggregatedValue()
        {
            roll(currentMinute());
            return last;
        }

        public synchronized long getCurrentValue()
        {
            roll(currentMinute());
            return current;
        }
    }

    /**
     * ConcurrentHashMap rejects null keys, so a null chain maps to this shared empty list.
     */
    private static final List<ComponentLink> NO_CHAIN = Collections.emptyList();

    private final MetricAggregatorCache metrics;
    private final CategoryNav metricPrefix;
    private final ConcurrentHashMap<List<ComponentLink>, MinuteCounter> calls = new ConcurrentHashMap<List<ComponentLink>, MinuteCounter>();
    private final ConcurrentHashMap<List<ComponentLink>, MinuteCounter> responseTimes = new ConcurrentHashMap<List<ComponentLink>, MinuteCounter>();
    private final ConcurrentHashMap<List<ComponentLink>, MinuteCounter> errors = new ConcurrentHashMap<List<ComponentLink>, MinuteCounter>();

    /**
     * A holder that only keeps the per-minute figures.
     */
    public GeneralPerformanceDataHolder()
    {
        this(null, null);
    }

    /**
     * A holder that also reports every call to the metrics under the prefix (calls per minute,
     * average response time, errors per minute).
     */
    public GeneralPerformanceDataHolder(MetricAggregatorCache metrics, CategoryNav metricPrefix)
    {
        this.metrics = metrics;
        this.metricPrefix = metricPrefix;
    }

    private static MinuteCounter counter(ConcurrentHashMap<List<ComponentLink>, MinuteCounter> map, List<ComponentLink> chain)
    {
        // The chain is a map key and must not change after use, or its counters can no longer be
        // found.
        List<ComponentLink> key = chain == null ? NO_CHAIN : chain;
        MinuteCounter counter = map.get(key);
        if (counter == null)
        {
            MinuteCounter fresh = new MinuteCounter();
            // When two threads create a counter at once, both use the one that got in, so no value
            // lands in a dropped counter.
            counter = map.putIfAbsent(key, fresh);
            if (counter == null)
            {
                counter = fresh;
            }
        }
        return counter;
    }

    /**
     * @param callerChain the chain the calls came through, null for calls from no other tier
     */
    public MinuteCounter getCallsPerMinReporter(List<ComponentLink> callerChain)
    {
        return counter(calls, callerChain);
    }

    public MinuteCounter getResponseTimeReporter(List<ComponentLink> callerChain)
    {
        return counter(responseTimes, callerChain);
    }

    public MinuteCounter getErrorsPerMinReporter(List<ComponentLink> callerChain)
    {
        return counter(errors, callerChain);
    }

    /**
     * Records one call of the given time (ms).
     */
    public void reportCall(List<ComponentLink> callerChain, long timeTaken, boolean isError)
    {
        reportCalls(callerChain, 1, timeTaken, isError ? 1 : 0);
    }

    /**
     * Records a number of calls with their total time (ms) and errors.
     */
    public void reportCalls(List<ComponentLink> callerChain, int count, long totalTime, int errors)
    {
        // Nothing is recorded for no calls, not even time or errors; this also keeps count nonzero
        // for the division below.
        if (count <= 0)
        {
            return;
        }
        getCallsPerMinReporter(callerChain).report(count);
        getResponseTimeReporter(callerChain).report(totalTime);
        if (errors > 0)
        {
            getErrorsPerMinReporter(callerChain).report(errors);
        }
        // Only the two-argument holder with both set reports metrics; the no-argument one never
        // does.
        if (metrics != null && metricPrefix != null)
        {
            metrics.report(MetricAggregatorCache.counterName(metricPrefix, BTPerformanceCounterType.CALLS_PER_MIN),
                    BTPerformanceCounterType.CALLS_PER_MIN, count);
            com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.boot.IMetricAggregator art = metrics.get(
                    MetricCounterUtil.generateMetricIdentifier(MetricAggregatorCache.counterName(metricPrefix,
                            BTPerformanceCounterType.AVERAGE_RESPONSE_TIME), BTPerformanceCounterType.AVERAGE_RESPONSE_TIME), null);
            if (art != null)
            {
                // Per-call times are unknown, so the mean stands in for min and max: 3 calls
                // totalling 100 ms give sum 100, count 3, min and max 33.
                art.report(totalTime, count, totalTime / count, totalTime / count);
            }
            if (errors > 0)
            {
                metrics.report(MetricAggregatorCache.counterName(metricPrefix, BTPerformanceCounterType.ERRORS_PER_MIN),
                        BTPerformanceCounterType.ERRORS_PER_MIN, errors);
            }
        }
    }

    /**
     * @return the average response time (ms) of the last complete minute, or 0
     */
    public long getLastAverageResponseTime(List<ComponentLink> callerChain)
    {
        long count = getCallsPerMinReporter(callerChain).getLastAggregatedValue();
        // Integer division: 250 ms over 4 calls gives 62.
        return count <= 0 ? 0L : getResponseTimeReporter(callerChain).getLastAggregatedValue() / count;
    }

    /**
     * Counters already handed out keep counting but are no longer read through this holder.
     */
    public void clear()
    {
        calls.clear();
        responseTimes.clear();
        errors.clear();
    }
}
