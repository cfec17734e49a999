package com.fenvetra.ee.metrics;

/**
 * Root categories of the business transaction and backend metrics.
 */
public interface BusinessTransactionMetrics {

    /** Root of the application's overall performance metrics. */
    String MONITOR_NAME = "Overall Application Performance";

    /** Root of the backend (exit call) metrics. */
    String BACKENDS_METRICS_PREFIX = "Backends";

    /**
     * Root of the business transaction metrics, a path segment like the two above.
     */
    String BUSINESS_TRANSACTION_PERFORMANCE = "Business Transaction Performance";
}
