package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletRuleApplier;

public class AsyncInstrumentationStrategy
{
    @javax.inject.Inject
    public AsyncInstrumentationStrategy() {
    }

    public interface Listener
    {
        void switchInstrumentationStrategy(boolean isConstructorStrategy);
    }

    /**
     * Always false, so callers never switch to constructor instrumentation through this.
     */
    public boolean shouldUseConstructorInstrumentationForAsync()
    {
        return false;
    }

    /**
     * The listener is not stored and is never notified.
     */
    public void registerListener(Listener listener)
    {
    }
}
