package com.fenvetra.ee.agent.appagent.services.gcvisibility;

import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IMetricHandler;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.AgentRawMetricIdentifier;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.IMetricReporter;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricAggregatorType;
import com.fenvetra.ee.controller.api.constants.MetricClusterRollupType;
import com.fenvetra.ee.controller.api.constants.MetricHoleHandlingType;
import com.fenvetra.ee.controller.api.constants.MetricTimeRollupType;
import com.fenvetra.ee.metrics.boot.CategoryNav;
import com.fenvetra.ee.metrics.boot.PerformanceCounter;

/**
 * Creates the reporters of the garbage collection visibility metrics. A metric that is switched
 * off, or cannot be created, gets a reporter that drops its values.
 */
public final class GCMetricReporter {

    /**
     * Shared reporter that does nothing, so callers can report without checking for null or for a
     * disabled metric.
     */
    private static final IMetricReporter DROPPED = new IMetricReporter() {
        @Override
        public void report(long value) {
        }
    };

    private GCMetricReporter() {
    }

    /**
     * A rate per minute: summed over the minute when {@code summedPerMinute}, else averaged over
     * the minute's collections.
     */
    public static IMetricReporter createJVMGCVisibilityRateMetricReporter(CategoryNav category, String metricName, IMetricHandler metricHandler,
                                                                         boolean summedPerMinute, boolean enabled) {
        // Both the aggregation within a report period and the time rollup follow the flag, so the
        // two never disagree.
        return summedPerMinute
                ? create(category, metricName, metricHandler, MetricAggregatorType.SUM, MetricTimeRollupType.SUM, enabled)
                : create(category, metricName, metricHandler, MetricAggregatorType.AVERAGE, MetricTimeRollupType.AVERAGE, enabled);
    }

    /**
     * A size observed at each collection.
     */
    public static IMetricReporter createJVMGCVisibilityMetricReporter(CategoryNav category, String metricName, IMetricHandler metricHandler,
                                                                     boolean enabled) {
        // Each report is a reading, not an increment; the readings of a minute are averaged.
        return create(category, metricName, metricHandler, MetricAggregatorType.OBSERVATION, MetricTimeRollupType.AVERAGE, enabled);
    }

    private static IMetricReporter create(CategoryNav category, String metricName, IMetricHandler metricHandler,
                                          MetricAggregatorType type, MetricTimeRollupType timeRollup, boolean enabled) {
        // A null handler is treated like a disabled metric, so creation never fails on it.
        if (!enabled || metricHandler == null) {
            return DROPPED;
        }
        String name = new PerformanceCounter(category, metricName).getStringRepresentation();
        // Any failure of the aggregator factory gives the dropping reporter without logging, so
        // one metric that cannot be created leaves the others working.
        try {
            return metricHandler.getAggregatorFactory().safeGetAggregator(new AgentRawMetricIdentifier(name, type, timeRollup,
                    MetricClusterRollupType.INDIVIDUAL, MetricHoleHandlingType.REGULAR_COUNTER));
        } catch (Exception e) {
            return DROPPED;
        }
    }
}
