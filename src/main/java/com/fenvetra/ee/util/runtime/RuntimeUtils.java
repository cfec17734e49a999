package com.fenvetra.ee.util.runtime;

public final class RuntimeUtils {

    private RuntimeUtils() {
    }

    public static int availableProcessors() {
        // May change while the JVM runs; read it again rather than keep it.
        return Runtime.getRuntime().availableProcessors();
    }
}
