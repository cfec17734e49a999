package com.fenvetra.ee.agent.appagent.kernel.spi.data;

/**
 * A dynamic service's configuration: its properties and the class that implements it.
 */
public interface IDynamicServiceConfig extends IServiceConfig {
    /**
     * The class to load to create the dynamic service.
     */
    String getServiceImplementationClassName();
}
