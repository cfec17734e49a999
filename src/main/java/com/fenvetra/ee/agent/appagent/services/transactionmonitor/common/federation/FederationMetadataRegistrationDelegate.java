package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.federation;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BTRegistrationResponseObject;

public class FederationMetadataRegistrationDelegate
{
    private boolean unregisteredItems;
    private Object metadataRegistry;

    public Object hotDisable()
    {
        return null;
    }

    public Object processResponse(BTRegistrationResponseObject arg0)
    {
        return null;
    }

    public boolean hasUnregisteredItems()
    {
        return unregisteredItems;
    }

    public Object getMetadataRegistry()
    {
        return metadataRegistry;
    }
}
