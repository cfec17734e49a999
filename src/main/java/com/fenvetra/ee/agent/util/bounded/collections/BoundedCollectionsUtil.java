package com.fenvetra.ee.agent.util.bounded.collections;

import com.fenvetra.ee.util.collections.bounded.BoundsPolicy;

import java.util.Queue;

/**
 * Factory methods for bounded collections.
 */
public final class BoundedCollectionsUtil {

    private BoundedCollectionsUtil() {
    }

    /**
     * A concurrent queue that refuses, with a warning, elements beyond {@code upperBound}.
     */
    public static <E> Queue<E> createBoundedConcurrentLinkedQueue(int upperBound, String serviceName, String propertyName) {
        // A refused offer returns false, and only the first refusal is logged as a warning. The
        // queue registers with the monitor under these names.
        return new BoundedConcurrentLinkedQueue<E>(upperBound, BoundsPolicy.WARN_IF_BOUND_EXCEEDED, serviceName, propertyName);
    }
}
