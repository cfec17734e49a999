package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.boot;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;

/**
 * The link from boot-loaded code to the transaction monitor of the agent's class loader.
 */
public interface ITransactionMonitorBootExtension
{
    /**
     * Each call replaces the monitor that boot-side code gets back.
     */
    void setTransactionMonitor(TransactionMonitor transactionMonitor);

    TransactionMonitor getTransactionMonitor();
}
