package com.fenvetra.ee.agent.appagent.kernel.spi;

import com.fenvetra.ee.agent.appagent.kernel.spi.data.IServiceConfig;
import com.fenvetra.ee.agent.appagent.kernel.spi.exception.ConfigException;
import com.fenvetra.ee.agent.appagent.kernel.spi.exception.ServiceStartException;
import com.fenvetra.ee.agent.appagent.kernel.spi.exception.ServiceStopException;

/**
 * A service of the agent. The life cycle manager hands it its context, configures it with its
 * section of the agent configuration, starts it, tells it when every enabled service has started,
 * switches it off and on with the agent, and stops it at shutdown.
 */
public interface IAgentService extends Service {

    void setServiceContext(IServiceContext serviceContext);

    void configure(IServiceConfig serviceConfig) throws ConfigException;

    void start() throws ServiceStartException;

    /**
     * Called only after every enabled service has started, so work that needs other services
     * belongs here rather than in start.
     */
    void allServicesStarted();

    void stop() throws ServiceStopException;

    /**
     * Switches the service off without stopping it; hotEnable switches it back on.
     */
    void hotDisable();

    void hotEnable();
}
