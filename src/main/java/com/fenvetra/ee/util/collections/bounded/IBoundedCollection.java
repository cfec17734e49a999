package com.fenvetra.ee.util.collections.bounded;

/**
 * A collection that refuses elements beyond an upper bound.
 */
public interface IBoundedCollection {

    /**
     * The bound as last set. Elements already held may exceed it.
     */
    int getUpperBound();

    /**
     * Changes the bound; elements already held beyond a lower new bound stay, but no new ones are
     * taken until the size drops below it.
     */
    void setNewUpperBound(int newUpperBound);
}
