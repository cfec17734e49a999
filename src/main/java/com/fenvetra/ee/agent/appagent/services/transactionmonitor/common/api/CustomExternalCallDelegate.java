package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.api;


public class CustomExternalCallDelegate
{
    private CustomExternalCallMarker currentExternalCallMarker;

    public CustomExternalCallMarker getCurrentExternalCallMarker()
    {
        return currentExternalCallMarker;
    }
}
