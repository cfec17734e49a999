package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IMetricHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AExitComponent;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CrossAppBreadCrumb;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricOverflowException;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricReporterTypeMismatchException;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.metrics.boot.CategoryNav;
import com.fenvetra.ee.metrics.boot.PerformanceCounter;

/**
 * Metrics of calls that cross into another application: calls this node makes to a component of
 * a foreign application (upstream view), calls another application makes to this one and are
 * reported on its behalf (downstream view), and errors of such downstream calls.
 */
public class CrossAppMetricReporter
{
    static final String CROSS_APP_PREFIX = "Cross App Calls";

    private final IMetricHandler metricHandler;
    private final TransactionMonitor transactionMonitor;
    private final CrossAppMetricPropertyListener crossAppMetricPropertyListener;
    private final MetricAggregatorCache cache;
    /**
     * Volatile, so a hot disable on one thread stops reporting on request threads without locking.
     */
    private volatile boolean enabled = true;

    public CrossAppMetricReporter(IMetricHandler metricHandler, TransactionMonitor transactionMonitor,
                                  CrossAppMetricPropertyListener crossAppMetricPropertyListener)
    {
        this.metricHandler = metricHandler;
        this.transactionMonitor = transactionMonitor;
        this.crossAppMetricPropertyListener = crossAppMetricPropertyListener;
        this.cache = new MetricAggregatorCache(metricHandler == null ? null : metricHandler.getAggregatorFactory());
    }

    /**
     * A call from this node to a component of another application ended.
     */
    public void reportRegisteredExitCallData(TransactionExitPointType exitPointType, String exitPointName, boolean toReportARTAndErrorMetric,
                                             int timeTaken, boolean isError, boolean isElapsedTimeInNanos, AExitComponent exitComponent)
    {
        // Without an exit component there is no "To" target, so nothing is reported, not even the
        // call count.
        if (!enabled || exitComponent == null)
        {
            return;
        }
        CategoryNav prefix = new CategoryNav(CROSS_APP_PREFIX);
        prefix.addMetricLink("Upstream");
        // The exit point name wins; with both null the element reads "Call-null".
        prefix.addMetricLink("Call-" + (exitPointName != null ? exitPointName : String.valueOf(exitPointType)));
        prefix.addMetricLink("To", exitComponent.getComponentIdString());
        // Calls are always counted; an errored call with toReportARTAndErrorMetric false counts
        // only as a call.
        report(prefix, BTPerformanceCounterType.CALLS_PER_MIN, 1L);
        if (toReportARTAndErrorMetric)
        {
            // Converted to ms when the time came in nanoseconds.
            report(prefix, BTPerformanceCounterType.AVERAGE_RESPONSE_TIME, MetricAggregatorCache.toMillis(timeTaken, isElapsedTimeInNanos));
            if (isError)
            {
                report(prefix, BTPerformanceCounterType.ERRORS_PER_MIN, 1L);
            }
        }
    }

    /**
     * A batch of calls from this node to another application, as another runtime reports them
     * (total time, calls, errors, min and max).
     */
    public void reportRegisteredExitCallData(long backendId, String foreignAppId, TransactionExitPointType exitPointType, String exitPointSubtype,
                                             boolean isAsync, int timeTaken, int calls, int errors, boolean isElapsedTimeInNanos,
                                             int minCallTime, int maxCallTime)
            throws MetricReporterTypeMismatchException, MetricOverflowException
    {
        if (!enabled)
        {
            return;
        }
        CategoryNav prefix = new CategoryNav(CROSS_APP_PREFIX);
        prefix.addMetricLink("Upstream");
        prefix.addMetricLink("Call-" + (exitPointSubtype != null ? exitPointSubtype : String.valueOf(exitPointType)));
        // The target is the foreign application, not a component; a null ID gives "App:null".
        prefix.addMetricLink("To", "App:" + foreignAppId);
        // Total, min and max are all converted to ms, then narrowed back to int for
        // reportCallBatch.
        if (isElapsedTimeInNanos)
        {
            cache.reportCallBatch(prefix, (int) MetricAggregatorCache.toMillis(timeTaken, true), calls, errors,
                    (int) MetricAggregatorCache.toMillis(minCallTime, true), (int) MetricAggregatorCache.toMillis(maxCallTime, true));
        }
        else
        {
            cache.reportCallBatch(prefix, timeTaken, calls, errors, minCallTime, maxCallTime);
        }
    }

    /**
     * A call that came from another application ended; the time-taken variant reports the
     * response time, the other one the call count.
     */
    public void reportDownstreamCrossAppExitCall(String fromAccountGuid, String fromAppId, String backendId, TransactionExitPointType exitType,
                                                 String exitSubType, BTPerformanceCounterType counterType, String fromComponent, String btId,
                                                 String toComponent, String downstreamBTId, CrossAppBreadCrumb.CallType callType,
                                                 CrossAppBreadCrumb.CrossAppCorrelationType correlationType, long timeTaken)
    {
        if (!enabled || counterType == null)
        {
            return;
        }
        CategoryNav prefix = downstreamPrefix(fromAccountGuid, fromAppId, backendId, exitType, exitSubType, fromComponent, btId, toComponent,
                downstreamBTId, callType, correlationType);
        // Calls per minute always record 1 whatever timeTaken holds; every other type records
        // timeTaken unconverted.
        report(prefix, counterType, counterType == BTPerformanceCounterType.CALLS_PER_MIN ? 1L : timeTaken);
    }

    public void reportDownstreamCrossAppExitCall(String fromAccountGuid, String fromAppId, String backendId, TransactionExitPointType exitType,
                                                 String exitSubType, BTPerformanceCounterType counterType, String fromComponent, String btId,
                                                 String toComponent, String downstreamBTId, CrossAppBreadCrumb.CallType callType,
                                                 CrossAppBreadCrumb.CrossAppCorrelationType correlationType)
    {
        // Passes 1 as the time, so a type other than calls per minute records a value of 1.
        reportDownstreamCrossAppExitCall(fromAccountGuid, fromAppId, backendId, exitType, exitSubType, counterType, fromComponent, btId,
                toComponent, downstreamBTId, callType, correlationType, 1L);
    }

    /**
     * An error in a request that another application called.
     */
    public void reportDownstreamCallError()
    {
        if (!enabled)
        {
            return;
        }
        // Downstream errors carry no caller or target, so the errors of all calls from other
        // applications sum in one metric.
        CategoryNav prefix = new CategoryNav(CROSS_APP_PREFIX);
        prefix.addMetricLink("Downstream");
        report(prefix, BTPerformanceCounterType.ERRORS_PER_MIN, 1L);
    }

    /**
     * The element order is part of the metric path; reordering creates new metrics. Correlation,
     * account, backend, target BT and call type are left out when null, while App, From, BT and To
     * print "null".
     */
    private static CategoryNav downstreamPrefix(String fromAccountGuid, String fromAppId, String backendId, TransactionExitPointType exitType,
                                                String exitSubType, String fromComponent, String btId, String toComponent,
                                                String downstreamBTId, CrossAppBreadCrumb.CallType callType,
                                                CrossAppBreadCrumb.CrossAppCorrelationType correlationType)
    {
        CategoryNav prefix = new CategoryNav(CROSS_APP_PREFIX);
        prefix.addMetricLink("Downstream");
        if (correlationType != null)
        {
            prefix.addMetricLink(correlationType.name());
        }
        if (fromAccountGuid != null)
        {
            prefix.addMetricLink("Account", fromAccountGuid);
        }
        prefix.addMetricLink("App", String.valueOf(fromAppId));
        prefix.addMetricLink("From", String.valueOf(fromComponent));
        prefix.addMetricLink("BT", String.valueOf(btId));
        prefix.addMetricLink("Call-" + (exitSubType != null ? exitSubType : String.valueOf(exitType)));
        if (backendId != null)
        {
            prefix.addMetricLink("Backend", backendId);
        }
        prefix.addMetricLink("To", String.valueOf(toComponent));
        if (downstreamBTId != null)
        {
            prefix.addMetricLink("To BT", downstreamBTId);
        }
        if (callType != null)
        {
            prefix.addMetricLink(callType.name());
        }
        return prefix;
    }

    private void report(CategoryNav prefix, BTPerformanceCounterType type, long value)
    {
        // The counter type's ID is appended as the last path element.
        cache.report(new PerformanceCounter(prefix, BTPerformanceCounterTypeHelper.getID(type)).getStringRepresentation(), type, value);
    }

    public void onTransactionMonitorHotDisable()
    {
        // Reporting stops before the cache is cleared, so later reports do not refill it.
        enabled = false;
        cache.clear();
    }

    public void onTransactionMonitorHotEnable()
    {
        // The factory is refreshed before reporting resumes, so the first reports after enabling
        // use the current one.
        cache.setFactory(metricHandler == null ? null : metricHandler.getAggregatorFactory());
        enabled = true;
    }
}
