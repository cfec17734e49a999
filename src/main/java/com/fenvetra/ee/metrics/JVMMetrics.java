package com.fenvetra.ee.metrics;

/**
 * Names of the JVM metric categories.
 */
public interface JVMMetrics {

    /**
     * CategoryNav joins these segments into paths such as "JVM|Memory|Heap".
     */
    String JVM_CATEGORY = "JVM";

    String MEMORY_CATEGORY = "Memory";

    String HEAP_CATEGORY = "Heap";

    String NON_HEAP_CATEGORY = "Non-Heap";

    String GARBAGE_COLLECTION_CATEGORY = "Garbage Collection";
}
