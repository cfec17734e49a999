package com.fenvetra.ee.agent.appagent.services.java17.jmx.gc;

import java.util.Collections;
import java.util.List;

/**
 * Passes on only events newer than the newest seen so far; a late one is dropped.
 */
public class LatestEntrySequencer<T> implements EventSequencer<T> {

    private long latestId = Long.MIN_VALUE;

    @Override
    public synchronized List<SequencedEvent<T>> updateAndPull(long id, T event) {
        // An equal id is dropped as well; the initial minimum lets any first id through.
        if (id <= latestId) {
            return Collections.emptyList();
        }
        latestId = id;
        return Collections.singletonList(new SequencedEvent<T>(id, event));
    }
}
