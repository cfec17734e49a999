package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

public class ApiHttpEntryNaming
{
    /**
     * Injectable, with no state and no behaviour of its own.
     */
    @javax.inject.Inject
    public ApiHttpEntryNaming() {
    }

}
