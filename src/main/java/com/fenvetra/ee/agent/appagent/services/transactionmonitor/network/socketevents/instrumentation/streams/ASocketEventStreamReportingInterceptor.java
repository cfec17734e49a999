package com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.socketevents.instrumentation.streams;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.SocketWrapper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.socketevents.ISocketEventReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.socketevents.SocketEvent;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.socketevents.SocketEventUtil;

/**
 * Reports, at method begin, the socket behind the invoked socket stream or channel as an event of one type, while
 * socket events are collected. Calls on agent threads are not reported.
 */
public abstract class ASocketEventStreamReportingInterceptor extends SocketEventStreamInterceptor
{
    private final String socketType;
    private final String simpleName;

    protected ASocketEventStreamReportingInterceptor(String socketType, String simpleName)
    {
        this.socketType = socketType;
        this.simpleName = simpleName;
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues,
                                       int transformationId)
    {
        // Reads and writes made by the agent's own threads are never reported.
        if (inAgentThread())
        {
            return null;
        }
        TransactionMonitor txMonitor = TransactionMonitoringService.getTransactionMonitor();
        // A missing monitor, a missing manager or disabled collection each end the call with no
        // event.
        if (txMonitor == null || txMonitor.getSocketEventManager() == null || !txMonitor.getSocketEventManager().isEnabled())
        {
            return null;
        }
        // The invoked object is the stream or channel. A null wrapper or a null socket means
        // nothing is reported.
        SocketWrapper socketWrapper = SocketEventUtil.getSocket(invokedObject);
        if (socketWrapper == null || socketWrapper.getSocket() == null)
        {
            return null;
        }
        // The reporter comes from resolveSocketEventReporter, not from the manager checked above.
        ISocketEventReporter reporter = resolveSocketEventReporter();
        SocketEvent event = SocketEventUtil.createFromSocket(socketType, socketWrapper, className);
        reporter.report(event);
        // Reporting happens at method begin only, so a call that then fails is still reported. No
        // state goes to method end.
        return null;
    }

    @Override
    public String getName()
    {
        return "com.fenvetra." + simpleName;
    }

    @Override
    public String getDescription()
    {
        return "netviz." + simpleName;
    }
}
