package com.fenvetra.ee.agent.appagent.kernel.selfservice;

import com.fenvetra.ee.agent.resolver.AgentRegistrationInfo;
import com.fenvetra.ee.agent.resolver.ISelfServiceNameProvider;

import java.lang.management.ManagementFactory;
import java.net.InetAddress;

/**
 * Names the node itself when the configuration leaves names out: the tier after the JVM's main
 * class, the node after the host and process, and the application after the tier. Once asked to
 * name the node, registration is deferred while any name is still missing.
 */
public class SelfServiceNameResolver implements ISelfServiceNameProvider {

    /**
     * Volatile because the setters and getters do not take the lock that resolveNames holds.
     */
    private volatile String applicationName;
    private volatile String componentName;
    private volatile String nodeName;
    private volatile boolean componentNameWasGenerated;
    private volatile AgentRegistrationInfo agentRegistrationInfo;
    /** Set once the node is asked to name itself; until then registration is never deferred. */
    private volatile boolean selfNaming;

    private static boolean missing(String name) {
        // Blank strings and the literal values "NULL" and "unknown" count as missing, the same as
        // null.
        return name == null || name.trim().length() == 0 || name.equals("NULL") || name.equals("unknown");
    }

    @Override
    public synchronized void resolveNames() {
        // Set first, so deferral applies from the first call on, even if every step below fails.
        selfNaming = true;
        // Only missing names are filled; names set through the setters are kept.
        if (missing(componentName)) {
            String tier = mainClassName();
            if (!missing(tier)) {
                componentName = tier;
                componentNameWasGenerated = true;
            }
        }
        // Runs after the tier step, so the application can take a tier name made just above. It
        // stays missing when there is no tier name.
        if (missing(applicationName) && !missing(componentName)) {
            applicationName = componentName;
        }
        if (missing(nodeName)) {
            String host = hostName();
            // Without a host name the node name stays missing, which keeps registration deferred.
            if (host != null) {
                // E.g. host "web01" and process id 4242 give "web01-4242"; when the id cannot be
                // parsed it is 0, giving "web01-0".
                nodeName = host + "-" + processId();
            }
        }
    }

    /**
     * The last part of the main class or jar named by the JVM's command line, or null.
     */
    static String mainClassName() {
        // This property holds the main class or jar followed by program arguments; when it is
        // absent or blank there is no tier name.
        String command = System.getProperty("sun.java.command");
        if (command == null || command.trim().length() == 0) {
            return null;
        }
        // First token only, e.g. "com.example.Main --x" gives "com.example.Main" and then "Main";
        // "/opt/app/server.jar" gives "server".
        String main = command.trim().split("\\s+")[0];
        if (main.endsWith(".jar")) {
            // Taking the larger of both separator positions handles / and \ paths. With neither
            // present, -1 + 1 = 0 keeps the whole name, and length - 4 drops ".jar".
            main = main.substring(Math.max(main.lastIndexOf('/'), main.lastIndexOf('\\')) + 1, main.length() - 4);
        } else if (main.lastIndexOf('.') >= 0) {
            main = main.substring(main.lastIndexOf('.') + 1);
        }
        // A bare ".jar" or a name ending in a dot leaves nothing, and that counts as no name.
        return main.length() == 0 ? null : main;
    }

    private static String hostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            return null;
        }
    }

    private static long processId() {
        String name = ManagementFactory.getRuntimeMXBean().getName();
        // The runtime name is commonly "pid@host". Without an '@' after the first character, the
        // whole name is parsed.
        int at = name.indexOf('@');
        try {
            return Long.parseLong(at > 0 ? name.substring(0, at) : name);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * @return true when the node names itself and a name is still missing
     */
    @Override
    public boolean shouldRegistrationBeDeferred() {
        // Before resolveNames first runs, this never defers, whatever the names are.
        return selfNaming && (missing(applicationName) || missing(componentName) || missing(nodeName));
    }

    @Override
    public void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }

    @Override
    public void setApplicationComponentName(String componentName) {
        this.componentName = componentName;
    }

    @Override
    public void setApplicationComponentNodeName(String nodeName) {
        this.nodeName = nodeName;
    }

    @Override
    public String getApplicationName() {
        return applicationName;
    }

    @Override
    public String getApplicationComponentName() {
        return componentName;
    }

    @Override
    public String getApplicationComponentNodeName() {
        return nodeName;
    }

    @Override
    public boolean isComponentNameWasGenerated() {
        return componentNameWasGenerated;
    }

    @Override
    public void setAgentRegistrationInfo(AgentRegistrationInfo agentRegistrationInfo) {
        this.agentRegistrationInfo = agentRegistrationInfo;
    }

    public AgentRegistrationInfo getAgentRegistrationInfo() {
        return agentRegistrationInfo;
    }
}
