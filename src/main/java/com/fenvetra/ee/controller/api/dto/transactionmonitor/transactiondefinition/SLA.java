package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;
/**
 * The thresholds above which a call of a business transaction counts as slow, very slow or stalled.
 */
public class SLA implements SingularitySerializable {

    private static final long serialVersionUID = 1L;

    /**
     * Thresholds are in milliseconds and default to 0. Nothing here enforces that slow, very slow
     * and stall are in rising order.
     */
    private long slowThresholdInMillis;

    private long verySlowThresholdInMillis;

    private long stallThresholdInMillis;

    /**
     * The flag and the two deviation values are stored independently. A value is kept even while
     * the flag is false.
     */
    private boolean useStandardDeviation;

    /**
     * A double, so a fractional number of standard deviations such as 1.5 is representable.
     */
    private double slowStandardDeviations;

    private double verySlowStandardDeviations;

    public SLA() {
    }

    public long getSlowThresholdInMillis() {
        return slowThresholdInMillis;
    }

    public void setSlowThresholdInMillis(long slowThresholdInMillis) {
        this.slowThresholdInMillis = slowThresholdInMillis;
    }

    public long getVerySlowThresholdInMillis() {
        return verySlowThresholdInMillis;
    }

    public void setVerySlowThresholdInMillis(long verySlowThresholdInMillis) {
        this.verySlowThresholdInMillis = verySlowThresholdInMillis;
    }

    public long getStallThresholdInMillis() {
        return stallThresholdInMillis;
    }

    public void setStallThresholdInMillis(long stallThresholdInMillis) {
        this.stallThresholdInMillis = stallThresholdInMillis;
    }

    public boolean isUseStandardDeviation() {
        return useStandardDeviation;
    }

    public void setUseStandardDeviation(boolean useStandardDeviation) {
        this.useStandardDeviation = useStandardDeviation;
    }

    public double getSlowStandardDeviations() {
        return slowStandardDeviations;
    }

    public void setSlowStandardDeviations(double slowStandardDeviations) {
        this.slowStandardDeviations = slowStandardDeviations;
    }

    public double getVerySlowStandardDeviations() {
        return verySlowStandardDeviations;
    }

    public void setVerySlowStandardDeviations(double verySlowStandardDeviations) {
        this.verySlowStandardDeviations = verySlowStandardDeviations;
    }

    @Override
    public String toString() {
        return "SLA[" + "slowThresholdInMillis=" + slowThresholdInMillis + ", " + "verySlowThresholdInMillis=" + verySlowThresholdInMillis + ", " + "stallThresholdInMillis=" + stallThresholdInMillis + ", " + "useStandardDeviation=" + useStandardDeviation + ", " + "slowStandardDeviations=" + slowStandardDeviations + ", " + "verySlowStandardDeviations=" + verySlowStandardDeviations + "]";
    }
}
