package com.fenvetra.ee.controller.api.dto;

/**
 * Kinds of asynchronous transaction demarcation.
 */
public enum AsyncTransactionConfigType {
    /**
     * Enum constants serialize by name, so a renamed constant no longer matches values written
     * under the old name.
     */
    CLASS_METHOD_DEMARCATION,
    LAST_THREAD_ON_TIER;
}
