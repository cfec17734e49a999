package com.fenvetra.ee.agent.util.bounded.collections;

/**
 * Told each time one of the agent's bounded collections refuses an element because its limit is
 * reached.
 */
public interface IBoundsOverFlowMonitor {

    /**
     * @param serviceName the service owning the collection
     * @param limitName   the name of the collection's limit (the node property that sets it)
     * @param limit       the limit that was reached
     */
    void onBoundsExceeded(String serviceName, String limitName, int limit);
}
