package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.boot.intf.IForkedInstanceTemplate;
import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.util.bounded.collections.BoundedConcurrentReferenceHashMapBuilder;
import com.fenvetra.ee.util.collections.AdaptableConcurrentHashMap;
import com.fenvetra.ee.util.collections.bounded.BoundsPolicy;
import com.fenvetra.ee.util.javaspecific.atomic.AgentAtomicIntegerImpl;
import com.fenvetra.ee.util.spi.IAgentAtomicInteger;

import java.util.EnumSet;

/**
 * A helper class used to abstract the Java integration implementation.
 *
 */
public class NewTransactionMonitorHelperLanguageSpecific

{
    /**
     * Keys are compared by identity, so two equal but distinct job objects are tracked separately.
     */
    private final AdaptableConcurrentHashMap<Object, TransactionIdentificationContext> forkedJobInstances;
    private final IAgentAtomicInteger lookUps = new AgentAtomicIntegerImpl();
    public NewTransactionMonitorHelperLanguageSpecific(AdaptableConcurrentHashMap.StaleEntryListener<TransactionIdentificationContext> staleListener) {
        // Bounded at 10000 entries; exceeding the bound only warns, and stale entries are reported
        // to the given listener.
        this.forkedJobInstances = new BoundedConcurrentReferenceHashMapBuilder<Object, TransactionIdentificationContext>()
                .withStaleEntryListener(staleListener)
                .withOptions(EnumSet.of(AdaptableConcurrentHashMap.Option.IDENTITY_COMPARISONS)) // uses reference comparison instead of equals/hashcode.
                .withUpperLimit(10000)
                .withPolicy(BoundsPolicy.WARN_IF_BOUND_EXCEEDED)
                .withServiceName("TransactionMonitoringService")
                .withPropertyName("NewTransactionMonitorHelperLanguageSpecific-forkedJobInstances-limit")
                .build();

        // Without an injector the heap-optimised mode observer is not registered and the map keeps
        // its fixed bound.
        if (LifeCycleManager.getInjector() != null) {
            HeapOptimisationConfiguration heapOptimisationConfiguration = LifeCycleManager.getInjector().heapOptimisationConfiguration();
            heapOptimisationConfiguration.registerObserver(new AgentHeapOptimisedModeObserver<Object, TransactionIdentificationContext>(
                    forkedJobInstances,
                    10000,
                    "NewTransactionMonitorHelperLanguageSpecific.forkedJobInstances"));
        }
    }

    /**
     * Invoke when a potential entry point was instrumented instance of some abstract mechanism that may initiate a new
     * thread of work to invoke the entry point logic.
     *
     * @param invokedObject        object under instrumentation for a new thread work.
     * @param incomingTic current transaction (which invokes the underlying method) TIC)
     * @return the previous tic if it already exists otherwise null.
     */
    public TransactionIdentificationContext trackForkedJobInstance(Object invokedObject,
                                                                   TransactionIdentificationContext incomingTic) {
        // Every tracking call counts as a lookup for getLookups.
        lookUps.incrementAndGet();
        // Instrumented job types carry their context in a field, avoiding the shared map entirely.
        if (invokedObject instanceof IForkedInstanceTemplate) {
            // forked job detected
            IForkedInstanceTemplate realObject = (IForkedInstanceTemplate) invokedObject;
            TransactionIdentificationContext previousTic = (TransactionIdentificationContext) realObject.getTic();
            // Overwrites any context already attached; use trackForkedJobInstanceIfAbsent to keep
            // the first one.
            realObject.setTic(incomingTic);
            return previousTic;
        } else {
            return forkedJobInstances.put(invokedObject, incomingTic);
        }
    }

    public TransactionIdentificationContext trackForkedJobInstanceIfAbsent(Object invokedObject,
                                                                           TransactionIdentificationContext incomingTic) {
        lookUps.incrementAndGet();
        if (invokedObject instanceof IForkedInstanceTemplate) {
            // forked job detected
            IForkedInstanceTemplate realObject = (IForkedInstanceTemplate) invokedObject;
            TransactionIdentificationContext previousTic = (TransactionIdentificationContext) realObject.getTic();
            // The existing context wins; the incoming one is attached only when none is present.
            if (previousTic == null) {
                realObject.setTic(incomingTic);
            }
            return previousTic;

        } else {
            return forkedJobInstances.putIfAbsent(invokedObject, incomingTic);
        }
    }

    private RetentionBasedTransactionIdentificationContext cloneAndHandleRetentionContext(RetentionBasedTransactionIdentificationContext context, Object invokedObject) {
        // Each caller gets its own clone so the shared retention context is not handed out
        // directly.
        RetentionBasedTransactionIdentificationContext result = new RetentionBasedTransactionIdentificationContext(context, true);
        // Once the retention count reaches zero the context is detached, so later lookups return
        // null.
        if (context.decrementAndGetRetentionCount() <= 0) {
            if (invokedObject instanceof IForkedInstanceTemplate)
                ((IForkedInstanceTemplate) invokedObject).setTic(null);
            else
                forkedJobInstances.remove(invokedObject);
        }
        return result;
    }

    /**
     * Looks up whether the instance was passed in via an instrumented method.
     *
     * @param invokedObject the object whose instrumented method was invoked.
     * @return the transaction  {@link TransactionIdentificationContext} if it exists or null.
     */
    public TransactionIdentificationContext lookupForkedJobInstance(Object invokedObject) {
        lookUps.incrementAndGet();
        TransactionIdentificationContext context = null;
        if (invokedObject instanceof IForkedInstanceTemplate) {
            // forked job detected
            context = (TransactionIdentificationContext) ((IForkedInstanceTemplate) invokedObject).getTic();
        } else if (invokedObject != null) {
            // A null object is never looked up in the map and yields null.
            context = forkedJobInstances.get(invokedObject);
        }
        if (context != null) {
            // Retention contexts are cloned; the lock is only taken
            // when parallel execution is expected.
            if (context instanceof RetentionBasedTransactionIdentificationContext) {
                final RetentionBasedTransactionIdentificationContext retentionContext
                        = (RetentionBasedTransactionIdentificationContext) context;
                if (retentionContext.isParallelExecution()) {
                    // But expect parallel execution
                    synchronized (context) {
                        return cloneAndHandleRetentionContext(retentionContext, invokedObject);
                    }
                } else {
                    return cloneAndHandleRetentionContext(retentionContext, invokedObject);
                }
            } else {
                // Remove the one usage context
                if (invokedObject instanceof IForkedInstanceTemplate) {
                    ((IForkedInstanceTemplate) invokedObject).setTic(null);
                } else {
                    // A plain context is single use: the first lookup consumes it and later
                    // lookups return null.
                    forkedJobInstances.remove(invokedObject);
                }
            }
        }
        return context;
    }


    /**
     * Invoked when some top level instrumented component's method is invoked that may queue up work.
     *
     * @param trackedObject object that is tracked for new work
     * @return true if a transaction context is tracked for the object, false otherwise.
     */
    public boolean containsForkedJobInstance(Object trackedObject) {
        lookUps.incrementAndGet();
        if (trackedObject instanceof IForkedInstanceTemplate) {
            return ((IForkedInstanceTemplate) trackedObject).getTic() != null;
        } else {
            return forkedJobInstances.containsKey(trackedObject);
        }
    }


    public long getLookups() {
        // Reads and resets the counter, so each call returns lookups since the previous call.
        return lookUps.getAndSet(0);
    }
}
