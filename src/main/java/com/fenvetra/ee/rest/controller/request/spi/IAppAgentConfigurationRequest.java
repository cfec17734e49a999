package com.fenvetra.ee.rest.controller.request.spi;

import com.fenvetra.ee.controller.api.constants.AgentType;
import com.fenvetra.ee.controller.api.constants.AppAgentOperationStatus;
import com.fenvetra.ee.controller.api.dto.AccountProfile;
import com.fenvetra.ee.controller.api.dto.ApplicationConfiguration;
import com.fenvetra.ee.controller.api.dto.ApplicationDiagnosticData;
import com.fenvetra.ee.controller.api.dto.EUMConfiguration;
import com.fenvetra.ee.controller.api.dto.ErrorConfiguration;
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
import com.fenvetra.ee.rest.controller.request.ExcludedBT;
import com.fenvetra.ee.rest.controller.request.InfoPointGathererConfigs;
import com.fenvetra.ee.rest.controller.request.LatestConfigChangeInfo;
import com.fenvetra.ee.rest.controller.request.MachinesIPPortConfig;
import com.fenvetra.ee.rest.controller.request.MemoryConfigurationInfo;
import com.fenvetra.ee.rest.controller.request.TagInfoSet;
import com.fenvetra.ee.rest.controller.request.spi.controller.AgentSupportedFeatures;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * The configuration request of an app agent node: what the agent sends (its identity, what it
 * already has, by timestamp) and, on the answer, the configuration the controller returns.
 */
public interface IAppAgentConfigurationRequest extends IAgentRequest, IAppAgentRequest {

    /** The transaction match point configuration (XML) of the answer, or null. */
    String getMatchPointConfigurations();

    /** The error configuration of the application configuration in the answer, or null. */
    ErrorConfiguration getErrorConfig();

    /** The host the node runs on and the node's own id on that host. */
    void setHostIdentifyingInfo(String hostIdentifyingInfo, String nodeUniqueLocalId);

    /** Asks the controller to reuse a node name that starts with the prefix. */
    void setReuseNodeName(String nodeNamePrefix);

    /**
     * There is no setter here to clear reuse; setReuseNodeName takes only the prefix.
     */
    boolean isReuseNodeName();

    /** Marks the node as short-lived, so the controller may remove it soon after it goes away. */
    void markEphemeral();

    /**
     * markEphemeral takes no argument, so once marked the node cannot be unmarked through this
     * interface.
     */
    boolean isEphemeral();

    /**
     * Takes no argument, so through this interface the flag can only be raised, never cleared.
     */
    void setInitialAgentRegistrationAttempt();

    boolean isInitialAgentRegistrationAttempt();

    /**
     * Feature names mapped to a flag; read back as one AgentSupportedFeatures object.
     */
    void addOrUpdateSupportedFeatures(Map<String, Boolean> features);

    AgentSupportedFeatures getAgentSupportedFeatures();

    /**
     * Like the other long timestamps here, this tells which version of one kind of configuration
     * the agent already has.
     */
    long getApplicationConfigTimestamp();

    void setApplicationConfigTimestamp(long value);

    boolean isFullConfigUpdateRequested();

    void setFullConfigUpdateRequested(boolean value);

    String getUniqueHostInformation();

    void setUniqueHostInformation(String value);

    String getInstallDir();

    void setInstallDir(String value);

    String getJVMInfo();

    void setJVMInfo(String value);

    String getMachineInfo();

    void setMachineInfo(String value);

    String getApplicationName();

    void setApplicationName(String value);

    String getApplicationComponentName();

    void setApplicationComponentName(String value);

    String getApplicationComponentNodeName();

    void setApplicationComponentNodeName(String value);

    AgentType getAgentType();

    void setAgentType(AgentType value);

    boolean isForceAgentRegistrationConfig();

    void setForceAgentRegistrationConfig(boolean value);

    String getAgentVersion();

    void setAgentVersion(String value);

    String getServerVersion();

    void setServerVersion(String value);

    /**
     * Kept apart from the timestamp inside the MachinesIPPortConfig that getBinaryIPConfig
     * returns.
     */
    long getIPConfigurationTimeStamp();

    void setIPConfigurationTimeStamp(long value);

    /**
     * The same type serves both directions: the request side is what the agent sends, the response
     * side what comes back.
     */
    AppAgentExitCallInfo getExitCallInfoRequest();

    void setExitCallInfoRequest(AppAgentExitCallInfo value);

    AppAgentExitCallInfo getExitCallInfoResponse();

    void setExitCallInfoResponse(AppAgentExitCallInfo value);

    long getTransactionConfigurationTimeStamp();

    void setTransactionConfigurationTimeStamp(long value);

    /**
     * The originating and non-originating BTSLA timestamps are kept separately.
     */
    long getBTSLAConfigTimestamp();

    void setBTSLAConfigTimestamp(long value);

    long getBTSLAConfigNonOriginatingTimestamp();

    void setBTSLAConfigNonOriginatingTimestamp(long value);

    long getDataGathererConfigTimestamp();

    void setDataGathererConfigTimestamp(long value);

    long getInfoPointGathererConfigTimestamp();

    void setInfoPointGathererConfigTimestamp(long value);

    int getNumberOfLicenseUnits();

    void setNumberOfLicenseUnits(int value);

    long getCustomExitPointDefTimestamp();

    void setCustomExitPointDefTimestamp(long value);

    long getCacheConfigurationInfoTimestamp();

    void setCacheConfigurationInfoTimestamp(long value);

    /**
     * Kept apart from MemoryConfigurationInfo's own timestamp.
     */
    long getMemoryConfigurationInfoTimestamp();

    void setMemoryConfigurationInfoTimestamp(long value);

    long getApplicationDiagnosticDataInfoTimestamp();

    void setApplicationDiagnosticDataInfoTimestamp(long value);

    Map<Long, AppAgentOperationStatus> getAppAgentOperationStatus();

    void setAppAgentOperationStatus(Map<Long, AppAgentOperationStatus> value);

    String[] getVmStartupOptions();

    void setVmStartupOptions(String[] value);

    NameValuePair[] getVmSystemProperties();

    void setVmSystemProperties(NameValuePair[] value);

    NameValuePair[] getEnvironmentVariables();

    void setEnvironmentVariables(NameValuePair[] value);

    NameValuePair[] getNodeMetaInfo();

    void setNodeMetaInfo(NameValuePair[] value);

    String getNodeUniqueId();

    void setNodeUniqueId(String value);

    String[] getJMXDomains();

    void setJMXDomains(String[] value);

    String getNodeNamePrefix();

    void setNodeNamePrefix(String value);

    long getAccountProfileTimestamp();

    void setAccountProfileTimestamp(long value);

    long getServiceEndPointConfigurationsTimeStamp();

    void setServiceEndPointConfigurationsTimeStamp(long value);

    String getHotspotConfiguration();

    void setHotspotConfiguration(String value);

    long getHotspotConfigurationTimeStamp();

    void setHotspotConfigurationTimeStamp(long value);

    String getAccountGUID();

    void setAccountGUID(String value);

    String getControllerGUID();

    void setControllerGUID(String value);

    /**
     * The analytics data gatherers use the same DataGathererConfigs type as the plain ones, but
     * their own timestamp.
     */
    long getAnalyticsDataGathererConfigTimestamp();

    void setAnalyticsDataGathererConfigTimestamp(long value);

    long getAsyncTransactionConfigChangeTimeStamp();

    void setAsyncTransactionConfigChangeTimeStamp(long value);

    long getAutoDiscoveryBackendConfigTimestamp();

    void setAutoDiscoveryBackendConfigTimestamp(long value);

    /**
     * Boxed, so unlike the int getters here it can return null.
     */
    Integer getNumberOfVirtualCpus();

    void setNumberOfVirtualCpus(Integer value);

    TagInfoSet getTags();

    void setTags(TagInfoSet value);

    boolean isAutoResolution();

    void setAutoResolution(boolean value);

    /**
     * Carries its own timestamp and a map of machine name to address arrays.
     */
    MachinesIPPortConfig getBinaryIPConfig();

    void setBinaryIPConfig(MachinesIPPortConfig value);

    boolean isIPConfigChanged();

    void setIPConfigChanged(boolean value);

    /**
     * A Collection, so whether ids repeat and in what order depends on the collection the caller
     * passes.
     */
    Collection<Long> getBTIDsForOnDemandSnapshotCollection();

    void setBTIDsForOnDemandSnapshotCollection(Collection<Long> value);

    BTConfigurations getBTConfigurations();

    void setBTConfigurations(BTConfigurations value);

    /**
     * Same type as getBTConfigurations; the two are kept separately.
     */
    BTConfigurations getNonOriginatingBTConfiguration();

    void setNonOriginatingBTConfiguration(BTConfigurations value);

    ApplicationConfiguration getApplicationConfiguration();

    void setApplicationConfiguration(ApplicationConfiguration value);

    DataGathererConfigs getDataGathererConfigurations();

    void setDataGathererConfigurations(DataGathererConfigs value);

    InfoPointGathererConfigs getInfoPointGathererConfigurations();

    void setInfoPointGathererConfigurations(InfoPointGathererConfigs value);

    /**
     * Nested maps keyed by Long at both levels; the diagnostic session variant below holds String
     * arrays instead of single strings.
     */
    Map<Long, Map<Long, String>> getBTRuleSnapshotInfo();

    void setBTRuleSnapshotInfo(Map<Long, Map<Long, String>> value);

    Map<Long, Map<Long, String[]>> getBTRuleDiagnosticSessions();

    void setBTRuleDiagnosticSessions(Map<Long, Map<Long, String[]>> value);

    CustomExitPointDefinitons getCustomExitPointDefinitons();

    void setCustomExitPointDefinitons(CustomExitPointDefinitons value);

    CacheConfigurationInfo getCacheConfigurationInfo();

    void setCacheConfigurationInfo(CacheConfigurationInfo value);

    MemoryConfigurationInfo getMemoryConfigurationInfo();

    void setMemoryConfigurationInfo(MemoryConfigurationInfo value);

    ApplicationDiagnosticDataInfo getApplicationDiagnosticDataInfo();

    void setApplicationDiagnosticDataInfo(ApplicationDiagnosticDataInfo value);

    AppAgentOperationInfo getAppAgentOperationInfo();

    void setAppAgentOperationInfo(AppAgentOperationInfo value);

    /**
     * The id set comes wrapped with its own change time, unlike most values here whose timestamps
     * are separate getters.
     */
    LatestConfigChangeInfo<Set<Long>> getBackgroundTransactions();

    void setBackgroundTransactions(LatestConfigChangeInfo<Set<Long>> value);

    Collection<BusinessTransaction> getTransactions();

    void setTransactions(Collection<BusinessTransaction> value);

    /**
     * Values are untyped Object arrays; callers must know the element types.
     */
    Map<Long, Object[]> getOnDemandDiagnosticSessions();

    void setOnDemandDiagnosticSessions(Map<Long, Object[]> value);

    Map<Long, NodeResolutionInfo> getUnResolvedBackendCallInfosMap();

    void setUnResolvedBackendCallInfosMap(Map<Long, NodeResolutionInfo> value);

    Map<String, Set<Long>> getDeletedEntities();

    void setDeletedEntities(Map<String, Set<Long>> value);

    JMXMetricRule[] getJMXConfig();

    void setJMXConfig(JMXMetricRule[] value);

    /**
     * Same element type as getJMXConfig; both can be set on one request.
     */
    JMXMetricRule[] getUpdatedJMXConfig();

    void setUpdatedJMXConfig(JMXMetricRule[] value);

    String getServerId();

    void setServerId(String value);

    String getVendorId();

    void setVendorId(String value);

    String getAccountEdition();

    void setAccountEdition(String value);

    String getControllerVersion();

    void setControllerVersion(String value);

    String getControllerProfile();

    void setControllerProfile(String value);

    EUMConfiguration getEUMConfiguration();

    void setEUMConfiguration(EUMConfiguration value);

    AccountProfile getAccountProfile();

    void setAccountProfile(AccountProfile value);

    Collection<ApplicationDiagnosticData> getThreadTasks();

    void setThreadTasks(Collection<ApplicationDiagnosticData> value);

    boolean isStopAgentFromReporting();

    void setStopAgentFromReporting(boolean value);

    int getMaxMetricNameLength();

    void setMaxMetricNameLength(int value);

    ServiceEndpointDefinition[] getServiceEndPointDefinitions();

    void setServiceEndPointDefinitions(ServiceEndpointDefinition[] value);

    ServiceEndpointMatchConfig[] getServiceEndpointMatchConfigs();

    void setServiceEndpointMatchConfigs(ServiceEndpointMatchConfig[] value);

    ProcessSnapshotNodeRequest[] getProcessSnapshotRequests();

    void setProcessSnapshotRequests(ProcessSnapshotNodeRequest[] value);

    LatestConfigChangeInfo<Set<Long>> getAnalyticsEnabledBTs();

    void setAnalyticsEnabledBTs(LatestConfigChangeInfo<Set<Long>> value);

    boolean isCrossAppResolutionEnabled();

    void setCrossAppResolutionEnabled(boolean value);

    int getDiscoveredBTLimit();

    void setDiscoveredBTLimit(int value);

    DataGathererConfigs getAnalyticsDataGathererConfigurations();

    void setAnalyticsDataGathererConfigurations(DataGathererConfigs value);

    /**
     * A flag separate from isStopAgentFromReporting; the two are set independently.
     */
    boolean isAgentDisabled();

    void setAgentDisabled(boolean value);

    AsyncTransactionConfigs getAsyncTransactionConfigs();

    void setAsyncTransactionConfigs(AsyncTransactionConfigs value);

    /**
     * The three byte[] configurations are opaque bytes on this interface; their format is set by
     * the code that produces and reads them.
     */
    byte[] getMdsBasedNamingConfiguration();

    void setMdsBasedNamingConfiguration(byte[] value);

    byte[] getAutoDiscoveryBackendConfig();

    void setAutoDiscoveryBackendConfig(byte[] value);

    /**
     * A byte form, separate from the String returned by getMatchPointConfigurations.
     */
    byte[] getTransactionMatchPointConfig();

    void setTransactionMatchPointConfig(byte[] value);

    /**
     * A Set, so equal ExcludedBT entries appear once, by ExcludedBT's own equality.
     */
    Set<ExcludedBT> getBTNameExcludes();

    void setBTNameExcludes(Set<ExcludedBT> value);
}
