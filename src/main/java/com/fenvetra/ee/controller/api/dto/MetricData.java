package com.fenvetra.ee.controller.api.dto;

/**
 * The values of one registered metric over one interval.
 */
public class MetricData implements SingularitySerializable {

    private static final long serialVersionUID = 1L;

    /**
     * The constructor sets every value field but leaves metricName null, so the name prints as
     * null unless set separately.
     */
    private long metricId;

    private String metricName;

    /**
     * The value fields are stored as given. Nothing here keeps min at or below max, or ties value
     * to sum and count.
     */
    private long value;

    private long min;

    private long max;

    private long sum;

    private long count;

    private long current;

    public MetricData() {
    }

    public MetricData(long metricId, long value, long min, long max, long sum, long count, long current) {
        this.metricId = metricId;
        this.value = value;
        this.min = min;
        this.max = max;
        this.sum = sum;
        this.count = count;
        this.current = current;
    }

    public long getMetricId() {
        return metricId;
    }

    public void setMetricId(long metricId) {
        this.metricId = metricId;
    }

    public String getMetricName() {
        return metricName;
    }

    public void setMetricName(String metricName) {
        this.metricName = metricName;
    }

    public long getValue() {
        return value;
    }

    public void setValue(long value) {
        this.value = value;
    }

    public long getMin() {
        return min;
    }

    public void setMin(long min) {
        this.min = min;
    }

    public long getMax() {
        return max;
    }

    public void setMax(long max) {
        this.max = max;
    }

    public long getSum() {
        return sum;
    }

    public void setSum(long sum) {
        this.sum = sum;
    }

    public long getCount() {
        return count;
    }

    public void setCount(long count) {
        this.count = count;
    }

    public long getCurrent() {
        return current;
    }

    public void setCurrent(long current) {
        this.current = current;
    }

    @Override
    public String toString() {
        // Labels the fields "id" and "name" rather than metricId and metricName.
        return "MetricData[id=" + metricId + ", name=" + metricName + ", value=" + value + ", min=" + min + ", max=" + max
                + ", sum=" + sum + ", count=" + count + ", current=" + current + "]";
    }
}
