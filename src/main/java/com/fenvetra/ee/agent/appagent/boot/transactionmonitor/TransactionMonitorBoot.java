package com.fenvetra.ee.agent.appagent.boot.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;

/**
 * The boot-level view of the transaction monitor: the monitor registers itself here when it is
 * set up, and boot-level code asks through it for the current thread's transaction.
 */
public class TransactionMonitorBoot {

    private static final TransactionMonitorBoot INSTANCE = new TransactionMonitorBoot();

    /**
     * Volatile, so a monitor set on one thread is seen at once by all others. It is null until the
     * monitor registers.
     */
    private volatile ITransactionMonitor nonBootTransactionMonitor;

    private TransactionMonitorBoot() {
    }

    public static TransactionMonitorBoot getInstance() {
        return INSTANCE;
    }

    public void setNonBootTransactionMonitor(ITransactionMonitor transactionMonitor) {
        this.nonBootTransactionMonitor = transactionMonitor;
    }

    /**
     * The current thread's transaction, or null when there is none or no monitor is set up.
     */
    public IBootTransactionContext getCurrentTransaction() {
        // The field is read once into a local, so a concurrent reset to null cannot strike between
        // the check and the call.
        ITransactionMonitor monitor = nonBootTransactionMonitor;
        return monitor == null ? null : monitor.getBootCurrentTransaction();
    }
}
