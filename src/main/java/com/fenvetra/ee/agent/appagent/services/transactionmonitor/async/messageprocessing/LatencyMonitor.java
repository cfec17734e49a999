package com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.messageprocessing;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IServicePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.IServiceConfig;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.string.StringOperations;

/**
 * Whether end-to-end latency of asynchronous transactions is measured: while on, transactions keep
 * their controller-time begin so that the segment that ends them can report how long the whole
 * transaction took. Set by the "enable-end-to-end-latency-monitoring" property of the transaction
 * monitoring service.
 */
public class LatencyMonitor implements IServicePropertyListener
{
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.async.LatencyMonitor");

    public static final String ENABLE_PROPERTY = "enable-end-to-end-latency-monitoring";

    private final IBCIEngineService bciEngine;
    /**
     * The flag is volatile because it is written by configuration callbacks and read by other
     * threads.
     */
    private volatile boolean enabled;

    public LatencyMonitor(IConfigManager configManager, IBCIEngineService bciEngine)
    {
        this.bciEngine = bciEngine;
        // Without a config manager, no property change is heard and only configure sets the flag.
        if (configManager != null)
        {
            configManager.registerConfigPropertyChangeListener("TransactionMonitoringService", ENABLE_PROPERTY, this);
        }
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    public void configure(IServiceConfig serviceConfig)
    {
        if (serviceConfig != null && serviceConfig.getConfigProperties() != null)
        {
            String value = serviceConfig.getConfigProperties().get(ENABLE_PROPERTY);
            // An absent property keeps the current setting, and the current value is also the
            // fallback passed for an unparseable one.
            if (value != null)
            {
                enabled = StringOperations.safeParseBoolean(value, enabled);
            }
        }
    }

    @Override
    public void servicePropertyChanged(String serviceName, String propertyName, String newPropertyValue)
    {
        // Service and property name are not checked here. The registration in the constructor is
        // for this property only.
        enabled = StringOperations.safeParseBoolean(newPropertyValue, enabled);
        logger.info("End to end latency monitoring enabled set to " + enabled);
    }
}
