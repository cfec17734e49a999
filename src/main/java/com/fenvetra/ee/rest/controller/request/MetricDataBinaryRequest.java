package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.controller.api.dto.MetricData;
import com.fenvetra.ee.rest.RequestReadException;
import com.fenvetra.ee.rest.ResponseReadException;
import com.fenvetra.ee.rest.controller.request.spi.IMetricDataRequest;
import com.fenvetra.ee.rest.controller.request.spi.controller.IAgentControllerRequest;
import com.fenvetra.ee.util.httpclient.HttpExecutionResponse;
import com.fenvetra.ee.util.logging.ILogger;
import com.fenvetra.ee.util.spi.IHttpExecutionResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.HttpServletRequest;

/**
 * Sends the values of registered metrics of one interval to "/controller/instance/id/metricdata".
 */
public class MetricDataBinaryRequest extends ABinaryControllerRequest implements IMetricDataRequest, IAgentControllerRequest {

    public static final String METRIC_DATA_SUFFIX = "metricdata";

    static final String METRICS = "metric-data";

    static final String TIMESTAMP = "timestamp";

    /** Metric data requests that failed in a row; reset by the first one that goes through. */
    private static final AtomicInteger metricDataRequestErrorCount = new AtomicInteger();

    public MetricDataBinaryRequest(String controllerHost, int port, String machineId, ILogger logger) {
        super(controllerHost, port, machineId, logger);
        // Appends "/metricdata" to the URL the superclass set.
        this.url = this.url + "/" + METRIC_DATA_SUFFIX;
    }

    public MetricDataBinaryRequest(IHttpExecutionResponse response, ILogger logger) throws ResponseReadException {
        super(response, logger);
    }

    public MetricDataBinaryRequest(HttpServletRequest servletRequest, ILogger logger) throws RequestReadException {
        super(servletRequest, logger);
    }

    public MetricDataBinaryRequest(ILogger logger) {
        super(logger);
    }

    @Override
    protected String getName() {
        return "Metric Data";
    }

    /**
     * Number of metric data requests that failed in a row (not sent, or answered with an error).
     */
    public static int getMetricDataRequestErrorCount() {
        return metricDataRequestErrorCount.get();
    }

    @Override
    public HttpExecutionResponse sendRequest() {
        // The counter is static, so every instance updates it and it counts failures across all
        // metric data requests, not per object.
        HttpExecutionResponse response = super.sendRequest();
        if (response.isExceptionHappened() || response.isStatusNotOk()) {
            metricDataRequestErrorCount.incrementAndGet();
        } else {
            // Any single success clears the run: fail, fail, succeed leaves 0, and one more
            // failure makes it 1.
            metricDataRequestErrorCount.set(0);
        }
        return response;
    }

    @Override
    public void setTimestamp(long timestamp) {
        // Stored boxed as a Long; getTimestamp casts it back to Long.
        payload.put(TIMESTAMP, Long.valueOf(timestamp));
    }

    @Override
    public long getTimestamp() {
        Long timestamp = (Long) payload.get(TIMESTAMP);
        // 0 when no timestamp was set.
        return timestamp == null ? 0 : timestamp.longValue();
    }

    @Override
    @SuppressWarnings("unchecked")
    public void addMetric(MetricData metricData) {
        List<MetricData> metrics = (List<MetricData>) payload.get(METRICS);
        // The list is created on the first metric, so until then the payload holds no metric list.
        if (metrics == null) {
            metrics = new ArrayList<MetricData>();
            payload.put(METRICS, metrics);
        }
        metrics.add(metricData);
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<MetricData> getMetrics() {
        List<MetricData> metrics = (List<MetricData>) payload.get(METRICS);
        // Returns the stored list itself, so changes to it change the payload; with no metrics it
        // is an immutable empty list that rejects adds.
        return metrics == null ? Collections.<MetricData>emptyList() : metrics;
    }
}
