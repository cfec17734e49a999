package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;

public interface ITransactionCleaner
{
    void removeThreadFromTransaction(ICurrentTransactionContext arg0);

    void killContinuingTransaction(ITransactionIdentifier arg0, boolean arg1, IBTContext arg2);

    void killOriginatingTransaction(ITransactionIdentifier arg0, boolean arg1, Object arg2, Object arg3, IBTContext arg4);
}
