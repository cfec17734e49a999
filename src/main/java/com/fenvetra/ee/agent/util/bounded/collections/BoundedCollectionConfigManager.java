package com.fenvetra.ee.agent.util.bounded.collections;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IServicePropertyListener;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.string.StringOperations;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Lets node properties change the limits of the agent's bounded collections: every named limit
 * (the service and property names a bounded collection is built with) is watched as a property of
 * that service, and a positive integer value becomes the new limit of all collections sharing the
 * name. Other values are logged and ignored.
 */
@Singleton
public class BoundedCollectionConfigManager implements IServicePropertyListener, BoundedCollectionMonitor.RegistrationListener {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.BoundedCollectionConfigManager");

    private final IConfigManager configManager;

    @Inject
    public BoundedCollectionConfigManager(IConfigManager configManager) {
        this.configManager = configManager;
        // From here on, each collection limit registered with the monitor is passed to
        // limitRegistered.
        BoundedCollectionMonitor.getInstance().setRegistrationListener(this);
    }

    public void limitRegistered(String serviceName, String propertyName) {
        // This one listener is registered for every service and property pair.
        configManager.registerConfigPropertyChangeListener(serviceName, propertyName, this);
    }

    public void servicePropertyChanged(String serviceName, String propertyName, String newPropertyValue) {
        // Unparsable values become -1 and are rejected below with zero and negatives; "500" is
        // accepted, but "abc" and "0" are not.
        int limit = StringOperations.safeParseInteger(newPropertyValue, -1);
        if (limit <= 0) {
            logger.warn("Ignoring invalid limit [" + newPropertyValue + "] for " + serviceName + "/" + propertyName);
            return;
        }
        // Counts the collections that share this name; zero when none is registered.
        int changed = BoundedCollectionMonitor.getInstance().setNewUpperBound(serviceName, propertyName, limit);
        logger.info("Limit " + serviceName + "/" + propertyName + " set to " + limit + " on " + changed + " collection(s)");
    }
}
