package com.fenvetra.ee.agent.appagent.services.agentdiagnostics.spi;

import com.fenvetra.ee.agent.util.log4j.ADLevel;

/**
 * Counts the errors the agent logs, so that a recurring one is silenced and the instrumentation
 * point causing it can be switched off.
 */
public interface IAgentErrorHandler {

    /**
     * @return a mask: bit 0 set while the error may still be logged, bit 1 while the
     * instrumentation point stays enabled
     */
    short reportError(String addName, int transformationId, ADLevel level);
}
