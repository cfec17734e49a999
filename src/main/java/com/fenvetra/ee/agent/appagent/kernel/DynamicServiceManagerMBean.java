package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.kernel.spi.IDynamicMBeanBase;

import javax.management.ObjectName;

/**
 * The dynamic service manager's management interface.
 */
public interface DynamicServiceManagerMBean extends IDynamicMBeanBase {

    /**
     * Under standard MBean naming, isEnabled and setEnabled form the read-write attribute Enabled,
     * of type boolean.
     */
    boolean isEnabled();

    void setEnabled(boolean enabled);

    String getDynamicServiceMBeanObjectNames();

    String getRegisteredDynamicServices();

    void deactivateService(String serviceName);

    void activateService(String serviceName);

    String getExternalServiceDirectory();

    void setExternalServiceDirectory(String dirName);

    String[] getMBeanServerDomainNames();

    ObjectName getObjectName();
}
