package com.fenvetra.ee.agent.util.cache;

import com.fenvetra.ee.util.spi.IAgentScheduledExecutorService;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.Map;

/**
 * An LRU cache holding its keys weakly and comparing them by identity, so an application object
 * used as key (a statement, a connection) is not kept alive by the cache; its entry goes once the
 * key is collected.
 */
public class WeakLRUCache<K, V> extends ALRUCache<K, V> {

    /**
     * Weak keys whose objects are collected are queued here for expunge.
     */
    private final ReferenceQueue<Object> queue = new ReferenceQueue<Object>();

    public WeakLRUCache(int maxSize, int freePercent, IAgentScheduledExecutorService scheduler) {
        super(maxSize, freePercent, scheduler);
    }

    private static final class WeakKey extends WeakReference<Object> {
        final int hash;

        WeakKey(Object key, ReferenceQueue<Object> queue) {
            super(key, queue);
            // The hash is taken while the key is alive, so it stays the same after the reference
            // clears and expunge can still find the entry.
            hash = System.identityHashCode(key);
        }

        @Override
        public int hashCode() {
            return hash;
        }

        @Override
        public boolean equals(Object o) {
            // A cleared key equals only itself. That is how expunge removes it by passing the same
            // reference.
            if (o == this) {
                return true;
            }
            Object mine = get();
            if (mine == null) {
                return false;
            }
            if (o instanceof WeakKey) {
                return ((WeakKey) o).get() == mine;
            }
            // A Lookup holds the key strongly only for the length of one get or remove.
            return o instanceof Lookup && ((Lookup) o).key == mine;
        }
    }

    private static final class Lookup {
        final Object key;

        Lookup(Object key) {
            this.key = key;
        }

        @Override
        public int hashCode() {
            return System.identityHashCode(key);
        }

        @Override
        public boolean equals(Object o) {
            // This defers to WeakKey.equals, so equality holds whichever side the map compares
            // from.
            return o instanceof WeakKey ? o.equals(this) : o instanceof Lookup && ((Lookup) o).key == key;
        }
    }

    @Override
    Object storeKey(K key) {
        return new WeakKey(key, queue);
    }

    @Override
    Object lookupKey(Object key) {
        return new Lookup(key);
    }

    @Override
    void expunge(Map<Object, ?> map) {
        Object ref;
        while ((ref = queue.poll()) != null) {
            map.remove(ref);
        }
    }
}
