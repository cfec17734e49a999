package com.fenvetra.ee.agent.appagent.services.agentdiagnostics.safety;

import com.fenvetra.ee.agent.appagent.services.agentdiagnostics.spi.IAgentErrorHandler;
import com.fenvetra.ee.agent.util.log4j.ADLevel;
import com.fenvetra.ee.agent.util.log4j.IAgentLogger;

/**
 * The error handler of one of the agent's loggers: it counts the logger's errors with the agent
 * error processor, once that runs.
 */
public class AgentErrorHandler implements IAgentErrorHandler {

    private final IAgentLogger agentLogger;

    public AgentErrorHandler(IAgentLogger agentLogger) {
        this.agentLogger = agentLogger;
    }

    @Override
    public short reportError(String addName, int transformationId, ADLevel level) {
        AgentErrorProcessor processor = InterceptorStatusMediator.getAgentErrorProcessor();
        // Until the processor exists, errors are not counted and the default mask is returned.
        if (processor == null) {
            return AgentErrorProcessor.DEFAULT_MASK;
        }
        // Errors are grouped by name and by the logger's string form, so the same name logged
        // through two loggers is counted separately.
        return processor.reportError(new ErrorClassKey(addName, String.valueOf(agentLogger)), transformationId, level);
    }
}
