package com.fenvetra.ee.controller.api.dto.transactionmonitor;

/**
 * Categories of PHP exit call metrics.
 */
public enum PHPExitCallCustomMetricName {
    /**
     * Declaration order sets ordinal(). Reordering the constants changes those values.
     */
    READ,
    WRITE,
    READ_WRITE,
    MISC;
}
