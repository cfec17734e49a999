package com.fenvetra.ee.agent.resolver;

import com.fenvetra.ee.util.logging.ILogger;
import com.fenvetra.ee.util.string.StringOperations;

/**
 * The agent's settings that come from system properties or environment variables rather than the
 * configuration files; the system property wins.
 */
public class AgentSystemProperties extends ADefaultResolver {

    /**
     * Each property has a matching environment variable, which is read only when the property is
     * blank.
     */
    public static final String NODE_META_INFO_PROPERTY = "appdynamics.agent.node.metaInfo";
    public static final String TAGS_PROPERTY = "appdynamics.agent.tags";
    public static final String NODE_REUSE_PROPERTY = "appdynamics.agent.reuse.nodeName";
    public static final String NODE_REUSE_PREFIX_PROPERTY = "appdynamics.agent.reuse.nodeName.prefix";
    public static final String CONTAINER_ID_PROPERTY = "appdynamics.container.id.enabled";
    public static final String AWS_INSTANCE_ID_PROPERTY = "appdynamics.agent.aws.instance.id.enabled";
    public static final String AZURE_INSTANCE_ID_PROPERTY = "appdynamics.agent.azure.instance.id.enabled";
    public static final String GCP_INSTANCE_ID_PROPERTY = "appdynamics.agent.gcp.instance.id.enabled";

    public AgentSystemProperties(ILogger logger) {
        super(logger);
    }

    /**
     * Reads through getProperty, so a blank property falls back to the environment. The last
     * argument is the default passed for the value.
     */
    private boolean flag(String env, String property, String description, boolean defaultValue) {
        return StringOperations.safeParseBoolean(getProperty(env, property, description), defaultValue);
    }

    /**
     * @return the node's meta info as comma-separated name:value pairs, or null
     */
    public String getNodeMetaInfo() {
        return getProperty("APPDYNAMICS_AGENT_NODE_META_INFO", NODE_META_INFO_PROPERTY, "node meta info");
    }

    public String getTags() {
        return getProperty("APPDYNAMICS_AGENT_TAGS", TAGS_PROPERTY, "tags");
    }

    public boolean isNodeReuseEnabled() {
        return flag("APPDYNAMICS_AGENT_REUSE_NODE_NAME", NODE_REUSE_PROPERTY, "node name reuse", false);
    }

    public String getNodeReusePrefix() {
        return getProperty("APPDYNAMICS_AGENT_REUSE_NODE_NAME_PREFIX", NODE_REUSE_PREFIX_PROPERTY, "node name reuse prefix");
    }

    public boolean isContainerIdEnabled() {
        // Container id is the only flag on by default; the cloud instance id flags are off.
        return flag("APPDYNAMICS_CONTAINER_ID_ENABLED", CONTAINER_ID_PROPERTY, "container id", true);
    }

    public boolean isAwsInstanceIdEnabled() {
        return flag("APPDYNAMICS_AGENT_AWS_INSTANCE_ID_ENABLED", AWS_INSTANCE_ID_PROPERTY, "AWS instance id", false);
    }

    public boolean isAzureInstanceIdEnabled() {
        return flag("APPDYNAMICS_AGENT_AZURE_INSTANCE_ID_ENABLED", AZURE_INSTANCE_ID_PROPERTY, "Azure instance id", false);
    }

    public boolean isGCPInstanceIdEnabled() {
        return flag("APPDYNAMICS_AGENT_GCP_INSTANCE_ID_ENABLED", GCP_INSTANCE_ID_PROPERTY, "GCP instance id", false);
    }

    @Override
    public String getName() {
        return "Agent System Properties";
    }

    @Override
    public boolean resolutionSucceeded() {
        return true;
    }

    @Override
    public boolean resolveAsync() {
        return false;
    }

    @Override
    public void run() {
        // every value is read when asked for
    }
}
