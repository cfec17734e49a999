package com.fenvetra.ee.agent.appagent.services.transactionmonitor.backendconfig;

/**
 * The class has no state. Its empty constructor is marked for injection.
 */
public class BackendDiscoveryConfiguration
{
    @javax.inject.Inject
    public BackendDiscoveryConfiguration() {
    }

}
