package com.fenvetra.ee.agent.appagent;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BusinessTransaction;
import com.fenvetra.ee.rest.controller.standin.ControllerStandIn;
import com.sun.net.httpserver.HttpServer;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import static org.junit.Assert.assertTrue;

/**
 * The Java agent as a whole: a child JVM runs a tiny servlet application with {@code -javaagent}
 * against the controller stand-in on this machine; the node must register and the servlet call
 * must be detected as a business transaction and registered.
 */
public class JavaAgentEndToEndTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The controller stand-in, noting the requests it answers and the business transactions registered. */
    static class RecordingStandIn extends ControllerStandIn {
        final Set<String> requests = ConcurrentHashMap.newKeySet();
        final Set<String> transactions = ConcurrentHashMap.newKeySet();

        @Override
        public Map<String, Object> answerBinary(String suffix, Map<String, Object> request) {
            requests.add(suffix);
            Object bts = request.get("business-transactions");
            if ("btregistration".equals(suffix) && bts instanceof Collection) {
                for (Object bt : (Collection<?>) bts) {
                    transactions.add(((BusinessTransaction) bt).getInternalName());
                }
            }
            return super.answerBinary(suffix, request);
        }

        @Override
        public String answerXml(String suffix, String body) throws Exception {
            requests.add(suffix);
            return super.answerXml(suffix, body);
        }
    }

    /** The application's servlet. */
    public static class HelloServlet extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) {
            resp.setStatus(200);
        }
    }

    /** The application: calls the servlet with GET /hello/world until its time is up. */
    public static class App {
        public static void main(String[] args) throws Exception {
            long until = System.currentTimeMillis() + Long.parseLong(args[0]);
            HelloServlet servlet = new HelloServlet();
            HttpServletRequest req = (HttpServletRequest) Proxy.newProxyInstance(App.class.getClassLoader(),
                    new Class<?>[]{HttpServletRequest.class}, (p, m, a) -> {
                        switch (m.getName()) {
                            case "getMethod": return "GET";
                            case "getRequestURI": return "/hello/world";
                            case "getServletPath": return "/hello";
                            case "getPathInfo": return "/world";
                            case "getContextPath": return "";
                            case "getProtocol": return "HTTP/1.1";
                            case "getScheme": return "http";
                            case "getServerName": return "localhost";
                            case "getRequestURL": return new StringBuffer("http://localhost/hello/world");
                            case "getHeaderNames": case "getParameterNames": case "getAttributeNames":
                                return Collections.emptyEnumeration();
                            case "getParameterMap": return Collections.emptyMap();
                            case "hashCode": return System.identityHashCode(p);
                            case "equals": return p == a[0];
                            case "toString": return "GET /hello/world";
                            default: return zero(m.getReturnType());
                        }
                    });
            HttpServletResponse resp = (HttpServletResponse) Proxy.newProxyInstance(App.class.getClassLoader(),
                    new Class<?>[]{HttpServletResponse.class}, (p, m, a) -> {
                        switch (m.getName()) {
                            case "hashCode": return System.identityHashCode(p);
                            case "equals": return p == a[0];
                            case "toString": return "response";
                            case "getStatus": return 200;
                            default: return zero(m.getReturnType());
                        }
                    });
            while (System.currentTimeMillis() < until) {
                servlet.service(req, resp);
                Thread.sleep(100);
            }
            System.exit(0);
        }

        private static Object zero(Class<?> type) {
            if (type == boolean.class) {
                return false;
            }
            if (type == int.class || type == long.class || type == short.class || type == byte.class) {
                return type == long.class ? (Object) 0L : (Object) 0;
            }
            return null;
        }
    }

    @Test(timeout = 60000)
    public void agentRegistersNodeAndServletBusinessTransaction() throws Exception {
        RecordingStandIn standIn = new RecordingStandIn();
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        HttpServer server = standIn.start(port);
        Process app = null;
        File out = tmp.newFile("app.out");
        try {
            File install = tmp.newFolder("install");
            copy(new File("conf"), new File(install, "conf"));
            File agentJar = new File(tmp.getRoot(), "agent.jar");
            Manifest manifest = new Manifest();
            manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
            manifest.getMainAttributes().putValue("Premain-Class", AgentEntryPoint.class.getName());
            manifest.getMainAttributes().putValue("Can-Retransform-Classes", "true");
            manifest.getMainAttributes().putValue("Can-Redefine-Classes", "true");
            new JarOutputStream(new FileOutputStream(agentJar), manifest).close();

            app = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                    "-javaagent:" + agentJar, "-D" + AgentEntryPoint.INSTALL_DIR_PROPERTY + "=" + install,
                    "-Dappdynamics.controller.hostName=localhost", "-Dappdynamics.controller.port=" + port,
                    "-Dappdynamics.agent.applicationName=e2e", "-Dappdynamics.agent.tierName=web",
                    "-Dappdynamics.agent.nodeName=node1", "-Dappdynamics.agent.accountName=customer1",
                    "-Dappdynamics.agent.accountAccessKey=key", "-Dappdynamics.config.refresh.interval=2",
                    "-cp", System.getProperty("java.class.path"), App.class.getName(), "40000")
                    .redirectErrorStream(true).redirectOutput(out).start();

            long deadline = System.currentTimeMillis() + 30000;
            while (System.currentTimeMillis() < deadline && app.isAlive()
                    && !(standIn.requests.contains("appagentconfig") && standIn.transactions.contains("/hello/world"))) {
                Thread.sleep(200);
            }
            String log = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
            assertTrue("node registered; requests " + standIn.requests + "\n" + log,
                    standIn.requests.contains("appagentconfig"));
            assertTrue("servlet BT registered; got " + standIn.transactions + "\n" + log,
                    standIn.transactions.contains("/hello/world"));
        } finally {
            if (app != null) {
                app.destroy();
                if (!app.waitFor(10, TimeUnit.SECONDS)) {
                    app.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
                }
            }
            server.stop(0);
        }
    }

    private static void copy(File from, File to) throws Exception {
        if (from.isDirectory()) {
            to.mkdirs();
            for (File f : from.listFiles()) {
                copy(f, new File(to, f.getName()));
            }
        } else {
            Files.copy(from.toPath(), to.toPath());
        }
    }
}
