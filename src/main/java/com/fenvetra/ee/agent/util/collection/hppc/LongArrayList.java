package com.fenvetra.ee.agent.util.collection.hppc;

import java.util.Arrays;

/**
 * A growable list of primitive longs.
 */
public class LongArrayList {

    private long[] buffer;
    private int size;

    public LongArrayList() {
        this(4);
    }

    public LongArrayList(int initialCapacity) {
        // At least one slot, so the doubling in add always grows the buffer; a capacity of 0 would
        // stay 0 when doubled.
        buffer = new long[Math.max(initialCapacity, 1)];
    }

    public void add(long value) {
        if (size == buffer.length) {
            buffer = Arrays.copyOf(buffer, buffer.length * 2);
        }
        buffer[size++] = value;
    }

    public long get(int index) {
        if (index < 0 || index >= size) {
            throw new IndexOutOfBoundsException("Index " + index + ", size " + size);
        }
        return buffer[index];
    }

    public int size() {
        return size;
    }

    public boolean isEmpty() {
        return size == 0;
    }

    public void clear() {
        // Keeps the buffer and its old values; later adds overwrite them, and get never reads past
        // size.
        size = 0;
    }

    public long[] toArray() {
        // A copy of the used part only, so changes to the array do not reach the list.
        return Arrays.copyOf(buffer, size);
    }

    @Override
    public String toString() {
        return Arrays.toString(toArray());
    }
}
