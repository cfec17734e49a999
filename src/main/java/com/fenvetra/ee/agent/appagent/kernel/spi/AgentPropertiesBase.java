package com.fenvetra.ee.agent.appagent.kernel.spi;

/**
 * Holds the process-wide agent properties for code that cannot name the kernel's own class.
 */
public abstract class AgentPropertiesBase {

    /**
     * Volatile, so a value set on one thread is seen by readers on other threads. The value is
     * null until it is set.
     */
    private static volatile IAgentProperties agentProperties;

    public static void setIAgentProperties(IAgentProperties properties) {
        agentProperties = properties;
    }

    public static IAgentProperties getIAgentProperties() {
        return agentProperties;
    }
}
