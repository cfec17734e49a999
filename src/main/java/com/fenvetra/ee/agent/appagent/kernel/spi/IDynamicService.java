package com.fenvetra.ee.agent.appagent.kernel.spi;

import com.fenvetra.ee.agent.appagent.kernel.spi.data.IServiceConfig;
import com.fenvetra.ee.agent.appagent.kernel.spi.exception.ConfigException;
import com.fenvetra.ee.agent.appagent.kernel.spi.exception.ServiceStartException;
import com.fenvetra.ee.agent.appagent.kernel.spi.exception.ServiceStopException;

/**
 * A service loaded at run time from a jar in the external services directory.
 */
public interface IDynamicService {

    /**
     * The name this service is known by.
     */
    String getName();

    void setServiceContext(IServiceContext serviceContext);

    /**
     * Gives the service the manager it uses to register MBeans, read node properties and create
     * loggers.
     */
    void setDynamicServiceManager(IDynamicServiceManager dynamicServiceManager);

    void configure(IServiceConfig serviceConfig) throws ConfigException;

    void start() throws ServiceStartException;

    void stop() throws ServiceStopException;

    void hotDisable();

    void hotEnable();
}
