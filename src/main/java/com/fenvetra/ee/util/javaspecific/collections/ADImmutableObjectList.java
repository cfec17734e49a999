package com.fenvetra.ee.util.javaspecific.collections;

import java.util.ArrayList;

/**
 * A list of objects that are not changed once added (the list may grow, its elements are not
 * replaced by the code that holds it); serializable.
 */
public class ADImmutableObjectList<E> extends ArrayList<E> {

    private static final long serialVersionUID = 1L;

    public ADImmutableObjectList() {
        super();
    }

    /**
     * The capacity only presizes storage; the list still starts empty.
     */
    public ADImmutableObjectList(int initialCapacity) {
        super(initialCapacity);
    }
}
