package com.fenvetra.ee.agent.appagent.services.transactionmonitor.backendconfig;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The backend discovery rules an exit type uses when the configuration gives none.
 */
public final class AgentBackendDiscoveryConfigDefaults
{
    /** HTTP identity option names mapped to the identifying properties of HTTP backends. */
    public static final Map<String, String> HTTP_IDENTIFICATION_PROPERTIES_MAP;

    static
    {
        // The LinkedHashMap keeps the entries in insertion order. The map is then wrapped as
        // unmodifiable.
        Map<String, String> m = new LinkedHashMap<String, String>();
        m.put("HOST", "HOST");
        m.put("PORT", "PORT");
        m.put("URL", "URL");
        m.put("QUERY_STRING", "QUERY_STRING");
        HTTP_IDENTIFICATION_PROPERTIES_MAP = Collections.unmodifiableMap(m);
    }

    /**
     * This single instance is shared by every caller of the getter, so init or any setter called
     * on it changes it for all of them.
     */
    private static final AgentBackendDiscoveryConfig DEFAULT_JAVA_JDBC_CONFIG = new AgentBackendDiscoveryConfig(
            "Default JDBC configuration",
            BackendIdentityHelper.options("HOST", "PORT", "DATABASE", "VENDOR", "VERSION", "URL"));

    private AgentBackendDiscoveryConfigDefaults()
    {
    }

    /**
     * The JDBC rule: a database is named from host, port, database, vendor, version and URL.
     */
    public static AgentBackendDiscoveryConfig getDEFAULT_JAVA_JDBC_CONFIG()
    {
        return DEFAULT_JAVA_JDBC_CONFIG;
    }
}
