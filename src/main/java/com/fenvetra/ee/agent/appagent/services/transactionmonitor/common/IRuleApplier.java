package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;


public interface IRuleApplier
{
    void bindInterceptors();

    void apply();

    void unapply();
}
