package com.fenvetra.ee.agent.appagent.kernel;

/**
 * Sets up the agent's logging once the install manager knows the node's directories.
 */
public interface LoggingSetupHelper {
    void setup();
}
