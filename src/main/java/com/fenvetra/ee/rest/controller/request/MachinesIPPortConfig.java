package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;


/**
 * The IP addresses and ports of the machines of an application, by machine name, used to resolve backends to nodes.
 */
public class MachinesIPPortConfig implements SingularitySerializable {

    private static final long serialVersionUID = 1L;

    /**
     * Stays 0 until set when built with the no-argument constructor.
     */
    private long timestamp;

    /**
     * Keyed by machine name; the map and its arrays are held as given, not copied, so the caller's
     * later changes show here.
     */
    private java.util.Map<String, String[]> machineAddresses;

    public MachinesIPPortConfig() {
    }

    public MachinesIPPortConfig(long timestamp, java.util.Map<String, String[]> machineAddresses) {
        this.timestamp = timestamp;
        this.machineAddresses = machineAddresses;
    }

    /** Time the configuration last changed on the controller. */
    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public java.util.Map<String, String[]> getMachineAddresses() {
        return machineAddresses;
    }

    public void setMachineAddresses(java.util.Map<String, String[]> machineAddresses) {
        this.machineAddresses = machineAddresses;
    }

    @Override
    public String toString() {
        return "MachinesIPPortConfig[timestamp=" + timestamp + ", machineAddresses=" + machineAddresses + "]";
    }
}
