package com.fenvetra.ee.util.serialize;

import org.junit.After;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InvalidClassException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;

public class LookAheadObjectInputStreamTest {

    /**
     * The extra allowed classes are static, so each test resets them; otherwise File stays allowed
     * and rejectsClassesNotAccepted passes or fails depending on the order of the tests.
     */
    @After
    public void reset() {
        LookAheadObjectInputStream.setAdditionalAllowedClasses(Collections.<String>emptySet());
    }

    private static Object roundTrip(Object o) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(o);
        out.close();
        LookAheadObjectInputStream in = new LookAheadObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        try {
            return in.readObject();
        } finally {
            in.close();
        }
    }

    @Test
    public void acceptsDefaultJdkValuesAndArrays() throws Exception {
        // Every class in the stream, a HashMap, ArrayList, Long, byte[] and String[], must be
        // accepted by default.
        Map<String, Object> payload = new HashMap<String, Object>();
        List<Long> ids = new ArrayList<Long>();
        ids.add(5L);
        payload.put("ids", ids);
        payload.put("bytes", new byte[]{1, 2});
        payload.put("names", new String[]{"a"});
        assertEquals(ids, ((Map<?, ?>) roundTrip(payload)).get("ids"));
    }

    @Test(expected = InvalidClassException.class)
    public void rejectsClassesNotAccepted() throws Exception {
        // File is Serializable but not accepted by default, so reading it throws
        // InvalidClassException.
        roundTrip(new File("x"));
    }

    @Test
    public void acceptsClassesAddedLater() throws Exception {
        // Allowed classes are given by their fully qualified name.
        LookAheadObjectInputStream.setAdditionalAllowedClasses(Collections.singleton("java.io.File"));
        assertEquals(new File("x"), roundTrip(new File("x")));
    }
}
