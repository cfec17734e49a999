package com.fenvetra.ee.agent.util.log4j;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.IAgentBootLogger;
import com.fenvetra.ee.util.logging.ILogger;

/**
 * The logger that {@link ADLoggerFactory} hands out to agent code; the boot code (class loaders,
 * interceptor delegation) logs through it as an {@link IAgentBootLogger}.
 */
public interface IADLogger extends ILogger, IAgentLogger, IAgentBootLogger {
}
