package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;
import com.fenvetra.ee.controller.api.dto.memory.InstanceTrackerConfiguration;

/**
 * The memory monitoring configuration of a tier: the classes whose instances are tracked.
 */
public class MemoryConfigurationInfo implements SingularitySerializable {

    private static final long serialVersionUID = 1L;

    /**
     * Stays 0 until set when built with the no-argument constructor.
     */
    private long timestamp;

    /**
     * Held as given, with no copy; null and an empty array are both kept as they are.
     */
    private InstanceTrackerConfiguration[] instanceTrackerConfigs;

    public MemoryConfigurationInfo() {
    }

    /**
     * Takes the timestamp first, as LatestConfigChangeInfo and MachinesIPPortConfig do.
     */
    public MemoryConfigurationInfo(long timestamp, InstanceTrackerConfiguration[] instanceTrackerConfigs) {
        this.timestamp = timestamp;
        this.instanceTrackerConfigs = instanceTrackerConfigs;
    }

    /** Time the configuration last changed on the controller. */
    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public InstanceTrackerConfiguration[] getInstanceTrackerConfigs() {
        return instanceTrackerConfigs;
    }

    public void setInstanceTrackerConfigs(InstanceTrackerConfiguration[] instanceTrackerConfigs) {
        this.instanceTrackerConfigs = instanceTrackerConfigs;
    }

    @Override
    public String toString() {
        return "MemoryConfigurationInfo[timestamp=" + timestamp + ", instanceTrackerConfigs=" + instanceTrackerConfigs + "]";
    }
}
