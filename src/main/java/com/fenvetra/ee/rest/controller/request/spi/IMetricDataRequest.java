package com.fenvetra.ee.rest.controller.request.spi;

import com.fenvetra.ee.controller.api.dto.MetricData;

import java.util.List;

/**
 * Carries the values of registered metrics for one interval to the controller.
 */
public interface IMetricDataRequest extends IAgentRequest, IAppAgentRequest {

    /** Start of the interval the values belong to, in milliseconds. */
    void setTimestamp(long timestamp);

    long getTimestamp();

    /**
     * Adds one metric value. getMetrics lists the values added for this request's interval.
     */
    void addMetric(MetricData metricData);

    List<MetricData> getMetrics();
}
