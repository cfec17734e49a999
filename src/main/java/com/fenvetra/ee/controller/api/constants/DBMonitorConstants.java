/*
 * Collects property keys, name prefixes, limits and credential-related names for database
 * monitoring, all as static fields. Two sets are built by private helper methods during class
 * initialization: one of property keys treated as sensitive and one of supported vault auth method
 * names. Both are plain HashSets returned by the helpers and shared by every user of the constant.
 * Lookups in them are exact and case-sensitive.
 */
package com.fenvetra.ee.controller.api.constants;

import java.util.HashSet;
import java.util.Set;

public final class DBMonitorConstants {

    public static final String DB_APP_NAME = "Database Monitoring";

    public static final String DBAGENT_DEFAULT_NAME = "Default Database Agent";
    public static final String DBAGENT_NAME_PROPERTY_NAME = "dbagent-name";
    public static final String DBAGENT_GENERATED_BACKUP_AGENT_NAME_PREFIX = "Backup Database Agent ";
    public static final String DBAGENT_LAUNCH_ID_PROPERTY_NAME = "dbagent-launch-id";
    public static final String AGENT_ID_PROPERTY_NAME = "agent-id";
    public static final String DBAGENT_HOST_NAME_PROPERTY_NAME = "dbagent-host-name";
    public static final String DBAGENT_MACHINE_ID = "DBAGENT_MACHINE_ID";
    public static final int CPU_CORE_PER_LICENSE_UNIT = 8;


    // Database server instance node name constants
    public static final String DBMON_PREFIX = "dbmon:";
    public static final String DBMON_HOST_PREFIX = "host:";
    public static final String DBMON_PORT_PREFIX = "port:";
    public static final String DBAGENT_NODE_ID = "DBAGENT_NODE_ID";
    public static final String DB_AGENT_TIER_NAME = "Fake DB Agent Tier";

    /**
     * This runs before the two key fields below are declared, yet it sees their values, because
     * literal String constants are compile-time constants and are inlined; if those keys were
     * computed at runtime, this set would hold nulls.
     */
    public static final Set<String> DBMON_CONFIG_PROPERTIES_SENSITIVE_ATTRIBUTES = buildAttributeSet();
    public static final String HC_VAULT_AUTH_JWT_TOKEN = "dbagent.hc.vault.auth.jwt.token";
    public static final String HC_VAULT_AUTH_AWS_SECRET_ACCESS_KEY = "dbagent.hc.vault.auth.aws.secretAccessKey";
    public static final Set<String> HC_VAULT_SUPPORTED_AUTH_METHOD = supportedAuthMethods();

    public static final int DB_MONITOR_CONFIG_PROPERTIES_MAX_LENGTH = 50;

    public static final int CYBER_ARK_V2_ATTRIBUTES_MAX_CHARS_ALLOWED = 256;
    public static final int CYBER_ARK_ATTRIBUTES_MAX_CHARS_ALLOWED = 128;

    public static final String DB_CYBER_ARK_SAFE_256 = "dbCyberArkSafe256";
    public static final String DB_CYBER_ARK_FOLDER_256 = "dbCyberArkFolder256";
    public static final String DB_CYBER_ARK_OBJECT_256 = "dbCyberArkObject256";
    public static final String DB_CYBER_ARK_APPLICATION_256 = "dbCyberArkApplication256";

    public static final String HW_CYBER_ARK_SAFE_256 = "hwCyberArkSafe256";
    public static final String HW_CYBER_ARK_FOLDER_256 = "hwCyberArkFolder256";
    public static final String HW_CYBER_ARK_OBJECT_256 = "hwCyberArkObject256";
    public static final String HW_CYBER_ARK_APPLICATION_256 = "hwCyberArkApplication256";

    public static final String CYBER_ARK_v2 = "CYBER_ARK_v2";

    public static final String DBAGENT_COLLECTOR_AUTH_METHOD = "dbagent.collector.auth.method";
    public static final String DBAGENT_COLLECTOR_HW_AUTH_METHOD = "dbagent.collector.hw.auth.method";

    /**
     * Returns a new three-element set of method names; a membership check needs the exact
     * upper-case text, so "hc_vault_jwt" is not found.
     */
    private static Set<String> supportedAuthMethods() {
        Set<String> authMethods = new HashSet<>();
        authMethods.add("HC_VAULT_AWS_IAM");
        authMethods.add("HC_VAULT_TLS_CERT");
        authMethods.add("HC_VAULT_JWT");
        return authMethods;
    }

    /**
     * Collects the two vault credential property keys, the JWT token and the AWS secret access
     * key, into a new set.
     */
    private static Set<String> buildAttributeSet() {
        Set<String> attributes = new HashSet<>();
        attributes.add(HC_VAULT_AUTH_JWT_TOKEN);
        attributes.add(HC_VAULT_AUTH_AWS_SECRET_ACCESS_KEY);
        return attributes;
    }

}
