package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.boot;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;

/**
 * Holds the non-boot transaction monitor for code that runs from the boot side.
 */
public final class TransactionMonitorBootExtension implements ITransactionMonitorBootExtension
{
    /**
     * One instance per class loader that loads this class.
     */
    private static final TransactionMonitorBootExtension INSTANCE = new TransactionMonitorBootExtension();

    /**
     * Volatile so a monitor set on one thread is seen by boot-side readers on others. It is null
     * until set.
     */
    private volatile TransactionMonitor transactionMonitor;

    private TransactionMonitorBootExtension()
    {
    }

    public static ITransactionMonitorBootExtension getInstance()
    {
        return INSTANCE;
    }

    @Override
    public void setTransactionMonitor(TransactionMonitor transactionMonitor)
    {
        this.transactionMonitor = transactionMonitor;
    }

    @Override
    public TransactionMonitor getTransactionMonitor()
    {
        return transactionMonitor;
    }
}
