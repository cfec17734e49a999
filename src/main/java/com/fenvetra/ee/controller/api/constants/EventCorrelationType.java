package com.fenvetra.ee.controller.api.constants;

/**
 * Kind of key under which events are correlated.
 */
public enum EventCorrelationType {
    /**
     * valueOf needs these exact names; renaming one changes name() and valueOf.
     */
    BUSINESS_TRANSACTION,
    APPLICATION_COMPONENT,
    APPLICATION_COMPONENT_NODE,
    MACHINE_INSTANCE,
    POLICY;
}
