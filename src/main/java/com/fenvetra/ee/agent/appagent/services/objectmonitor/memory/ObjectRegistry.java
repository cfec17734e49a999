package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory;

import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.boot.IMetricAggregator;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.AgentRawMetricIdentifier;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.IMetricReporterFactory;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricAggregatorType;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.constants.MetricClusterRollupType;
import com.fenvetra.ee.controller.api.constants.MetricHoleHandlingType;
import com.fenvetra.ee.controller.api.constants.MetricTimeRollupType;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The tracked classes and their latest instance counts. Each reported count becomes the class's
 * "Current Instance Count" metric (and its size the "Current Size" metric, when measured), under
 * "Object Instance Tracking|Classes|&lt;class&gt;". At most MAX_TRACKED_CLASSES classes are tracked.
 * Instances created by instrumented constructors are counted here too.
 */
public class ObjectRegistry
{
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.objectmonitor.ObjectRegistry");

    public static final int MAX_TRACKED_CLASSES = 1000;
    public static final String METRIC_PREFIX = "Object Instance Tracking|Classes|";
    public static final String INSTANCE_COUNT_METRIC = "Current Instance Count";
    public static final String SIZE_METRIC = "Current Size";

    private final Map<String, InstanceInfo> latest = new ConcurrentHashMap<String, InstanceInfo>();
    /**
     * The two maps count separately toward the limit, so a class in both takes two slots. Example:
     * 600 reported and 400 created classes reach 1000.
     */
    private final Map<String, AtomicLong> created = new ConcurrentHashMap<String, AtomicLong>();
    private volatile IMetricReporterFactory metricReporterFactory;
    private volatile boolean limitLogged;

    public ObjectRegistry()
    {
    }

    public ObjectRegistry(IMetricReporterFactory metricReporterFactory)
    {
        this.metricReporterFactory = metricReporterFactory;
    }

    public void setMetricReporterFactory(IMetricReporterFactory metricReporterFactory)
    {
        this.metricReporterFactory = metricReporterFactory;
    }

    private boolean track(String className)
    {
        // Classes already tracked always pass, even at the limit, so their counts keep updating.
        if (latest.containsKey(className) || created.containsKey(className))
        {
            return true;
        }
        if (latest.size() + created.size() >= MAX_TRACKED_CLASSES)
        {
            if (!limitLogged)
            {
                // The warning is given once for the registry's life; the flag is never reset.
                limitLogged = true;
                logger.warn("Instance tracking limit of " + MAX_TRACKED_CLASSES + " classes reached, not tracking " + className);
            }
            return false;
        }
        return true;
    }

    /**
     * Keeps the count as the class's latest and reports it (and the size) as metrics.
     */
    public void reportInstanceCount(InstanceInfo info)
    {
        if (info == null || info.getClassName() == null || !track(info.getClassName()))
        {
            return;
        }
        // The info is stored even while no factory is set, so getInstanceInfo still answers.
        latest.put(info.getClassName(), info);
        report(info.getClassName(), INSTANCE_COUNT_METRIC, info.getCount());
        if (info.getSize() > 0)
        {
            report(info.getClassName(), SIZE_METRIC, info.getSize());
        }
    }

    /**
     * Counts one instance of the class created (by an instrumented constructor).
     */
    public void instanceCreated(String className)
    {
        if (className == null || !track(className))
        {
            return;
        }
        AtomicLong counter = created.get(className);
        if (counter == null)
        {
            AtomicLong fresh = new AtomicLong();
            // putIfAbsent lets two threads that both found no counter end up sharing one. The cast
            // holds because created is always a ConcurrentHashMap.
            counter = ((ConcurrentHashMap<String, AtomicLong>) created).putIfAbsent(className, fresh);
            if (counter == null)
            {
                counter = fresh;
            }
        }
        counter.incrementAndGet();
    }

    public long getCreatedCount(String className)
    {
        AtomicLong counter = created.get(className);
        return counter == null ? 0L : counter.get();
    }

    public InstanceInfo getInstanceInfo(String className)
    {
        return latest.get(className);
    }

    public int getTrackedClassCount()
    {
        // A class in both maps is counted twice.
        return latest.size() + created.size();
    }

    private void report(String className, String metric, long value)
    {
        // The volatile field is read once, so a concurrent stop that sets it to null cannot slip
        // in between the check and the use.
        IMetricReporterFactory factory = metricReporterFactory;
        if (factory == null)
        {
            return;
        }
        try
        {
            // Example path: "Object Instance Tracking|Classes|com.x.Foo|Current Instance Count".
            AgentRawMetricIdentifier id = new AgentRawMetricIdentifier(METRIC_PREFIX + className + "|" + metric,
                    MetricAggregatorType.OBSERVATION, MetricTimeRollupType.CURRENT, MetricClusterRollupType.INDIVIDUAL,
                    MetricHoleHandlingType.REGULAR_COUNTER);
            IMetricAggregator aggregator = factory.safeGetAggregator(id);
            if (aggregator != null)
            {
                aggregator.report(value);
            }
        }
        catch (Exception e)
        {
            // Failures are logged, not thrown, so the caller reporting the count is not disturbed.
            logger.error("Unable to report " + metric + " of " + className, e);
        }
    }
}
