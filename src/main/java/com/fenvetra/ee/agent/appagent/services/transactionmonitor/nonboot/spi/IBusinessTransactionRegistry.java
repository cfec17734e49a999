package com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BTInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.RegisteredBTInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.BackendRegistrationDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.federation.FederationMetadataRegistrationDelegate;
import com.fenvetra.ee.agent.util.javalang.ADLong;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BusinessTransaction;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.DiscoveryNamingConfig;
import com.fenvetra.ee.util.javaspecific.collections.ADConcurrentHashMap;
import java.util.Collection;
import java.util.List;

/**
 * The node's business transactions: the ones known to the controller (registered, by id), the
 * ones discovered here and waiting for registration, the overflow and blacklisted ones, and the
 * registration round that reports new BTs and backends to the controller.
 */
public interface IBusinessTransactionRegistry
{
    void setMaxTransactions(int maxTransactions);
    void setBtRegistrationInterval(int btRegistrationInterval);
    void setBtRegistrationDelayedInterval(int btRegistrationDelayedInterval);
    void setRuleBTMappingReRegister(boolean ruleBTMappingReRegister);
    void shutdown(boolean interrupt);
    void onTransactionMonitorHotDisable();
    void onTransactionMonitorServiceProxyEnable();
    void onTransactionMonitorHotEnable();
    /**
     * Keyed by BTInfo, each with an ADLong value.
     */
    ADConcurrentHashMap<BTInfo, ADLong> getKnownTransactions();
    Collection<AgentBusinessTransaction> getAllBusinessTransactions();
    /**
     * The registered BTs, keyed by RegisteredBTInfo.
     */
    ADConcurrentHashMap<RegisteredBTInfo, AgentBusinessTransaction> getRemoteRegisteredTransactions();
    /**
     * The registered BTs, keyed by their numeric id.
     */
    ADConcurrentHashMap<Long, AgentBusinessTransaction> getLocalRegisteredTransactions();
    AgentBusinessTransaction getRegisteredTransaction(String name, String entryPointType, DiscoveryNamingConfig namingConfig);
    /**
     * Returns a boxed Long, so a name and entry type with no known BT can yield no id.
     */
    Long findTransactionIDIfExists(String name, String entryPointType);
    AgentBusinessTransaction findKnownTransaction(String name, String entryPointType, DiscoveryNamingConfig namingConfig, BTInfo info);
    /**
     * A lookup by id that also takes the caller chain of component links.
     */
    AgentBusinessTransaction getRemoteRegistereredTransaction(long id, List<ComponentLink> componentLinks);
    void removeTransaction(String transactionName, String entryType);
    AgentBusinessTransaction reportDiscoveredTransaction(String transactionName, DiscoveryNamingConfig discoveryConfig, String entryType, BusinessTransactionType businessTransactionType, long componentID);
    /**
     * The pending variant of reportDiscoveredTransaction. Pending BTs are later passed to
     * validatePendingBt or filterPendingBt by their BTInfo.
     */
    AgentBusinessTransaction reportPendingDiscoveredTransaction(String transactionName, DiscoveryNamingConfig discoveryConfig, String entryType, BusinessTransactionType businessTransactionType, long componentID);
    void validatePendingBt(BTInfo btInfo);
    void filterPendingBt(BTInfo btInfo);
    AgentBusinessTransaction reportCustomTransaction(String transactionName, String entryType, BusinessTransactionType businessTransactionType, long componentID);
    /**
     * The remote variants take the caller chain (component links) received from upstream, in place
     * of a local component id.
     */
    AgentBusinessTransaction reportRemoteCustomTransaction(String transactionName, String entryType, long remoteCompID, List<ComponentLink> componentLinks);
    AgentBusinessTransaction reportRemoteDiscoveredTransaction(String transactionName, DiscoveryNamingConfig discoveryConfig, String entryType, long remoteCompID, List<ComponentLink> componentLinks);
    /**
     * Reports an overflow BT. isPendingBT says whether the BT is a pending one.
     */
    AgentBusinessTransaction reportOverflowBT(String btName, boolean isPendingBT, BusinessTransactionType type);
    AgentBusinessTransaction reportRemoteRegisteredTransaction(long id, List<ComponentLink> componentLinks);
    void reportEUMCanEnabled(long id);
    ExitCallRegistry getExitCallRegistry();
    BackendRegistrationDelegate getBackendRegistrationDelegate();
    FederationMetadataRegistrationDelegate getMetadataRegistrationDelegate();
    /**
     * One registration round, reporting new BTs and backends to the controller.
     */
    void registerTransactions();
    Collection<BTInfo> getBlackListedTransactions();
    void clearBlackListedTransactions();
    /**
     * Takes the full set of BTs the controller knows.
     */
    void setTransactions(Collection<BusinessTransaction> allKnownTransactions);
    /**
     * Counts the BTs not yet registered. registeredTransactionsSize counts the registered ones.
     */
    int unregisteredTransactionsSize();
    int registeredTransactionsSize();
    AgentBusinessTransaction getBusinessTransactionForID(Long id);
    Collection<Long> getAllBusinessTransactionIDs();
    void setBTDataRequest(boolean btDataRequest);
    int getTransactionLimit();
    boolean isTransactionLimitReached();
    boolean isTransactionUnderLimit();
    boolean isBTLockdownInEffect();
    /**
     * While lockdown is in effect, new BTs are dropped; IBTLogger logs these drops with
     * limitReached false.
     */
    void setBTLockdownInEffect(boolean value);
}
