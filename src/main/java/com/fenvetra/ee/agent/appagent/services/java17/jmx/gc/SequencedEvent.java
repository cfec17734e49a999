package com.fenvetra.ee.agent.appagent.services.java17.jmx.gc;

public interface SequencedEvent<T> {
}
