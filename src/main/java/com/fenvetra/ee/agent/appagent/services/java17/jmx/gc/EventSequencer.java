package com.fenvetra.ee.agent.appagent.services.java17.jmx.gc;

import java.util.List;

/**
 * Puts events that may arrive out of order back in sequence.
 */
public interface EventSequencer<T> {

    /**
     * Takes an event and returns those now ready, in sequence; an event that came too late yields
     * an empty list.
     */
    List<SequencedEvent<T>> updateAndPull(long id, T event);
}
