package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.boot.IMetricAggregator;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.IMetricReporterFactory;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * Instance counts reported through the object registry (as the proxy does for a native agent's
 * instance tracking message) become the class's metrics.
 */
public class ObjectRegistryTest
{
    private final List<Object> reportedValues = new ArrayList<Object>();
    private int aggregatorsAsked;

    private IMetricReporterFactory recordingFactory()
    {
        final IMetricAggregator aggregator = (IMetricAggregator) Proxy.newProxyInstance(IMetricAggregator.class.getClassLoader(),
                new Class<?>[]{IMetricAggregator.class}, new InvocationHandler()
                {
                    public Object invoke(Object p, Method m, Object[] a)
                    {
                        if (m.getName().equals("report") && a != null && a.length == 1)
                        {
                            reportedValues.add(a[0]);
                        }
                        return null;
                    }
                });
        return (IMetricReporterFactory) Proxy.newProxyInstance(IMetricReporterFactory.class.getClassLoader(),
                new Class<?>[]{IMetricReporterFactory.class}, new InvocationHandler()
                {
                    public Object invoke(Object p, Method m, Object[] a)
                    {
                        if (m.getReturnType().isInstance(aggregator))
                        {
                            aggregatorsAsked++;
                            return aggregator;
                        }
                        return null;
                    }
                });
    }

    @Test
    public void instanceCountAndSizeAreReportedAsMetricsAndKept()
    {
        ObjectRegistry registry = new ObjectRegistry(recordingFactory());

        registry.reportInstanceCount(new InstanceInfo("Cart", null, 12, 4096));

        assertEquals(2, aggregatorsAsked);
        assertEquals(2, reportedValues.size());
        assertEquals(12L, ((Number) reportedValues.get(0)).longValue());
        assertEquals(4096L, ((Number) reportedValues.get(1)).longValue());
        assertEquals(12L, registry.getInstanceInfo("Cart").getCount());
    }

    @Test
    public void unmeasuredSizeReportsOnlyTheCountAndTheLatestCountWins()
    {
        ObjectRegistry registry = new ObjectRegistry(recordingFactory());

        registry.reportInstanceCount(new InstanceInfo("Order", null, 3, 0));
        registry.reportInstanceCount(new InstanceInfo("Order", null, 5, 0));

        assertEquals(2, reportedValues.size());
        assertEquals(5L, registry.getInstanceInfo("Order").getCount());
        assertEquals(1, registry.getTrackedClassCount());
    }

    @Test
    public void classesBeyondTheLimitAreNotTracked()
    {
        ObjectRegistry registry = new ObjectRegistry(recordingFactory());
        for (int i = 0; i < ObjectRegistry.MAX_TRACKED_CLASSES; i++)
        {
            registry.reportInstanceCount(new InstanceInfo("C" + i, null, 1, 0));
        }
        reportedValues.clear();

        registry.reportInstanceCount(new InstanceInfo("OneTooMany", null, 1, 0));

        assertNull(registry.getInstanceInfo("OneTooMany"));
        assertEquals(0, reportedValues.size());
    }
}
