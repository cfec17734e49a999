package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.federation;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BTRegistrationResponseObject;
import com.fenvetra.ee.rest.controller.request.spi.IBTRegistrationRequest;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The federation part of a BT registration round: unknown entities of friend accounts go into the
 * request, the registered ones come back with their ids.
 */
@Singleton
public class FederationMetadataRegistrationDelegate
{
    /**
     * There is one registry per delegate. hotDisable clears it in place, so holders of
     * getMetadataRegistry keep seeing the same instance.
     */
    private final FederationMetadataRegistry metadataRegistry = new FederationMetadataRegistry();

    @Inject
    public FederationMetadataRegistrationDelegate()
    {
    }

    public FederationMetadataRegistry getMetadataRegistry()
    {
        return metadataRegistry;
    }

    public boolean hasUnregisteredItems()
    {
        return metadataRegistry.hasUnregisteredItems();
    }

    public void updateRequest(IBTRegistrationRequest request)
    {
        // The request field is set only when keys are waiting for registration.
        if (metadataRegistry.hasUnregisteredItems())
        {
            request.setUnregisteredFederatedMetadataKeys(metadataRegistry.getUnregisteredKeys());
        }
    }

    public void processResponse(BTRegistrationResponseObject responseObject)
    {
        // A null response changes nothing, and waiting keys stay for the next round.
        if (responseObject != null)
        {
            metadataRegistry.addRegistered(responseObject.getRegisteredFederatedMetadata());
        }
    }

    /** Forgets everything; entities are registered again after a hot enable. */
    public void hotDisable()
    {
        metadataRegistry.clear();
    }
}
