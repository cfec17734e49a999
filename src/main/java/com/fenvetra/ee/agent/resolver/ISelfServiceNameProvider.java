package com.fenvetra.ee.agent.resolver;

/**
 * Completes the application, tier and node names when the agent names itself ("self service"):
 * the registration resolver hands it the names it found, asks it to resolve, and reads them back.
 */
public interface ISelfServiceNameProvider {

    void setApplicationName(String applicationName);

    void setApplicationComponentName(String componentName);

    void setApplicationComponentNodeName(String nodeName);

    /**
     * Call this after the setters; the getters give the completed names only afterwards.
     */
    void resolveNames();

    String getApplicationName();

    String getApplicationComponentName();

    String getApplicationComponentNodeName();

    /**
     * True when the component name was produced by resolveNames rather than set.
     */
    boolean isComponentNameWasGenerated();

    /**
     * @return true when the names are not complete yet, so the node registers later
     */
    boolean shouldRegistrationBeDeferred();

    void setAgentRegistrationInfo(AgentRegistrationInfo agentRegistrationInfo);
}
