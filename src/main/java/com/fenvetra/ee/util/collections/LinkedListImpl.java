package com.fenvetra.ee.util.collections;

import java.util.LinkedList;

/**
 * The {@link ILinkedList} over {@link LinkedList}; serializable.
 */
public class LinkedListImpl<E> extends LinkedList<E> implements ILinkedList<E> {

    /**
     * Fixed so serialized forms stay compatible. LinkedList already supplies every List and Deque
     * method.
     */
    private static final long serialVersionUID = 1L;
}
