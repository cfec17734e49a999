/*
 * Abstract base for socket stream interceptors built on the fast-tracked method interceptor. It
 * lets subclasses fetch the current socket event reporter and check whether the calling thread
 * counts as an agent thread. It leaves the method-end hook empty.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.socketevents.instrumentation.streams;

import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.socketevents.ISocketEventReporter;
import com.fenvetra.ee.agent.util.thread.AgentThread;

public abstract class SocketEventStreamInterceptor extends AFastTrackedMethodInterceptor
{

    /**
     * Reporter looked up from the transaction monitor; refreshed on every resolve.
     */
    private static volatile ISocketEventReporter socketEventReporter;

    /**
     * Default public no-arg ctor
     */
    public SocketEventStreamInterceptor()
    {
    }

    /**
     * Looks the reporter up again on every call and stores it in the shared static field before
     * returning it, so the field holds whatever the last caller resolved.
     */
    protected ISocketEventReporter resolveSocketEventReporter()
    {
        TransactionMonitor txMonitor = TransactionMonitoringService.getTransactionMonitor();
        socketEventReporter = txMonitor.getSocketEventManager().getReporter();
        return socketEventReporter;
    }

    protected boolean inAgentThread()
    {
        Thread thread = Thread.currentThread();
        // A thread counts as an agent thread when it is an AgentThread instance or when its name
        // starts with the fixed prefix.
        return thread instanceof AgentThread ||
                thread.getName().startsWith("Cisco-Argento");
    }

    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId)
    {
        //overridden, empty
    }
}
