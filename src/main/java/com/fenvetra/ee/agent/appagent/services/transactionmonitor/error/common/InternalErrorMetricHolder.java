package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import com.fenvetra.ee.util.javaspecific.atomic.AgentAtomicIntegerImpl;
import com.fenvetra.ee.util.spi.IAgentAtomicInteger;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Counts, per counter reset interval, what the error processor did with the errors it was given:
 * processed, registered with the controller, and dropped because a limit was reached.
 */
@Singleton
public class InternalErrorMetricHolder
{
    /**
     * Atomic, so threads can count without locking. Each counter covers one interval until reset.
     */
    private final IAgentAtomicInteger processed = new AgentAtomicIntegerImpl(0);
    private final IAgentAtomicInteger registered = new AgentAtomicIntegerImpl(0);
    private final IAgentAtomicInteger dropped = new AgentAtomicIntegerImpl(0);

    @Inject
    public InternalErrorMetricHolder()
    {
    }

    public void errorProcessed()
    {
        processed.incrementAndGet();
    }

    public void errorsRegistered(int count)
    {
        registered.addAndGet(count);
    }

    public void errorDropped()
    {
        dropped.incrementAndGet();
    }

    public int getProcessed()
    {
        return processed.get();
    }

    public int getRegistered()
    {
        return registered.get();
    }

    public int getDropped()
    {
        return dropped.get();
    }

    /**
     * The counters are cleared one after another, not together. An error counted meanwhile may
     * show in some counters of the new interval and not in others.
     */
    public void reset()
    {
        processed.set(0);
        registered.set(0);
        dropped.set(0);
    }
}
