package com.fenvetra.ee.util.dtobootimpl;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class StringMatchBootTest {

    @Test
    public void matchTypes() {
        assertTrue(new StringMatchBoot(StringMatchBootType.EQUALS, "org.x.A").matches("org.x.A"));
        // A null candidate is a non-match, not a NullPointerException.
        assertFalse(new StringMatchBoot(StringMatchBootType.EQUALS, "org.x.A").matches(null));
        assertTrue(new StringMatchBoot(StringMatchBootType.STARTSWITH, "io.vertx.").matches("io.vertx.core.X"));
        // The space after the comma does not keep "fatal" from matching.
        assertTrue(new StringMatchBoot(StringMatchBootType.INLIST, "error, fatal").matches("fatal"));
        assertFalse(new StringMatchBoot(StringMatchBootType.INLIST, "error, fatal").matches("warn"));
        // The third argument negates: "org.x.Impl" lacks "Lambda$" and still matches.
        assertTrue(new StringMatchBoot(StringMatchBootType.CONTAINS, "Lambda$", true).matches("org.x.Impl"));
        assertEquals(new StringMatchBoot(StringMatchBootType.ENDSWITH, "Impl"), new StringMatchBoot(StringMatchBootType.ENDSWITH, "Impl"));
    }
}
