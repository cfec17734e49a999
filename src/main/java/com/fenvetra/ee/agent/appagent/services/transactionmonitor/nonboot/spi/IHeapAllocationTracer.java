package com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;

/**
 * Traces heap allocations per tracked class: the allocation counts of the current thread are
 * recorded when an exit call ends, so that the allocations made during the call can be told
 * apart from those of the rest of the request.
 */
public interface IHeapAllocationTracer
{
    /**
     * @param allocationCounts the thread's allocation count per tracked class, in tracking order
     */
    void setAllAllocationCountsAtExitEnd(ICurrentTransactionContext context, CurrentExitCall exitCall, long[] allocationCounts);
}
