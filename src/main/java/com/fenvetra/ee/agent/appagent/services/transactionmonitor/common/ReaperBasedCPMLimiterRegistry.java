package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

public class ReaperBasedCPMLimiterRegistry
{
    /**
     * No-argument constructor marked for injection. The class holds no state.
     */
    @javax.inject.Inject
    public ReaperBasedCPMLimiterRegistry() {
    }

}
