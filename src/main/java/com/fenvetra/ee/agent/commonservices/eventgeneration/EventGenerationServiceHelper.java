package com.fenvetra.ee.agent.commonservices.eventgeneration;

import java.util.Collection;
import java.util.List;

/**
 * Small list moves of the event service.
 */
public final class EventGenerationServiceHelper {

    private EventGenerationServiceHelper() {
    }

    /**
     * Appends what the source holds now to the target; the source is left as it is.
     */
    public static <T> void addToList(List<T> target, Collection<? extends T> source) {
        // A null source throws; the items are added in the source's iteration order.
        for (T item : source) {
            target.add(item);
        }
    }
}
