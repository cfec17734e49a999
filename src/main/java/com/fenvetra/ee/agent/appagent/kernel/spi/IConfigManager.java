package com.fenvetra.ee.agent.appagent.kernel.spi;

import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IServiceConfigListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.IServiceInfo;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ServiceBootstrapInfo;
import com.fenvetra.ee.agent.configuration.impl.ConfigException;

/**
 * The agent's configuration: the services it runs and their properties, the node properties, and
 * the channel to the controller. Listeners registered here are told when a value changes.
 */
public interface IConfigManager {

    /**
     * The channel to the controller, from which the ids and names are read.
     */
    IConfigurationChannel getIConfigChannel();

    /**
     * @return the current value of a node property, or null when it is not set
     */
    String getNodeProperty(String key);

    /**
     * The services named by the configuration, in the order they are to start.
     */
    ServiceBootstrapInfo getServiceBootstapInfo();

    /**
     * @return the named service's entry, or null when the configuration has no such service
     */
    IServiceInfo getServiceConfig(String serviceName);

    /**
     * Starts the configuration channel once the services run.
     */
    void initialize(ILifeCycleManager lifeCycleManager) throws ConfigException;

    /**
     * The listener is told whenever the controller sends a new configuration.
     */
    void registerConfigDataChangeListener(String name, IServiceConfigListener listener);

    /**
     * Registers an object whose class carries NodePropertyListener: each of its one-argument
     * methods marked NodeProperty is called at once with the property's current (or default) value
     * and again whenever that node property changes.
     */
    void registerConfigPropertyChangeListener(Object nodePropertyListener);

    /**
     * The listener hears only changes to the named property of the named service.
     */
    void registerConfigPropertyChangeListener(String serviceName, String propertyName, IServicePropertyListener listener);

    /**
     * The same, for several properties of one service, which all share one listener.
     */
    void registerConfigPropertyChangeListener(String serviceName, String[] propertyNames, IServicePropertyListener listener);

    /**
     * Stops talking to the controller.
     */
    void shutdown();
}
