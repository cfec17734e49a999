package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AEntryPointDelegate;

import dagger.Lazy;

/**
 * Base of the Java agent's entry point delegates (servlet, POJO): they reach the transaction
 * monitor through the lazily injected service, because the service itself is built with them.
 */
public abstract class AJavaEntryPointDelegate extends AEntryPointDelegate
{
    /**
     * Resolved on the first get() rather than at injection, so delegates can be built as
     * dependencies of the service.
     */
    protected final Lazy<TransactionMonitoringService> transactionMonitoringService;

    protected AJavaEntryPointDelegate(Lazy<TransactionMonitoringService> transactionMonitoringService)
    {
        this.transactionMonitoringService = transactionMonitoringService;
    }
}
