package com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation;

import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.boot.IMetricAggregator;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.AgentRawMetricData;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.AgentRawMetricIdentifier;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricAggregatorType;

/**
 * Keeps min, max, sum, count and the last value of a metric over the current timeslice; the
 * timeslice's value is the sum, the average or the last value, as the metric's aggregator type
 * says.
 */
public class SimpleMetricAggregator implements IMetricAggregator {

    private final AgentRawMetricIdentifier metricIdentifier;
    /**
     * The array is replaced as a whole and is volatile, so report always iterates one complete
     * array.
     */
    private volatile IMetricAggregator[] linked = new IMetricAggregator[0];
    private long min;
    private long max;
    private long sum;
    private long count;
    private long current;

    public SimpleMetricAggregator(AgentRawMetricIdentifier metricIdentifier) {
        this.metricIdentifier = metricIdentifier;
    }

    void setLinked(IMetricAggregator[] linked) {
        this.linked = linked;
    }

    @Override
    public void report(long value) {
        report(value, true);
    }

    @Override
    public void report(long value, boolean propagate) {
        synchronized (this) {
            // The first value sets min and max; otherwise a min starting at 0 would hide positive
            // values.
            if (count == 0) {
                min = value;
                max = value;
            } else {
                min = Math.min(min, value);
                max = Math.max(max, value);
            }
            sum += value;
            count++;
            current = value;
        }
        // Linked aggregators are reported to outside this lock, with propagate false. A link
        // therefore reaches only one level, and A linked to B linked to A cannot loop.
        if (propagate) {
            for (IMetricAggregator other : linked) {
                other.report(value, false);
            }
        }
    }

    @Override
    public void report(long sum, int count, long min, long max) {
        report(sum, count, min, max, true);
    }

    private void report(long sum, int count, long min, long max, boolean propagate) {
        // A batch with no values is ignored, which also keeps the division below away from zero.
        if (count <= 0) {
            return;
        }
        synchronized (this) {
            if (this.count == 0) {
                this.min = min;
                this.max = max;
            } else {
                this.min = Math.min(this.min, min);
                this.max = Math.max(this.max, max);
            }
            this.sum += sum;
            this.count += count;
            // The last value becomes the batch's average. For example, a sum of 30 over 3 values
            // gives 10.
            this.current = sum / count;
        }
        if (propagate) {
            for (IMetricAggregator other : linked) {
                if (other instanceof SimpleMetricAggregator) {
                    ((SimpleMetricAggregator) other).report(sum, count, min, max, false);
                } else {
                    other.report(sum, count, min, max);
                }
            }
        }
    }

    /**
     * Values are recorded as they are reported, so none wait for their thread.
     */
    @Override
    public void flushMetricsForCurrentThread() {
    }

    @Override
    public AgentRawMetricIdentifier getMetricIdentifier() {
        return metricIdentifier;
    }

    /**
     * The minute's value for this aggregator's type from the minute's figures.
     */
    protected long valueOf(long sum, long count, long current) {
        MetricAggregatorType type = metricIdentifier.getAggregatorType();
        if (type == MetricAggregatorType.SUM) {
            return sum;
        }
        if (type == MetricAggregatorType.AVERAGE) {
            // This is integer division. For example, a sum of 7 over 2 values gives 3.
            return count == 0 ? 0 : sum / count;
        }
        // Any type other than SUM or AVERAGE reports the last value.
        return current;
    }

    @Override
    public AgentRawMetricData aggregate() {
        long sMin;
        long sMax;
        long sSum;
        long sCount;
        long sCurrent;
        // The figures are copied and reset under the lock, so a concurrent report goes wholly into
        // either this timeslice or the next.
        synchronized (this) {
            if (count == 0) {
                onEmptyTimeslice();
                return null;
            }
            sMin = min;
            sMax = max;
            sSum = sum;
            sCount = count;
            sCurrent = current;
            // current is kept as it is; the next timeslice's first report overwrites it before it
            // is read.
            min = 0;
            max = 0;
            sum = 0;
            count = 0;
        }
        long value = valueOf(sSum, sCount, sCurrent);
        // The hook runs outside the lock, after the reset.
        onTimeslice(value, sCount);
        return new AgentRawMetricData(metricIdentifier, value, sMin, sMax, sSum, sCount, sCurrent);
    }

    /**
     * Called with each closed timeslice that had values.
     */
    protected void onTimeslice(long value, long count) {
    }

    /**
     * Called for a closed timeslice without values.
     */
    protected void onEmptyTimeslice() {
    }

    @Override
    public String toString() {
        return "Aggregator[" + metricIdentifier + "]";
    }
}
