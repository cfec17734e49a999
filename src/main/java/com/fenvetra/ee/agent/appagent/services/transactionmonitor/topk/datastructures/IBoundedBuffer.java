package com.fenvetra.ee.agent.appagent.services.transactionmonitor.topk.datastructures;

/**
 * A buffer with a fixed capacity between the threads that end exit calls and the thread that
 * aggregates them. offer never blocks; an item that does not fit is handed to the overflow handler.
 */
public interface IBoundedBuffer<T>
{
    /**
     * Adds an item. Returns false when the buffer is full and the item was not queued.
     */
    boolean offer(T item);

    /**
     * Removes and returns the oldest item, or null when the buffer is empty.
     */
    T poll();

    /**
     * Number of items held. With concurrent offers and polls it may be stale as soon as it is
     * read.
     */
    int size();
}
