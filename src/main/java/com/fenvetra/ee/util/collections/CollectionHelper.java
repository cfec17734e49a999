package com.fenvetra.ee.util.collections;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Collection helpers: factories, null-safe conversions to arrays and strings, and empty
 * collections that stay serializable (and mutable) for DTOs sent to the controller.
 */
public final class CollectionHelper {

    private CollectionHelper() {
    }

    /** A new empty, serializable, modifiable list. */
    public static <T> List<T> emptySerializableList() {
        return new ArrayList<T>(0);
    }

    /** A new empty, serializable, modifiable set. */
    public static <T> Set<T> emptySerializableSet() {
        return new HashSet<T>(0);
    }

    /** A new empty, serializable, modifiable map. */
    public static <K, V> Map<K, V> emptySerializableMap() {
        return new HashMap<K, V>(0);
    }

    /** A new modifiable list holding the items; empty for null. */
    public static <T> List<T> getNewList(Collection<? extends T> items) {
        return items == null ? new ArrayList<T>() : new ArrayList<T>(items);
    }

    public static <T> List<T> createLinkedList() {
        return new LinkedList<T>();
    }

    public static <T> List<T> createCopyOnWriteList() {
        return new CopyOnWriteArrayList<T>();
    }

    public static <K, V> Map<K, V> createHashMap() {
        return new HashMap<K, V>();
    }

    /** A modifiable set holding {@code item}. */
    public static <T> Set<T> createSingletonSet(T item) {
        // Capacity 2 holds one element under the default load factor without a resize.
        Set<T> set = new HashSet<T>(2);
        set.add(item);
        return set;
    }

    /** A synchronized view of {@code set}; all access must go through the view. */
    public static <T> Set<T> createSynchronizedHashSet(Set<T> set) {
        // Iterating the view must also happen inside a synchronized block on the view itself.
        return Collections.synchronizedSet(set);
    }

    /** A modifiable list of the items; empty for a null array. */
    @SafeVarargs
    public static <T> List<T> asList(T... items) {
        // Copied into an ArrayList so that, unlike Arrays.asList, the result can grow and does not
        // write through to the caller's array.
        return items == null ? new ArrayList<T>() : new ArrayList<T>(Arrays.asList(items));
    }

    public static <T> boolean addAll(Collection<? super T> target, Collection<? extends T> items) {
        // A null items collection adds nothing and returns false. target must not be null.
        return items != null && target.addAll(items);
    }

    public static <T> boolean addAll(Collection<? super T> target, T[] items) {
        // A null array adds nothing and returns false. The result is true only when target
        // changed.
        return items != null && Collections.addAll(target, items);
    }

    /** Copies the elements of {@code items}, in iteration order, into the start of {@code target}. */
    public static <T> T[] addAllToArray(T[] target, Collection<? extends T> items) {
        // Stops at the end of target and never makes a new array. Items beyond its length are
        // dropped, and slots past the last item keep their old values. Example: a target of 3 and
        // items [a, b] give [a, b, old third].
        int i = 0;
        for (T item : items) {
            if (i >= target.length) {
                break;
            }
            target[i++] = item;
        }
        return target;
    }

    public static <T> boolean addToCollection(Collection<T> target, T item) {
        return target.add(item);
    }

    public static <T> T removeAt(List<T> list, int index) {
        return list.remove(index);
    }

    public static <T> void sort(List<T> list, Comparator<? super T> comparator) {
        Collections.sort(list, comparator);
    }

    /** The size of a queue; 0 for null. */
    public static int queueSize(Queue<?> queue) {
        return queue == null ? 0 : queue.size();
    }

    /** The elements copied into {@code array} (or a new array of its type when too small). */
    public static <T> T[] collectionToArray(Collection<? extends T> items, T[] array) {
        // Follows Collection.toArray(T[]): when array has spare room, the slot after the last
        // element is set to null.
        return items.toArray(array);
    }

    /** The elements as longs; an empty array for null. */
    public static long[] collectionToLongArray(Collection<? extends Number> items) {
        if (items == null) {
            return new long[0];
        }
        long[] result = new long[items.size()];
        int i = 0;
        for (Number n : items) {
            // A null element throws NullPointerException. Values go through longValue, so 2.9
            // becomes 2.
            result[i++] = n.longValue();
        }
        return result;
    }

    /** "[a, b]"; "null" for null. */
    public static String collectionToString(Collection<?> items) {
        return String.valueOf(items);
    }

    /** "[a, b]" with nested arrays shown by their elements; "null" for null. */
    public static String arrayToString(Object[] items) {
        // Unlike Arrays.toString, nested arrays, including primitive ones, print their elements.
        return Arrays.deepToString(items);
    }

    static boolean isSerializable(Object o) {
        // False for null, since instanceof never matches null.
        return o instanceof Serializable;
    }
}
