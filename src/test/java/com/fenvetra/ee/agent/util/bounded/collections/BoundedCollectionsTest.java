package com.fenvetra.ee.agent.util.bounded.collections;

import com.fenvetra.ee.util.collections.bounded.BoundsExceededException;
import com.fenvetra.ee.util.collections.bounded.BoundsPolicy;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class BoundedCollectionsTest {

    @Test
    public void mapRefusesNewKeysAtItsBoundButReplacesValues() {
        BoundedConcurrentHashMap<String, Integer> map = new BoundedConcurrentHashMap<String, Integer>(2,
                BoundsPolicy.SILENT_FAIL_BOUND_EXCEEDED, "TestService", "test-map-limit");
        map.put("a", 1);
        map.put("b", 2);
        // Under the silent policy, a new key at the bound is refused: put returns null and nothing
        // is stored.
        assertNull(map.put("c", 3));
        assertFalse(map.containsKey("c"));
        // Replacing the value of a present key does not count against the bound, and put returns
        // the old value.
        assertEquals(Integer.valueOf(2), map.put("b", 20));
        assertEquals(Integer.valueOf(20), map.get("b"));
        // Raising the bound lets new keys in again.
        map.setNewUpperBound(3);
        map.put("c", 3);
        assertEquals(3, map.size());
    }

    @Test
    public void exceptionPolicyThrowsWithBoundsExceededCause() {
        BoundedConcurrentHashMap<String, String> map = new BoundedConcurrentHashMap<String, String>(1,
                BoundsPolicy.EXCEPTION_IF_BOUND_EXCEEDED, "TestService", "test-strict-limit");
        map.put("a", "1");
        try {
            map.put("b", "2");
            fail("the bound is reached");
        } catch (RuntimeException e) {
            // The exception policy throws a RuntimeException with BoundsExceededException as its
            // cause.
            assertTrue(e.getCause() instanceof BoundsExceededException);
        }
    }

    @Test
    public void queueOfferFailsAtBoundAndNamedLimitsCanBeRaised() {
        BoundedConcurrentLinkedQueue<Integer> queue = new BoundedConcurrentLinkedQueue<Integer>(2,
                BoundsPolicy.SILENT_FAIL_BOUND_EXCEEDED, "TestService", "test-queue-limit");
        assertTrue(queue.offer(1));
        assertTrue(queue.offer(2));
        assertFalse(queue.offer(3));
        // The monitor finds the queue by the service and limit names given at construction.
        // Raising that limit to 3 lets the third offer in.
        assertEquals(1, BoundedCollectionMonitor.getInstance().setNewUpperBound("TestService", "test-queue-limit", 3));
        assertTrue(queue.offer(3));
    }

    @Test
    public void referenceMapBuilderGivesBoundedIdentityMap() {
        BoundedConcurrentReferenceHashMap<Object, String> map = new BoundedConcurrentReferenceHashMapBuilder<Object, String>()
                .withOptions(java.util.EnumSet.of(com.fenvetra.ee.util.collections.AdaptableConcurrentHashMap.Option.IDENTITY_COMPARISONS))
                .withUpperLimit(1)
                .withPolicy(BoundsPolicy.SILENT_FAIL_BOUND_EXCEEDED)
                .build();
        Object a = new Object();
        map.put(a, "a");
        // With identity comparisons, a new Object is a new key, so at the limit of 1 it is
        // silently refused.
        assertNull(map.put(new Object(), "b"));
        assertEquals(1, map.size());
        assertEquals("a", map.get(a));
    }
}
