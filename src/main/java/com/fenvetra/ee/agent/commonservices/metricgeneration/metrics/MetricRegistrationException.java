package com.fenvetra.ee.agent.commonservices.metricgeneration.metrics;

/**
 * Thrown when metrics cannot be registered with the controller.
 */
public class MetricRegistrationException extends Exception {
    /**
     * A fixed serial version keeps serialized instances readable while the class's fields stay the
     * same.
     */
    private static final long serialVersionUID = 1L;

    public MetricRegistrationException(String message) {
        super(message);
    }

    public MetricRegistrationException(String message, Throwable cause) {
        super(message, cause);
    }

    public MetricRegistrationException(Throwable cause) {
        super(cause);
    }
}
