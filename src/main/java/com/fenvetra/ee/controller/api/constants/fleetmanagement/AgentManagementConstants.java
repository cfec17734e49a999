/*
 * Holds string keys, default values and lookup tables for agent management. These cover
 * configuration keys, task states, property names, database-agent keys to skip, default
 * machine-agent extension names, and the playbook name for each supported agent type. The static
 * block fills the extension set and the playbook map when the class loads. The private constructor
 * throws, so the class serves only as a holder of constants.
 */
package com.fenvetra.ee.controller.api.constants.fleetmanagement;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class AgentManagementConstants {

    /**
     * These are snake_case keys. AGENT_DIR and AGENT_IDENTIFIER_AGENT_DIR below hold the same
     * "agent_dir" string, so a change to one should be mirrored in the other.
     */
    public static final String HOST_NAME = "host_name";
    public static final String INSTALL_DIR = "install_dir";
    public static final String AGENT_DIR   = "agent_dir";

    public static final String OPEN_TASKS = "OPEN";
    public static final String CLOSED_TASKS = "CLOSED";

    public static final String APPLICATION_NAME = "application_name";
    public static final String TIER_NAME  = "tier_name";
    public static final String NODE_NAME  = "node_name";

    public static final String AGENT_VERSION_CONFIG = "agent_version";

    public static final String DBAGENT_JVM_OPTIONS  = "jvm_options";
    public static final String DBAGENT_RUN_AS_SERVICE = "run_as_service";
    public static final String DBAGENT_SERVICE_NAME = "service_name";
    public static final String DBAGENT_PROPERTY_KEY_SERVICE_NAME = "dbagent.service.name";
    public static final String DBAGENT_PROPERTY_KEY_RUN_AS_SERVICE = "dbagent.run.as.service";
    public static final String DBAGENT_PROPERTY_KEY_PID = "dbagent.pid";
    /**
     * Wraps a fresh HashSet that nothing else references, so the set cannot change after class
     * load. It holds the two name keys plus every key of DBAGENT_SERVICE_FLAGS, so each service
     * flag is also an ignored key.
     */
    public static final Set<String> DBAGENT_IGNORED_KEYS =
            Collections.unmodifiableSet(new HashSet<String>(Arrays.asList("dbagent-name", "dbagent.name",
                                                                          DBAGENT_PROPERTY_KEY_PID,
                                                                          DBAGENT_PROPERTY_KEY_SERVICE_NAME,
                                                                          DBAGENT_PROPERTY_KEY_RUN_AS_SERVICE)));

    public static final Set<String> DBAGENT_SERVICE_FLAGS =
            Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(DBAGENT_PROPERTY_KEY_PID,
                                                                          DBAGENT_PROPERTY_KEY_SERVICE_NAME,
                                                                          DBAGENT_PROPERTY_KEY_RUN_AS_SERVICE)));

    /**
     * These are camelCase keys, unlike the snake_case configuration keys above; TASK_TYPE differs,
     * with the plain value "type".
     */
    public static final String IDENTIFYING_PROPERTIES = "identifyingProperties";
    public static final String AGENT_TYPE = "agentType";
    public static final String SMART_AGENT_ID = "smartAgentId";
    public static final String AGENT_VERSION = "agentVersion";
    public static final String ALIVE = "alive";
    public static final String CREATE_TS = "createTs";
    public static final String CONFIG_YAML = "configYaml";
    public static final String DEPLOYMENTS = "deployments";
    public static final String TASK_TYPE = "type";
    public static final String STATUS = "status";
    public static final String DUPLICATE_DEPLOYMENTS = "duplicateDeployments";
    public static final String DUPLICATE_DEPLOYMENT_SEPARATOR = "-";
    public static final String CREATED_BY = "createdBy";
    public static final String MODIFY_TS = "modifyTs";
    public static final String APP_AGENT = "appAgent";
    public static final String APPLICATION = "application";
    public static final String APPLICATION_COMPONENT = "applicationComponent";
    public static final String MACHINE = "machine";
    public static final String AGENT_INSTALLATION_V2_ENTITY = "agentInstallationV2Entity";
    public static final String ACCOUNT_ID = "accountId";
    public static final String PROFILES = "profiles";
    public static final String NAME = "name";
    public static final String LINUX_CUSTOM_AGENT_INSTALL_PATH = "linux_custom_agent_install_path";
    public static final String WINDOWS_CUSTOM_AGENT_INSTALL_PATH = "windows_custom_agent_install_path";

    public static final String AGENT_IDENTIFIER_AGENT_DIR  = "agent_dir";

    public static final String LOWEST_SA_VERSION_UPGRADEABLE_FROM_UI = "24.10.0-0";
    public static final String AGENT_NAME_IN_CONFIG_TABLE = "Self";

    /**
     * Filled as a plain HashSet in the static block. Each extension name is stored both joined and
     * with spaces, all in lowercase. contains is exact, so input must already be lowercase to
     * match either form.
     */
    public static final Set<String> DEFAULT_MA_EXTENSIONS;
    public static final int MAX_AGENT_EXTENSION_NAME_LENGTH = 250;
    public static final int MAX_AGENT_EXTENSION_VERSION_LENGTH = 100;
    /**
     * EnumMap keyed by FmSupportedAgentType. The static block gives all nine constants an entry,
     * and iteration follows the enum's declared order.
     */
    public static final Map<FmSupportedAgentType, String> AGENT_TYPE_TO_PLAYBOOK_NAME_MAP;

    static {
        DEFAULT_MA_EXTENSIONS = new HashSet<>();
        DEFAULT_MA_EXTENSIONS.add("hardwaremonitor");
        DEFAULT_MA_EXTENSIONS.add("javahardwaremonitor");
        DEFAULT_MA_EXTENSIONS.add("analyticsagent");
        DEFAULT_MA_EXTENSIONS.add("hardware monitor");
        DEFAULT_MA_EXTENSIONS.add("java hardware monitor");
        DEFAULT_MA_EXTENSIONS.add("analytics agent");

        AGENT_TYPE_TO_PLAYBOOK_NAME_MAP = new EnumMap<>(FmSupportedAgentType.class);
        AGENT_TYPE_TO_PLAYBOOK_NAME_MAP.put(FmSupportedAgentType.APP_AGENT, "java");
        AGENT_TYPE_TO_PLAYBOOK_NAME_MAP.put(FmSupportedAgentType.MACHINE_AGENT, "machine");
        AGENT_TYPE_TO_PLAYBOOK_NAME_MAP.put(FmSupportedAgentType.DB_AGENT, "db");
        // Some playbook names are not aliases in FmSupportedAgentType.fromString: "dotnet_msi" and
        // "apache" match no case there, fail valueOf and come back as null. By contrast, "java",
        // "machine", "db" and "smartagent" map back to their own types.
        AGENT_TYPE_TO_PLAYBOOK_NAME_MAP.put(FmSupportedAgentType.DOT_NET_APP_AGENT, "dotnet_msi");
        AGENT_TYPE_TO_PLAYBOOK_NAME_MAP.put(FmSupportedAgentType.PHP_APP_AGENT, "php");
        AGENT_TYPE_TO_PLAYBOOK_NAME_MAP.put(FmSupportedAgentType.NODEJS_APP_AGENT, "node");
        AGENT_TYPE_TO_PLAYBOOK_NAME_MAP.put(FmSupportedAgentType.PYTHON_APP_AGENT, "python");
        AGENT_TYPE_TO_PLAYBOOK_NAME_MAP.put(FmSupportedAgentType.NATIVE_WEB_SERVER, "apache");
        AGENT_TYPE_TO_PLAYBOOK_NAME_MAP.put(FmSupportedAgentType.SMART_AGENT, "smartagent");
    }
    /**
     * A boxed Integer, not an int primitive like the two length limits above.
     */
    public static final Integer ONBOARDING_DEFAULT_PERMISSIONS = 644;

    /**
     * Throwing, rather than only being private, also stops creation through reflection.
     */
    private AgentManagementConstants() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
