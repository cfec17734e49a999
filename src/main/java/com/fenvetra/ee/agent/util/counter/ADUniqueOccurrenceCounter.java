package com.fenvetra.ee.agent.util.counter;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Counts occurrences per item and how many distinct items currently occur: an item counts from
 * its first increment until its count drops back to zero.
 */
public class ADUniqueOccurrenceCounter<T> {

    private final ConcurrentHashMap<T, AtomicInteger> counts = new ConcurrentHashMap<T, AtomicInteger>();

    public void increment(T item) {
        while (true) {
            AtomicInteger c = counts.get(item);
            if (c == null) {
                AtomicInteger created = new AtomicInteger();
                c = counts.putIfAbsent(item, created);
                if (c == null) {
                    c = created;
                }
            }
            int v = c.get();
            // A negative value marks a counter already retired by decrement. Counting into it
            // would be lost, so the loop removes it and retries with a fresh counter.
            if (v >= 0 && c.compareAndSet(v, v + 1)) {
                return;
            }
            if (v < 0) {
                counts.remove(item, c);
            }
        }
    }

    public void decrement(T item) {
        AtomicInteger c = counts.get(item);
        // Decrementing an item that is not counted does nothing.
        if (c != null) {
            int v = c.decrementAndGet();
            // At zero the counter is retired by setting -1 first, so a racing increment sees it as
            // dead instead of counting into a removed entry.
            if (v < 0 || (v == 0 && c.compareAndSet(0, -1))) {
                counts.remove(item, c);
            }
        }
    }

    /** The occurrences of {@code item}. */
    public int getCount(T item) {
        AtomicInteger c = counts.get(item);
        return c == null ? 0 : c.get();
    }

    /** How many distinct items occur now. */
    public int checkCount() {
        return counts.size();
    }

    public void clear() {
        counts.clear();
    }
}
