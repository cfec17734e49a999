package com.fenvetra.ee.controller.api.dto.dbmon;

import com.appdynamics.ui.codegen.annotations.TSCodeGen;
import com.appdynamics.ui.codegen.annotations.UiCodeGen;
import com.fenvetra.ee.controller.api.constants.PerformanceState;
import com.fenvetra.ee.controller.api.dto.MetricData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.PerformanceStateSummary;

import java.util.HashMap;

/**
 * Summary class to represent a server in a grid or row listing
 */
@UiCodeGen
@TSCodeGen(exclude = true)
public class DBServerListEntry extends DBStatusInfo
{
	private long id;
	private long componentId;
	private long numberOfNodes;
	private String name;
	private String dbAgentName;
	private DBServerType dbType;
	private DBServerRole role;
	private HashMap<String, MetricData> metricDatas = new HashMap<String, MetricData>();
	/**
	 * Unlike DBListEntry, the rolled-up values here are plain Long values keyed by metric name.
	 */
	private HashMap<String, Long> rolledUpMetricDatas = new HashMap<String, Long>();

	private PerformanceStateSummary serverHealth;
	private boolean hardwareMonitoringEnabled;
	/**
	 * This field is separate from serverHealth. Nothing in this class derives one from the other.
	 */
	private PerformanceState deducedPerformanceState;
	
	
    public DBServerListEntry()
    {
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

	public String getDbAgentName() {
		return dbAgentName;
	}

	public void setDbAgentName(String dbAgentName) {
		this.dbAgentName = dbAgentName;
	}


	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}
	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}
	/**
	 * @return the dbType
	 */
	public DBServerType getDbType() {
		return dbType;
	}
	/**
	 * @param dbType the dbType to set
	 */
	public void setDbType(DBServerType dbType) {
		this.dbType = dbType;
	}
	
	/**
	 * @return the isHardwareMonitoringEnabled
	 */
	public boolean isHardwareMonitoringEnabled() {
		return hardwareMonitoringEnabled;
	}
	/**
	 * @param isHardwareMonitoringEnabled the isHardwareMonitoringEnabled to set
	 */
	public void setHardwareMonitoringEnabled(boolean isHardwareMonitoringEnabled) {
		this.hardwareMonitoringEnabled = isHardwareMonitoringEnabled;
	}
	/**
	 * @return the serverHealth
	 */
	public PerformanceStateSummary getServerHealth() {
		return serverHealth;
	}

	/**
	 * @param serverHealth the serverHealth to set
	 */
	public void setServerHealth(PerformanceStateSummary serverHealth) {
		this.serverHealth = serverHealth;
	}

	/**
	 * @return componentId
	 */
	public long getComponentId() 
	{
		return componentId;
	}

	/**
	 * @param componentId
	 */
	public void setComponentId(long componentId) 
	{
		this.componentId = componentId;
	}

	public HashMap<String, MetricData> getMetricDatas() {
		return metricDatas;
	}

	public void setMetricDatas(HashMap<String, MetricData> metricDatas) {
		this.metricDatas = metricDatas;
	}

	/**
	 * This returns the live map, so edits by the caller are visible in this entry.
	 */
	public HashMap<String, Long> getRolledUpMetricDatas() {
		return this.rolledUpMetricDatas;
	}

	public void setRolledUpMetricDatas(HashMap<String, Long> rolledUpMetricDatas) {
		this.rolledUpMetricDatas = rolledUpMetricDatas;
	}

	/**
	 * @return the role
	 */
	public DBServerRole getRole() {
		return role;
	}

	/**
	 * @param role the role to set
	 */
	public void setRole(DBServerRole role) {
		this.role = role;
	}

    /**
	 * @return the deducedPerformanceState
	 */
	public PerformanceState getDeducedPerformanceState() {
		return deducedPerformanceState;
	}

	/**
	 * @param deducedPerformanceState the deducedPerformanceState to set
	 */
	public void setDeducedPerformanceState(
			PerformanceState deducedPerformanceState) {
		this.deducedPerformanceState = deducedPerformanceState;
	}

	public long getNumberOfNodes() {
		return numberOfNodes;
	}

	public void setNumberOfNodes(long numberOfNodes) {
		this.numberOfNodes = numberOfNodes;
	}
}
