package com.fenvetra.ee.agent.appagent.kernel.spi.data;

/**
 * What a dynamic service's jar says about it.
 */
public interface IDynamicServiceInfo {

    String getServiceName();

    String getServiceClassName();

    String getServiceJarFileName();

    /**
     * Whether the service registers MBeans through its manager.
     */
    boolean isUsesMBeans();

    IDynamicServiceConfig getConfiguration();
}
