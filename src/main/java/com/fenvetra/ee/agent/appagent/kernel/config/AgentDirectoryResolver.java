package com.fenvetra.ee.agent.appagent.kernel.config;

import com.fenvetra.ee.agent.appagent.kernel.IAgentDirectoryResolver;
import com.fenvetra.ee.util.logging.ILogger;
import com.fenvetra.ee.util.string.StringOperations;

/**
 * Resolves the conf and log directories: a system property (or the matching environment
 * variable) wins over the default the caller passes.
 */
public class AgentDirectoryResolver implements IAgentDirectoryResolver {

    public static final String CONF_DIR_PROPERTY = "appdynamics.agent.conf.dir";
    public static final String CONF_DIR_ENV = "APPDYNAMICS_AGENT_CONF_DIR";
    public static final String LOG_DIR_PROPERTY = "appdynamics.agent.logs.dir";
    public static final String LOG_DIR_ENV = "APPDYNAMICS_AGENT_LOGS_DIR";

    private final ILogger logger;

    public AgentDirectoryResolver(ILogger logger) {
        this.logger = logger;
    }

    @Override
    public String getConfDir(String defaultConfDir) {
        return resolve(CONF_DIR_PROPERTY, CONF_DIR_ENV, defaultConfDir, "conf");
    }

    @Override
    public String getLogDir(String defaultLogDir) {
        return resolve(LOG_DIR_PROPERTY, LOG_DIR_ENV, defaultLogDir, "logs");
    }

    private String resolve(String property, String env, String defaultDir, String what) {
        String dir = System.getProperty(property);
        if (StringOperations.isEmptyAfterTrim(dir)) {
            dir = System.getenv(env);
        }
        if (StringOperations.isEmptyAfterTrim(dir)) {
            return defaultDir;
        }
        dir = dir.trim();
        if (logger != null) {
            logger.info("Agent " + what + " directory set to [" + dir + "]");
        }
        return dir;
    }
}
