package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

/**
 * The thresholds a business transaction's requests are judged by, as configured for the BT:
 * slow and very slow limits (ms, -1 when the dynamic thresholds apply) and whether response time
 * percentiles are reported for it.
 */
public class RequestThreshold
{
    /**
     * Whether percentiles of the response time are reported.
     */
    public static class PercentileConfig
    {
        private final boolean enabled;

        public PercentileConfig(boolean enabled)
        {
            this.enabled = enabled;
        }

        public boolean isEnabled()
        {
            return enabled;
        }
    }

    private final int slowThreshold;
    private final int verySlowThreshold;
    private final PercentileConfig percentileConfig;

    /**
     * Values are stored as given, -1 included; no relation between slow and very slow is enforced
     * here.
     */
    public RequestThreshold(int slowThreshold, int verySlowThreshold, boolean percentilesEnabled)
    {
        this.slowThreshold = slowThreshold;
        this.verySlowThreshold = verySlowThreshold;
        // The config object is created once, so getPercentileConfig returns the same instance for
        // the life of the threshold.
        this.percentileConfig = new PercentileConfig(percentilesEnabled);
    }

    public int getSlowThreshold()
    {
        return slowThreshold;
    }

    public int getVerySlowThreshold()
    {
        return verySlowThreshold;
    }

    public PercentileConfig getPercentileConfig()
    {
        return percentileConfig;
    }

    @Override
    public String toString()
    {
        return "RequestThreshold{slow=" + slowThreshold + ", verySlow=" + verySlowThreshold + ", percentiles=" + percentileConfig.isEnabled() + "}";
    }
}
