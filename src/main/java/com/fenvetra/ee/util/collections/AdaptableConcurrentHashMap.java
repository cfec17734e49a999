package com.fenvetra.ee.util.collections;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * A concurrent hash map whose key handling can be adapted: keys compared by identity instead of
 * equals/hashCode ({@link Option#IDENTITY_COMPARISONS}), and keys held weakly so that an entry
 * goes away once its key is garbage collected (used by the bounded reference maps). When a weakly
 * held key is collected, the entry's value is handed to the {@link StaleEntryListener}, if any.
 * Null keys and values are not allowed.
 */
public class AdaptableConcurrentHashMap<K, V> extends AbstractMap<K, V> implements ConcurrentMap<K, V> {

    public enum Option {
        /** Keys are the same only when they are the same object. */
        IDENTITY_COMPARISONS
    }

    /**
     * Told about the value of each entry dropped because its key was garbage collected.
     */
    public interface StaleEntryListener<V> {
        void removedValue(V value);
    }

    private final ConcurrentHashMap<Object, V> map;
    private final boolean identity;
    private final boolean weakKeys;
    private final ReferenceQueue<Object> queue;
    private final StaleEntryListener<V> staleEntryListener;

    public AdaptableConcurrentHashMap() {
        this(16);
    }

    public AdaptableConcurrentHashMap(int initialCapacity) {
        this(initialCapacity, EnumSet.noneOf(Option.class), false, null);
    }

    public AdaptableConcurrentHashMap(Option... options) {
        // EnumSet.of takes a first element plus the rest. Passing options[0] twice is harmless,
        // since a set ignores duplicates.
        this(16, options.length == 0 ? EnumSet.noneOf(Option.class) : EnumSet.of(options[0], options), false, null);
    }

    public AdaptableConcurrentHashMap(EnumSet<Option> options) {
        this(16, options, false, null);
    }

    /**
     * @param weakKeys hold keys weakly, dropping an entry once its key is collected
     * @param staleEntryListener told about the values of dropped entries; may be null
     */
    protected AdaptableConcurrentHashMap(int initialCapacity, EnumSet<Option> options, boolean weakKeys,
                                         StaleEntryListener<V> staleEntryListener) {
        // Clamped to at least 1 so a negative capacity does not make ConcurrentHashMap throw.
        this.map = new ConcurrentHashMap<Object, V>(Math.max(initialCapacity, 1));
        this.identity = options != null && options.contains(Option.IDENTITY_COMPARISONS);
        this.weakKeys = weakKeys;
        // The queue exists only for weak keys; collected WeakKeys are enqueued here for
        // expungeStaleEntries.
        this.queue = weakKeys ? new ReferenceQueue<Object>() : null;
        this.staleEntryListener = staleEntryListener;
    }

    public boolean isIdentityComparisons() {
        return identity;
    }

    public boolean isWeakKeys() {
        return weakKeys;
    }

    // ---- key wrapping ----

    private Object lookupKey(Object key) {
        // Lookups use a strongly held LookupKey, not a WeakKey, so reading never registers a
        // reference with the queue.
        if (key == null) {
            throw new NullPointerException("null key");
        }
        if (weakKeys) {
            return new LookupKey(key, identity);
        }
        return identity ? new IdentityKey(key) : key;
    }

    private Object storeKey(K key) {
        if (key == null) {
            throw new NullPointerException("null key");
        }
        if (weakKeys) {
            return new WeakKey(key, identity, queue);
        }
        return identity ? new IdentityKey(key) : key;
    }

    @SuppressWarnings("unchecked")
    private K unwrap(Object stored) {
        if (stored instanceof WeakKey) {
            return (K) ((WeakKey) stored).get();
        }
        if (stored instanceof IdentityKey) {
            return (K) ((IdentityKey) stored).key;
        }
        return (K) stored;
    }

    /**
     * Drops the entries whose keys were collected and tells the listener about their values.
     */
    @SuppressWarnings("unchecked")
    protected void expungeStaleEntries() {
        if (queue == null) {
            return;
        }
        Object ref;
        // map.remove(ref) finds the cleared key by its cached hash and by WeakKey.equals' o ==
        // this check. A ref whose entry is already gone, through remove, clear or a later put for
        // the same key, removes nothing, and the listener is not called.
        while ((ref = queue.poll()) != null) {
            V value = map.remove(ref);
            if (value != null && staleEntryListener != null) {
                staleEntryListener.removedValue(value);
            }
        }
    }

    // ---- map operations ----

    @Override
    public V get(Object key) {
        expungeStaleEntries();
        return map.get(lookupKey(key));
    }

    @Override
    public boolean containsKey(Object key) {
        expungeStaleEntries();
        return map.containsKey(lookupKey(key));
    }

    @Override
    public boolean containsValue(Object value) {
        return map.containsValue(value);
    }

    @Override
    public V put(K key, V value) {
        expungeStaleEntries();
        return map.put(storeKey(key), value);
    }

    @Override
    public V putIfAbsent(K key, V value) {
        expungeStaleEntries();
        return map.putIfAbsent(storeKey(key), value);
    }

    @Override
    public V remove(Object key) {
        expungeStaleEntries();
        return map.remove(lookupKey(key));
    }

    @Override
    public boolean remove(Object key, Object value) {
        expungeStaleEntries();
        return map.remove(lookupKey(key), value);
    }

    @Override
    public boolean replace(K key, V oldValue, V newValue) {
        return map.replace(lookupKey(key), oldValue, newValue);
    }

    @Override
    public V replace(K key, V value) {
        return map.replace(lookupKey(key), value);
    }

    @Override
    public int size() {
        expungeStaleEntries();
        return map.size();
    }

    @Override
    public boolean isEmpty() {
        return size() == 0;
    }

    @Override
    public void clear() {
        // Leftover queued refs are drained so they do not trigger removals later. The listener is
        // not told about values dropped by clear.
        map.clear();
        if (queue != null) {
            while (queue.poll() != null) {
                // the entries are gone already
            }
        }
    }

    @Override
    public Set<Entry<K, V>> entrySet() {
        expungeStaleEntries();
        return new AbstractSet<Entry<K, V>>() {
            @Override
            public Iterator<Entry<K, V>> iterator() {
                // Iterates a live ConcurrentHashMap view, so concurrent changes do not throw.
                // Entries are immutable copies, and setValue is unsupported.
                final Iterator<Entry<Object, V>> it = map.entrySet().iterator();
                return new Iterator<Entry<K, V>>() {
                    // The first entry is found when the iterator is created, so hasNext only
                    // checks the field.
                    private Entry<K, V> next = advance();
                    private Entry<K, V> last;

                    private Entry<K, V> advance() {
                        while (it.hasNext()) {
                            Entry<Object, V> e = it.next();
                            K k = unwrap(e.getKey());
                            if (k != null) {
                                return new SimpleImmutableEntry<K, V>(k, e.getValue());
                            }
                        }
                        return null;
                    }

                    public boolean hasNext() {
                        return next != null;
                    }

                    public Entry<K, V> next() {
                        if (next == null) {
                            throw new NoSuchElementException();
                        }
                        last = next;
                        next = advance();
                        return last;
                    }

                    public void remove() {
                        if (last == null) {
                            throw new IllegalStateException();
                        }
                        // Removes through the outer map by key, so key wrapping and stale purging
                        // apply.
                        AdaptableConcurrentHashMap.this.remove(last.getKey());
                        last = null;
                    }
                };
            }

            @Override
            public int size() {
                // Counts entries whose keys were collected but not yet purged, so it can exceed
                // the number of entries iterated.
                return map.size();
            }
        };
    }

    /**
     * The values at the time of the call.
     */
    public List<V> valuesSnapshot() {
        // A copy of the values. It can include values of entries whose keys were collected but not
        // yet purged.
        return Collections.unmodifiableList(new ArrayList<V>(map.values()));
    }

    // ---- key wrappers ----

    private static int hash(Object key, boolean identity) {
        // With identity comparisons, equal but distinct objects hash apart and are different keys.
        return identity ? System.identityHashCode(key) : key.hashCode();
    }

    private static boolean same(Object a, Object b, boolean identity) {
        return identity ? a == b : a.equals(b);
    }

    private static final class IdentityKey {
        final Object key;

        IdentityKey(Object key) {
            this.key = key;
        }

        @Override
        public int hashCode() {
            return System.identityHashCode(key);
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof IdentityKey && ((IdentityKey) o).key == key;
        }
    }

    /** A key held weakly in the map; equal to a lookup key or a weak key for the same live key. */
    private static final class WeakKey extends WeakReference<Object> {
        /**
         * The hash is cached because the referent can be cleared. It must stay stable so the
         * cleared key can still be found and removed.
         */
        final int hash;
        final boolean identity;

        WeakKey(Object key, boolean identity, ReferenceQueue<Object> queue) {
            super(key, queue);
            this.hash = hash(key, identity);
            this.identity = identity;
        }

        @Override
        public int hashCode() {
            return hash;
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            // Once cleared, a WeakKey equals only itself, so no live lookup can match a collected
            // entry.
            Object mine = get();
            if (mine == null) {
                return false;
            }
            Object other;
            if (o instanceof WeakKey) {
                other = ((WeakKey) o).get();
            } else if (o instanceof LookupKey) {
                other = ((LookupKey) o).key;
            } else {
                return false;
            }
            return other != null && same(mine, other, identity);
        }
    }

    /** A strongly held key used only to find an entry with weak keys. */
    private static final class LookupKey {
        final Object key;
        final int hash;
        final boolean identity;

        LookupKey(Object key, boolean identity) {
            this.key = key;
            this.hash = hash(key, identity);
            this.identity = identity;
        }

        @Override
        public int hashCode() {
            return hash;
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof WeakKey) {
                // Delegates so LookupKey and WeakKey agree whichever side ConcurrentHashMap calls
                // equals on.
                return o.equals(this);
            }
            return o instanceof LookupKey && same(key, ((LookupKey) o).key, identity);
        }
    }
}
