/*
 * Chooses how a database's host hardware is monitored and which metric paths go with that choice.
 * getHardwareMonitoringType checks the config and its servers in a fixed order. A server bound to
 * another config forces NONE. Next, a SIM-mapped server wins when SIM integration is on. After
 * that come the config's OS-monitor flag and host OS, and last its database type. Each constant
 * then looks itself up in two static maps, one for dashboards and one for live view, which pair it
 * with a fixed array of pipe-separated metric paths.
 */
package com.fenvetra.ee.controller.api.dto.dbmon;

import com.appdynamics.ui.codegen.annotations.TSCodeGen;
import com.appdynamics.ui.codegen.annotations.UiCodeGen;
import com.google.common.collect.ImmutableMap;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Define the different type of hardware monitoring technique that can be used for the same
 */
@UiCodeGen
@TSCodeGen(exclude = true)
public enum DBHardwareMonitoringType
{
	/**
	 * Hardware monitoring not supported.
	 */
	NONE,
	
	/**
	 * Remote hardware monitoring such as using SSH or WMI.
	 */
	REMOTE,
	
	/**
	 * Integrated with SIM.
	 */
	SIM_INTEGRATED,

	/**
	 * Derived from SQL queries
	 */
	QUERY_BASED_MSSQL,
	/**
	 * Chosen, like QUERY_BASED_HANA below, only when OS monitoring is off and the config's
	 * database type matches.
	 */
	QUERY_BASED_ORACLE,
	QUERY_BASED_HANA,
	
	/**
	 * RDS based monitoring.
	 */
	RDS_BASED;

    /**
     * Dashboard paths for REMOTE, each a pipe-separated path from category to metric name.
     */
    private static final String[] HARDWARE_METRICS = new String[] {
			"Hardware Resources|CPU|System",
			"Hardware Resources|CPU|User",
			"Hardware Resources|Memory|Used %",
			"Hardware Resources|Disks|KB read/sec",
			"Hardware Resources|Disks|KB written/sec",
			"Hardware Resources|Network|Incoming KB/sec",
			"Hardware Resources|Network|Outgoing KB/sec" };

	/**
	 * Dashboard paths for SIM_INTEGRATED; CPU is a single %Busy figure and disks are counted in
	 * operations per second rather than KB.
	 */
	private static final String[] SIM_BASED_HARDWARE_METRICS = new String[] {
			"Hardware Resources|CPU|%Busy",
			"Hardware Resources|Memory|Used %",
			"Hardware Resources|Disks|Reads/sec",
			"Hardware Resources|Disks|Writes/sec",
			"Hardware Resources|Network|Incoming KB/sec",
			"Hardware Resources|Network|Outgoing KB/sec" };
	
	/**
	 * Dashboard paths for QUERY_BASED_MSSQL: four metrics only, with no network entries.
	 */
	private static final String[] SQLSERVER_BASIC_HARDWARE_METRICS = new String[] {
			"Hardware Resources|CPU|%Busy",
			"Hardware Resources|Memory|Used %",
			"Hardware Resources|Disks|KB read/sec",
			"Hardware Resources|Disks|KB written/sec"
	};
	
	/**
	 * Dashboard paths for QUERY_BASED_ORACLE; disk and network traffic come from DB-level
	 * statistics paths instead of Hardware Resources paths.
	 */
	private static final String[] ORACLE_BASIC_HARDWARE_METRICS = new String[] {
			"Hardware Resources|CPU|System",
			"Hardware Resources|CPU|User",
			"Hardware Resources|Memory|Used %",
			"Hardware Resources|Memory|Total (MB)",
			"DB|Performance|Physical Read Total Bytes Per Sec",
			"DB|Performance|Physical Write Total Bytes Per Sec",
			"DB|Server Statistic|bytes received via SQL*Net from client",
			"DB|Server Statistic|bytes sent via SQL*Net to client" };
 
	/**
	 * Dashboard paths for QUERY_BASED_HANA; its network entries are in KB with no per-second
	 * suffix.
	 */
	private static final String[] HANA_BASIC_HARDWARE_METRICS = new String[] {
			"Hardware Resources|CPU|System",
			"Hardware Resources|CPU|User",
			"Hardware Resources|Memory|Used %",
			"Hardware Resources|Memory|Total (MB)",
			"Hardware Resources|Network|Incoming KB",
			"Hardware Resources|Network|Outgoing KB",
			"Hardware Resources|Disks|KB read/sec",
			"Hardware Resources|Disks|KB written/sec"
	};
	
 
	/**
	 * Dashboard paths for RDS_BASED; memory is reported as Free (MB) instead of Used %.
	 */
	private static final String[] RDS_HARDWARE_METRICS = new String[] {
			"Hardware Resources|CPU|%Busy",
			"Hardware Resources|Memory|Free (MB)",
			"Hardware Resources|Disks|KB read/sec",
			"Hardware Resources|Disks|KB written/sec",
			"Hardware Resources|Network|Incoming KB/sec",
			"Hardware Resources|Network|Outgoing KB/sec" 
    };
	
	

	/**
	 * Live-view paths for REMOTE.
	 */
	private static final String[] HARDWARE_METRICS_FOR_LIVE_VIEW = new String[] {
			"Hardware Resources|CPU|System",
			"Hardware Resources|CPU|User",
			"Hardware Resources|CPU|%Idle",
			"Hardware Resources|CPU|IOWait",
			"Hardware Resources|Memory|Used (MB)",
			"Hardware Resources|Memory|Total (MB)",
			"Hardware Resources|Memory|Used %"
    };
	
	private static final String[] RDS_METRICS_FOR_LIVE_VIEW = new String[] {
			"Hardware Resources|CPU|%Busy",		
			"Hardware Resources|Memory|Free (MB)"
    };
	
	/**
	 * Live-view paths shared by both SIM_INTEGRATED and QUERY_BASED_MSSQL.
	 */
	private static final String[] BASIC_HARDWARE_METRICS_FOR_LIVE_VIEW = new String[] {
			"Hardware Resources|CPU|%Busy",
			"Hardware Resources|Memory|Used %",
			"Hardware Resources|Memory|Total (MB)"
    };
	
	/**
	 * Same entries as the HANA live-view array below, but kept as a separate array so each can
	 * change on its own.
	 */
	private static final String[] BASIC_HARDWARE_METRICS_ORACLE_FOR_LIVE_VIEW = new String[] {
			"Hardware Resources|CPU|System",
			"Hardware Resources|CPU|User",
			"Hardware Resources|CPU|IOWait",
			"Hardware Resources|Memory|Used %",
			"Hardware Resources|Memory|Total (MB)"
    };
	
	private static final String[] BASIC_HARDWARE_METRICS_HANA_FOR_LIVE_VIEW = new String[] {
			"Hardware Resources|CPU|System",
			"Hardware Resources|CPU|User",
			"Hardware Resources|CPU|IOWait",
			"Hardware Resources|Memory|Used %",
			"Hardware Resources|Memory|Total (MB)"
    };
	
	/**
	 * Static fields initialize in textual order, so every array this map uses must be declared
	 * above it; a later one would still be null and the Guava builder rejects null values. Each of
	 * the seven constants has an entry here and in the live-view map, and a new constant needs one
	 * in both.
	 */
	public static final ImmutableMap<DBHardwareMonitoringType, String[]> DASHBOARD_HARDWARE_METRICS = 
			ImmutableMap.<DBHardwareMonitoringType, String[]>builder()
			.put(DBHardwareMonitoringType.NONE, ArrayUtils.EMPTY_STRING_ARRAY)
			.put(DBHardwareMonitoringType.REMOTE, HARDWARE_METRICS)
			.put(DBHardwareMonitoringType.SIM_INTEGRATED, SIM_BASED_HARDWARE_METRICS)
			
			.put(DBHardwareMonitoringType.QUERY_BASED_MSSQL, SQLSERVER_BASIC_HARDWARE_METRICS)
			.put(DBHardwareMonitoringType.QUERY_BASED_ORACLE, ORACLE_BASIC_HARDWARE_METRICS)
			.put(DBHardwareMonitoringType.QUERY_BASED_HANA, HANA_BASIC_HARDWARE_METRICS)
			.put(DBHardwareMonitoringType.RDS_BASED, RDS_HARDWARE_METRICS)

			.build();
	
	/**
	 * Built under the same rules as the dashboard map above.
	 */
	public static final ImmutableMap<DBHardwareMonitoringType, String[]> LIVE_VIEW_HARDWARE_METRICS = 
			ImmutableMap.<DBHardwareMonitoringType, String[]>builder()
			.put(DBHardwareMonitoringType.NONE, ArrayUtils.EMPTY_STRING_ARRAY)
			.put(DBHardwareMonitoringType.REMOTE, HARDWARE_METRICS_FOR_LIVE_VIEW)
			
			.put(DBHardwareMonitoringType.SIM_INTEGRATED, BASIC_HARDWARE_METRICS_FOR_LIVE_VIEW)
			
			.put(DBHardwareMonitoringType.QUERY_BASED_MSSQL, BASIC_HARDWARE_METRICS_FOR_LIVE_VIEW)
			.put(DBHardwareMonitoringType.QUERY_BASED_ORACLE, BASIC_HARDWARE_METRICS_ORACLE_FOR_LIVE_VIEW)
			.put(DBHardwareMonitoringType.QUERY_BASED_HANA, BASIC_HARDWARE_METRICS_HANA_FOR_LIVE_VIEW)
			.put(DBHardwareMonitoringType.RDS_BASED, RDS_METRICS_FOR_LIVE_VIEW)
			
			.build();
	
    /**
     * Determines the hardware monitoring type for the given config and servers.
     */
    public static DBHardwareMonitoringType getHardwareMonitoringType(DBMonitorConfig config, boolean simIntegrationEnabled, DBServer... servers)
    {
    	// A varargs call with no servers passes an empty array, so null appears only when a caller
    	// passes it explicitly; config must be non-null in every case, since it is read below.
    	if (servers != null)
    	{
	    	for (DBServer server : servers)
	    	{
	    		// Any single server bound to a different config makes the whole result NONE. The
	    		// elements must be non-null here, because this loop dereferences them before the
	    		// SIM check.
	    		if (server.getConfigId() != config.getId())
	    		{
	    			//this hardware belongs to some other server.
		    		return DBHardwareMonitoringType.NONE;
	    		}
	    	}
    	}
    	
    	// Reached only after every server has passed the config check; the first SIM-mapped server
    	// returns SIM_INTEGRATED.
    	if (simIntegrationEnabled && servers != null)
    	{
	    	for (DBServer server : servers)
	    	{
	    		if (isSimMachineMapped(server))
	    		{
    				return DBHardwareMonitoringType.SIM_INTEGRATED;
	    		}
	    	}
    	}
    	
    	//this may be the first run for whole config
    	//or it is run for a new server. Anyway, if we are not able to recognize
    	//any server as being associated with this config, we allow the hardware monitoring
    	//configuration to indicate what kind of hardware is supported.
    	
		if (config.isEnableOSMonitor())
		{
			// OS monitoring takes precedence over the database type; for example, an enabled MSSQL
			// config on an RDS host yields RDS_BASED, not QUERY_BASED_MSSQL.
			if (config.getHostOS() == DBHostOS.RDS) 
				return DBHardwareMonitoringType.RDS_BASED;
			else
				return DBHardwareMonitoringType.REMOTE;
		}
		else
		{
	    	// Only MSSQL, ORACLE and HANA have query-based monitoring. Any other type, for example
	    	// MYSQL with OS monitoring off, falls through to NONE.
	    	if (config.getType() == DBServerType.MSSQL)
	    	{
	    		return DBHardwareMonitoringType.QUERY_BASED_MSSQL;
	    	}
	    	else if (config.getType() == DBServerType.ORACLE)
	    	{
	    		return DBHardwareMonitoringType.QUERY_BASED_ORACLE;
	    	}
	    	else if (config.getType() == DBServerType.HANA)
	    	{
	    		return DBHardwareMonitoringType.QUERY_BASED_HANA;
	    	}

			return DBHardwareMonitoringType.NONE;
		}
    }
    
    private static boolean isSimMachineMapped(DBServer server)
    {
    	// A SIM machine id of zero or less counts as unmapped.
    	return server != null && server.getSimMachineId() > 0;
    }
	
	/**
	 * @return Whether hardware metrics are availble or not. 
	 */
	public boolean isHardwareMetricsAvailable()
	{
		// True for every constant except NONE, including the query-based ones.
		return this != NONE;
	}
	
	/**
	 * @return Hardware metrics meant to appear in dashboards.
	 */
	public String[] getHardwareMetricsForDashboard()
	{
		// Returns the array held in the map, so every caller gets the same instance and must not
		// modify it.
		return DASHBOARD_HARDWARE_METRICS.get(this);
	}
	
	/**
	 * @return Hardware metrics meant to appear in live view.
	 */
	public String[] getHardwareMetricsForLiveView()
	{
		// The same shared array is returned on every call, under the same rule as the dashboard
		// getter.
		return LIVE_VIEW_HARDWARE_METRICS.get(this);
	}
}
