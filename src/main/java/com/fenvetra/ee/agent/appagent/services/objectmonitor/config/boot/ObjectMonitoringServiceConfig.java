package com.fenvetra.ee.agent.appagent.services.objectmonitor.config.boot;

/**
 * Whether instance tracking (counting the live instances of chosen classes) is on for this node.
 * Static, as both the agent's instrumentation and the proxy's configuration read it.
 */
public class ObjectMonitoringServiceConfig
{
    /**
     * The flag is volatile, so instrumented constructors on any thread see a change without
     * locking. It is off until configured.
     */
    private static volatile boolean instanceMonitoringEnabled = false;

    private ObjectMonitoringServiceConfig()
    {
    }

    public static boolean isInstanceMonitoringEnabled()
    {
        return instanceMonitoringEnabled;
    }

    public static void setInstanceMonitoringEnabled(boolean enabled)
    {
        instanceMonitoringEnabled = enabled;
    }
}
