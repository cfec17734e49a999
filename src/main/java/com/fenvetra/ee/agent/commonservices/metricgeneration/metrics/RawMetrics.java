package com.fenvetra.ee.agent.commonservices.metricgeneration.metrics;

import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.AgentRawMetricData;
import com.fenvetra.ee.util.logging.ILogger;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A timeslice's metric data: that of registered metrics, and that of metrics still without a
 * controller id.
 */
public class RawMetrics {

    private AgentRawMetricData[] registeredMetrics;
    private AgentRawMetricData[] unregisteredMetrics;

    public RawMetrics(AgentRawMetricData[] registeredMetrics, AgentRawMetricData[] unregisteredMetrics) {
        this.registeredMetrics = registeredMetrics;
        this.unregisteredMetrics = unregisteredMetrics;
    }

    public AgentRawMetricData[] getRegisteredMetrics() {
        return registeredMetrics;
    }

    public void setRegisteredMetrics(AgentRawMetricData[] registeredMetrics) {
        this.registeredMetrics = registeredMetrics;
    }

    public AgentRawMetricData[] getUnregisteredMetrics() {
        return unregisteredMetrics;
    }

    public void setUnregisteredMetrics(AgentRawMetricData[] unregisteredMetrics) {
        this.unregisteredMetrics = unregisteredMetrics;
    }

    /**
     * Merges registered metrics that carry the same controller id, so each id is sent once.
     */
    public void fixDuplicateMetrics(ILogger logger) {
        // A LinkedHashMap keeps the first metric of each id where it stood, so the merged array
        // keeps the original order.
        Map<Long, AgentRawMetricData> byId = new LinkedHashMap<Long, AgentRawMetricData>();
        // Only the registered metrics are merged; the unregistered ones are left as they are. A
        // null registered array throws NullPointerException.
        for (AgentRawMetricData data : registeredMetrics) {
            Long id = data.getMetricIdentifier().getId();
            AgentRawMetricData existing = byId.get(id);
            if (existing == null) {
                byId.put(id, data);
            } else {
                if (logger.isDebugEnabled()) {
                    logger.debug("Merging duplicate metric [" + data.getMetricIdentifier().getName() + "] with id " + id);
                }
                // Later duplicates are folded into the first one, which changes in place; the
                // duplicate itself is then dropped.
                existing.merge(data);
            }
        }
        // The array is replaced only when something was merged; otherwise the caller's array
        // instance stays.
        if (byId.size() != registeredMetrics.length) {
            registeredMetrics = byId.values().toArray(new AgentRawMetricData[0]);
        }
    }
}
