package com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.socketevents.instrumentation.events;

import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.socketevents.SocketEvent;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.socketevents.SocketEventManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.socketevents.SocketEventUtil;

import java.net.Socket;

/**
 * Reports a socket event of one type when the instrumented method ends without an exception, while socket events are
 * collected. Subclasses say the event type and where the socket is (the invoked object or the return value).
 */
public abstract class ASocketEventInterceptor extends AFastTrackedMethodInterceptor
{
    private final String socketType;
    private final boolean socketIsReturnValue;
    private final String simpleName;

    protected ASocketEventInterceptor(String socketType, boolean socketIsReturnValue, String simpleName)
    {
        this.socketType = socketType;
        this.socketIsReturnValue = socketIsReturnValue;
        this.simpleName = simpleName;
    }

    /**
     * Must stay true, or onMethodEndTracked never runs and no event is reported.
     */
    @Override
    public boolean shouldCallOnMethodEnd()
    {
        return true;
    }

    /**
     * Needed by the accept interceptor, which reads its socket from the return value.
     */
    @Override
    public boolean shouldPassReturnValueToOnMethodEnd()
    {
        return true;
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues,
                                       int transformationId)
    {
        // No per-call state is kept, so the state given to onMethodEndTracked is always null.
        return null;
    }

    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName,
                                   Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId)
    {
        // For accept the socket is the returned one. For connect and close it is the socket the
        // method ran on.
        Object socket = socketIsReturnValue ? returnValue : invokedObject;
        // A call that threw, or a target that is not a Socket (including a null return), reports
        // nothing.
        if (thrownException != null || !(socket instanceof Socket))
        {
            return;
        }
        TransactionMonitor txMonitor = TransactionMonitoringService.getTransactionMonitor();
        // With no monitor or no manager there is nowhere to collect, so nothing is reported.
        SocketEventManager manager = txMonitor == null ? null : txMonitor.getSocketEventManager();
        if (manager == null || !manager.isEnabled())
        {
            return;
        }
        SocketEvent event = SocketEventUtil.createFromSocket(socketType, (Socket) socket, className);
        // Each event goes first to the reporter, then to the notifier.
        manager.getReporter().report(event);
        manager.getNotifier().notifySocketEvent(event);
    }

    @Override
    public String getName()
    {
        // The name and the description share the simple name but use different prefixes.
        return "com.fenvetra." + simpleName;
    }

    @Override
    public String getDescription()
    {
        return "netviz." + simpleName;
    }
}
