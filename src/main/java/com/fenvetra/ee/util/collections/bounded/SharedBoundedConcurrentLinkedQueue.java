package com.fenvetra.ee.util.collections.bounded;

import java.util.Collection;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * A ConcurrentLinkedQueue that holds at most a given number of elements: offers beyond it are
 * refused ({@code offer} and {@code add} return false). Under concurrent offers the bound may be
 * passed by the number of racing threads.
 */
public class SharedBoundedConcurrentLinkedQueue<E> extends ConcurrentLinkedQueue<E> implements IBoundedCollection {

    private static final long serialVersionUID = 1L;

    private volatile int upperBound;

    public SharedBoundedConcurrentLinkedQueue(int upperBound) {
        this.upperBound = upperBound;
    }

    @Override
    public boolean offer(E e) {
        // ConcurrentLinkedQueue.size() walks the whole queue, so each offer costs time linear in
        // the queue's length.
        if (size() >= upperBound) {
            return false;
        }
        return super.offer(e);
    }

    @Override
    public boolean add(E e) {
        // Routed through offer so add is bounded too.
        return offer(e);
    }

    @Override
    public boolean addAll(Collection<? extends E> c) {
        boolean changed = false;
        for (E e : c) {
            // Each element goes through offer, so the bound applies to each one. Stops at the
            // first refusal.
            if (!offer(e)) {
                break;
            }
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
