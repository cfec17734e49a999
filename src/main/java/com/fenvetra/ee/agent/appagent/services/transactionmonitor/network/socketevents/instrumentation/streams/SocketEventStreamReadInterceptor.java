package com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.socketevents.instrumentation.streams;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.SocketWrapper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.socketevents.ISocketEventReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.socketevents.SocketEvent;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.socketevents.SocketEventUtil;

import javax.inject.Inject;

/**
 * Reports the socket a socket stream or channel reads from. Calls on agent threads are not reported.
 */
public class SocketEventStreamReadInterceptor extends SocketEventStreamInterceptor
{
    public static final String SOCKET_TYPE = "READ";

    @Inject
    public SocketEventStreamReadInterceptor()
    {
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues,
                                       int transformationId)
    {
        if (inAgentThread())
        {
            return null;
        }
        TransactionMonitor txMonitor = TransactionMonitoringService.getTransactionMonitor();
        if (txMonitor == null || txMonitor.getSocketEventManager() == null || !txMonitor.getSocketEventManager().isEnabled())
        {
            return null;
        }
        SocketWrapper socketWrapper = SocketEventUtil.getSocket(invokedObject);
        if (socketWrapper == null || socketWrapper.getSocket() == null)
        {
            return null;
        }
        ISocketEventReporter reporter = resolveSocketEventReporter();
        SocketEvent event = SocketEventUtil.createFromSocket(SOCKET_TYPE, socketWrapper, className);
        reporter.report(event);
        return null;
    }

    @Override
    public String getName()
    {
        return "com.fenvetra.SocketEventStreamReadInterceptor";
    }

    @Override
    public String getDescription()
    {
        return "netviz.SocketEventStreamReadInterceptor";
    }
}
