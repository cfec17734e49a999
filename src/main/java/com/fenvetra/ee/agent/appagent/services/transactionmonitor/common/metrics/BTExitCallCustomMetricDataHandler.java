package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.PercentileMethodProperty;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.IMetricReporterFactory;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

/**
 * The BT data holder of agents whose exit calls are named by the agent that made them (the
 * proxy): an exit call's metrics are grouped under the exit point name it was reported with,
 * falling back to its type.
 */
public class BTExitCallCustomMetricDataHandler extends BTPerformanceDataHolder
{
    public BTExitCallCustomMetricDataHandler(long componentId, IMetricReporterFactory aggregatorFactory,
                                             PercentileMethodProperty percentileMethodProperty)
    {
        super(componentId, aggregatorFactory, percentileMethodProperty);
    }

    public BTExitCallCustomMetricDataHandler(long componentId, IMetricReporterFactory aggregatorFactory, long btId,
                                             PercentileMethodProperty percentileMethodProperty)
    {
        super(componentId, aggregatorFactory, btId, percentileMethodProperty);
    }

    @Override
    protected String exitName(TransactionExitPointType exitPointType, String exitPointName, CurrentExitCall currentExitCall)
    {
        if (exitPointName != null && !exitPointName.isEmpty())
        {
            return exitPointName;
        }
        return super.exitName(exitPointType, exitPointName, currentExitCall);
    }
}
