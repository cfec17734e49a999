package com.fenvetra.ee.agent.commonservices.metricgeneration.metrics;

/**
 * Thrown when metric data cannot be sent to the controller.
 */
public class MetricSendException extends Exception {
    /**
     * A fixed serial version keeps serialized instances readable while the class's fields stay the
     * same.
     */
    private static final long serialVersionUID = 1L;

    public MetricSendException(String message) {
        super(message);
    }

    public MetricSendException(String message, Throwable cause) {
        super(message, cause);
    }

    public MetricSendException(Throwable cause) {
        super(cause);
    }
}
