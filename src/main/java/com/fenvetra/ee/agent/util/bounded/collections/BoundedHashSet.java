package com.fenvetra.ee.agent.util.bounded.collections;

import com.fenvetra.ee.util.collections.bounded.BoundsPolicy;
import com.fenvetra.ee.util.collections.bounded.IBoundedCollection;

import java.util.HashSet;

/**
 * A HashSet (not thread-safe) that refuses new elements once it holds its upper bound, with a
 * warning.
 */
public class BoundedHashSet<E> extends HashSet<E> implements IBoundedCollection {

    private static final long serialVersionUID = 1L;

    private final transient BoundsEnforcer bounds;

    public BoundedHashSet(int upperBound, String serviceName, String propertyName) {
        this.bounds = new BoundsEnforcer(upperBound, BoundsPolicy.WARN_IF_BOUND_EXCEEDED, serviceName, propertyName);
        // The set is registered with the monitor, which warns once at 80% under these names.
        BoundedCollectionMonitor.getInstance().register(this, bounds);
    }

    public int getUpperBound() {
        return bounds.getUpperBound();
    }

    public void setNewUpperBound(int newUpperBound) {
        bounds.setUpperBound(newUpperBound);
    }

    @Override
    public boolean add(E e) {
        // A duplicate returns false before admit is called, so adding a present element to a full
        // set is not reported as an overflow.
        if (contains(e) || !bounds.admit(size())) {
            return false;
        }
        return super.add(e);
    }
}
