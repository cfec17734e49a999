/*
 * Boots the proxy control process and keeps it running. The static initializer runs first: it
 * points Log4j2 at a configuration file under the install directory, checks the log directory, and
 * prepares the shared ProxyMultiNodeManager singleton; any failure there prints to stdout and ends
 * the process. main then chooses TCP or IPC transport from system properties, records the choice
 * in ZeroMQControlServer, and initializes it. It can also start one node from system properties,
 * and it parks the main thread while handler threads serve start-node requests.
 */
package com.appdynamics.ee.agent.proxy.bootstrap;

import com.appdynamics.ee.agent.proxy.bootstrap.multiagent.ProxyMultiNodeManager;
import com.appdynamics.ee.agent.proxy.kernel.Proxy;
import com.fenvetra.ee.agent.appagent.kernel.JavaAgent;
import com.fenvetra.ee.agent.appagent.kernel.JavaAgentLog4j2Helper;
import com.fenvetra.ee.agent.appagent.kernel.spi.exception.ConfigException;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.AgentLoggerWrapper;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.io.FileUtil;
import com.fenvetra.ee.util.string.StringOperations;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.ThreadContext;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.plugins.util.PluginManager;

public class ProxyControlEntryPoint {

    /**
     * Resolved against the install directory as conf/logging/<name> when the static initializer
     * builds the path.
     */
    private static final String LOG4J2_CONFIG_FILE = "proxyCtrlLog4j2.xml";
    public static final String LOGS_DIR = "logs";
    private static final String REGISTER_AT_STARTUP = "register";
    private static final String TCP_CONTROL_PORT = "commtcp";
    /**
     * Assigned only at the end of the static block, after Log4j2 has been reconfigured, so the
     * logger is created under the loaded configuration. If the try block fails, the process exits
     * before this line runs.
     */
    private static final IADLogger logger;

    static {
        try {
            // Use Log4j2 for agent and proxy-control logging
            ADLoggerFactory.setIsLog4J2(true);

            String installDir;
            String logbackConfigFile, runtimeDir, logDir;

            // Resolved first because both the config file path and the default runtime directory
            // are derived from it.
            installDir = Proxy.resolveInstallDir();
            logbackConfigFile = installDir + File.separator + "conf" + File.separator + "logging"
                    + File.separator + LOG4J2_CONFIG_FILE;

            // Falls back to the install directory when the system property is absent.
            runtimeDir = System.getProperty("appdynamics.agent.runtime.dir", installDir);

            logDir = Proxy.resolveLogDir(runtimeDir);

            // Any exception from this check lands in the catch below and stops the process before
            // logging is configured.
            FileUtil.checkAccessPermissionsForFile(new File(logbackConfigFile), true, false);

            // Init logging
            PluginManager.addPackage("com.fenvetra.ee.agent.util.log4j");

            // Log directory for the log4j configuration
            ThreadContext.put("directory", logDir);
            ADLoggerFactory.setWrapper(AgentLoggerWrapper.class);
            JavaAgentLog4j2Helper log4j2Helper = new JavaAgentLog4j2Helper();
            log4j2Helper.setConfiguration(logbackConfigFile);

            // Trigger Log4j configuration
            LoggerContext context = (LoggerContext) LogManager.getContext(false);
            // Runs after the config path is set on the helper and the log directory is placed in
            // ThreadContext, so the reload sees both.
            context.reconfigure();

            // Checked only after reconfiguration, so the check runs against the directory the new
            // configuration writes to.
            FileUtil.checkAccessPermissionsRecursively(logDir, true, true);


            // Configure the proxy manager
            Map<String, String> propertyMap = new HashMap<String, String>();
            propertyMap.put("enabled", "true"); // Proxy is enabled.

            ProxyMultiNodeManager proxyMultiNodeManager = ProxyMultiNodeManager.getInstance();
            proxyMultiNodeManager.configure(propertyMap);
            // Must follow configure; later startProxy calls from main and from the control
            // server's handler threads rely on this singleton being prepared here.
            proxyMultiNodeManager.createEnvironment(installDir, runtimeDir);



        } catch (Exception ex) {
            // Written to stdout because logging may be the very part that failed to initialize.
            System.out.println("SHUTTING DOWN PROXY. Proxy control logging failed to initialize");
            ex.printStackTrace();
            System.exit(0); // deliberate exit
        }
        logger = ADLoggerFactory.getLogger("com.fenvetra.proxyControl.ProxyControlEntryPoint");
    }

    /**
     * Builds the node start properties from system properties.
     */
    private static Properties setProperties() {
        // Copies each system property that is present to a node start key, and leaves absent ones
        // out rather than storing empty values. The keys match those built by
        // ZeroMQControlServer.setProperties, so startProxy receives the same shape from startup
        // registration and from control requests.
        Properties properties = new Properties();

        String controllerName, controllerPort, nodeName, appName, tierName;
        if ((controllerName = System.getProperty("appdynamics.controller.hostName")) != null) {
            properties.put("controller.host.name", controllerName);
        }
        if ((controllerPort = System.getProperty("appdynamics.controller.port")) != null) {
            properties.put("controller.port", controllerPort);
        }
        if ((appName = System.getProperty("appdynamics.agent.applicationName")) != null) {
            properties.put("app.name", appName);
        }
        if ((tierName = System.getProperty("appdynamics.agent.tierName")) != null) {
            properties.put("tier.name", tierName);
        }
        if ((nodeName = System.getProperty("appdynamics.agent.nodeName")) != null) {
            properties.put("node.name", nodeName);
        }
        String sslEnabled;
        if ((sslEnabled = System.getProperty("appdynamics.controller.ssl.enabled")) != null) {
            // Normalized through safeParseBoolean with false as the fallback, so the stored value
            // is always the text of a boolean.
            properties.put("ssl.enabled", Boolean.toString(StringOperations.safeParseBoolean(sslEnabled, false)));
        }
        String accountName;
        if ((accountName = System.getProperty("appdynamics.agent.accountName")) != null) {
            properties.put("account.name", accountName);

            String accountKey;
            // The access key is read only when an account name is set; a key given on its own is
            // ignored.
            if ((accountKey = System.getProperty("appdynamics.agent.accountAccessKey")) != null) {
                properties.put("account.key", accountKey);
            }
        }
        String proxyHost;
        if ((proxyHost = System.getProperty("appdynamics.http.proxyHost")) != null) {
            properties.put("proxy.host", proxyHost);
            String proxyPort;
            // Port and user are read only when a proxy host is set, and the password file only
            // when a user is also set.
            if ((proxyPort = System.getProperty("appdynamics.http.proxyPort")) != null) {
                properties.put("proxy.port", proxyPort);
            }
            String proxyUser;
            if ((proxyUser = System.getProperty("appdynamics.http.proxyUser")) != null) {
                properties.put("proxy.user", proxyUser);
                String proxyPasswordFile;
                if ((proxyPasswordFile = System.getProperty("appdynamics.http.proxyPasswordFile")) != null) {
                    properties.put("proxy.passwordFile", proxyPasswordFile);
                }
            }
        }

        String logsDir;
        if ((logsDir = System.getProperty("appdynamics.agent.logs.dir")) != null) {
            properties.put("logs.dir", logsDir);
        }
        String agentVersion;
        if ((agentVersion = System.getProperty("APPDYNAMICS_AGENT_VERSION")) != null) {
            properties.put("agentversion", agentVersion);
        }

        return properties;
    }

    public static void main(String[] args) {
        try {
            logger.info("ProxyControl - init");

            String ipcRootDir = System.getProperty("comm");

            String tcpControlPortStr = System.getProperty(TCP_CONTROL_PORT);
            // When both properties are set, TCP wins and the IPC directory is ignored.
            if (tcpControlPortStr != null) {
                try {
                    // A non-numeric value throws NumberFormatException, and a value such as 80
                    // makes setTcpControlPort throw IllegalArgumentException. Both are caught
                    // below, because NumberFormatException is a subclass, and both become the same
                    // ConfigException.
                    int tcpControlPort = Integer.parseInt(tcpControlPortStr);
                    logger.info("Proxy in TCP mode with control port: " + tcpControlPort);
                    ZeroMQControlServer.setTcpControlPort(tcpControlPort);
                } catch (IllegalArgumentException ex) {
                    throw new ConfigException("-Dcommtcp must be set to a number in range 1024-65535");
                }
            } else if (ipcRootDir != null) {
                logger.info("comm dir set to: " + ipcRootDir);
                //checks if the dir provided exists/is readable/is writable
                FileUtil.checkAccessPermissionsForDirectory(new File(ipcRootDir), true, true);
                // Also creates a per-process subdirectory under this root for node communication
                // directories.
                ZeroMQControlServer.setIpcRootDir(ipcRootDir);
            } else {
                throw new ConfigException("Either -Dcomm or -D" + TCP_CONTROL_PORT + " must be set");
            }

            // Must come after the transport choice, because init reads the stored port or
            // directory to build its bind address.
            ZeroMQControlServer.init(System.getProperties());

            logger.info("ProxyControl - init completed");

            // An absent or unparseable value means no node is started at startup.
            boolean registerAtStartup = StringOperations.safeParseBoolean(System.getProperty(REGISTER_AT_STARTUP), false);
            logger.info("Should register node at startup:" + registerAtStartup);
            if (registerAtStartup) {
                try {
                    Properties properties = ProxyControlEntryPoint.setProperties();
                    final ProxyMultiNodeManager manager = ProxyMultiNodeManager.getInstance();
                    manager.startProxy(properties);
                } catch (Exception ex) {
                    // The failure is only logged; the control server keeps running and can still
                    // accept start-node requests.
                    logger.fatal("Error while starting the node at startup", ex);
                }
            }

            // blocks the main thread indefinitely
            if (JavaAgent.isInitialized() && System.getProperty("appdynamics.testMode") == null) {
                // Joining the current thread never returns unless the thread is interrupted. When
                // this branch is skipped, main returns, but the handler threads that init started
                // from this thread are not daemon threads, so they keep the JVM alive.
                Thread.currentThread().join();
            }

        } catch (final Exception e) {
            // A ConfigException from the transport checks or from init ends up here and stops the
            // process.
            logger.error("SHUTTING DOWN PROXY. Error while initializing the proxy. ", e);
            System.exit(0); // deliberate exit
        }

    }

}
