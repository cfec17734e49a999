package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;


/**
 * The cache monitoring configuration of a tier: the caches whose sizes are tracked, by class name.
 */
public class CacheConfigurationInfo implements SingularitySerializable {

    private static final long serialVersionUID = 1L;

    private long timestamp;

    /**
     * Class names of the tracked caches. The array is stored by reference, so later writes to it
     * by the caller show here; it is null after the no-argument constructor.
     */
    private String[] cacheClassNames;

    public CacheConfigurationInfo() {
    }

    public CacheConfigurationInfo(long timestamp, String[] cacheClassNames) {
        this.timestamp = timestamp;
        this.cacheClassNames = cacheClassNames;
    }

    /** Time the configuration last changed on the controller. */
    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String[] getCacheClassNames() {
        return cacheClassNames;
    }

    public void setCacheClassNames(String[] cacheClassNames) {
        this.cacheClassNames = cacheClassNames;
    }

    @Override
    public String toString() {
        return "CacheConfigurationInfo[timestamp=" + timestamp + ", cacheClassNames=" + cacheClassNames + "]";
    }
}
