package com.fenvetra.ee.agent.appagent.services.jmxservice;

import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IMetricHandler;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.AgentRawMetricIdentifier;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.IMetricReporter;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricAggregatorType;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricOverflowException;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricReporterTypeMismatchException;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.constants.MetricClusterRollupType;
import com.fenvetra.ee.controller.api.constants.MetricHoleHandlingType;
import com.fenvetra.ee.controller.api.constants.MetricTimeRollupType;
import com.fenvetra.ee.metrics.boot.CategoryNav;
import com.fenvetra.ee.metrics.boot.PerformanceCounter;

/**
 * Creates the reporters of the JVM metrics: readings are observations averaged over time; the
 * garbage collection figures of a minute are summed.
 */
public class JMXMetricReporter {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.JMX.JMXMetricReporter");

    /** Used when a metric cannot be created, so the readings of the others still get reported. */
    private static final IMetricReporter DROPPED = new IMetricReporter() {
        @Override
        public void report(long value) {
        }
    };

    public IMetricReporter createJVMReporter(CategoryNav category, String metricName, IMetricHandler metricHandler) {
        // Each report is a reading, not an increment; the readings are averaged over time.
        return create(category, metricName, metricHandler, MetricAggregatorType.OBSERVATION, MetricTimeRollupType.AVERAGE);
    }

    public IMetricReporter createJVMGCMetricReporter(CategoryNav category, String metricName, IMetricHandler metricHandler) {
        // Summed within and across minutes, so each report must be the increment since the last
        // report.
        return create(category, metricName, metricHandler, MetricAggregatorType.SUM, MetricTimeRollupType.SUM);
    }

    private IMetricReporter create(CategoryNav category, String metricName, IMetricHandler metricHandler,
                                   MetricAggregatorType aggregatorType, MetricTimeRollupType timeRollupType) {
        String name = new PerformanceCounter(category, metricName).getStringRepresentation();
        AgentRawMetricIdentifier id = new AgentRawMetricIdentifier(name, aggregatorType, timeRollupType,
                MetricClusterRollupType.INDIVIDUAL, MetricHoleHandlingType.REGULAR_COUNTER);
        try {
            // metricHandler must not be null here, because only the two exceptions below are
            // turned into the dropping reporter.
            return metricHandler.getAggregatorFactory().safeGetAggregator(id);
        } catch (MetricReporterTypeMismatchException | MetricOverflowException e) {
            logger.warn("Could not create JVM metric [" + name + "]: " + e.getMessage());
            return DROPPED;
        }
    }
}
