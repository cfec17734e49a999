/*
 * Creates and caches one metric aggregator for each Spring Actuator metric and counter pair.
 * getMetricAggregator joins the two names into an ID and looks it up in a concurrent map. On a
 * miss it builds a metric path under the Agent and Spring Actuator categories from the dotted
 * name, fetches metadata from SpringActuatorUtils and asks the metric handler's factory for an
 * aggregator. clean() unregisters every cached aggregator and empties the map, so later lookups
 * build them again.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.spring.actuator;

import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IMetricHandler;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.boot.IMetricAggregator;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.AgentRawMetricIdentifier;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.IMetricReporterFactory;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricOverflowException;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricReporterTypeMismatchException;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.metrics.boot.CategoryNav;
import com.fenvetra.ee.metrics.boot.PerformanceCounter;
import com.fenvetra.ee.util.javaspecific.collections.ADConcurrentHashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class SpringActuatorMetricReporter {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.SpringActuatorMetricReporter");

    private final IMetricHandler metricHandler;
    private final ADConcurrentHashMap<String, IMetricAggregator> aggregators = new ADConcurrentHashMap<String, IMetricAggregator>();

    @Inject
    public SpringActuatorMetricReporter(IMetricHandler metricHandler) {
        this.metricHandler = metricHandler;
    }


    public IMetricAggregator getMetricAggregator(String metricName, String counterName) {
        // Example: metric jvm.memory.used with counter value gives the cache key
        // jvm.memory.used.value.
        String fullMetricID = metricName + "." + counterName;
        IMetricAggregator agg = aggregators.get(fullMetricID);

        // If two threads miss at once, both ask the factory; putIfAbsent keeps whichever entry is
        // stored first, while each caller returns the aggregator it obtained.
        try {
            if (agg == null) {
                IMetricReporterFactory metricAggregatorFactory = metricHandler.getAggregatorFactory();

                agg = metricAggregatorFactory.safeGetAggregator(getMetricIdentifier(metricName, counterName, fullMetricID));

                aggregators.putIfAbsent(fullMetricID, agg);
            }
        }
        catch (MetricReporterTypeMismatchException e) {
            // On either exception agg is still null, so the warning is logged and the caller
            // receives null.
            logger.warn("Metric Reporter type mismatch for metric [" + fullMetricID + "]", e);
        }
        catch (MetricOverflowException e) {
            logger.warn("Metric Size exceeded, could not create reporter for [" + fullMetricID + "]", e);
        }
        return agg;
    }

    private AgentRawMetricIdentifier getMetricIdentifier(String path, String counterName, String fullMetricId) {
        PerformanceCounter appCounterString = getPerformanceCounter(path, counterName);
        // Metadata is looked up by the full metric.counter ID, not by the path alone.
        SpringActuatorMetricMetaDataHolder metricDataHolder = SpringActuatorUtils.getMetricMetadata(fullMetricId);
        return new AgentRawMetricIdentifier(appCounterString.getStringRepresentation(), metricDataHolder.getMetricAggregatorType(), metricDataHolder.getMetricTimeRollupType(), metricDataHolder.getMetricClusterRollupType(), metricDataHolder.getMetricHoleHandlingType());
    }

    private PerformanceCounter getPerformanceCounter(String path, String counterName) {
        CategoryNav nodeMetricPrefix = new CategoryNav("Agent");
        nodeMetricPrefix.addMetricLink("Spring Actuator");

        // Each dot-separated part becomes its own link, so jvm.memory.used adds jvm, memory and
        // used beneath Spring Actuator before the counter is attached.
        for (String label : path.split("\\.")) {
            nodeMetricPrefix.addMetricLink(label);
        }
        return new PerformanceCounter(nodeMetricPrefix, counterName);
    }

    /**
     * Unregisters through the handler's current factory, then empties the cache so the next lookup
     * registers a fresh aggregator.
     */
    public void clean() {
        IMetricReporterFactory metricAggregatorFactory = metricHandler.getAggregatorFactory();
        for (IMetricAggregator aggregator : aggregators.getAllValues()) {
            metricAggregatorFactory.unregisterAggregator(aggregator);
        }
        aggregators.clear();
    }
}
