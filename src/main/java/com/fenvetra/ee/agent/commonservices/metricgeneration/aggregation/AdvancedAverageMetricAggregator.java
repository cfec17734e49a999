package com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation;

import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.AgentRawMetricIdentifier;

/**
 * An average aggregator that also keeps the averages of the last minutes, to tell a moving
 * average and standard deviation (the stall thresholds rest on them).
 */
public class AdvancedAverageMetricAggregator extends SimpleMetricAggregator {

    /** How many minutes the moving figures span. */
    public static final int WINDOW_MINUTES = 15;

    /**
     * This is a ring of the last WINDOW_MINUTES timeslice values, where next is the slot to
     * overwrite. For example, after 17 timeslices next is 17 % 15 = 2, and filled stays at 15.
     */
    private final long[] averages = new long[WINDOW_MINUTES];
    private int next;
    private int filled;

    public AdvancedAverageMetricAggregator(AgentRawMetricIdentifier metricIdentifier) {
        super(metricIdentifier);
    }

    @Override
    protected synchronized void onTimeslice(long value, long count) {
        // This is called only for timeslices that had values, so empty minutes neither enter the
        // ring nor count toward filled.
        averages[next] = value;
        next = (next + 1) % WINDOW_MINUTES;
        if (filled < WINDOW_MINUTES) {
            filled++;
        }
    }

    /**
     * @return how many of the last minutes had values, up to {@value #WINDOW_MINUTES}
     */
    public synchronized int hasDataForMins() {
        return filled;
    }

    public synchronized float getMovingAverage() {
        if (filled == 0) {
            return 0f;
        }
        double total = 0;
        // Only slots 0 to filled-1 have been written until the ring wraps, and the sum does not
        // depend on order, so wrapping needs no special case.
        for (int i = 0; i < filled; i++) {
            total += averages[i];
        }
        return (float) (total / filled);
    }

    public synchronized float getMovingStdDev() {
        // One value gives a deviation of 0.
        if (filled < 2) {
            return 0f;
        }
        double mean = getMovingAverage();
        double squares = 0;
        for (int i = 0; i < filled; i++) {
            double d = averages[i] - mean;
            squares += d * d;
        }
        // This divides by filled, not filled-1. For example, values 10 and 20 give a mean of 15
        // and a result of 5.
        return (float) Math.sqrt(squares / filled);
    }
}
