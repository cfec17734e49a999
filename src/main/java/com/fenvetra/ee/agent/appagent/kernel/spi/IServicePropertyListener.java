package com.fenvetra.ee.agent.appagent.kernel.spi;

/**
 * Told when a property of a service's configuration changes.
 */
public interface IServicePropertyListener {
    /**
     * Gets the service and property names, so one listener can serve several properties.
     */
    void servicePropertyChanged(String serviceName, String propertyName, String newPropertyValue);
}
