/*
 * Enumerates agent kinds and builds fixed groupings from them: a licensing set, a UI-visible set
 * and a list of app agents. The static block builds the unmodifiable sets once from values().
 * Lookups convert from an int code, an ordinal or a name, and buildString checks names before
 * joining them. The int codes in valueOf(int) equal declaration order, so new constants belong at
 * the end to keep valueOf(int) and fromOrdinal in agreement.
 */
package com.fenvetra.ee.controller.api.constants;

import com.appdynamics.ui.codegen.annotations.UiCodeGen;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@UiCodeGen
public enum AgentType {
    APP_AGENT,
    MACHINE_AGENT,
    DOT_NET_APP_AGENT,
    @Deprecated
    DOT_NET_MACHINE_AGENT,
    PHP_APP_AGENT,
    @Deprecated
    PHP_MACHINE_AGENT,
    NODEJS_APP_AGENT,
    @Deprecated
    NODEJS_MACHINE_AGENT,
    PYTHON_APP_AGENT,
    @Deprecated
    NATIVE_APP_AGENT,
    NATIVE_SDK,
    @Deprecated
    NATIVE_DYNAMIC,
    NATIVE_WEB_SERVER,
    DB_AGENT,
    DB_COLLECTOR,
    @Deprecated
    RUBY_APP_AGENT,
    SIM_MACHINE_AGENT,
    @Deprecated
    APM_MACHINE_AGENT,
    SERVICE_AVAIL_MACHINE_AGENT,
    APM_APP_AGENT,
    ANALYTICS_AGENT,
    GOLANG_SDK,
    WMB_AGENT,
    NETVIZ_AGENT;

    /**
     * Unmodifiable view of values() in declaration order, so index i holds the constant whose
     * ordinal is i; fromOrdinal depends on this.
     */
    private static final List<AgentType> AGENT_TYPES = Collections.unmodifiableList(Arrays.asList(values()));
    public static final Set<AgentType> AGENT_TYPES_FOR_LICENSING;
    public static final Set<AgentType> AGENT_TYPES_VISIBLE_IN_UI;
    
    static {
    	// Licensing takes every constant except the seven deprecated ones and ANALYTICS_AGENT, 16
    	// of the 24; a new constant joins through the default branch unless it is listed here.
    	Set<AgentType> agentTypes = new HashSet<AgentType>();
    	for (AgentType agentType : values()) {
    		switch (agentType) {
    			case DOT_NET_MACHINE_AGENT:
    			case NODEJS_MACHINE_AGENT:
    			case PHP_MACHINE_AGENT:
    			case APM_MACHINE_AGENT:
    			case NATIVE_DYNAMIC:
    			case NATIVE_APP_AGENT:
    			case RUBY_APP_AGENT:
    			case ANALYTICS_AGENT:
    				break;
    		    default:
    		        agentTypes.add(agentType);
    		}
    	}
    	AGENT_TYPES_FOR_LICENSING = Collections.unmodifiableSet(agentTypes);
    	// An explicit list of eight members, so a new constant stays out of this set until added;
    	// NATIVE_SDK and GOLANG_SDK are app agents but absent here.
    	Set<AgentType> agentTypeSetVisibleToUI = new HashSet<AgentType>();
        agentTypeSetVisibleToUI.add(DOT_NET_APP_AGENT);
        agentTypeSetVisibleToUI.add(APP_AGENT);
        agentTypeSetVisibleToUI.add(NATIVE_WEB_SERVER);
        agentTypeSetVisibleToUI.add(NODEJS_APP_AGENT);
        agentTypeSetVisibleToUI.add(PHP_APP_AGENT);
        agentTypeSetVisibleToUI.add(PYTHON_APP_AGENT);
        agentTypeSetVisibleToUI.add(APM_APP_AGENT);
        agentTypeSetVisibleToUI.add(WMB_AGENT);
        AGENT_TYPES_VISIBLE_IN_UI = Collections.unmodifiableSet(agentTypeSetVisibleToUI);
    }

    /**
     * Codes 0 to 23 map to the constant with that ordinal; any other value throws, whereas
     * fromOrdinal returns null for the same input.
     */
    public static AgentType valueOf(int val) {
        switch (val) {
            case 0: return APP_AGENT;
            case 1: return MACHINE_AGENT;
            case 2: return DOT_NET_APP_AGENT;
            case 3: return DOT_NET_MACHINE_AGENT;
            case 4: return PHP_APP_AGENT;
            case 5: return PHP_MACHINE_AGENT;
            case 6: return NODEJS_APP_AGENT;
            case 7: return NODEJS_MACHINE_AGENT;
            case 8: return PYTHON_APP_AGENT;
            case 9: return NATIVE_APP_AGENT;
            case 10: return NATIVE_SDK;
            case 11: return NATIVE_DYNAMIC;
            case 12: return NATIVE_WEB_SERVER;
            case 13: return DB_AGENT;
            case 14: return DB_COLLECTOR;
            case 15: return RUBY_APP_AGENT;
            case 16: return SIM_MACHINE_AGENT;
            case 17: return APM_MACHINE_AGENT;
            case 18: return SERVICE_AVAIL_MACHINE_AGENT;
            case 19: return APM_APP_AGENT;
            case 20: return ANALYTICS_AGENT;
            case 21: return GOLANG_SDK;
            case 22: return WMB_AGENT;
            case 23: return NETVIZ_AGENT;
            default:
                throw new IllegalArgumentException("Invalid value: " + val);
        }
    }
    /**
     * Case-insensitive name match, so "app_agent" is accepted; a null argument throws
     * NullPointerException because equalsIgnoreCase is called on it.
     */
    private static boolean contains(String type){
    	boolean isPresent = false;
        for(AgentType agentType : values()){
            if(type.equalsIgnoreCase(agentType.name())){
                isPresent = true;
                break;
            }
        }
        return isPresent;
    }
    
    /**
     * Builds a new array on each call, so callers may change it; it includes the deprecated native
     * and Ruby constants that licensing leaves out.
     */
    public static AgentType[] getAllAppAgents() {
        return new AgentType[] {DOT_NET_APP_AGENT, APP_AGENT, NATIVE_APP_AGENT, NATIVE_SDK, NATIVE_DYNAMIC, NATIVE_WEB_SERVER, NODEJS_APP_AGENT, PHP_APP_AGENT, PYTHON_APP_AGENT, RUBY_APP_AGENT, APM_APP_AGENT, GOLANG_SDK, WMB_AGENT};
    }

    public static Set<AgentType> getAllAppAgentsVisibleInUI() {
    	return AGENT_TYPES_VISIBLE_IN_UI;
    }
    
    /**
     * Each entry is prefixed with delim and the first character is then cut, so {"app_agent",
     * "DB_AGENT"} with "," gives "app_agent,DB_AGENT"; entries keep their given case, and a
     * delimiter longer than one character keeps its remaining characters at the front. The first
     * unknown name aborts the whole call.
     */
    public static String buildString(String []agentTypes, String delim){
    	if(agentTypes==null ||agentTypes.length==0){
    		throw new IllegalArgumentException("Null or empty AgentTypes specified");
    	}
    	StringBuilder sb = new StringBuilder();
    	for(String agentType : agentTypes){
    		if(contains(agentType)){
    			sb.append(delim+agentType);
    		}else{
    			throw new IllegalArgumentException("Invalid AgentType specified : "+agentType);
    		}
    	}
    	return sb.substring(1);
    }

    /**
     * Bounds are checked first, so negative or too-large ordinals give null instead of an
     * exception.
     */
    public static AgentType fromOrdinal(int ordinal) {
    	if(ordinal < AGENT_TYPES.size() && ordinal>=0) {
    		return AGENT_TYPES.get(ordinal);
    	}else {
    			return null;
    	}
    }
    
    public static List<AgentType> getAgentTypes() {
        return AGENT_TYPES;
    }

    /**
     * Returns the matching constant; null or unknown names give null, since equalsIgnoreCase(null)
     * is false.
     */
    public static AgentType fromString(final String agentType) {
        for(AgentType type: AgentType.values()) {
            if(type.name().equalsIgnoreCase(agentType)) {
                return type;
            }
        }
        return null;
    }

    /**
     * These strings are not enum constants, so contains, fromString and buildString reject them.
     */
    public static final String FAAS = "faas";
    public static final String FAAS_LAMBDA_JAVA = "faas_lambda_java";
    public static final String FAAS_LAMBDA_NODEJS = "faas_lambda_nodejs";
	public static final String FAAS_LAMBDA_PYTHON = "faas_lambda_python";
    public static final String FAAS_LAMBDA_GOLANG = "faas_lambda_golang";
    public static final String FAAS_LAMBDA_CSHARP = "faas_lambda_csharp";
    public static final String FAAS_LAMBDA_RUBY = "faas_lambda_ruby";
    
}
