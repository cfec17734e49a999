package com.fenvetra.ee.util.httpclient;

import com.fenvetra.ee.util.logging.SysOutLogger;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.Properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * A controller request as RESTRequest sends it: a path against the authenticated host, basic
 * credentials sent up front, and failures returned instead of thrown.
 */
public class SimpleHttpClientWrapperTest {

    private HttpServer server;
    /**
     * Written on the server's handler thread and read on the test thread, so both are volatile.
     */
    private volatile String seenAuthorization;
    private volatile String seenBody;

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port, and binding to loopback keeps the server off
        // other interfaces.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/controller/instance/1/metricdata", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                seenAuthorization = exchange.getRequestHeaders().getFirst("Authorization");
                seenBody = read(exchange.getRequestBody());
                byte[] answer = "<response/>".getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, answer.length);
                OutputStream out = exchange.getResponseBody();
                out.write(answer);
                out.close();
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int n;
        while ((n = in.read(buf)) > 0) {
            bytes.write(buf, 0, n);
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    private static SimpleHttpClientWrapper client() {
        return new SimpleHttpClientWrapper(new SysOutLogger("test"), false, TrustManagerShouldDoDefaultValidation.UNSPECIFIED,
                null, false, null, null, new Properties(), null, null);
    }

    @Test
    public void postGoesToThePathOfTheAuthenticatedHostWithBasicCredentials() {
        SimpleHttpClientWrapper client = client();
        // The port is read back from the server because it was bound to port 0.
        client.authenticateHost("localhost", server.getAddress().getPort(), "controller_realm", "agent@acct", "key",
                true, false);
        // The handler never answers 401, so the Authorization header is only seen if the
        // credentials go out with the first request.
        HttpExecutionResponse response = client.executePost("/controller/instance/1/metricdata", "<request/>", "text/xml",
                Collections.<String, String>emptyMap());
        assertFalse(response.isExceptionHappened());
        assertFalse(response.isStatusNotOk());
        assertEquals("<response/>", response.getResponseBody());
        assertEquals("<request/>", seenBody);
        // The Basic value is the base64 of "user:password" in UTF-8.
        assertEquals("Basic " + Base64.getEncoder().encodeToString("agent@acct:key".getBytes(StandardCharsets.UTF_8)),
                seenAuthorization);

        // Only the metricdata path has a context, so the server answers 404, and the wrapper
        // reports that in the response instead of throwing.
        HttpExecutionResponse missing = client.executeGet("/controller/nothing", null);
        assertTrue(missing.isStatusNotOk());
        assertEquals(404, missing.getStatusCode());
    }

    @Test
    public void unreachableControllerIsReportedNotThrown() throws IOException {
        // A port bound and then closed has nothing listening on it, so the connect is refused
        // unless another process takes the port in between.
        ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        int closedPort = s.getLocalPort();
        s.close();
        SimpleHttpClientWrapper client = client();
        client.authenticateHost("localhost", closedPort, "controller_realm", "u", "p", true, false);
        // A null header map is accepted.
        HttpExecutionResponse response = client.executePost("/controller/x", "b", "text/xml", null);
        assertTrue(response.isExceptionHappened());
        assertTrue(response.getExceptionMessage() != null);
        // A refused connection does not count as hitting the connection limit.
        assertFalse(response.isConnectionLimitActive());
    }
}
