package com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints;

import com.fenvetra.ee.controller.api.dto.serviceendpoint.ServiceEndpointDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.CustomMatchPointDefinition;

/**
 * A service endpoint definition in the form of a custom match rule, so the BT rule machinery
 * (matchers, resolvers) can match requests against it; the definition stays reachable.
 */
public class ServiceEndpointDefinitionAdapter extends CustomMatchPointDefinition
{
    private final ServiceEndpointDefinition definition;

    /**
     * Name, entry point type and rule are copied once here. A null definition throws
     * NullPointerException on getName.
     */
    public ServiceEndpointDefinitionAdapter(ServiceEndpointDefinition definition)
    {
        this.definition = definition;
        setName(definition.getName());
        setEntryPointTypeString(definition.getEntryPointTypeString());
        setMatchPointRule(definition.getMatchPointRule());
    }

    public ServiceEndpointDefinition getDefinition()
    {
        return definition;
    }
}
