package com.fenvetra.ee.agent.appagent.services.multiagentmanager;

import com.fenvetra.ee.agent.appagent.kernel.JavaAgent;
import com.fenvetra.ee.agent.appagent.kernel.spi.IAgentService;
import com.fenvetra.ee.agent.appagent.kernel.spi.IServiceContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.IServiceConfig;
import com.fenvetra.ee.agent.appagent.services.multiagentmanager.spi.IMultiAgentManagerConstants;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.javaspecific.collections.ADConcurrentHashMap;
import com.fenvetra.ee.util.string.StringOperations;

import java.io.File;
import java.io.IOException;
import java.lang.instrument.Instrumentation;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Runs more agent nodes inside this JVM, each loaded from the install's jars in a class loader of
 * its own. The service properties name the nodes to start at once ({@value #AGENTS_PROPERTY}:
 * name=value pairs separated by ';', agents separated by '|'), and optionally a driver to run
 * beside each node.
 */
@Singleton
public class MultiAgentManagerService implements IAgentService, IMultiAgentManagerConstants {

    protected static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.multiagentmanager.MultiAgentManagerService");

    /** The started nodes by key. */
    protected ADConcurrentHashMap<AgentProxyUniqueKey, AgentNode> mapOfAgents;
    /** The jars a node's agent is loaded from. */
    protected URL[] classPath;
    protected boolean enabled;
    /**
     * Numbers start at 1 and advance only after a node has started and been put in the map. A
     * duplicate or failed start leaves the number for the next node.
     */
    protected int nextAgentNum = 1;
    protected String originalAgentRuntimeDir;
    protected URL[] appDriverClassPath;
    protected String driverClassName;
    protected String baseNodeName;
    protected boolean shouldShareClassesWithHostAgent;
    /** Agents asked for while the service was off, started once it is on. */
    protected final List<String> initialCustomStartAgents = new ArrayList<String>();

    @Inject
    public MultiAgentManagerService() {
    }

    @Override
    public String getName() {
        return MULTI_AGENT_MANAGER_SERVICE_NAME;
    }

    @Override
    public void setServiceContext(IServiceContext serviceContext) {
        // Only the first context that has a kernel sets the directory. Later calls keep it.
        if (originalAgentRuntimeDir == null && serviceContext != null && serviceContext.getKernel() != null) {
            originalAgentRuntimeDir = serviceContext.getKernel().getAgentRuntimeDir();
        }
    }

    @Override
    public void configure(IServiceConfig serviceConfig) {
        configure(serviceConfig.getConfigProperties());
    }

    /**
     * Takes the service properties: whether nodes may start, the agents to start, the driver, the
     * base node name and whether nodes share classes with this agent.
     */
    public void configure(Map<String, String> properties) {
        // An absent value leaves nodes off.
        enabled = StringOperations.safeParseBoolean(properties.get(ENABLED_PROPERTY), false);
        shouldShareClassesWithHostAgent = StringOperations.safeParseBoolean(properties.get(SHARE_CLASSES_PROPERTY), false);
        baseNodeName = properties.get(BASE_NODE_NAME_PROPERTY);
        driverClassName = properties.get(DRIVER_CLASS_PROPERTY);
        String driverPath = properties.get(DRIVER_CLASSPATH_PROPERTY);
        // Entries are split on the platform path separator, and blank entries are skipped. If any
        // entry is a malformed URL, appDriverClassPath keeps its earlier value.
        if (driverPath != null) {
            try {
                List<URL> urls = new ArrayList<URL>();
                for (String entry : driverPath.split(File.pathSeparator)) {
                    if (entry.trim().length() > 0) {
                        urls.add(new File(entry.trim()).toURI().toURL());
                    }
                }
                appDriverClassPath = urls.toArray(new URL[0]);
            } catch (MalformedURLException e) {
                logger.warn("Invalid driver class path " + driverPath, e);
            }
        }
        // Agents are only queued here; start launches them. Configuring twice queues them twice,
        // but equal keys still yield one node.
        String agents = properties.get(AGENTS_PROPERTY);
        if (agents != null) {
            for (String agent : agents.split("\\|")) {
                if (agent.trim().length() > 0) {
                    createInitialCustomStartAgent(agent.trim());
                }
            }
        }
    }

    /**
     * Remembers an agent to start, given as ';'-separated name=value pairs.
     */
    protected void createInitialCustomStartAgent(String agentProperties) {
        // This lock is shared with start, which drains the list under it.
        synchronized (initialCustomStartAgents) {
            initialCustomStartAgents.add(agentProperties);
        }
    }

    /**
     * @return the properties as ';'-separated name=value pairs
     */
    protected String createString(Properties properties) {
        // The pairs are joined in the order stringPropertyNames yields them, e.g. {a=1, b=2} gives
        // "a=1;b=2".
        StringBuilder sb = new StringBuilder();
        for (String name : properties.stringPropertyNames()) {
            if (sb.length() > 0) {
                sb.append(';');
            }
            sb.append(name).append('=').append(properties.getProperty(name));
        }
        return sb.toString();
    }

    /**
     * Only the first '=' splits a pair, and name and value are trimmed. Pairs with no name or no
     * '=' are dropped, and a later duplicate name wins. Example: " app = A ;junk;x=y=z" gives
     * app=A and x=y=z.
     */
    static Properties parse(String agentProperties) {
        Properties p = new Properties();
        for (String pair : agentProperties.split(";")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                p.setProperty(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
            }
        }
        return p;
    }

    /**
     * The jars of the install's lib directory.
     */
    protected URL[] setClassPath(String agentInstallDirectory) throws MalformedURLException {
        List<URL> urls = new ArrayList<URL>();
        // listFiles gives null when lib is missing or unreadable; the class path is then empty.
        // Directories and non-.jar files are skipped.
        File[] jars = new File(agentInstallDirectory, "lib").listFiles();
        if (jars != null) {
            for (File jar : jars) {
                if (jar.isFile() && jar.getName().endsWith(".jar")) {
                    urls.add(jar.toURI().toURL());
                }
            }
        }
        return urls.toArray(new URL[0]);
    }

    @Override
    public void start() {
        // The map is created before the enabled check so it exists after any start, enabled or
        // not.
        if (mapOfAgents == null) {
            mapOfAgents = new ADConcurrentHashMap<AgentProxyUniqueKey, AgentNode>();
        }
        // When disabled or without a kernel, the queued agents stay queued for a later start.
        if (!enabled) {
            return;
        }
        JavaAgent agent = JavaAgent.getInstance();
        if (agent == null || agent.getKernel() == null) {
            return;
        }
        try {
            // The class path is built once and kept across restarts.
            if (classPath == null) {
                classPath = setClassPath(agent.getAgentInstallDir());
            }
        } catch (MalformedURLException e) {
            logger.error("Cannot build the class path of the nodes", e);
            return;
        }
        List<String> toStart;
        // The queue is copied and cleared under the lock, then started outside it. Agents that
        // configure adds meanwhile wait for the next start.
        synchronized (initialCustomStartAgents) {
            toStart = new ArrayList<String>(initialCustomStartAgents);
            initialCustomStartAgents.clear();
        }
        for (String agentProperties : toStart) {
            startNode(parse(agentProperties), agent.getInstrumentation());
        }
    }

    /**
     * Starts one node unless a node with the same key runs.
     */
    protected AgentNode startNode(Properties initProps, Instrumentation instrumentation) {
        try {
            // The node is built before the duplicate check because its key comes from its
            // properties. The canonical path may throw IOException, which is handled below.
            AgentNode node = new AgentNode(nextAgentNum, new File(originalAgentRuntimeDir).getCanonicalPath(), this, initProps, true);
            if (mapOfAgents.containsKey(node.getKey())) {
                return mapOfAgents.get(node.getKey());
            }
            // A driver is attached only when both its class path and class name are set.
            if (appDriverClassPath != null && driverClassName != null) {
                node.setDriverClassLoaderClassPath(appDriverClassPath);
                node.setDriverClassName(driverClassName);
            }
            node.start(instrumentation, classPath, originalAgentRuntimeDir, baseNodeName);
            // Only a node that started goes into the map. A failed one is neither kept nor given a
            // number.
            mapOfAgents.put(node.getKey(), node);
            nextAgentNum++;
            logger.info("Started node " + node.getKey());
            return node;
        } catch (IOException e) {
            logger.error("Cannot resolve the runtime directory " + originalAgentRuntimeDir, e);
        } catch (Exception e) {
            logger.error("Could not start node " + initProps, e);
        }
        // The result is null on any failure, so callers must check it.
        return null;
    }

    public boolean isShouldShareClassesWithHostAgent() {
        return shouldShareClassesWithHostAgent;
    }

    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void allServicesStarted() {
    }

    @Override
    public void stop() {
        if (mapOfAgents == null) {
            return;
        }
        for (AgentNode node : mapOfAgents.values()) {
            try {
                // One failing shutdown does not keep the others from stopping. The map is cleared
                // afterwards either way.
                node.shutdown();
            } catch (Exception e) {
                logger.warn("Could not stop node " + node.getKey(), e);
            }
        }
        mapOfAgents.clear();
    }

    @Override
    public void hotDisable() {
    }

    @Override
    public void hotEnable() {
    }
}
