package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodeProperty;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Whether reaching the limit of one of the agent's bounded collections is reported as an agent
 * error and event. Settings are static so the overflow handler reads them without an instance;
 * creating the singleton registers it for property changes.
 */
@Singleton
@NodePropertyListener(id = "BoundedOverflowErrorConfig")
public class BoundedOverflowErrorConfig
{
    private static final IADLogger logger = ADLoggerFactory.getLogger(BoundedOverflowErrorConfig.class);

    private static final String REPORT_BOUNDED_OVERFLOW = "report-bounded-collection-overflow";
    /**
     * Volatile static: written through the property setter and read by any thread that hits a
     * limit. Reporting is on until the property says otherwise.
     */
    private static volatile boolean reportOverflow = true;

    @Inject
    public BoundedOverflowErrorConfig(IConfigManager configManager)
    {
        // Registers this object so that changes to the annotated property reach setReportOverflow.
        configManager.registerConfigPropertyChangeListener(this);
    }

    public static boolean isReportOverflow()
    {
        return reportOverflow;
    }

    @NodeProperty(key = REPORT_BOUNDED_OVERFLOW,
            description = "report an agent error event when a bounded collection reaches its limit",
            defaultValue = "true")
    public static void setReportOverflow(boolean value)
    {
        // Only real changes are logged; repeated deliveries of the same value are silent.
        if (reportOverflow != value)
        {
            logger.info("Setting " + REPORT_BOUNDED_OVERFLOW + " to " + value);
            reportOverflow = value;
        }
    }
}
