package com.fenvetra.ee.util.string;

import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class StringOperationsTest {

    @Test
    public void parsingFallsBackToDefaultsAndMinusOne() {
        // Input is trimmed before parsing. Null or unparsable input gives the default, and the
        // one-argument forms default to -1.
        assertEquals(42, StringOperations.safeParseInteger(" 42 ", 7));
        assertEquals(7, StringOperations.safeParseInteger("abc", 7));
        assertEquals(7, StringOperations.safeParseInteger(null, 7));
        assertEquals(-1, StringOperations.safeParseInteger("x"));
        assertEquals(-1L, StringOperations.safeParseLong(""));
        // Case is ignored. "no" is not read as false; it gives whichever default is passed.
        assertTrue(StringOperations.safeParseBoolean("TRUE", false));
        assertFalse(StringOperations.safeParseBoolean("no", false));
        assertTrue(StringOperations.safeParseBoolean("no", true));
    }

    @Test
    public void separatedListsAreTrimmedWithoutEmptyParts() {
        // Parts are trimmed, and empty ones, including the one after the trailing comma, are
        // dropped.
        assertEquals(Arrays.asList("a", "b", "c"), StringOperations.parseCommaSeparatedString(" a, ,b ,c,"));
        assertEquals(Arrays.asList("x", "y"), StringOperations.parseSeparatedString("x|y", "|"));
        // Entries that are not integers are skipped, not reported.
        assertEquals(Arrays.asList(1, 3), StringOperations.parseStringAsIntegerList("1,x,3", ","));
        // Null gives an empty array, not null.
        assertEquals(0, StringOperations.parseCommaSeparatedStringToArray(null).length);
    }

    @Test
    public void pathSegments() {
        assertEquals("/a/b", StringOperations.getFirstNSegmentName("/a/b/c", 2));
        // Asking for more segments than the path has returns the whole path.
        assertEquals("/a/b/c", StringOperations.getFirstNSegmentName("/a/b/c", 5));
        assertEquals("/a/b.php", StringOperations.getLastNSegmentName("/x/a/b.php", 2));
        // Without a leading slash, none is added.
        assertEquals("b.php", StringOperations.getLastNSegmentName("b.php", 2));
    }

    @Test
    public void metricNamesLoseReservedCharactersAndLongValuesAreCropped() {
        // "|", "," and ":" are each replaced by the given character.
        assertEquals("a_b_c_d", StringOperations.fixNameForMetric("a|b,c:d", '_'));
        assertEquals("abc", StringOperations.cropString("abcdef", 3));
        assertEquals("ab", StringOperations.cropString("ab", 3));
    }
}
