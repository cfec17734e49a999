package com.fenvetra.ee.agent.util.collection;

import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Shared empty collections for the agent's hot paths; they cannot be modified.
 */
public final class AgentCollectionHelper {

    private AgentCollectionHelper() {
    }

    /**
     * Each call returns the same shared empty list under any element type; adding to it throws
     * UnsupportedOperationException.
     */
    public static <T> List<T> emptyList() {
        return Collections.emptyList();
    }

    public static <T> Set<T> emptySet() {
        return Collections.emptySet();
    }
}
