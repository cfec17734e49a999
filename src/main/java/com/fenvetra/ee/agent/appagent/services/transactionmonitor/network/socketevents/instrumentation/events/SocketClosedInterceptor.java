package com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.socketevents.instrumentation.events;

import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.socketevents.SocketEvent;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.socketevents.SocketEventManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.socketevents.SocketEventUtil;

import java.net.Socket;

/**
 * Reports a socket being closed (after Socket.close). The event is reported while socket events are collected.
 */
public class SocketClosedInterceptor extends AFastTrackedMethodInterceptor
{
    public static final String SOCKET_TYPE = "CLOSE";

    @Override
    public boolean shouldCallOnMethodEnd()
    {
        return true;
    }

    @Override
    public boolean shouldPassReturnValueToOnMethodEnd()
    {
        return true;
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues,
                                       int transformationId)
    {
        return null;
    }

    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName,
                                   Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId)
    {
        Object socket = invokedObject;
        if (thrownException != null || !(socket instanceof Socket))
        {
            return;
        }
        TransactionMonitor txMonitor = TransactionMonitoringService.getTransactionMonitor();
        SocketEventManager manager = txMonitor == null ? null : txMonitor.getSocketEventManager();
        if (manager == null || !manager.isEnabled())
        {
            return;
        }
        SocketEvent event = SocketEventUtil.createFromSocket(SOCKET_TYPE, (Socket) socket, className);
        manager.getReporter().report(event);
        manager.getNotifier().notifySocketEvent(event);
    }

    @Override
    public String getName()
    {
        return "com.fenvetra.SocketClosedInterceptor";
    }

    @Override
    public String getDescription()
    {
        return "netviz.SocketClosedInterceptor";
    }
}
