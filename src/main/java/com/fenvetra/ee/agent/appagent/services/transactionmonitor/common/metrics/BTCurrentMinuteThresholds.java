package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

/**
 * The slow and very slow thresholds (ms) of a BT for the current minute, and for a stalled
 * request the message that explains the stall. -1 means no threshold is known yet.
 */
public class BTCurrentMinuteThresholds
{
    private final int slowThreshold;
    private final int verySlowThreshold;
    /**
     * The only field that changes after construction. It is volatile, so a message set on one
     * thread is seen by others.
     */
    private volatile String stallMessage;

    public BTCurrentMinuteThresholds()
    {
        this(-1, -1);
    }

    public BTCurrentMinuteThresholds(int slowThreshold, int verySlowThreshold)
    {
        this.slowThreshold = slowThreshold;
        this.verySlowThreshold = verySlowThreshold;
    }

    public int getSlowThreshold()
    {
        return slowThreshold;
    }

    public int getVerySlowThreshold()
    {
        return verySlowThreshold;
    }

    public String getStallMessage()
    {
        return stallMessage;
    }

    public void setStallMessage(String stallMessage)
    {
        this.stallMessage = stallMessage;
    }

    public BTCurrentMinuteThresholds deepCopy()
    {
        // The thresholds are final; the copy carries the stall message too but can be given its
        // own without touching the original.
        BTCurrentMinuteThresholds copy = new BTCurrentMinuteThresholds(slowThreshold, verySlowThreshold);
        copy.stallMessage = stallMessage;
        return copy;
    }

    @Override
    public String toString()
    {
        return "BTCurrentMinuteThresholds{slow=" + slowThreshold + ", verySlow=" + verySlowThreshold + "}";
    }
}
