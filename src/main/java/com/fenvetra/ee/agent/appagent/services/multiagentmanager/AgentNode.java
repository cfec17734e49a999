/*
 * Sets up and runs one additional agent instance in the same JVM, identified by nodeNum. The
 * constructor resolves the node's settings from an init Properties object and can fall back to the
 * host agent's configuration channel. start() saves a fixed set of JVM system properties,
 * overwrites them with this node's values, seeds a per-node config directory, loads the agent
 * entry point through a parent-last class loader and calls its premain, and can then start a
 * driver loaded on top of that agent's class loader. The saved properties are restored in a
 * finally block. shutdown() stops the driver first and then stops the node's agent reflectively.
 */
package com.fenvetra.ee.agent.appagent.services.multiagentmanager;

import com.fenvetra.ee.agent.appagent.kernel.JavaAgent;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.multiagentmanager.spi.IMultiAgentDriver;
import com.fenvetra.ee.agent.appagent.services.multiagentmanager.spi.IMultiAgentManagerConstants;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.string.StringOperations;

import java.io.File;
import java.io.IOException;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.FileUtils;

public class AgentNode implements IMultiAgentManagerConstants {

    protected static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.multiagentmanager.AgentNode");

    /**
     * Loaded by name through the node's own class loader, so the delegation setting goes to the
     * node's copy of that class.
     */
    protected static final String AGENT_CLASS_LOADER_CLASS_NAME = "com.fenvetra.ee.agent.appagent.kernel.classloader.AgentClassLoader";

    protected static final String JAVA_AGENT_CLASS_NAME = "com.fenvetra.ee.agent.appagent.kernel.JavaAgent";

    /**
     * The node number is appended to give each node its own MBean name, e.g. nodeNum 2 gives
     * DynamicServiceManager.2.
     */
    private static final String DYNAMIC_SERVICE_MANAGER_NAME = "DynamicServiceManager";

    // Marker stored for system properties that were unset when saved
    private static final String NULL_PROP_VALUE = "null";

    protected final MultiAgentManagerService mainService;

    private final int nodeNum;
    protected String nodeName;
    private String tierName;
    private String appName;
    private String controllerHostName;
    private String accountName;
    private String accountKey;
    private String proxyHost;
    private String proxyUser;
    private String proxyPasswordFile;
    private String logsDir;
    private String agentMetaInfo;
    private String tagInfo;
    private boolean sslEnabled;
    private int controllerPort;
    private int proxyPort;
    private String agentVersion;
    private boolean nodeReuse;
    private String nodeReusePrefix;
    protected final String runtimeDirectory;

    /**
     * Set by getPremainMethod during start; getAgentClassLoader, and so startDriver and shutdown,
     * depend on it being set first.
     */
    protected Class<?> agentEntryPointClass;

    /**
     * A driver is started only if both this and driverClassName are set through their setters
     * before start is called.
     */
    protected URL[] driverClassLoaderClassPath;
    protected String driverClassName;
    protected IMultiAgentDriver driver;

    /**
     * Built once on first getKey call and cached after that.
     */
    private AgentProxyUniqueKey key;

    /**
     * Properties captured before start changes them and put back afterwards.
     */
    private static final String[] SYSTEM_PROPS_TO_SAVE = {"appdynamics.agent.tierName", "appdynamics.agent.nodeName", "appdynamics.agent.applicationName",
        "appdynamics.controller.hostName", "appdynamics.controller.port", "appdynamics.agent.runtime.dir", "appdynamics.controller.ssl.enabled",
        "appdynamics.agent.accountName", "appdynamics.agent.accountAccessKey", "appdynamics.http.proxyHost", "appdynamics.http.proxyPort",
        "appdynamics.agent.logs.dir", "appdynamics.service.manager.mbean.name", "appdynamics.agent.node.metaInfo", "appdynamics.entity.proxy.tags",
        "APPDYNAMICS_AGENT_VERSION", "appdynamics.agent.reuse.nodeName", "appdynamics.agent.reuse.nodeName.prefix"};

    protected AgentNode(int nodeNum, String runtimeDirectory, MultiAgentManagerService mainService, Properties agentInitProps, boolean fillValuesIfNull) {
        this.nodeNum = nodeNum;
        this.runtimeDirectory = runtimeDirectory;
        this.mainService = mainService;
        init(agentInitProps, fillValuesIfNull);
    }

    /**
     * Missing keys leave fields null, or zero/false for the parsed ones, unless fillValuesIfNull
     * fills them from the host agent's configuration channel.
     */
    private void init(Properties agentInitProps, boolean fillValuesIfNull) {
        String controllerPortString = null;
        String sslEnabledString = null;
        String proxyPortString = null;
        String nodeReuseString = null;

        if (agentInitProps != null) {
            controllerHostName = agentInitProps.getProperty("controller.host.name");
            appName = agentInitProps.getProperty("app.name");
            tierName = agentInitProps.getProperty("tier.name");
            nodeName = agentInitProps.getProperty("node.name");
            sslEnabledString = agentInitProps.getProperty("ssl.enabled");
            accountName = agentInitProps.getProperty("account.name");
            accountKey = agentInitProps.getProperty("account.key");
            proxyHost = agentInitProps.getProperty("proxy.host");
            proxyUser = agentInitProps.getProperty("proxy.user");
            proxyPasswordFile = agentInitProps.getProperty("proxy.passwordFile");
            logsDir = agentInitProps.getProperty("logs.dir");
            proxyPortString = agentInitProps.getProperty("proxy.port");
            agentVersion = agentInitProps.getProperty("agentversion");
            nodeReuseString = agentInitProps.getProperty("reuse.node");
            nodeReusePrefix = agentInitProps.getProperty("reuse.node.prefix");
            controllerPortString = agentInitProps.getProperty("controller.port");
            agentMetaInfo = agentInitProps.getProperty("metadata");
            tagInfo = agentInitProps.getProperty("tags");
        }

        // An unparsable port becomes 8090; an absent one stays 0 unless it is filled below.
        if (controllerPortString != null) {
            controllerPort = StringOperations.safeParseInteger(controllerPortString, 8090);
        }

        if (sslEnabledString != null) {
            sslEnabled = StringOperations.safeParseBoolean(sslEnabledString, false);
        }

        if (proxyPortString != null) {
            proxyPort = StringOperations.safeParseInteger(proxyPortString, 0);
        }

        if (nodeReuseString != null) {
            nodeReuse = StringOperations.safeParseBoolean(nodeReuseString, false);
        }

        // Turns a null or empty prefix into "" so setSysProps can pass it to System.setProperty.
        nodeReusePrefix = StringOperations.defaultIfEmpty(nodeReusePrefix, "");


        if (fillValuesIfNull) {
            IConfigurationChannel channel = JavaAgent.getInstance().getKernel().getConfigManager().getIConfigChannel();
            if (controllerHostName == null) {
                controllerHostName = channel.getControllerHost();
            }
            if (appName == null) {
                appName = channel.getApplicationName();
            }
            if (tierName == null) {
                tierName = channel.getComponentName();
            }
            // The host's node name gets the node number appended, e.g. host node "web1" with
            // nodeNum 3 gives "web1.3".
            if (nodeName == null) {
                nodeName = channel.getComponentNodeName();
                nodeName += "." + Integer.toString(nodeNum);
            }
            // Checks the raw string rather than the parsed value, so a present but unparsable port
            // keeps 8090 instead of taking the channel's port.
            if (controllerPortString == null) {
                controllerPort = channel.getControllerPort();
            }
            // Has to run after nodeName is filled, because the default log path ends in nodeName.
            if (logsDir == null) {
                logsDir = createDefaultLogDirectoryName();
            }
        }


    }

    /**
     * tierName, nodeName, appName, controllerHostName and runtimeDirectory must be non-null here,
     * since System.setProperty rejects null values.
     */
    protected void setSysProps() {
        System.setProperty("appdynamics.agent.tierName", tierName);
        System.setProperty("appdynamics.agent.nodeName", nodeName);
        System.setProperty("appdynamics.agent.applicationName", appName);
        System.setProperty("appdynamics.controller.hostName", controllerHostName);
        System.setProperty("appdynamics.controller.port", Integer.toString(controllerPort));
        System.setProperty("appdynamics.agent.runtime.dir", runtimeDirectory);
        System.setProperty("appdynamics.agent.reuse.nodeName", Boolean.toString(nodeReuse));
        System.setProperty("appdynamics.agent.reuse.nodeName.prefix", nodeReusePrefix);
        System.setProperty("appdynamics.controller.ssl.enabled", Boolean.toString(sslEnabled));

        // When an account name is present and no key is given, the access key is set to an empty
        // string.
        if (accountName != null) {
            System.setProperty("appdynamics.agent.accountName", accountName);
            if (accountKey != null) {
                System.setProperty("appdynamics.agent.accountAccessKey", accountKey);
            } else {
                System.setProperty("appdynamics.agent.accountAccessKey", "");
            }
        }

        // The proxy port is written only together with a host. The user is written only if there
        // is a host, and the password file only if there is also a user.
        if (proxyHost != null) {
            System.setProperty("appdynamics.http.proxyHost", proxyHost);
            System.setProperty("appdynamics.http.proxyPort", Integer.toString(proxyPort));
            if (proxyUser != null) {
                System.setProperty("appdynamics.http.proxyUser", proxyUser);
                if (proxyPasswordFile != null) {
                    System.setProperty("appdynamics.http.proxyPasswordFile", proxyPasswordFile);
                }
            }
        }

        if (logsDir != null) {
            System.setProperty("appdynamics.agent.logs.dir", logsDir);
        }

        if (agentMetaInfo != null && agentMetaInfo.length() > 0) {
            System.setProperty("appdynamics.agent.node.metaInfo", agentMetaInfo);
        }

        if (tagInfo != null && tagInfo.length() > 0){
            System.setProperty("appdynamics.entity.proxy.tags", tagInfo);
            logger.debug("System property appdynamics.entity.proxy.tags set to -> " + tagInfo);
        }

        if (agentVersion != null) {
            System.setProperty("APPDYNAMICS_AGENT_VERSION", agentVersion);
        }

        System.setProperty("appdynamics.service.manager.mbean.name", DYNAMIC_SERVICE_MANAGER_NAME + "." + Integer.toString(nodeNum));
    }

    /**
     * Records every listed property, using the marker for unset ones, so restoreSysProps can tell
     * which ones to remove rather than reset.
     */
    protected static Properties saveSysProperties() {
        Properties savedProperties = new Properties();
        for (String propName : SYSTEM_PROPS_TO_SAVE) {
            String propValue = System.getProperty(propName);
            if (propValue != null) {
                savedProperties.setProperty(propName, propValue);
            } else {
                savedProperties.setProperty(propName, NULL_PROP_VALUE);
            }
        }
        return savedProperties;
    }

    /**
     * Entries holding the marker placed by saveSysProperties are removed from the system
     * properties. Every other entry is set back to its saved value.
     */
    protected static void restoreSysProps(Properties propsToRestore) {
        for (Map.Entry<Object, Object> nextProp : propsToRestore.entrySet()) {
            String key = (String) nextProp.getKey();
            String value = (String) nextProp.getValue();
            if (value != NULL_PROP_VALUE) {
                System.setProperty(key, value);
            } else {
                System.getProperties().remove(key);
            }
        }
    }

    /**
     * Builds installDir/logs/nodeName, e.g. nodeName web1.3 gives <install dir>/logs/web1.3, and
     * creates the directory before returning the path.
     */
    private String createDefaultLogDirectoryName() {
        String installDirectory = System.getProperty("appagent.install.dir");
        StringBuilder sb = new StringBuilder(installDirectory);
        sb.append(File.separator).append("logs").append(File.separator).append(nodeName);
        new File(sb.toString()).mkdirs();
        return sb.toString();
    }

    /**
     * Creates runtimeDirectory/conf/nodeName and, if the original agent has a
     * conf/originalNodeName directory, copies all of its contents there with no filter.
     */
    protected void prepareRuntimeDirectory(String originalAgentRuntimeDir, String originalNodeName) throws IOException {
        File targetConfDir = new File(new File(new File(runtimeDirectory), "conf"), nodeName);
        targetConfDir.mkdirs();
        File sourceConfDir = new File(new File(new File(originalAgentRuntimeDir), "conf"), originalNodeName);
        if (sourceConfDir.isDirectory()) {
            FileUtils.copyDirectory(sourceConfDir, targetConfDir, null);
        }
    }



    public void start(Instrumentation instrumentation, URL[] classPath, String originalAgentRuntimeDir, String originalNodeName) throws Exception {
        // Saved before any change so the finally block can undo setSysProps even if a later step
        // throws.
        Properties savedSysProps = saveSysProperties();
        try {
            setSysProps();
            prepareRuntimeDirectory(originalAgentRuntimeDir, originalNodeName);

            Method premainMethod = getPremainMethod(classPath);
            // Static call with an empty argument string and the caller's Instrumentation, made
            // while this node's system properties are in place.
            premainMethod.invoke(null, "", instrumentation);

            if (driverClassLoaderClassPath != null && driverClassName != null) {
                startDriver();
            }

        } finally {
            // Runs on success and on failure, so the JVM-wide properties are returned to their
            // earlier values once this node has started.
            restoreSysProps(savedSysProps);
        }
    }

    /**
     * Each call creates a new parent-last loader over classPath with this class's loader as
     * parent, so the node gets its own copy of the agent classes.
     */
    private Method getPremainMethod(URL[] classPath) throws NoSuchMethodException, MalformedURLException, ClassNotFoundException {
        final ParentLastClassLoader classLoader = new ParentLastClassLoader(classPath, AgentNode.class.getClassLoader());

        agentEntryPointClass = classLoader.loadClass("com.fenvetra.ee.agent.appagent.AgentEntryPoint");

        // When classes are shared with the host agent, the node's class loader class receives the
        // forced-delegation list through a static setter. Any failure there is only logged, and
        // start goes on.
        if (mainService.isShouldShareClassesWithHostAgent()) {
            try {
                Class<?> agentClassLoaderClass = classLoader.loadClass(AGENT_CLASS_LOADER_CLASS_NAME);

                Method setDelegateDirectToParentClassExprsMethod = agentClassLoaderClass.getMethod("setDelegateDirectToParentClassExprs",
                        ParentLastClassLoader.FORCE_DELEGATE_CLASSES.getClass());

                // The setter is looked up by the runtime type of the array and invoked statically,
                // with the array wrapped so it is passed as the single argument.
                setDelegateDirectToParentClassExprsMethod.setAccessible(true);
                setDelegateDirectToParentClassExprsMethod.invoke(null, new Object[]{ParentLastClassLoader.FORCE_DELEGATE_CLASSES});
            } catch (Exception e) {
                logger.error(e.toString(), e);
            }
        }

        Method premainMethod = agentEntryPointClass.getMethod("premain", new Class<?>[]{String.class, Instrumentation.class});

        return premainMethod;
    }

    /**
     * Asks the node's entry point class for its class loader through a static getClassLoader call,
     * so agentEntryPointClass must already be loaded.
     */
    private ClassLoader getAgentClassLoader() throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        Method getClassLoaderMethod = agentEntryPointClass.getMethod("getClassLoader");
        return (ClassLoader) getClassLoaderMethod.invoke(null);
    }

    public String getNodeName() {
        return nodeName;
    }

    public String getTierName() {
        return tierName;
    }

    public String getAppName() {
        return appName;
    }

    public void setDriverClassLoaderClassPath(URL[] driverClassLoaderClassPath) {
        this.driverClassLoaderClassPath = driverClassLoaderClassPath;
    }

    public void setDriverClassName(String driverClassName) {
        this.driverClassName = driverClassName;
    }

    /**
     * The driver is loaded by a URLClassLoader whose parent is the node agent's loader, so driver
     * classes can see that node's agent classes.
     */
    protected void startDriver() throws NoSuchMethodException, IllegalAccessException, InvocationTargetException, ClassNotFoundException, InstantiationException {
        ClassLoader agentClassLoader = getAgentClassLoader();
        if (agentClassLoader != null) {
            ClassLoader driverClassLoader = new URLClassLoader(driverClassLoaderClassPath, agentClassLoader);

            Class<? extends IMultiAgentDriver> driverClass = (Class<? extends IMultiAgentDriver>) driverClassLoader.loadClass(driverClassName);
            // Needs a no-argument constructor that newInstance can reach, and the class must
            // implement IMultiAgentDriver for the cast to hold.
            driver = driverClass.newInstance();
            // The driver gets the node's name, its cached unique key and its runtime directory.
            driver.start(nodeName, getKey(), runtimeDirectory);
        } else {
            logger.warn("Can't start driver, as the Agent ClassLoader cannot be determined");
        }
    }

    /**
     * Stops the driver first, then looks up the agent singleton inside the node's class loader and
     * calls its shutdown. Reflection failures are logged rather than thrown.
     */
    void shutdown(){
        if (driver != null){
            driver.shutdown();
        }
        try {
            Class<?> javaAgentClass = getAgentClassLoader().loadClass(JAVA_AGENT_CLASS_NAME);

            Method getInstanceMethod = javaAgentClass.getMethod("getInstance");
            Object javaAgent = getInstanceMethod.invoke(null);

            Method shutdownMethod = javaAgentClass.getMethod("shutdown");
            shutdownMethod.invoke(javaAgent);
        } catch (Exception e){
            logger.error(e.toString(), e);
        }
    }

    /**
     * The key is built from the application, tier, node, controller host and port, account name
     * and key, as they were when it was first requested.
     */
    public AgentProxyUniqueKey getKey(){
        if (key == null) {
            key = new AgentProxyUniqueKey(appName, tierName, nodeName, controllerHostName, controllerPort, accountName, accountKey);
        }
        return key;
    }

}
