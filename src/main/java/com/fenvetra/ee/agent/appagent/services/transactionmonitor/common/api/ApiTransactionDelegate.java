package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.api;


public class ApiTransactionDelegate
{
    @javax.inject.Inject
    public ApiTransactionDelegate() {
    }

    private CustomExternalCallMarker currentExternalCallMarker;

    public CustomExternalCallMarker getCurrentExternalCallMarker()
    {
        return currentExternalCallMarker;
    }
}
