package com.appdynamics.ee.agent.proxy;

import appdynamics.pb.PHPAgentProtobufs.BTInfoRequest;
import appdynamics.pb.PHPAgentProtobufs.BTInfoResponse;
import appdynamics.pb.PHPAgentProtobufs.ConfigResponse;
import com.appdynamics.ee.agent.proxy.standin.NativeAgentStandIn;
import com.fenvetra.ee.rest.controller.standin.ControllerStandIn;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The proxy's jobs, each through the proxy as a user starts it (a JVM running from the install
 * that package lays out) with a native agent (the stand-in) on its sockets and the controller
 * stand-in in this JVM. One node serves the jobs; its agent runs a business transaction with an
 * exit call and an error and sends the one-way messages once, as the metrics they end in reach the
 * controller only with the next minute's metric upload.
 */
public class ProxyJobsIT {

    @ClassRule
    public static final TemporaryFolder tmp = new TemporaryFolder();

    private static final ControllerStandIn controller = new ControllerStandIn();
    private static HttpServer server;
    private static String control;
    private static Process proxy;
    private static NativeAgentStandIn agent;

    @BeforeClass
    public static void startProxyAndNode() throws Exception {
        server = controller.start(0);
        int port = freePort();
        proxy = startProxy(tmp.newFolder("shared"), "-Dcommtcp=" + port);
        control = "tcp://127.0.0.1:" + port;
        agent = new NativeAgentStandIn(control);
        agent.startNode("localhost", server.getAddress().getPort(), "app", "tier", "node1");
        agent.awaitNode(60000);
        // the first run discovers the business transaction; once it is registered, the second
        // one's metrics are reported under its id
        agent.transaction("/checkout", 120);
        waitFor(() -> controller.businessTransactions().containsKey("/checkout"), 30);
        agent.transaction("/checkout", 120);
        agent.processSnapshot();
        agent.appException();
        agent.instanceData();
        agent.customMetric("Custom Metrics|Orders", 42);
    }

    @AfterClass
    public static void stop() throws Exception {
        if (agent != null) {
            agent.close();
        }
        if (proxy != null) {
            proxy.destroy();
            proxy.waitFor(10, TimeUnit.SECONDS);
        }
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void startNodeRegistersTheNode() throws Exception {
        waitFor(() -> controller.received("appagentconfig").toString().contains("application-component-node-name=node1"), 30);
    }

    @Test
    public void configAnswersWithTheRegisteredNode() throws Exception {
        waitFor(() -> agent.config(-1).getAgentState() == ConfigResponse.AgentState.INITIALIZED, 30);
        ConfigResponse config = agent.config(-1);
        assertTrue(config.toString(), config.getAgentIdentity().getNodeID() > 0);
        assertEquals("/checkout", config.getTxInfo().getRegisteredBTs(0).getBtInfo().getInternalName().toStringUtf8());
    }

    @Test
    public void btStartIsAnsweredForTheKnownBT() throws Exception {
        BTInfoRequest request = agent.btInfoRequest("/checkout");
        BTInfoResponse response = agent.btInfo(request);
        assertEquals(request.getRequestID(), response.getRequestID());
        // a snapshot, or one on error, is asked for only for a business transaction the node knows
        assertTrue(response.toString(), response.getIsSnapshotRequired() || response.getSendSnapshotIfError());
    }

    @Test
    public void btEndReportsTheBTMetrics() throws Exception {
        waitForMetric(btMetric("Average Response Time (ms)"));
        waitForMetric(btMetric("Calls per Minute"));
    }

    @Test
    public void exitCallRegistersItsBackend() throws Exception {
        waitFor(() -> controller.backends().containsKey("HTTP:backend-host:8080"), 30);
        // the calls are reported under the id the controller gave the backend, once the proxy has
        // the registration's answer, which may come after a request that the setup sends
        long id = controller.backends().get("HTTP:backend-host:8080");
        waitFor(() -> {
            agent.transaction("/checkout", 120);
            Thread.sleep(5000);
            return controller.received("metricdata").toString()
                    .contains(btMetric("Exit Call|HTTP|To|Component:{[UNRESOLVED][" + id + "]}|Calls per Minute"));
        }, 150);
    }

    @Test
    public void errorReachesTheController() throws Exception {
        waitFor(() -> controller.received("btregistration").toString().contains("Python Error Messages"), 30);
        waitForMetric(btMetric("Errors per Minute"));
    }

    @Test
    public void processSnapshotIsSent() throws Exception {
        waitFor(() -> controller.received("snapshotdata").toString().contains("ProcessSnapshotData"), 30);
    }

    @Test
    public void btSnapshotListsTheQueryOfItsCallGraph() throws Exception {
        controller.askSnapshots(controller.businessTransactions().get("/checkout"));
        // the node hears of the ask with its next configuration, within a minute, and knows the
        // database once it is registered; from then on a snapshot's exit calls list the query. A
        // request every 5 s keeps under the node's 20 snapshots a minute, which the other cases share.
        waitFor(() -> {
            agent.query("/checkout", "SELECT id FROM orders", 60);
            Thread.sleep(5000);
            return controller.received("snapshotdata").toString()
                    .matches("(?s).*snapshotExitCalls=\\[SnapshotExitCall\\[type=DB, .*?, detail=SELECT id FROM orders.*");
        }, 150);
    }

    @Test
    public void appExceptionIsSentAsAnEvent() throws Exception {
        // events go out with the minute's publish
        waitFor(() -> controller.received("events").toString().contains("ValueError: bad order id"), 90);
    }

    @Test
    public void instanceDataBecomesMetrics() throws Exception {
        waitForMetric("Object Instance Tracking|Classes|orders.Order|Current Instance Count");
    }

    @Test
    public void customMetricIsReported() throws Exception {
        waitForMetric("name=Custom Metrics|Orders, value=42");
    }

    @Test
    public void selfReResolutionClaimsTheBackend() throws Exception {
        waitFor(() -> controller.backends().containsKey("HTTP:backend-host:8080"), 30);
        long backend = controller.backends().get("HTTP:backend-host:8080");
        long tier = agent.config(-1).getAgentIdentity().getTierID();
        try (NativeAgentStandIn orders = new NativeAgentStandIn(control)) {
            orders.startNode("localhost", server.getAddress().getPort(), "app", "orders", "orders1");
            orders.awaitNode(60000);
            // a request from this tier reaches the tier "orders" over the backend, which resolves to "orders"
            orders.transaction(orders.correlatedRequest("/stock", String.valueOf(tier), backend), 40);
            waitFor(() -> controller.resolutions().containsKey(backend), 30);
            // once the node knows that (its next configuration), the agent says the backend is this node
            waitFor(() -> {
                agent.selfReResolution(backend);
                Thread.sleep(1000);
                return controller.resolutions().get(backend).getComponentId() == tier;
            }, 150);
            // the node still names the backend by its call info; its calls are reported to the
            // tier the backend resolves to
            waitFor(() -> {
                agent.transaction("/checkout", 40);
                Thread.sleep(5000);
                return controller.received("metricdata").toString().contains(btMetric("Exit Call|HTTP|To|Component:" + tier + "|Calls per Minute"));
            }, 180);
        }
    }

    @Test
    public void idleNodeIsShutDown() throws Exception {
        File comm = tmp.newFolder("comm");
        File runtime = tmp.newFolder("idle");
        Process idle = startProxy(runtime, "-Dcomm=" + comm, "-Dappdynamics.proxy.shutdownservice.enabled=yes",
                "-Dappdynamics.proxy.shutdownservice.interval=1", "-Dappdynamics.proxy.shutdownservice.missedintervallimit=2");
        try (NativeAgentStandIn idleAgent = new NativeAgentStandIn("ipc://" + comm + "/0")) {
            idleAgent.startNode("localhost", server.getAddress().getPort(), "app", "tier", "idle1");
            idleAgent.awaitNode(60000);
            waitFor(() -> log(runtime).contains("Shutting down node [app, tier, idle1"), 30);
        } finally {
            idle.destroy();
        }
    }

    @Test
    public void startWithoutCommOrCommtcpStops() throws Exception {
        File runtime = tmp.newFolder("nocomm");
        Process bad = startProxy(runtime);
        assertTrue("the proxy did not stop", bad.waitFor(60, TimeUnit.SECONDS));
        assertTrue(log(runtime), log(runtime).contains("Either -Dcomm or -Dcommtcp must be set"));
    }

    /** Starts the proxy from its install, logging under the runtime directory. */
    private static Process startProxy(File runtime, String... options) throws Exception {
        String install = System.getProperty("proxy.install");
        List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
                "--add-opens", "java.base/java.lang=ALL-UNNAMED", "-DagentType=PYTHON_APP_AGENT",
                "-Dappagent.install.dir=" + install, "-Dappdynamics.agent.runtime.dir=" + runtime));
        command.addAll(Arrays.asList(options));
        command.addAll(Arrays.asList("-cp", install + "/lib/*" + File.pathSeparator + install + "/boot/*",
                "com.appdynamics.ee.agent.proxy.bootstrap.ProxyControlEntryPoint"));
        return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(new File(runtime, "proxy.out")).start();
    }

    private static String log(File runtime) throws Exception {
        File log = new File(runtime, "logs/proxyCore.log");
        return log.exists() ? new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8) : "";
    }

    /** A metric of the business transaction /checkout, by the tier and BT ids the controller gave. */
    private static String btMetric(String metric) throws Exception {
        return "Business Transaction Performance|Business Transactions|" + agent.config(-1).getAgentIdentity().getTierID()
                + "|" + controller.businessTransactions().get("/checkout") + "|" + metric;
    }

    /** Metric data comes with the minute's upload: a metric named so reached the controller. */
    private static void waitForMetric(String name) throws Exception {
        waitFor(() -> controller.received("metricdata").toString().contains(name), 150);
    }

    private static void waitFor(Callable<Boolean> condition, int seconds) throws Exception {
        long deadline = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.call()) {
            assertTrue("not reached in " + seconds + " s", System.currentTimeMillis() < deadline);
            Thread.sleep(250);
        }
    }

    private static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }
}
