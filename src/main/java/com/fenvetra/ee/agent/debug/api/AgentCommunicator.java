package com.fenvetra.ee.agent.debug.api;

import com.appdynamics.apm.appagent.api.debug.IAgentCommunicator;

/**
 * The agent side of the inline agent communicator; the kernel creates an empty proxy of it when no
 * application registered one.
 */
public interface AgentCommunicator extends IAgentCommunicator {
}
