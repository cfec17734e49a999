package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentRequestContext;

public class TransactionDiscoveryUtils
{
    public static boolean isAgentEnabled(TransactionMonitor arg0)
    {
        return false;
    }

    public static boolean isAgentRegistered(TransactionMonitor arg0)
    {
        return false;
    }

    public static boolean isCorrelationDisabled(ICurrentRequestContext arg0)
    {
        return false;
    }
}
