/*
 * Runs the proxy's ZeroMQ front end for agents. init binds a SUB socket for one-way agent messages
 * and a ROUTER socket for agent requests, over TCP ports or IPC endpoints under the comm
 * directory, then schedules one handler thread per socket plus worker threads. Handlers only
 * receive and push raw bytes onto bounded queues. Workers take from the queues, parse protobuf
 * messages and call the shared proxy service. Request replies go from worker DEALER sockets back
 * into the ROUTER, whose handler forwards them to the requester. An optional periodic check shuts
 * the node down when config requests stop, and destroy terminates the context so threads close
 * their sockets.
 */
package com.appdynamics.ee.agent.proxy.connector;

import appdynamics.pb.PHPAgentProtobufs;

import com.appdynamics.ee.agent.proxy.AgentProxyService;
import com.appdynamics.ee.agent.proxy.ProxyUtil;
import com.appdynamics.ee.agent.proxy.TCPPortUtil;
import com.appdynamics.ee.agent.proxy.ZMQCurveUtil;
import com.appdynamics.ee.agent.proxy.bootstrap.ZeroMQControlServer;
import com.appdynamics.ee.agent.proxy.kernel.Proxy;
import com.appdynamics.ee.agent.proxy.spi.IAgentProxyService;
import com.google.protobuf.TextFormat;
import com.fenvetra.ee.agent.appagent.kernel.spi.exception.ConfigException;
import com.fenvetra.ee.agent.configuration.impl.AgentSchedulerManager;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.io.FileUtil;
import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;
import com.fenvetra.ee.util.spi.AgentTimeUnit;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.zeromq.ZMQ;
import org.zeromq.ZMQException;

public class ZeroMQServer
{
    static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.proxy.ZeroMQ");
    /**
     * Empty prefix used both to subscribe to every topic and as the empty delimiter frame in
     * replies forwarded to requesters.
     */
    private static final byte EMPTY_BYTES[] = "".getBytes();
    /**
     * Sent by each request worker as the first payload frame of a reply. Because it is non-empty,
     * ReqHandler can tell a worker reply from a client request, whose second frame is an empty
     * delimiter.
     */
    private static final byte INTERNAL_BYTES[] = "1".getBytes();

    /**
     * Filled by MsgHandler and drained by ASyncMsgWorker threads. The queues are created in init,
     * so they are null until init runs.
     */
    private static ArrayBlockingQueue<byte[]> asyncMsgQueue;
    /**
     * Filled by ReqHandler with the requester's identity plus the payload, and drained by
     * AsyncReqWorker threads.
     */
    private static ArrayBlockingQueue<ReqWrapper> asyncReqQueue;

    // init the back-end proxy service
    static final IAgentProxyService agentProxy = AgentProxyService.getInstance();

    /**
     * Number of background I/O threads the shared context starts; every socket in this class is
     * created from it.
     */
    private static final int ZMQ_CONTEXT_IO_THREAD_COUNT = 2;
    private static final String ENABLE_SHUTDOWN_SERVICE = "appdynamics.proxy.shutdownservice.enabled";
    private static final String SHUTDOWN_SERVICE_INTERVAL = "appdynamics.proxy.shutdownservice.interval";
    private static final String SHUTDOWN_SERVICE_MISSED_INTERVAL_LIMIT = "appdynamics.proxy.shutdownservice.missedintervallimit";



    private static final org.zeromq.ZMQ.Context context = org.zeromq.ZMQ.context(ZMQ_CONTEXT_IO_THREAD_COUNT);
    /**
     * Parsed once at class load. With the default 9 and the default 30-second interval, shutdown
     * comes roughly 270 seconds after the last config request. A non-numeric value throws
     * NumberFormatException during class initialization.
     */
    private static int shutDownMissedIntervalLimit = Integer.parseInt(System.getProperty(SHUTDOWN_SERVICE_MISSED_INTERVAL_LIMIT,"9"));
    private static org.zeromq.ZMQ.Socket asyncReqRouterSocket;
    private static org.zeromq.ZMQ.Socket asyncMsgSubSocket;
    /**
     * Number of shutdown-check ticks since the last CONFIG request. Request workers reset it to
     * zero, and ShutdownHandler increments it on each run.
     */
    private static AtomicInteger timeoutCounter = new AtomicInteger(0);
    /**
     * Set only by ShutdownHandler. Workers read it after an interrupt to decide whether to close
     * their socket and stop.
     */
    private static AtomicBoolean shutdownInProgress = new AtomicBoolean(false);


    /**
     * Steps must run in this order. Schedulers are set up before their processors are fetched,
     * queues exist before handlers and workers use them, and both sockets are bound before workers
     * connect to the router. Any bind or comm-dir problem surfaces as ConfigException.
     */
    public static void init(Map<String, String> properties) throws ConfigException
    {
        System.out.println("ZeroMQServer - init");
        // Create thread pools for processing ZeroMQ messages.
        int asyncMsgThreadCount = ProxyUtil.safeGetIntProperty(properties, "async-msg-thread-count", 3);
        int asyncReqThreadCount = ProxyUtil.safeGetIntProperty(properties, "async-req-thread-count", 5);
        int shutdownReqThreadCount = ProxyUtil.safeGetIntProperty(properties, "shutdown-req-thread-count", 1);

        // Total thread counts per pool. In each pool one thread goes to the handler and the rest
        // to workers, as the loops below show.
        AgentSchedulerManager.initProxySchedulers(asyncMsgThreadCount, asyncReqThreadCount, shutdownReqThreadCount, logger);

        // Queues are bounded. When one is full, the handlers' add throws IllegalStateException, so
        // the incoming message is dropped rather than blocking the receive loop.
        int asyncMsgQueueSize = ProxyUtil.safeGetIntProperty(properties, "async-msg-queue-size", 5000);
        int asyncReqQueueSize = ProxyUtil.safeGetIntProperty(properties, "async-req-queue-size", 5000);

        asyncMsgQueue = new ArrayBlockingQueue<byte[]>(asyncMsgQueueSize);
        asyncReqQueue = new ArrayBlockingQueue<ReqWrapper>(asyncReqQueueSize);

        String asyncReqRouterSocketAddr;
        String asyncMsgSubSocketAddr;


        // In TCP mode both endpoints come from the configured request and reporting ports.
        // Otherwise they are IPC files inside the comm directory.
        if (Proxy.useTCP())
        {
            asyncReqRouterSocketAddr = ZeroMQControlServer.getTCPAddress(Proxy.getRequestPort());
            asyncMsgSubSocketAddr = ZeroMQControlServer.getTCPAddress(Proxy.getReportingPort());
        }
        else
        {
            String commDir = Proxy.getCommDir();
            if (commDir == null)
            {
                throw new ConfigException("Proxy cannot initialize without the commDir");
            }

            try
            {
                // Requires the directory to be accessible. A RuntimeException from the check is
                // rethrown as ConfigException so init has one failure type.
                FileUtil.checkAccessPermissionsForDirectory(new File(commDir), true, true);
            }
            catch (RuntimeException ex)
            {
                String msg = "Invalid directory set for the commDir";
                throw new ConfigException(msg, ex);
            }

            // The request router binds to the file named 0 under the comm dir and the message
            // subscriber to the file named 1.
            String ipc = "ipc://" + commDir;
            asyncReqRouterSocketAddr = ipc + "/0";
            asyncMsgSubSocketAddr = ipc + "/1";
            logger.info("ipc socket address: [" + ipc + "]");
        }

        logger.info("AsyncReqRouterSocket:" + asyncReqRouterSocketAddr);
        logger.info("AsyncMsgSubSocket:" + asyncMsgSubSocketAddr);


        ZMQCurveUtil.init();
        // The context is wrapped before any socket is created from it below, and each socket is
        // wrapped before it binds.
        ZMQCurveUtil.wrapContext(context);
        // Create SUB socket for async messages
        asyncMsgSubSocket = context.socket(org.zeromq.ZMQ.SUB);
        try
        {
            ZMQCurveUtil.wrapSocket(asyncMsgSubSocket);
            asyncMsgSubSocket.bind(asyncMsgSubSocketAddr);
            // Reached only when bind succeeds; a bind failure skips it and aborts init with
            // ConfigException.
            TCPPortUtil.release(Proxy.getReportingPort());            
        }
        catch (ZMQException ex)
        {
            throw new ConfigException("Could not bind to: " + asyncMsgSubSocketAddr + " reason: " + ex.toString());
        }
        // An empty subscription prefix matches every message. Without a subscription a ZeroMQ SUB
        // socket delivers nothing.
        asyncMsgSubSocket.subscribe(EMPTY_BYTES);

        // Create Router socket for Async Requests
        asyncReqRouterSocket = context.socket(org.zeromq.ZMQ.ROUTER);
        asyncReqRouterSocket.setIdentity("AsyncReqRouter".getBytes());
        try
        {
            ZMQCurveUtil.wrapSocket(asyncReqRouterSocket);
            asyncReqRouterSocket.bind(asyncReqRouterSocketAddr);
            TCPPortUtil.release(Proxy.getRequestPort());            
        }
        catch (ZMQException ex)
        {
            throw new ConfigException("Could not bind to: " + asyncReqRouterSocketAddr + " reason: " + ex.toString());
        }

        // handler threads
        AgentSchedulerManager.getProxyAsyncMsgProcessor().schedule(new MsgHandler(asyncMsgSubSocket, asyncMsgQueue),
        		0L, AgentTimeUnit.MILLISECONDS);
        // The handler is the only thread that uses the ROUTER socket. Workers reply through their
        // own DEALER sockets instead, since ZeroMQ sockets must not be shared across threads.
        AgentSchedulerManager.getProxyAsyncReqProcessor().schedule(new ReqHandler(asyncReqRouterSocket, asyncReqQueue),
        		0L, AgentTimeUnit.MILLISECONDS);


        // Only the exact value yes turns on the timeout check. The interval in seconds defaults to
        // 30, and the first run happens immediately.
        if (System.getProperty(ENABLE_SHUTDOWN_SERVICE,"no").equals("yes")) {
            //handler thread for shutdown
            AgentSchedulerManager.getProxyShutdownReqProcessor().scheduleAtFixedRate(new ShutdownHandler(),
            		0L, Long.parseLong(System.getProperty(SHUTDOWN_SERVICE_INTERVAL,"30")),
            		AgentTimeUnit.SECONDS);
        }

        // With the default of 5 request threads, this schedules workers with identities
        // ReqWorkers-Async-0 to ReqWorkers-Async-3. A count of 1 or less schedules no worker.
        int counter = 0;
        // Spawn one less request worker, as the request handler takes one thread of the pool
        for (counter = 0; counter < (asyncReqThreadCount - 1); counter++)
        {
            AgentSchedulerManager.getProxyAsyncReqProcessor().schedule(new AsyncReqWorker(context, asyncReqRouterSocketAddr,
            		("ReqWorkers-Async-" + counter) ), 0L, AgentTimeUnit.MILLISECONDS);
        }

        // Spawn one less message worker, as the message handler takes one thread of the pool
        for (counter = 0; counter < asyncMsgThreadCount - 1; counter++)
        {
            // With the default of 3 message threads, two message workers are scheduled next to
            // MsgHandler.
            AgentSchedulerManager.getProxyAsyncMsgProcessor().schedule(new ASyncMsgWorker(), 0L, AgentTimeUnit.MILLISECONDS);        	
        }
    }

    public static void destroy()
    {
    	// Terminating the context makes blocked recv calls in the handlers throw ETERM, and they
    	// then close their sockets. term waits for every socket to close before returning.
    	if (context != null) {
        // the node's shutdown runs on a scheduler thread that AgentSchedulerManager.shutdownNow()
        // has just interrupted; JeroMQ's term() fails on an interrupted thread instead of waiting
        Thread.interrupted();
        context.term();
    	}
    }
    

    /**
     * Serves queued requests. Each worker owns one DEALER socket connected to the router and uses
     * it only to send replies.
     */
    private static class AsyncReqWorker implements IAgentRunnable
    {
        private org.zeromq.ZMQ.Context context;
        private org.zeromq.ZMQ.Socket socket;

        /**
         * The socket is created and connected here, on the thread calling init. A failure is only
         * logged, and the worker is still scheduled afterwards.
         */
        AsyncReqWorker(org.zeromq.ZMQ.Context context, String routerSocketStr, String identity)
        {
            this.context = context;
            try
            {
                socket = context.socket(org.zeromq.ZMQ.DEALER);
                ZMQCurveUtil.wrapClientSocket(socket);
                socket.setIdentity(identity.getBytes());
                socket.connect(routerSocketStr);
            }
            catch (Exception ex)
            {
                logger.error("Error while connecting to the router socket: " + routerSocketStr, ex);
            }
        }

        /**
         * Takes a wrapper, parses the ASyncRequest, builds reply bytes by request type, and sends
         * them back through the router. It exits on an interrupt or on context termination.
         */
        public void run()
        {
            while (!Thread.currentThread().isInterrupted()) // Execute tasks indefinitely.
            {
                try
                {
                    // Blocks until ReqHandler queues a request, so an idle worker sits here.
                    // Shutdown reaches it through an interrupt rather than through ETERM.
                    ReqWrapper wrapper = asyncReqQueue.take();

                    PHPAgentProtobufs.ASyncRequest request = PHPAgentProtobufs.ASyncRequest.parseFrom(wrapper.getData());

                    if (logger.isTraceEnabled())
                    {
                        logger.trace("Received request: [" + TextFormat.printToString(request) + "]");
                    }

                    byte[] replyBytes = null;
                    switch (request.getType())
                    {
                        case CONFIG: {
                            PHPAgentProtobufs.ConfigRequest configReq = request.getConfigReq();
                            replyBytes = agentProxy.getConfig(configReq);
                            // A config request counts as a sign that the agent is alive. Resetting
                            // the counter keeps ShutdownHandler from stopping the node.
                            timeoutCounter.set(0);
                        }
                        break;
                        case BTINFO: {
                            PHPAgentProtobufs.BTInfoRequest btInfoReq = request.getBtInfoReq();
                            PHPAgentProtobufs.BTInfoResponse response = agentProxy.processBTInfoRequest(btInfoReq);
                            // A null response sends no reply at all, so the requester receives
                            // nothing for this request.
                            if (response != null)
                            {
                                replyBytes = response.toByteArray();
                            }
                        }
                        break;
                        default: {
                            logger.error("Invalid Request Type");
                            // Unknown types still get a reply: the text bytes of the error message
                            // instead of a protobuf payload.
                            replyBytes = ("Invalid Request Type").getBytes();
                        }
                    }

                    if (replyBytes != null)
                    {
                        // The router receives this as [worker identity][1][reply address][reply].
                        // ReqHandler reads the non-empty second frame as a reply and forwards the
                        // last two frames to the requester.
                        socket.send(INTERNAL_BYTES, org.zeromq.ZMQ.SNDMORE);
                        socket.send(wrapper.getReplyAddress(), org.zeromq.ZMQ.SNDMORE);
                        socket.send(replyBytes, 0);
                        if (logger.isDebugEnabled()) {
                            logger.debug("Response sent");
                        }

                    }
                }
                catch (InterruptedException ex) {
                    // take() clears the interrupt flag. An interrupt outside shutdown sets it
                    // again, so the loop ends and the socket is closed after it.
                    if (shutdownInProgress.get())
                    {
                        logger.info("Interrupt Exception on thread while processing the Async request. Thread was interrupted as part of shutdown " +
                        		"Closing socket of AsyncReqWorker. ");
                        safeCloseSocket();
                        break;

                    }
                    Thread.currentThread().interrupt();
                }
                catch (org.zeromq.ZMQException ex) {
                    // Only ETERM ends the worker. Any other ZMQException falls through silently
                    // and the loop takes the next request.
                    if (ex.getErrorCode() == zmq.ZError.ETERM)
                    {
                        logger.info("ZMQException thrown by socket.send() on thread while processing the Async request. Context was terminated as part of shutdown. " +
                        		"Closing socket of AsyncReqWorker. ");
                        safeCloseSocket();
                        break;

                    }
                }
                catch (Exception ex)
                {
                    // Parse failures and proxy-service errors land here. The request is dropped
                    // without any reply.
                    logger.error("Exception while processing the Async request. ", ex);
                }
            }
            // Also runs after the breaks above. By then the socket field is null, so this second
            // call does nothing.
            safeCloseSocket();
        }

        private void safeCloseSocket()
        {
            // Clearing the field after close makes repeated calls harmless. If close throws, the
            // field stays set and the error is only logged.
            if (socket != null)
            {
                try
                {
                    socket.close();
                    socket = null;
                }
                catch (Exception ex)
                {
                    logger.error("Exception while closing the socket of AsyncReqWorker", ex);
                }
            }
        }
    }


    /*****
     *
     * Thread for checking the timeoutcounter and shutdown the system if a required interval occurs without a connection from agent
     *
     */

    private static class ShutdownHandler implements IAgentRunnable
    {
        /**
         * getAndIncrement compares the value before the increment. Starting from 0 with a limit of
         * 9, runs one to nine pass, and the tenth run sees 9 and triggers the shutdown. The flag
         * stops any later run from triggering it again.
         */
        public void run() {
            try
            {
                if (timeoutCounter.getAndIncrement() >= shutDownMissedIntervalLimit && (!shutdownInProgress.get()))
                {
                    logger.info("Shutting down agent node due to timeout. No config request received from agent.");
                    shutdownInProgress.set(true);
                    // The multi-node manager is looked up by name through the parent class loader
                    // and called reflectively with this node's key. Any failure in this chain is
                    // only logged by the catch below.
                    ClassLoader parentClassLoader = ZeroMQServer.class.getClassLoader().getParent();
                    Class proxyMultiNodeManagerClass = parentClassLoader.loadClass("com.appdynamics.ee.agent.proxy.bootstrap.multiagent.ProxyMultiNodeManager");
                    Method shutdownProxyNodeMethod = proxyMultiNodeManagerClass.getMethod("shutdownProxyNode", new Class[] { Object.class });
                    Method getInstanceMethod = proxyMultiNodeManagerClass.getMethod("getInstance");
                    Object proxyMultiNodeManagerObject = getInstanceMethod.invoke(null);
                    Object proxyNodeKey = Proxy.getAgentNodeKey();
                    shutdownProxyNodeMethod.invoke(proxyMultiNodeManagerObject, new Object[] { proxyNodeKey });
                }

            }
            catch (Exception ex)
            {
                logger.error("Exception while processing the Shutdown request ", ex);
            }

        }
    }

    /**
     * Drains the message queue and hands each parsed ASyncMessage to the proxy service method
     * matching its type. It has no socket of its own.
     */
    private static class ASyncMsgWorker implements IAgentRunnable
    {
        public void run()
        {
            // Every path through the body ends in a break, so the outer loop runs only once.
            while (true)
            {
                try
                {
                    // Runs until the thread is interrupted. An interrupt during shutdown breaks
                    // out, and any other interrupt sets the flag again, so the loop ends.
                    while (!Thread.currentThread().isInterrupted())
                    {
                        try
                        {
                            // Blocks until MsgHandler queues data. A parse or processing failure
                            // discards only this message, and the loop takes the next one.
                            byte[] dataBytes = asyncMsgQueue.take();
                            PHPAgentProtobufs.ASyncMessage message = PHPAgentProtobufs.ASyncMessage.parseFrom(dataBytes);

                            if (logger.isTraceEnabled())
                            {
                                logger.trace("Received request: [" + TextFormat.printToString(message) + "]");
                            }

                            // Each message type calls exactly one proxy service method with the
                            // matching payload, and no reply is sent.
                            switch (message.getType())
                            {
                                case BTDETAILS:
                                    if (logger.isDebugEnabled())
                                        {
                                            logger.debug("BT Details received");
                                        }
                                    agentProxy.processBTDetails(message.getBtDetails());
                                    break;
                                case SELFRERESOLUTION:
                                    agentProxy.processSelfBackendReResolution(message.getSelfReResolution());
                                    break;
                                case PROCESSSNAPSHOT:
                                    if (logger.isDebugEnabled())
                                        {
                                            logger.debug("Process Snapshot received");
                                        }
                                    agentProxy.processProcSnapshot(message.getProcessSnapshot());
                                    break;
                                case APPEXCEPTION:
                                    if (logger.isDebugEnabled())
                                        {
                                            logger.debug("App Exception received");
                                        }
                                    agentProxy.processAppException(message.getAppException());
                                    break;
                                case INSTANCEDATA:
                                    agentProxy.processInstanceTrackingData(message.getInstanceData());
                                    break;
                                case CUSTOMMETRIC:
                                    if (logger.isDebugEnabled())
                                        {
                                            logger.debug("Custom Metric received");
                                        }
                                    agentProxy.processCustomMetric(message.getCustomMetric());
                                    break;
                                default: {
                                    // Unknown types are logged and dropped.
                                    logger.error("Invalid Message Type");
                                }
                            }
                        }
                        catch (InterruptedException ex) {
                            if (shutdownInProgress.get())
                            {
                                logger.info("Interrupt Exception on thread while processing the ASyncMessage. Thread was interrupted as part of shutdown. ");
                                break;

                            }
                            Thread.currentThread().interrupt();
                        }
                        catch (Exception ex)
                        {
                            logger.error("Error while processing ASyncMessage. Discarding it.", ex);
                        }
                    }
                    // Reached when the thread is interrupted or after the shutdown break, and ends
                    // the worker.
                    break;
                }
                catch (Exception ex)
                {
                    logger.error("Exception while creating ");
                    break;
                }
            }
        }

    }




    /*****
     *
     * A handler for routing asynchronous requests.  Requests with an empty delimiter frame are queued for the
     * request workers; any other message is a worker reply and is forwarded to the original requester.
     *
     */

    private static class ReqHandler implements IAgentRunnable
    {
        /**
         * The ROUTER socket bound in init, used only by this handler's thread, and the request
         * queue it fills.
         */
        private final org.zeromq.ZMQ.Socket socket;
        private final ArrayBlockingQueue queue;

        ReqHandler(org.zeromq.ZMQ.Socket socket, ArrayBlockingQueue queue)
        {
            this.socket = socket;
            this.queue = queue;
        }

        /**
         * Receives multipart messages frame by frame and sorts them by their second frame. The
         * inner loop never ends normally; it stops only on ETERM, and any other exception restarts
         * it.
         */
        public void run()
        {
            while (true)
            {
                try
                {
                    while (true)
                    {
                    		// The ROUTER prefixes each incoming message with the sender's
                    		// identity. That is a client identity for requests and a worker
                    		// identity for replies.
                    		byte[] address = socket.recv(0);
                        byte[] dataBytes = null;
                        if (logger.isDebugEnabled())
                        {
                            logger.debug("ROUTER->from_Address:" + address);
                        }
                        byte[] empty = socket.recv(0);

                        // An empty frame is the delimiter of a client request shaped
                        // [client][empty][data]. Any non-empty frame is the INTERNAL_BYTES marker
                        // of a worker reply.
                        if (empty.length <= 0)
                        {
                            dataBytes = socket.recv(0);
                            ReqWrapper wrapper = new ReqWrapper();
                            wrapper.setReplyAddress(address);
                            wrapper.setData(dataBytes);
                            // The client identity travels with the payload so a worker can address
                            // the reply. A full queue throws here, and the outer catch logs it.
                            queue.add(wrapper);
                        }
                        else
                        {
                            // For a worker reply, the frames after the marker are the original
                            // client identity and the reply data. The worker's own identity frame
                            // is dropped.
                            address = socket.recv(0);
                            dataBytes = socket.recv(0);
                            // The ROUTER uses the first frame to pick the client connection. The
                            // empty frame restores the delimiter the client sent with its request.
                            socket.send(address, org.zeromq.ZMQ.SNDMORE);
                            socket.send(EMPTY_BYTES, org.zeromq.ZMQ.SNDMORE);
                            socket.send(dataBytes, 0);
                        }
                    }
                }
                catch (org.zeromq.ZMQException ex) {
                    try
                    {
                        // ETERM means destroy terminated the context. The socket must be closed so
                        // term can finish.
                        if (ex.getErrorCode() == zmq.ZError.ETERM)
                        {
                            logger.info("ZMQException thrown by socket.recv(). Context was terminated as part of shutdown. " +
                            		"Closing the socket of ReqHandler");
                            if (socket!= null) {
                                socket.close();
                            }

                        }
                    }
                    catch (Exception ex2)
                    {
                        // failure to close is ignored; the handler exits or keeps receiving below
                    }
                    finally
                    {
                        // Returning only on ETERM ends the handler. For other error codes the
                        // outer loop goes back to receiving.
                        if (ex.getErrorCode() == zmq.ZError.ETERM)
                        {
                            return;
                        }
                    }
                }
                catch (Exception ex)
                {
                    // Other failures are logged and receiving resumes; this includes a full queue,
                    // whose message is then lost.
                    logger.error(ex);
                }
            }
        }
    }

    /*****
     *
     * A handler for async messages.  Puts the received data on the message queue for the message workers.
     *
     */
    private static class MsgHandler implements IAgentRunnable
    {
        /**
         * The SUB socket bound in init, used only by this handler's thread, and the message queue
         * it fills.
         */
        private final org.zeromq.ZMQ.Socket socket;
        private final ArrayBlockingQueue queue;


        MsgHandler(org.zeromq.ZMQ.Socket socket, ArrayBlockingQueue queue)
        {
            this.socket = socket;
            this.queue = queue;
        }

        /**
         * Pushes each received frame onto the queue unparsed, so slow processing in workers does
         * not hold up the socket. It ends only when the context is terminated.
         */
        public void run()
        {
            while (true)
            {
                try
                {
                    // blocks here
                    while (true)
                    {
                        byte[] dataBytes = socket.recv(0);
                        // When the queue is full, add throws IllegalStateException. The outer
                        // catch logs it, the message is lost, and receiving continues.
                        queue.add(dataBytes);
                    }
                }
                catch (org.zeromq.ZMQException ex) {
                    try
                    {
                        if (ex.getErrorCode() == zmq.ZError.ETERM)
                        {
                            logger.info("ZMQException thrown by socket.recv(). Context was terminated as part of shutdown. " +
                            		"Closing the socket of MsgHandler");
                            if (socket!= null) {
                                socket.close();
                            }

                        }
                    }
                    catch (Exception ex2)
                    {
                        // failure to close is ignored; the handler exits or keeps receiving below
                    }
                    finally
                    {
                        // Any ZMQException other than ETERM leaves the socket open and restarts
                        // the receive loop.
                        if (ex.getErrorCode() == zmq.ZError.ETERM)
                        {
                            return;
                        }
                    }
                }
                catch (Exception ex)
                {
                    logger.error(ex);
                }
            }
        }
    }




    /**
     * Pairs a request payload with the ROUTER identity of the client that sent it, so a worker can
     * address its reply to that client.
     */
    private static class ReqWrapper
    {
        private byte[] replyAddress;
        private byte[] data;

        public byte[] getData()
        {
            return data;
        }

        public void setData(byte[] data)
        {
            this.data = data;
        }

        public byte[] getReplyAddress()
        {
            return replyAddress;
        }

        public void setReplyAddress(byte[] replyAddress)
        {
            this.replyAddress = replyAddress;
        }
    }


}
