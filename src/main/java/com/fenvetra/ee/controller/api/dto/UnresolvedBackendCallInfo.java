package com.fenvetra.ee.controller.api.dto;

/**
 * A backend call the agent saw and the controller has not registered yet: its exit point type and identifying properties.
 */
public class UnresolvedBackendCallInfo implements SingularitySerializable {

    private static final long serialVersionUID = 1L;

    /**
     * id and componentId are 0 until set.
     */
    private long id;

    private String exitPointType;

    private String exitPointSubtype;

    private String displayName;

    /**
     * The arrays are stored and returned by reference, not copied. A caller that edits an array
     * after calling a setter changes this object.
     */
    private NameValuePair[] identifyingProperties;

    private NameValuePair[] optionalProperties;

    private long componentId;

    /**
     * False until set.
     */
    private boolean overflowBackend;

    public UnresolvedBackendCallInfo() {
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getExitPointType() {
        return exitPointType;
    }

    public void setExitPointType(String exitPointType) {
        this.exitPointType = exitPointType;
    }

    public String getExitPointSubtype() {
        return exitPointSubtype;
    }

    public void setExitPointSubtype(String exitPointSubtype) {
        this.exitPointSubtype = exitPointSubtype;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public NameValuePair[] getIdentifyingProperties() {
        return identifyingProperties;
    }

    public void setIdentifyingProperties(NameValuePair[] identifyingProperties) {
        this.identifyingProperties = identifyingProperties;
    }

    public NameValuePair[] getOptionalProperties() {
        return optionalProperties;
    }

    public void setOptionalProperties(NameValuePair[] optionalProperties) {
        this.optionalProperties = optionalProperties;
    }

    public long getComponentId() {
        return componentId;
    }

    public void setComponentId(long componentId) {
        this.componentId = componentId;
    }

    public boolean isOverflowBackend() {
        return overflowBackend;
    }

    public void setOverflowBackend(boolean overflowBackend) {
        this.overflowBackend = overflowBackend;
    }

    @Override
    public String toString() {
        // Arrays.toString prints the elements, for example [a, b]. It prints "null" for an unset
        // array.
        return "UnresolvedBackendCallInfo[" + "id=" + id + ", " + "exitPointType=" + exitPointType + ", " + "exitPointSubtype=" + exitPointSubtype + ", " + "displayName=" + displayName + ", " + "identifyingProperties=" + java.util.Arrays.toString(identifyingProperties) + ", " + "optionalProperties=" + java.util.Arrays.toString(optionalProperties) + ", " + "componentId=" + componentId + ", " + "overflowBackend=" + overflowBackend + "]";
    }
}
