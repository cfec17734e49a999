package com.fenvetra.ee.agent.appagent.kernel;

/**
 * Sets up the agent's logging once the install manager knows the node's directories.
 */
public interface LoggingSetupHelper {

    void setup();

    /**
     * @return the node's log directory, or null while the node name is not known
     */
    String getDefaultLogDir();

    com.fenvetra.ee.util.logging.ILogger getLogger();
}
