package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.util.io.Console;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;

import java.io.File;

/**
 * Points the agent's log4j2 context at a configuration file.
 */
public class JavaAgentLog4j2Helper {

    /**
     * Makes the file the configuration of the current logger context; a missing file leaves the
     * context's configuration as it is.
     */
    public void setConfiguration(String configFilePath) {
        File configFile = new File(configFilePath);
        // Directories fail this check too; in both cases the context keeps its configuration.
        if (!configFile.isFile()) {
            Console.out().println("Logging configuration file [" + configFilePath + "] not found; keeping the current logging configuration");
            return;
        }
        // false selects the context of this class's loader rather than the thread's context
        // loader. The cast holds only when log4j-core is the implementation.
        LoggerContext context = (LoggerContext) LogManager.getContext(false);
        // Setting the location makes the context reconfigure from that file.
        context.setConfigLocation(configFile.toURI());
    }
}
