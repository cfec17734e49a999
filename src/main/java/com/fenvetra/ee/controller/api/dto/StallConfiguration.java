package com.fenvetra.ee.controller.api.dto;

/**
 * When a running request counts as stalled: after an absolute time or a multiple of its SLA.
 */
public class StallConfiguration implements SingularitySerializable {

    private static final long serialVersionUID = 1L;

    /**
     * Both thresholds are 0 until set. This one is counted in whole seconds.
     */
    private int absoluteTimeInSecs;

    /**
     * A whole-number factor only, because an int cannot hold a value such as 1.5.
     */
    private int btSLAViolationMultiplier;

    public StallConfiguration() {
    }

    public int getAbsoluteTimeInSecs() {
        return absoluteTimeInSecs;
    }

    public void setAbsoluteTimeInSecs(int absoluteTimeInSecs) {
        this.absoluteTimeInSecs = absoluteTimeInSecs;
    }

    public int getBtSLAViolationMultiplier() {
        return btSLAViolationMultiplier;
    }

    public void setBtSLAViolationMultiplier(int btSLAViolationMultiplier) {
        this.btSLAViolationMultiplier = btSLAViolationMultiplier;
    }

    @Override
    public String toString() {
        return "StallConfiguration[" + "absoluteTimeInSecs=" + absoluteTimeInSecs + ", " + "btSLAViolationMultiplier=" + btSLAViolationMultiplier + "]";
    }
}
