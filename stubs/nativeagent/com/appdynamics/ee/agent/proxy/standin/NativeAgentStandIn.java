// Stand-in for a native-language agent (the PHP, Python, Node.js or C++ agent inside an
// application, which reports through the proxy); not part of this project.
package com.appdynamics.ee.agent.proxy.standin;

import appdynamics.pb.Common.NameValuePair;
import appdynamics.pb.EPType;
import appdynamics.pb.PHPAgentProtobufs.ASyncMessage;
import appdynamics.pb.PHPAgentProtobufs.ASyncRequest;
import appdynamics.pb.PHPAgentProtobufs.BTDetails;
import appdynamics.pb.PHPAgentProtobufs.BTErrors;
import appdynamics.pb.PHPAgentProtobufs.BTIdentifier;
import appdynamics.pb.PHPAgentProtobufs.BTInfo;
import appdynamics.pb.PHPAgentProtobufs.BTInfoRequest;
import appdynamics.pb.PHPAgentProtobufs.BTInfoResponse;
import appdynamics.pb.PHPAgentProtobufs.BTMetrics;
import appdynamics.pb.PHPAgentProtobufs.BackendIdentifier;
import appdynamics.pb.PHPAgentProtobufs.BackendMetric;
import appdynamics.pb.PHPAgentProtobufs.CallElement;
import appdynamics.pb.PHPAgentProtobufs.CallGraph;
import appdynamics.pb.PHPAgentProtobufs.ComponentLink;
import appdynamics.pb.PHPAgentProtobufs.ConfigRequest;
import appdynamics.pb.PHPAgentProtobufs.ConfigResponse;
import appdynamics.pb.PHPAgentProtobufs.Correlation;
import appdynamics.pb.PHPAgentProtobufs.CustomMetric;
import appdynamics.pb.PHPAgentProtobufs.Error;
import appdynamics.pb.PHPAgentProtobufs.ErrorInfo;
import appdynamics.pb.PHPAgentProtobufs.Exception;
import appdynamics.pb.PHPAgentProtobufs.ExceptionInfo;
import appdynamics.pb.PHPAgentProtobufs.ExitCallInfo;
import appdynamics.pb.PHPAgentProtobufs.InstanceInfo;
import appdynamics.pb.PHPAgentProtobufs.InstanceTrackingInfo;
import appdynamics.pb.PHPAgentProtobufs.ProcessCallGraph;
import appdynamics.pb.PHPAgentProtobufs.ProcessSnapshot;
import appdynamics.pb.PHPAgentProtobufs.PythonErrorThreshold;
import appdynamics.pb.PHPAgentProtobufs.RegisteredBackendInfo;
import appdynamics.pb.PHPAgentProtobufs.RootException;
import appdynamics.pb.PHPAgentProtobufs.SelfReResolution;
import appdynamics.pb.PHPAgentProtobufs.Snapshot;
import appdynamics.pb.PHPAgentProtobufs.SnapshotExitCall;
import appdynamics.pb.PHPAgentProtobufs.SnapshotInfo;
import appdynamics.pb.PHPAgentProtobufs.StackTrace;
import appdynamics.pb.PHPAgentProtobufs.StackTraceElement;
import appdynamics.pb.PHPAgentProtobufs.StartNodeRequest;
import appdynamics.pb.PHPAgentProtobufs.StartNodeResponse;
import appdynamics.pb.PHPAgentProtobufs.UnRegisteredBT;
import appdynamics.pb.PHPAgentProtobufs.UnRegisteredBackend;
import appdynamics.pb.PHPAgentProtobufs.UnRegisteredRemoteBT;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.TextFormat;

import java.io.File;
import java.util.HashSet;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.zeromq.SocketType;
import org.zeromq.ZContext;
import org.zeromq.ZMQ;

/**
 * STAND-IN for a native-language agent (not part of this project): it does an agent's part on the
 * proxy's sockets and no more. A StartNodeRequest on the proxy's control socket (REQ, frames
 * [empty, body]); then on the node's sockets the requests CONFIG and BTINFO (DEALER to the node's
 * ROUTER, [empty, body] both ways) and the one-way messages BTDETAILS (with an exit call and an
 * error, or with a query and the snapshot the proxy asked for), PROCESSSNAPSHOT, APPEXCEPTION,
 * INSTANCEDATA, CUSTOMMETRIC and SELFRERESOLUTION (PUB to the node's SUB, one frame each). It
 * prints each reply.
 * <p>
 * Run: {@code java NativeAgentStandIn <control port | comm dir> <controller host> <controller port>
 * [app tier node]}: a port number is the proxy's -Dcommtcp on this machine, a directory its -Dcomm.
 */
public class NativeAgentStandIn implements AutoCloseable {

    private static final byte[] EMPTY = new byte[0];
    private static final Pattern TCP_PORTS = Pattern.compile("tcp request:(\\d+) report:(\\d+)");
    /** The exit call each request makes: HTTP to backend-host:8080. */
    private static final ExitCallInfo EXIT_CALL = ExitCallInfo.newBuilder().setExitPointType(EPType.ExitPointType.EXIT_HTTP)
            .setDisplayName(ByteString.copyFromUtf8("backend-host:8080"))
            .addIdentifyingProperties(NameValuePair.newBuilder().setName("HOST").setValue("backend-host"))
            .addIdentifyingProperties(NameValuePair.newBuilder().setName("PORT").setValue("8080")).build();
    /** The database each query goes to: orders on db-host. */
    private static final BackendIdentifier DATABASE = BackendIdentifier.newBuilder().setType(BackendIdentifier.Type.UNREGISTERED)
            .setUnregisteredBackend(UnRegisteredBackend.newBuilder().setExitCallInfo(ExitCallInfo.newBuilder()
                    .setExitPointType(EPType.ExitPointType.EXIT_DB).setDisplayName(ByteString.copyFromUtf8("orders-db"))
                    .addIdentifyingProperties(NameValuePair.newBuilder().setName("HOST").setValue("db-host"))
                    .addIdentifyingProperties(NameValuePair.newBuilder().setName("DATABASE").setValue("orders")))).build();

    private final ZContext zmq = new ZContext();
    private final String control;
    private final AtomicLong requestIds = new AtomicLong();
    private ZMQ.Socket requests;
    private ZMQ.Socket messages;

    /** @param control the proxy's control endpoint, e.g. tcp://127.0.0.1:9000 or ipc://dir/0 */
    public NativeAgentStandIn(String control) {
        this.control = control;
    }

    public static void main(String[] args) throws java.lang.Exception {
        if (args.length < 3) {
            System.out.println("usage: NativeAgentStandIn <control port | comm dir> <controller host> <controller port> [app tier node]");
            return;
        }
        String control = args[0].matches("\\d+") ? "tcp://127.0.0.1:" + args[0] : "ipc://" + args[0] + "/0";
        String host = args[1];
        int port = Integer.parseInt(args[2]);
        try (NativeAgentStandIn agent = new NativeAgentStandIn(control); NativeAgentStandIn orders = new NativeAgentStandIn(control)) {
            agent.startNode(host, port, arg(args, 3, "app"), arg(args, 4, "tier"), arg(args, 5, "node1"));
            agent.awaitNode(60000);
            agent.transaction("/checkout", 120);
            agent.processSnapshot();
            agent.appException();
            agent.instanceData();
            agent.customMetric("Custom Metrics|Orders", 42);
            boolean ordersStarted = false;
            // An agent asks for its configuration now and then; the node lives while it does.
            while (true) {
                Thread.sleep(10000);
                agent.transaction("/checkout", 120);
                ConfigResponse config = agent.config(-1);
                long backend = backendId(config);
                if (backend > 0 && !ordersStarted) {
                    // a second agent, of the tier "orders", gets a request from this tier over the
                    // backend: the backend resolves to "orders"
                    orders.startNode(host, port, arg(args, 3, "app"), "orders", "orders1");
                    orders.awaitNode(60000);
                    orders.transaction(orders.correlatedRequest("/stock", String.valueOf(config.getAgentIdentity().getTierID()), backend), 40);
                    ordersStarted = true;
                } else if (backend > 0) {
                    // requests over the backend reach this node now: it is this node's backend
                    agent.selfReResolution(backend);
                    orders.config(-1);
                }
            }
        }
    }

    /** The id the node's configuration names for the backend of the exit call, 0 when none. */
    private static long backendId(ConfigResponse config) {
        for (RegisteredBackendInfo backend : config.getBckInfo().getRegisteredBackendsList()) {
            if (new HashSet<NameValuePair>(backend.getExitCallInfo().getIdentifyingPropertiesList())
                    .equals(new HashSet<NameValuePair>(EXIT_CALL.getIdentifyingPropertiesList()))) {
                return backend.getRegisteredBackend().getBackendID();
            }
        }
        return 0;
    }

    private static String arg(String[] args, int i, String otherwise) {
        return args.length > i ? args[i] : otherwise;
    }

    /** Asks the proxy for a node and connects to the node's sockets. */
    public StartNodeResponse startNode(String controllerHost, int controllerPort, String app, String tier, String node)
            throws InvalidProtocolBufferException {
        StartNodeRequest request = StartNodeRequest.newBuilder().setAppName(app).setTierName(tier).setNodeName(node)
                .setControllerHost(controllerHost).setControllerPort(controllerPort)
                .setAccountName("customer1").setAccountAccessKey("stand-in-key").build();
        ZMQ.Socket socket = socket(SocketType.REQ, control);
        StartNodeResponse response = StartNodeResponse.parseFrom(call(socket, request.toByteArray()));
        socket.close();
        print("StartNodeResponse", response);
        String where = response.getDataSocketDirPath();
        Matcher ports = TCP_PORTS.matcher(where);
        if (ports.matches()) {
            String host = control.substring(0, control.lastIndexOf(':') + 1);
            requests = socket(SocketType.DEALER, host + ports.group(1));
            messages = socket(SocketType.PUB, host + ports.group(2));
        } else if (new File(where).isDirectory()) {
            requests = socket(SocketType.DEALER, "ipc://" + where + "/0");
            messages = socket(SocketType.PUB, "ipc://" + where + "/1");
        }
        return response;
    }

    /** Asks for the configuration and waits for the node, which starts in the background, to answer. */
    public ConfigResponse awaitNode(int millis) throws java.lang.Exception {
        // The request waits in the socket until the node's sockets are bound.
        requests.setReceiveTimeOut(millis);
        ConfigResponse response = config(-1);
        requests.setReceiveTimeOut(20000);
        // A PUB socket drops what it sends until the node's subscription reaches it.
        Thread.sleep(500);
        return response;
    }

    public ConfigResponse config(long lastVersion) throws InvalidProtocolBufferException {
        ASyncRequest request = ASyncRequest.newBuilder().setType(ASyncRequest.Type.CONFIG)
                .setConfigReq(ConfigRequest.newBuilder().setLastVersion(lastVersion).setRequestID(requestIds.incrementAndGet())).build();
        ConfigResponse response = ConfigResponse.parseFrom(call(requests, request.toByteArray()));
        print("ConfigResponse", response);
        return response;
    }

    /** A request starts: BTINFO asks whether to take a snapshot of it and its thresholds. */
    public BTInfoResponse btInfo(BTInfoRequest request) throws InvalidProtocolBufferException {
        ASyncRequest async = ASyncRequest.newBuilder().setType(ASyncRequest.Type.BTINFO).setBtInfoReq(request).build();
        BTInfoResponse response = BTInfoResponse.parseFrom(call(requests, async.toByteArray()));
        print("BTInfoResponse", response);
        return response;
    }

    public BTInfoRequest btInfoRequest(String uri) {
        return BTInfoRequest.newBuilder().setRequestID(requestIds.incrementAndGet()).setMessageID(1)
                .setBtIdentifier(BTIdentifier.newBuilder().setType(BTIdentifier.Type.UNREGISTERED)
                        .setUnregisteredBT(UnRegisteredBT.newBuilder().setBtInfo(BTInfo.newBuilder()
                                .setEntryPointType(EPType.EntryPointType.PYTHON_WEB)
                                .setInternalName(ByteString.copyFromUtf8(uri))))).build();
    }

    /**
     * A request continued from an upstream tier (fromComponent) that called this one over the
     * backend it registered (backendId), as the correlation header the request came with says.
     */
    public BTInfoRequest correlatedRequest(String uri, String fromComponent, long backendId) {
        return BTInfoRequest.newBuilder().setRequestID(requestIds.incrementAndGet()).setMessageID(1)
                .setBtIdentifier(BTIdentifier.newBuilder().setType(BTIdentifier.Type.REMOTE_UNREGISTERED)
                        .setUnregisteredRemoteBT(UnRegisteredRemoteBT.newBuilder().setBtName(ByteString.copyFromUtf8(uri))
                                .setEntryPointType("PYTHON_WEB").setNamingSchemeType("uri")
                                .setMatchCriteriaType(UnRegisteredRemoteBT.MatchCriteriaType.DISCOVERED)))
                .setCorrelation(Correlation.newBuilder().setExitCallSequence("1").setIncomingBackendId(backendId)
                        .addComponentLinks(ComponentLink.newBuilder().setFromComponentID(fromComponent)
                                .setToComponentID("{[UNRESOLVED][" + backendId + "]}").setExitPointType("HTTP"))).build();
    }

    /** A request of the web transaction of this URI runs (see the other form). */
    public BTInfoResponse transaction(String uri, int timeTaken) throws InvalidProtocolBufferException {
        return transaction(btInfoRequest(uri), timeTaken);
    }

    /**
     * A request runs: BTINFO when it starts, then BTDETAILS when it ends, with its time, one HTTP
     * exit call to backend-host:8080 and one error.
     */
    public BTInfoResponse transaction(BTInfoRequest request, int timeTaken) throws InvalidProtocolBufferException {
        BTInfoResponse response = btInfo(request);
        // Whatever the request did, its report is the same: half its time goes to one HTTP call
        // with no call errors (120 ms gives 60 ms), and the request is marked as failed with one
        // error. An agent inside an application reports what it measured instead.
        BackendMetric backend = BackendMetric.newBuilder().setTimeTaken(timeTaken / 2).setNumOfCalls(1).setNumOfErrors(0)
                .setMinCallTime(timeTaken / 2).setMaxCallTime(timeTaken / 2)
                .setBackendIdentifier(BackendIdentifier.newBuilder().setType(BackendIdentifier.Type.UNREGISTERED)
                        .setUnregisteredBackend(UnRegisteredBackend.newBuilder().setExitCallInfo(EXIT_CALL))).build();
        Error error = Error.newBuilder().setErrorMessage(ByteString.copyFromUtf8("order service failed"))
                .setDisplayName(ByteString.copyFromUtf8("OrderError")).setPythonErrorThreshold(PythonErrorThreshold.PY_ERROR).build();
        send(ASyncMessage.newBuilder().setType(ASyncMessage.Type.BTDETAILS).setBtDetails(BTDetails.newBuilder()
                .setBtInfoRequest(request).setBtInfoState(BTDetails.BTInfoState.RESPONSE_RECEIVED)
                .setBtMetrics(BTMetrics.newBuilder().setTimestamp(System.currentTimeMillis()).setTimeTaken(timeTaken)
                        .setIsError(true).addBackendMetrics(backend))
                .setErrors(BTErrors.newBuilder().setErrorInfo(ErrorInfo.newBuilder().addErrors(error)))));
        return response;
    }

    /**
     * A request of the web transaction of this URI runs and makes one query to the database; when
     * the proxy asks for its snapshot, BTDETAILS carries it: one call that makes the query.
     */
    public BTInfoResponse query(String uri, String sql, int timeTaken) throws InvalidProtocolBufferException {
        BTInfoRequest request = btInfoRequest(uri);
        BTInfoResponse response = btInfo(request);
        BTDetails.Builder details = BTDetails.newBuilder().setBtInfoRequest(request).setBtInfoState(BTDetails.BTInfoState.RESPONSE_RECEIVED)
                .setBtMetrics(BTMetrics.newBuilder().setTimestamp(System.currentTimeMillis()).setTimeTaken(timeTaken)
                        .addBackendMetrics(BackendMetric.newBuilder().setBackendIdentifier(DATABASE).setTimeTaken(timeTaken / 2)
                                .setNumOfCalls(1).setNumOfErrors(0).setMinCallTime(timeTaken / 2).setMaxCallTime(timeTaken / 2)));
        if (response.getIsSnapshotRequired()) {
            // The call graph in the snapshot is always the same single call, with the query text
            // as its only input. An agent inside an application records the calls the request
            // really made.
            details.setSnapshotInfo(SnapshotInfo.newBuilder().setTrigger(SnapshotInfo.Trigger.REQUIRED).setSnapshot(Snapshot.newBuilder()
                    .setSnapshotGUID(UUID.randomUUID().toString()).setTimestamp(System.currentTimeMillis()).setTotalTimeMS(timeTaken)
                    .setCallGraph(CallGraph.newBuilder().addCallElements(CallElement.newBuilder().setType(CallElement.Type.PY)
                            .setKlass(ByteString.copyFromUtf8("orders")).setMethod(ByteString.copyFromUtf8("find"))
                            .setFileName(ByteString.copyFromUtf8("orders.py")).setLineNumber(20).setTimeTaken(timeTaken)
                            .addExitCalls(SnapshotExitCall.newBuilder().setBackendIdentifier(DATABASE)
                                    .setDetailString(ByteString.copyFromUtf8(sql)).setTimeTaken(timeTaken / 2).setCount(1))))));
        }
        send(ASyncMessage.newBuilder().setType(ASyncMessage.Type.BTDETAILS).setBtDetails(details));
        return response;
    }

    /** A process snapshot the agent took on its own (negative request id), with one call. */
    public void processSnapshot() {
        send(ASyncMessage.newBuilder().setType(ASyncMessage.Type.PROCESSSNAPSHOT).setProcessSnapshot(ProcessSnapshot.newBuilder()
                .setSnapshotRequestID(-1).setGuid(UUID.randomUUID().toString()).setTimestamp(System.currentTimeMillis())
                .setProcessID(String.valueOf(ProcessHandle.current().pid()))
                .setProcessCallGraph(ProcessCallGraph.newBuilder().setNumOfRootElements(1).addCallElements(
                        appdynamics.pb.PHPAgentProtobufs.CallElement.newBuilder().setType(appdynamics.pb.PHPAgentProtobufs.CallElement.Type.PY)
                                .setKlass(ByteString.copyFromUtf8("orders")).setMethod(ByteString.copyFromUtf8("checkout"))
                                .setFileName(ByteString.copyFromUtf8("orders.py")).setLineNumber(12).setTimeTaken(80)))));
    }

    /** An exception the application raised outside any business transaction. */
    public void appException() {
        send(ASyncMessage.newBuilder().setType(ASyncMessage.Type.APPEXCEPTION).setAppException(ExceptionInfo.newBuilder()
                .addStackTraces(StackTrace.newBuilder().addElements(StackTraceElement.newBuilder()
                        .setKlass(ByteString.copyFromUtf8("orders")).setMethod(ByteString.copyFromUtf8("load"))
                        .setFileName(ByteString.copyFromUtf8("orders.py")).setLineNumber(7)))
                .addExceptions(RootException.newBuilder().setCount(1).setRoot(Exception.newBuilder()
                        .setKlass(ByteString.copyFromUtf8("ValueError")).setMessage(ByteString.copyFromUtf8("bad order id"))
                        .setStackTraceID(0)))));
    }

    public void instanceData() {
        send(ASyncMessage.newBuilder().setType(ASyncMessage.Type.INSTANCEDATA).setInstanceData(InstanceTrackingInfo.newBuilder()
                .addInstances(InstanceInfo.newBuilder().setName("orders.Order").setCount(3).setSize(768))));
    }

    public void customMetric(String name, long value) {
        send(ASyncMessage.newBuilder().setType(ASyncMessage.Type.CUSTOMMETRIC).setCustomMetric(CustomMetric.newBuilder()
                .setName(name).setValue(value)));
    }

    /** Tells the node that a backend it called turned out to be this node itself. */
    public void selfReResolution(long backendId) {
        send(ASyncMessage.newBuilder().setType(ASyncMessage.Type.SELFRERESOLUTION)
                .setSelfReResolution(SelfReResolution.newBuilder().setBackendId(backendId)));
    }

    private void send(ASyncMessage.Builder message) {
        messages.send(message.build().toByteArray());
        System.out.println("sent " + message.getType());
    }

    private ZMQ.Socket socket(SocketType type, String endpoint) {
        ZMQ.Socket socket = zmq.createSocket(type);
        socket.setReceiveTimeOut(20000);
        socket.setLinger(0);
        socket.connect(endpoint);
        return socket;
    }

    /** Sends [empty, body] and returns the body of the [empty, body] answer. */
    private static byte[] call(ZMQ.Socket socket, byte[] body) {
        socket.sendMore(EMPTY);
        socket.send(body);
        byte[] empty = socket.recv();
        byte[] answer = empty == null ? null : socket.recv();
        if (answer == null) {
            throw new IllegalStateException("no answer from the proxy");
        }
        return answer;
    }

    private static void print(String what, com.google.protobuf.MessageOrBuilder message) {
        System.out.println(what + " {" + TextFormat.printer().shortDebugString(message) + "}");
    }

    @Override
    public void close() {
        zmq.close();
    }
}
