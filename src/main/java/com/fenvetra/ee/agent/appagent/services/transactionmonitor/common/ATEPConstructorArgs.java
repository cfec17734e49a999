package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContextConfiguration;

import dagger.Lazy;

import javax.inject.Inject;

/**
 * The dependencies every entry point interceptor takes, bundled so subclasses need one
 * constructor argument.
 */
public class ATEPConstructorArgs
{
    /**
     * Lazy, so constructing these arguments does not create the monitoring service.
     */
    private final Lazy<TransactionMonitoringService> transactionMonitoringService;
    private final TraceContextConfiguration traceContextConfiguration;

    @Inject
    public ATEPConstructorArgs(Lazy<TransactionMonitoringService> transactionMonitoringService,
                               TraceContextConfiguration traceContextConfiguration)
    {
        this.transactionMonitoringService = transactionMonitoringService;
        this.traceContextConfiguration = traceContextConfiguration;
    }

    public TransactionMonitor getTransactionMonitor()
    {
        // A null Lazy (arguments built outside injection) falls back to the static monitor.
        return transactionMonitoringService == null ? TransactionMonitoringService.getTransactionMonitor()
                : transactionMonitoringService.get().getTransactionMonitorInstance();
    }

    public TraceContextConfiguration getTraceContextConfiguration()
    {
        return traceContextConfiguration;
    }
}
