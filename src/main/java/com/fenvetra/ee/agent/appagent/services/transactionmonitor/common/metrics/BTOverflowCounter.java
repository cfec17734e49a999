package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;


public class BTOverflowCounter
{
    private boolean withinBTOverflowLimits;

    public boolean isWithinBTOverflowLimits()
    {
        return withinBTOverflowLimits;
    }
}
