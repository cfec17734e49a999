package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.IMetricReporterFactory;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricOverflowException;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricReporterTypeMismatchException;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.PHPExitCallCustomMetricName;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.metrics.BusinessTransactionMetrics;
import com.fenvetra.ee.metrics.boot.CategoryNav;

/**
 * Tier-wide metrics of exit calls that another runtime reports in batches, split by the kind of
 * operation (read, write...): per exit type, target and operation kind, calls, average response
 * time and errors.
 */
public class ComponentExitCallCustomMetricDataHolder
{
    private final IConfigManager configManager;
    private final MetricAggregatorCache cache;

    public ComponentExitCallCustomMetricDataHolder(IMetricReporterFactory aggregatorFactory, IConfigManager configManager)
    {
        this.configManager = configManager;
        this.cache = new MetricAggregatorCache(aggregatorFactory);
    }

    /**
     * Read on every report, so a component id set later is picked up. It is 0 while there is no
     * configuration channel.
     */
    private long componentId()
    {
        IConfigurationChannel channel = configManager == null ? null : configManager.getIConfigChannel();
        return channel == null ? 0L : channel.getComponentID();
    }

    /**
     * @param timeTaken the total time of the calls, ms
     */
    public void reportRegExitCallCustomMetricData(long backendId, String componentId, boolean componentIsForeignAppId,
                                                  TransactionExitPointType exitPointType, String exitPointSubtype, int timeTaken,
                                                  int calls, int errors, boolean isAsync, PHPExitCallCustomMetricName category,
                                                  int minCallTime, int maxCallTime)
            throws MetricReporterTypeMismatchException, MetricOverflowException
    {
        CategoryNav prefix = new CategoryNav(BusinessTransactionMetrics.MONITOR_NAME);
        // This node's own component, not the componentId parameter, which is the call target.
        prefix.addMetricLink(String.valueOf(componentId()));
        prefix.addMetricLink("Exit Call", exitPointSubtype != null ? exitPointSubtype : String.valueOf(exitPointType));
        // The prefix keeps an application id and a component id with the same value under separate
        // metrics.
        prefix.addMetricLink("To", (componentIsForeignAppId ? "App:" : "Component:") + componentId);
        // Without a category the batch is reported directly under the target.
        if (category != null)
        {
            prefix.addMetricLink(category.name());
        }
        // timeTaken is the total over all calls of the batch, not a per-call time.
        cache.reportCallBatch(prefix, timeTaken, calls, errors, minCallTime, maxCallTime);
    }

    public void clear()
    {
        cache.clear();
    }
}
