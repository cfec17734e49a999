package com.fenvetra.ee.controller.api.dto.jmx;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;
/**
 * An attribute of an MBean reported as a metric.
 */
public class MBeanAttribute implements SingularitySerializable {

    private static final long serialVersionUID = 1L;

    /**
     * All four fields are null until set, and toString prints a null field as "null".
     */
    private String attributeName;

    private String metricName;

    /**
     * The rollup types are free strings, not enums, and nothing here checks their values.
     */
    private String metricTimeRollupType;

    private String metricClusterRollupType;

    /**
     * Sets no field.
     */
    public MBeanAttribute() {
    }

    public String getAttributeName() {
        return attributeName;
    }

    public void setAttributeName(String attributeName) {
        this.attributeName = attributeName;
    }

    public String getMetricName() {
        return metricName;
    }

    public void setMetricName(String metricName) {
        this.metricName = metricName;
    }

    public String getMetricTimeRollupType() {
        return metricTimeRollupType;
    }

    public void setMetricTimeRollupType(String metricTimeRollupType) {
        this.metricTimeRollupType = metricTimeRollupType;
    }

    public String getMetricClusterRollupType() {
        return metricClusterRollupType;
    }

    public void setMetricClusterRollupType(String metricClusterRollupType) {
        this.metricClusterRollupType = metricClusterRollupType;
    }

    @Override
    public String toString() {
        return "MBeanAttribute[" + "attributeName=" + attributeName + ", " + "metricName=" + metricName + ", " + "metricTimeRollupType=" + metricTimeRollupType + ", " + "metricClusterRollupType=" + metricClusterRollupType + "]";
    }
}
