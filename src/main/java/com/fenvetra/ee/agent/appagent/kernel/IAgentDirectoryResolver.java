package com.fenvetra.ee.agent.appagent.kernel;

/**
 * Lets settings move the agent's conf and log directories away from their defaults.
 */
public interface IAgentDirectoryResolver {

    /**
     * Each getter is handed the default and returns the directory to use in its place.
     */
    String getConfDir(String defaultConfDir);

    String getLogDir(String defaultLogDir);
}
