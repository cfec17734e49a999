package com.fenvetra.ee.util.javaspecific.collections;

import java.util.Iterator;

/**
 * An iterator over one of the agent's collections.
 */
public interface ADIterator<E> extends Iterator<E> {
}
