package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

/**
 * No state or behaviour; constructed through injection only.
 */
public class BackendDataCache
{
    @javax.inject.Inject
    public BackendDataCache() {
    }

}
