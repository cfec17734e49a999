package com.fenvetra.ee.agent.commonservices.timeskewhandling.spi;

/**
 * The controller's clock relative to the agent's at one moment: how far apart, and which is
 * behind. Agent timestamps are moved by the skew so that they read in controller time.
 */
public final class ControllerTimeSkewSnapshot {

    public static final ControllerTimeSkewSnapshot NO_SKEW = new ControllerTimeSkewSnapshot(0, false);

    /** The distance between the clocks, in milliseconds, never negative. */
    public final long skew;
    /** True when the agent's clock is behind the controller's. */
    public final boolean agentLagging;
    /** True when the clocks differ at all. */
    public final boolean isTimeSkewed;

    public ControllerTimeSkewSnapshot(long skew, boolean agentLagging) {
        // A negative skew is folded to its size; the direction comes only from agentLagging.
        this.skew = Math.abs(skew);
        this.agentLagging = agentLagging;
        this.isTimeSkewed = this.skew != 0;
    }

    /**
     * @return the agent time, in controller time
     */
    public long adjustForSkew(long agentTimeMillis) {
        // Example: with a skew of 2000, an agent time of 10000 becomes 12000 when the agent lags,
        // and 8000 when it does not.
        return agentLagging ? agentTimeMillis + skew : agentTimeMillis - skew;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ControllerTimeSkewSnapshot)) {
            return false;
        }
        ControllerTimeSkewSnapshot other = (ControllerTimeSkewSnapshot) o;
        // With a skew of 0 the direction is ignored, because adjustForSkew gives the same result
        // either way.
        return skew == other.skew && (skew == 0 || agentLagging == other.agentLagging);
    }

    @Override
    public int hashCode() {
        // The direction counts only when the skew is nonzero, matching equals.
        return (int) (skew ^ (skew >>> 32)) * 31 + (skew != 0 && agentLagging ? 1 : 0);
    }

    @Override
    public String toString() {
        return "ControllerTimeSkewSnapshot[skew=" + skew + "ms, agentLagging=" + agentLagging + "]";
    }
}
