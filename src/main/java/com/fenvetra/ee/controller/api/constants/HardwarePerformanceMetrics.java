/*
 * Defines the path strings of hardware metrics as compile-time constants. Each path joins the
 * HARDWARE_RESOURCES root, a category segment (CPU, Memory, Network, Disks or System) and a metric
 * name with "|" separators, so the constants form a tree keyed by those segments.
 */
package com.fenvetra.ee.controller.api.constants;

import com.appdynamics.ui.codegen.annotations.TypeScriptConstantClass;
import com.appdynamics.ui.codegen.annotations.UiCodeGen;

/**
 * Constants representing metric paths for common hardware metrics.
 */
@UiCodeGen
@TypeScriptConstantClass
@SuppressWarnings("unused")
public class HardwarePerformanceMetrics {
    /**
     * Root segment of every path below. Because each concatenation is a compile-time constant, the
     * values are inlined into classes that use them, so after changing this string those classes
     * must be recompiled to see the new paths.
     */
    public static final String HARDWARE_RESOURCES = "Hardware Resources";

    //cpus
    public static final String CPU_PERCENT_IDLE = HARDWARE_RESOURCES + "|CPU|%Idle";
    /**
     * This path and CPU_PERCENT_BUSY share a prefix, so a prefix match on CPU_PERCENT_BUSY also
     * hits the container path: "Hardware Resources|CPU|%Busy (Container)" starts with "Hardware
     * Resources|CPU|%Busy".
     */
    public static final String CPU_PERCENT_BUSY_CONTAINER = HARDWARE_RESOURCES + "|CPU|%Busy (Container)";
    public static final String CPU_PERCENT_BUSY = HARDWARE_RESOURCES + "|CPU|%Busy";
    public static final String CPU_PERCENT_BUSY_DATABASE_SERVER = HARDWARE_RESOURCES + "|CPU|%BusyDatabaseServer";
    public static final String CPU_PERCENT_STOLEN = HARDWARE_RESOURCES + "|CPU|%Stolen";
    /**
     * Although named PERCENT, the User, System and IOWait segments carry no % sign, unlike %Idle,
     * %Busy and %Stolen, so the names cannot be rebuilt from the field names.
     */
    public static final String CPU_PERCENT_USER = HARDWARE_RESOURCES + "|CPU|User";
    public static final String CPU_PERCENT_SYSTEM = HARDWARE_RESOURCES + "|CPU|System";
    public static final String CPU_PERCENT_IOWAIT = HARDWARE_RESOURCES + "|CPU|IOWait";
    
    // memory
    public static final String MEMORY_TOTAL_MB = HARDWARE_RESOURCES + "|Memory|Total (MB)";
    public static final String MEMORY_USED_MB = HARDWARE_RESOURCES + "|Memory|Used (MB)";
    public static final String MEMORY_FREE_MB = HARDWARE_RESOURCES + "|Memory|Free (MB)";
    public static final String MEMORY_USED_PERCENT = HARDWARE_RESOURCES + "|Memory|Used %";
    public static final String MEMORY_FREE_PERCENT = HARDWARE_RESOURCES + "|Memory|Free %";
    public static final String MEMORY_BUFFER_MB = HARDWARE_RESOURCES + "|Memory|Buffer (MB)";
    public static final String MEMORY_CACHE_MB = HARDWARE_RESOURCES + "|Memory|Cache (MB)";
    public static final String MEMORY_SGA_MB = HARDWARE_RESOURCES + "|Memory|SGA (MB)";
    public static final String MEMORY_PGA_MB = HARDWARE_RESOURCES + "|Memory|PGA (MB)";

    // memory (AIX specific)
    public static final String AIX_MEMORY_COMP_PERCENT = HARDWARE_RESOURCES + "|Memory|Comp %";
    public static final String AIX_MEMORY_NONCOMP_PERCENT = HARDWARE_RESOURCES + "|Memory|Non-Comp %";
    public static final String AIX_MEMORY_CLIENT_PERCENT = HARDWARE_RESOURCES + "|Memory|Client %";
    
    // network
    public static final String NETWORK_INCOMING_PACKETS_PER_SEC = HARDWARE_RESOURCES + "|Network|Incoming packets/sec";
    public static final String NETWORK_INCOMING_KB_PER_SEC = HARDWARE_RESOURCES + "|Network|Incoming KB/sec";
    public static final String NETWORK_INCOMING_ERRORS = HARDWARE_RESOURCES + "|Network|Incoming Errors";
    public static final String NETWORK_INCOMING_ERRORS_PER_MIN = HARDWARE_RESOURCES + "|Network|Incoming Errors/min";
    public static final String NETWORK_OUTGOING_PACKETS_PER_SEC = HARDWARE_RESOURCES + "|Network|Outgoing packets/sec";
    public static final String NETWORK_OUTGOING_KB_PER_SEC = HARDWARE_RESOURCES + "|Network|Outgoing KB/sec";
    public static final String NETWORK_INCOMING_KB = HARDWARE_RESOURCES + "|Network|Incoming KB";
    public static final String NETWORK_OUTGOING_KB = HARDWARE_RESOURCES + "|Network|Outgoing KB";
    public static final String NETWORK_OUTGOING_PACKETS = HARDWARE_RESOURCES + "|Network|Outgoing packets";
    public static final String NETWORK_INCOMING_PACKETS = HARDWARE_RESOURCES + "|Network|Incoming packets";
    public static final String NETWORK_OUTGOING_ERRORS = HARDWARE_RESOURCES + "|Network|Outgoing Errors";
    public static final String NETWORK_OUTGOING_ERRORS_PER_MIN = HARDWARE_RESOURCES + "|Network|Outgoing Errors/min";
    
    // disks
    public static final String DISKS_READS_PER_SEC = HARDWARE_RESOURCES + "|Disks|Reads/sec";
    public static final String DISKS_READS_KB_PER_SEC = HARDWARE_RESOURCES + "|Disks|KB read/sec";
    public static final String DISKS_WRITES_PER_SEC = HARDWARE_RESOURCES + "|Disks|Writes/sec";
    public static final String DISKS_WRITES_KB_PER_SEC = HARDWARE_RESOURCES + "|Disks|KB written/sec";
    
    // system
    public static final String SYSTEM_RUN_QUEUE_DEPTH = HARDWARE_RESOURCES + "|System|RQ";
    
}
