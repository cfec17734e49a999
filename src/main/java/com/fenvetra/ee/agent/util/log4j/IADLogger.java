package com.fenvetra.ee.agent.util.log4j;

import com.fenvetra.ee.util.logging.ILogger;

/**
 * The logger that {@link ADLoggerFactory} hands out to agent code.
 */
public interface IADLogger extends ILogger, IAgentLogger {
}
