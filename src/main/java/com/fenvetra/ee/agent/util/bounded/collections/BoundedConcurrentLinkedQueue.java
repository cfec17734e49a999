package com.fenvetra.ee.agent.util.bounded.collections;

import com.fenvetra.ee.util.collections.bounded.BoundsPolicy;
import com.fenvetra.ee.util.collections.bounded.IBoundedCollection;

import java.util.Collection;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * A ConcurrentLinkedQueue that refuses elements once it holds its upper bound: {@code offer} and
 * {@code add} return false (or throw, for {@link BoundsPolicy#EXCEPTION_IF_BOUND_EXCEEDED}).
 * Without a policy, refusals are silent.
 */
public class BoundedConcurrentLinkedQueue<E> extends ConcurrentLinkedQueue<E> implements IBoundedCollection {

    private static final long serialVersionUID = 1L;

    private final transient BoundsEnforcer bounds;

    public BoundedConcurrentLinkedQueue(int upperBound) {
        // With no names and the silent policy the monitor does not watch this queue, and refusals
        // reach only the overflow delegate.
        this(upperBound, BoundsPolicy.SILENT_FAIL_BOUND_EXCEEDED, null, null);
    }

    public BoundedConcurrentLinkedQueue(int upperBound, BoundsPolicy policy, String serviceName, String propertyName) {
        this.bounds = new BoundsEnforcer(upperBound, policy, serviceName, propertyName);
        BoundedCollectionMonitor.getInstance().register(this, bounds);
    }

    public int getUpperBound() {
        return bounds.getUpperBound();
    }

    public void setNewUpperBound(int newUpperBound) {
        bounds.setUpperBound(newUpperBound);
    }

    @Override
    public boolean offer(E e) {
        // Checking and then offering is not atomic, so concurrent offers can pass the bound.
        // size() walks the whole queue on every call.
        if (!bounds.admit(size())) {
            return false;
        }
        return super.offer(e);
    }

    @Override
    public boolean add(E e) {
        // A refusal returns false instead of throwing, unless the policy throws.
        return offer(e);
    }

    @Override
    public boolean addAll(Collection<? extends E> c) {
        boolean changed = false;
        for (E e : c) {
            // The copy stops at the first refusal. Elements added before it stay, and the result
            // is true if any was added.
            if (!offer(e)) {
                break;
            }
            changed = true;
        }
        return changed;
    }

    /**
     * Moves every element out of this queue into {@code target}, oldest first.
     *
     * @return how many were moved
     */
    public int drainTo(Collection<? super E> target) {
        int n = 0;
        E e;
        // The queue holds no nulls, so null from poll means empty. Elements offered during the
        // drain may be moved too.
        while ((e = poll()) != null) {
            target.add(e);
            n++;
        }
        return n;
    }
}
