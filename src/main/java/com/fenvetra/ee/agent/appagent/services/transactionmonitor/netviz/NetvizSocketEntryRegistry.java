package com.fenvetra.ee.agent.appagent.services.transactionmonitor.netviz;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.socketevents.SocketEvent;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.socketevents.SocketEventManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The sockets messages were received over (a consumer's connection to its broker), kept by the
 * object that received them until the transaction the message starts is known; then network
 * visibility is told of the entry.
 */
@Singleton
public class NetvizSocketEntryRegistry
{
    private final SocketEventManager socketEventManager;
    /**
     * Weak keys let a receiver that is no longer used be collected along with its entry. Keys are
     * matched by the receiver's equals and hashCode. The map is synchronized because different
     * threads register and remove entries.
     */
    private final Map<Object, SocketEvent> entries = Collections.synchronizedMap(new WeakHashMap<Object, SocketEvent>());

    @Inject
    public NetvizSocketEntryRegistry(SocketEventManager socketEventManager)
    {
        this.socketEventManager = socketEventManager;
    }

    public void register(Object receiver, SocketEvent event)
    {
        // Nothing is kept while collection is off. Registering the same receiver again replaces
        // its earlier event.
        if (receiver != null && event != null && socketEventManager.isEnabled())
        {
            entries.put(receiver, event);
        }
    }

    public SocketEvent get(Object receiver)
    {
        // get leaves the entry in place. Only remove and notifyEntry take it out.
        return receiver == null ? null : entries.get(receiver);
    }

    public SocketEvent remove(Object receiver)
    {
        return receiver == null ? null : entries.remove(receiver);
    }

    /**
     * Tells network visibility that the transaction entered over the receiver's socket; false when
     * none is registered.
     */
    public boolean notifyEntry(Object receiver, ICurrentTransactionContext ctc)
    {
        // The entry is removed before the checks, so it is used at most once. This holds even when
        // ctc is null or collection is off.
        SocketEvent event = remove(receiver);
        if (event == null || ctc == null || !socketEventManager.isEnabled())
        {
            return false;
        }
        socketEventManager.getNetVizNotifier().notifyEntryCall(socketEventManager.createNetVizContextForEntry(event, ctc));
        return true;
    }
}
