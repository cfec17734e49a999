package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.segment;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionIdentificationContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;

/**
 * The origin of an async segment: the identification context of the transaction that handed a
 * task to another thread, checked in with the task (future) and checked out where it runs.
 */
public class SegmentOriginInfo extends TransactionIdentificationContext
{
    /**
     * Volatile, so a dispose on one thread is seen by isDisposed on another.
     */
    private volatile boolean disposed;

    public SegmentOriginInfo(ICurrentTransactionContext requestCTC, boolean disableDownStreamDetection, boolean cloneCallerChain,
                             String requestGuid)
    {
        super(requestCTC, disableDownStreamDetection, cloneCallerChain, requestGuid);
    }

    public boolean isDisposed()
    {
        return disposed;
    }

    /**
     * Package-private and one-way: nothing resets the flag.
     */
    void dispose()
    {
        disposed = true;
    }
}
