/*
 * Holds the process-wide state of the proxy and starts and stops its embedded Java agent. Each
 * public init overload records the transport, either a request/reporting TCP port pair or a
 * communication directory, and then runs the shared startup. That startup checks the disable flag,
 * resolves the install directory and agent type from system properties, picks a random id, and
 * initializes the agent with no-op instrumentation. Other classes read the transport and node key
 * through static accessors. shutdown tears down the configuration manager, the scheduler and the
 * ZeroMQ server, in that order.
 */
package com.appdynamics.ee.agent.proxy.kernel;

import com.appdynamics.ee.agent.proxy.connector.ZeroMQServer;
import com.fenvetra.ee.agent.appagent.AgentEntryPoint;
import com.fenvetra.ee.agent.appagent.kernel.JavaAgent;
import com.fenvetra.ee.agent.appagent.kernel.NoOpInstrumentation;
import com.fenvetra.ee.agent.appagent.kernel.config.AgentDirectoryResolver;
import com.fenvetra.ee.agent.appagent.kernel.config.xml.ConfigurationChannel;
import com.fenvetra.ee.agent.configuration.impl.AgentSchedulerManager;
import com.fenvetra.ee.agent.resolver.AgentSystemProperties;
import com.fenvetra.ee.controller.api.constants.AgentType;
import com.fenvetra.ee.util.logging.SysOutLogger;

import java.io.File;
import java.util.Random;

public class Proxy {

    /**
     * Set only by init; it stays null when init returns early, and then shutdown's first
     * dereference throws and is caught there.
     */
    private static JavaAgent instance;
    private static String commDir;
    /**
     * Zero until init(int, int) sets it, and useTCP treats zero as unset.
     */
    private static int commRequestPort;
    private static int commReportingPort;
    /**
     * Random 64-bit value drawn on each successful pass through startup; it may be negative.
     */
    public static long uuid;
    public static Object agentNodeUniqueKey;
    /**
     * Read from agent system properties during init; it decides whether shutdown runs the
     * configuration channel's shutdown hook.
     */
    private static boolean nodeReuseEnabled;

    // Init using TCP ports for communication.
    public static void init(int requestPort, int reportingPort) {
        Proxy.commRequestPort = requestPort;
        Proxy.commReportingPort = reportingPort;
        Proxy.init();
    }

    // Init using a communication directory.
    public static void init(String aCommDir) {
        // On this path the ports stay 0, so useTCP returns false; on the TCP path commDir stays
        // null.
        Proxy.commDir = aCommDir;
        Proxy.init();
    }

    private static void init() {
        // Boolean.getBoolean is true only when the system property appagent.disable equals "true",
        // ignoring case; no agent is then created.
        boolean disabled = Boolean.getBoolean("appagent.disable");

        if (disabled) {
            System.out.println("Proxy Disabled");
            return;
        }

        // May be null when neither source names a directory; the value is passed on to initialize
        // unchanged.
        String agentInstallDir = resolveInstallDir();

        String agentType = System.getProperty("agentType");

        // Checked before AgentType.valueOf, which throws on a null name.
        if (agentType == null) {
            System.out.println("Could not resolve agentType, please restart with system property agentType");
            return;
        }

        try {

            uuid = new Random().nextLong();

            instance = new JavaAgent();
            // valueOf needs the property to match an AgentType constant name exactly; an unknown
            // name throws IllegalArgumentException, which the catch below prints.
            instance.initialize(agentInstallDir, null, new NoOpInstrumentation(), AgentType.valueOf(agentType));

            AgentSystemProperties agentSystemProperties = new AgentSystemProperties(new SysOutLogger("com.fenvetra.AgentSystemProperties"));
            nodeReuseEnabled = agentSystemProperties.isNodeReuseEnabled();

        } catch (Throwable e) {
            e.printStackTrace(System.out);
        }

    }

    public static boolean useTCP() {
        // Both ports must be non-zero, so ports 0 and 5000 give false.
        return commRequestPort != 0 && commReportingPort != 0;
    }

    public static String getCommDir() {
        return commDir;
    }

    public static int getRequestPort() {
        return commRequestPort;
    }

    public static int getReportingPort() {
        return commReportingPort;
    }

    public static Object getAgentNodeKey() {
        return agentNodeUniqueKey;
    }

    public static void setAgentNodeKey(Object nodeKey) {
        agentNodeUniqueKey = nodeKey;
    }

    public static String resolveInstallDir() {
        String agentInstallDir = System.getProperty("appagent.install.dir");

        // The system property takes precedence over the entry point's directory; null is returned
        // only when both are absent.
        if (agentInstallDir == null) {
            agentInstallDir = AgentEntryPoint.getAgentInstallDirectory();
            if (agentInstallDir == null) {
                System.out.println("Could not resolve installation directory, please restart with system property "
                    + "appagent.install.dir");
                return null;
            }
        }

        System.out.println("Install Directory resolved to["
            + agentInstallDir + "]");

        return agentInstallDir;
    }

    public static String resolveLogDir(String runtimeDir) {
        // For runtime dir /opt/x on Unix this is /opt/x/logs, handed to the resolver as the
        // default.
        String defaultLogDir = runtimeDir + File.separator + "logs";

        AgentDirectoryResolver resolver= new AgentDirectoryResolver(new SysOutLogger("com.fenvetra.kernel.AgentDirectoryResolver"));

        String logDir = resolver.getLogDir(defaultLogDir);

        System.out.println("Logs Directory resolved to["
            + logDir + "]");

        return logDir;
    }

    public static void shutdown() {
        try {
            // The cast expects the kernel's channel to be a ConfigurationChannel; any other type
            // throws ClassCastException, which skips every remaining step.
            ConfigurationChannel configchannel = (ConfigurationChannel) instance.getKernel().getConfigManager().getIConfigChannel();
            // The shutdown hook runs only with node reuse on, and always before the config manager
            // shuts down.
            if(nodeReuseEnabled) {
                System.out.println("lost connection with agent, marking node as historical");
                configchannel.runShutdownHook();
            }
            instance.getKernel().getConfigManager().shutdown();
            AgentSchedulerManager.shutdownNow();
            ZeroMQServer.destroy();
        } catch (Exception ex) {
            System.out.println("Error while shutting down proxy");
            ex.printStackTrace();
        }

    }
}
