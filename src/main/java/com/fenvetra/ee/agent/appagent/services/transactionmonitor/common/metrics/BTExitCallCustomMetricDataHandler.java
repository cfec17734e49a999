package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.AgentBusinessTransaction;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ComponentLink;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricOverflowException;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricReporterTypeMismatchException;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.PHPExitCallCustomMetricName;
import com.fenvetra.ee.metrics.boot.CategoryNav;

import java.util.List;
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
        // A reported name wins over the subtype or type used by the base class. An empty string
        // falls back like null.
        if (exitPointName != null && !exitPointName.isEmpty())
        {
            return exitPointName;
        }
        return super.exitName(exitPointType, exitPointName, currentExitCall);
    }

    /**
     * A batch of calls of the BT to a registered backend or tier, as another runtime reports
     * them (total time, calls, errors, min and max), optionally split by operation kind.
     */
    public void reportRegExitCallMethodData(long backendId, String componentId, boolean componentIsForeignAppId,
                                            TransactionExitPointType exitPointType, String exitPointSubtype, int timeTaken, int calls,
                                            int errors, boolean isAsync, PHPExitCallCustomMetricName category, int minCallTime,
                                            int maxCallTime, List<ComponentLink> callerChain)
            throws MetricReporterTypeMismatchException, MetricOverflowException
    {
        // Dropped before the BT has an id, because its metric path is named after the id.
        if (getBtId() <= 0)
        {
            return;
        }
        // The subtype names the exit when given, otherwise the type's name, which is "null" for a
        // null type. The "App:" or "Component:" prefix keeps an app id apart from a component id
        // with the same number.
        reportBatch(exitPointSubtype != null ? exitPointSubtype : String.valueOf(exitPointType),
                (componentIsForeignAppId ? "App:" : "Component:") + componentId, category, timeTaken, calls, errors, minCallTime, maxCallTime);
    }

    /**
     * A batch of calls of the BT to a backend that is not registered yet: reported under the
     * backend's name.
     */
    public void reportUnRegExitCallMethodData(AgentBusinessTransaction transaction, ExitCallInfo exitCallInfo,
                                              TransactionExitPointType exitPointType, String exitPointSubtype, int timeTaken, int calls,
                                              int errors, boolean isAsync, PHPExitCallCustomMetricName category, int minCallTime,
                                              int maxCallTime)
            throws MetricReporterTypeMismatchException, MetricOverflowException
    {
        // Without exit call info there is no name to report under.
        if (getBtId() <= 0 || exitCallInfo == null)
        {
            return;
        }
        reportBatch(exitPointSubtype != null ? exitPointSubtype : String.valueOf(exitPointType), exitCallInfo.getDisplayName(), category,
                timeTaken, calls, errors, minCallTime, maxCallTime);
    }

    private void reportBatch(String exitName, String target, PHPExitCallCustomMetricName category, int timeTaken, int calls, int errors,
                             int minCallTime, int maxCallTime)
            throws MetricReporterTypeMismatchException, MetricOverflowException
    {
        CategoryNav prefix = btRoot();
        prefix.addMetricLink("Exit Call", exitName);
        // String.valueOf turns a null display name into "null" rather than failing.
        prefix.addMetricLink("To", String.valueOf(target));
        if (category != null)
        {
            // When an operation kind is given, it forms one more level below the target.
            prefix.addMetricLink(category.name());
        }
        // Reported as one batch with its own min and max, not call by call.
        cache.reportCallBatch(prefix, timeTaken, calls, errors, minCallTime, maxCallTime);
    }
}
