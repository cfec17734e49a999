package com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints;

import com.fenvetra.ee.controller.api.dto.serviceendpoint.ServiceEndpointDefinition;

public class ServiceEndpointDefinitionAdapter
{
    private ServiceEndpointDefinition definition;

    public ServiceEndpointDefinition getDefinition()
    {
        return definition;
    }
}
