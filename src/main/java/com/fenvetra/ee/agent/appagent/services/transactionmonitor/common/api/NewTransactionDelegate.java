package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.api;

public class NewTransactionDelegate
{
    @javax.inject.Inject
    public NewTransactionDelegate() {
    }

}
