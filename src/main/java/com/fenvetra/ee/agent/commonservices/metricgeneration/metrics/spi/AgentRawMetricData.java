package com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi;

import com.fenvetra.ee.controller.api.dto.MetricData;

/**
 * One metric's aggregated values for a timeslice.
 */
public class AgentRawMetricData {

    /**
     * Shared by all callers; it has no elements, so no caller can change what another sees.
     */
    public static final AgentRawMetricData[] EMPTY_ARRAY = new AgentRawMetricData[0];

    private final AgentRawMetricIdentifier metricIdentifier;
    private long value;
    private long min;
    private long max;
    private long sum;
    private long count;
    private long current;

    public AgentRawMetricData(AgentRawMetricIdentifier metricIdentifier, long value, long min, long max, long sum, long count, long current) {
        this.metricIdentifier = metricIdentifier;
        this.value = value;
        this.min = min;
        this.max = max;
        this.sum = sum;
        this.count = count;
        this.current = current;
    }

    public AgentRawMetricIdentifier getMetricIdentifier() {
        return metricIdentifier;
    }

    public long getValue() {
        return value;
    }

    public long getMin() {
        return min;
    }

    public long getMax() {
        return max;
    }

    public long getSum() {
        return sum;
    }

    public long getCount() {
        return count;
    }

    public long getCurrent() {
        return current;
    }

    /**
     * Adds another slice of the same metric to this one, the value following the aggregator type.
     */
    public void merge(AgentRawMetricData other) {
        // A slice with count 0 has no real min or max, so the other slice's are taken as they
        // stand. Example: count 0 and min 0, merged with min 5, gives 5, not 0.
        min = count == 0 ? other.min : Math.min(min, other.min);
        max = count == 0 ? other.max : Math.max(max, other.max);
        sum += other.sum;
        count += other.count;
        // current always follows the slice merged last, which is what an OBSERVATION metric
        // reports.
        current = other.current;
        MetricAggregatorType type = metricIdentifier.getAggregatorType();
        if (type == MetricAggregatorType.SUM) {
            value = sum;
        } else if (type == MetricAggregatorType.AVERAGE) {
            // Integer division truncates: sum 7 over count 2 gives 3. A count of 0 gives 0 instead
            // of dividing by zero.
            value = count == 0 ? 0 : sum / count;
        } else {
            value = current;
        }
    }

    public MetricData toDTO() {
        MetricData data = new MetricData(metricIdentifier.getId(), value, min, max, sum, count, current);
        data.setMetricName(metricIdentifier.getName());
        return data;
    }

    @Override
    public String toString() {
        return metricIdentifier.getName() + "=" + value + " (count " + count + ")";
    }
}
