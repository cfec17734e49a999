package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;
import com.fenvetra.ee.controller.api.dto.AsyncTransactionConfig;

import java.util.Collection;

/**
 * The asynchronous transaction demarcation configurations of an application.
 */
public class AsyncTransactionConfigs implements SingularitySerializable {

    private static final long serialVersionUID = 1L;

    private long timestamp;

    /**
     * The caller's collection is stored by reference, so it is shared, not copied. It stays null
     * after the no-argument constructor until the setter runs.
     */
    private Collection<AsyncTransactionConfig> asyncTransactionConfigs;

    public AsyncTransactionConfigs() {
    }

    public AsyncTransactionConfigs(long timestamp, Collection<AsyncTransactionConfig> asyncTransactionConfigs) {
        this.timestamp = timestamp;
        this.asyncTransactionConfigs = asyncTransactionConfigs;
    }

    /** Time the configuration last changed on the controller. */
    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public Collection<AsyncTransactionConfig> getAsyncTransactionConfigs() {
        return asyncTransactionConfigs;
    }

    public void setAsyncTransactionConfigs(Collection<AsyncTransactionConfig> asyncTransactionConfigs) {
        this.asyncTransactionConfigs = asyncTransactionConfigs;
    }

    @Override
    public String toString() {
        // Includes every config through the collection's toString, so a large collection gives a
        // long line.
        return "AsyncTransactionConfigs[timestamp=" + timestamp + ", asyncTransactionConfigs=" + asyncTransactionConfigs + "]";
    }
}
