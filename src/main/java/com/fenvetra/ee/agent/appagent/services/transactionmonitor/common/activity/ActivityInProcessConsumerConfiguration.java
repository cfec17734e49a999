package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity;


public class ActivityInProcessConsumerConfiguration
{
    @javax.inject.Inject
    public ActivityInProcessConsumerConfiguration() {
    }

    private boolean consumerEnabledWhenCtcPresent;
    private boolean resetEnabled;

    public boolean isConsumerEnabledWhenCtcPresent()
    {
        return consumerEnabledWhenCtcPresent;
    }

    public boolean isResetEnabled()
    {
        return resetEnabled;
    }
}
