package com.fenvetra.ee.agent.appagent.kernel.spi;

import com.fenvetra.ee.agent.util.log4j.IADLogger;

import javax.management.ObjectName;

/**
 * What a dynamic service may ask of the manager that loaded it.
 */
public interface IDynamicServiceManager {

    /**
     * Keep the returned name, to deregister the MBean later.
     */
    ObjectName registerMBean(IDynamicMBeanBase mbean, ObjectName on, IDynamicService associatedService);

    void deregisterMBean(ObjectName on);

    String[] getMBeanServerDomainNames();

    String getNodeProperty(String key);

    IADLogger createLogger(String name);
}
