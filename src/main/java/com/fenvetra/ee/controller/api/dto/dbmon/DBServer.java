package com.fenvetra.ee.controller.api.dto.dbmon;

import com.fenvetra.ee.controller.api.dto.AConfigObject;
import java.util.Map;

/**
 * A monitored database server.
 */
public class DBServer extends AConfigObject {

    private static final long serialVersionUID = 1L;

    /**
     * configId, nodeId and simMachineId are 0 until set.
     */
    private long configId;

    private long nodeId;

    private long simMachineId;

    /**
     * Null until set; an unset role is null, not UNKNOWN.
     */
    private DBServerRole role;

    private String type;

    /**
     * Stored and returned by reference, not copied. Edits a caller makes to this array show up in
     * this server.
     */
    private long[] backendIds;

    private String internalName;

    private String host;

    /**
     * port and cpuCores are 0 until set, and nothing here checks their range.
     */
    private int port;

    private String ipAddress;

    private int cpuCores;

    private String uniqueHostId;

    /**
     * The map is held by reference and is null until set.
     */
    private Map<String, String> metadataProps;

    public DBServer() {
    }

    public long getConfigId() {
        return configId;
    }

    public void setConfigId(long configId) {
        this.configId = configId;
    }

    public long getNodeId() {
        return nodeId;
    }

    public void setNodeId(long nodeId) {
        this.nodeId = nodeId;
    }

    public long getSimMachineId() {
        return simMachineId;
    }

    public void setSimMachineId(long simMachineId) {
        this.simMachineId = simMachineId;
    }

    public DBServerRole getRole() {
        return role;
    }

    public void setRole(DBServerRole role) {
        this.role = role;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public long[] getBackendIds() {
        return backendIds;
    }

    public void setBackendIds(long[] backendIds) {
        this.backendIds = backendIds;
    }

    public String getInternalName() {
        return internalName;
    }

    public void setInternalName(String internalName) {
        this.internalName = internalName;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public int getCpuCores() {
        return cpuCores;
    }

    public void setCpuCores(int cpuCores) {
        this.cpuCores = cpuCores;
    }

    public String getUniqueHostId() {
        return uniqueHostId;
    }

    public void setUniqueHostId(String uniqueHostId) {
        this.uniqueHostId = uniqueHostId;
    }

    public Map<String, String> getMetadataProps() {
        return metadataProps;
    }

    public void setMetadataProps(Map<String, String> metadataProps) {
        this.metadataProps = metadataProps;
    }

    @Override
    public String toString() {
        // The backend ids print as, for example, [3, 7], or as "null" when unset.
        return "DBServer[" + "configId=" + configId + ", " + "nodeId=" + nodeId + ", " + "simMachineId=" + simMachineId + ", " + "role=" + role + ", " + "type=" + type + ", " + "backendIds=" + java.util.Arrays.toString(backendIds) + ", " + "internalName=" + internalName + ", " + "host=" + host + ", " + "port=" + port + ", " + "ipAddress=" + ipAddress + ", " + "cpuCores=" + cpuCores + ", " + "uniqueHostId=" + uniqueHostId + ", " + "metadataProps=" + metadataProps + "]";
    }
}
