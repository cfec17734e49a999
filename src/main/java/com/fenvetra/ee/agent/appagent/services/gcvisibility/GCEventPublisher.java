package com.fenvetra.ee.agent.appagent.services.gcvisibility;

/**
 * Turns what one garbage collection did into metrics.
 */
public interface GCEventPublisher {

    /**
     * @param gcState the state recorder of the collected pools, or the JMX notification of the
     *                collection, as the publisher expects
     */
    void publishGCMetrics(Object gcState);
}
