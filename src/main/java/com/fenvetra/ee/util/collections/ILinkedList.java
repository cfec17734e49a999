package com.fenvetra.ee.util.collections;

import java.util.Deque;
import java.util.List;

/**
 * A linked list usable as a list, a queue and a stack.
 */
public interface ILinkedList<E> extends List<E>, Deque<E> {
}
