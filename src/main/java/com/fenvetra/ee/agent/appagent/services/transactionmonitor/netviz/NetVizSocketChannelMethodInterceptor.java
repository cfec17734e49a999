package com.fenvetra.ee.agent.appagent.services.transactionmonitor.netviz;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.socketevents.instrumentation.streams.SocketEventStreamInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.SocketWrapper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.socketevents.SocketEvent;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.socketevents.SocketEventUtil;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * On writes to an NIO socket channel: registers the channel's socket as the destination of the
 * current exit call, so that network visibility sees the exit's connection.
 */
@Singleton
public class NetVizSocketChannelMethodInterceptor extends SocketEventStreamInterceptor
{
    public static final String SOCKET_TYPE = "WRITE";

    @Inject
    public NetVizSocketChannelMethodInterceptor()
    {
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues,
                                       int transformationId)
    {
        // Writes from the agent's own threads are not recorded as application traffic.
        if (inAgentThread())
        {
            return null;
        }
        TransactionMonitor txMonitor = TransactionMonitoringService.getTransactionMonitor();
        // These checks come before the socket is looked up, so no lookup is done while collection
        // is off.
        if (txMonitor == null || txMonitor.getSocketEventManager() == null || !txMonitor.getSocketEventManager().isEnabled())
        {
            return null;
        }
        // A channel with no socket behind it leaves nothing to record.
        SocketWrapper socketWrapper = SocketEventUtil.getSocket(invokedObject);
        if (socketWrapper == null || socketWrapper.getSocket() == null)
        {
            return null;
        }
        SocketEvent event = SocketEventUtil.createFromSocket(SOCKET_TYPE, socketWrapper, className);
        // A null key selects the current thread's holder, and whether the event was added is not
        // checked. The method always returns null.
        resolveSocketEventReporter().getHolder(null).addEvent(event);
        return null;
    }

    @Override
    public String getName()
    {
        return "com.fenvetra.NetVizSocketChannelMethodInterceptor";
    }

    @Override
    public String getDescription()
    {
        return "netviz.NetVizSocketChannelMethodInterceptor";
    }
}
