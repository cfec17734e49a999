package com.fenvetra.ee.agent.appagent.kernel.config;

import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

/**
 * Logs a request to the controller with its answer, for the channels whose answers ask for
 * contextual logging.
 */
public final class AgentRequestLogger {

    /**
     * A fixed logger name of its own, so this output can be switched on apart from the channels'
     * loggers.
     */
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.REST.AgentRequestLogger");

    private AgentRequestLogger() {
    }

    public static void log(String channel, Object request, Object response) {
        // Request and response are written through their toString().
        logger.info("[" + channel + "] request: " + request + " response: " + response);
    }
}
