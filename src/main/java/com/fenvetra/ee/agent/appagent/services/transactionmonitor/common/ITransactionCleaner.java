package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;

/**
 * Detaches a thread from its transaction, or ends a continuing or originating transaction by its
 * id.
 */
public interface ITransactionCleaner
{
    void removeThreadFromTransaction(ICurrentTransactionContext context);

    void killContinuingTransaction(ITransactionIdentifier txId, boolean multiThread, IBTContext btContext);

    void killOriginatingTransaction(ITransactionIdentifier txId, boolean multiThread, Object arg2, Object arg3, IBTContext btContext);
}
