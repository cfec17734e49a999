package com.fenvetra.ee.agent.appagent.services.transactionmonitor.netviz;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.socketevents.SocketEvent;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.socketevents.SocketEventUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.socketevents.instrumentation.streams.SocketEventStreamInterceptor;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import java.net.InetSocketAddress;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * On writes to a Netty stream channel: registers the channel's two ends (localAddress and
 * remoteAddress of the channel) as the destination of the current exit call.
 */
@Singleton
public class NetvizNettyStreamChannelWriteMethodInterceptor extends SocketEventStreamInterceptor
{
    public static final String SOCKET_TYPE = "WRITE";

    @Inject
    public NetvizNettyStreamChannelWriteMethodInterceptor()
    {
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues,
                                       int transformationId)
    {
        // Agent threads and a null channel are skipped before any reflection is done.
        if (invokedObject == null || inAgentThread())
        {
            return null;
        }
        TransactionMonitor txMonitor = TransactionMonitoringService.getTransactionMonitor();
        if (txMonitor == null || txMonitor.getSocketEventManager() == null || !txMonitor.getSocketEventManager().isEnabled())
        {
            return null;
        }
        try
        {
            // Both getters are called by reflection. A channel without an address, or with an
            // address that is not an InetSocketAddress, fails the instanceof check below and
            // records nothing.
            Object local = ReflectionUtility.invokeSimpleGetter(invokedObject, "localAddress");
            Object remote = ReflectionUtility.invokeSimpleGetter(invokedObject, "remoteAddress");
            if (local instanceof InetSocketAddress && remote instanceof InetSocketAddress)
            {
                SocketEvent event = SocketEventUtil.createFromInetAddress(SOCKET_TYPE, (InetSocketAddress) local,
                        (InetSocketAddress) remote, className);
                // The factory may return null. No event is added then.
                if (event != null)
                {
                    resolveSocketEventReporter().getHolder(null).addEvent(event);
                }
            }
        }
        catch (ReflectionException e)
        {
            // not a channel with addresses; nothing to register
        }
        // This always returns null, whichever path was taken.
        return null;
    }

    @Override
    public String getName()
    {
        return "com.fenvetra.NetvizNettyStreamChannelWriteMethodInterceptor";
    }

    @Override
    public String getDescription()
    {
        return "netviz.NetvizNettyStreamChannelWriteMethodInterceptor";
    }
}
