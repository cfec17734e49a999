package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CorrelationHeaders;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;

/**
 * Binds the thread of a custom activity consumer to the context of the producer it is linked to:
 * when the activity carries the producer's correlation headers and the thread has no request
 * context yet, a request context is set up from them, so the consumer's work continues the
 * producer's transaction.
 */
public final class Affinities
{
    private Affinities()
    {
    }

    /**
     * @return true when this call set up the thread's request context (the caller then owns it and
     * resets it at the end)
     */
    public static boolean setUpAffinity(boolean consumer, CustomActivityContext activityContext, Object linkedContext,
                                        TransactionMonitor transactionMonitor)
    {
        // Producers, a missing monitor, and linked contexts that are not correlation headers (null
        // included) set nothing up.
        if (!consumer || transactionMonitor == null || !(linkedContext instanceof CorrelationHeaders))
        {
            return false;
        }
        // A thread already running a request keeps its context; it is never replaced here, and
        // false tells the caller it must not reset it.
        if (transactionMonitor.getCurrentRequestContext() != null)
        {
            return false;
        }
        // Ownership follows setUpCorrelation's own result.
        return transactionMonitor.setUpCorrelation((CorrelationHeaders) linkedContext);
    }
}
