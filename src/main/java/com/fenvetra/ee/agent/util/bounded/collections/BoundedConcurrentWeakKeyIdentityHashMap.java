package com.fenvetra.ee.agent.util.bounded.collections;

import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;
import com.fenvetra.ee.util.collections.AdaptableConcurrentHashMap;
import com.fenvetra.ee.util.collections.bounded.BoundsPolicy;
import com.fenvetra.ee.util.logging.ILogger;

import java.util.EnumSet;

/**
 * A bounded concurrent map whose keys are held weakly and compared by identity, for caches keyed
 * by class loaders and other objects the agent must not keep alive.
 */
public class BoundedConcurrentWeakKeyIdentityHashMap<K, V> extends BoundedConcurrentReferenceHashMap<K, V> {

    /**
     * @param schedulerManager   accepted for the callers that own one; the map needs no scheduler
     * @param upperBound         the most entries the map takes
     * @param serviceName        the service owning the map
     * @param propertyName       the name of the map's limit
     * @param staleEntryListener told about the values of entries dropped with their keys; may be null
     * @param logger             logs the creation at debug level
     */
    public BoundedConcurrentWeakKeyIdentityHashMap(IAgentSchedulerManager schedulerManager, int upperBound,
                                                   String serviceName, String propertyName,
                                                   AdaptableConcurrentHashMap.StaleEntryListener<V> staleEntryListener,
                                                   ILogger logger) {
        // Identity comparison is fixed and the policy is always warn. The initial capacity is the
        // smaller of 16 and the bound.
        super(16, EnumSet.of(AdaptableConcurrentHashMap.Option.IDENTITY_COMPARISONS), staleEntryListener, upperBound,
                BoundsPolicy.WARN_IF_BOUND_EXCEEDED, serviceName, propertyName);
        // The logger may be null, in which case nothing is logged.
        if (logger != null && logger.isDebugEnabled()) {
            logger.debug("Created weak identity map " + propertyName + " of " + serviceName + " with limit " + upperBound);
        }
    }
}
