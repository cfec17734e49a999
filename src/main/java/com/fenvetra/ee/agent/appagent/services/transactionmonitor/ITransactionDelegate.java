package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;

public interface ITransactionDelegate
{
    /**
     * Stops watching the transaction of the given context.
     */
    void removeFromTransactionWatchList(ICurrentTransactionContext context);
}
