/*
 * Sets up log4j2 logging for the agent once, at startup. setup first checks whether a node name is
 * known. If it is, setup makes the per-node log directory, loads log4j2.xml, reconfigures the
 * log4j context and swaps in the agent logger. It then prunes old log directories and gives that
 * logger to the install manager, the boot interceptor and the agent class loader. If no node name
 * is known, setup loads log4j2-unknown.xml, with an optional buffer limit and startup level taken
 * from system properties. Until setup runs, getLogger returns the logger given to the constructor.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.IAgentClassLoader;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.BaseMethodInterceptorDelegatorBoot;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.IAgentBootLogger;
import com.fenvetra.ee.agent.appagent.kernel.spi.IAgentEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BTLogger;
import com.fenvetra.ee.agent.util.io.Console;
import com.fenvetra.ee.agent.util.log4j.ADBufferAppender;
import com.fenvetra.ee.agent.util.log4j.ADLevel;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.AgentLoggerWrapper;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.log4j.LogDirectoryHelper;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.controller.api.constants.AgentType;
import com.fenvetra.ee.util.enums.EnumHelper;
import com.fenvetra.ee.util.io.FileUtil;
import com.fenvetra.ee.util.logging.ILogger;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.ThreadContext;
import org.apache.logging.log4j.core.LoggerContext;

public class Log4J2SetupHelper implements LoggingSetupHelper {
    private final AgentProperties agentProperties;
    private final IAgentInstallManager installManager;
    private final IAgentEnvironment agentEnvironment;
    /**
     * Set only in the node-name branch of setup, so getDefaultLogDir returns null when no node
     * name was known.
     */
    private String defaultLogDir;
    /**
     * Starts as the constructor's logger and is replaced in setup only when a node name is set;
     * the non-node-name branch keeps logging through the original.
     */
    private ILogger logger;

    public Log4J2SetupHelper(final AgentProperties agentProperties, final IAgentInstallManager installManager, final IAgentEnvironment agentEnvironment, final ILogger logger) {

        this.agentProperties = agentProperties;
        this.installManager = installManager;
        this.agentEnvironment = agentEnvironment;
        this.logger = logger;
    }

    /**
     * Creates any missing directories and checks access permissions; any failure propagates to
     * setup, which prints it and carries on.
     */
    private void verifyDirectoryUsable(String agentLogDirectory) throws Exception {
        //check log directory
        Path p;
        // Validating log directory
        p = Paths.get(agentLogDirectory);
        // Does nothing for an existing directory, but throws if the path exists as a regular file.
        p = Files.createDirectories(p);

        FileUtil.checkAccessPermissionsRecursively(agentLogDirectory, true, true);

    }


    @Override
    public void setup() {
        //initialize log directory

        IAgentInstallManager agentInstallManager = agentProperties.getInstallManager();
        boolean isNodenameSet = agentInstallManager.isNodeNameSet();
        // Without a node name the directory is resolved for the literal name "unknown".
        String nodeName = isNodenameSet ? agentInstallManager.getNodeDirName() : "unknown";
        String agentLogDirectory = agentInstallManager.getAgentLogDirectory(nodeName);
        AgentType agentType = agentInstallManager.getAgentType();

        try {
            verifyDirectoryUsable(agentLogDirectory);
            // The directory goes into the log4j ThreadContext map under the key "directory" only
            // after the check passes; on failure the key is never set and setup continues anyway.
            ThreadContext.put("directory", agentLogDirectory);

        } catch (Exception e) {
            // Goes to the console because no log4j configuration has been loaded yet at this
            // point.
            Console.out().println("********* Error: failure to use logging directory " + agentLogDirectory + " because of " + e);
        }

        // The wrapper is set before any ADLoggerFactory.getLogger call below, in both branches.
        ADLoggerFactory.setWrapper(AgentLoggerWrapper.class);
        // By this point we have checked log directory
        if (isNodenameSet) {
            defaultLogDir = agentLogDirectory;
            File defaultLogDirF = new File(defaultLogDir);

            // Python agents get the directory created with restricted permissions; every other
            // agent type uses plain creation.
            if (agentType.equals(AgentType.PYTHON_APP_AGENT)) {
                mkDirsOwnerPermissionReadWrite(defaultLogDirF);
            } else {
                mkDirs(defaultLogDirF);
            }

            // For a conf directory /opt/agent/conf on a system using "/" as separator, this gives
            // /opt/agent/conf/logging/log4j2.xml.
            String configFilePath = installManager.getConfDirectory() + File.separator + "logging" + File.separator + "log4j2.xml";

            JavaAgentLog4j2Helper log4j2Helper = new JavaAgentLog4j2Helper();
            log4j2Helper.setConfiguration(configFilePath);

            // reconfigure makes the running log4j context reload, so the configuration set just
            // above takes effect.
            LoggerContext context = (LoggerContext) LogManager.getContext(false);
            context.reconfigure();

            // The later casts to IADLogger and IAgentBootLogger rely on this factory logger
            // implementing both interfaces; otherwise they throw ClassCastException.
            logger = ADLoggerFactory.getLogger("com.fenvetra.JavaAgent");
            // cleanup old log directories
            LogDirectoryHelper.cleanup(agentLogDirectory, JavaAgent.MAX_RESTART_BACKUPS, (IADLogger) logger);
            //now that logging is open, switch the install manager to the log4j logger
            agentInstallManager.resetLoggerToLog4jLogger();

            BaseMethodInterceptorDelegatorBoot.setLogger((IAgentBootLogger) logger);
            ClassLoader cl = this.getClass().getClassLoader();
            // Only a class loader that is an IAgentClassLoader receives the logger; any other
            // loader is left alone.
            if (cl instanceof IAgentClassLoader) {
                ((IAgentClassLoader) cl).setLogger((IAgentBootLogger) logger);
            }

            BTLogger.initialize(agentEnvironment);
            ReflectionUtility.initializeLogger();
        } else {
            try {
                String configFilePath = installManager.getConfDirectory() + File.separator + "logging" + File.separator + "log4j2-unknown.xml";
                // When this system property is absent the buffer keeps its existing limit; a
                // non-numeric value such as "abc" only logs a warning.
                String newUpperLimit = System.getProperty("appdynamics.logger.buffer.size");
                if (newUpperLimit != null) {
                    try {
                        ADBufferAppender.setBufferLimit(Integer.parseInt(newUpperLimit));
                    } catch (NumberFormatException nfe) {
                        logger.warn("Cannot parse upper limit for ADBufferAppender", nfe);
                    }
                }
                JavaAgentLog4j2Helper log4j2Helper = new JavaAgentLog4j2Helper();
                log4j2Helper.setConfiguration(configFilePath);

                String startupLogLevel = System.getProperty("appdynamics.agent.startup.log.level");
                if (startupLogLevel != null) {
                    // The value is upper-cased first, so "debug" is looked up as DEBUG; any
                    // exception thrown here is caught by the outer catch.
                    ADLevel level = EnumHelper.getEnum(ADLevel.class, startupLogLevel.toUpperCase());

                    ADLoggerFactory.getRootLogger().setLevel(level);
                }

                LoggerContext context = (LoggerContext) LogManager.getContext(false);
                context.reconfigure();
            } catch (Exception e) {
                // A configuration failure is logged and not rethrown, so setup still goes on to
                // log its final message.
                logger.error("Unable to configure logging in reuse mode", e);
            }
        }

        logger.info("Logging set up for log4j2");
    }

    /**
     * Creates the directory only if it is missing; the result of mkdirs is not checked.
     */
    private void mkDirs(File defaultLogDirF) {
        if (!defaultLogDirF.exists()) {
            defaultLogDirF.mkdirs();
        }
    }

    /**
     * Permissions are set only when this call creates the directory; an existing directory keeps
     * whatever permissions it has.
     */
    private void mkDirsOwnerPermissionReadWrite(File defaultLogDirF) {
        if (!defaultLogDirF.exists()) {
            defaultLogDirF.mkdirs();

            try {
                // This takes write and execute from everyone and grants read to everyone; the
                // owner's write and execute are restored next, giving rwxr--r--, which is 744.
                // Because of && short-circuiting, a false result skips the rest of that chain.
                boolean groupPermissionsSet =
                        defaultLogDirF.setWritable(false, false) &&
                                defaultLogDirF.setReadable(true, false) &&
                                defaultLogDirF.setExecutable(false, false);
                boolean ownerPermissionsSet =
                        defaultLogDirF.setWritable(true, true) &&
                                defaultLogDirF.setExecutable(true, true);
                if (ownerPermissionsSet && groupPermissionsSet) {
                    logger.info("logging directory permission changed to 744");
                } else {
                    logger.error("Permission Error: user cannot change the logs directory permission to 744 for path " + defaultLogDirF.getPath());
                }
            } catch (Exception e) {
                logger.error("Exception occurred while changing directory permission to 744 for logging directory path " + defaultLogDirF.getPath(), e);
            }
        }
    }

    @Override
    public String getDefaultLogDir() {
        return defaultLogDir;
    }

    @Override
    public ILogger getLogger() {
        // Returns the log4j agent logger after setup has run with a node name, and the
        // constructor's logger otherwise.
        return logger;
    }
}
