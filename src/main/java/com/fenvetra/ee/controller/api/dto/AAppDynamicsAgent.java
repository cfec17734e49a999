/*
 * A mutable, serializable record of one agent. It holds the agent's type, a version kept both as a
 * string and as four integer parts, its install directory and times, and two disable flags. It
 * also holds a "latest" snapshot of runtime data (runtime string, startup options, system
 * properties, environment variables, agent properties) and a history array for each of those plus
 * the version. The class adds only plain accessors on top of APersistentObject, with no validation
 * or derived values. Each getter returns the stored field and each setter overwrites it, so arrays
 * and Dates are shared with the caller by reference.
 */
package com.fenvetra.ee.controller.api.dto;

import com.appdynamics.ui.codegen.annotations.TSCodeGen;
import com.appdynamics.ui.codegen.annotations.UiCodeGen;
import com.fenvetra.ee.controller.api.constants.AgentType;
import com.fenvetra.ee.controller.api.dto.annotations.IgnoreProtoGen;

import java.util.Date;

/**
 * Represents the AppDynamics Agent.
 * <p>
 * 代表AppDynamics Agent。
 */
@UiCodeGen
@TSCodeGen(exclude = true)
@IgnoreProtoGen
public class AAppDynamicsAgent extends APersistentObject {

    /**
     * Agent类型
     */
    private AgentType type;

    /**
     * Fixed at 1 so that Java serialization accepts instances written before compatible field
     * changes; changing it makes earlier serialized forms fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    /*
     * all the version related items will be in the format majorrelease.minorrelease.pointrelease.agentpointrelease
     */
    /**
     * Agent版本
     */
    private String agentVersion;

    /**
     * Major版本
     */
    private int majorRelease;

    /**
     * Minor版本
     */
    private int minorRelease;

    /**
     * Point版本 <br>
     * major.minor.point.agentPoint
     */
    private int pointRelease;

    /**
     * Agent Point版本 <br>
     * major.minor.point.agentPoint
     */
    private int agentPointRelease;
    /**
     * Agent安装目录
     */
    private String installDir;

    /**
     * Agent安装时间
     */
    private Date installTime;

    /**
     * 上次启动时间
     */
    private Date lastStartTime;

    /**
     * 是否已Disable
     */
    private boolean disable;

    /**
     * 监控是否已Disable
     */
    private boolean disableMonitoring;

    // ***** VM Runtime related data ***** //
    /**
     * Agent Runtime（Java/.NET/PHP/Node.js）
     */
    private String latestAgentRuntime;

    /**
     * Agent安装ID
     */
    private Long agentInstallationId;

    /**
     * VM Startup Options
     */
    private String[] latestVmStartupOptions;

    /**
     * VM属性值
     */
    private NameValuePair[] latestVmSystemProperties;

    /**
     * 系统环境变量
     */
    private NameValuePair[] latestEnvironmentVariables;

    /**
     * Agent配置信息
     */
    private NameValuePair[] latestAgentProperties;

    /**
     * Agent Version历史
     */
    private RuntimeEnvironmentProperty[] agentVersionsHistory;

    /**
     * Agent Runtime（Java/.NET/PHP/Node.js）历史
     */
    private RuntimeEnvironmentProperty[] agentRuntimeHistory;

    /**
     * VM Startup Options历史
     */
    private RuntimeEnvironmentProperty[] vmStartupOptionsHistory;

    /**
     * VM属性历史
     */
    private RuntimeEnvironmentProperty[] vmSystemPropertiesHistory;

    /**
     * 系统环境变量历史
     */
    private RuntimeEnvironmentProperty[] environmentVariablesHistory;

    /**
     * Agent配置历史
     */
    private RuntimeEnvironmentProperty[] agentPropertiesHistory;

    /**
     * Returns null until setType is called, because no default type is assigned.
     */
    public AgentType getType() {
        return type;
    }

    public void setType(AgentType type) {
        this.type = type;
    }

    /**
     * @return the agentVersion
     */
    public String getAgentVersion() {
        return agentVersion;
    }

    /**
     * @param agentVersion the agentVersion to set
     */
    public void setAgentVersion(String agentVersion) {
        this.agentVersion = agentVersion;
    }

    /**
     * @return the majorRelease
     */
    public int getMajorRelease() {
        // Defaults to 0 when never set, so 0 cannot be told apart from an unset value.
        return majorRelease;
    }

    /**
     * @param majorRelease the majorRelease to set
     */
    public void setMajorRelease(int majorRelease) {
        this.majorRelease = majorRelease;
    }

    /**
     * @return the minorRelease
     */
    public int getMinorRelease() {
        return minorRelease;
    }

    /**
     * @param minorRelease the minorRelease to set
     */
    public void setMinorRelease(int minorRelease) {
        this.minorRelease = minorRelease;
    }

    /**
     * @return the pointRelease
     */
    public int getPointRelease() {
        return pointRelease;
    }

    /**
     * @param pointRelease the pointRelease to set
     */
    public void setPointRelease(int pointRelease) {
        this.pointRelease = pointRelease;
    }

    /**
     * @return the agentPointRelease
     */
    public int getAgentPointRelease() {
        return agentPointRelease;
    }

    /**
     * @param agentPointRelease the agentPointRelease to set
     */
    public void setAgentPointRelease(int agentPointRelease) {
        this.agentPointRelease = agentPointRelease;
    }

    /**
     * @return the installDir
     */
    public String getInstallDir() {
        return installDir;
    }

    /**
     * @param installDir the installDir to set
     */
    public void setInstallDir(String installDir) {
        this.installDir = installDir;
    }

    /**
     * @return the installTime
     */
    public Date getInstallTime() {
        // Returns the stored Date itself, so a caller that mutates it changes this record's
        // install time as well.
        return installTime;
    }

    /**
     * @param installTime the installTime to set
     */
    public void setInstallTime(Date installTime) {
        this.installTime = installTime;
    }

    /**
     * @return the lastStartTime
     */
    public Date getLastStartTime() {
        // Same sharing rule as installTime: the Date is not copied on get or set.
        return lastStartTime;
    }

    /**
     * @param lastStartTime the lastStartTime to set
     */
    public void setLastStartTime(Date lastStartTime) {
        this.lastStartTime = lastStartTime;
    }

    public String getLatestAgentRuntime() {
        // Holds only the most recent runtime value; earlier values are kept separately in
        // agentRuntimeHistory and must be updated by the caller.
        return latestAgentRuntime;
    }

    public void setLatestAgentRuntime(String latestAgentRuntime) {
        this.latestAgentRuntime = latestAgentRuntime;
    }

    public String[] getLatestVmStartupOptions() {
        // May be null when never set; callers iterating the result must check for null rather than
        // assume an empty array.
        return latestVmStartupOptions;
    }

    public void setLatestVmStartupOptions(String[] latestVmStartupOptions) {
        this.latestVmStartupOptions = latestVmStartupOptions;
    }

    public NameValuePair[] getLatestVmSystemProperties() {
        // The array is held by reference, so changing its elements after setting it also changes
        // this record's snapshot.
        return latestVmSystemProperties;
    }

    public void setLatestVmSystemProperties(NameValuePair[] latestVmSystemProperties) {
        this.latestVmSystemProperties = latestVmSystemProperties;
    }

    public NameValuePair[] getLatestEnvironmentVariables() {
        return latestEnvironmentVariables;
    }

    public void setLatestEnvironmentVariables(NameValuePair[] latestEnvironmentVariables) {
        this.latestEnvironmentVariables = latestEnvironmentVariables;
    }

    public NameValuePair[] getLatestAgentProperties() {
        return latestAgentProperties;
    }

    public void setLatestAgentProperties(NameValuePair[] latestAgentProperties) {
        this.latestAgentProperties = latestAgentProperties;
    }

    public RuntimeEnvironmentProperty[] getAgentVersionsHistory() {
        // Each history array is set wholesale; no method here appends to it or links it to the
        // matching latest field.
        return agentVersionsHistory;
    }

    public void setAgentVersionsHistory(RuntimeEnvironmentProperty[] agentVersionsHistory) {
        this.agentVersionsHistory = agentVersionsHistory;
    }

    public RuntimeEnvironmentProperty[] getAgentRuntimeHistory() {
        return agentRuntimeHistory;
    }

    public void setAgentRuntimeHistory(RuntimeEnvironmentProperty[] agentRuntimeHistory) {
        this.agentRuntimeHistory = agentRuntimeHistory;
    }

    public RuntimeEnvironmentProperty[] getVmStartupOptionsHistory() {
        return vmStartupOptionsHistory;
    }

    public void setVmStartupOptionsHistory(RuntimeEnvironmentProperty[] vmStartupOptionsHistory) {
        this.vmStartupOptionsHistory = vmStartupOptionsHistory;
    }

    public RuntimeEnvironmentProperty[] getVmSystemPropertiesHistory() {
        return vmSystemPropertiesHistory;
    }

    public void setVmSystemPropertiesHistory(RuntimeEnvironmentProperty[] vmSystemPropertiesHistory) {
        this.vmSystemPropertiesHistory = vmSystemPropertiesHistory;
    }

    public RuntimeEnvironmentProperty[] getEnvironmentVariablesHistory() {
        return environmentVariablesHistory;
    }

    public void setEnvironmentVariablesHistory(RuntimeEnvironmentProperty[] environmentVariablesHistory) {
        this.environmentVariablesHistory = environmentVariablesHistory;
    }

    public RuntimeEnvironmentProperty[] getAgentPropertiesHistory() {
        return agentPropertiesHistory;
    }

    public void setAgentPropertiesHistory(RuntimeEnvironmentProperty[] agentPropertiesHistory) {
        this.agentPropertiesHistory = agentPropertiesHistory;
    }

    /**
     * @return the disable
     */
    public boolean isDisable() {
        // Defaults to false, and is independent of disableMonitoring: setting one never changes
        // the other.
        return disable;
    }

    /**
     * @param disable the disable to set
     */
    public void setDisable(boolean disable) {
        this.disable = disable;
    }

    public boolean isDisableMonitoring() {
        // A separate flag from disable; code that checks only one of them will miss a state the
        // other records.
        return disableMonitoring;
    }

    public void setDisableMonitoring(boolean disableMonitoring) {
        this.disableMonitoring = disableMonitoring;
    }

    public Long getAgentInstallationId() {
        // Boxed so it can be null when unset, unlike the int version parts, which fall back to 0.
        return agentInstallationId;
    }

    public void setAgentInstallationId(Long agentInstallationId) {
        this.agentInstallationId = agentInstallationId;
    }
}
