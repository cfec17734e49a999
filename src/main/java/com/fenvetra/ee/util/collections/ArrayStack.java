package com.fenvetra.ee.util.collections;

import java.util.ArrayList;
import java.util.EmptyStackException;

/**
 * An unsynchronized stack over an array list.
 */
public class ArrayStack<E> {

    private final ArrayList<E> items = new ArrayList<E>();

    public E push(E item) {
        // Returns the pushed item. Null is accepted, so a later pop can return null.
        items.add(item);
        return item;
    }

    /** Removes and returns the top element; throws {@link EmptyStackException} when empty. */
    public E pop() {
        if (items.isEmpty()) {
            throw new EmptyStackException();
        }
        return items.remove(items.size() - 1);
    }

    /**
     * Returns the top element without removing it, and throws EmptyStackException when the stack
     * is empty.
     */
    public E peek() {
        if (items.isEmpty()) {
            throw new EmptyStackException();
        }
        return items.get(items.size() - 1);
    }

    public int size() {
        return items.size();
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }
}
