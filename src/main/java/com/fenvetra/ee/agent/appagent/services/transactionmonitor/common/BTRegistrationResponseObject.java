package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.controller.api.dto.UnresolvedBackendCallInfo;
import com.fenvetra.ee.controller.api.dto.federation.RegisteredMetadata;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BusinessTransaction;
import com.fenvetra.ee.rest.controller.request.spi.IBTRegistrationRequest;

import java.util.Collection;
import java.util.Collections;

/**
 * The controller's answer to a BT registration round, as the registry and its delegates read it:
 * registered, unregistered (over the limit) and invalid BTs, registered backends and federation
 * metadata.
 */
public class BTRegistrationResponseObject
{
    /**
     * May be null, and every getter below allows for that.
     */
    private final IBTRegistrationRequest response;

    public BTRegistrationResponseObject(IBTRegistrationRequest response)
    {
        this.response = response;
    }

    public IBTRegistrationRequest getResponse()
    {
        return response;
    }

    public Collection<BusinessTransaction> getRegisteredTransactions()
    {
        // This getter and the next two return null for a null response or a missing list. Callers
        // must check.
        return response == null ? null : response.getTransactions();
    }

    public Collection<BusinessTransaction> getUnregisteredTransactions()
    {
        return response == null ? null : response.getUnregisteredTransactions();
    }

    public Collection<BusinessTransaction> getInvalidTransactions()
    {
        return response == null ? null : response.getInvalidTransactions();
    }

    public Collection<UnresolvedBackendCallInfo> getRegisteredBackends()
    {
        Collection<UnresolvedBackendCallInfo> backends = response == null ? null : response.getRegisteredBackends();
        // Never null, unlike the three getters above: an absent list becomes an empty one.
        return backends == null ? Collections.<UnresolvedBackendCallInfo>emptyList() : backends;
    }

    public Collection<RegisteredMetadata> getRegisteredFederatedMetadata()
    {
        Collection<RegisteredMetadata> metadata = response == null ? null : response.getRegisteredFederatedMetadataCollection();
        // Same rule as the backends: an empty list, never null.
        return metadata == null ? Collections.<RegisteredMetadata>emptyList() : metadata;
    }
}
