package com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation;

import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.boot.IMetricAggregator;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.RawMetrics;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.AgentRawMetricData;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.AgentRawMetricIdentifier;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricAggregatorType;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricOverflowException;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricReporterTypeMismatchException;
import com.fenvetra.ee.util.logging.ILogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds one aggregator per metric name, up to a limit of metrics per node. An average metric gets
 * an {@link AdvancedAverageMetricAggregator}; sums and observations a {@link SimpleMetricAggregator}.
 */
public abstract class AMetricAggregatorFactory implements IMetricAggregatorFactory {

    private final Map<String, SimpleMetricAggregator> aggregators = new ConcurrentHashMap<String, SimpleMetricAggregator>();
    /**
     * This field is volatile, so a new limit takes effect on the next creation without any lock.
     */
    private volatile int maxMetrics;

    protected AMetricAggregatorFactory(int maxMetrics) {
        this.maxMetrics = maxMetrics;
    }

    public void setMaxMetrics(int maxMetrics) {
        this.maxMetrics = maxMetrics;
    }

    public int getMaxMetrics() {
        return maxMetrics;
    }

    public int getNumberOfAggregators() {
        return aggregators.size();
    }

    @Override
    public IMetricAggregator safeGetAggregator(AgentRawMetricIdentifier metricIdentifier)
            throws MetricReporterTypeMismatchException, MetricOverflowException {
        // The lookup runs without a lock first; the lock is taken only when the name is missing.
        // The second get inside the lock stops two threads from each creating an aggregator for
        // the same name.
        SimpleMetricAggregator existing = aggregators.get(metricIdentifier.getName());
        if (existing == null) {
            synchronized (aggregators) {
                existing = aggregators.get(metricIdentifier.getName());
                if (existing == null) {
                    // The limit counts distinct names. For example, with a limit of 2, a third new
                    // name throws while the two existing ones keep working.
                    if (aggregators.size() >= maxMetrics) {
                        throw new MetricOverflowException("Metric limit of " + maxMetrics + " reached, not creating [" + metricIdentifier.getName() + "]");
                    }
                    existing = metricIdentifier.getAggregatorType() == MetricAggregatorType.AVERAGE
                            ? new AdvancedAverageMetricAggregator(metricIdentifier)
                            : new SimpleMetricAggregator(metricIdentifier);
                    aggregators.put(metricIdentifier.getName(), existing);
                    // A new aggregator is returned before the type check, because it was just
                    // built from this identifier.
                    return existing;
                }
            }
        }
        // A name already registered under another aggregator type is refused, for example a SUM
        // metric asked for as AVERAGE.
        if (existing.getMetricIdentifier().getAggregatorType() != metricIdentifier.getAggregatorType()) {
            throw new MetricReporterTypeMismatchException("Metric [" + metricIdentifier.getName() + "] exists as "
                    + existing.getMetricIdentifier().getAggregatorType() + ", asked for " + metricIdentifier.getAggregatorType());
        }
        return existing;
    }

    @Override
    public IMetricAggregator safeGetAggregator(AgentRawMetricIdentifier metricIdentifier, AgentRawMetricIdentifier[] otherMetricIdentifiers)
            throws MetricReporterTypeMismatchException, MetricOverflowException {
        // The cast holds because the map stores only SimpleMetricAggregator and its subclasses.
        SimpleMetricAggregator aggregator = (SimpleMetricAggregator) safeGetAggregator(metricIdentifier);
        if (otherMetricIdentifiers != null && otherMetricIdentifiers.length > 0) {
            IMetricAggregator[] linked = new IMetricAggregator[otherMetricIdentifiers.length];
            for (int i = 0; i < linked.length; i++) {
                linked[i] = safeGetAggregator(otherMetricIdentifiers[i]);
            }
            // The linked aggregators replace any set before. A null or empty array leaves the old
            // links in place.
            aggregator.setLinked(linked);
        }
        return aggregator;
    }

    @Override
    public void unregisterAggregator(IMetricAggregator aggregator) {
        if (aggregator != null) {
            // The two-argument remove drops the entry only while the name still maps to this exact
            // instance, so a newer aggregator for the same name survives.
            aggregators.remove(aggregator.getMetricIdentifier().getName(), aggregator);
        }
    }

    @Override
    public void purge(AgentRawMetricIdentifier metricIdentifier) {
        // This removes by name, whatever instance is mapped to it.
        aggregators.remove(metricIdentifier.getName());
    }

    @Override
    public void clearAllAggregators() {
        aggregators.clear();
    }

    @Override
    public RawMetrics aggregateAll(int minimumCount, ILogger logger) {
        List<AgentRawMetricData> registered = new ArrayList<AgentRawMetricData>();
        List<AgentRawMetricData> unregistered = new ArrayList<AgentRawMetricData>();
        for (SimpleMetricAggregator aggregator : aggregators.values()) {
            AgentRawMetricData data = aggregator.aggregate();
            // aggregate has already reset each aggregator, so values below minimumCount are
            // dropped rather than carried into the next timeslice. A null result means the
            // aggregator had no values.
            if (data == null || data.getCount() < minimumCount) {
                continue;
            }
            // An id above zero means the controller has registered the metric; zero or less goes
            // into the to-register list.
            if (data.getMetricIdentifier().getId() > 0) {
                registered.add(data);
            } else {
                unregistered.add(data);
            }
        }
        if (logger != null && logger.isDebugEnabled()) {
            logger.debug("Aggregated " + registered.size() + " registered and " + unregistered.size() + " unregistered metrics");
        }
        return new RawMetrics(registered.toArray(AgentRawMetricData.EMPTY_ARRAY), unregistered.toArray(AgentRawMetricData.EMPTY_ARRAY));
    }
}
