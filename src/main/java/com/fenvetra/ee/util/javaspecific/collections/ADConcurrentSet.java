package com.fenvetra.ee.util.javaspecific.collections;

import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A thread-safe set.
 */
public class ADConcurrentSet<E> {

    /**
     * Backed by a ConcurrentHashMap, so null items are rejected with a NullPointerException.
     */
    private final Set<E> items = ConcurrentHashMap.newKeySet();

    public boolean add(E item) {
        return items.add(item);
    }

    public boolean remove(E item) {
        return items.remove(item);
    }

    public boolean contains(E item) {
        return items.contains(item);
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    /**
     * May be stale while other threads add or remove.
     */
    public int size() {
        return items.size();
    }

    public void clear() {
        items.clear();
    }

    /** The live set behind this one. */
    public Set<E> getProperSet() {
        return items;
    }

    /** An iterator over the items; removing through it removes the item. */
    public ADIterator<E> itemsIterator() {
        // Weakly consistent: never throws ConcurrentModificationException while others change the
        // set.
        final Iterator<E> it = items.iterator();
        return new ADIterator<E>() {
            public boolean hasNext() {
                return it.hasNext();
            }

            public E next() {
                return it.next();
            }

            public void remove() {
                it.remove();
            }
        };
    }

    @Override
    public String toString() {
        return items.toString();
    }
}
