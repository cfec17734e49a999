package com.fenvetra.ee.controller.api.dto.dbmon;

import com.appdynamics.ui.codegen.annotations.TSCodeGen;
import com.appdynamics.ui.codegen.annotations.UiCodeGen;
import com.fenvetra.ee.controller.api.dto.MetricData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.PerformanceStateSummary;

import java.util.HashMap;

/**
 * Summary class to represent a server in a grid or row listing
 */
@UiCodeGen
@TSCodeGen(exclude = true)
public class DBListEntry 
{
	private long id;
	private String name;
	private DBServerType dbType;
	private String dbAgentName;
	/**
	 * Both maps start empty and are never null unless a setter passes null. The getters return the
	 * live map, so caller edits change this entry.
	 */
	private HashMap<String, MetricData> metricDatas = new HashMap<String, MetricData>();
	/**
	 * These values are MetricData here, while DBServerListEntry stores rolled-up values as Long.
	 * The two types are not interchangeable.
	 */
	private HashMap<String, MetricData> rolledUpMetricDatas = new HashMap<String, MetricData>();
	private PerformanceStateSummary serverHealth;
	private boolean hardwareMonitoringEnabled;
	private long nodeId;
	private long componentId;
	/**
	 * configId and dbServerId are stored separately from id. Which one identifies the row depends
	 * on the caller.
	 */
	private long configId;
	private long dbServerId;
	private DBServerRole role;
	private long numberOfNodes;


	public String getDbAgentName() {
		return dbAgentName;
	}

	public void setDbAgentName(String dbAgentName) {
		this.dbAgentName = dbAgentName;
	}

	/**
	 * @return the id
	 */
	public long getId() {
		return id;
	}
	/**
	 * @param id the id to set
	 */
	public void setId(long id) {
		this.id = id;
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
	 * @return the nodeId
	 */
	public long getNodeId() 
	{
		return nodeId;
	}
	/**
	 * @param nodeId the nodeId to set
	 */
	public void setNodeId(long nodeId) 
	{
		this.nodeId = nodeId;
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
	public long getConfigId() 
	{
		return configId;
	}
	public void setConfigId(long configId) 
	{
		this.configId = configId;
	}


	public HashMap<String, MetricData> getMetricDatas() {
		return metricDatas;
	}

	/**
	 * This stores the caller's map by reference, without copying it.
	 */
	public void setMetricDatas(HashMap<String, MetricData> metricDatas) {
		this.metricDatas = metricDatas;
	}

	public HashMap<String, MetricData> getRolledUpMetricDatas() {
		return this.rolledUpMetricDatas;
	}

	public void setRolledUpMetricDatas(HashMap<String, MetricData> rolledUpMetricDatas) {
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
	 * @return the dbServerId
	 */
	public long getDbServerId() {
		return dbServerId;
	}

	/**
	 * @param dbServerId the dbServerId to set
	 */
	public void setDbServerId(long dbServerId) {
		this.dbServerId = dbServerId;
	}

	public long getNumberOfNodes() {
		return numberOfNodes;
	}

	public void setNumberOfNodes(long numberOfNodes) {
		this.numberOfNodes = numberOfNodes;
	}
}
