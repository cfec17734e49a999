package com.fenvetra.ee.agent.appagent.services.transactionmonitor.topk.datastructures;

import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A non-blocking queue with a size limit. Items offered while the queue holds maxSize items are
 * not queued; they go to the print handler with a header saying they were dropped.
 */
public class BoundedCLQ<T> implements IBoundedBuffer<T>
{
    private final ConcurrentLinkedQueue<T> queue = new ConcurrentLinkedQueue<T>();
    private final AtomicInteger size = new AtomicInteger();
    private final int maxSize;
    private final IADLogger logger;
    private final IPrintHandler printHandler;

    public BoundedCLQ(int maxSize, IADLogger logger, IPrintHandler printHandler)
    {
        this.maxSize = maxSize;
        this.logger = logger;
        this.printHandler = printHandler;
    }

    @Override
    public boolean offer(T item)
    {
        if (item == null)
        {
            // Null is refused without taking a slot or reaching the print handler.
            return false;
        }
        // reserve a slot first so concurrent producers can never push the queue past maxSize
        if (size.incrementAndGet() > maxSize)
        {
            // Give the reserved slot back, so size counts only queued items.
            size.decrementAndGet();
            if (logger != null && logger.isDebugEnabled())
            {
                logger.debug("Top backends buffer is full (" + maxSize + " items), dropping an item");
            }
            if (printHandler != null)
            {
                printHandler.print(item, "Buffer full, dropped exit calls: ");
            }
            return false;
        }
        queue.offer(item);
        return true;
    }

    @Override
    public T poll()
    {
        T item = queue.poll();
        if (item != null)
        {
            // Only a taken item frees a slot; polling an empty queue leaves size alone.
            size.decrementAndGet();
        }
        return item;
    }

    @Override
    public int size()
    {
        // Counts reserved slots, so it may briefly read above the number queued, even above
        // maxSize while a rejected offer is backing out.
        return size.get();
    }
}
