package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ForkCorrelationInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitCorrelationInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionContinuationInfo;
import com.fenvetra.ee.agent.util.bounded.collections.BoundedConcurrentReferenceHashMapBuilder;
import com.fenvetra.ee.util.collections.AdaptableConcurrentHashMap;
import com.fenvetra.ee.util.collections.bounded.BoundsPolicy;

import java.util.EnumSet;
import java.util.Map;

/**
 * The transaction monitor's in-process correlation maps: what a thread leaves on an object (a
 * task, a message, a future) for the thread that picks the object up. Objects are keyed by
 * identity, except in the by-value map; all maps are bounded and warn when the bound is passed.
 * A lookup may consume the entry (the object is picked up once) or leave it (several consumers).
 */
public class TransactionMonitorHelperLanguageSpecific
{
    static final int MAX_ENTRIES = 10000;

    private final TransactionMonitor transactionMonitor;
    /**
     * Identity keys: equal but distinct objects get separate entries, and the application's equals
     * and hashCode play no part.
     */
    private final Map<Object, ForkCorrelationInfo> forkedJobs = identityMap("forkedJobs");
    private final Map<Object, ITransactionContinuationInfo> byReference = identityMap("correlationInfoByReference");
    /**
     * The only map keyed by equals and hashCode, so an equal but different object finds the entry
     * left under another instance.
     */
    private final Map<Object, ITransactionContinuationInfo> byValue = valueMap("correlationInfoByValue");
    private final Map<Object, Object> acrossThreads = identityMap("objectAcrossThreads");
    private final Map<Object, AsyncExitCorrelationInfo> asyncExits = identityMap("asyncExitCorrelationInfo");

    public TransactionMonitorHelperLanguageSpecific(TransactionMonitor transactionMonitor)
    {
        this.transactionMonitor = transactionMonitor;
    }

    private static <V> Map<Object, V> identityMap(String name)
    {
        return new BoundedConcurrentReferenceHashMapBuilder<Object, V>()
                .withOptions(EnumSet.of(AdaptableConcurrentHashMap.Option.IDENTITY_COMPARISONS))
                .withUpperLimit(MAX_ENTRIES)
                .withPolicy(BoundsPolicy.WARN_IF_BOUND_EXCEEDED)
                .withServiceName("TransactionMonitoringService")
                .withPropertyName("TransactionMonitorHelperLanguageSpecific-" + name + "-limit")
                .build();
    }

    private static <V> Map<Object, V> valueMap(String name)
    {
        return new BoundedConcurrentReferenceHashMapBuilder<Object, V>()
                .withOptions(EnumSet.noneOf(AdaptableConcurrentHashMap.Option.class))
                .withUpperLimit(MAX_ENTRIES)
                .withPolicy(BoundsPolicy.WARN_IF_BOUND_EXCEEDED)
                .withServiceName("TransactionMonitoringService")
                .withPropertyName("TransactionMonitorHelperLanguageSpecific-" + name + "-limit")
                .build();
    }

    private static <V> V lookup(Map<Object, V> map, Object key, boolean consume)
    {
        // Null keys are never stored, so a null lookup returns null without touching the map.
        if (key == null)
        {
            return null;
        }
        // Consuming removes the entry, so a second lookup of the same object finds nothing; a
        // plain get leaves it for further consumers.
        return consume ? map.remove(key) : map.get(key);
    }

    /**
     * @return the fork info recorded before for the object, or null
     */
    public ForkCorrelationInfo trackForkedJobInstance(Object invokedObject, ForkCorrelationInfo info)
    {
        // Nothing is recorded; null is returned as if no earlier info existed.
        if (invokedObject == null || info == null)
        {
            return null;
        }
        // A second fork of the same object replaces the info and returns the old one;
        // lookupForkedJobInstance never consumes it.
        return forkedJobs.put(invokedObject, info);
    }

    public ForkCorrelationInfo lookupForkedJobInstance(Object invokedObject)
    {
        return lookup(forkedJobs, invokedObject, false);
    }

    public void trackCorrelationInfoByReference(Object invokedObject, ITransactionContinuationInfo continuationInfo)
    {
        if (invokedObject != null && continuationInfo != null)
        {
            // Replaces earlier info for the same instance; a null object or info is ignored
            // without notice.
            byReference.put(invokedObject, continuationInfo);
        }
    }

    public ITransactionContinuationInfo lookupInstanceForCorrelationInfoByReference(Object invokedObject, boolean consume)
    {
        return lookup(byReference, invokedObject, consume);
    }

    public void trackCorrelationInfoByValue(Object invokedObject, ITransactionContinuationInfo continuationInfo)
    {
        if (invokedObject != null && continuationInfo != null)
        {
            // Replaces earlier info for any equal key, not only the same instance.
            byValue.put(invokedObject, continuationInfo);
        }
    }

    public ITransactionContinuationInfo lookupInstanceForCorrelationInfoByValue(Object invokedObject, boolean consume)
    {
        return lookup(byValue, invokedObject, consume);
    }

    public void trackObjectAcrossThreadsCorrelationInfo(Object correlationObject, Object trackedObject)
    {
        if (correlationObject != null && trackedObject != null)
        {
            acrossThreads.put(correlationObject, trackedObject);
        }
    }

    public Object removeObjectAcrossThreadsCorrelationInfo(Object correlationObject)
    {
        return lookup(acrossThreads, correlationObject, true);
    }

    public Object lookupObjectAcrossThreadsCorrelationInfo(Object correlationObject)
    {
        return lookup(acrossThreads, correlationObject, false);
    }

    public void trackAsyncExitCorrelationInfo(Object invokedObject, AsyncExitCorrelationInfo info)
    {
        if (invokedObject != null && info != null)
        {
            asyncExits.put(invokedObject, info);
        }
    }

    public AsyncExitCorrelationInfo lookupAsyncExitCorrelationInfo(Object invokedObject)
    {
        // Left in place until removeAsyncExitCorrelationInfo.
        return lookup(asyncExits, invokedObject, false);
    }

    public void removeAsyncExitCorrelationInfo(Object invokedObject)
    {
        // The removed info is discarded; an object with no entry is a no-op.
        lookup(asyncExits, invokedObject, true);
    }

    public TransactionMonitor getTransactionMonitor()
    {
        return transactionMonitor;
    }
}
