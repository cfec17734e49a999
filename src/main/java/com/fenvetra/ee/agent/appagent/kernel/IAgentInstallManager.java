package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.controller.api.constants.AgentType;

/**
 * Where the agent is installed and where each of its nodes keeps its runtime files.
 */
public interface IAgentInstallManager {

    AgentType getAgentType();

    /**
     * JavaAgent reads this only when isNodeNameSet returns true, and names the log directory
     * "unknown" otherwise.
     */
    String getNodeDirName();

    String getAgentRuntimeDir();

    String getInstallDir();

    String getBaseDir();

    String getBaseConfDirectory();

    String getConfDirectory();

    String getRuntimeConfDirectory();

    boolean isDataPipelineEnabled();

    /**
     * @return the log directory of the named node under the runtime directory
     */
    String getAgentLogDirectory(String nodeName);

    boolean isNodeNameSet();

    void setNodeName(String nodeName);

    String getVersion();

    void resetLoggerToLog4jLogger();

    boolean isUnableToRegister();

    /**
     * The resolver that may move the conf and log directories away from their defaults.
     */
    IAgentDirectoryResolver getAgentDirectoryResolver();

    void setAgentRuntimeDirConfigured(boolean agentRuntimeDirConfigured);
}
