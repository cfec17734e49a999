package com.fenvetra.ee.controller.api.bt;

import com.fenvetra.ee.util.collections.ArrayUtilsHelper;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A generic class that can be used to hold an object along with a timestamp.
 * The access to the object (both read and write) can be done in a thread-safe manner by explicitly calling the lock()
 * & unlock() methods.
 * Note: The object is kept volatile.
 *
 */
public class TimestampedObject<T>
{
    /**
     * Both fields are volatile, so a single read or write is seen by all threads, but the object
     * and the timestamp are not updated together as one step unless the caller holds lock().
     */
    private volatile long lastModifiedTimestamp;
    private volatile T object;

    private final ReentrantLock lock = new ReentrantLock();

    public TimestampedObject()
    {
    }

    public TimestampedObject(T object, long lastModifiedTimestamp)
    {
        this.object = object;
        this.lastModifiedTimestamp = lastModifiedTimestamp;
    }

    public long getLastModifiedTimestamp()
    {
        return lastModifiedTimestamp;
    }

    public void setLastModifiedTimestamp(long lastModifiedTimestamp)
    {
        this.lastModifiedTimestamp = lastModifiedTimestamp;
    }

    public T getObject()
    {
        return object;
    }

    public void setObject(T object)
    {
        this.object = object;
    }

    /**
     * Writes the object first and then the timestamp; a reader that does not hold the lock can see
     * the new object paired with the old timestamp.
     */
    public void setObject(T object, long lastModifiedTimestamp)
    {
        this.object = object;
        this.lastModifiedTimestamp = lastModifiedTimestamp;
    }

    public void lock()
    {
        lock.lock();
    }

    /**
     * Returns false both on timeout and on interrupt; the interrupt is swallowed and the thread's
     * interrupted status is not restored.
     */
    public boolean lock(long timeout, TimeUnit timeUnit)
    {
        try
        {
            return lock.tryLock(timeout, timeUnit);
        }
        catch (InterruptedException ex)
        {
            return false;
        }
    }

    /**
     * Throws IllegalMonitorStateException if the current thread does not hold the lock, as
     * ReentrantLock does.
     */
    public void unlock()
    {
        lock.unlock();
    }

    @Override
    public String toString()
    {
        String output = "null";
        if (object != null)
        {
            // Arrays are formatted through the helper so that the output shows their elements
            // rather than the default identity string.
            if (object.getClass().isArray())
            {
                output = ArrayUtilsHelper.arrayOfCustomObjectsToString(object);
            }
            else
            {
                output = object.toString();
            }
        }

        return String.format("{ lastModifiedTimestamp:%s , object:%s }", lastModifiedTimestamp, output);
    }
}
