package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;

public class TransactionMonitorHelper
{
    public static boolean determineIfETELatencyDefinedTransaction(ICurrentTransactionContext arg0)
    {
        return false;
    }

    public static void markTIContextAsETELatencyTransaction(ICurrentTransactionContext arg0, TransactionIdentificationContext arg1)
    {
    }
}
