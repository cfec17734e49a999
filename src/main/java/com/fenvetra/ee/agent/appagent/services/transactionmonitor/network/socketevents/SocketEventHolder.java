package com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.socketevents;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The socket events seen since the last exit call (each distinct event once, at most MAX_EVENTS).
 */
public class SocketEventHolder
{
    public static final int MAX_EVENTS = 100;

    /**
     * A LinkedHashSet keeps events in arrival order and holds each event (by equals) only once.
     */
    private final Set<SocketEvent> events = new LinkedHashSet<SocketEvent>();

    public synchronized boolean addEvent(SocketEvent event)
    {
        // A full holder refuses even a new distinct event. A duplicate is refused by add, so false
        // covers both cases.
        if (event == null || events.size() >= MAX_EVENTS)
        {
            return false;
        }
        return events.add(event);
    }

    /**
     * Takes all events, leaving none.
     */
    public synchronized Collection<SocketEvent> drainEvents()
    {
        // The set is copied before it is cleared, so the caller gets the events and the holder
        // starts empty.
        Collection<SocketEvent> drained = new ArrayList<SocketEvent>(events);
        events.clear();
        return drained;
    }

    public synchronized void clearEvents()
    {
        events.clear();
    }

    public synchronized int size()
    {
        return events.size();
    }
}
