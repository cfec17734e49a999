/*
 * Carries business transaction registration data in the keyed payload inherited from
 * ABinaryControllerRequest: each setter puts a value under a fixed string key, and the matching
 * getter casts it back. The agent-side constructor points the request at the machine's
 * btregistration URL. The other constructors build it from an incoming servlet request or an HTTP
 * response, so the same keys serve both directions. Some keys are shared by two setters, so the
 * last one called decides what every reader of that key gets.
 */
package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.controller.api.constants.ApplicationDiagnosticDataType;
import com.fenvetra.ee.controller.api.dto.ApplicationDiagnosticData;
import com.fenvetra.ee.controller.api.dto.NodeResolutionInfo;
import com.fenvetra.ee.controller.api.dto.UnresolvedBackendCallInfo;
import com.fenvetra.ee.controller.api.dto.federation.RegisteredMetadata;
import com.fenvetra.ee.controller.api.dto.federation.UnregisteredMetadataKey;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.federation.exitcall.FederatedUnresolvedBackendKey;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BusinessTransaction;
import com.fenvetra.ee.rest.RequestReadException;
import com.fenvetra.ee.rest.ResponseReadException;
import com.fenvetra.ee.rest.controller.request.spi.IAppAgentRequest;
import com.fenvetra.ee.rest.controller.request.spi.controller.IBTControllerRegistrationRequest;
import com.fenvetra.ee.transactiondefinition.config.xml.boot.TagNames;
import com.fenvetra.ee.util.logging.ILogger;
import com.fenvetra.ee.util.spi.IHttpExecutionResponse;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

public class BTRegistrationBinaryRequest extends ABinaryControllerRequest implements TagNames,
        IAppAgentRequest,
        IBTControllerRegistrationRequest 
{
    /**
     * Public payload key names; UNREGISTERED_BACKENDS has the same text as the literal used by
     * setUnresolvedBackendCallInfos, so both setters write one entry.
     */
    public static final String UNREGISTERED_TRANSACTIONS = "unregistered-transactions";
    public static final String INVALID_BACKENDS = "invalid-backends";
    public static final String REGISTERED_BACKENDS = "registered-backends";
    public static final String UNREGISTERED_BACKENDS = "unregistered-backends";

    public BTRegistrationBinaryRequest(IHttpExecutionResponse response, ILogger logger) throws ResponseReadException 
    {
        super(response, logger);
    }

    public BTRegistrationBinaryRequest(ILogger logger)
    {
        super(logger);
    }

    /**
     * The base constructor sets url to "/controller/instance/" plus machineId; with machineId "m1"
     * this gives "/controller/instance/m1/btregistration".
     */
    public BTRegistrationBinaryRequest(ILogger logger, String controllerHost, int port, String machineId) {
        super(controllerHost, port, machineId, logger);
        this.url = (new StringBuilder()).append(this.url).append("/").append("btregistration").toString();
    }

    /**
     * The base constructor takes the machine id from the URL segment after
     * "/controller/instance/", for example "m1" from "/controller/instance/m1/btregistration", and
     * it needs a slash after that segment.
     */
    public BTRegistrationBinaryRequest(HttpServletRequest servletRequest, ILogger logger) throws RequestReadException {
        super(servletRequest, logger);
    }



    @Override
    protected String getName()
    {
        return "BT Registration Data";
    }

    /**
     * Set the Business Transactions that must be registered on the Controller
     *
     *
     * @param transactions - Collection of Business Transactions
     */
    @Override
    public void setTransactions(Collection<BusinessTransaction> transactions)
    {
        // The guard skips building the message, which calls toString on the whole collection, when
        // debug is off.
        if(logger.isDebugEnabled()) {
            logger.debug("REST - Setting BTs to register : " + transactions);
        }
        payload.put("business-transactions", transactions);
    }

    /**
     * Set Error Transactions
     *
     * @param errorTransactions
     */
    @Override
    public void setInvalidTransactions(Collection<BusinessTransaction> errorTransactions)
    {
        if(logger.isDebugEnabled()) {
            logger.debug("REST - Setting invalid BTs : " + errorTransactions);
        }
        payload.put("invalid-business-transactions", errorTransactions);
    }


    /**
     * Returns Collection of Business Transactions Registered on the  Client
     *
     *
     * @return Collection<BusinessTransaction>
     */
    @Override
    public Collection<BusinessTransaction> getTransactions()
    {
        // Each getter casts whatever the payload holds under its key: a stored value that is not a
        // Collection fails here with ClassCastException, and elements of the wrong type fail where
        // they are used.
        return (Collection<BusinessTransaction>)payload.get("business-transactions");
    }

    @Override
    public Collection<BusinessTransaction> getInvalidTransactions()
    {
        return (Collection<BusinessTransaction>)payload.get("invalid-business-transactions");
    }

    /**
     * Returns Collection of Business Transactions NOT Registered on the Client
     *
     *
     * @return Collection<BusinessTransaction>
     */
    @Override
    public Collection<BusinessTransaction> getUnregisteredTransactions()
    {
        return (Collection<BusinessTransaction>) payload.get(UNREGISTERED_TRANSACTIONS);
    }

    /**
     * Sets Collection of Unregistered Calls from Business Transactions registered on the Client
     *
     *
     * @param unregBackendIdsMap
     */
    @Override
    public void setUnresolvedBackendCallInfos(Collection<UnresolvedBackendCallInfo> unregBackendIdsMap)
    {
        // This is the same entry as UNREGISTERED_BACKENDS, so this setter and
        // setUnregisteredBackends overwrite each other.
        payload.put("unregistered-backends", unregBackendIdsMap);
    }

    /**
     * Returns Collection of Unregistered Calls from Business Transactions registered on the Client
     *
     *
     * @return Collection<UnresolvedBackendCallInfo>
     */
    @Override
    public Collection<UnresolvedBackendCallInfo> getUnresolvedBackendCallInfos()
    {
        return (Collection<UnresolvedBackendCallInfo>) payload.get("unregistered-backends");
    }

    @Override
    public void setUnregisteredFederatedMetadataKeys(Collection<UnregisteredMetadataKey> unregisteredMetadataKeys)
    {
        payload.put("unregistered-federated-metadata", unregisteredMetadataKeys);
    }

    @Override
    public Collection<UnregisteredMetadataKey> getUnregisteredFederatedMetadataKeys()
    {
        return (Collection<UnregisteredMetadataKey>) payload.get("unregistered-federated-metadata");
    }

    @Override
    public void setRegisteredFederatedMetadataCollection(Collection<RegisteredMetadata> registeredMetadataCollection)
    {
        payload.put("registered-federated-metadata", registeredMetadataCollection);
    }

    @Override
    public Collection<RegisteredMetadata> getRegisteredFederatedMetadataCollection()
    {
        return (Collection<RegisteredMetadata>) payload.get("registered-federated-metadata");
    }

    @Override
    public void setResolvedBackendCallInfosMap(Map<Long, NodeResolutionInfo> registeredBackendIdsMap)
    {
        payload.put("resolved-backend-calls", registeredBackendIdsMap);
    }

    @Override
    public Map<Long, NodeResolutionInfo> getResolvedBackendCallInfosMap()
    {
        return (Map<Long, NodeResolutionInfo>) payload.get("resolved-backend-calls");
    }

    @Override
    public void setBackendCallsToResolve(final Collection<Long> backendCallsToResolve)
    {
        // An empty input leaves the payload untouched, so any earlier set of ids stays; a null
        // input throws NullPointerException here.
        if (backendCallsToResolve.size() == 0) {
            return;
        }
        // Copying into a HashSet drops duplicates and order: ids [5, 5, 7] are stored as {5, 7}.
        Set<Long> backends = new HashSet<Long>();
        for(Long backend: backendCallsToResolve) {
            backends.add(backend);
        }
        payload.put("self-resolved-backend-ids", backends);
    }

    @Override
    public void setFederatedUnresolvedBackendsToResolve(final FederatedUnresolvedBackendKey [] federatedUnresolvedBackends) {
        // The array is stored by reference, so changes the caller makes afterwards are seen by
        // readers of the payload.
        payload.put("self-resolved-federated-backend-ids", federatedUnresolvedBackends);
    }

    @Override
    public FederatedUnresolvedBackendKey [] getFederatedUnresolvedBackendsToResolve() {
        return (FederatedUnresolvedBackendKey [])payload.get("self-resolved-federated-backend-ids");
    }

    @Override
    public Set<Long> getBackendCallIdsToResolve()
    {
        return (Set<Long>) payload.get("self-resolved-backend-ids");
    }

    @Override
    public void registerApplicationDiagnosticData(Collection<ApplicationDiagnosticData> applicationDiagnosticData)
    {
        // This key is shared with setRegisteredApplicationDiagnosticDataMap: one stores a
        // Collection, the other a Map, and the most recent call decides the stored value.
        payload.put("application-diagnostic-data", applicationDiagnosticData);
    }

    @Override
    public Collection<ApplicationDiagnosticData> getUnregisteredApplicationDiagnosticData()
    {
        // Succeeds only while the stored value is a Collection, that is, after
        // registerApplicationDiagnosticData rather than the map setter.
        return (Collection<ApplicationDiagnosticData>) payload.get("application-diagnostic-data");
    }

    @Override
    public Map<ApplicationDiagnosticDataType,Map<String, Long>> getRegisteredApplicationDiagnosticDataMap()
    {
        // Succeeds only while the stored value is a Map; after registerApplicationDiagnosticData,
        // the cast throws ClassCastException.
        return (Map<ApplicationDiagnosticDataType,Map<String, Long>>) payload.get("application-diagnostic-data");
    }

    @Override
    public void setEUMCanEnableTransactions(Long[] btIds) {
        // nothing to do
    }

    @Override
    public void setRegisteredApplicationDiagnosticDataMap(Map<ApplicationDiagnosticDataType,Map<String, Long>> registeredApplicationDiagnosticDataMap)
    {
        payload.put("application-diagnostic-data", registeredApplicationDiagnosticDataMap);
    }

    @Override
    public void setEumAutoEnablePossibleBtIds(long[] btIds) {
        // The primitive arrays go in as given, without copying or sorting, and the getters below
        // hand back that same array.
        payload.put("eum-auto-enable-possible-bt-ids", btIds);
    }

    @Override
    public void setEumAutoEnableNotPossibleBtIds(long[] btIds) {
        payload.put("eum-auto-enable-not-possible-bt-ids", btIds);
    }

    @Override
    public long[] getEumAutoEnablePossibleBtIds() {
        return (long []) payload.get("eum-auto-enable-possible-bt-ids");
    }
    @Override
    public long[] getEumAutoEnableNotPossibleBtIds() {
        return (long []) payload.get("eum-auto-enable-not-possible-bt-ids");
    }

    @Override
    public void setUnregisteredTransactions(Collection<BusinessTransaction> unregisteredTransactions) {
        // Uses the constant key, which getUnregisteredTransactions reads back.
        payload.put(UNREGISTERED_TRANSACTIONS, unregisteredTransactions);
    }

    @Override
    public void setInvalidBackends(Collection<UnresolvedBackendCallInfo> invalidBackendCallsInfo) {
        payload.put(INVALID_BACKENDS, invalidBackendCallsInfo);
    }

    public Collection<UnresolvedBackendCallInfo> getInvalidBackends() {
        return (Collection<UnresolvedBackendCallInfo>) payload.get(INVALID_BACKENDS);
    }

    @Override
    public void setUnregisteredBackends(Collection<UnresolvedBackendCallInfo> unregisteredBackendIdsMap) {
        payload.put(UNREGISTERED_BACKENDS, unregisteredBackendIdsMap);
    }

    public Collection<UnresolvedBackendCallInfo> getUnregisteredBackends() {
        // Returns whatever was last put under UNREGISTERED_BACKENDS, whether by
        // setUnregisteredBackends or by setUnresolvedBackendCallInfos.
        return (Collection<UnresolvedBackendCallInfo>) payload.get(UNREGISTERED_BACKENDS);
    }

    @Override
    public void setRegisteredBackends(Collection<UnresolvedBackendCallInfo> registeredBackends) {
        // REGISTERED_BACKENDS also holds UnresolvedBackendCallInfo entries; only the key keeps
        // them apart from INVALID_BACKENDS and UNREGISTERED_BACKENDS.
        payload.put(REGISTERED_BACKENDS, registeredBackends);
    }

    @Override
    public Collection<UnresolvedBackendCallInfo> getRegisteredBackends() {
        return (Collection<UnresolvedBackendCallInfo>) payload.get(REGISTERED_BACKENDS);
    }

    @Override
    public void setBTRegistrationAttempted() {
        // nothing to do
    }
}
