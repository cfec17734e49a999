package com.fenvetra.ee.agent.appagent.services.transactionmonitor.exitpoint;

public class TurboExitPropertyListener
{
    /**
     * Holds no state; the annotated constructor lets it be injected.
     */
    @javax.inject.Inject
    public TurboExitPropertyListener() {
    }

}
