package com.fenvetra.ee.agent.appagent.services.agentdiagnostics.safety;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * How often an error was reported from one instrumentation point.
 */
public class TransformationErrorCount {

    /**
     * Handed out as is, so callers update the count atomically in place.
     */
    private final AtomicInteger counter = new AtomicInteger();

    public AtomicInteger getCounter() {
        return counter;
    }
}
