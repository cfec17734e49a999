package com.fenvetra.ee.agent.util.reflect;

import org.junit.Test;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class ReflectionUtilityTest {

    /** Stands for a framework object reached by reflection. */
    public static class Request {
        private final Message message = new Message();

        public Message getMessage() {
            return message;
        }
    }

    public static class Message {
        private final Map<String, String> headers = new HashMap<String, String>();

        Message() {
            headers.put("Cookie", "c=1");
        }

        /**
         * A private method, so the chain reaches non-public members too.
         */
        private int port() {
            return 8080;
        }
    }

    @Test
    public void getterChainsReachGettersFieldsAndMethodsWithArguments() throws Exception {
        Request r = new Request();
        // A chain is split on dots. A bare name reaches a field or getter, and "get(Cookie)" calls
        // get with the text inside as its argument.
        assertEquals("c=1", ReflectionUtility.invokeSimpleGetterRecursiveWithString(r, "message.headers.get(Cookie)"));
        // Explicit calls with parentheses work in the chain too.
        assertEquals(8080, ReflectionUtility.invokeSimpleGetterRecursiveWithString(r, "getMessage().port()"));
        // An unknown member in the chain yields null rather than an exception.
        assertNull(ReflectionUtility.invokeSimpleGetterRecursiveWithString(r, "message.nothing"));
        // This form takes one method name per step.
        assertEquals(Integer.valueOf(8080), ReflectionUtility.invokeSimpleGetterRecursive(r, "getMessage", "port"));
        assertTrue(ReflectionUtility.getField(r.getMessage(), "headers") instanceof Map);
    }

    @Test
    public void aFailedLookupIsAnsweredFromTheCacheTheSecondTime() {
        Request r = new Request();
        try {
            // This method name is used by no other test, so the first failure is not already
            // cached.
            ReflectionUtility.invokeMethod(r, "noSuchMethodForCacheTest");
            fail();
        } catch (ReflectionException first) {
            assertFalse(first.isCached());
        }
        try {
            ReflectionUtility.invokeMethod(r, "noSuchMethodForCacheTest");
            fail();
        } catch (ReflectionException second) {
            // The repeated failed lookup is answered from the cache and flagged as such.
            assertTrue(second.isCached());
        }
    }
}
