package com.fenvetra.ee.controller.api.dto;

import com.fenvetra.ee.controller.api.constants.MetricClusterRollupType;
import com.fenvetra.ee.controller.api.constants.MetricHoleHandlingType;
import com.fenvetra.ee.controller.api.constants.MetricTimeRollupType;

/**
 * A metric as an agent registers it with the controller: its name and how its values roll up.
 */
public class RawMetricIdentifier implements SingularitySerializable {

    private static final long serialVersionUID = 1L;

    private String name;

    private MetricTimeRollupType timeRollupType;

    private MetricClusterRollupType clusterRollupType;

    private MetricHoleHandlingType holeHandlingType;

    public RawMetricIdentifier() {
    }

    /**
     * Every part is stored as given. A null name is allowed, and equals and hashCode handle it.
     */
    public RawMetricIdentifier(String name, MetricTimeRollupType timeRollupType,
                               MetricClusterRollupType clusterRollupType, MetricHoleHandlingType holeHandlingType) {
        this.name = name;
        this.timeRollupType = timeRollupType;
        this.clusterRollupType = clusterRollupType;
        this.holeHandlingType = holeHandlingType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public MetricTimeRollupType getTimeRollupType() {
        return timeRollupType;
    }

    public void setTimeRollupType(MetricTimeRollupType timeRollupType) {
        this.timeRollupType = timeRollupType;
    }

    public MetricClusterRollupType getClusterRollupType() {
        return clusterRollupType;
    }

    public void setClusterRollupType(MetricClusterRollupType clusterRollupType) {
        this.clusterRollupType = clusterRollupType;
    }

    public MetricHoleHandlingType getHoleHandlingType() {
        return holeHandlingType;
    }

    public void setHoleHandlingType(MetricHoleHandlingType holeHandlingType) {
        this.holeHandlingType = holeHandlingType;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof RawMetricIdentifier)) {
            return false;
        }
        RawMetricIdentifier that = (RawMetricIdentifier) o;
        // All four parts must match. The rollup types are enums, so == compares them.
        return (name == null ? that.name == null : name.equals(that.name)) && timeRollupType == that.timeRollupType
                && clusterRollupType == that.clusterRollupType && holeHandlingType == that.holeHandlingType;
    }

    @Override
    public int hashCode() {
        // Hashes the name only, which stays consistent with equals. Identifiers that differ only
        // in rollup types share a hash bucket.
        return name == null ? 0 : name.hashCode();
    }

    @Override
    public String toString() {
        // Prints as name[time,cluster,hole], with "null" for any unset part.
        return name + "[" + timeRollupType + "," + clusterRollupType + "," + holeHandlingType + "]";
    }
}
