package com.fenvetra.ee.agent.appagent.kernel.spi;

/**
 * Where the agent runs: its install, conf and log directories and its version.
 */
public interface IAgentEnvironment {

    /**
     * Each directory is returned as a path string, not a File.
     */
    String getAgentInstallDir();

    String getConfDir();

    String getLogsDir();

    String getVersion();
}
