package com.fenvetra.ee.agent.appagent.kernel.config;

import com.fenvetra.ee.agent.appagent.kernel.IAgentDirectoryResolver;
import com.fenvetra.ee.util.logging.ILogger;
import com.fenvetra.ee.util.string.StringOperations;

/**
 * Resolves the conf and log directories: the log directory system property wins over the default
 * the caller passes; the conf directory is the default.
 */
public class AgentDirectoryResolver implements IAgentDirectoryResolver {

    public static final String LOG_DIR_PROPERTY = "appdynamics.agent.logs.dir";

    private final ILogger logger;

    public AgentDirectoryResolver(ILogger logger) {
        this.logger = logger;
    }

    @Override
    public String getConfDir(String defaultConfDir) {
        return defaultConfDir;
    }

    @Override
    public String getLogDir(String defaultLogDir) {
        String dir = System.getProperty(LOG_DIR_PROPERTY);
        // A property that is unset or empty after trimming falls back to the caller's default; a
        // set value is trimmed, so " /var/ad " gives "/var/ad".
        if (StringOperations.isEmptyAfterTrim(dir)) {
            return defaultLogDir;
        }
        dir = dir.trim();
        // The logger may be null; only a directory taken from the property is logged.
        if (logger != null) {
            logger.info("Agent logs directory set to [" + dir + "]");
        }
        return dir;
    }
}
