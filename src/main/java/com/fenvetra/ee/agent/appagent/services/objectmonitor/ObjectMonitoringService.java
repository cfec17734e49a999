package com.fenvetra.ee.agent.appagent.services.objectmonitor;

import com.fenvetra.ee.agent.appagent.kernel.AgentServiceContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.IAgentService;
import com.fenvetra.ee.agent.appagent.kernel.spi.IServiceContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.IServiceConfig;
import com.fenvetra.ee.agent.appagent.kernel.spi.exception.ConfigException;
import com.fenvetra.ee.agent.appagent.kernel.spi.exception.ServiceStartException;
import com.fenvetra.ee.agent.appagent.kernel.spi.exception.ServiceStopException;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.config.boot.ObjectMonitoringServiceConfig;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.ObjectRegistry;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.string.StringOperations;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Object monitoring: instance tracking of chosen classes, whose counts the object registry turns
 * into metrics. The registry is node-wide (the proxy's message handler reaches it statically); the
 * service connects it to the metric handler when it starts. Tracking is switched by the service's
 * "enable-object-instance-tracking" property.
 */
@Singleton
public class ObjectMonitoringService implements IAgentService
{
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.objectmonitor.ObjectMonitoringService");

    public static final String ENABLE_INSTANCE_TRACKING = "enable-object-instance-tracking";

    /**
     * It is static, so the interceptor reaches the same registry through getObjectRegistry
     * regardless of service instances.
     */
    private static final ObjectRegistry objectRegistry = new ObjectRegistry();

    private IServiceContext serviceContext;

    @Inject
    public ObjectMonitoringService()
    {
    }

    public static ObjectRegistry getObjectRegistry()
    {
        return objectRegistry;
    }

    @Override
    public String getName()
    {
        return "ObjectMonitoringService";
    }

    @Override
    public void setServiceContext(IServiceContext serviceContext)
    {
        this.serviceContext = serviceContext;
    }

    @Override
    public void configure(IServiceConfig serviceConfig) throws ConfigException
    {
        if (serviceConfig != null && serviceConfig.getConfigProperties() != null)
        {
            // An absent property leaves the current setting as it is. A present value sets it,
            // falling back to false when it cannot be parsed.
            String enabled = serviceConfig.getConfigProperties().get(ENABLE_INSTANCE_TRACKING);
            if (enabled != null)
            {
                ObjectMonitoringServiceConfig.setInstanceMonitoringEnabled(StringOperations.safeParseBoolean(enabled, false));
            }
        }
    }

    @Override
    public void start() throws ServiceStartException
    {
        // Without an AgentServiceContext that has a metric handler, the registry keeps its
        // previous factory. That is null at first, in which case counts are stored but not
        // reported.
        if (serviceContext instanceof AgentServiceContext && ((AgentServiceContext) serviceContext).getMetricHandler() != null)
        {
            objectRegistry.setMetricReporterFactory(((AgentServiceContext) serviceContext).getMetricHandler().getAggregatorFactory());
        }
        logger.info("Object monitoring started, instance tracking " + (ObjectMonitoringServiceConfig.isInstanceMonitoringEnabled() ? "on" : "off"));
    }

    @Override
    public void allServicesStarted()
    {
    }

    @Override
    public void stop() throws ServiceStopException
    {
        // This only stops reporting. Tracking stays on, and counts keep being stored.
        objectRegistry.setMetricReporterFactory(null);
    }

    @Override
    public void hotDisable()
    {
        // hotEnable does not switch tracking back on; only configure with a true value does.
        ObjectMonitoringServiceConfig.setInstanceMonitoringEnabled(false);
    }

    @Override
    public void hotEnable()
    {
    }
}
