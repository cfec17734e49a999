package com.fenvetra.ee.agent.appagent;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.IAgentBootLogger;

/**
 * The loader of the agent's own classes; it logs through the agent's logger once logging is up.
 */
public interface IAgentClassLoader {
    /**
     * Hands in the logger the loader writes to from then on.
     */
    void setLogger(IAgentBootLogger logger);
}
