package com.fenvetra.ee.controller.api.dto;

/**
 * What a backend call resolved to: the tier and node that received it.
 */
public class NodeResolutionInfo implements SingularitySerializable {

    private static final long serialVersionUID = 1L;

    /**
     * equals and hashCode are not overridden, so two instances with the same ids are not equal.
     */
    private long backendId;

    private long componentId;

    private long nodeId;

    private String componentName;

    public NodeResolutionInfo() {
    }

    /**
     * Sets every field. The no-argument constructor leaves all ids at 0 and componentName null.
     */
    public NodeResolutionInfo(long backendId, long componentId, long nodeId, String componentName) {
        this.backendId = backendId;
        this.componentId = componentId;
        this.nodeId = nodeId;
        this.componentName = componentName;
    }

    public long getBackendId() {
        return backendId;
    }

    public void setBackendId(long backendId) {
        this.backendId = backendId;
    }

    public long getComponentId() {
        return componentId;
    }

    public void setComponentId(long componentId) {
        this.componentId = componentId;
    }

    public long getNodeId() {
        return nodeId;
    }

    public void setNodeId(long nodeId) {
        this.nodeId = nodeId;
    }

    public String getComponentName() {
        return componentName;
    }

    public void setComponentName(String componentName) {
        this.componentName = componentName;
    }

    @Override
    public String toString() {
        return "NodeResolutionInfo[" + "backendId=" + backendId + ", " + "componentId=" + componentId + ", " + "nodeId=" + nodeId + ", " + "componentName=" + componentName + "]";
    }
}
