package com.fenvetra.ee.util.collections.bounded;

import java.util.ArrayList;
import java.util.Collection;

/**
 * An ArrayList that holds at most a given number of elements: adds beyond it are refused
 * ({@code add} returns false, {@code addAll} takes only what fits).
 */
public class SharedBoundedArrayList<E> extends ArrayList<E> implements IBoundedCollection {

    private static final long serialVersionUID = 1L;

    /**
     * Volatile so that a new bound set on one thread is seen by adds on other threads.
     */
    private volatile int upperBound;

    public SharedBoundedArrayList(int upperBound) {
        // Initial capacity is capped at 16 so a large bound does not allocate its full array up
        // front. A negative bound makes ArrayList throw IllegalArgumentException.
        super(Math.min(upperBound, 16));
        this.upperBound = upperBound;
    }

    @Override
    public boolean add(E e) {
        if (size() >= upperBound) {
            return false;
        }
        return super.add(e);
    }

    @Override
    public void add(int index, E element) {
        // This method returns nothing, so a refused insert is dropped without any signal.
        if (size() < upperBound) {
            super.add(index, element);
        }
    }

    @Override
    public boolean addAll(Collection<? extends E> c) {
        boolean changed = false;
        for (E e : c) {
            // Stops at the first refusal. The result is true if at least one element went in.
            if (!add(e)) {
                break;
            }
            changed = true;
        }
        return changed;
    }

    @Override
    public boolean addAll(int index, Collection<? extends E> c) {
        boolean changed = false;
        for (E e : c) {
            if (size() >= upperBound) {
                break;
            }
            // index advances so the inserted elements keep the collection's order.
            super.add(index++, e);
            changed = true;
        }
        return changed;
    }

    public int getUpperBound() {
        return upperBound;
    }

    public void setNewUpperBound(int newUpperBound) {
        this.upperBound = newUpperBound;
    }
}
