package com.fenvetra.ee.controller.api.dto.transactionmonitor;

import java.util.ArrayDeque;

/**
 * A bounded per-thread pool of call elements: released elements are reset and handed out again by acquire, so building many call graphs allocates fewer objects.
 */
public class CallElementCache {

    /**
     * The cap applies to each thread's pool. Elements released beyond it are reset and then
     * dropped.
     */
    private static final int MAX_CACHED = 1000;

    /**
     * There is one pool per thread, so acquire and release need no locking. An element released on
     * another thread joins that thread's pool.
     */
    private static final ThreadLocal<ArrayDeque<CallElement>> CACHE = new ThreadLocal<ArrayDeque<CallElement>>() {
        @Override
        protected ArrayDeque<CallElement> initialValue() {
            return new ArrayDeque<CallElement>();
        }
    };

    private CallElementCache() {
    }

    /** A reset call element from the pool, or a new one when the pool is empty. */
    public static CallElement acquire() {
        // pollFirst here and addFirst in release make the pool last in, first out.
        CallElement element = CACHE.get().pollFirst();
        return element == null ? new CallElement() : element;
    }

    /** Resets the element and keeps it for reuse while the pool is not full. */
    public static void release(CallElement element) {
        // Releasing null does nothing.
        if (element == null) {
            return;
        }
        // Reset happens before the size check, so even a dropped element is reset.
        element.reset();
        ArrayDeque<CallElement> pool = CACHE.get();
        if (pool.size() < MAX_CACHED) {
            pool.addFirst(element);
        }
    }
}
