/*
 * Runs a singleton registry that starts and stops proxy nodes, each keyed by an
 * AgentProxyUniqueKey built from a start request's properties. createEnvironment must run before
 * startProxy, because node start reads the directories and class path it fills in. startProxy
 * answers at once with a comm address and hands the real start to NewProxyNodeHandler on the proxy
 * control scheduler. The two share mapOfStartingAgents and a per-key lock in
 * mapOfStartNodeRequestLocks, so concurrent requests for one key lead to a single scheduled start.
 * A key already in mapOfAgents instead gets its current config, fetched by reflection through that
 * node's class loader.
 */
package com.appdynamics.ee.agent.proxy.bootstrap.multiagent;

import appdynamics.pb.PHPAgentProtobufs;

import com.appdynamics.ee.agent.proxy.ProxyLogUtil;
import com.appdynamics.ee.agent.proxy.bootstrap.ZeroMQControlServer;
import com.fenvetra.ee.agent.appagent.services.multiagentmanager.AgentProxyUniqueKey;
import com.fenvetra.ee.agent.appagent.services.multiagentmanager.MultiAgentManagerService;
import com.fenvetra.ee.agent.configuration.impl.AgentSchedulerManager;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.javaspecific.collections.ADConcurrentHashMap;
import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;
import com.fenvetra.ee.util.spi.AgentTimeUnit;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class ProxyMultiNodeManager extends MultiAgentManagerService
{
    private static ProxyMultiNodeManager instance = new ProxyMultiNodeManager();
    protected static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.proxyControl.ProxyMultiNodeManager");

    /**
     * Nodes whose start has been scheduled but has not finished yet, so repeat requests for the
     * same key can reuse the pending node's comm address. The handler removes an entry whether the
     * start succeeds or fails, and startProxy removes it on error.
     */
    protected static ADConcurrentHashMap<AgentProxyUniqueKey, ProxyNode> mapOfStartingAgents = new ADConcurrentHashMap<AgentProxyUniqueKey, ProxyNode>();
    /**
     * One lock object per key being started, so requests for different keys never block each
     * other. Each lock is created while holding the lock on this map, so two threads cannot
     * install different lock objects for one key, and the handler removes it once the start
     * attempt ends.
     */
    protected static final ADConcurrentHashMap<AgentProxyUniqueKey, Object> mapOfStartNodeRequestLocks = new ADConcurrentHashMap<AgentProxyUniqueKey, Object>();

    protected String originalInstallDir;                        // Install directory passed to createEnvironment

    public static ProxyMultiNodeManager getInstance() {
        return instance;
    }

    private ProxyMultiNodeManager() {
    }

    /**
     * Creates mapOfAgents only when it is absent, so a repeat call keeps existing nodes but
     * replaces the directories and class path used by later starts. It also publishes the install
     * dir as a system property.
     */
    public void createEnvironment(String installDir, String runtimeDir) throws IOException, URISyntaxException {
        if (mapOfAgents == null) {
            mapOfAgents = new ADConcurrentHashMap<>();
        }
        originalInstallDir = installDir;
        originalAgentRuntimeDir = runtimeDir;
        classPath = setClassPath(originalInstallDir);
        System.setProperty("appagent.install.dir", originalInstallDir);
    }

    public PHPAgentProtobufs.StartNodeResponse.Builder startProxy(Properties initProps) throws Exception {

        ProxyNode proxyNode = null;
        PHPAgentProtobufs.StartNodeResponse.Builder startNodeResponse = PHPAgentProtobufs.StartNodeResponse.newBuilder();
        String commDir = null;

        try {
            // When the service is disabled the request is recorded for later and no node is
            // created now.
            if (!enabled) {
                createInitialCustomStartAgent(createString(initProps));
                logger.info("Request to create custom agent deferred; service is not enabled");
                return startNodeResponse;
            }

            // The node is built before any duplicate check, so every request constructs one even
            // when it is then discarded, and its key comes from initProps.
            proxyNode = new ProxyNode(nextAgentNum, new File(originalAgentRuntimeDir).getCanonicalPath(), ProxyMultiNodeManager.this, initProps);
            boolean nodeAlreadyExists = false;

            AgentProxyUniqueKey proxyNodeKey = proxyNode.getKey();
            // There are three outcomes: a key that is already started gets its config, a pending
            // key reuses its comm address, and a new key gets comm set up and a start scheduled.
            // These unlocked checks are a fast path and are repeated under the per-key lock.
            if (!mapOfAgents.containsKey(proxyNodeKey)) {
                ProxyNode cachedProxyNode = mapOfStartingAgents.get(proxyNodeKey);

                if (cachedProxyNode == null) {
                    Object lock = null;
                    synchronized (mapOfStartNodeRequestLocks) {
                        lock = mapOfStartNodeRequestLocks.get(proxyNodeKey);
                        if (lock == null) {
                            lock = new Object();
                            mapOfStartNodeRequestLocks.put(proxyNodeKey, lock);
                        }
                    }

                    // This is the second check under the per-key lock. The handler takes the same
                    // lock, so a start that finished after the first check shows up here as a key
                    // in mapOfAgents.
                    synchronized (lock) {
                        if (!mapOfAgents.containsKey(proxyNodeKey)) {
                            logger.info(ProxyLogUtil.getNodeRequestString("Creating new node in proxy for node", proxyNode.getAppName(), proxyNode.getTierName(), proxyNode.getNodeName()));

                            cachedProxyNode = mapOfStartingAgents.get(proxyNodeKey);
                            if (cachedProxyNode == null) {
                                // commDir is read only after initProxyNodeComm has run on this
                                // node. The node goes into mapOfStartingAgents before scheduling
                                // so that the handler and later requests can find it.
                                ZeroMQControlServer.initProxyNodeComm(proxyNode, initProps);;
                                commDir = proxyNode.getCommDir();
                                logger.info("Comm address for the start node request: " + proxyNodeKey.toString() + " is: " + commDir);
                                mapOfStartingAgents.put(proxyNodeKey, proxyNode);
                                // The delay is zero, but the start still runs on the scheduler's
                                // thread, so this method returns the comm address before the node
                                // is up.
                                AgentSchedulerManager.getProxyControlReqProcessor().schedule(new NewProxyNodeHandler(proxyNode), 0, AgentTimeUnit.MILLISECONDS);
                            } else {
                                commDir = cachedProxyNode.getCommDir();
                                logger.info("Another request for start node for: " + cachedProxyNode.getKey().toString() + " is in progress. Returning comm address: " + commDir);
                            }
                        } else {
                            nodeAlreadyExists = true;
                        }
                    }
                } else {
                    commDir = cachedProxyNode.getCommDir();
                    logger.info("Another request for start node for: " + cachedProxyNode.getKey().toString() + " is in progress. Returning comm address: " + commDir);
                }
            } else {
                nodeAlreadyExists = true;
            }
            if (nodeAlreadyExists) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Node already initialized.");
                }
                // mapOfAgents is read again here, so a node removed since the check above yields
                // null and an error log instead of a config.
                ProxyNode cachedProxyNode = (ProxyNode) mapOfAgents.get(proxyNodeKey);

                if (cachedProxyNode != null) {
                    commDir = cachedProxyNode.getCommDir();
                    //Construct and send a config response
                    ClassLoader currentClassLoader = cachedProxyNode.getCurrentClassLoader();
                    Class agentProxyServiceClass = currentClassLoader.loadClass("com.appdynamics.ee.agent.proxy.AgentProxyService");
                    Class configRequestClass = currentClassLoader.loadClass("appdynamics.pb.PHPAgentProtobufs$ConfigRequest");
                    Class configRequestBuilderClass = currentClassLoader.loadClass("appdynamics.pb.PHPAgentProtobufs$ConfigRequest$Builder");
                    Method newBuilderMethod = configRequestClass.getMethod("newBuilder");
                    Object configReqBuilder = newBuilderMethod.invoke(null);
                    Method setLastVersionMethod = configRequestBuilderClass.getMethod("setLastVersion", new Class[] {long.class});
                    setLastVersionMethod.invoke(configReqBuilder, new Object[] {-1});
                    Method buildMethod = configRequestBuilderClass.getMethod("build");
                    Object configReqObject = buildMethod.invoke(configReqBuilder);
                    Method getConfigMethod = agentProxyServiceClass.getMethod("getConfig", new Class[] {configRequestClass});
                    Method method = agentProxyServiceClass.getMethod("getInstance");
                    Object obj = method.invoke(null);

                    Object returnObj = getConfigMethod.invoke(obj, new Object[] {configReqObject});
                    byte[] configResponseBytes = (byte[]) returnObj;
                    startNodeResponse.setConfigResponse(PHPAgentProtobufs.ConfigResponse.parseFrom(configResponseBytes));
                } else {
                    logger.error("Cached proxy node is null for key:" + proxyNodeKey);
                }

            }
        } catch (Exception ex) {
            // The exception is logged, not rethrown. The pending entry and any registered node for
            // the key are torn down, then the node built for this request is shut down, and the
            // response still goes out with whatever comm path was set.
            logger.error("Error while starting a new proxy node", ex);
            if (proxyNode != null && proxyNode.getKey() != null) {
                mapOfStartingAgents.remove(proxyNode.getKey());
                shutdownProxyNode(proxyNode.getKey());
            }
            stopProxyNode(proxyNode);
        } finally {
            // This runs on every exit, including the early deferred return, so every response
            // carries a data socket path: the comm address found, or "invalid" when none was.
            if (commDir != null) {
                startNodeResponse.setDataSocketDirPath(commDir);
            } else {
                startNodeResponse.setDataSocketDirPath("invalid");
            }
        }
        return startNodeResponse;
    }





    /**
     * It accepts null and logs shutdown errors instead of throwing, so cleanup paths can call it
     * unconditionally.
     */
    public void stopProxyNode(ProxyNode proxyNode) {
        try {
            if (proxyNode != null) {
                proxyNode.shutdown();
            }
        } catch (Exception e) {
            logger.error("Unable to stop proxy node", e);
        }
    }

    /**
     * The parameter is typed Object but cast to AgentProxyUniqueKey, so any other type throws
     * ClassCastException. For a key with no registered node it still logs and removes, and
     * stopProxyNode ignores the null node.
     */
    public void shutdownProxyNode(Object proxyNodeKey){
        AgentProxyUniqueKey key = (AgentProxyUniqueKey) proxyNodeKey;
        ProxyNode proxyNode = (ProxyNode) mapOfAgents.get(key);
        logger.info("Shutting down node " + key.toString());
        stopProxyNode(proxyNode);
        mapOfAgents.remove(key);
    }

    /**
     * Performs the actual node start on the scheduler thread for a request accepted by startProxy.
     */
    private class NewProxyNodeHandler implements IAgentRunnable {
        ProxyNode proxyNode;

        NewProxyNodeHandler(ProxyNode proxyNode) {
            this.proxyNode = proxyNode;
        }

        public void run() {
            AgentProxyUniqueKey proxyNodeKey = proxyNode.getKey();
            // A missing lock means an earlier handler for this key has already finished and
            // removed it.
            Object lock = mapOfStartNodeRequestLocks.get(proxyNodeKey);

            if (lock == null) {
                logger.info("Proxy start node request for " + proxyNodeKey.toString() + " already processed");
                return;
            }

            synchronized (lock) {

                if (!mapOfAgents.containsKey(proxyNodeKey)) {
                    // Set driver class
                    if (appDriverClassPath != null && driverClassName != null) {
                        proxyNode.setDriverClassLoaderClassPath(appDriverClassPath);
                        proxyNode.setDriverClassName(driverClassName);
                    }

                    try {
                        proxyNode.start(classPath, originalAgentRuntimeDir, baseNodeName);
                    } catch (Exception e) {
                        logger.error("Exception while creating a new proxy node", e);
                        return;
                    } finally {
                        // This cleanup in finally runs on both success and failure, including the
                        // return in catch, so a failed key can be requested again from scratch. A
                        // failed node is never put into mapOfAgents.
                        mapOfStartingAgents.remove(proxyNodeKey);
                        mapOfStartNodeRequestLocks.remove(proxyNodeKey);
                        logger.info("Removed lock for start node request for key " + proxyNodeKey.toString());
                    }

                    // A node is registered only after a successful start, and nextAgentNum then
                    // advances so the next node is built with a new number.
                    mapOfAgents.put(proxyNodeKey, proxyNode);
                    logger.info("Proxy for node " + proxyNodeKey.toString() + " has been started");
                    nextAgentNum++;
                }
            } // lock
        }
    }


    /**
     * Builds the class path URLs from the jars in the lib directory of the install directory,
     * followed by its conf/logging directory.
     *
     * @param agentInstallDirectory
     * @return
     * @throws java.net.MalformedURLException
     */
    protected URL[] setClassPath(String agentInstallDirectory) throws MalformedURLException {

        File agentInstallDirectoryLib = new File(agentInstallDirectory + "/lib");
        List<File> classPathList = new ArrayList<File>();

        // listFiles returns null when lib is absent or not a directory, which leaves a class path
        // of just conf/logging.
        File[] libContents = agentInstallDirectoryLib.listFiles();
        if (libContents != null) {
            for (File nextFile : libContents) {
                if (nextFile.getName().endsWith(".jar") && !nextFile.isDirectory()) {
                    classPathList.add(nextFile);
                }
            }
        }

        // This entry is added last, after the jars, whether or not it exists. For example, an
        // install dir /opt/a holding a.jar and b.jar yields three URLs: the two jars in listFiles
        // order, then /opt/a/conf/logging.
        classPathList.add(new File(agentInstallDirectory + "/conf/logging"));

        URL[] urls = new URL[classPathList.size()];
        int idx = 0;
        for (File nextFile : classPathList) {
            urls[idx++] = nextFile.toURI().toURL();
        }

        return urls;
    }


}
