package com.fenvetra.ee.controller.api.dto;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Lets an agent take over an existing node: the node and machine it re-registers as, kept as a map of its state.
 */
public class ReregisterNodeTicket implements SingularitySerializable {

    private static final long serialVersionUID = 1L;

    private String nodeId;

    private String machineId;

    private String applicationName;

    private String componentName;

    private String nodeName;

    public ReregisterNodeTicket() {
    }

    public String getNodeId() {
        return nodeId;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    public String getMachineId() {
        return machineId;
    }

    public void setMachineId(String machineId) {
        this.machineId = machineId;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }

    public String getComponentName() {
        return componentName;
    }

    public void setComponentName(String componentName) {
        this.componentName = componentName;
    }

    public String getNodeName() {
        return nodeName;
    }

    public void setNodeName(String nodeName) {
        this.nodeName = nodeName;
    }

    /**
     * Reads back the keys toObjectStateMap writes. A missing key leaves its field null, so a round
     * trip keeps unset fields unset. The map itself must not be null.
     */
    public ReregisterNodeTicket(Map<String, String> objectStateMap) {
        // These key strings must match the ones in toObjectStateMap. Renaming a key on one side
        // only drops that field without any error.
        this.nodeId = objectStateMap.get("node-id");
        this.machineId = objectStateMap.get("machine-id");
        this.applicationName = objectStateMap.get("application-name");
        this.componentName = objectStateMap.get("component-name");
        this.nodeName = objectStateMap.get("node-name");
    }

    /** The ticket as a map; the constructor taking a map reads it back. */
    public Map<String, String> toObjectStateMap() {
        // LinkedHashMap keeps the keys in the order they are put below, so the iteration order is
        // the same on every call.
        Map<String, String> state = new LinkedHashMap<String, String>();
        putIfSet(state, "node-id", nodeId);
        putIfSet(state, "machine-id", machineId);
        putIfSet(state, "application-name", applicationName);
        putIfSet(state, "component-name", componentName);
        putIfSet(state, "node-name", nodeName);
        return state;
    }

    /**
     * Null fields are left out rather than stored, and the map constructor reads an absent key
     * back as null.
     */
    private static void putIfSet(Map<String, String> state, String key, String value) {
        if (value != null) {
            state.put(key, value);
        }
    }

    @Override
    public String toString() {
        return "ReregisterNodeTicket[" + "nodeId=" + nodeId + ", " + "machineId=" + machineId + ", " + "applicationName=" + applicationName + ", " + "componentName=" + componentName + ", " + "nodeName=" + nodeName + "]";
    }
}
