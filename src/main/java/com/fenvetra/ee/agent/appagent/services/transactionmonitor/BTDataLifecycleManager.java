package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

/**
 * Holds no state. The no-argument injectable constructor lets the service depend on it.
 */
public class BTDataLifecycleManager
{
    @javax.inject.Inject
    public BTDataLifecycleManager() {
    }

}
