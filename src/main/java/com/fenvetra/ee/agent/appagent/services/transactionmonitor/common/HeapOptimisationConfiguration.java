package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import java.util.concurrent.CopyOnWriteArrayList;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Whether the agent runs in heap optimised mode, in which its caches keep fewer entries. Caches
 * register an observer and are told when the mode changes; an observer registered later is told
 * the current mode at once.
 */
@Singleton
public class HeapOptimisationConfiguration
{
    /**
     * Told when heap optimised mode is switched on or off.
     */
    public interface IHeapOptimisedModeObserver
    {
        void onHeapOptimisedModeChanged(boolean heapOptimisedMode);
    }

    /**
     * Copy-on-write: notification iterates a snapshot, so observers may register or unregister
     * during a notification without a ConcurrentModificationException.
     */
    private final CopyOnWriteArrayList<IHeapOptimisedModeObserver> observers = new CopyOnWriteArrayList<IHeapOptimisedModeObserver>();
    private volatile boolean heapOptimisedMode;

    @Inject
    public HeapOptimisationConfiguration()
    {
    }

    public void registerObserver(IHeapOptimisedModeObserver observer)
    {
        // addIfAbsent keeps an observer from being added twice. A new observer is told only when
        // the mode is on, because off is the starting state.
        if (observer != null && observers.addIfAbsent(observer) && heapOptimisedMode)
        {
            observer.onHeapOptimisedModeChanged(true);
        }
    }

    public void unregisterObserver(IHeapOptimisedModeObserver observer)
    {
        observers.remove(observer);
    }

    public boolean isHeapOptimisedMode()
    {
        return heapOptimisedMode;
    }

    public synchronized void setHeapOptimisedMode(boolean heapOptimisedMode)
    {
        // An unchanged value notifies no one.
        if (this.heapOptimisedMode == heapOptimisedMode)
        {
            return;
        }
        this.heapOptimisedMode = heapOptimisedMode;
        for (IHeapOptimisedModeObserver observer : observers)
        {
            // Observers are called in registration order while this object's lock is held.
            observer.onHeapOptimisedModeChanged(heapOptimisedMode);
        }
    }
}
