package com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation;

import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.boot.IMetricAggregator;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.RawMetrics;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.AgentRawMetricData;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.AgentRawMetricIdentifier;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricAggregatorType;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricOverflowException;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricReporterTypeMismatchException;
import com.fenvetra.ee.controller.api.constants.MetricClusterRollupType;
import com.fenvetra.ee.controller.api.constants.MetricHoleHandlingType;
import com.fenvetra.ee.controller.api.constants.MetricTimeRollupType;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Each test builds its own factory, so no registered names or limits carry over between tests.
 */
public class AMetricAggregatorFactoryTest {

    private static AgentRawMetricIdentifier id(String name, MetricAggregatorType type) {
        return new AgentRawMetricIdentifier(name, type, MetricTimeRollupType.AVERAGE, MetricClusterRollupType.INDIVIDUAL,
                MetricHoleHandlingType.REGULAR_COUNTER);
    }

    /**
     * The factory is abstract, so an empty anonymous subclass is enough here. The argument is the
     * most distinct metric names it accepts, as the overflow test shows.
     */
    private static AMetricAggregatorFactory factory(int max) {
        return new AMetricAggregatorFactory(max) {
        };
    }

    @Test
    public void timesliceSplitsRegisteredFromUnregisteredAndAggregatesByType() throws Exception {
        AMetricAggregatorFactory f = factory(10);
        IMetricAggregator avg = f.safeGetAggregator(id("a|avg", MetricAggregatorType.AVERAGE));
        IMetricAggregator sum = f.safeGetAggregator(id("a|sum", MetricAggregatorType.SUM));
        // Setting an id puts this metric in the registered array. The others go into the
        // unregistered array, or into neither if they had no reports.
        avg.getMetricIdentifier().setId(7);
        avg.report(10);
        avg.report(30);
        sum.report(4);
        sum.report(5);
        // This one is created but never reported to, so it shows up in neither array.
        f.safeGetAggregator(id("a|idle", MetricAggregatorType.OBSERVATION));

        RawMetrics m = f.aggregateAll(0, null);
        assertEquals(1, m.getRegisteredMetrics().length);
        AgentRawMetricData registered = m.getRegisteredMetrics()[0];
        // The average of 10 and 30 is 20, with min 10 and max 30.
        assertEquals(20, registered.getValue());
        assertEquals(10, registered.getMin());
        assertEquals(30, registered.getMax());
        assertEquals(1, m.getUnregisteredMetrics().length);
        // The sum is 4 + 5 = 9.
        assertEquals(9, m.getUnregisteredMetrics()[0].getValue());
        // aggregateAll closes the timeslice, so a read right after finds no values and returns
        // null.
        assertNull("a closed timeslice starts empty", avg.aggregate());
    }

    @Test
    public void linkedAggregatorsReceiveTheSameValues() throws Exception {
        AMetricAggregatorFactory f = factory(10);
        IMetricAggregator tier = f.safeGetAggregator(id("tier", MetricAggregatorType.SUM));
        // Values reported to bt also go to the aggregator named by the linked identifier.
        IMetricAggregator bt = f.safeGetAggregator(id("bt", MetricAggregatorType.SUM), new AgentRawMetricIdentifier[]{id("tier", MetricAggregatorType.SUM)});
        bt.report(3);
        // With false the value stays with bt alone, so tier sees 3 and bt sees 3 + 2 = 5.
        bt.report(2, false);
        assertEquals(5, bt.aggregate().getValue());
        assertEquals(3, tier.aggregate().getValue());
    }

    @Test
    public void sameNameReturnsSameAggregatorAndOtherTypeIsRefused() throws Exception {
        AMetricAggregatorFactory f = factory(10);
        IMetricAggregator a = f.safeGetAggregator(id("x", MetricAggregatorType.AVERAGE));
        assertSame(a, f.safeGetAggregator(id("x", MetricAggregatorType.AVERAGE)));
        // An AVERAGE identifier gives this aggregator class.
        assertTrue(a instanceof AdvancedAverageMetricAggregator);
        try {
            f.safeGetAggregator(id("x", MetricAggregatorType.SUM));
            fail();
        } catch (MetricReporterTypeMismatchException expected) {
            // the metric keeps its type
        }
    }

    @Test(expected = MetricOverflowException.class)
    public void metricLimitIsEnforced() throws Exception {
        // With a limit of 1, the second distinct name overflows.
        AMetricAggregatorFactory f = factory(1);
        f.safeGetAggregator(id("one", MetricAggregatorType.SUM));
        f.safeGetAggregator(id("two", MetricAggregatorType.SUM));
    }
}
