package com.fenvetra.ee.agent.appagent.services.jmxservice;

import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.lang.management.ManagementFactory;

import javax.inject.Inject;
import javax.inject.Singleton;
import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * Registers MBeans with the platform MBean server; an MBean already registered under the name is
 * replaced.
 */
@Singleton
public class MBeanRegistrationManager implements IMBeanRegistrationManager {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.jmx.MBeanRegistrationManager");

    @Inject
    public MBeanRegistrationManager() {
    }

    @Override
    public ObjectName registerMBean(Object mbean, ObjectName name) {
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        try {
            // An existing MBean under the name is removed first, so a duplicate replaces it
            // instead of failing.
            if (server.isRegistered(name)) {
                server.unregisterMBean(name);
            }
            // Returns the name the server registered, which can differ from the one passed in.
            return server.registerMBean(mbean, name).getObjectName();
        } catch (Exception e) {
            // Any failure gives only a warning and null, so callers must check the result.
            logger.warn("Could not register MBean " + name, e);
            return null;
        }
    }

    @Override
    public void unregisterMBean(ObjectName name) {
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        try {
            if (server.isRegistered(name)) {
                server.unregisterMBean(name);
            }
        } catch (Exception e) {
            logger.warn("Could not unregister MBean " + name, e);
        }
    }
}
