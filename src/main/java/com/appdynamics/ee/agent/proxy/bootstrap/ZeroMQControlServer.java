/*
 * Runs the control channel through which clients ask the proxy to start nodes. init binds one
 * ZeroMQ REP socket on a TCP or IPC address, and the choice depends on whether setTcpControlPort
 * or setIpcRootDir was called first. It then starts handler threads that share that socket. Each
 * handler receives a StartNodeRequest protobuf, converts it to Properties, passes them to
 * ProxyMultiNodeManager.startProxy, and replies with a StartNodeResponse. initProxyNodeComm then
 * gives each node either a pair of TCP ports or a freshly numbered IPC directory under the
 * per-process base directory.
 */
package com.appdynamics.ee.agent.proxy.bootstrap;

import appdynamics.pb.Common.NameKeyValuePair;
import appdynamics.pb.Common.NameValuePair;
import appdynamics.pb.PHPAgentProtobufs.StartNodeRequest;
import appdynamics.pb.PHPAgentProtobufs.StartNodeResponse;

import com.appdynamics.ee.agent.proxy.ProxyLogUtil;
import com.appdynamics.ee.agent.proxy.ProxyUtil;
import com.appdynamics.ee.agent.proxy.TCPPortUtil;
import com.appdynamics.ee.agent.proxy.ZMQCurveUtil;
import com.appdynamics.ee.agent.proxy.bootstrap.multiagent.ProxyMultiNodeManager;
import com.appdynamics.ee.agent.proxy.bootstrap.multiagent.ProxyNode;
import com.google.protobuf.TextFormat;
import com.fenvetra.ee.agent.appagent.kernel.config.ConfigurationChannelRequestDecorator;
import com.fenvetra.ee.agent.appagent.kernel.spi.exception.ConfigException;
import com.fenvetra.ee.agent.configuration.impl.AgentSchedulerManager;
import com.fenvetra.ee.agent.configuration.impl.AgentSchedulerThreadPoolExecutorFactory;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.constants.AgentType;
import com.fenvetra.ee.util.FileUtils;
import com.fenvetra.ee.util.io.FileUtil;
import com.fenvetra.ee.util.javaspecific.scheduler.AgentExecutorFactory;
import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import org.zeromq.ZMQ;
import org.zeromq.ZMQException;

public class ZeroMQControlServer {

    static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.proxyControl.ZeroMQControlServer");

    /**
     * Sent as the empty frame ahead of every reply body.
     */
    private static final byte EMPTY_BYTES[] = "".getBytes();
    private static final int ZMQ_CONTEXT_IO_THREAD_COUNT = 1;

    /**
     * Created once at class load with one I/O thread, and shared by the control socket; destroy
     * terminates it.
     */
    private static final ZMQ.Context context = ZMQ.context(ZMQ_CONTEXT_IO_THREAD_COUNT);

    private static final String IPC_SCHEME="ipc://";
    private static final String IPC_SUFFIX="/0";
    private static final String TCP_PREFIX="tcp://";
    private static final String TCP_CONTROL_HOST="appdynamics.proxy.commtcphost";
    private static final String TAGS = "Tags";

    /**
     * Socket on which start node requests are received.
     */
    private static ZMQ.Socket controlReqSocket;

    /**
     * Numbers node communication directories n1, n2, and so on; it is atomic because handler
     * threads can create directories concurrently.
     */
    private static AtomicInteger counter=new AtomicInteger(0);
    private static String ipcRootDir;
    private static String ipcNodeBaseDir;
    /**
     * Zero means no port was set, which useTCP reads as IPC mode.
     */
    private static int tcpControlPort;

    public static void setTcpControlPort(int port) throws IllegalArgumentException {
        // Rejecting values below 1024 also guarantees that a stored port is never 0, so useTCP is
        // true only after a successful call.
        if (port < 1024 || port > 65535) {
            throw new IllegalArgumentException("Port must be in range 1024-65535");
        }
        tcpControlPort = port;
    }

    public static String getTCPAddress(int port) {
        String tcpControlHostStr = System.getProperty(TCP_CONTROL_HOST, "127.0.0.1");
        return TCP_PREFIX + tcpControlHostStr + ":" + port;
    }

    public static boolean useTCP(){
        return tcpControlPort != 0;
    }

    public static void setIpcRootDir(String ipcRootDir) throws IOException{
        ZeroMQControlServer.ipcRootDir = ipcRootDir;

        // The random suffix gives each process its own base directory under the shared root. For
        // example, root /tmp/c gives /tmp/c/proxy-<digits>, and node directories are later created
        // inside it. Permissions are changed only for the Python agent type.
        long randomValue=new Random().nextLong();
        ipcNodeBaseDir=ipcRootDir + File.separatorChar +"proxy-"+Math.abs(randomValue);
        ProxyUtil.createDir(ipcNodeBaseDir);
        String agentType=ProxyUtil.getAgentType();
        if(agentType.equals(AgentType.PYTHON_APP_AGENT.toString())){
            FileUtils.changePermissionForFile(ipcNodeBaseDir,logger);
        }
        logger.info("ipcNodeBaseDir dir set to: " + ipcNodeBaseDir);
    }

    /**
     *  Binds the control request socket and starts the threads
     *  that handle start node requests.
     */
    public static void init(Properties properties) throws ConfigException {
        logger.info("ZeroMQControlServer - init");

        ZMQCurveUtil.init();
        // Defaults to one thread when the property is missing; main passes all system properties
        // here.
        int controlReqThreadCount = ProxyUtil.safeGetIntProperty(properties, "control-req-thread-count", 1);
        AgentExecutorFactory agentExecutorFactory = new AgentExecutorFactory();
        AgentSchedulerThreadPoolExecutorFactory schedulerThreadPoolExecutorFactory = new AgentSchedulerThreadPoolExecutorFactory(agentExecutorFactory);
        AgentSchedulerManager.initProxyCoreScheduler(controlReqThreadCount, logger, schedulerThreadPoolExecutorFactory);

        String controlReqSocketAddr;
        if (useTCP()){   // Proxy in TCP mode
            controlReqSocketAddr = getTCPAddress(tcpControlPort);
            // Set up only in TCP mode, because per-node ports are later drawn from TCPPortUtil by
            // getPortProperty.
            TCPPortUtil.init();
        } else {
            controlReqSocketAddr = IPC_SCHEME + ipcRootDir + IPC_SUFFIX;
            try {
                FileUtil.checkAccessPermissionsForDirectory(new File(ipcRootDir), true, true);
            } catch (RuntimeException ex) {
                String msg = "Invalid value set for -Dcomm property.";
                logger.error(msg);
                // The runtime exception from the permission check is rethrown as ConfigException
                // so main handles it like other configuration errors.
                throw new ConfigException(msg, ex);
            }
        }

        // The context is wrapped before the socket is created, and the socket is wrapped before it
        // is bound, so whatever the wrapping sets is in place when the endpoint opens.
        ZMQCurveUtil.wrapContext(context);
        controlReqSocket = context.socket(ZMQ.REP);
        ZMQCurveUtil.wrapSocket(controlReqSocket);

        controlReqSocket.setIdentity("ControlReq".getBytes());
        try {
            controlReqSocket.bind(controlReqSocketAddr);
        } catch (ZMQException ex){
            // A bind failure, such as a port in use or an unusable IPC path, surfaces as a
            // ConfigException naming the address.
            throw new ConfigException("Binding to " + controlReqSocketAddr
                    + " failed: " + ex.toString());
        }
        logger.info("ControlReqRouterSocket started at:" + controlReqSocketAddr);
        // Dummy protobuf round trip before serving requests
        try {
            StartNodeRequest.Builder builder =  StartNodeRequest.newBuilder();
            byte[] dataBytes = builder.build().toByteArray();
            StartNodeRequest.parseFrom(dataBytes);
        } catch (Exception e) {
        }

        // Start the request handler threads
        for (int counter=0;counter<controlReqThreadCount;counter++){
            // Every handler gets the same socket; ReqHandler serializes access to it.
            Thread t=new Thread(new ReqHandler(controlReqSocket));
            t.start();
        }
    }

    public static void destroy() {
        // The socket is closed before term, since ZeroMQ's term waits for the context's open
        // sockets to close.
        if (controlReqSocket != null) controlReqSocket.close();
        if (context != null) context.term();
    }

    /**
     * Fields without presence checks are always copied, so an unset one arrives as the protobuf
     * default (empty string, 0 or false). Optional fields are copied only when present, and the
     * proxy port comes with the host even if unset, giving "0". Per-node TCP ports are copied only
     * in TCP mode, where getPortProperty reads them back.
     */
    public static Properties setProperties(StartNodeRequest startNodeRequest) {
        Properties properties = new Properties();
        properties.put("controller.host.name",startNodeRequest.getControllerHost());
        properties.put("controller.port",Integer.toString(startNodeRequest.getControllerPort()));
        properties.put("app.name",startNodeRequest.getAppName());
        properties.put("tier.name",startNodeRequest.getTierName());
        properties.put("node.name",startNodeRequest.getNodeName());
        properties.put("ssl.enabled", Boolean.toString(startNodeRequest.getSslEnabled()));
        properties.put("reuse.node",Boolean.toString(startNodeRequest.getNodeReuse()));
        properties.put("reuse.node.prefix",startNodeRequest.getNodeReusePrefix());

        if(startNodeRequest.hasLogsDir()) {
            properties.put("logs.dir", startNodeRequest.getLogsDir());
        }

        if(startNodeRequest.hasAccountName()) {
            properties.put("account.name", startNodeRequest.getAccountName());
            if(startNodeRequest.hasAccountAccessKey()) {
                properties.put("account.key", startNodeRequest.getAccountAccessKey());
            }
        }
        if(startNodeRequest.hasHttpProxyHost()) {
            properties.put("proxy.host", startNodeRequest.getHttpProxyHost());
            properties.put("proxy.port", Integer.toString(startNodeRequest.getHttpProxyPort()));
            if(startNodeRequest.hasHttpProxyUser()) {
                properties.put("proxy.user", startNodeRequest.getHttpProxyUser());
            }
            if(startNodeRequest.hasHttpProxyPasswordFile()) {
                properties.put("proxy.passwordFile", startNodeRequest.getHttpProxyPasswordFile());
            }
        }
        if(startNodeRequest.getMetadataCount() > 0) {
            // Flattened into a single string by parseMetadata.
            properties.put("metadata", parseMetadata(new ArrayList<>(startNodeRequest.getMetadataList())));
        }

        if(startNodeRequest.getPayloadCount() > 0) {
            HashMap<String, String> payloadDataMap = parsePayload(new ArrayList<>(startNodeRequest.getPayloadList()));
            // Only the payload entry named "Tags" is used; other entries are parsed and dropped.
            if(payloadDataMap.containsKey(TAGS)) {
                properties.put("tags", payloadDataMap.get(TAGS));
                logger.debug("Setting agent tags :- " + payloadDataMap.get(TAGS));
            }
        }
        if(useTCP()) {
            if(startNodeRequest.hasRequestPort()) {
                properties.put("appdynamics.proxy.tcpRequestPort", Integer.toString(startNodeRequest.getRequestPort()));
            }
            if(startNodeRequest.hasReportingPort()) {
                properties.put("appdynamics.proxy.tcpReportingPort", Integer.toString(startNodeRequest.getReportingPort()));
            }
        }
        if(startNodeRequest.hasAgentVersion()) {
            properties.put("agentversion",startNodeRequest.getAgentVersion());
        }
        return properties;
    }

    /**
     * Folds each pair into an accumulating string through the shared decorator helper, starting
     * from the empty string; an empty or null list yields "".
     */
    private  static String parseMetadata(ArrayList<NameValuePair> metadataNameValPairs){
        String nameValPairString = "";
        if(metadataNameValPairs == null || metadataNameValPairs.size() == 0) return nameValPairString;

        for(NameValuePair nameValPair : metadataNameValPairs){
            nameValPairString = ConfigurationChannelRequestDecorator.appendToNameValuePairsNodeMetaInfo(nameValPairString, nameValPair.getName().toString(), nameValPair.getValue().toString());
        }
        return nameValPairString;
    }

    /**
     * For each named entry, joins its pairs as name___value with "_@_" between them. For example,
     * pairs (env, prod) and (team, a) give "env___prod_@_team___a". Entries with no pairs are
     * skipped, and if a name repeats, the later entry wins.
     */
    private  static HashMap<String, String> parsePayload(ArrayList<NameKeyValuePair>  payload){
        HashMap<String,String> payloadKeyValMap = new HashMap<String, String>();

        if(payload == null || payload.size() == 0) return payloadKeyValMap;

        for(NameKeyValuePair payloadKeyVal : payload){
            StringBuilder payloadDataValuesString = new StringBuilder();
            List<NameValuePair> payloadValList = payloadKeyVal.getKeyValuePairList();
            if(payloadValList.size() > 0) {
                for(NameValuePair nameVal : payloadValList) {
                    payloadDataValuesString.append(nameVal.getName().toString()).append("___").append(nameVal.getValue().toString()).append("_@_");
                }
                if(payloadDataValuesString.length() >= 3) {
                    // Drops the trailing 3-character "_@_" that the loop appends after the last
                    // pair.
                    payloadKeyValMap.put(payloadKeyVal.getName(), payloadDataValuesString.substring(0,payloadDataValuesString.length() - 3));
                }
            }
        }
        return payloadKeyValMap;
    }

    /**
     * Writes the same request fields into JVM-wide system properties, under the names that
     * ProxyControlEntryPoint.setProperties reads. Because system properties are global, each call
     * overwrites the values set by the one before.
     */
    private static void setSysProperties(StartNodeRequest startNodeRequest){
        if(logger.isDebugEnabled()) logger.debug("in setSysProperties");
        System.setProperty("appdynamics.controller.hostName",startNodeRequest.getControllerHost());
        System.setProperty("appdynamics.controller.port",Integer.toString(startNodeRequest.getControllerPort()));
        System.setProperty("appdynamics.agent.applicationName",startNodeRequest.getAppName());
        System.setProperty("appdynamics.agent.tierName",startNodeRequest.getTierName());
        System.setProperty("appdynamics.agent.nodeName",startNodeRequest.getNodeName());
        System.setProperty("appdynamics.controller.ssl.enabled", Boolean.toString(startNodeRequest.getSslEnabled()));
        System.setProperty("appdynamics.agent.reuse.nodeName",Boolean.toString(startNodeRequest.getNodeReuse()));
        System.setProperty("appdynamics.agent.reuse.nodeName.prefix",startNodeRequest.getNodeReusePrefix());
        if(startNodeRequest.hasLogsDir()) {
            System.setProperty("appdynamics.agent.logs.dir", startNodeRequest.getLogsDir());
        }
        if(startNodeRequest.hasAccountName()) {
            System.setProperty("appdynamics.agent.accountName", startNodeRequest.getAccountName());
            if(startNodeRequest.hasAccountAccessKey()) {
                System.setProperty("appdynamics.agent.accountAccessKey", startNodeRequest.getAccountAccessKey());
            }
        }
        if(startNodeRequest.hasHttpProxyHost()) {
            System.setProperty("appdynamics.http.proxyHost", startNodeRequest.getHttpProxyHost());
            System.setProperty("appdynamics.http.proxyPort", Integer.toString(startNodeRequest.getHttpProxyPort()));
            if(startNodeRequest.hasHttpProxyUser()) {
                System.setProperty("appdynamics.http.proxyUser", startNodeRequest.getHttpProxyUser());
            }
            if(startNodeRequest.hasHttpProxyPasswordFile()) {
                System.setProperty("appdynamics.http.proxyPasswordFile", startNodeRequest.getHttpProxyPasswordFile());
            }
        }
        if(startNodeRequest.hasAgentVersion()) {
            System.setProperty("APPDYNAMICS_AGENT_VERSION",startNodeRequest.getAgentVersion());
        }
    }

    /**
     * An absent property gets a free port from TCPPortUtil; a present one is parsed by
     * getPortNumber, which can throw ConfigException.
     */
    private static int getPortProperty(Properties properties, String property) throws ConfigException {
        String portStr = properties.getProperty(property);
        if (portStr == null) {
            return TCPPortUtil.getAvailablePort();
        } else {
            return TCPPortUtil.getPortNumber(portStr);
        }
    }

    /**
     * Uses the transport chosen at startup: in TCP mode the node gets request and reporting ports,
     * either from the request or freshly allocated; otherwise it gets a new directory under the
     * per-process base directory.
     */
    public static void initProxyNodeComm(ProxyNode proxyNode, Properties properties) throws ConfigException, IOException {
        if (useTCP()) {
            int requestPort = getPortProperty(properties, "appdynamics.proxy.tcpRequestPort");
            int reportingPort = getPortProperty(properties, "appdynamics.proxy.tcpReportingPort");
            proxyNode.setTcpPorts(requestPort, reportingPort);
        } else {
            String commDir = createNodeCommDir();
            proxyNode.setCommDir(commDir);
        }
    }

    private static String createNodeCommDir() throws IOException {
        // With base /tmp/c/proxy-42, the third call creates /tmp/c/proxy-42/n3. A number is used
        // up even when creating the directory fails, so numbers are never reused.
        String nodeCommDirStr = ipcNodeBaseDir + File.separatorChar + "n" + counter.incrementAndGet();
        ProxyUtil.createDir(nodeCommDirStr);
        String agentType = ProxyUtil.getAgentType();
        if (agentType.equals(AgentType.PYTHON_APP_AGENT.toString())) {
            FileUtils.changePermissionForFile(nodeCommDirStr, logger);
        }

        return nodeCommDirStr;
    }

    /**
     * Returns control response containing path of ipc-socket.
     */
    private static class ReqHandler implements IAgentRunnable {
        private final ZMQ.Socket socket;

        ReqHandler(ZMQ.Socket socket) {
            this.socket = socket;
        }

        @Override
        public void run() {
            while (true) {
                // Gates the reply, because a REP socket must send exactly one reply after each
                // receive and cannot send before receiving one.
                Boolean receivedMessage = false;
                StartNodeResponse.Builder startNodeResponse = null;

                // The REP socket is shared by all handler threads, so each receive-reply cycle holds it exclusively.
                synchronized (socket) {
                try {
                    // The first frame is discarded, and the second holds the serialized request.
                    socket.recv(0);
                    byte[] dataBytes = socket.recv(0);

                    // Set as soon as both frames are read and before parsing, so a malformed
                    // request still gets a reply.
                    receivedMessage = true;

                    StartNodeRequest  startNodeRequest = StartNodeRequest.parseFrom(dataBytes);

                    // The account access key is left out of the trace output
                    if(logger.isTraceEnabled()) logger.trace("Received start node request: [" + TextFormat.printToString(startNodeRequest.toBuilder().clearAccountAccessKey().build()) + "]");
                    else if(logger.isDebugEnabled()) {
                        String startNodeRequestPrettyMessage = ProxyLogUtil.getNodeRequestString("Received start node request for", startNodeRequest.getAppName(), startNodeRequest.getTierName(), startNodeRequest.getNodeName());
                        logger.debug(startNodeRequestPrettyMessage);
                    }

                    Properties properties = ZeroMQControlServer.setProperties(startNodeRequest);

                    final ProxyMultiNodeManager manager = ProxyMultiNodeManager.getInstance();
                    // startProxy can return null or throw; the finally block covers both cases.
                    startNodeResponse = manager.startProxy(properties);

                } catch (Exception ex) {
                    logger.error("Error while handling a startNodeRequest", ex);
                } finally {
                    // Any failure or null result is replaced by a response whose data socket path
                    // is "invalid", so the requester always gets an answer.
                    if(startNodeResponse == null) {
                        logger.warn("Null value returned for startNodeResponse. Creating a dummy response");
                        startNodeResponse = StartNodeResponse.newBuilder();
                        startNodeResponse.setDataSocketDirPath("invalid");
                    }

                    if(logger.isTraceEnabled()) logger.trace("Start node response: [" + TextFormat.printToString(startNodeResponse) + "]");
                    else if(logger.isDebugEnabled()) logger.debug("Start node response: data socket dir: " + startNodeResponse.getDataSocketDirPath());

                    if(receivedMessage) {
                        // Sent only when a request was actually read, since replying without one
                        // would break the REP socket's receive-then-send order.
                        socket.send(EMPTY_BYTES, ZMQ.SNDMORE);
                        // Reply to the requester with the start node response
                        socket.send(startNodeResponse.build().toByteArray(), 0);
                    }
                }
                }
            }
        }
    }

}
