package com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.heapcount.HeapCountingControlAttributesImpl;

/**
 * How heap allocations are counted, as configured: the counting state, whether allocations made
 * inside the agent's interceptors count too, and the classes whose allocations are tracked
 * (comma separated names).
 */
public interface IHeapCountingControlAttributes
{
    boolean isCountingAllocationsInInterceptors();

    /**
     * A single string of comma separated class names, split by whoever reads it.
     */
    String getHeapCountClassNamesToTrack();

    /**
     * The configured state, as a HeapCountingControlAttributesImpl.HeapCountingState value.
     */
    HeapCountingControlAttributesImpl.HeapCountingState getConfiguredState();
}
