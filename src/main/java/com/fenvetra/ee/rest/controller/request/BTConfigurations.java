package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;

import java.util.Map;

/**
 * The per business transaction configurations (SLA, snapshot policy, data gatherers) of a tier, by BT id.
 */
public class BTConfigurations implements SingularitySerializable {

    private static final long serialVersionUID = 1L;

    private long timestamp;

    /**
     * Keyed by business transaction id. The map is stored by reference, not copied, and is null
     * after the no-argument constructor until setConfigurations runs.
     */
    private Map<Long, BTConfiguration> configurations;

    public BTConfigurations() {
    }

    /**
     * Both values are taken as given, and a null map is kept as null.
     */
    public BTConfigurations(long timestamp, Map<Long, BTConfiguration> configurations) {
        this.timestamp = timestamp;
        this.configurations = configurations;
    }

    /** Time the configuration last changed on the controller. */
    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public Map<Long, BTConfiguration> getConfigurations() {
        return configurations;
    }

    public void setConfigurations(Map<Long, BTConfiguration> configurations) {
        this.configurations = configurations;
    }

    @Override
    public String toString() {
        return "BTConfigurations[timestamp=" + timestamp + ", configurations=" + configurations + "]";
    }
}
