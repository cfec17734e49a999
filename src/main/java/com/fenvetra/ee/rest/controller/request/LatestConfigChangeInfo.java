package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;

/**
 * A configuration value with the time it last changed on the controller.
 *
 * @param <T> type of the configuration value
 */
public class LatestConfigChangeInfo<T> implements SingularitySerializable {

    private static final long serialVersionUID = 1L;

    /**
     * Stays 0 when the no-argument constructor is used and no setter is called.
     */
    private long timestamp;

    /**
     * Held as given, with no copy, so the caller and this object share the same value; null is
     * kept as null.
     */
    private T configObjects;

    public LatestConfigChangeInfo() {
    }

    public LatestConfigChangeInfo(long timestamp, T configObjects) {
        this.timestamp = timestamp;
        this.configObjects = configObjects;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public T getConfigObjects() {
        return configObjects;
    }

    public void setConfigObjects(T configObjects) {
        this.configObjects = configObjects;
    }

    @Override
    public String toString() {
        return "LatestConfigChangeInfo[timestamp=" + timestamp + ", config=" + configObjects + "]";
    }
}
