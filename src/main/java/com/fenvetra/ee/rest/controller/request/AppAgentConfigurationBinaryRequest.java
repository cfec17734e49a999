package com.fenvetra.ee.rest.controller.request;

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
import com.fenvetra.ee.rest.controller.request.spi.controller.AgentSupportedFeatures;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import com.fenvetra.ee.rest.RequestReadException;
import com.fenvetra.ee.rest.ResponseReadException;
import com.fenvetra.ee.rest.controller.request.spi.AppAgentConfigRequestConstants;
import com.fenvetra.ee.rest.controller.request.spi.controller.IAppAgentControllerConfigurationRequest;
import com.fenvetra.ee.util.logging.ILogger;
import com.fenvetra.ee.util.spi.IHttpExecutionResponse;

import javax.servlet.http.HttpServletRequest;

/**
 * The configuration request of an app agent node, sent to "/controller/instance/id/appagentconfig".
 * Every value is one entry of the keyed payload; the agent fills what it knows and the timestamps
 * of the configuration it holds, and the controller's answer carries the parts that changed.
 */
public class AppAgentConfigurationBinaryRequest extends ABinaryControllerRequest implements IAppAgentControllerConfigurationRequest {

    /**
     * Each key string below is the entry name on the wire; renaming one breaks exchange with a
     * peer still using the old name. Every value stored must be serializable, or encodePayload
     * fails when the request is sent.
     */
    public static final String APP_AGENT_CONFIG_SUFFIX = "appagentconfig";

    /**
     * Holds the XML text of the match point configurations; TRANSACTION_MATCH_POINT_CONFIG_KEY is
     * a separate entry holding bytes.
     */
    static final String MATCH_POINT_CONFIGURATIONS_KEY = "transaction-match-point-configurations";

    static final String REUSE_NODE_NAME_KEY = "reuse-node-name";

    static final String EPHEMERAL_NODE_KEY = "ephemeral-node";

    static final String REREGISTER_APP_AGENT_KEY = "reregister-app-agent";

    static final String SUPPORTED_FEATURES_KEY = "agent-supported-features";

    /**
     * Written by both setHostIdentifyingInfo and setUniqueHostInformation; the later call wins.
     */
    static final String HOST_IDENTIFYING_INFO_KEY = "unique-host-identifier";

    static final String APPLICATION_CONFIG_TIMESTAMP_KEY = "application-config-timestamp";
    static final String FULL_CONFIG_UPDATE_REQUESTED_KEY = "full-config-update-requested";
    static final String INSTALL_DIR_KEY = "install-dir";
    static final String JVM_INFO_KEY = "jvm-info";
    static final String MACHINE_INFO_KEY = "machine-info";
    static final String APPLICATION_NAME_KEY = "application-name";
    static final String APPLICATION_COMPONENT_NAME_KEY = "application-component-name";
    static final String APPLICATION_COMPONENT_NODE_NAME_KEY = "application-component-node-name";
    static final String AGENT_TYPE_KEY = "agent-type";
    static final String FORCE_AGENT_REGISTRATION_KEY = "force-agent-registration";
    static final String AGENT_VERSION_KEY = "agent-version";
    static final String SERVER_VERSION_KEY = "server-version";
    static final String IP_CONFIGURATION_TIMESTAMP_KEY = "ip-configuration-timestamp";
    static final String EXIT_CALL_INFO_REQUEST_KEY = "exit-call-info-request";
    static final String EXIT_CALL_INFO_RESPONSE_KEY = "exit-call-info-response";
    static final String TRANSACTION_CONFIGURATION_TIMESTAMP_KEY = "transaction-configuration-timestamp";
    static final String BT_SLA_CONFIG_TIMESTAMP_KEY = "bt-sla-config-timestamp";
    static final String BT_SLA_CONFIG_NON_ORIGINATING_TIMESTAMP_KEY = "bt-sla-config-non-originating-timestamp";
    static final String DATA_GATHERER_CONFIG_TIMESTAMP_KEY = "data-gatherer-config-timestamp";
    static final String INFO_POINT_GATHERER_CONFIG_TIMESTAMP_KEY = "info-point-gatherer-config-timestamp";
    static final String NUMBER_OF_LICENSE_UNITS_KEY = "number-of-license-units";
    static final String CUSTOM_EXIT_POINT_DEFINITION_TIMESTAMP_KEY = "custom-exit-point-definition-timestamp";
    static final String CACHE_CONFIGURATION_INFO_TIMESTAMP_KEY = "cache-configuration-info-timestamp";
    static final String MEMORY_CONFIGURATION_INFO_TIMESTAMP_KEY = "memory-configuration-info-timestamp";
    static final String APPLICATION_DIAGNOSTIC_DATA_INFO_TIMESTAMP_KEY = "application-diagnostic-data-info-timestamp";
    static final String APP_AGENT_OPERATION_STATUS_KEY = "app-agent-operation-status";
    static final String VM_STARTUP_OPTIONS_KEY = "vm-startup-options";
    static final String VM_SYSTEM_PROPERTIES_KEY = "vm-system-properties";
    static final String ENVIRONMENT_VARIABLES_KEY = "environment-variables";
    static final String NODE_META_INFO_KEY = "node-meta-info";
    /**
     * Written by both setHostIdentifyingInfo and setNodeUniqueId.
     */
    static final String NODE_UNIQUE_LOCAL_ID_KEY = "node-unique-local-id";
    static final String JMX_DOMAINS_KEY = "jmx-domains";
    /**
     * Written by both setReuseNodeName and setNodeNamePrefix.
     */
    static final String NODE_NAME_PREFIX_KEY = "node-name-prefix";
    static final String ACCOUNT_PROFILE_TIMESTAMP_KEY = "account-profile-timestamp";
    static final String SERVICE_ENDPOINT_CONFIGURATIONS_TIMESTAMP_KEY = "service-endpoint-configurations-timestamp";
    static final String HOTSPOT_CONFIGURATION_KEY = "hotspot-configuration";
    static final String HOTSPOT_CONFIGURATION_TIMESTAMP_KEY = "hotspot-configuration-timestamp";
    static final String ACCOUNT_GUID_KEY = "account-guid";
    static final String CONTROLLER_GUID_KEY = "controller-guid";
    static final String ANALYTICS_DATA_GATHERER_CONFIG_TIMESTAMP_KEY = "analytics-data-gatherer-config-timestamp";
    static final String ASYNC_TRANSACTION_CONFIG_CHANGE_TIMESTAMP_KEY = "async-transaction-config-change-timestamp";
    static final String AUTO_DISCOVERY_BACKEND_CONFIG_TIMESTAMP_KEY = "auto-discovery-backend-config-timestamp";
    static final String NUMBER_OF_VCPUS_KEY = "number-of-vcpus";
    static final String TAGS_KEY = "tags";
    static final String AUTO_RESOLUTION_KEY = "auto-resolution";
    /**
     * Written by both setIPConfig and setBinaryIPConfig.
     */
    static final String IP_CONFIG_KEY = "ip-config";
    static final String IP_CONFIG_CHANGED_KEY = "ip-config-changed";
    static final String BT_IDS_FOR_ON_DEMAND_SNAPSHOT_COLLECTION_KEY = "bt-ids-for-on-demand-snapshot-collection";
    /**
     * Written by both setBTConfiguration and setBTConfigurations.
     */
    static final String BT_CONFIGURATIONS_KEY = "bt-configurations";
    static final String NON_ORIGINATING_BT_CONFIGURATIONS_KEY = "non-originating-bt-configurations";
    static final String APPLICATION_CONFIGURATION_KEY = "application-configuration";
    static final String DATA_GATHERER_CONFIG_KEY = "data-gatherer-config";
    static final String INFO_POINT_GATHERER_CONFIG_KEY = "info-point-gatherer-config";
    static final String BT_RULE_SNAPSHOT_INFO_KEY = "bt-rule-snapshot-info";
    static final String BT_RULE_DIAGNOSTIC_SESSIONS_KEY = "bt-rule-diagnostic-sessions";
    /**
     * Written by both setCustomExitPointDefinitions and setCustomExitPointDefinitons.
     */
    static final String CUSTOM_EXIT_POINT_DEFINITIONS_KEY = "custom-exit-point-definitions";
    static final String CACHE_CONFIGURATION_INFO_KEY = "cache-configuration-info";
    static final String MEMORY_CONFIGURATION_INFO_KEY = "memory-configuration-info";
    static final String APPLICATION_DIAGNOSTIC_DATA_INFO_KEY = "application-diagnostic-data-info";
    static final String APP_AGENT_OPERATION_INFO_KEY = "app-agent-operation-info";
    static final String BACKGROUND_TRANSACTIONS_KEY = "background-transactions";
    static final String BUSINESS_TRANSACTIONS_KEY = "business-transactions";
    static final String ON_DEMAND_DIAGNOSTIC_SESSIONS_KEY = "on-demand-diagnostic-sessions";
    static final String UNRESOLVED_BACKEND_CALL_INFOS_KEY = "unresolved-backend-call-infos";
    static final String DELETED_ENTITIES_KEY = "deleted-entities";
    static final String JMX_CONFIG_KEY = "jmx-config";
    static final String UPDATED_JMX_CONFIG_KEY = "updated-jmx-config";
    static final String SERVER_ID_KEY = "server-id";
    static final String VENDOR_ID_KEY = "vendor-id";
    static final String ACCOUNT_EDITION_KEY = "account-edition";
    static final String CONTROLLER_VERSION_KEY = "controller-version";
    static final String CONTROLLER_PROFILE_KEY = "controller-profile";
    static final String EUM_CONFIGURATION_KEY = "eum-configuration";
    static final String ACCOUNT_PROFILE_KEY = "account-profile";
    static final String THREAD_TASKS_KEY = "thread-tasks";
    static final String STOP_AGENT_FROM_REPORTING_KEY = "stop-agent-from-reporting";
    static final String MAX_METRIC_NAME_LENGTH_KEY = "max-metric-name-length";
    static final String SERVICE_ENDPOINT_DEFINITIONS_KEY = "service-endpoint-definitions";
    static final String SERVICE_ENDPOINT_MATCH_CONFIGS_KEY = "service-endpoint-match-configs";
    static final String PROCESS_SNAPSHOT_REQUESTS_KEY = "process-snapshot-requests";
    static final String ANALYTICS_ENABLED_TRANSACTIONS_KEY = "analytics-enabled-transactions";
    static final String CROSS_APP_RESOLUTION_ENABLED_KEY = "cross-app-resolution-enabled";
    static final String DISCOVERED_BT_LIMIT_KEY = "discovered-bt-limit";
    static final String ANALYTICS_DATA_GATHERER_CONFIG_KEY = "analytics-data-gatherer-config";
    static final String AGENT_DISABLED_KEY = "agent-disabled";
    static final String ASYNC_TRANSACTION_CONFIGS_KEY = "async-transaction-configs";
    static final String MDS_BASED_NAMING_CONFIGURATION_KEY = "mds-based-naming-configuration";
    static final String AUTO_DISCOVERY_BACKEND_CONFIG_KEY = "auto-discovery-backend-config";
    static final String TRANSACTION_MATCH_POINT_CONFIG_KEY = "transaction-match-point-config";
    static final String BT_NAME_EXCLUDES_KEY = "bt-name-excludes";

    /**
     * The logger comes first here, unlike in the superclass constructor.
     */
    public AppAgentConfigurationBinaryRequest(ILogger logger, String controllerHost, int port, String machineId) {
        super(controllerHost, port, machineId, logger);
        // Only this constructor appends the suffix; the response and servlet constructors leave
        // url as the superclass set it.
        this.url = this.url + "/" + APP_AGENT_CONFIG_SUFFIX;
    }

    public AppAgentConfigurationBinaryRequest(IHttpExecutionResponse response, ILogger logger) throws ResponseReadException {
        super(response, logger);
    }

    public AppAgentConfigurationBinaryRequest(HttpServletRequest servletRequest, ILogger logger) throws RequestReadException {
        super(servletRequest, logger);
    }

    /**
     * An empty request with no url, used to build an answer on the controller side.
     */
    public AppAgentConfigurationBinaryRequest(ILogger logger) {
        super(logger);
    }

    @Override
    protected String getName() {
        return "App Agent Configuration";
    }

    @Override
    public boolean isComponentNodeSet() {
        // Missing, unparsable, zero and negative ids all count as not set.
        return getComponentNodeId() > 0;
    }

    @Override
    public void setIPConfig(MachinesIPPortConfig ipConfig, boolean ipConfigChanged) {
        // Writes two entries; the changed flag is stored even when ipConfig is null.
        setBinaryIPConfig(ipConfig);
        setIPConfigChanged(ipConfigChanged);
    }

    @Override
    public void setMatchPointConfigurations(TransactionMatchPointConfigurations matchPointConfigurations) {
        // Only the XML text is kept, so the getter returns a String, not the object; a null
        // argument stores a null entry rather than removing the key.
        payload.put(MATCH_POINT_CONFIGURATIONS_KEY, matchPointConfigurations == null ? null : matchPointConfigurations.getConfigXML());
    }

    @Override
    public String getMatchPointConfigurations() {
        return (String) payload.get(MATCH_POINT_CONFIGURATIONS_KEY);
    }

    @Override
    public ErrorConfiguration getErrorConfig() {
        // There is no entry of its own; the value comes from the application configuration and is
        // null when that is missing.
        ApplicationConfiguration configuration = getApplicationConfiguration();
        return configuration == null ? null : configuration.getErrorConfig();
    }

    @Override
    public void initializeAppAgent(String applicationName, String componentName, String nodeName, String agentVersion) {
        // Each name goes into its own entry; null arguments are stored as null entries.
        setApplicationName(applicationName);
        setApplicationComponentName(componentName);
        setApplicationComponentNodeName(nodeName);
        setAgentVersion(agentVersion);
    }

    @Override
    public void setReregisterAppAgent() {
        // Only ever set to true here; no setter of this class clears it.
        payload.put(REREGISTER_APP_AGENT_KEY, Boolean.TRUE);
    }

    public boolean isReregisterAppAgent() {
        return Boolean.TRUE.equals(payload.get(REREGISTER_APP_AGENT_KEY));
    }

    @Override
    public void setBTConfiguration(BTConfigurations btConfigurations) {
        // Same entry as setBTConfigurations.
        setBTConfigurations(btConfigurations);
    }

    @Override
    public void setCustomExitPointDefinitions(CustomExitPointDefinitons exitPointDefinitions) {
        // Same entry as setCustomExitPointDefinitons.
        setCustomExitPointDefinitons(exitPointDefinitions);
    }

    @Override
    public void setHostIdentifyingInfo(String hostIdentifyingInfo, String nodeUniqueLocalId) {
        // Same entry as setUniqueHostInformation; the local id goes to the node unique id entry.
        payload.put(HOST_IDENTIFYING_INFO_KEY, hostIdentifyingInfo);
        setNodeUniqueId(nodeUniqueLocalId);
    }

    @Override
    public void setReuseNodeName(String nodeNamePrefix) {
        // The flag is set even when the prefix is null; a later setNodeNamePrefix changes only the
        // prefix.
        payload.put(REUSE_NODE_NAME_KEY, Boolean.TRUE);
        setNodeNamePrefix(nodeNamePrefix);
    }

    @Override
    public boolean isReuseNodeName() {
        return Boolean.TRUE.equals(payload.get(REUSE_NODE_NAME_KEY));
    }

    @Override
    public void markEphemeral() {
        // Like the other marker setters, this only ever sets true.
        payload.put(EPHEMERAL_NODE_KEY, Boolean.TRUE);
    }

    @Override
    public boolean isEphemeral() {
        return Boolean.TRUE.equals(payload.get(EPHEMERAL_NODE_KEY));
    }

    @Override
    public void setInitialAgentRegistrationAttempt() {
        // The key comes from the shared constants rather than from this class.
        payload.put(AppAgentConfigRequestConstants.INITIAL_AGENT_REGISTRATION_ATTEMPT, Boolean.TRUE);
    }

    @Override
    public boolean isInitialAgentRegistrationAttempt() {
        return Boolean.TRUE.equals(payload.get(AppAgentConfigRequestConstants.INITIAL_AGENT_REGISTRATION_ATTEMPT));
    }

    @Override
    public void addOrUpdateSupportedFeatures(Map<String, Boolean> features) {
        // Created and stored before merging, so the new features end up in the payload; an
        // existing object is changed in place.
        AgentSupportedFeatures supported = getAgentSupportedFeatures();
        if (supported == null) {
            supported = new AgentSupportedFeatures();
            payload.put(SUPPORTED_FEATURES_KEY, supported);
        }
        supported.addOrUpdate(features);
    }

    @Override
    public AgentSupportedFeatures getAgentSupportedFeatures() {
        return (AgentSupportedFeatures) payload.get(SUPPORTED_FEATURES_KEY);
    }

    @Override
    public long getApplicationConfigTimestamp() {
        // Missing reads as 0. Like every timestamp getter here, the stored value must be a Long;
        // an Integer put through setPayload would throw ClassCastException.
        Long value = (Long) payload.get(APPLICATION_CONFIG_TIMESTAMP_KEY);
        return value == null ? 0L : value.longValue();
    }

    @Override
    public void setApplicationConfigTimestamp(long value) {
        // Boxed as Long so the getter's cast holds after a round trip through serialization.
        payload.put(APPLICATION_CONFIG_TIMESTAMP_KEY, Long.valueOf(value));
    }

    @Override
    public boolean isFullConfigUpdateRequested() {
        // Missing reads as false; a stored string "true" would throw ClassCastException, unlike
        // the status check.
        Boolean value = (Boolean) payload.get(FULL_CONFIG_UPDATE_REQUESTED_KEY);
        return value == null ? false : value.booleanValue();
    }

    @Override
    public void setFullConfigUpdateRequested(boolean value) {
        // Always stores an explicit Boolean, so false is sent too rather than left out.
        payload.put(FULL_CONFIG_UPDATE_REQUESTED_KEY, Boolean.valueOf(value));
    }

    @Override
    public String getUniqueHostInformation() {
        // Same entry that setHostIdentifyingInfo writes.
        return (String) payload.get(HOST_IDENTIFYING_INFO_KEY);
    }

    @Override
    public void setUniqueHostInformation(String value) {
        payload.put(HOST_IDENTIFYING_INFO_KEY, value);
    }

    @Override
    public String getInstallDir() {
        return (String) payload.get(INSTALL_DIR_KEY);
    }

    @Override
    public void setInstallDir(String value) {
        payload.put(INSTALL_DIR_KEY, value);
    }

    @Override
    public String getJVMInfo() {
        return (String) payload.get(JVM_INFO_KEY);
    }

    @Override
    public void setJVMInfo(String value) {
        payload.put(JVM_INFO_KEY, value);
    }

    @Override
    public String getMachineInfo() {
        return (String) payload.get(MACHINE_INFO_KEY);
    }

    @Override
    public void setMachineInfo(String value) {
        payload.put(MACHINE_INFO_KEY, value);
    }

    @Override
    public String getApplicationName() {
        return (String) payload.get(APPLICATION_NAME_KEY);
    }

    @Override
    public void setApplicationName(String value) {
        payload.put(APPLICATION_NAME_KEY, value);
    }

    @Override
    public String getApplicationComponentName() {
        return (String) payload.get(APPLICATION_COMPONENT_NAME_KEY);
    }

    @Override
    public void setApplicationComponentName(String value) {
        payload.put(APPLICATION_COMPONENT_NAME_KEY, value);
    }

    @Override
    public String getApplicationComponentNodeName() {
        return (String) payload.get(APPLICATION_COMPONENT_NODE_NAME_KEY);
    }

    @Override
    public void setApplicationComponentNodeName(String value) {
        payload.put(APPLICATION_COMPONENT_NODE_NAME_KEY, value);
    }

    @Override
    public AgentType getAgentType() {
        return (AgentType) payload.get(AGENT_TYPE_KEY);
    }

    @Override
    public void setAgentType(AgentType value) {
        payload.put(AGENT_TYPE_KEY, value);
    }

    @Override
    public boolean isForceAgentRegistrationConfig() {
        Boolean value = (Boolean) payload.get(FORCE_AGENT_REGISTRATION_KEY);
        return value == null ? false : value.booleanValue();
    }

    @Override
    public void setForceAgentRegistrationConfig(boolean value) {
        payload.put(FORCE_AGENT_REGISTRATION_KEY, Boolean.valueOf(value));
    }

    @Override
    public String getAgentVersion() {
        return (String) payload.get(AGENT_VERSION_KEY);
    }

    @Override
    public void setAgentVersion(String value) {
        payload.put(AGENT_VERSION_KEY, value);
    }

    @Override
    public String getServerVersion() {
        return (String) payload.get(SERVER_VERSION_KEY);
    }

    @Override
    public void setServerVersion(String value) {
        payload.put(SERVER_VERSION_KEY, value);
    }

    @Override
    public long getIPConfigurationTimeStamp() {
        Long value = (Long) payload.get(IP_CONFIGURATION_TIMESTAMP_KEY);
        return value == null ? 0L : value.longValue();
    }

    @Override
    public void setIPConfigurationTimeStamp(long value) {
        payload.put(IP_CONFIGURATION_TIMESTAMP_KEY, Long.valueOf(value));
    }

    @Override
    public AppAgentExitCallInfo getExitCallInfoRequest() {
        // Request and response exit call info use separate entries, so one payload can carry both.
        return (AppAgentExitCallInfo) payload.get(EXIT_CALL_INFO_REQUEST_KEY);
    }

    @Override
    public void setExitCallInfoRequest(AppAgentExitCallInfo value) {
        payload.put(EXIT_CALL_INFO_REQUEST_KEY, value);
    }

    @Override
    public AppAgentExitCallInfo getExitCallInfoResponse() {
        // Kept apart from the request entry above.
        return (AppAgentExitCallInfo) payload.get(EXIT_CALL_INFO_RESPONSE_KEY);
    }

    @Override
    public void setExitCallInfoResponse(AppAgentExitCallInfo value) {
        payload.put(EXIT_CALL_INFO_RESPONSE_KEY, value);
    }

    @Override
    public long getTransactionConfigurationTimeStamp() {
        Long value = (Long) payload.get(TRANSACTION_CONFIGURATION_TIMESTAMP_KEY);
        return value == null ? 0L : value.longValue();
    }

    @Override
    public void setTransactionConfigurationTimeStamp(long value) {
        payload.put(TRANSACTION_CONFIGURATION_TIMESTAMP_KEY, Long.valueOf(value));
    }

    @Override
    public long getBTSLAConfigTimestamp() {
        Long value = (Long) payload.get(BT_SLA_CONFIG_TIMESTAMP_KEY);
        return value == null ? 0L : value.longValue();
    }

    @Override
    public void setBTSLAConfigTimestamp(long value) {
        payload.put(BT_SLA_CONFIG_TIMESTAMP_KEY, Long.valueOf(value));
    }

    @Override
    public long getBTSLAConfigNonOriginatingTimestamp() {
        Long value = (Long) payload.get(BT_SLA_CONFIG_NON_ORIGINATING_TIMESTAMP_KEY);
        return value == null ? 0L : value.longValue();
    }

    @Override
    public void setBTSLAConfigNonOriginatingTimestamp(long value) {
        payload.put(BT_SLA_CONFIG_NON_ORIGINATING_TIMESTAMP_KEY, Long.valueOf(value));
    }

    @Override
    public long getDataGathererConfigTimestamp() {
        Long value = (Long) payload.get(DATA_GATHERER_CONFIG_TIMESTAMP_KEY);
        return value == null ? 0L : value.longValue();
    }

    @Override
    public void setDataGathererConfigTimestamp(long value) {
        payload.put(DATA_GATHERER_CONFIG_TIMESTAMP_KEY, Long.valueOf(value));
    }

    @Override
    public long getInfoPointGathererConfigTimestamp() {
        Long value = (Long) payload.get(INFO_POINT_GATHERER_CONFIG_TIMESTAMP_KEY);
        return value == null ? 0L : value.longValue();
    }

    @Override
    public void setInfoPointGathererConfigTimestamp(long value) {
        payload.put(INFO_POINT_GATHERER_CONFIG_TIMESTAMP_KEY, Long.valueOf(value));
    }

    @Override
    public int getNumberOfLicenseUnits() {
        // Missing reads as 0, the same as an explicit 0; the value must be an Integer, a Long
        // would throw ClassCastException.
        Integer value = (Integer) payload.get(NUMBER_OF_LICENSE_UNITS_KEY);
        return value == null ? 0 : value.intValue();
    }

    @Override
    public void setNumberOfLicenseUnits(int value) {
        // Boxed as Integer to match the getter's cast.
        payload.put(NUMBER_OF_LICENSE_UNITS_KEY, Integer.valueOf(value));
    }

    @Override
    public long getCustomExitPointDefTimestamp() {
        Long value = (Long) payload.get(CUSTOM_EXIT_POINT_DEFINITION_TIMESTAMP_KEY);
        return value == null ? 0L : value.longValue();
    }

    @Override
    public void setCustomExitPointDefTimestamp(long value) {
        payload.put(CUSTOM_EXIT_POINT_DEFINITION_TIMESTAMP_KEY, Long.valueOf(value));
    }

    @Override
    public long getCacheConfigurationInfoTimestamp() {
        Long value = (Long) payload.get(CACHE_CONFIGURATION_INFO_TIMESTAMP_KEY);
        return value == null ? 0L : value.longValue();
    }

    @Override
    public void setCacheConfigurationInfoTimestamp(long value) {
        payload.put(CACHE_CONFIGURATION_INFO_TIMESTAMP_KEY, Long.valueOf(value));
    }

    @Override
    public long getMemoryConfigurationInfoTimestamp() {
        Long value = (Long) payload.get(MEMORY_CONFIGURATION_INFO_TIMESTAMP_KEY);
        return value == null ? 0L : value.longValue();
    }

    @Override
    public void setMemoryConfigurationInfoTimestamp(long value) {
        payload.put(MEMORY_CONFIGURATION_INFO_TIMESTAMP_KEY, Long.valueOf(value));
    }

    @Override
    public long getApplicationDiagnosticDataInfoTimestamp() {
        Long value = (Long) payload.get(APPLICATION_DIAGNOSTIC_DATA_INFO_TIMESTAMP_KEY);
        return value == null ? 0L : value.longValue();
    }

    @Override
    public void setApplicationDiagnosticDataInfoTimestamp(long value) {
        payload.put(APPLICATION_DIAGNOSTIC_DATA_INFO_TIMESTAMP_KEY, Long.valueOf(value));
    }

    @Override
    public Map<Long, AppAgentOperationStatus> getAppAgentOperationStatus() {
        // The cast checks only that the value is a Map; key and value types fail only when used.
        return (Map<Long, AppAgentOperationStatus>) payload.get(APP_AGENT_OPERATION_STATUS_KEY);
    }

    @Override
    public void setAppAgentOperationStatus(Map<Long, AppAgentOperationStatus> value) {
        payload.put(APP_AGENT_OPERATION_STATUS_KEY, value);
    }

    @Override
    public String[] getVmStartupOptions() {
        // The array is shared, not copied, both ways; changes by the caller show in the payload
        // until it is encoded.
        return (String[]) payload.get(VM_STARTUP_OPTIONS_KEY);
    }

    @Override
    public void setVmStartupOptions(String[] value) {
        payload.put(VM_STARTUP_OPTIONS_KEY, value);
    }

    @Override
    public NameValuePair[] getVmSystemProperties() {
        return (NameValuePair[]) payload.get(VM_SYSTEM_PROPERTIES_KEY);
    }

    @Override
    public void setVmSystemProperties(NameValuePair[] value) {
        payload.put(VM_SYSTEM_PROPERTIES_KEY, value);
    }

    @Override
    public NameValuePair[] getEnvironmentVariables() {
        return (NameValuePair[]) payload.get(ENVIRONMENT_VARIABLES_KEY);
    }

    @Override
    public void setEnvironmentVariables(NameValuePair[] value) {
        payload.put(ENVIRONMENT_VARIABLES_KEY, value);
    }

    @Override
    public NameValuePair[] getNodeMetaInfo() {
        return (NameValuePair[]) payload.get(NODE_META_INFO_KEY);
    }

    @Override
    public void setNodeMetaInfo(NameValuePair[] value) {
        payload.put(NODE_META_INFO_KEY, value);
    }

    @Override
    public String getNodeUniqueId() {
        return (String) payload.get(NODE_UNIQUE_LOCAL_ID_KEY);
    }

    @Override
    public void setNodeUniqueId(String value) {
        // Same entry that setHostIdentifyingInfo writes the local id into.
        payload.put(NODE_UNIQUE_LOCAL_ID_KEY, value);
    }

    @Override
    public String[] getJMXDomains() {
        return (String[]) payload.get(JMX_DOMAINS_KEY);
    }

    @Override
    public void setJMXDomains(String[] value) {
        payload.put(JMX_DOMAINS_KEY, value);
    }

    @Override
    public String getNodeNamePrefix() {
        return (String) payload.get(NODE_NAME_PREFIX_KEY);
    }

    @Override
    public void setNodeNamePrefix(String value) {
        // Same entry that setReuseNodeName writes.
        payload.put(NODE_NAME_PREFIX_KEY, value);
    }

    @Override
    public long getAccountProfileTimestamp() {
        Long value = (Long) payload.get(ACCOUNT_PROFILE_TIMESTAMP_KEY);
        return value == null ? 0L : value.longValue();
    }

    @Override
    public void setAccountProfileTimestamp(long value) {
        payload.put(ACCOUNT_PROFILE_TIMESTAMP_KEY, Long.valueOf(value));
    }

    @Override
    public long getServiceEndPointConfigurationsTimeStamp() {
        Long value = (Long) payload.get(SERVICE_ENDPOINT_CONFIGURATIONS_TIMESTAMP_KEY);
        return value == null ? 0L : value.longValue();
    }

    @Override
    public void setServiceEndPointConfigurationsTimeStamp(long value) {
        payload.put(SERVICE_ENDPOINT_CONFIGURATIONS_TIMESTAMP_KEY, Long.valueOf(value));
    }

    @Override
    public String getHotspotConfiguration() {
        return (String) payload.get(HOTSPOT_CONFIGURATION_KEY);
    }

    @Override
    public void setHotspotConfiguration(String value) {
        payload.put(HOTSPOT_CONFIGURATION_KEY, value);
    }

    @Override
    public long getHotspotConfigurationTimeStamp() {
        Long value = (Long) payload.get(HOTSPOT_CONFIGURATION_TIMESTAMP_KEY);
        return value == null ? 0L : value.longValue();
    }

    @Override
    public void setHotspotConfigurationTimeStamp(long value) {
        payload.put(HOTSPOT_CONFIGURATION_TIMESTAMP_KEY, Long.valueOf(value));
    }

    @Override
    public String getAccountGUID() {
        return (String) payload.get(ACCOUNT_GUID_KEY);
    }

    @Override
    public void setAccountGUID(String value) {
        payload.put(ACCOUNT_GUID_KEY, value);
    }

    @Override
    public String getControllerGUID() {
        return (String) payload.get(CONTROLLER_GUID_KEY);
    }

    @Override
    public void setControllerGUID(String value) {
        payload.put(CONTROLLER_GUID_KEY, value);
    }

    @Override
    public long getAnalyticsDataGathererConfigTimestamp() {
        Long value = (Long) payload.get(ANALYTICS_DATA_GATHERER_CONFIG_TIMESTAMP_KEY);
        return value == null ? 0L : value.longValue();
    }

    @Override
    public void setAnalyticsDataGathererConfigTimestamp(long value) {
        payload.put(ANALYTICS_DATA_GATHERER_CONFIG_TIMESTAMP_KEY, Long.valueOf(value));
    }

    @Override
    public long getAsyncTransactionConfigChangeTimeStamp() {
        Long value = (Long) payload.get(ASYNC_TRANSACTION_CONFIG_CHANGE_TIMESTAMP_KEY);
        return value == null ? 0L : value.longValue();
    }

    @Override
    public void setAsyncTransactionConfigChangeTimeStamp(long value) {
        payload.put(ASYNC_TRANSACTION_CONFIG_CHANGE_TIMESTAMP_KEY, Long.valueOf(value));
    }

    @Override
    public long getAutoDiscoveryBackendConfigTimestamp() {
        Long value = (Long) payload.get(AUTO_DISCOVERY_BACKEND_CONFIG_TIMESTAMP_KEY);
        return value == null ? 0L : value.longValue();
    }

    @Override
    public void setAutoDiscoveryBackendConfigTimestamp(long value) {
        payload.put(AUTO_DISCOVERY_BACKEND_CONFIG_TIMESTAMP_KEY, Long.valueOf(value));
    }

    @Override
    public Integer getNumberOfVirtualCpus() {
        // Unlike the other number getters this returns null when unset, so a missing count differs
        // from 0.
        return (Integer) payload.get(NUMBER_OF_VCPUS_KEY);
    }

    @Override
    public void setNumberOfVirtualCpus(Integer value) {
        payload.put(NUMBER_OF_VCPUS_KEY, value);
    }

    @Override
    public TagInfoSet getTags() {
        return (TagInfoSet) payload.get(TAGS_KEY);
    }

    @Override
    public void setTags(TagInfoSet value) {
        payload.put(TAGS_KEY, value);
    }

    @Override
    public boolean isAutoResolution() {
        Boolean value = (Boolean) payload.get(AUTO_RESOLUTION_KEY);
        return value == null ? false : value.booleanValue();
    }

    @Override
    public void setAutoResolution(boolean value) {
        payload.put(AUTO_RESOLUTION_KEY, Boolean.valueOf(value));
    }

    @Override
    public MachinesIPPortConfig getBinaryIPConfig() {
        // Same entry that setIPConfig writes together with the changed flag.
        return (MachinesIPPortConfig) payload.get(IP_CONFIG_KEY);
    }

    @Override
    public void setBinaryIPConfig(MachinesIPPortConfig value) {
        payload.put(IP_CONFIG_KEY, value);
    }

    @Override
    public boolean isIPConfigChanged() {
        Boolean value = (Boolean) payload.get(IP_CONFIG_CHANGED_KEY);
        return value == null ? false : value.booleanValue();
    }

    @Override
    public void setIPConfigChanged(boolean value) {
        // The flag is sent even when false.
        payload.put(IP_CONFIG_CHANGED_KEY, Boolean.valueOf(value));
    }

    @Override
    public Collection<Long> getBTIDsForOnDemandSnapshotCollection() {
        // Only the Collection type is checked here; element types fail only when used.
        return (Collection<Long>) payload.get(BT_IDS_FOR_ON_DEMAND_SNAPSHOT_COLLECTION_KEY);
    }

    @Override
    public void setBTIDsForOnDemandSnapshotCollection(Collection<Long> value) {
        // Stored as given; the collection class itself must be serializable, so a view such as a
        // map key set fails at send time.
        payload.put(BT_IDS_FOR_ON_DEMAND_SNAPSHOT_COLLECTION_KEY, value);
    }

    @Override
    public BTConfigurations getBTConfigurations() {
        // Shares its entry with setBTConfiguration.
        return (BTConfigurations) payload.get(BT_CONFIGURATIONS_KEY);
    }

    @Override
    public void setBTConfigurations(BTConfigurations value) {
        payload.put(BT_CONFIGURATIONS_KEY, value);
    }

    @Override
    public BTConfigurations getNonOriginatingBTConfiguration() {
        // A separate entry from the originating BT configurations, though of the same type.
        return (BTConfigurations) payload.get(NON_ORIGINATING_BT_CONFIGURATIONS_KEY);
    }

    @Override
    public void setNonOriginatingBTConfiguration(BTConfigurations value) {
        payload.put(NON_ORIGINATING_BT_CONFIGURATIONS_KEY, value);
    }

    @Override
    public ApplicationConfiguration getApplicationConfiguration() {
        return (ApplicationConfiguration) payload.get(APPLICATION_CONFIGURATION_KEY);
    }

    @Override
    public void setApplicationConfiguration(ApplicationConfiguration value) {
        payload.put(APPLICATION_CONFIGURATION_KEY, value);
    }

    @Override
    public DataGathererConfigs getDataGathererConfigurations() {
        return (DataGathererConfigs) payload.get(DATA_GATHERER_CONFIG_KEY);
    }

    @Override
    public void setDataGathererConfigurations(DataGathererConfigs value) {
        payload.put(DATA_GATHERER_CONFIG_KEY, value);
    }

    @Override
    public InfoPointGathererConfigs getInfoPointGathererConfigurations() {
        return (InfoPointGathererConfigs) payload.get(INFO_POINT_GATHERER_CONFIG_KEY);
    }

    @Override
    public void setInfoPointGathererConfigurations(InfoPointGathererConfigs value) {
        payload.put(INFO_POINT_GATHERER_CONFIG_KEY, value);
    }

    @Override
    public Map<Long, Map<Long, String>> getBTRuleSnapshotInfo() {
        // Nested maps are printed by their own toString in debug logs.
        return (Map<Long, Map<Long, String>>) payload.get(BT_RULE_SNAPSHOT_INFO_KEY);
    }

    @Override
    public void setBTRuleSnapshotInfo(Map<Long, Map<Long, String>> value) {
        payload.put(BT_RULE_SNAPSHOT_INFO_KEY, value);
    }

    @Override
    public Map<Long, Map<Long, String[]>> getBTRuleDiagnosticSessions() {
        // The inner String arrays sit inside maps, so debug logs show them only as type and hash.
        return (Map<Long, Map<Long, String[]>>) payload.get(BT_RULE_DIAGNOSTIC_SESSIONS_KEY);
    }

    @Override
    public void setBTRuleDiagnosticSessions(Map<Long, Map<Long, String[]>> value) {
        payload.put(BT_RULE_DIAGNOSTIC_SESSIONS_KEY, value);
    }

    @Override
    public CustomExitPointDefinitons getCustomExitPointDefinitons() {
        return (CustomExitPointDefinitons) payload.get(CUSTOM_EXIT_POINT_DEFINITIONS_KEY);
    }

    @Override
    public void setCustomExitPointDefinitons(CustomExitPointDefinitons value) {
        payload.put(CUSTOM_EXIT_POINT_DEFINITIONS_KEY, value);
    }

    @Override
    public CacheConfigurationInfo getCacheConfigurationInfo() {
        return (CacheConfigurationInfo) payload.get(CACHE_CONFIGURATION_INFO_KEY);
    }

    @Override
    public void setCacheConfigurationInfo(CacheConfigurationInfo value) {
        payload.put(CACHE_CONFIGURATION_INFO_KEY, value);
    }

    @Override
    public MemoryConfigurationInfo getMemoryConfigurationInfo() {
        return (MemoryConfigurationInfo) payload.get(MEMORY_CONFIGURATION_INFO_KEY);
    }

    @Override
    public void setMemoryConfigurationInfo(MemoryConfigurationInfo value) {
        payload.put(MEMORY_CONFIGURATION_INFO_KEY, value);
    }

    @Override
    public ApplicationDiagnosticDataInfo getApplicationDiagnosticDataInfo() {
        return (ApplicationDiagnosticDataInfo) payload.get(APPLICATION_DIAGNOSTIC_DATA_INFO_KEY);
    }

    @Override
    public void setApplicationDiagnosticDataInfo(ApplicationDiagnosticDataInfo value) {
        payload.put(APPLICATION_DIAGNOSTIC_DATA_INFO_KEY, value);
    }

    @Override
    public AppAgentOperationInfo getAppAgentOperationInfo() {
        return (AppAgentOperationInfo) payload.get(APP_AGENT_OPERATION_INFO_KEY);
    }

    @Override
    public void setAppAgentOperationInfo(AppAgentOperationInfo value) {
        payload.put(APP_AGENT_OPERATION_INFO_KEY, value);
    }

    @Override
    public LatestConfigChangeInfo<Set<Long>> getBackgroundTransactions() {
        return (LatestConfigChangeInfo<Set<Long>>) payload.get(BACKGROUND_TRANSACTIONS_KEY);
    }

    @Override
    public void setBackgroundTransactions(LatestConfigChangeInfo<Set<Long>> value) {
        payload.put(BACKGROUND_TRANSACTIONS_KEY, value);
    }

    @Override
    public Collection<BusinessTransaction> getTransactions() {
        return (Collection<BusinessTransaction>) payload.get(BUSINESS_TRANSACTIONS_KEY);
    }

    @Override
    public void setTransactions(Collection<BusinessTransaction> value) {
        payload.put(BUSINESS_TRANSACTIONS_KEY, value);
    }

    @Override
    public Map<Long, Object[]> getOnDemandDiagnosticSessions() {
        // Object arrays held as map values are not expanded in debug logs.
        return (Map<Long, Object[]>) payload.get(ON_DEMAND_DIAGNOSTIC_SESSIONS_KEY);
    }

    @Override
    public void setOnDemandDiagnosticSessions(Map<Long, Object[]> value) {
        payload.put(ON_DEMAND_DIAGNOSTIC_SESSIONS_KEY, value);
    }

    @Override
    public Map<Long, NodeResolutionInfo> getUnResolvedBackendCallInfosMap() {
        return (Map<Long, NodeResolutionInfo>) payload.get(UNRESOLVED_BACKEND_CALL_INFOS_KEY);
    }

    @Override
    public void setUnResolvedBackendCallInfosMap(Map<Long, NodeResolutionInfo> value) {
        payload.put(UNRESOLVED_BACKEND_CALL_INFOS_KEY, value);
    }

    @Override
    public Map<String, Set<Long>> getDeletedEntities() {
        return (Map<String, Set<Long>>) payload.get(DELETED_ENTITIES_KEY);
    }

    @Override
    public void setDeletedEntities(Map<String, Set<Long>> value) {
        payload.put(DELETED_ENTITIES_KEY, value);
    }

    @Override
    public JMXMetricRule[] getJMXConfig() {
        // Object arrays like this one are expanded element by element in debug logs.
        return (JMXMetricRule[]) payload.get(JMX_CONFIG_KEY);
    }

    @Override
    public void setJMXConfig(JMXMetricRule[] value) {
        payload.put(JMX_CONFIG_KEY, value);
    }

    @Override
    public JMXMetricRule[] getUpdatedJMXConfig() {
        // The updated rules use an entry separate from the full JMX config, so both can be sent at
        // once.
        return (JMXMetricRule[]) payload.get(UPDATED_JMX_CONFIG_KEY);
    }

    @Override
    public void setUpdatedJMXConfig(JMXMetricRule[] value) {
        payload.put(UPDATED_JMX_CONFIG_KEY, value);
    }

    @Override
    public String getServerId() {
        return (String) payload.get(SERVER_ID_KEY);
    }

    @Override
    public void setServerId(String value) {
        payload.put(SERVER_ID_KEY, value);
    }

    @Override
    public String getVendorId() {
        return (String) payload.get(VENDOR_ID_KEY);
    }

    @Override
    public void setVendorId(String value) {
        payload.put(VENDOR_ID_KEY, value);
    }

    @Override
    public String getAccountEdition() {
        return (String) payload.get(ACCOUNT_EDITION_KEY);
    }

    @Override
    public void setAccountEdition(String value) {
        payload.put(ACCOUNT_EDITION_KEY, value);
    }

    @Override
    public String getControllerVersion() {
        return (String) payload.get(CONTROLLER_VERSION_KEY);
    }

    @Override
    public void setControllerVersion(String value) {
        payload.put(CONTROLLER_VERSION_KEY, value);
    }

    @Override
    public String getControllerProfile() {
        return (String) payload.get(CONTROLLER_PROFILE_KEY);
    }

    @Override
    public void setControllerProfile(String value) {
        payload.put(CONTROLLER_PROFILE_KEY, value);
    }

    @Override
    public EUMConfiguration getEUMConfiguration() {
        return (EUMConfiguration) payload.get(EUM_CONFIGURATION_KEY);
    }

    @Override
    public void setEUMConfiguration(EUMConfiguration value) {
        payload.put(EUM_CONFIGURATION_KEY, value);
    }

    @Override
    public AccountProfile getAccountProfile() {
        return (AccountProfile) payload.get(ACCOUNT_PROFILE_KEY);
    }

    @Override
    public void setAccountProfile(AccountProfile value) {
        payload.put(ACCOUNT_PROFILE_KEY, value);
    }

    @Override
    public Collection<ApplicationDiagnosticData> getThreadTasks() {
        return (Collection<ApplicationDiagnosticData>) payload.get(THREAD_TASKS_KEY);
    }

    @Override
    public void setThreadTasks(Collection<ApplicationDiagnosticData> value) {
        payload.put(THREAD_TASKS_KEY, value);
    }

    @Override
    public boolean isStopAgentFromReporting() {
        Boolean value = (Boolean) payload.get(STOP_AGENT_FROM_REPORTING_KEY);
        // Missing reads as false, the same as an explicit false.
        return value == null ? false : value.booleanValue();
    }

    @Override
    public void setStopAgentFromReporting(boolean value) {
        payload.put(STOP_AGENT_FROM_REPORTING_KEY, Boolean.valueOf(value));
    }

    @Override
    public int getMaxMetricNameLength() {
        Integer value = (Integer) payload.get(MAX_METRIC_NAME_LENGTH_KEY);
        // Missing reads as 0, so an explicit 0 cannot be told apart from unset.
        return value == null ? 0 : value.intValue();
    }

    @Override
    public void setMaxMetricNameLength(int value) {
        payload.put(MAX_METRIC_NAME_LENGTH_KEY, Integer.valueOf(value));
    }

    @Override
    public ServiceEndpointDefinition[] getServiceEndPointDefinitions() {
        return (ServiceEndpointDefinition[]) payload.get(SERVICE_ENDPOINT_DEFINITIONS_KEY);
    }

    @Override
    public void setServiceEndPointDefinitions(ServiceEndpointDefinition[] value) {
        payload.put(SERVICE_ENDPOINT_DEFINITIONS_KEY, value);
    }

    @Override
    public ServiceEndpointMatchConfig[] getServiceEndpointMatchConfigs() {
        return (ServiceEndpointMatchConfig[]) payload.get(SERVICE_ENDPOINT_MATCH_CONFIGS_KEY);
    }

    @Override
    public void setServiceEndpointMatchConfigs(ServiceEndpointMatchConfig[] value) {
        payload.put(SERVICE_ENDPOINT_MATCH_CONFIGS_KEY, value);
    }

    @Override
    public ProcessSnapshotNodeRequest[] getProcessSnapshotRequests() {
        return (ProcessSnapshotNodeRequest[]) payload.get(PROCESS_SNAPSHOT_REQUESTS_KEY);
    }

    @Override
    public void setProcessSnapshotRequests(ProcessSnapshotNodeRequest[] value) {
        payload.put(PROCESS_SNAPSHOT_REQUESTS_KEY, value);
    }

    @Override
    public LatestConfigChangeInfo<Set<Long>> getAnalyticsEnabledBTs() {
        // Same value type as the background transactions, but a separate entry.
        return (LatestConfigChangeInfo<Set<Long>>) payload.get(ANALYTICS_ENABLED_TRANSACTIONS_KEY);
    }

    @Override
    public void setAnalyticsEnabledBTs(LatestConfigChangeInfo<Set<Long>> value) {
        payload.put(ANALYTICS_ENABLED_TRANSACTIONS_KEY, value);
    }

    @Override
    public boolean isCrossAppResolutionEnabled() {
        Boolean value = (Boolean) payload.get(CROSS_APP_RESOLUTION_ENABLED_KEY);
        return value == null ? false : value.booleanValue();
    }

    @Override
    public void setCrossAppResolutionEnabled(boolean value) {
        payload.put(CROSS_APP_RESOLUTION_ENABLED_KEY, Boolean.valueOf(value));
    }

    @Override
    public int getDiscoveredBTLimit() {
        Integer value = (Integer) payload.get(DISCOVERED_BT_LIMIT_KEY);
        // Missing reads as 0, so an explicit 0 cannot be told apart from unset.
        return value == null ? 0 : value.intValue();
    }

    @Override
    public void setDiscoveredBTLimit(int value) {
        payload.put(DISCOVERED_BT_LIMIT_KEY, Integer.valueOf(value));
    }

    @Override
    public DataGathererConfigs getAnalyticsDataGathererConfigurations() {
        // Same type as the data gatherer configurations, but a separate entry.
        return (DataGathererConfigs) payload.get(ANALYTICS_DATA_GATHERER_CONFIG_KEY);
    }

    @Override
    public void setAnalyticsDataGathererConfigurations(DataGathererConfigs value) {
        payload.put(ANALYTICS_DATA_GATHERER_CONFIG_KEY, value);
    }

    @Override
    public boolean isAgentDisabled() {
        Boolean value = (Boolean) payload.get(AGENT_DISABLED_KEY);
        return value == null ? false : value.booleanValue();
    }

    @Override
    public void setAgentDisabled(boolean value) {
        payload.put(AGENT_DISABLED_KEY, Boolean.valueOf(value));
    }

    @Override
    public AsyncTransactionConfigs getAsyncTransactionConfigs() {
        return (AsyncTransactionConfigs) payload.get(ASYNC_TRANSACTION_CONFIGS_KEY);
    }

    @Override
    public void setAsyncTransactionConfigs(AsyncTransactionConfigs value) {
        payload.put(ASYNC_TRANSACTION_CONFIGS_KEY, value);
    }

    @Override
    public byte[] getMdsBasedNamingConfiguration() {
        // A byte array is neither Object[] nor long[], so debug logs show this and the two byte
        // entries below only as type and hash.
        return (byte[]) payload.get(MDS_BASED_NAMING_CONFIGURATION_KEY);
    }

    @Override
    public void setMdsBasedNamingConfiguration(byte[] value) {
        payload.put(MDS_BASED_NAMING_CONFIGURATION_KEY, value);
    }

    @Override
    public byte[] getAutoDiscoveryBackendConfig() {
        return (byte[]) payload.get(AUTO_DISCOVERY_BACKEND_CONFIG_KEY);
    }

    @Override
    public void setAutoDiscoveryBackendConfig(byte[] value) {
        payload.put(AUTO_DISCOVERY_BACKEND_CONFIG_KEY, value);
    }

    @Override
    public byte[] getTransactionMatchPointConfig() {
        return (byte[]) payload.get(TRANSACTION_MATCH_POINT_CONFIG_KEY);
    }

    @Override
    public void setTransactionMatchPointConfig(byte[] value) {
        payload.put(TRANSACTION_MATCH_POINT_CONFIG_KEY, value);
    }

    @Override
    public Set<ExcludedBT> getBTNameExcludes() {
        // Whatever Set implementation is passed is serialized as is, so it must itself be
        // serializable.
        return (Set<ExcludedBT>) payload.get(BT_NAME_EXCLUDES_KEY);
    }

    @Override
    public void setBTNameExcludes(Set<ExcludedBT> value) {
        payload.put(BT_NAME_EXCLUDES_KEY, value);
    }
}
