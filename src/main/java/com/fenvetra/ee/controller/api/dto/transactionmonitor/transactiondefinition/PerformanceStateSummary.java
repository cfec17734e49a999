package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;
/**
 * How many calls of an entity were normal, slow, very slow, stalled or in error.
 */
public class PerformanceStateSummary implements SingularitySerializable {

    private static final long serialVersionUID = 1L;

    /**
     * Each count is a separate long that starts at 0. No total is kept, so a caller needing one
     * must add the five counts. Nothing here checks that a count is non-negative.
     */
    private long normalCount;

    private long slowCount;

    private long verySlowCount;

    private long stallCount;

    private long errorCount;

    public PerformanceStateSummary() {
    }

    public long getNormalCount() {
        return normalCount;
    }

    public void setNormalCount(long normalCount) {
        this.normalCount = normalCount;
    }

    public long getSlowCount() {
        return slowCount;
    }

    public void setSlowCount(long slowCount) {
        this.slowCount = slowCount;
    }

    public long getVerySlowCount() {
        return verySlowCount;
    }

    public void setVerySlowCount(long verySlowCount) {
        this.verySlowCount = verySlowCount;
    }

    public long getStallCount() {
        return stallCount;
    }

    public void setStallCount(long stallCount) {
        this.stallCount = stallCount;
    }

    public long getErrorCount() {
        return errorCount;
    }

    public void setErrorCount(long errorCount) {
        this.errorCount = errorCount;
    }

    @Override
    public String toString() {
        return "PerformanceStateSummary[" + "normalCount=" + normalCount + ", " + "slowCount=" + slowCount + ", " + "verySlowCount=" + verySlowCount + ", " + "stallCount=" + stallCount + ", " + "errorCount=" + errorCount + "]";
    }
}
