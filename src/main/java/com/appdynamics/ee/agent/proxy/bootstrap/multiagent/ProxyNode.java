/*
 * Wraps one proxy node that loads the proxy kernel in its own parent-last class loader and drives
 * it only by reflection, so each node has its own copies of classes that are not forced to the
 * parent. The comm settings, either a directory or a request and reporting port pair from
 * setTcpPorts, must be set before start, because init picks its form from them. start swaps in
 * node-specific system properties while init and driver start run, then restores them. shutdown
 * stops the driver and calls the kernel's static shutdown through the same loader.
 */
package com.appdynamics.ee.agent.proxy.bootstrap.multiagent;

import com.fenvetra.ee.agent.appagent.services.multiagentmanager.AgentNode;
import com.fenvetra.ee.agent.appagent.services.multiagentmanager.MultiAgentManagerService;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Properties;

public class ProxyNode extends AgentNode {

    protected static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.proxyControl.ProxyNode");

    private static final String PROXY_CLASS_NAME = "com.appdynamics.ee.agent.proxy.kernel.Proxy";

    private ClassLoader currentClassLoader;
    private String commDir;
    private int commRequestPort;
    private int commReportingPort;

    ProxyNode(int nodeNum, String runtimeDirectory, MultiAgentManagerService mainService, Properties agentInitProps) {
        super(nodeNum, runtimeDirectory, mainService, agentInitProps, false);
    }

    void start(URL[] classPath, String originalAgentRuntimeDir, String originalNodeName)
            throws Exception
    {
        // The properties are saved and then restored in finally, so the node's settings do not
        // leak into the process even when init or the driver throws.
        Properties savedSysProps = saveSysProperties();

        try {
            setSysProps();
            invokeInitMethod(classPath);
            // Start the driver if it has been set
            if (driverClassLoaderClassPath != null && driverClassName != null) {
                startDriver();
            }

        } finally {
            restoreSysProps(savedSysProps);
        }
    }

    private void invokeInitMethod(URL[] classPath) throws NoSuchMethodException, IOException, ClassNotFoundException, InvocationTargetException, IllegalAccessException {

        // A new loader is made on each start, and its parent is AgentNode's loader, so
        // forced-delegate classes resolve there.
        currentClassLoader = new ProxyParentLastClassLoader(classPath, AgentNode.class.getClassLoader());

        agentEntryPointClass = currentClassLoader.loadClass(PROXY_CLASS_NAME);

        // A failure to share classes is only logged, and init still proceeds.
        if(mainService.isShouldShareClassesWithHostAgent() ) {
            //share classes with the java agent
            try {
                Class<?> agentClassLoaderClass = currentClassLoader.loadClass("com.fenvetra.ee.agent.appagent.kernel.classloader.AgentClassLoader");
                Method setDelegateDirectToParentClassExprsMethod = agentClassLoaderClass.getMethod("setDelegateDirectToParentClassExprs", ProxyParentLastClassLoader.FORCE_DELEGATE_CLASSES.getClass());
                setDelegateDirectToParentClassExprsMethod.setAccessible(true);
                setDelegateDirectToParentClassExprsMethod.invoke(null, new Object[] {ProxyParentLastClassLoader.FORCE_DELEGATE_CLASSES});
            } catch (Exception e) {
                logger.error(e.toString(), e);
            }
        }

        // TCP is chosen only when both ports are non-zero, as set by setTcpPorts; otherwise
        // commDir is passed.
        if (useTCP()) {
            agentEntryPointClass.getMethod("init", int.class, int.class).invoke(null, commRequestPort, commReportingPort);
        } else {
            agentEntryPointClass.getMethod("init", String.class).invoke(null, commDir);
        }
        agentEntryPointClass.getMethod("setAgentNodeKey", Object.class).invoke(null, this.getKey());
    }

    public ClassLoader getCurrentClassLoader() {
        return currentClassLoader;
    }

    public void setCurrentClassLoader(ClassLoader currentClassLoader) {
        this.currentClassLoader = currentClassLoader;
    }

    public String getCommDir() {
        return commDir;
    }

    public void setCommDir(String commDir) {
        this.commDir = commDir;
    }

    public void setTcpPorts(int requestPort, int reportingPort) {
        this.commRequestPort = requestPort;
        this.commReportingPort = reportingPort;
        // commDir then holds a readable label. For example, ports 5000 and 5001 give "tcp
        // request:5000 report:5001", which startProxy returns as the data socket path.
        this.commDir = "tcp request:" + commRequestPort + " report:" + commReportingPort;
    }

    public boolean useTCP(){
        return commRequestPort != 0 && commReportingPort != 0;
    }

    public void shutdown()
    {
        // Shutdown driver if it has been started
        if (driver != null) {
            driver.shutdown();
        }
        // This relies on currentClassLoader having been set by start. Before that it is null, and
        // the resulting exception is caught and logged.
        try {
            Class<?> proxyClass = getCurrentClassLoader().loadClass("com.appdynamics.ee.agent.proxy.kernel.Proxy");
            Method shutdownMethod = proxyClass.getMethod("shutdown");
            shutdownMethod.invoke(null);
        } catch (Exception e) {
            logger.error("Error while shutting down proxy node", e);
        }
    }
}
