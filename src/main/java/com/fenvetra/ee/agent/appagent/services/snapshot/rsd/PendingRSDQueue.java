package com.fenvetra.ee.agent.appagent.services.snapshot.rsd;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Request segment data (and process snapshots) waiting to be sent to the controller, oldest first,
 * at most MAX_PENDING of them; further data is refused while it is full.
 */
@Singleton
public class PendingRSDQueue
{
    /**
     * This limits the number of entries, not bytes. At 500 entries, new data is refused and older
     * entries are kept.
     */
    public static final int MAX_PENDING = 500;

    private final LinkedList<SingularitySerializable> pending = new LinkedList<SingularitySerializable>();

    @Inject
    public PendingRSDQueue()
    {
    }

    public synchronized boolean add(SingularitySerializable data)
    {
        // Null is refused too, so take never returns null entries.
        if (data == null || pending.size() >= MAX_PENDING)
        {
            return false;
        }
        pending.add(data);
        return true;
    }

    public synchronized boolean isFull()
    {
        return pending.size() >= MAX_PENDING;
    }

    public synchronized int size()
    {
        return pending.size();
    }

    /**
     * Takes up to max entries, oldest first.
     */
    public synchronized List<SingularitySerializable> take(int max)
    {
        List<SingularitySerializable> taken = new ArrayList<SingularitySerializable>();
        // A max of zero or less returns an empty list and leaves the queue unchanged.
        while (!pending.isEmpty() && taken.size() < max)
        {
            taken.add(pending.removeFirst());
        }
        return taken;
    }

    public synchronized void clear()
    {
        pending.clear();
    }
}
