/*
 * Builds the configuration request an agent sends when it registers: node naming and reuse,
 * general agent settings and, on the first registration attempt only, scrubbed system data, node
 * meta-info and tags. Node meta-info travels as one flat string of names and values joined by a
 * triple-underscore separator. updateNodeMetaInfo threads that string through a fixed chain of
 * append helpers, each returning the grown string. Keys the user already supplied are collected
 * first, and most helpers skip any key found there. The cloud instance id and container id are
 * read once in the constructor and reused for every request this decorator fills.
 */
package com.fenvetra.ee.agent.appagent.kernel.config;

import com.fenvetra.ee.agent.appagent.AgentEntryPoint;
import com.fenvetra.ee.agent.appagent.kernel.AgentProperties;
import com.fenvetra.ee.agent.appagent.kernel.config.xml.ConfigurationChannel;
import com.fenvetra.ee.agent.appagent.kernel.config.xml.ConfigurationChannelHelper;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannelContext;
import com.fenvetra.ee.agent.cloud.CloudInstanceIdGetter;
import com.fenvetra.ee.agent.resolver.AgentRegistrationInfo;
import com.fenvetra.ee.agent.resolver.AgentSystemProperties;
import com.fenvetra.ee.agent.util.AgentSystemInfo;
import com.fenvetra.ee.agent.util.container.ContainerIdExtractor;
import com.fenvetra.ee.agent.util.container.ContainerInfoFetchService;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataConfig;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.tag.TagInfo;
import com.fenvetra.ee.controller.api.util.NameValuePairConverter;
import com.fenvetra.ee.rest.controller.request.TagInfoSet;
import com.fenvetra.ee.rest.controller.request.spi.IAppAgentConfigurationRequest;
import com.fenvetra.ee.rest.controller.request.spi.controller.IAppAgentControllerConfigurationRequest;
import com.fenvetra.ee.util.collections.CollectionHelper;
import com.fenvetra.ee.util.runtime.RuntimeUtils;
import com.fenvetra.ee.util.string.StringOperations;
import com.fenvetra.ee.util.string.StringRegexOperations;
import com.fenvetra.ee.util.system.SystemUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ConfigurationChannelRequestDecorator
{
    /**
     * Meta-info keys. Helpers that check the user-supplied key set leave these out when the user
     * already set them.
     */
    private static final String CONTAINER_ID_KEY = "appdynamicsContainerId";
    private static final String WORKLOAD_KIND_KEY = "appdynamicsWorkloadKind";
    private static final String WORKLOAD_KIND_UID_KEY = "appdynamicsWorkloadKindUID";
    private static final String POD_UID_KEY = "appdynamicsPodUID";
    private static final String HOST_NAME = "appdynamicsHostName";
    private static final String AGENT_VERSION = "appdynamicsAgentVersion";
    private static final String INSTALL_DIR = "appdynamicsInstallDir";
    private static final String CONF_DIR = "appdynamicsConfDir";
    private static final String SMART_AGENT_ID = "appdynamicsSmartAgentId";
    private static final String OS_NAME = "osName";
    private static final String APPDYNAMICS_SMART_AGENT_ID_ENV_VAR = "APPD_SMART_AGENT";
    private static final String OS_NAME_JVM_PROPERTY = "os.name";
    /**
     * Separates a name from its value and one pair from the next, so two pairs read as
     * a___1___b___2. It also splits a tag's key from its value.
     */
    private static final String SEPARATOR = "___";
    private static final String TRUE = "true";
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.CONFIG.ConfigurationChannelRequestDecorator");

    private final ConfigurationChannel.ConfigurationContext configContext;
    private final AgentSystemProperties agentSystemProperties;
    /**
     * Resolved once at construction. It serves both the cloud-id meta entry and the Azure checks.
     */
    private final CloudInstanceIdGetter.InstanceIdResult cloudInstanceId;
    /**
     * Read once at construction. An empty value later suppresses every container entry.
     */
    private final String containerId;

    public ConfigurationChannelRequestDecorator(ConfigurationChannel.ConfigurationContext context, CloudInstanceIdGetter cloudInstanceIdGetter, AgentSystemProperties agentSystemProperties) {
        this.containerId = ContainerIdExtractor.getInstance().getContainerID();
        this.configContext = context;
        this.agentSystemProperties = agentSystemProperties;
        this.cloudInstanceId = cloudInstanceIdGetter.getCloudInstanceIdSafe();
    }

    /**
     * Asks the backend to reuse a node name only when reuse is on in the config context. The
     * ephemeral setting wins: an ephemeral node gets only a warning and no reuse prefix.
     */
    public void setRequestForNodeReuse(IAppAgentConfigurationRequest configRequest, AgentRegistrationInfo agentRegistrationInfo)
    {
        if (configContext.isReuseNodeNode())
        {
            // Add reuse node name property only if we are not ephemeral node
            if (agentRegistrationInfo.isEphemeralNode())
            {
                logger.warn("Setting 'ephemeral node' is on. Node reuse property will not take effect.");
            }
            else
            {
                // A prefix from agent system properties takes precedence. When it is empty, the
                // component name from the configuration channel is used instead.
                String autoNodePrefix  = ConfigurationChannelHelper.getNodeReusePrefix(agentSystemProperties);
                if (StringOperations.isEmpty(autoNodePrefix)) {
                    autoNodePrefix = configContext.getConfigurationChannel().getComponentName();
                }
                logger.info("Setting reuse node name property with prefix [" + autoNodePrefix + "]");
                configRequest.setReuseNodeName(autoNodePrefix);
            }
        }
    }

    /**
     * Copies the node name into the request only when it is non-null. The ephemeral mark is
     * applied either way, so a null name can still be marked. Returns the name, which may be null.
     */
    public String setRequestForNodeName(IAppAgentConfigurationRequest configRequest, AgentRegistrationInfo latestAgentRegistrationInfo) {
        String nodeName = latestAgentRegistrationInfo.getApplicationComponentNodeName();
        if (nodeName != null)
        {
            configRequest.setApplicationComponentNodeName(nodeName);
        }

        // Let the backend know that this node is ephemeral (based on property).
        if(latestAgentRegistrationInfo.isEphemeralNode()){
            configRequest.markEphemeral();
            logger.info("Marking node ephemeral for node name: "+ nodeName);
        }
        return nodeName;
    }

    /**
     * Always sets host identity, install dir and the force-registration flag. Auto-resolution is
     * only ever switched on here, never set to false. Application name, component name and version
     * are set only when non-null, so the request keeps any earlier values for them.
     */
    public void setRequestForOtherAgentSettings(IAppAgentConfigurationRequest configRequest,
                                                AgentRegistrationInfo latestAgentRegistrationInfo,
                                                String nodeUniqueLocalId, String applicationName,
                                                String componentName, String uniqueHostInfo, String installDir, String version) {
        configRequest.setHostIdentifyingInfo(uniqueHostInfo, nodeUniqueLocalId);
        configRequest.setInstallDir(installDir);
        configRequest.setForceAgentRegistrationConfig(latestAgentRegistrationInfo.isForceAgentRegistrationConfig());
        if (latestAgentRegistrationInfo.isAutoResolution()) {
            configRequest.setAutoResolution(true);
        }
        if (applicationName != null) {
            configRequest.setApplicationName(applicationName);
        }
        if (componentName != null) {
            configRequest.setApplicationComponentName(componentName);
        }
        if (version != null) {
            configRequest.setAgentVersion(version);
        }
    }

    public void setRequestForInitialAgentRegistrationAttempt(IConfigurationChannelContext context,
                                                             IAppAgentConfigurationRequest configRequest,
                                                             SensitiveDataScrubber dataScrubber,
                                                             IADLogger logger,
                                                             String[] hostIpAddresses, String uniqueHostInfo,
                                                             String installDir, String confDir) {
        // All of this runs only on the first registration attempt. Later attempts add no system
        // data, meta-info or tags.
        if (context.isInitialAgentRegistrationAttempt()){
            configRequest.setInitialAgentRegistrationAttempt();
            gatherSystemAndEnvProperties(configRequest, dataScrubber);
            String nameValuePairsNodeMetaInfo = this.agentSystemProperties.getNodeMetaInfo();
            // Keys must be taken from the user's raw meta-info before any append. That lets the
            // helpers below tell user-set keys from the ones they add themselves.
            Set<String> keys = extractKeysFromNodeMetaInfo(nameValuePairsNodeMetaInfo);
            nameValuePairsNodeMetaInfo = updateNodeMetaInfo(keys, nameValuePairsNodeMetaInfo,hostIpAddresses, uniqueHostInfo, installDir, confDir);
            setRequestWithMetaInfo(configRequest, logger, nameValuePairsNodeMetaInfo);
            // Tags need the controller request type and must not be disabled by system property.
            // If either condition fails, a warning is logged through the logger parameter, which
            // shadows the class logger.
            if (!StringOperations.safeParseBoolean(SystemUtils.getProperty("appdynamics.disable.tags"), false)
                && configRequest instanceof IAppAgentControllerConfigurationRequest){
                String tags = this.agentSystemProperties.getTags();
                setRequestWithTags(configRequest, tags);
            }
            else {
                logger.warn("Unable to add tags");
            }
        }
    }

    /**
     * Each append returns a new string, and the call order fixes the order of pairs in the result.
     * The first five helpers skip keys the user set. Dev mode, force-mark and the Java/.NET block
     * append without checking the key set.
     */
    private String updateNodeMetaInfo(Set<String> keys, String nameValuePairsNodeMetaInfo, String[] hostIpAddresses, String uniqueHostInfo, String installDir, String confDir) {
        nameValuePairsNodeMetaInfo = appendJvmPidIfPresent(keys, nameValuePairsNodeMetaInfo);

        nameValuePairsNodeMetaInfo = appendHostIpAddressesIfPresent(keys, hostIpAddresses, nameValuePairsNodeMetaInfo);

        nameValuePairsNodeMetaInfo = appendCloudInstanceIdIfEnabled(keys, nameValuePairsNodeMetaInfo);

        nameValuePairsNodeMetaInfo = appendContainerIdIfEnabled(keys, nameValuePairsNodeMetaInfo);

        nameValuePairsNodeMetaInfo = appendUniqueHostInfoIfPresent(keys, nameValuePairsNodeMetaInfo, uniqueHostInfo);

        nameValuePairsNodeMetaInfo = appendSupportsDevModeProperty(nameValuePairsNodeMetaInfo);

        nameValuePairsNodeMetaInfo = appendSupportsForceMarkHistoricalPropertyIfEnabled(nameValuePairsNodeMetaInfo);

        if (AgentProperties.getInstance().isJavaAgent() || AgentProperties.getInstance().isDotNet()) {
            nameValuePairsNodeMetaInfo = appendAgentVersion(nameValuePairsNodeMetaInfo);

            nameValuePairsNodeMetaInfo = appendAgentInstallDir(nameValuePairsNodeMetaInfo, installDir);

            nameValuePairsNodeMetaInfo = appendAgentConfigDir(nameValuePairsNodeMetaInfo, confDir);

            nameValuePairsNodeMetaInfo = appendSmartAgentIdIfPresent(nameValuePairsNodeMetaInfo);

            nameValuePairsNodeMetaInfo = appendOsInfo(nameValuePairsNodeMetaInfo);

            nameValuePairsNodeMetaInfo = appendVcpusForAzure(nameValuePairsNodeMetaInfo);
        }

        // Only this log line swaps the separator for semicolons for readability. The string that
        // is returned keeps the separator.
        logger.info("Agent node meta-info thus far: " + nameValuePairsNodeMetaInfo.replace(SEPARATOR, ";"));
        return nameValuePairsNodeMetaInfo;
    }

    /**
     * Tags are set only when the string is non-empty and at least one entry parses. Otherwise the
     * request is left without tags and the reason is logged.
     */
    private void setRequestWithTags(IAppAgentConfigurationRequest configRequest, String tags) {
        if (StringOperations.isNotEmpty(tags)) {
            TagInfoSet tagInfoSet = new TagInfoSet(processTags(tags));
            if (!tagInfoSet.getTags().isEmpty()) {
                ((IAppAgentControllerConfigurationRequest)configRequest).setTags(tagInfoSet);
            }
            else{
                logger.warn("Unable to parse tags from tag string");
            }
        }
        else {
            logger.info("Tag String is empty. No tags to add");
        }
    }

    /**
     * Entries are split on _@_ and each entry on the separator. Only entries with exactly two
     * parts are kept. Ids start at 1 and rise only for kept entries, so
     * env___prod_@_bad_@_team___core gives ids 1 and 2. A value that itself contains the separator
     * splits into more than two parts and is dropped.
     */
    private Set<TagInfo> processTags(String tags) {
        int tagId = 1;
        HashSet<TagInfo> tagInfoHashSet = new HashSet();
        try {
            String[] tagsArray = StringRegexOperations.split(tags, "_@_");
            for(String tag : tagsArray){
                String[] tagKeyValue = StringRegexOperations.split(tag, SEPARATOR);
                if(tagKeyValue.length == 2) {
                    tagInfoHashSet.add(new TagInfo(tagId++, tagKeyValue[0], tagKeyValue[1]));
                }
            }
        }
        catch (Exception e)
        {
            // Any exception during parsing is logged. The tags collected before the failure are
            // still returned.
            logger.error("Error in parsing tags", e);
        }
        return tagInfoHashSet;
    }

    private String appendHostIpAddressesIfPresent(Set<String> keys, String[] hostIpAddresses, String nameValuePairsNodeMetaInfo) {
        // A user-supplied address entry wins. Otherwise a non-empty address array is joined with
        // commas, so a and b become a,b.
        if (keys.contains("appdynamics.ip.addresses"))
            return nameValuePairsNodeMetaInfo;
        if (hostIpAddresses != null && hostIpAddresses.length > 0) {
            nameValuePairsNodeMetaInfo =
                appendToNameValuePairsNodeMetaInfo(nameValuePairsNodeMetaInfo, "appdynamics.ip.addresses",
                    StringOperations.convertToCommaSeparateString(hostIpAddresses));
        }
        return nameValuePairsNodeMetaInfo;
    }

    private void setRequestWithMetaInfo(IAppAgentConfigurationRequest configRequest, IADLogger logger, String nameValuePairsNodeMetaInfo) {
        // Parses the flat string back into pairs using the same separator that built it. The
        // request is left untouched when nothing parses.
        NameValuePair[] metaInfo =
            new NameValuePairConverter(SEPARATOR)
            .parseNameValuePairs(nameValuePairsNodeMetaInfo);
        if (metaInfo != null && metaInfo.length > 0) {
            logger.info("Detected node meta info: " + CollectionHelper.arrayToString(metaInfo));
            configRequest.setNodeMetaInfo(metaInfo);
        }
    }

    private String appendCloudInstanceIdIfEnabled(Set<String> keys, String nameValuePairsNodeMetaInfo) {
        // The key is the attribute name carried by the result, not a fixed constant. Nothing is
        // added when the result is empty or the user already set that key.
        if (!cloudInstanceId.isEmpty() && !keys.contains(cloudInstanceId.getAttributeName())) {
            return appendToNameValuePairsNodeMetaInfo(nameValuePairsNodeMetaInfo, cloudInstanceId.getAttributeName(), cloudInstanceId.getId());
        }
        return nameValuePairsNodeMetaInfo;
    }

    //On Azure, the vCPU count is capped by the WEBSITE_CPU_CORES_LIMIT env var
    private String appendVcpusForAzure(String nameValuePairsNodeMetaInfo) {
        if (isAzure() || looksLikeAzure()) {
            // The count is the available processor count capped by the core-limit environment
            // variable. This runs only in the Java/.NET block of updateNodeMetaInfo.
            int nVCpus = numberOfAzureVcpu();
            return appendToNameValuePairsNodeMetaInfo(nameValuePairsNodeMetaInfo, "number-of-vcpus", Integer.toString(nVCpus));
        }
        else {
            return nameValuePairsNodeMetaInfo;
        }
    }

    /**
     * Append container id, if enabled
     */
    private String appendContainerIdIfEnabled(Set<String> keys, String nameValuePairsNodeMetaInfo) {
        boolean containerIdEnabled = this.agentSystemProperties.isContainerIdEnabled();
        logger.info("Container id retrieval enabled: " + containerIdEnabled);
        // Workload and pod metadata are appended only after a container id has been appended. They
        // therefore never appear when the id is missing, disabled or already set by the user.
        if (containerIdEnabled && !keys.contains(CONTAINER_ID_KEY)) {
            if (StringOperations.isEmpty(containerId)){
                //Do not add container id if it is unable to be retrieved
                return nameValuePairsNodeMetaInfo;
            }
            logger.info("Container id: " + containerId);
            nameValuePairsNodeMetaInfo = appendToNameValuePairsNodeMetaInfo(nameValuePairsNodeMetaInfo, CONTAINER_ID_KEY, containerId);

            // Extra metadata comes only from the CA metadata fetch service kind.
            if (ContainerIdExtractor.getInstance().isCAMetadataFetchService()){
                ContainerInfoFetchService fetchService = ContainerIdExtractor.getInstance().getContainerInfoFetchService();
                nameValuePairsNodeMetaInfo = appendContainerMetadataIfEnabled(keys, nameValuePairsNodeMetaInfo, fetchService);
            }
            return nameValuePairsNodeMetaInfo;
        }
        return nameValuePairsNodeMetaInfo;
    }

    /**
     * Each of the three values is handled on its own. A value is added only when non-empty and its
     * key is not already set by the user, so a missing pod UID still lets the workload entries
     * through.
     */
    protected String appendContainerMetadataIfEnabled(Set<String> keys, String nameValuePairsNodeMetaInfo, ContainerInfoFetchService fetchService) {
        String workloadKind = fetchService.getWorkloadKind();
        String workloadKindUid = fetchService.getWorkloadKindUid();
        String podUid = fetchService.getPodUid();
        if (!keys.contains(WORKLOAD_KIND_KEY) && StringOperations.isNotEmpty(workloadKind)) {
            nameValuePairsNodeMetaInfo = appendToNameValuePairsNodeMetaInfo(nameValuePairsNodeMetaInfo, WORKLOAD_KIND_KEY, workloadKind);
        }

        if (!keys.contains(WORKLOAD_KIND_UID_KEY) && StringOperations.isNotEmpty(workloadKindUid)) {
            nameValuePairsNodeMetaInfo = appendToNameValuePairsNodeMetaInfo(nameValuePairsNodeMetaInfo, WORKLOAD_KIND_UID_KEY, workloadKindUid);
        }

        if (!keys.contains(POD_UID_KEY) && StringOperations.isNotEmpty(podUid)) {
            nameValuePairsNodeMetaInfo = appendToNameValuePairsNodeMetaInfo(nameValuePairsNodeMetaInfo, POD_UID_KEY, podUid);
        }

        return nameValuePairsNodeMetaInfo;
    }

    private void gatherSystemAndEnvProperties(
            IAppAgentConfigurationRequest configRequest, SensitiveDataScrubber dataScrubber)
    {
        // scrubSystemProperties returns nothing. The array handed to the request is the same one
        // that was passed to the scrubber.
        String[] vmArgs = AgentSystemInfo.getVMArgs();
        dataScrubber.scrubSystemProperties(vmArgs);
        configRequest.setVmStartupOptions(vmArgs);

        Map<String, String> vmSystemPropertyMap = AgentSystemInfo.getVMSystemProperties();
        dataScrubber.scrubDataMap(vmSystemPropertyMap, SensitiveDataConfig.Type.SYSTEM_PROPERTIES);
        NameValuePair[] vmSystemProperties = NameValuePair.convertMap(vmSystemPropertyMap);
        configRequest.setVmSystemProperties(vmSystemProperties);

        // Scrub environment variables
        Map<String, String> environmentVariables = new HashMap<String, String>();
        environmentVariables.putAll(AgentSystemInfo.getEnvironmentVariables());
        dataScrubber.scrubDataMap(environmentVariables, SensitiveDataConfig.Type.ENVIRONMENT_VARIABLES);
        configRequest.setEnvironmentVariables(NameValuePair.convertMap(environmentVariables));
    }

    /**
     * Public static helper that every append goes through. An empty value is dropped with a
     * warning and the input is returned. An empty existing string gives key___value. Otherwise the
     * pair is added at the end, so ProcessID___42 plus osName and Linux becomes
     * ProcessID___42___osName___Linux.
     */
    public static String appendToNameValuePairsNodeMetaInfo(String existing, String key, String value)
    {
        if (StringOperations.isEmpty(value))
        {
            logger.warn("Not able to resolve the value for key:" + key + ". Not putting it in node-metadata");
            return existing;
        }
        if (StringOperations.isEmpty(existing))
        {
            return key + SEPARATOR + value;
        }
        return existing + SEPARATOR + key + SEPARATOR + value;
    }


    /**
     * Splits on the separator and takes every even index as a key, so a___1___b___2 yields a and
     * b. An empty input gives an empty set, so every helper treats all keys as absent.
     */
    private Set<String> extractKeysFromNodeMetaInfo(String nameValuePairsNodeMetaInfo) {
        Set<String> keys = new HashSet<String>();
        if (StringOperations.isEmpty(nameValuePairsNodeMetaInfo)) {
            return keys;
        }
        String[] nameValues = StringRegexOperations.split(nameValuePairsNodeMetaInfo, SEPARATOR);
        if (nameValues != null && nameValues.length > 0) {
            for (int i = 0 ; i < nameValues.length ; i +=2) {
                //keys are at even positions
                keys.add(nameValues[i]);
            }
        }
        return keys;
    }

    //indicate to the controller that this agent (java or dotnet) supports dev mode when registering node
    private String appendSupportsDevModeProperty(String nameValuePairsNodeMetaInfo) {
        // This check repeats the Java/.NET test that updateNodeMetaInfo applies to its later
        // block. The value is the literal string true.
        if (AgentProperties.getInstance().isJavaAgent() || AgentProperties.getInstance().isDotNet()) {
            return appendToNameValuePairsNodeMetaInfo(nameValuePairsNodeMetaInfo,
                    "supportsDevMode", TRUE);
        }
        return nameValuePairsNodeMetaInfo;
    }
    
    /*Only cron VMs should set the force-mark-node-historical property*/
    private String appendSupportsForceMarkHistoricalPropertyIfEnabled(String nameValuePairsNodeMetaInfo) {
        // Both the cron-VM flag and node reuse must be enabled. Either one alone adds nothing.
        final boolean cronVMEnabled   = StringOperations.getBooleanStr("appdynamics.cron.vm");
        final boolean nodeNameReuseEnabled = this.agentSystemProperties.isNodeReuseEnabled();
        if (cronVMEnabled && nodeNameReuseEnabled) {
            return appendToNameValuePairsNodeMetaInfo(nameValuePairsNodeMetaInfo, "force-mark-node-historical",TRUE); 
        }
        return nameValuePairsNodeMetaInfo;
    }

    /**
     * Retrieves the JVM's PID. Avoid adding this if it is not determined (i.e., empty)
     */
    private String appendJvmPidIfPresent(Set<String> keys, String nameValuePairsNodeMetaInfo)
    {
        // Skipped for .NET agents and when the user supplied ProcessID. An undetermined PID adds
        // nothing.
        if (!keys.contains("ProcessID") && !AgentProperties.getInstance().isDotNet()) {
            String vmpid = SystemUtils.getVMPID(logger);
            if (StringOperations.isEmpty(vmpid)) {
                return nameValuePairsNodeMetaInfo;
            }
            return appendToNameValuePairsNodeMetaInfo(nameValuePairsNodeMetaInfo, "ProcessID", vmpid);
        }
        return nameValuePairsNodeMetaInfo;
    }

    private String appendUniqueHostInfoIfPresent(Set<String> keys, String nameValuePairsNodeMetaInfo, String uniqueHostInfo) {
        // Added only when non-empty and not already supplied by the user under the host-name key.
        if (!keys.contains(HOST_NAME) && !StringOperations.isEmpty(uniqueHostInfo)) {
            return appendToNameValuePairsNodeMetaInfo(nameValuePairsNodeMetaInfo, HOST_NAME, uniqueHostInfo);
        }
        return nameValuePairsNodeMetaInfo;
    }

    private String appendAgentVersion(String nameValuePairsNodeMetaInfo){
        // Uses the Java agent version for both Java and .NET agents. An empty version is dropped
        // by the shared append helper.
        String agentVersion = AgentEntryPoint.getJavaAgentVersion();
        return appendToNameValuePairsNodeMetaInfo(nameValuePairsNodeMetaInfo, AGENT_VERSION, agentVersion);
    }

    private String appendAgentInstallDir(String nameValuePairsNodeMetaInfo, String installDir){
        // A null or empty install dir is dropped by the shared append helper with a warning.
        return appendToNameValuePairsNodeMetaInfo(nameValuePairsNodeMetaInfo, INSTALL_DIR, installDir);
    }

    private String appendAgentConfigDir(String nameValuePairsNodeMetaInfo, String confDir){
        return appendToNameValuePairsNodeMetaInfo(nameValuePairsNodeMetaInfo, CONF_DIR, confDir);
    }

    private String appendSmartAgentIdIfPresent(String nameValuePairsNodeMetaInfo) {
        // Reads the smart-agent id from the environment. An unset variable adds nothing.
        String smartAgentId = SystemUtils.getenv(APPDYNAMICS_SMART_AGENT_ID_ENV_VAR);
        if (StringOperations.isEmpty(smartAgentId))
        {
            return nameValuePairsNodeMetaInfo;
        }
        return appendToNameValuePairsNodeMetaInfo(nameValuePairsNodeMetaInfo, SMART_AGENT_ID, smartAgentId);
    }

    private String appendOsInfo(String nameValuePairsNodeMetaInfo){
        // Reads the standard os.name JVM property. An empty value is dropped by the shared append
        // helper.
        String os  = SystemUtils.getProperty(OS_NAME_JVM_PROPERTY);
        return appendToNameValuePairsNodeMetaInfo(nameValuePairsNodeMetaInfo, OS_NAME, os);
    }

    private boolean looksLikeAzure() {
        // Any one of the three variables being set, even to an empty string, counts as Azure.
        String instanceIdEnv            = System.getenv("WEBSITE_INSTANCE_ID");
        String hostNameEnv              = System.getenv("WEBSITE_HOSTNAME");
        String azureLoggingDirEnv       = System.getenv("AZURE_LOGGING_DIR");
        return instanceIdEnv != null ||
            hostNameEnv != null ||
            azureLoggingDirEnv != null;
    }

    private boolean isAzure() {
        return (cloudInstanceId.isEmpty() || !"appdynamicsAzureVmId".equals(cloudInstanceId
            .getAttributeName()));
    }

    private int numberOfAzureVcpu() {
            // Starts with no cap. With 8 processors and a limit of 2 the result is 2. An unset
            // limit gives 8, and an unparsable limit is ignored and also gives 8. A limit of 0
            // yields 0.
            int limit = Integer.MAX_VALUE;
            if (isAzure()) {
                try {
                    String cpuLimit = System.getenv("WEBSITE_CPU_CORES_LIMIT");
                    if (cpuLimit != null) {
                        limit = Integer.parseInt(cpuLimit);
                    }
                } catch (NumberFormatException e) {
                }
            }


            return Math.min(RuntimeUtils.availableProcessors(), limit);
    }
}
