package com.appdynamics.apm.appagent.api.debug;

/**
 * The channel between an application's inline agent API and the agent; the kernel hands out an
 * empty one until an application registers its own.
 */
public interface IAgentCommunicator {
}
