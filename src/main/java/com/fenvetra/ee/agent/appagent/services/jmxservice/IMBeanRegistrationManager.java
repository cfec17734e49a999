package com.fenvetra.ee.agent.appagent.services.jmxservice;

import javax.management.ObjectName;

/**
 * Registers the agent's own MBeans with the platform MBean server and removes them again.
 */
public interface IMBeanRegistrationManager {

    /**
     * @return the name the MBean was registered under, or null when it could not be registered
     */
    ObjectName registerMBean(Object mbean, ObjectName name);

    /**
     * The implementation here does nothing for a name that is not registered.
     */
    void unregisterMBean(ObjectName name);
}
