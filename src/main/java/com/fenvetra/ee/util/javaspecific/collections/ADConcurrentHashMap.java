package com.fenvetra.ee.util.javaspecific.collections;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The agent's concurrent hash map, with iteration helpers.
 */
public class ADConcurrentHashMap<K, V> extends ConcurrentHashMap<K, V> {

    private static final long serialVersionUID = 1L;

    /**
     * As a ConcurrentHashMap this rejects null keys and values with a NullPointerException.
     */
    public ADConcurrentHashMap() {
        super();
    }

    public ADConcurrentHashMap(int initialCapacity) {
        super(initialCapacity);
    }

    public ADConcurrentHashMap(Map<? extends K, ? extends V> m) {
        super(m);
    }

    /** An iterator over the keys; removing through it removes the entry. */
    public ADIterator<K> keySetIterator() {
        // Weakly consistent: iteration never throws ConcurrentModificationException but may miss
        // changes made meanwhile.
        final Iterator<K> it = keySet().iterator();
        return new ADIterator<K>() {
            public boolean hasNext() {
                return it.hasNext();
            }

            public K next() {
                return it.next();
            }

            public void remove() {
                it.remove();
            }
        };
    }

    /** An iterator over the values; removing through it removes the entry. */
    public ADIterator<V> valuesIterator() {
        final Iterator<V> it = values().iterator();
        return new ADIterator<V>() {
            public boolean hasNext() {
                return it.hasNext();
            }

            public V next() {
                return it.next();
            }

            public void remove() {
                it.remove();
            }
        };
    }

    /** The keys at the time of the call. */
    public Collection<K> getAllKeys() {
        // A copy, so later changes to the map do not show in the returned collection.
        return new ArrayList<K>(keySet());
    }

    /** The number of entries, without locking; may be off while other threads change the map. */
    public int fastApproximateSize() {
        // mappingCount is a long. Counts past Integer.MAX_VALUE are capped there rather than
        // wrapped negative by the int cast.
        long n = mappingCount();
        return n > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) n;
    }

    /** The values at the time of the call. */
    public Collection<V> getAllValues() {
        return new ArrayList<V>(values());
    }
}
