package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;

/**
 * Produces the correlation header an exit call carries downstream.
 */
public interface ITransactionCorrelator
{
    /** The header for the context's current exit call. */
    String getCorrelationHeader(ICurrentTransactionContext context);

    /** The header for the context's current exit call; async marks the call as asynchronous. */
    String getCorrelationHeader(ICurrentTransactionContext context, boolean async);

    /** The header that turns transaction detection off downstream. */
    String getDisablingCorrelationHeader();
}
