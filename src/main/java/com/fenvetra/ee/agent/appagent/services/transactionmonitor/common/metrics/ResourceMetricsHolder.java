package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

/**
 * Holds no state; the injectable constructor lets the injector create it.
 */
public class ResourceMetricsHolder
{
    @javax.inject.Inject
    public ResourceMetricsHolder() {
    }

}
