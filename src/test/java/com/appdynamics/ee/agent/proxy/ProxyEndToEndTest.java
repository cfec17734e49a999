package com.appdynamics.ee.agent.proxy;

import appdynamics.pb.EPType;
import appdynamics.pb.PHPAgentProtobufs.ASyncMessage;
import appdynamics.pb.PHPAgentProtobufs.ASyncRequest;
import appdynamics.pb.PHPAgentProtobufs.BTDetails;
import appdynamics.pb.PHPAgentProtobufs.BTIdentifier;
import appdynamics.pb.PHPAgentProtobufs.BTInfo;
import appdynamics.pb.PHPAgentProtobufs.BTInfoRequest;
import appdynamics.pb.PHPAgentProtobufs.BTInfoResponse;
import appdynamics.pb.PHPAgentProtobufs.BTMetrics;
import appdynamics.pb.PHPAgentProtobufs.ConfigRequest;
import appdynamics.pb.PHPAgentProtobufs.ConfigResponse;
import appdynamics.pb.PHPAgentProtobufs.StartNodeRequest;
import appdynamics.pb.PHPAgentProtobufs.StartNodeResponse;
import appdynamics.pb.PHPAgentProtobufs.UnRegisteredBT;
import com.appdynamics.ee.agent.proxy.bootstrap.ProxyControlEntryPoint;
import com.fenvetra.ee.rest.controller.standin.ControllerStandIn;
import com.google.protobuf.ByteString;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.Deflater;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.zeromq.SocketType;
import org.zeromq.ZContext;
import org.zeromq.ZMQ;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The proxy as one program on this machine: the control server on a free localhost TCP port, a
 * Python node started through it that registers with the controller stand-in, the node's request
 * socket answering CONFIG and BTINFO, and a BTDETAILS message on its SUB socket reaching the
 * controller as a business transaction registration.
 */
public class ProxyEndToEndTest {

    private static final byte[] EMPTY = new byte[0];

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Set<String> controllerCalls = ConcurrentHashMap.newKeySet();

    @Test(timeout = 55000)
    public void nodeStartsRegistersAnswersConfigAndReportsBusinessTransactions() throws Exception {
        // The schedulers make Thread's inheritable thread locals accessible (needs the JVM option
        // --add-opens java.base/java.lang=ALL-UNNAMED on Java 9 and later); without it the control
        // server exits the JVM.
        Assume.assumeTrue(canOpenThreadFields());

        File install = tmp.newFolder("proxy");
        copy("conf/logging/proxyCtrlLog4j2.xml", new File(install, "conf/logging/proxyCtrlLog4j2.xml"));
        copy("conf/logging/log4j2.xml", new File(install, "conf/logging/log4j2.xml"));
        copy("conf/proxy/app-agent-config.xml", new File(install, "conf/app-agent-config.xml"));
        assertTrue(new File(install, "logs").mkdirs() && new File(install, "lib").mkdirs());
        // A node runs the program's classes from lib/*.jar in a class loader of its own.
        jar(new File(ProxyControlEntryPoint.class.getProtectionDomain().getCodeSource().getLocation().toURI()),
                new File(install, "lib/proxy.jar"));

        ControllerStandIn standIn = new ControllerStandIn() {
            @Override
            public Map<String, Object> answerBinary(String suffix, Map<String, Object> request) {
                controllerCalls.add(suffix);
                return super.answerBinary(suffix, request);
            }

            @Override
            public String answerXml(String suffix, String body) throws Exception {
                controllerCalls.add(suffix);
                return super.answerXml(suffix, body);
            }
        };
        HttpServer controller = standIn.start(0);
        int controlPort = freePort();
        System.setProperty("appagent.install.dir", install.getPath());
        System.setProperty("agentType", "PYTHON_APP_AGENT");
        System.setProperty("commtcp", String.valueOf(controlPort));
        System.setProperty("appdynamics.testMode", "true");
        // The node shuts itself down once no CONFIG request came for 3 one-second checks.
        System.setProperty("appdynamics.proxy.shutdownservice.enabled", "yes");
        System.setProperty("appdynamics.proxy.shutdownservice.interval", "1");
        System.setProperty("appdynamics.proxy.shutdownservice.missedintervallimit", "3");
        try (ZContext zmq = new ZContext()) {
            ProxyControlEntryPoint.main(new String[0]);

            ZMQ.Socket control = socket(zmq, SocketType.REQ, controlPort);
            StartNodeRequest startNode = StartNodeRequest.newBuilder().setAppName("app").setTierName("tier")
                    .setNodeName("node1").setControllerHost("localhost").setControllerPort(controller.getAddress().getPort())
                    .setAccountName("customer1").setAccountAccessKey("key").build();
            StartNodeResponse started = StartNodeResponse.parseFrom(call(control, startNode.toByteArray()));
            Matcher ports = Pattern.compile("tcp request:(\\d+) report:(\\d+)").matcher(started.getDataSocketDirPath());
            assertTrue(started.getDataSocketDirPath(), ports.matches());

            waitFor("appagentconfig", 20000);

            ZMQ.Socket requests = socket(zmq, SocketType.DEALER, Integer.parseInt(ports.group(1)));
            ASyncRequest config = ASyncRequest.newBuilder().setType(ASyncRequest.Type.CONFIG)
                    .setConfigReq(ConfigRequest.newBuilder().setLastVersion(-1).setRequestID(7)).build();
            ConfigResponse configResponse = ConfigResponse.parseFrom(call(requests, config.toByteArray()));
            assertEquals(7, configResponse.getRequestID());
            assertTrue(configResponse.getCurrentVersion() > 0);

            BTInfoRequest btInfo = BTInfoRequest.newBuilder().setRequestID(11).setMessageID(1)
                    .setBtIdentifier(BTIdentifier.newBuilder().setType(BTIdentifier.Type.UNREGISTERED)
                            .setUnregisteredBT(UnRegisteredBT.newBuilder().setBtInfo(BTInfo.newBuilder()
                                    .setEntryPointType(EPType.EntryPointType.PYTHON_WEB)
                                    .setInternalName(ByteString.copyFromUtf8("/checkout"))))).build();
            ASyncRequest btInfoRequest = ASyncRequest.newBuilder().setType(ASyncRequest.Type.BTINFO).setBtInfoReq(btInfo).build();
            assertEquals(11, BTInfoResponse.parseFrom(call(requests, btInfoRequest.toByteArray())).getRequestID());

            ZMQ.Socket messages = socket(zmq, SocketType.PUB, Integer.parseInt(ports.group(2)));
            byte[] btDetails = ASyncMessage.newBuilder().setType(ASyncMessage.Type.BTDETAILS).setBtDetails(BTDetails.newBuilder()
                    .setBtInfoRequest(btInfo).setBtInfoState(BTDetails.BTInfoState.RESPONSE_RECEIVED)
                    .setBtMetrics(BTMetrics.newBuilder().setTimestamp(System.currentTimeMillis()).setTimeTaken(120)))
                    .build().toByteArray();
            // A PUB socket drops what it sends before the subscription reaches it, so the message
            // is sent until the business transaction reaches the controller; CONFIG requests keep
            // the node alive meanwhile, as an agent's do.
            long deadline = System.currentTimeMillis() + 15000;
            while (!controllerCalls.contains("btregistration") && System.currentTimeMillis() < deadline) {
                messages.send(btDetails);
                call(requests, config.toByteArray());
                Thread.sleep(500);
            }
            assertTrue("calls seen by the controller: " + controllerCalls, controllerCalls.contains("btregistration"));
        } finally {
            // No more CONFIG requests: the node's watchdog shuts it down.
            waitForNodeShutdown(8000);
            controller.stop(0);
            for (String p : new String[] {"appagent.install.dir", "agentType", "commtcp", "appdynamics.testMode",
                    "appdynamics.proxy.shutdownservice.enabled", "appdynamics.proxy.shutdownservice.interval",
                    "appdynamics.proxy.shutdownservice.missedintervallimit"}) {
                System.clearProperty(p);
            }
        }
    }

    private static void waitForNodeShutdown(long millis) throws InterruptedException {
        long deadline = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < deadline) {
            boolean nodeThreads = false;
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                nodeThreads |= t.getName().contains("ProxyAsync");
            }
            if (!nodeThreads) {
                return;
            }
            Thread.sleep(200);
        }
    }

    private static boolean canOpenThreadFields() {
        try {
            Thread.class.getDeclaredField("inheritableThreadLocals").setAccessible(true);
            return true;
        } catch (RuntimeException | NoSuchFieldException e) {
            return false;
        }
    }

    private static void copy(String projectFile, File to) throws Exception {
        assertTrue(to.getParentFile().isDirectory() || to.getParentFile().mkdirs());
        Files.copy(new File(projectFile).toPath(), to.toPath());
    }

    private static void jar(File classes, File jarFile) throws Exception {
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jarFile));
             Stream<Path> files = Files.walk(classes.toPath())) {
            out.setLevel(Deflater.NO_COMPRESSION);
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                out.putNextEntry(new JarEntry(classes.toPath().relativize(file).toString().replace(File.separatorChar, '/')));
                Files.copy(file, out);
                out.closeEntry();
            }
        }
    }

    private static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    private static ZMQ.Socket socket(ZContext zmq, SocketType type, int port) {
        ZMQ.Socket socket = zmq.createSocket(type);
        socket.setReceiveTimeOut(20000);
        socket.setLinger(0);
        socket.connect("tcp://127.0.0.1:" + port);
        return socket;
    }

    /** Sends [empty, body] and returns the body of the [empty, body] answer. */
    private static byte[] call(ZMQ.Socket socket, byte[] body) {
        socket.sendMore(EMPTY);
        socket.send(body);
        assertNotNull("no answer", socket.recv());
        byte[] answer = socket.recv();
        assertNotNull("no answer", answer);
        return answer;
    }

    private void waitFor(String controllerCall, long millis) throws InterruptedException {
        long deadline = System.currentTimeMillis() + millis;
        while (!controllerCalls.contains(controllerCall) && System.currentTimeMillis() < deadline) {
            Thread.sleep(200);
        }
        assertTrue("calls seen by the controller: " + controllerCalls, controllerCalls.contains(controllerCall));
    }
}
