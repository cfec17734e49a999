package com.fenvetra.ee.agent.appagent.services.multiagentmanager.spi;

/**
 * The names of the multi-agent manager's service properties.
 */
public interface IMultiAgentManagerConstants {

    String MULTI_AGENT_MANAGER_SERVICE_NAME = "MultiAgentManager";
    /**
     * This is a boolean; when absent, nodes stay off.
     */
    String ENABLED_PROPERTY = "enabled";
    /** The agents to start at once, each a ';'-separated list of name=value pairs, '|' between agents. */
    String AGENTS_PROPERTY = "agents";
    /**
     * Entries are separated by the platform path separator; blank entries are ignored.
     */
    String DRIVER_CLASSPATH_PROPERTY = "driver-classpath";
    String DRIVER_CLASS_PROPERTY = "driver-class";
    String BASE_NODE_NAME_PROPERTY = "base-node-name";
    String SHARE_CLASSES_PROPERTY = "share-classes-with-host-agent";
}
