package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ComponentLink;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.boot.IMetricAggregator;
import com.fenvetra.ee.controller.api.dto.StallConfiguration;
import java.util.List;

public class BTPerformanceDataHolder extends BTExitCallCustomMetricDataHandler
{
    private Object requestThreshold;
    private IMetricAggregator responseTimeAggregator;
    private boolean aggregatorsInitialized;
    private IMetricAggregator timeSpentCapturingAnalyticsStackTraceAggregator;
    private IMetricAggregator timeSpentCollectingAnalyticsAutoDataAggregator;
    private IMetricAggregator callsPerMinAggregator;
    private Object percentileMethodProperty;
    private PercentileAggregator percentileAggregatorFoResponseTime;
    private IMetricAggregator heapAllocationsAggregator;
    private Object stallRequestsAggregator;
    private Object extremelySlowRequestsAggregator;
    private Object slowRequestsAggregator;
    private Object normalResponseTimeAggregator;
    private IMetricAggregator numSocketReadsReporter;
    private IMetricAggregator socketReadTimeReporter;
    private IMetricAggregator numSocketWritesReporter;
    private IMetricAggregator socketWriteTimeReporter;
    private IMetricAggregator numSocketBytesWrittenReporter;
    private Object errorsPerMinAggregator;
    private long totalCallsForLastMinute;
    private long averageResponseTimeForLastMinute;
    private StallConfiguration stallConfiguration;
    private float movingAverageForResponseTime;
    private float movingStdDevForResponseTime;

    public Object getRequestThreshold()
    {
        return requestThreshold;
    }

    public IMetricAggregator getResponseTimeAggregator()
    {
        return responseTimeAggregator;
    }

    public boolean isAggregatorsInitialized()
    {
        return aggregatorsInitialized;
    }

    public void initAggregators(List<ComponentLink> arg0)
    {
    }

    public IMetricAggregator getTimeSpentCapturingAnalyticsStackTraceAggregator()
    {
        return timeSpentCapturingAnalyticsStackTraceAggregator;
    }

    public IMetricAggregator getTimeSpentCollectingAnalyticsAutoDataAggregator()
    {
        return timeSpentCollectingAnalyticsAutoDataAggregator;
    }

    public Object getContentLengthAggregator(List<ComponentLink> arg0)
    {
        return null;
    }

    public IMetricAggregator getCallsPerMinAggregator()
    {
        return callsPerMinAggregator;
    }

    public Object getPercentileMethodProperty()
    {
        return percentileMethodProperty;
    }

    public PercentileAggregator getPercentileAggregatorFoResponseTime()
    {
        return percentileAggregatorFoResponseTime;
    }

    public IMetricAggregator getHeapAllocationsAggregator()
    {
        return heapAllocationsAggregator;
    }

    public Object getStallRequestsAggregator()
    {
        return stallRequestsAggregator;
    }

    public Object getExtremelySlowRequestsAggregator()
    {
        return extremelySlowRequestsAggregator;
    }

    public Object getSlowRequestsAggregator()
    {
        return slowRequestsAggregator;
    }

    public Object getNormalResponseTimeAggregator()
    {
        return normalResponseTimeAggregator;
    }

    public IMetricAggregator getNumSocketReadsReporter()
    {
        return numSocketReadsReporter;
    }

    public IMetricAggregator getSocketReadTimeReporter()
    {
        return socketReadTimeReporter;
    }

    public IMetricAggregator geNumSocketBytesReadReporter()
    {
        return null;
    }

    public IMetricAggregator getNumSocketWritesReporter()
    {
        return numSocketWritesReporter;
    }

    public IMetricAggregator getSocketWriteTimeReporter()
    {
        return socketWriteTimeReporter;
    }

    public IMetricAggregator getNumSocketBytesWrittenReporter()
    {
        return numSocketBytesWrittenReporter;
    }

    public Object getErrorsPerMinAggregator()
    {
        return errorsPerMinAggregator;
    }

    public void resetPercentileAggregator()
    {
    }

    public void unregisterAggregators()
    {
    }

    public void purge()
    {
    }

    public void registerBTCounters(long arg0)
    {
    }

    public long getTotalCallsForLastMinute()
    {
        return totalCallsForLastMinute;
    }

    public long getAverageResponseTimeForLastMinute()
    {
        return averageResponseTimeForLastMinute;
    }

    public StallConfiguration getStallConfiguration()
    {
        return stallConfiguration;
    }

    public float getMovingAverageForResponseTime()
    {
        return movingAverageForResponseTime;
    }

    public float getMovingStdDevForResponseTime()
    {
        return movingStdDevForResponseTime;
    }
}
