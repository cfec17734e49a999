package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.kernel.spi.IDynamicMBeanBase;
import com.fenvetra.ee.agent.appagent.kernel.spi.IDynamicService;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.lang.management.ManagementFactory;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;
import javax.inject.Singleton;
import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * Registers the dynamic services' MBeans with the platform MBean server and remembers them.
 */
@Singleton
public class DynamicServiceMBeanManager {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.dynamicservice.DynamicServiceMBeanManager");

    /**
     * Holds only names registered through this manager, and is safe for concurrent use.
     */
    private final Set<ObjectName> registered = ConcurrentHashMap.newKeySet();

    @Inject
    public DynamicServiceMBeanManager() {
    }

    MBeanServer server() {
        return ManagementFactory.getPlatformMBeanServer();
    }

    /**
     * @return the name the MBean was registered under, or null when registering failed
     */
    public ObjectName registerMBean(IDynamicMBeanBase mbean, ObjectName on, IDynamicService associatedService) {
        try {
            // An MBean already registered under this name is replaced.
            if (server().isRegistered(on)) {
                server().unregisterMBean(on);
            }
            // The server may register under a different name than the one requested, so the
            // returned name is the one recorded.
            ObjectName name = server().registerMBean(mbean, on).getObjectName();
            registered.add(name);
            return name;
        } catch (Exception e) {
            logger.warn("Could not register MBean " + on, e);
            return null;
        }
    }

    public void deregisterMBean(ObjectName on) {
        // The name is forgotten first, even when unregistering then fails.
        registered.remove(on);
        try {
            if (server().isRegistered(on)) {
                server().unregisterMBean(on);
            }
        } catch (Exception e) {
            logger.warn("Could not unregister MBean " + on, e);
        }
    }

    /**
     * @return the registered names, comma separated
     */
    public String getDynamicServiceMBeanObjectNames() {
        StringBuilder sb = new StringBuilder();
        // Gives an empty string when nothing is registered, and no trailing comma.
        for (ObjectName name : registered) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(name.getCanonicalName());
        }
        return sb.toString();
    }

    public boolean isRegistered(ObjectName on) {
        return registered.contains(on);
    }

    public String[] getMBeanServerDomainNames() {
        return server().getDomains();
    }
}
