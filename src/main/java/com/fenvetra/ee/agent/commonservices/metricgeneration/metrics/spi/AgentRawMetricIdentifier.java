package com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi;

import com.fenvetra.ee.controller.api.constants.MetricClusterRollupType;
import com.fenvetra.ee.controller.api.constants.MetricHoleHandlingType;
import com.fenvetra.ee.controller.api.constants.MetricTimeRollupType;
import com.fenvetra.ee.controller.api.dto.RawMetricIdentifier;

/**
 * A metric as the agent knows it: its name, how it is aggregated and rolled up, and the id the
 * controller gave it (0 until registered).
 */
public class AgentRawMetricIdentifier {

    private final String name;
    private final MetricAggregatorType aggregatorType;
    private final MetricTimeRollupType timeRollupType;
    private final MetricClusterRollupType clusterRollupType;
    private final MetricHoleHandlingType holeHandlingType;
    /**
     * Volatile because the id is set after registration while other threads may be reading it;
     * every other field is final.
     */
    private volatile long id;

    public AgentRawMetricIdentifier(String name, MetricAggregatorType aggregatorType, MetricTimeRollupType timeRollupType,
                                    MetricClusterRollupType clusterRollupType, MetricHoleHandlingType holeHandlingType) {
        this.name = name;
        this.aggregatorType = aggregatorType;
        this.timeRollupType = timeRollupType;
        this.clusterRollupType = clusterRollupType;
        this.holeHandlingType = holeHandlingType;
    }

    public String getName() {
        return name;
    }

    public MetricAggregatorType getAggregatorType() {
        return aggregatorType;
    }

    public MetricTimeRollupType getTimeRollupType() {
        return timeRollupType;
    }

    public MetricClusterRollupType getClusterRollupType() {
        return clusterRollupType;
    }

    public MetricHoleHandlingType getHoleHandlingType() {
        return holeHandlingType;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    /**
     * The DTO carries neither the controller id nor the aggregator type.
     */
    public RawMetricIdentifier toDTO() {
        return new RawMetricIdentifier(name, timeRollupType, clusterRollupType, holeHandlingType);
    }

    /**
     * Two identifiers name the same metric when their names are equal.
     */
    @Override
    public boolean equals(Object o) {
        // Only the name counts, so identifiers with different aggregator types or ids are equal. A
        // null name is never equal to anything, even its own identifier.
        return o instanceof AgentRawMetricIdentifier && name != null && name.equals(((AgentRawMetricIdentifier) o).name);
    }

    @Override
    public int hashCode() {
        // Uses only the name, matching equals.
        return name == null ? 0 : name.hashCode();
    }

    @Override
    public String toString() {
        return name + "[" + aggregatorType + ", id=" + id + "]";
    }
}
