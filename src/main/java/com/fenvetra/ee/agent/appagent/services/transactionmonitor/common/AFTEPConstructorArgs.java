package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContextConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netviz.NetVizExitNotificationHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.socketevents.SocketEventManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.transientoperations.TransientBTDiscoveryOperationsHandler;

import dagger.Lazy;

import javax.inject.Inject;

/**
 * The dependencies every fast exit point interceptor takes, bundled so subclasses need one
 * constructor argument.
 */
public class AFTEPConstructorArgs
{
    /**
     * Lazy, so building these arguments does not create the monitoring service; it is resolved on
     * the first getTransactionMonitor call.
     */
    private final Lazy<TransactionMonitoringService> transactionMonitoringService;
    private final TransientBTDiscoveryOperationsHandler transientBTOpHandler;
    private final NetVizExitNotificationHandler netVizExitNotificationHandler;
    private final ThreadLocalManager threadLocalManager;
    private final SocketEventManager socketEventManager;
    private final TraceContextConfiguration traceContextConfiguration;

    /**
     * The injector supplies every argument; any of them may be null when the class is built by
     * hand.
     */
    @Inject
    public AFTEPConstructorArgs(Lazy<TransactionMonitoringService> transactionMonitoringService,
                                TransientBTDiscoveryOperationsHandler transientBTOpHandler,
                                NetVizExitNotificationHandler netVizExitNotificationHandler, ThreadLocalManager threadLocalManager,
                                SocketEventManager socketEventManager, TraceContextConfiguration traceContextConfiguration)
    {
        this.transactionMonitoringService = transactionMonitoringService;
        this.transientBTOpHandler = transientBTOpHandler;
        this.netVizExitNotificationHandler = netVizExitNotificationHandler;
        this.threadLocalManager = threadLocalManager;
        this.socketEventManager = socketEventManager;
        this.traceContextConfiguration = traceContextConfiguration;
    }

    public TransactionMonitor getTransactionMonitor()
    {
        // A null Lazy (arguments built outside injection) falls back to the static monitor. Each
        // call goes through the Lazy, so callers keep the result rather than calling this per
        // request.
        return transactionMonitoringService == null ? TransactionMonitoringService.getTransactionMonitor()
                : transactionMonitoringService.get().getTransactionMonitorInstance();
    }

    public TransientBTDiscoveryOperationsHandler getTransientBTOpHandler()
    {
        return transientBTOpHandler;
    }

    public NetVizExitNotificationHandler getNetVizExitNotificationHandler()
    {
        return netVizExitNotificationHandler;
    }

    public ThreadLocalManager getThreadLocalManager()
    {
        return threadLocalManager;
    }

    public SocketEventManager getSocketEventManager()
    {
        return socketEventManager;
    }

    public TraceContextConfiguration getTraceContextConfiguration()
    {
        return traceContextConfiguration;
    }
}
