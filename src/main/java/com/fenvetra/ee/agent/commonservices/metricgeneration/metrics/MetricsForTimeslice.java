package com.fenvetra.ee.agent.commonservices.metricgeneration.metrics;

import java.util.Date;

/**
 * The metric data of one timeslice, with the timeslice's start.
 */
public class MetricsForTimeslice {

    private final Date timesliceStart;
    private final RawMetrics metrics;

    public MetricsForTimeslice(Date timesliceStart, RawMetrics metrics) {
        this.timesliceStart = timesliceStart;
        this.metrics = metrics;
    }

    public RawMetrics getMetrics() {
        return metrics;
    }

    /**
     * Milliseconds since the epoch, as Date.getTime gives them; a null start throws
     * NullPointerException here.
     */
    public long getTimesliceStartTimestamp() {
        return timesliceStart.getTime();
    }

    public Date getTimesliceStart() {
        return timesliceStart;
    }
}
