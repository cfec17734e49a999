package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.IMetricReporterFactory;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.boot.IMetricAggregator;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.AgentRawMetricIdentifier;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricOverflowException;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricReporterTypeMismatchException;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import com.fenvetra.ee.metrics.boot.CategoryNav;
import com.fenvetra.ee.metrics.boot.PerformanceCounter;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The aggregators a reporter has created, by metric name, so that each metric is looked up in the
 * factory once. A metric the factory refuses is remembered as absent and not asked for again
 * until the cache is cleared (hot disable).
 */
public class MetricAggregatorCache
{
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.MetricAggregatorCache");

    /**
     * Named only for readability: get returns this null both when there is no factory and when the
     * metric was refused.
     */
    private static final IMetricAggregator ABSENT = null;

    private final ConcurrentHashMap<String, IMetricAggregator> aggregators = new ConcurrentHashMap<String, IMetricAggregator>();
    /**
     * Refusals are kept in their own map because a ConcurrentHashMap cannot hold null values.
     */
    private final ConcurrentHashMap<String, Boolean> refused = new ConcurrentHashMap<String, Boolean>();
    /**
     * Volatile because hot disable swaps the factory while reporting threads read it.
     */
    private volatile IMetricReporterFactory factory;

    public MetricAggregatorCache(IMetricReporterFactory factory)
    {
        this.factory = factory;
    }

    public void setFactory(IMetricReporterFactory factory)
    {
        this.factory = factory;
    }

    /**
     * The aggregator of the metric, also feeding the other identifiers; null when there is no
     * factory or the factory refuses the metric.
     */
    public IMetricAggregator get(AgentRawMetricIdentifier identifier, AgentRawMetricIdentifier[] others)
    {
        // Keyed by name alone: a name later asked for with another counter type gets the
        // aggregator created first.
        String key = identifier.getName();
        IMetricAggregator aggregator = aggregators.get(key);
        // A refused key returns null here without the factory being asked again.
        if (aggregator != null || refused.containsKey(key))
        {
            return aggregator;
        }
        // Read once, so the null check and the call below see the same factory even if it is
        // swapped meanwhile.
        IMetricReporterFactory f = factory;
        if (f == null)
        {
            return ABSENT;
        }
        try
        {
            // The overload taking other identifiers is only used when there are some.
            aggregator = others == null || others.length == 0 ? f.safeGetAggregator(identifier) : f.safeGetAggregator(identifier, others);
        }
        catch (Exception e)
        {
            // Any exception counts as a refusal, so it is logged once per key and the key is
            // remembered as refused.
            logger.warn("Could not create metric " + key, e);
            aggregator = null;
        }
        if (aggregator == null)
        {
            refused.put(key, Boolean.TRUE);
            return ABSENT;
        }
        // Two threads may both create an aggregator for a new key. The first one stored wins, and
        // both callers get that one.
        IMetricAggregator previous = aggregators.putIfAbsent(key, aggregator);
        return previous != null ? previous : aggregator;
    }

    /**
     * As {@link #get}, but a refusal of the factory reaches the caller (who may stop reporting a
     * batch on overflow); null only when there is no factory.
     */
    public IMetricAggregator getStrict(AgentRawMetricIdentifier identifier)
            throws MetricReporterTypeMismatchException, MetricOverflowException
    {
        // Unlike get, refusals are not remembered: a refused metric is asked for again on every
        // call, and the factory's exceptions reach the caller.
        String key = identifier.getName();
        IMetricAggregator aggregator = aggregators.get(key);
        if (aggregator != null)
        {
            return aggregator;
        }
        IMetricReporterFactory f = factory;
        if (f == null)
        {
            return null;
        }
        aggregator = f.safeGetAggregator(identifier);
        if (aggregator == null)
        {
            // Nothing is cached on a null result, so the next call asks the factory again.
            return null;
        }
        IMetricAggregator previous = aggregators.putIfAbsent(key, aggregator);
        return previous != null ? previous : aggregator;
    }

    /**
     * Reports an aggregate of several observations (sum, count, min, max) to an average metric,
     * or the sum to a counter metric.
     */
    public void reportStrict(String metricName, BTPerformanceCounterType type, long sum, int count, long min, long max)
            throws MetricReporterTypeMismatchException, MetricOverflowException
    {
        // An average without observations is skipped, while a counter with count 0 still reports
        // its sum.
        if (count <= 0 && MetricCounterUtil.isAverage(type))
        {
            return;
        }
        IMetricAggregator aggregator = getStrict(MetricCounterUtil.generateMetricIdentifier(metricName, type));
        if (aggregator == null)
        {
            return;
        }
        if (MetricCounterUtil.isAverage(type))
        {
            aggregator.report(sum, count, min, max);
        }
        else
        {
            // A counter takes only the sum; count, min and max are ignored.
            aggregator.report(sum, false);
        }
    }

    /**
     * Reports a value to the named metric of the given counter type.
     */
    public void report(String metricName, BTPerformanceCounterType type, long value)
    {
        IMetricAggregator aggregator = get(MetricCounterUtil.generateMetricIdentifier(metricName, type), null);
        if (aggregator != null)
        {
            aggregator.report(value, false);
        }
    }

    /**
     * Reports a batch of calls under the prefix: calls per minute, average response time (the
     * total time over the calls, with their min and max) and errors per minute.
     *
     * @param timeTaken the total time of the calls, ms
     */
    public void reportCallBatch(CategoryNav prefix, int timeTaken, int calls, int errors, int min, int max)
            throws MetricReporterTypeMismatchException, MetricOverflowException
    {
        // An exception from any step stops the steps after it, so an overflow on calls also skips
        // time and errors.
        if (calls <= 0)
        {
            return;
        }
        // For counters only the sum matters: calls is passed as sum and count, and 0, 0 fill the
        // unused min and max.
        reportStrict(counterName(prefix, BTPerformanceCounterType.CALLS_PER_MIN), BTPerformanceCounterType.CALLS_PER_MIN, calls, calls, 0, 0);
        // Example: 3 calls taking 300 ms in all, the fastest 50 and the slowest 200, report sum
        // 300, count 3, min 50, max 200.
        reportStrict(counterName(prefix, BTPerformanceCounterType.AVERAGE_RESPONSE_TIME), BTPerformanceCounterType.AVERAGE_RESPONSE_TIME,
                timeTaken, calls, min, max);
        if (errors > 0)
        {
            reportStrict(counterName(prefix, BTPerformanceCounterType.ERRORS_PER_MIN), BTPerformanceCounterType.ERRORS_PER_MIN, errors, errors,
                    0, 0);
        }
    }

    static String counterName(CategoryNav prefix, BTPerformanceCounterType type)
    {
        // The counter's name is the prefix path followed by the id of the counter type.
        return new PerformanceCounter(prefix, BTPerformanceCounterTypeHelper.getID(type)).getStringRepresentation();
    }

    public void clear()
    {
        aggregators.clear();
        refused.clear();
    }

    public int size()
    {
        return aggregators.size();
    }

    /**
     * A time in ms from a time that may be in nanoseconds.
     */
    public static long toMillis(long timeTaken, boolean isElapsedTimeInNanos)
    {
        // Nanoseconds are truncated: 2,500,000 ns gives 2 ms.
        return isElapsedTimeInNanos ? timeTaken / 1000000L : timeTaken;
    }
}
