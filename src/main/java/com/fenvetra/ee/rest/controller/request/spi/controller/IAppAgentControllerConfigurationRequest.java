/*
 * A contract for the app-agent configuration exchange with the controller. It combines the general
 * configuration request with the agent-controller request types. Most configuration areas appear
 * as a long timestamp getter paired with a setter for that area's data, for example the data
 * gatherer, custom exit points, cache, memory and service endpoints. Other methods expose the
 * agent's identity and environment, such as names, version, VM options, properties and tags.
 */
package com.fenvetra.ee.rest.controller.request.spi.controller;

import com.fenvetra.ee.controller.api.constants.AgentType;
import com.fenvetra.ee.controller.api.constants.AppAgentOperationStatus;
import com.fenvetra.ee.controller.api.dto.AccountProfile;
import com.fenvetra.ee.controller.api.dto.ApplicationConfiguration;
import com.fenvetra.ee.controller.api.dto.ApplicationDiagnosticData;
import com.fenvetra.ee.controller.api.dto.EUMConfiguration;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.NodeResolutionInfo;
import com.fenvetra.ee.controller.api.dto.jmx.JMXMetricRule;
import com.fenvetra.ee.controller.api.dto.serviceendpoint.ServiceEndpointDefinition;
import com.fenvetra.ee.controller.api.dto.serviceendpoint.ServiceEndpointMatchConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BusinessTransaction;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.ProcessSnapshotNodeRequest;
import com.fenvetra.ee.rest.controller.request.AppAgentExitCallInfo;
import com.fenvetra.ee.rest.controller.request.AppAgentOperationInfo;
import com.fenvetra.ee.rest.controller.request.ApplicationDiagnosticDataInfo;
import com.fenvetra.ee.rest.controller.request.AsyncTransactionConfigs;
import com.fenvetra.ee.rest.controller.request.BTConfigurations;
import com.fenvetra.ee.rest.controller.request.CacheConfigurationInfo;
import com.fenvetra.ee.rest.controller.request.CustomExitPointDefinitons;
import com.fenvetra.ee.rest.controller.request.DataGathererConfigs;
import com.fenvetra.ee.rest.controller.request.InfoPointGathererConfigs;
import com.fenvetra.ee.rest.controller.request.LatestConfigChangeInfo;
import com.fenvetra.ee.rest.controller.request.MachinesIPPortConfig;
import com.fenvetra.ee.rest.controller.request.MemoryConfigurationInfo;
import com.fenvetra.ee.rest.controller.request.TagInfoSet;
import com.fenvetra.ee.rest.controller.request.TransactionMatchPointConfigurations;
import com.fenvetra.ee.rest.controller.request.spi.IAppAgentConfigurationRequest;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

public interface IAppAgentControllerConfigurationRequest extends IAppAgentConfigurationRequest, IAgentControllerRequest {
    boolean isComponentNodeSet();

    /**
     * Read together with setIPConfig below. The boolean passed there tells the implementation
     * whether the IP configuration changed.
     */
    long getIPConfigurationTimeStamp();

    void setIPConfig(MachinesIPPortConfig ipConfig, boolean ipConfigChanged);

    AppAgentExitCallInfo getExitCallInfoRequest();

    /**
     * Exit call info is read as a request and written back as a response through the same type.
     */
    void setExitCallInfoResponse(AppAgentExitCallInfo exitCallInfo);


    long getTransactionConfigurationTimeStamp();

    void setMatchPointConfigurations(TransactionMatchPointConfigurations matchPointConfigurations);

    /**
     * IDs are boxed Longs, so the collection can hold null entries and the implementation must
     * handle them.
     */
    void setBTIDsForOnDemandSnapshotCollection(Collection<Long> btIDsForOnDemandSnapshotCollection);

    /**
     * Sets application, component, node and agent version in one call.
     */
    void initializeAppAgent(String applicationName, String componentName, String nodeName, String agentVersion);

    void setReregisterAppAgent();


    String getUniqueHostInformation();

    String getInstallDir();

    String getJVMInfo();

    String getMachineInfo();

    String getApplicationName();

    String getApplicationComponentName();

    String getApplicationComponentNodeName();

    AgentType getAgentType();

    boolean isForceAgentRegistrationConfig();

    String getAgentVersion();

    String getServerVersion();

    /**
     * BT SLA configuration has two timestamps, originating and non-originating, and each matches
     * one of the two BT setters that follow.
     */
    long getBTSLAConfigTimestamp();

    long getBTSLAConfigNonOriginatingTimestamp();


    void setBTConfiguration(BTConfigurations btConfigurations);

    void setNonOriginatingBTConfiguration(BTConfigurations btConfigurations);

    void setApplicationConfiguration(ApplicationConfiguration serverConfiguration);

    /**
     * Declaring toString here adds no duty, because every implementation already inherits it from
     * Object.
     */
    String toString();

    long getDataGathererConfigTimestamp();

    void setDataGathererConfigurations(DataGathererConfigs dataGathererConfigs);

    long getInfoPointGathererConfigTimestamp();

    void setInfoPointGathererConfigurations(InfoPointGathererConfigs infoPointGathererConfigs);

    /**
     * A two-level map keyed by Long at each level, whose leaves are strings.
     */
    void setBTRuleSnapshotInfo(Map<Long, Map<Long, String>> btRuleSnapshotInfo);

    int getNumberOfLicenseUnits();

    long getCustomExitPointDefTimestamp();

    void setCustomExitPointDefinitions(CustomExitPointDefinitons exitPointDefinitions);

    long getCacheConfigurationInfoTimestamp();

    long getMemoryConfigurationInfoTimestamp();

    void setCacheConfigurationInfo(CacheConfigurationInfo cacheConfigurationInfo);

    void setMemoryConfigurationInfo(MemoryConfigurationInfo memoryConfigurationInfo);

    long getApplicationDiagnosticDataInfoTimestamp();

    void setApplicationDiagnosticDataInfo(ApplicationDiagnosticDataInfo applicationDiagnosticDataInfo);

    void setAppAgentOperationInfo(AppAgentOperationInfo operation);

    /**
     * Statuses are keyed by Long, one entry per operation ID.
     */
    Map<Long, AppAgentOperationStatus> getAppAgentOperationStatus();

    void setBackgroundTransactions(LatestConfigChangeInfo<Set<Long>> backgroundTransactions);

    void setTransactions(Collection<BusinessTransaction> businessTransactionConfigs);

    /**
     * The VM options, system properties, environment variables and node meta info are returned as
     * arrays, not collections.
     */
    String[] getVmStartupOptions();

    NameValuePair[] getVmSystemProperties();

    NameValuePair[] getEnvironmentVariables();

    NameValuePair[] getNodeMetaInfo();

    String getNodeUniqueId();


    /**
     * Map values are untyped Object arrays, so any code that reads them must know the element
     * layout.
     */
    void setOnDemandDiagnosticSessions(Map<Long, Object[]> map);


    void setUnResolvedBackendCallInfosMap(Map<Long, NodeResolutionInfo> unResolvedBackendCallInfosMap);

    /**
     * Deleted entity IDs are grouped under String keys.
     */
    void setDeletedEntities(Map<String, Set<Long>> deletedEntities);

    String[] getJMXDomains();

    /**
     * There are two JMX setters, one for the full rule set and one for updated rules, so they can
     * be applied separately.
     */
    void setJMXConfig(JMXMetricRule[] jmxDefinitions);

    void setUpdatedJMXConfig(JMXMetricRule[] updatedJmxDefinitions);

    boolean isReuseNodeName();

    String getNodeNamePrefix();

    void setServerId(String serverId);

    void setVendorId(String vendorId);

    void setAccountEdition(String accountEdition);

    void setControllerVersion(String controllerVersion);

    void setControllerProfile(String controllerProfile);

    void setEUMConfiguration(EUMConfiguration eumConfiguration);

    void setAccountProfile(AccountProfile accountProfile);

    long getAccountProfileTimestamp();

    void setThreadTasks(Collection<ApplicationDiagnosticData> threadTasks);

    void setStopAgentFromReporting(boolean stopAgentFromReporting);

    /**
     * Paired with setStopAgentFromReporting, so a value set there can be read back here.
     */
    boolean isStopAgentFromReporting();

    void setMaxMetricNameLength(int numberOfReportedCharsForMetricNaming);

    void setServiceEndPointDefinitions(ServiceEndpointDefinition[] endPointDefinitions);

    long getServiceEndPointConfigurationsTimeStamp();

    void setServiceEndpointMatchConfigs(ServiceEndpointMatchConfig[] endPointMatchConfigs);

    /**
     * Hotspot configuration is the only area here with both a getter and a setter for its data and
     * for its timestamp.
     */
    void setHotspotConfiguration(String hotspotConfiguration);

    String getHotspotConfiguration();

    void setHotspotConfigurationTimeStamp(long hotspotConfigTimeStamp);

    long getHotspotConfigurationTimeStamp();

    void setProcessSnapshotRequests(ProcessSnapshotNodeRequest[] processSnapshotNodeRequestsArr);

    void setAccountGUID(String guid);

    String getAccountGUID();

    void setControllerGUID(String guid);

    String getControllerGUID();

    /**
     * The parameter is named backgroundTransactions even though this method sets the
     * analytics-enabled BTs.
     */
    void setAnalyticsEnabledBTs(LatestConfigChangeInfo<Set<Long>> backgroundTransactions);

    void setCrossAppResolutionEnabled(boolean crossAppResolutionEnabled);

    void setDiscoveredBTLimit(int entityDefinitionLimit);

    void setAnalyticsDataGathererConfigurations(
            DataGathererConfigs analyticsDataGathererConfigs);

    long getAnalyticsDataGathererConfigTimestamp();

    void setAgentDisabled(boolean agentDisabled);

    void setAsyncTransactionConfigs(AsyncTransactionConfigs asyncTxConfigs);

    long getAsyncTransactionConfigChangeTimeStamp();

    /**
     * These configurations are passed as raw byte arrays, and the implementation gives them their
     * meaning.
     */
    void setMdsBasedNamingConfiguration(byte[] mdsBasedNamingConfiguration);

    void setAutoDiscoveryBackendConfig(byte[] autoDiscoveryBackendConfig);

    long getAutoDiscoveryBackendConfigTimestamp();

    AgentSupportedFeatures getAgentSupportedFeatures();

    void setTransactionMatchPointConfig(byte[] transactionMatchPointConfig);

    /**
     * Returns a boxed Integer, so callers must allow for null.
     */
    Integer getNumberOfVirtualCpus();

    /**
     * Tags have both a setter and a getter of the same TagInfoSet type.
     */
    void setTags(TagInfoSet tags);

    TagInfoSet getTags();

}
