package com.fenvetra.ee.util.selfmonitoring;

import com.fenvetra.ee.util.collections.AdaptableConcurrentHashMap;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Watches the agent's own bookkeeping: the payloads that in-process activity interceptors hand
 * from producer to consumer. Each payload collected at an instrumentation point counts against
 * that point until it is removed (consumed); payloads are held weakly and by identity, so one that
 * is never consumed stops counting once it is garbage collected.
 */
@Singleton
public class AgentSelfMonitoringManager {

    /** Payload -> "class.method" of the point that produced it. */
    private final AdaptableConcurrentHashMap<Object, String> outstanding = new AdaptableConcurrentHashMap<Object, String>(
            16, EnumSet.of(AdaptableConcurrentHashMap.Option.IDENTITY_COMPARISONS), true, null) {
    };

    /**
     * The manager is a singleton, so every interceptor shares the same outstanding map.
     */
    @Inject
    public AgentSelfMonitoringManager() {
    }

    public void collectInstrumentationPointPayload(String className, String methodName, Object payload) {
        // Null payloads are ignored and are never counted.
        if (payload != null) {
            // Collecting the same payload again replaces its point, so it counts once, under the
            // latest point.
            outstanding.put(payload, className + "." + methodName);
        }
    }

    public void removePayload(Object payload) {
        if (payload != null) {
            outstanding.remove(payload);
        }
    }

    /** The payloads not yet consumed, counted by the point that produced them. */
    public Map<String, Integer> getOutstandingPayloadCounts() {
        // The map is built fresh on each call. Callers get their own copy and may change it.
        Map<String, Integer> counts = new HashMap<String, Integer>();
        // Points with no outstanding payload do not appear at all; they are not listed with 0.
        for (String point : outstanding.values()) {
            Integer c = counts.get(point);
            counts.put(point, c == null ? 1 : c + 1);
        }
        return counts;
    }
}
