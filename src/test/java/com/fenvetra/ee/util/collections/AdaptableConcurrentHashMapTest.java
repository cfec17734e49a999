package com.fenvetra.ee.util.collections;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class AdaptableConcurrentHashMapTest {

    @Test
    public void identityComparisonsKeepEqualKeysApart() {
        AdaptableConcurrentHashMap<String, Integer> map =
                new AdaptableConcurrentHashMap<String, Integer>(AdaptableConcurrentHashMap.Option.IDENTITY_COMPARISONS);
        // Two equal but distinct objects. The literal "job" is a third object, so under identity
        // comparison get("job") finds nothing.
        String a = new String("job");
        String b = new String("job");
        map.put(a, 1);
        map.put(b, 2);
        assertEquals(2, map.size());
        assertEquals(Integer.valueOf(1), map.get(a));
        assertEquals(Integer.valueOf(2), map.get(b));
        assertNull(map.get("job"));
        map.remove(a);
        assertEquals(1, map.size());
        // Removing a leaves only b's entry.
        assertEquals(Integer.valueOf(2), map.entrySet().iterator().next().getValue());
    }

    @Test
    public void plainMapComparesWithEquals() {
        AdaptableConcurrentHashMap<String, Integer> map = new AdaptableConcurrentHashMap<String, Integer>();
        map.put(new String("k"), 1);
        // A key equal to the stored one, though a different object, counts as present, so
        // putIfAbsent returns 1 and keeps it.
        assertEquals(Integer.valueOf(1), map.putIfAbsent("k", 2));
        assertEquals(Integer.valueOf(1), map.get("k"));
    }
}
