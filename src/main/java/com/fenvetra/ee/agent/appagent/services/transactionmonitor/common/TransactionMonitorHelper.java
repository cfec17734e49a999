package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;

public class TransactionMonitorHelper
{
    public static boolean determineIfETELatencyDefinedTransaction(ICurrentTransactionContext currentContext)
    {
        return false;
    }

    public static void markTIContextAsETELatencyTransaction(ICurrentTransactionContext currentContext, TransactionIdentificationContext tic)
    {
    }
}
