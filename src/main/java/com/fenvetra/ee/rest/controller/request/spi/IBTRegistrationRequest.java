package com.fenvetra.ee.rest.controller.request.spi;

import com.fenvetra.ee.controller.api.constants.ApplicationDiagnosticDataType;
import com.fenvetra.ee.controller.api.dto.ApplicationDiagnosticData;
import com.fenvetra.ee.controller.api.dto.NodeResolutionInfo;
import com.fenvetra.ee.controller.api.dto.UnresolvedBackendCallInfo;
import com.fenvetra.ee.controller.api.dto.federation.RegisteredMetadata;
import com.fenvetra.ee.controller.api.dto.federation.UnregisteredMetadataKey;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.federation.exitcall.FederatedUnresolvedBackendKey;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BusinessTransaction;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * Registers business transactions, backends and application diagnostic data with the controller;
 * the answer carries what the controller registered, refused or resolved.
 */
public interface IBTRegistrationRequest extends IAgentRequest, IAppAgentRequest {

    Map<String, Object> getPayload();

    String toStringPayload();

    void setTransactions(Collection<BusinessTransaction> transactions);

    /**
     * Transactions the agent marks as invalid, kept apart from those it asks to register.
     */
    void setInvalidTransactions(Collection<BusinessTransaction> errorTransactions);

    Collection<BusinessTransaction> getTransactions();

    Collection<BusinessTransaction> getInvalidTransactions();

    /**
     * On the answer: transactions the controller did not register.
     */
    Collection<BusinessTransaction> getUnregisteredTransactions();

    void setUnresolvedBackendCallInfos(Collection<UnresolvedBackendCallInfo> unregBackendIdsMap);

    Collection<UnresolvedBackendCallInfo> getUnresolvedBackendCallInfos();

    void setUnregisteredFederatedMetadataKeys(Collection<UnregisteredMetadataKey> unregisteredMetadataKeys);

    Collection<UnregisteredMetadataKey> getUnregisteredFederatedMetadataKeys();

    void setRegisteredFederatedMetadataCollection(Collection<RegisteredMetadata> registeredMetadataCollection);

    Collection<RegisteredMetadata> getRegisteredFederatedMetadataCollection();

    /**
     * On the answer: the backend call id mapped to how the controller resolved it.
     */
    void setResolvedBackendCallInfosMap(Map<Long, NodeResolutionInfo> registeredBackendIdsMap);

    Map<Long, NodeResolutionInfo> getResolvedBackendCallInfosMap();

    /**
     * This is set as a collection but read back through getBackendCallIdsToResolve as a set.
     */
    void setBackendCallsToResolve(final Collection<Long> backendCallsToResolve);

    void setFederatedUnresolvedBackendsToResolve(final FederatedUnresolvedBackendKey [] federatedUnresolvedBackends);

    FederatedUnresolvedBackendKey [] getFederatedUnresolvedBackendsToResolve();

    Set<Long> getBackendCallIdsToResolve();

    /**
     * Adds diagnostic data to register. The answer splits it into the registered map and the
     * unregistered list.
     */
    void registerApplicationDiagnosticData(Collection<ApplicationDiagnosticData> applicationDiagnosticData);

    Collection<ApplicationDiagnosticData> getUnregisteredApplicationDiagnosticData();

    /**
     * Keyed first by data type, then by name, giving the registered id.
     */
    Map<ApplicationDiagnosticDataType,Map<String, Long>> getRegisteredApplicationDiagnosticDataMap();

    /**
     * Takes boxed Long ids, unlike the long[] setters for the EUM auto-enable lists.
     */
    void setEUMCanEnableTransactions(Long[] btIds);

    void setRegisteredApplicationDiagnosticDataMap(Map<ApplicationDiagnosticDataType,Map<String, Long>> registeredApplicationDiagnosticDataMap);

    void setEumAutoEnablePossibleBtIds(long[] btIds);

    void setEumAutoEnableNotPossibleBtIds(long[] btIds);

    long[] getEumAutoEnablePossibleBtIds();

    long[] getEumAutoEnableNotPossibleBtIds();

    void setUnregisteredTransactions(Collection<BusinessTransaction> unregisteredTransactions);

    void setInvalidBackends(Collection<UnresolvedBackendCallInfo> invalidBackendCallsInfo);

    void setUnregisteredBackends(Collection<UnresolvedBackendCallInfo> unregisteredBackendIdsMap);

    void setRegisteredBackends(Collection<UnresolvedBackendCallInfo> registeredBackends);

    Collection<UnresolvedBackendCallInfo> getRegisteredBackends();

    /**
     * Takes no argument: it only marks that registration was tried, and nothing here clears the
     * mark.
     */
    void setBTRegistrationAttempted();
}
