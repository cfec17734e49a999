package com.fenvetra.ee.util.javaspecific.collections;

import java.util.Collection;
import java.util.HashSet;

/**
 * The agent's (unsynchronized) hash set.
 */
public class ADHashSet<E> extends HashSet<E> {

    private static final long serialVersionUID = 1L;

    public ADHashSet() {
        super();
    }

    /**
     * Copies items, so later changes to the source do not reach this set.
     */
    public ADHashSet(Collection<? extends E> items) {
        super(items);
    }
}
