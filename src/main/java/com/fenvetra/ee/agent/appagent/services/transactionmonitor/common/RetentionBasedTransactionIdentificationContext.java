package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;

/**
 * A transaction identification context that may be picked up several times (a job object handed
 * to more than one worker): each pick-up gets a copy and decrements the retention count; the
 * context is forgotten when the count reaches zero. With parallel execution, pick-ups may happen
 * concurrently and are serialised on the context.
 */
public class RetentionBasedTransactionIdentificationContext extends TransactionIdentificationContext
{
    private final boolean parallelExecution;

    public RetentionBasedTransactionIdentificationContext(ICurrentTransactionContext requestCTC, boolean isDisableDownStreamDetection,
                                                          boolean cloneCallerChain, String requestGuid, int retentionCount,
                                                          boolean parallelExecution)
    {
        super(requestCTC, isDisableDownStreamDetection, cloneCallerChain, requestGuid);
        // Only this constructor sets a count; a copy holds whatever super(other) takes over.
        setRetentionCount(retentionCount);
        this.parallelExecution = parallelExecution;
    }

    /**
     * Copy handed to one pick-up.
     *
     * @param parallelExecution whether the copy may itself be picked up concurrently
     */
    public RetentionBasedTransactionIdentificationContext(RetentionBasedTransactionIdentificationContext other, boolean parallelExecution)
    {
        super(other);
        // Not taken from other: the caller decides for each copy whether it may be picked up
        // concurrently.
        this.parallelExecution = parallelExecution;
    }

    public boolean isParallelExecution()
    {
        return parallelExecution;
    }
}
