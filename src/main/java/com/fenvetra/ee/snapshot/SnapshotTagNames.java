package com.fenvetra.ee.snapshot;

/**
 * Tag names of the XML form of a transaction snapshot.
 */
public class SnapshotTagNames {

    public static final String SNAPSHOT = "snapshot";

    public static final String CALL_GRAPH = "call-graph";

    public static final String CALLER_STACK = "caller-stack";

    public static final String ALLOCATION_GRAPH = "allocation-graph";

    public static final String COMPRESSED_DATA = "compressed-data";

    /**
     * Length of the data before compression, kept alongside compressed-data.
     */
    public static final String ORIGINAL_LENGTH = "original-length";
}
