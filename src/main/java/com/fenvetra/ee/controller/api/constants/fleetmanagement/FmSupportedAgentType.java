/*
 * Lists the agent types that fleet management supports. It converts to them either from AgentType
 * by exact name or from free text through aliases, and the static list caches values(). Both
 * parsers return null when nothing matches.
 */
package com.fenvetra.ee.controller.api.constants.fleetmanagement;

import com.appdynamics.ui.codegen.annotations.TSCodeGen;
import com.appdynamics.ui.codegen.annotations.UiCodeGen;
import com.fenvetra.ee.controller.api.constants.AgentType;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@UiCodeGen
@TSCodeGen(exclude = true)
public enum FmSupportedAgentType {
    APP_AGENT,
    MACHINE_AGENT,
    DB_AGENT,
    DOT_NET_APP_AGENT,
    PHP_APP_AGENT,
    NODEJS_APP_AGENT,
    PYTHON_APP_AGENT,
    NATIVE_WEB_SERVER,
    SMART_AGENT;


    private static final List<FmSupportedAgentType> AGENT_TYPES = Collections.unmodifiableList(Arrays.asList(FmSupportedAgentType.values()));

    /**
     * Matches on identical constant names, so an AgentType with no same-named constant here gives
     * null. A null argument throws NullPointerException at aType.name().
     */
    public static FmSupportedAgentType from(AgentType aType) {
        for (FmSupportedAgentType type : FmSupportedAgentType.values()) {
            if (type.name().equals(aType.name())) {
                return type;
            }
        }
        return null;
    }

    public static List<FmSupportedAgentType> getAgentTypes() {
        return AGENT_TYPES;
    }

    /**
     * Builds a new fixed-size list on each call, so each caller gets its own list.
     */
    public static List<FmSupportedAgentType> getAgentsNeedingNodeName() {
        return Arrays.asList(APP_AGENT, PHP_APP_AGENT, NODEJS_APP_AGENT, PYTHON_APP_AGENT, NATIVE_WEB_SERVER);
    }

    public static FmSupportedAgentType fromString(String s) {
        // Accepts common aliases and case/separator variations.
        if (s == null) {
            return null;
        }
        // Input is trimmed and lowercased before matching. For example, " Smart-Agent " becomes
        // "smart_agent" after the separator step and returns SMART_AGENT.
        String norm = s.trim().toLowerCase();
        if (norm.isEmpty()) {
            return null;
        }
        // normalize separators
        norm = norm.replace('-', '_').replace(' ', '_');

        // Each constant's own name in lowercase is among the cases, next to shorter aliases such
        // as "java" or "dotnet". ".net" keeps its dot because only hyphens and spaces are
        // replaced.
        switch (norm) {
            case "smart_agent":
            case "smartagent":
                return SMART_AGENT;
            case "machine_agent":
            case "machine":
                return MACHINE_AGENT;
            case "app_agent":
            case "app":
            case "java":
                return APP_AGENT;
            case "dot_net_app_agent":
            case "dotnet":
            case ".net":
            case "dot_net":
                return DOT_NET_APP_AGENT;
            case "php_app_agent":
            case "php":
                return PHP_APP_AGENT;
            case "nodejs_app_agent":
            case "node":
            case "nodejs":
            case "node_js":
                return NODEJS_APP_AGENT;
            case "python_app_agent":
            case "python":
                return PYTHON_APP_AGENT;
            case "native_web_server":
            case "webserver":
            case "native_webserver":
                return NATIVE_WEB_SERVER;
            case "db_agent":
            case "db":
                return DB_AGENT;
            default:
                // As a last resort, try exact enum name match
                try {
                    // Uses the untouched input s, not norm. valueOf throws
                    // IllegalArgumentException for a name that isn't a constant, and the catch
                    // turns that into null.
                    return FmSupportedAgentType.valueOf(s);
                } catch (Exception e) {
                    return null;
                }
        }
    }
}
