package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;


public class BTCurrentMinuteThresholds
{
    private String stallMessage;
    private int slowThreshold;
    private int verySlowThreshold;

    public BTCurrentMinuteThresholds deepCopy()
    {
        return null;
    }

    public void setStallMessage(String stallMessage)
    {
        this.stallMessage = stallMessage;
    }

    public int getSlowThreshold()
    {
        return slowThreshold;
    }

    public int getVerySlowThreshold()
    {
        return verySlowThreshold;
    }
}
