package com.fenvetra.ee.agent.appagent;

import com.fenvetra.ee.rest.controller.standin.ControllerStandIn;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertTrue;

/**
 * The Java agent's jobs, each through the agent as a user starts it ({@code -javaagent} with the jar
 * of the install that package lays out) on the host application stand-in, with the controller
 * stand-in in this JVM. One application JVM serves the jobs: its requests run a query and an HTTP
 * call, fail or run slowly, and are sent until what they lead to reaches the controller (metrics
 * come with the minute's upload).
 */
public class JavaAgentJobsIT {

    @ClassRule
    public static final TemporaryFolder tmp = new TemporaryFolder();

    private static final ControllerStandIn controller = new ControllerStandIn();
    private static HttpServer server;
    private static Process app;
    private static File runtime;
    private static int port;

    @BeforeClass
    public static void startApplication() throws Exception {
        server = controller.start(0);
        runtime = tmp.newFolder("runtime");
        String install = System.getProperty("agent.install");
        // a Prometheus endpoint served here, scraped by the node properties of a conf file in the
        // runtime directory, which wins over the install's
        server.createContext("/metrics", exchange -> {
            byte[] body = "# TYPE orders_total counter\norders_total{shop=\"main\"} 17\nqueue_depth 5\n".getBytes(StandardCharsets.UTF_8);
            // The length is the exact byte count, set before the body is written.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        // The install's file is copied and its properties tag extended. If the tag were absent,
        // replace would change nothing and scraping would stay off.
        String config = new String(Files.readAllBytes(new File(install, "conf/app-agent-config.xml").toPath()), StandardCharsets.UTF_8);
        Files.write(new File(tmp.newFolder("runtime", "conf"), "app-agent-config.xml").toPath(), config.replace("<node-properties>",
                "<node-properties><property name=\"enable-prometheus-metric\" value=\"true\"/><property name=\"prometheus-metric-uri\" value=\""
                + "http://localhost:" + server.getAddress().getPort() + "/metrics\"/><property name=\"prometheus-metric-report-initial-delay\" "
                + "value=\"1\"/><property name=\"prometheus-metric-report-interval\" value=\"10\"/>").getBytes(StandardCharsets.UTF_8));
        app = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-javaagent:" + install + "/agent.jar",
                "-Dappdynamics.agent.runtime.dir=" + runtime,
                "-Dappdynamics.controller.hostName=localhost", "-Dappdynamics.controller.port=" + server.getAddress().getPort(),
                "-Dappdynamics.agent.applicationName=shop", "-Dappdynamics.agent.tierName=web", "-Dappdynamics.agent.nodeName=web1",
                "-Dappdynamics.agent.accountName=customer1", "-Dappdynamics.agent.accountAccessKey=key",
                "-cp", new File("target/test-classes") + File.pathSeparator + new File("target/stubs-lib") + "/*",
                "hostapp.HostApp", "0").redirectErrorStream(true).start();
        // Reads the merged output only until the listening line; the port is its last
        // space-separated word.
        BufferedReader out = new BufferedReader(new InputStreamReader(app.getInputStream(), StandardCharsets.UTF_8));
        for (String line; (line = out.readLine()) != null; ) {
            if (line.startsWith("Host application listening on port ")) {
                port = Integer.parseInt(line.substring(line.lastIndexOf(' ') + 1));
                break;
            }
        }
        // If the output ends without that line, port stays 0 and setup fails here.
        assertTrue("the host application did not start", port > 0);
        // the rest of its output is not read: it is drained so the application never blocks on it
        new Thread(() -> {
            try {
                while (out.readLine() != null) {
                    // drained
                }
            } catch (Exception e) {
                // the application ended
            }
        }).start();
    }

    @AfterClass
    public static void stop() throws Exception {
        if (app != null) {
            // Bounded at 10 s so a hung application cannot stall the build.
            app.destroy();
            app.waitFor(10, TimeUnit.SECONDS);
        }
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void kernelStartsTheConfiguredServicesAndTheNodeRegisters() throws Exception {
        // Registration must be seen before the log is read.
        waitFor(() -> controller.received("appagentconfig").toString().contains("application-component-node-name=web1"), 30);
        String log = log();
        assertTrue(log, log.contains("Started service [TransactionMonitoringService]") && log.contains("Started service [SnapshotService]"));
    }

    @Test
    public void servletRequestBecomesARegisteredBusinessTransaction() throws Exception {
        waitForMetric(btMetric("/orders", "Calls per Minute"));
    }

    @Test
    public void queryIsAnExitCallToTheDatabase() throws Exception {
        // Requests are resent on each poll, because the backend registers only once calls to it
        // are seen.
        waitFor(() -> {
            get("/orders?id=2");
            return controller.backends().containsKey("JDBC:shop-H2");
        }, 60);
        // The quoted prefix allows any backend id after "To|".
        waitForMetric(btMetric("/orders", "Exit Call|JDBC|To|"));
    }

    @Test
    public void batchOfWritesIsAnExitCallToTheDatabase() throws Exception {
        waitFor(() -> {
            get("/relabel");
            return controller.backends().containsKey("JDBC:shop-H2");
        }, 60);
        waitForMetric(btMetric("/relabel", "Exit Call|JDBC|To|"));
    }

    @Test
    public void httpCallIsAnExitCallToItsBackend() throws Exception {
        waitFor(() -> {
            get("/orders?id=2");
            return controller.backends().containsKey("HTTP:localhost:" + port);
        }, 60);
        waitForMetric(btMetric("/orders", "Exit Call|HTTP|To|"));
    }

    @Test
    public void jvmMetricsAreSentEachMinute() throws Exception {
        // Quoted, since |, ( and ) are regex metacharacters.
        waitForMetric(Pattern.quote("JVM|Memory|Heap|Current Usage (MB)"));
    }

    @Test
    public void prometheusEndpointIsScrapedWhenTheNodePropertyIsOn() throws Exception {
        // The trailing comma anchors the exact value, so 17 matches but 170 does not.
        waitForMetric(Pattern.quote("Custom Metrics|Prometheus|orders_total|shop=main, value=17,"));
        waitForMetric(Pattern.quote("Custom Metrics|Prometheus|queue_depth, value=5,"));
    }

    @Test
    public void errorThrownInARequestIsAnErrorOfItsBusinessTransaction() throws Exception {
        waitFor(() -> {
            get("/fail");
            return controller.received("btregistration").toString().contains("java.lang.IllegalStateException");
        }, 60);
        waitForMetric(btMetric("/fail", "Errors per Minute"));
        // each failing request is one exception and one HTTP 500 error: their counts of a minute agree
        Pattern errors = Pattern.compile("name=Overall Application Performance\\|Errors\\|\\d+\\|Errors per Minute, value=([1-9]\\d*)");
        waitFor(() -> {
            get("/fail");
            // Each upload is checked on its own: exactly two such counts, and they are equal.
            for (Object upload : controller.received("metricdata")) {
                Matcher counts = errors.matcher(upload.toString());
                if (counts.find()) {
                    String first = counts.group(1);
                    if (counts.find() && counts.group(1).equals(first) && !counts.find()) {
                        return true;
                    }
                }
            }
            return false;
        }, 150);
    }

    @Test
    public void snapshotIsSentWhenAskedFor() throws Exception {
        long orders = btId("/orders");
        controller.askSnapshots(orders);
        // the agent hears of the ask with its next configuration, within a minute; the snapshot
        // carries the time the request took
        Pattern taken = Pattern.compile("businessTransactionId=" + orders + ", [^\\]]*timeTakenInMilliSecs=[1-9]");
        waitFor(() -> {
            get("/orders?id=3");
            return taken.matcher(controller.received("snapshotdata").toString()).find();
        }, 120);
    }

    @Test
    public void slowRequestIsSnapshotted() throws Exception {
        get("/slow?ms=10");
        // The quick request above lets btId register /slow without a slow call.
        long slow = btId("/slow");
        // Four digits mean at least 1000 ms, so the 10 ms snapshot never matches.
        Pattern taken = Pattern.compile("businessTransactionId=" + slow + ", [^\\]]*timeTakenInMilliSecs=\\d{4}");
        waitFor(() -> {
            get("/slow?ms=1000");
            return taken.matcher(controller.received("snapshotdata").toString()).find();
        }, 60);
    }

    private static void get(String path) throws Exception {
        // The 30 s read timeout covers the slow requests. No connect timeout is set.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
        connection.setReadTimeout(30000);
        // Reading the code first makes the error stream available for 4xx and 5xx. The body is
        // read fully either way.
        connection.getResponseCode();
        InputStream body = connection.getErrorStream() != null ? connection.getErrorStream() : connection.getInputStream();
        body.readAllBytes();
        body.close();
    }

    private static String log() throws Exception {
        StringBuilder text = new StringBuilder();
        File[] nodes = new File(runtime, "logs").listFiles();
        // listFiles gives null while the logs folder is absent; that reads as no logs.
        for (File node : nodes == null ? new File[0] : nodes) {
            File log = new File(node, "agent.log");
            if (log.exists()) {
                text.append(new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8));
            }
        }
        return text.toString();
    }

    /** The id the controller gave the business transaction, once it is registered. */
    private static long btId(String bt) throws Exception {
        waitFor(() -> {
            get(bt);
            return controller.businessTransactions().containsKey(bt);
        }, 60);
        // Unboxed; present, since the wait above saw the key.
        return controller.businessTransactions().get(bt);
    }

    /** A metric of a business transaction, under the tier and BT ids the controller gave. */
    private static String btMetric(String bt, String metric) throws Exception {
        // Any tier id, the exact BT id, and the metric quoted so its | and ( ) match literally.
        return "Business Transactions\\|\\d+\\|" + btId(bt) + "\\|" + Pattern.quote(metric);
    }

    /**
     * Metric data comes with the minute's upload: a metric whose name matches reached the
     * controller. The application keeps serving requests meanwhile.
     */
    private static void waitForMetric(String name) throws Exception {
        // [^,]* keeps the match within a single name field of the upload.
        Pattern pattern = Pattern.compile("name=[^,]*" + name);
        // Each poll sends a normal and a failing request, so every minute's upload carries data
        // for both.
        waitFor(() -> {
            get("/orders?id=1");
            get("/fail");
            return pattern.matcher(controller.received("metricdata").toString()).find();
        }, 150);
    }

    private static void waitFor(Callable<Boolean> condition, int seconds) throws Exception {
        long deadline = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.call()) {
            assertTrue("not reached in " + seconds + " s", System.currentTimeMillis() < deadline);
            Thread.sleep(250);
        }
    }
}
