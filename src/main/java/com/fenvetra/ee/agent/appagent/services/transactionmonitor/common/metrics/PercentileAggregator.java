package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import java.util.Arrays;

/**
 * Keeps the response times of the current minute (up to a bound; beyond it every n-th value is
 * kept) and answers percentiles over them. {@link #reset()} starts a new period.
 */
public class PercentileAggregator
{
    static final int DEFAULT_CAPACITY = 2048;

    private final int capacity;
    private int[] values;
    private int size;
    private long seen;

    public PercentileAggregator()
    {
        this(DEFAULT_CAPACITY);
    }

    public PercentileAggregator(int capacity)
    {
        // Capacity is at least 1, so a zero or negative argument still keeps one value.
        this.capacity = Math.max(1, capacity);
        // The array starts at 64 or less and doubles up to the capacity (64, 128, ..., 2048), so
        // periods with few calls stay small.
        this.values = new int[Math.min(this.capacity, 64)];
    }

    public synchronized void report(int value)
    {
        // Every value counts toward getCount, including values the sample does not keep.
        seen++;
        if (size < capacity)
        {
            if (size == values.length)
            {
                values = Arrays.copyOf(values, Math.min(capacity, values.length * 2));
            }
            values[size++] = value;
        }
        else
        {
            // reservoir sampling keeps a uniform sample of all values seen
            long slot = (long) (Math.random() * seen);
            // The new value replaces a kept one with probability capacity / seen. At the 4096th
            // value with capacity 2048, that is one in two.
            if (slot < capacity)
            {
                values[(int) slot] = value;
            }
        }
    }

    /**
     * @param percentile between 0 and 100
     * @return the value at the percentile, or -1 when nothing was reported
     */
    public synchronized int getPercentile(double percentile)
    {
        if (size == 0)
        {
            return -1;
        }
        // A sorted copy is taken on each call, so the kept order and later reports are not
        // disturbed.
        int[] sorted = Arrays.copyOf(values, size);
        Arrays.sort(sorted);
        double p = Math.max(0d, Math.min(100d, percentile));
        // Nearest rank: with 10 values, the 90th percentile gives ceil(9) - 1 = index 8, the 9th
        // smallest. Percentile 0 gives -1, which is clamped to index 0.
        int index = (int) Math.ceil(p / 100d * size) - 1;
        return sorted[Math.max(0, Math.min(size - 1, index))];
    }

    public synchronized long getCount()
    {
        return seen;
    }

    public synchronized void reset()
    {
        // The array and its size are kept for the next period; old entries are overwritten as new
        // values arrive.
        size = 0;
        seen = 0;
    }
}
