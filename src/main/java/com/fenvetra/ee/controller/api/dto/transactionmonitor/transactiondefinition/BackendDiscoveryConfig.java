package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;
/**
 * How backends of one exit point type are discovered and named.
 */
public class BackendDiscoveryConfig implements SingularitySerializable {

    private static final long serialVersionUID = 1L;

    private long id;

    private String name;

    private int priority;

    private String exitPointType;

    private String exitPointSubType;

    /**
     * Discovery and correlation are both on by default for either constructor.
     */
    private boolean discoveryEnabled = true;

    private boolean correlationEnabled = true;

    /**
     * Null unless set; Arrays.toString then prints "null".
     */
    private BackendDiscoveryCondition[] discoveryConditions;

    private BackendIdentityOption[] identityOptions;

    /**
     * Leaves the name, the types and both arrays null, and id and priority 0.
     */
    public BackendDiscoveryConfig() {
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public String getExitPointType() {
        return exitPointType;
    }

    public void setExitPointType(String exitPointType) {
        this.exitPointType = exitPointType;
    }

    public String getExitPointSubType() {
        return exitPointSubType;
    }

    public void setExitPointSubType(String exitPointSubType) {
        this.exitPointSubType = exitPointSubType;
    }

    public boolean isDiscoveryEnabled() {
        return discoveryEnabled;
    }

    public void setDiscoveryEnabled(boolean discoveryEnabled) {
        this.discoveryEnabled = discoveryEnabled;
    }

    public boolean isCorrelationEnabled() {
        return correlationEnabled;
    }

    public void setCorrelationEnabled(boolean correlationEnabled) {
        this.correlationEnabled = correlationEnabled;
    }

    public BackendDiscoveryCondition[] getDiscoveryConditions() {
        return discoveryConditions;
    }

    public void setDiscoveryConditions(BackendDiscoveryCondition[] discoveryConditions) {
        this.discoveryConditions = discoveryConditions;
    }

    public BackendIdentityOption[] getIdentityOptions() {
        return identityOptions;
    }

    public void setIdentityOptions(BackendIdentityOption[] identityOptions) {
        this.identityOptions = identityOptions;
    }

    /**
     * Keeps the given array itself, not a copy. The name and sub type stay null, and id and
     * priority stay 0.
     */
    public BackendDiscoveryConfig(String exitPointType, BackendIdentityOption[] identityOptions) {
        this.exitPointType = exitPointType;
        this.identityOptions = identityOptions;
    }

    @Override
    public String toString() {
        return "BackendDiscoveryConfig[" + "id=" + id + ", " + "name=" + name + ", " + "priority=" + priority + ", " + "exitPointType=" + exitPointType + ", " + "exitPointSubType=" + exitPointSubType + ", " + "discoveryEnabled=" + discoveryEnabled + ", " + "correlationEnabled=" + correlationEnabled + ", " + "discoveryConditions=" + java.util.Arrays.toString(discoveryConditions) + ", " + "identityOptions=" + java.util.Arrays.toString(identityOptions) + "]";
    }
}
