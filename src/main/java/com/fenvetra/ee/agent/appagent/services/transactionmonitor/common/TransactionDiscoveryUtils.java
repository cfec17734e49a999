package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentRequestContext;

public class TransactionDiscoveryUtils
{
    public static boolean isAgentEnabled(TransactionMonitor transactionMonitor)
    {
        return false;
    }

    public static boolean isAgentRegistered(TransactionMonitor transactionMonitor)
    {
        return false;
    }

    public static boolean isCorrelationDisabled(ICurrentRequestContext crc)
    {
        return false;
    }
}
