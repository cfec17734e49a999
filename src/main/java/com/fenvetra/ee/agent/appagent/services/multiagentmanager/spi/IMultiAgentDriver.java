package com.fenvetra.ee.agent.appagent.services.multiagentmanager.spi;

import com.fenvetra.ee.agent.appagent.services.multiagentmanager.AgentProxyUniqueKey;

/**
 * Code that runs beside a node the multi-agent manager started (a test driver, a bridge) and is
 * stopped with it.
 */
public interface IMultiAgentDriver {

    /**
     * It receives the node's name, its key and the runtime directory.
     */
    void start(String nodeName, AgentProxyUniqueKey key, String runtimeDirectory);

    void shutdown();
}
