package com.fenvetra.ee.util.javaspecific.collections;

import org.junit.Test;

/**
 * Runs the self-check that ADArrayMap carries in its main method (growth by the increment and
 * overwriting), so it is part of the build.
 */
public class ADArrayMapTest {

    @Test
    public void ownMainCheckPasses() {
        // Any exception thrown out of main fails this test.
        ADArrayMap.main(new String[0]);
    }
}
