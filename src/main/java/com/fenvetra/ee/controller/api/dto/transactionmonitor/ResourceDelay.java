package com.fenvetra.ee.controller.api.dto.transactionmonitor;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;
/**
 * Time a call element spent waiting on a named resource (for example a connection pool).
 */
public class ResourceDelay implements SingularitySerializable {

    private static final long serialVersionUID = 1L;

    private String resourceName;

    /**
     * Zero until set, so an unset delay reads the same as no waiting.
     */
    private long delayInMillis;

    /**
     * Fields start as null and 0 and change only through the setters.
     */
    public ResourceDelay() {
    }

    public String getResourceName() {
        return resourceName;
    }

    public void setResourceName(String resourceName) {
        this.resourceName = resourceName;
    }

    public long getDelayInMillis() {
        return delayInMillis;
    }

    public void setDelayInMillis(long delayInMillis) {
        this.delayInMillis = delayInMillis;
    }

    @Override
    public String toString() {
        return "ResourceDelay[" + "resourceName=" + resourceName + ", " + "delayInMillis=" + delayInMillis + "]";
    }
}
