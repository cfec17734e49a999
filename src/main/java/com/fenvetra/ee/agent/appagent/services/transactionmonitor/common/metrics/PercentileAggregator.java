package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;


public class PercentileAggregator
{
    public void report(int arg0)
    {
    }
}
