package com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi;

/**
 * Thrown when no more metrics may be created because the metric limit is reached.
 */
public class MetricOverflowException extends Exception {
    private static final long serialVersionUID = 1L;

    public MetricOverflowException(String message) {
        super(message);
    }

    public MetricOverflowException(String message, Throwable cause) {
        super(message, cause);
    }

    public MetricOverflowException(Throwable cause) {
        super(cause);
    }
}
