package com.fenvetra.ee.config;

import com.fenvetra.ee.agent.appagent.services.snapshot.spi.TransactionSnapshotProperty;

/**
 * Defaults of transaction monitoring node properties.
 */
public final class TransactionMonitorProperty {

    /**
     * Whether an error in an asynchronous request segment marks the segments that started it as
     * errors: off unless the node property turns it on.
     */
    public static final TransactionSnapshotProperty.Config3WayValue ENABLE_ASYNC_RSD_ERROR_PROPAGATION_DEFAULT =
            TransactionSnapshotProperty.Config3WayValue.FALSE;

    /**
     * Constants only; the private constructor keeps the class from being instantiated.
     */
    private TransactionMonitorProperty() {
    }
}
