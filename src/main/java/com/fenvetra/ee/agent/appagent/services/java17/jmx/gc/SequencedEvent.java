package com.fenvetra.ee.agent.appagent.services.java17.jmx.gc;

/**
 * An event with its sequence number.
 */
public class SequencedEvent<T> {

    /**
     * The number the sequencer orders by; a larger number is newer.
     */
    public final long id;
    public final T event;

    public SequencedEvent(long id, T event) {
        this.id = id;
        this.event = event;
    }
}
