package com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi;

import com.fenvetra.ee.agent.appagent.kernel.spi.IAgentProperties;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionIdentificationContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.segment.SegmentOriginInfo;

/**
 * Creates and ends the segment contexts of transactions and keeps async hand-offs until their task
 * runs.
 */
public interface ISegmentManager
{
    /**
     * Creates a context for the given thread, not necessarily the calling one.
     */
    ICurrentTransactionContext createContextForThread(AgentBusinessTransaction transaction, Thread thread, TransactionMonitor monitor,
                                                      IAgentProperties agentProperties);

    ICurrentTransactionContext createAndStartNewTransaction(AgentBusinessTransaction transaction, TransactionMonitor monitor);

    /**
     * Each segment begun here is later passed to endSegment.
     */
    ICurrentTransactionContext beginSegment(TransactionIdentificationContext tic, AgentBusinessTransaction segmentBT);

    void endSegment(ICurrentTransactionContext context);

    /**
     * Hand-offs are keyed by the task object. Later check-out, locate and cancel calls must pass
     * that same object.
     */
    void checkInFutureTask(Object task, SegmentOriginInfo origin);

    ITransactionContinuationInfo checkOutFutureTask(Object task);

    /**
     * Check-out for a cloned task, separate from checkOutFutureTask.
     */
    ITransactionContinuationInfo checkOutClonedTask(Object task);

    ITransactionContinuationInfo locateFutureTask(Object task);

    void cancelFutureTask(Object task);

    /**
     * Disposal goes by the origin, not by the task.
     */
    void disposeTask(SegmentOriginInfo origin);

    void setStallRequestMonitor(com.fenvetra.ee.agent.appagent.services.transactionmonitor.diagnostics.stalls.StallRequestMonitor stallRequestMonitor);

    /**
     * Called with onTransactionMonitorHotEnable as a pair when monitoring is switched off and on
     * at runtime.
     */
    void onTransactionMonitorHotDisable();

    void onTransactionMonitorHotEnable();
}
