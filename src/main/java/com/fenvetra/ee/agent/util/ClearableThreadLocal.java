package com.fenvetra.ee.agent.util;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A thread local whose values in all threads can be dropped at once with {@link #clearAll()}:
 * after it, each thread sees its initial value again on its next {@link #get()}.
 */
public class ClearableThreadLocal<T> {

    /**
     * Raised by clearAll; a slot stamped with an older generation counts as empty.
     */
    private final AtomicInteger generation = new AtomicInteger();

    private final ThreadLocal<Slot<T>> slots = new ThreadLocal<Slot<T>>();

    private static final class Slot<T> {
        final int generation;
        final T value;

        Slot(int generation, T value) {
            this.generation = generation;
            this.value = value;
        }
    }

    /** The value a thread starts with; null unless overridden. */
    protected T initialValue() {
        return null;
    }

    public T get() {
        Slot<T> slot = slots.get();
        int current = generation.get();
        // Stale slots are replaced lazily. clearAll therefore never touches other threads, but
        // their old values stay referenced until that thread's next get, set or remove.
        if (slot == null || slot.generation != current) {
            T value = initialValue();
            slots.set(new Slot<T>(current, value));
            return value;
        }
        return slot.value;
    }

    public void set(T value) {
        // The value is stamped with the current generation, so a value set after clearAll survives
        // it.
        slots.set(new Slot<T>(generation.get(), value));
    }

    public void remove() {
        slots.remove();
    }

    /** Drops the values of all threads. */
    public void clearAll() {
        generation.incrementAndGet();
    }
}
