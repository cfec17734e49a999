package com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi;

/**
 * Thrown when a metric is asked for with an aggregator type other than the one it was created with.
 */
public class MetricReporterTypeMismatchException extends Exception {
    private static final long serialVersionUID = 1L;

    public MetricReporterTypeMismatchException(String message) {
        super(message);
    }

    public MetricReporterTypeMismatchException(String message, Throwable cause) {
        super(message, cause);
    }

    public MetricReporterTypeMismatchException(Throwable cause) {
        super(cause);
    }
}
