/*
 * Resolves the application, tier and node names, the agent runtime directory and several flags,
 * and builds an AgentRegistrationInfo from them. run reads each value through the inherited
 * getProperty lookups, fills still-null values from the identity XML files in array order, then
 * applies defaults and placeholder names. When self-service is active, it hands the names to an
 * ISelfServiceNameProvider for final resolution. The results are kept in agentRegistrationInfo,
 * unableToRegister and dataPipelineEnabled, which are meaningful only after run. Whether defaults
 * and placeholders are applied at all is fixed once at construction by
 * shouldCreateAgentInfoIfMissing.
 */
package com.fenvetra.ee.agent.resolver;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import com.google.common.annotations.VisibleForTesting;
import com.fenvetra.ee.agent.util.AgentSystemUtil;
import com.fenvetra.ee.util.logging.ILogger;
import com.fenvetra.ee.util.string.StringOperations;
import com.fenvetra.ee.util.system.SystemUtils;
import com.fenvetra.ee.util.xml.XMLParseUtility;

import java.util.Arrays;
import java.util.HashSet;

public class FullAgentRegistrationInfoResolver extends ADefaultResolver implements IAgentRegistrationInfoResolver {

    /**
     * When this property yields false, run applies no default app name and no tier or node
     * fallbacks; it is read only once, in the constructor.
     */
    public static final String CREATE_DEFAULT_AGENT_INFO_IF_MISSING_PROP_NAME = "appdynamics.agent.create.agent.info.if.missing";

    /**
     * Identity XML files tried in order; may be null, and null entries are skipped.
     */
    private final String[] identityConfigFilePath;
    private AgentRegistrationInfo agentRegistrationInfo;
    /**
     * Set when a tier or node name falls back to the "unknown" placeholder, or when the
     * self-service provider leaves a name missing. run never clears it, so it stays true across
     * repeated runs.
     */
    private boolean unableToRegister;
    private boolean dataPipelineEnabled;
    /**
     * Captured once from shouldCreateAgentInfoIfMissing during construction; run does not re-read
     * the property.
     */
    protected boolean createDefaultAgentRegistrationInfoIfMissing;
    /**
     * May be null; self-service resolution in run happens only when this is non-null and
     * self-service is enabled.
     */
    private ISelfServiceNameProvider selfServiceNameProvider;


    public FullAgentRegistrationInfoResolver(ILogger logger) {
       // The String[] cast passes a null array to the varargs constructor rather than an array
       // holding one null entry.
       this(logger, null, (String[])null);
    }

    public FullAgentRegistrationInfoResolver(ILogger logger, ISelfServiceNameProvider selfServiceNameProvider ) {
        this(logger, selfServiceNameProvider, (String[])null);
    }

    public FullAgentRegistrationInfoResolver(ILogger logger, String... identityFilePath) {
        this(logger, null, identityFilePath);
    }

    public FullAgentRegistrationInfoResolver(ILogger logger, ISelfServiceNameProvider selfServiceNameProvider, String... identityFilePath) {
        super(logger);
        this.identityConfigFilePath = identityFilePath;
        this.selfServiceNameProvider = selfServiceNameProvider;
        createDefaultAgentRegistrationInfoIfMissing = shouldCreateAgentInfoIfMissing();
    }

    /**
     * To configure tailored setups, such as automated detection of agent identity, where the absence of
     * application/tier/node names is not of itself an error preventing the agent from registering with
     * the controller, this method allows implementations to turn off auto-magickery.
     * @return true by default and false when specified externally
     */
    protected boolean shouldCreateAgentInfoIfMissing(){
        // Parsed with true as the fallback, so default creation stays on unless the property
        // yields false.
        String prop = getProperty("", CREATE_DEFAULT_AGENT_INFO_IF_MISSING_PROP_NAME, CREATE_DEFAULT_AGENT_INFO_IF_MISSING_PROP_NAME);
        return StringOperations.safeParseBoolean(prop, true);
    }

    public AgentRegistrationInfo getAgentRegistrationInfo() {
        return agentRegistrationInfo;
    }

    public String getName() {
        return "Full Agent Registration Info Resolver";
    }

    public boolean resolutionSucceeded() {
        return agentRegistrationInfo != null;
    }

    public boolean resolveAsync() {
        return false;
    }

    public void run() {
        logger.debug(getName() + " is running");
        String resolvedAppName = getProperty("APPDYNAMICS_AGENT_APPLICATION_NAME", "appdynamics.agent.applicationName", "application name");
        String resolvedComponentName = getProperty("APPDYNAMICS_AGENT_TIER_NAME", "appdynamics.agent.tierName", "tier name");
        String resolvedNodeName = getProperty("APPDYNAMICS_AGENT_NODE_NAME", "appdynamics.agent.nodeName", "node name");
        String resolvedAgentRuntimeDir = getProperty("APPDYNAMICS_AGENT_BASE_DIR", "appdynamics.agent.runtime.dir", "agent runtime dir");
        String resolvedDataPipeline = getProperty("APPDYNAMICS_AGENT_ENABLE_DATA_PIPELINE", "appdynamics.agent.enable.datapipeline", "data pipeline");
        String selfServiceString = getProperty("APPDYNAMICS_SELF_SERVICE", "appdynamics.agent.selfService", "Self Service");
        Boolean useAsEphemeralNode = null;
        // isSelfService is only assigned inside the file loop, so without a readable identity file
        // it stays false even when the self-service property is set.
        boolean isSelfService = false;
        boolean forceAgentRegistrationConfig = false;
        // Every existing file is read, not just the first. Names keep the first non-empty value
        // found, with properties ahead of files, but force-agent-registration is reparsed from
        // each readable file, so the last one decides it and a file without the tag resets it to
        // false.
        if (identityConfigFilePath != null && identityConfigFilePath.length > 0) {
            for (String nextConfigFilePath : identityConfigFilePath) {
                if (nextConfigFilePath != null && AgentResolverHelper.configFileExists(nextConfigFilePath)) {
                    Document xmlDoc = null;
                    try {
                        xmlDoc = XMLParseUtility.getXMLDocument(nextConfigFilePath, "Agent Identity XML File", logger);
                    } catch (Exception e) {
                        logger.error("Error reading identity xml file", e);
                    }
                    // A failed read leaves xmlDoc null, and that file contributes nothing.
                    if (xmlDoc != null) {
                        Element rootElement = xmlDoc.getDocumentElement();
                        // A name already found through a property or an earlier file takes
                        // precedence; empty tag text is ignored.
                        if (resolvedAppName == null) {
                            String applicationName = XMLParseUtility.getTextForTagForElement(rootElement, "application-name");
                            if (applicationName != null && applicationName.length() > 0) {
                                resolvedAppName = applicationName;
                            }
                        }
                        if (resolvedComponentName == null) {
                            String componentName = XMLParseUtility.getTextForTagForElement(rootElement, "tier-name");
                            if (componentName != null && componentName.length() > 0) {
                                resolvedComponentName = componentName;
                            }
                        }
                        if (resolvedNodeName == null) {
                            String nodeName = XMLParseUtility.getTextForTagForElement(rootElement, "node-name");
                            if (nodeName != null && nodeName.length() > 0) {
                                resolvedNodeName = nodeName;
                            }
                        }
                        if (resolvedAgentRuntimeDir == null) {
                            String agentRuntimeDir = XMLParseUtility.getTextForTagForElement(rootElement, "agent-runtime-dir");
                            if (agentRuntimeDir != null && agentRuntimeDir.length() > 0) {
                                logger.info(getName() + " using agent runtime dir [" + agentRuntimeDir + "]");
                                resolvedAgentRuntimeDir = agentRuntimeDir;
                            }
                        }

                        forceAgentRegistrationConfig = Boolean.parseBoolean(XMLParseUtility.getTextForTagForElement(rootElement, "force-agent-registration"));

                        if (forceAgentRegistrationConfig) {
                            logger.info(getName() + " is forcing the agent registration configuration");
                        }
                        if(selfServiceString == null){
                            selfServiceString = XMLParseUtility.getTextForTagForElement(rootElement, "auto-naming");
                        }
                        // Any non-empty self-service text enables it, so even the text "false"
                        // turns self-service on.
                        isSelfService = !StringOperations.isEmpty(selfServiceString);

                        logger.info(getName() + " using selfService ["+Boolean.toString(isSelfService)+"]");

                        // Only the first file that sets use-as-ephemeral-node counts; a value that
                        // cannot be parsed becomes false.
                        if(useAsEphemeralNode == null) {
                            String useAsEphermalString = XMLParseUtility.getTextForTagForElement(rootElement, "use-as-ephemeral-node");
                            if(!StringOperations.isEmpty(useAsEphermalString)){
                                useAsEphemeralNode = StringOperations.safeParseBoolean(useAsEphermalString, false);
                                logger.info(getName() + " found use node as ephemeral in xml ["+ useAsEphemeralNode + "]");
                            }
                        }
                    }
                }
            }
        }

        // The file value, or false, serves only as the fallback: safeParseBoolean keeps it as the
        // default, and the ephemeral-node setting read next overrides it when present.
        if(useAsEphemeralNode == null){
            useAsEphemeralNode = false;
        }
        String useAsEphemeralNodeString = AgentSystemUtil.getProperty("appdynamics.agent.node.use.as.ephemeral", "APPDYNAMICS_JAVA_AGENT_EPHEMERAL_NODE", "ephemeral node", logger);
        useAsEphemeralNode = StringOperations.safeParseBoolean(useAsEphemeralNodeString, useAsEphemeralNode);
        logger.info(getName() + " using ephemeral node setting ["+ useAsEphemeralNode + "]");

        resolvedAppName = FullAgentRegistrationInfoResolverHelper.getResolvedNameIfSystemProperty(resolvedAppName);
        // A missing app name is defaulted only when the java-agent node-name property is
        // non-empty, using the default-app-name system property or "MyApp". Otherwise the name
        // stays missing and is checked again only in the self-service block.
        if (createDefaultAgentRegistrationInfoIfMissing && (resolvedAppName == null || resolvedAppName.length() == 0)) {
            String agentNodeName = SystemUtils.getProperty("appdynamics.agent.nodeName.from.javaagent");
            if(StringOperations.isNotEmpty(agentNodeName)){
                // create default app name MyApp
                // unable to register would still not be set
                resolvedAppName = SystemUtils.getProperty("appdynamics.agent.default.app.name", "MyApp");
            }
        }
        logger.info(getName() + " using application name [" + resolvedAppName + "]");

        // Read once and used as the fallback for both the tier and the node name.
        String nodeNameFromJavaAgent = getNodeNameFromJavaAgentArg();
        resolvedComponentName = FullAgentRegistrationInfoResolverHelper.getResolvedNameIfSystemProperty(resolvedComponentName);
        boolean autoResolution = false;

        // With reuse enabled, a missing node name is neither replaced by "unknown" nor counted as
        // missing after self-service resolution.
        boolean reuseNodeName = FullAgentRegistrationInfoResolverHelper.isNodeNameReuseEnabled(logger);

        // If the tier name was not provided
        if (createDefaultAgentRegistrationInfoIfMissing &&
                (resolvedComponentName == null || resolvedComponentName.length() == 0 || resolvedComponentName.equals("NULL"))) {
            if (nodeNameFromJavaAgent != null) {
                // the name is taken from the java agent argument
                resolvedComponentName = nodeNameFromJavaAgent;
                autoResolution = true;
            } else if (!isSelfService || selfServiceNameProvider == null) {
                unableToRegister = true;
                // placeholder name
                resolvedComponentName = "unknown";
            }
        }
        logger.info(getName() + " using tier name [" + resolvedComponentName + "]");

        resolvedNodeName = FullAgentRegistrationInfoResolverHelper.getResolvedNameIfSystemProperty(resolvedNodeName);


        // An ephemeral node without a name gets a generated one before the default checks;
        // ephemeral mode also excludes the node from the "unknown" placeholder below.
        if(useAsEphemeralNode && StringOperations.isEmpty(resolvedNodeName)){
            resolvedNodeName = EphemeralNodeNameResolverHelper.generateEphemeralNodeName();
        }

        // Unlike the tier check, the node placeholder is skipped whenever self-service is on, even
        // without a provider, and also when reuse or ephemeral mode is on.
        if (createDefaultAgentRegistrationInfoIfMissing && (resolvedNodeName == null || resolvedNodeName.length() == 0 || resolvedNodeName.equals("NULL"))) {
            if (nodeNameFromJavaAgent != null) {
                // the name is taken from the java agent argument
                resolvedNodeName = nodeNameFromJavaAgent;
                autoResolution = true;
            } else if (!reuseNodeName && !useAsEphemeralNode && !isSelfService) {
                unableToRegister = true;
                // placeholder name
                resolvedNodeName = "unknown";
            }
        }
        logger.info(getName() + " using node name [" + resolvedNodeName + "]");

        boolean deferredRegistration = false;
        boolean componentNameWasGenerated = false;
        // The provider receives the names resolved so far, which may be null or "unknown", and its
        // answers replace all three names, along with the deferral and generated-tier flags.
        if (isSelfService && selfServiceNameProvider != null){

            selfServiceNameProvider.setApplicationName(resolvedAppName);
            selfServiceNameProvider.setApplicationComponentName(resolvedComponentName);
            selfServiceNameProvider.setApplicationComponentNodeName(resolvedNodeName);
            selfServiceNameProvider.resolveNames();

            resolvedAppName = selfServiceNameProvider.getApplicationName();
            resolvedComponentName = selfServiceNameProvider.getApplicationComponentName();
            componentNameWasGenerated = selfServiceNameProvider.isComponentNameWasGenerated();
            resolvedNodeName = selfServiceNameProvider.getApplicationComponentNodeName();
            deferredRegistration = selfServiceNameProvider.shouldRegistrationBeDeferred();

            // A deferred registration skips these checks. Otherwise "NULL" or "unknown" from any
            // source counts as missing, so a placeholder tier the provider returns unchanged still
            // sets unableToRegister.
            if(!deferredRegistration){
                boolean appNameMissing = resolvedAppName == null || resolvedAppName.length() == 0 || resolvedAppName.equals("NULL") || resolvedAppName.equals("unknown");
                boolean tierNameMissing = resolvedComponentName == null || resolvedComponentName.length() == 0 || resolvedComponentName.equals("NULL") || resolvedComponentName.equals("unknown");
                boolean nodeNameMissing = !reuseNodeName && (resolvedNodeName == null || resolvedNodeName.length() == 0  || resolvedNodeName.equals("NULL") || resolvedNodeName.equals("unknown"));
                if (appNameMissing || tierNameMissing || nodeNameMissing) {
                    logger.info(String.format("SelfServiceNameProvider was unable to provide AppName[%s] TierName[%s] or NodeName[%s]"
                            , (resolvedAppName != null ? resolvedAppName : "null")
                            , (resolvedComponentName != null ? resolvedComponentName : "null")
                            , (resolvedNodeName != null ? resolvedNodeName : "null")));

                    unableToRegister = true;
                }
            }

        }

        // The application name is wrapped as a one-element set, which holds null if no name was
        // resolved; the runtime directory may also still be null.
        agentRegistrationInfo = new AgentRegistrationInfo(new HashSet<String>(Arrays.asList(new String[]{resolvedAppName})),
                resolvedComponentName, resolvedNodeName, resolvedAgentRuntimeDir, forceAgentRegistrationConfig,
                autoResolution, isSelfService,deferredRegistration, componentNameWasGenerated, useAsEphemeralNode, selfServiceNameProvider);
        if(selfServiceNameProvider != null){
            // The provider receives the finished info even when self-service resolution did not
            // run.
            selfServiceNameProvider.setAgentRegistrationInfo(agentRegistrationInfo);

        }

        // Comes only from the property lookup and defaults to false; identity files do not affect
        // it.
        dataPipelineEnabled = StringOperations.safeParseBoolean(resolvedDataPipeline, false);

        logger.debug(getName() + " finished running");
    }

    /**
     * Protected, so a subclass can replace this lookup; its result feeds both the tier and node
     * fallbacks in run.
     */
    protected String getNodeNameFromJavaAgentArg(){
        return getProperty("", "appdynamics.agent.nodeName.from.javaagent", "appdynamics.agent.nodeName.from.javaagent");
    }

    /**
     * Return flag to see whether the agent is unable to register because the application, tier or node
     * name could not be resolved.
     * @return whether the agent is unable to register
     */
    public boolean isUnableToRegister() {
        return unableToRegister;
    }

    public ISelfServiceNameProvider getSelfServiceNameProvider(){
        return selfServiceNameProvider;
    }

    @VisibleForTesting
    String[] getIdentityConfigFilePath(){
        return identityConfigFilePath;
    }

    public boolean isDataPipelineEnabled(){
        return dataPipelineEnabled;
    }
}
