package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

public class OpenTracingNotificationHandler
{
    /**
     * No-argument constructor marked for injection. The class holds no state.
     */
    @javax.inject.Inject
    public OpenTracingNotificationHandler() {
    }

}
