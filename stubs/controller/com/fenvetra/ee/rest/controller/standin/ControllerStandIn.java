// Stand-in for the controller server, which is not part of this project (see the class comment).
package com.fenvetra.ee.rest.controller.standin;

import com.fenvetra.ee.controller.api.constants.ApplicationDiagnosticDataType;
import com.fenvetra.ee.controller.api.dto.ApplicationDiagnosticData;
import com.fenvetra.ee.controller.api.dto.NodeResolutionInfo;
import com.fenvetra.ee.controller.api.dto.UnresolvedBackendCallInfo;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BusinessTransaction;
import com.fenvetra.ee.rest.controller.request.ABinaryControllerRequest;
import com.fenvetra.ee.rest.controller.request.LatestConfigChangeInfo;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * STAND-IN for the controller server (not part of this project): a small HTTP server on this
 * machine that answers the agent's requests well enough for an agent to run against it.
 * <ul>
 * <li>binary requests (application/octet-stream): reads the keyed payload with
 * {@link ABinaryControllerRequest#decodePayload(String)} and answers with a payload in the same
 * encoding carrying "status-success"; BT registration gets ids for the business transactions and
 * diagnostic data it names, the configuration request gets a node id, application and tier ids,
 * account and controller GUIDs, a controller version and an empty set of analytics-enabled
 * business transactions;</li>
 * <li>XML requests: metric registration gets an id per metric, current time the clock, system
 * agent (re)registration a machine id, node id and account key;</li>
 * <li>file uploads and REST calls are acknowledged.</li>
 * </ul>
 * It keeps every request it receives ({@link #received(String)}: the decoded payload or the XML
 * body, by the last segment of the path) and prints a line for each. Backends named in a BT
 * registration get ids too ({@link #backends()}); backends that a node resolves to itself resolve to its
 * tier ({@link #resolutions()}), and every configuration answer carries the resolutions held.
 * Start: {@code java ControllerStandIn [port]} (default 8090), then point the agent's controller
 * host at localhost.
 */
public class ControllerStandIn {

    private final AtomicLong ids = new AtomicLong(1);

    private final Map<String, Long> metricIds = new ConcurrentHashMap<String, Long>();

    private final Map<String, Long> btIds = new ConcurrentHashMap<String, Long>();

    private final Map<String, Long> entityIds = new ConcurrentHashMap<String, Long>();

    private final Map<String, Long> backendIds = new ConcurrentHashMap<String, Long>();

    private final Map<Long, NodeResolutionInfo> resolutions = new ConcurrentHashMap<Long, NodeResolutionInfo>();

    private final Map<String, Long> tierOfNode = new ConcurrentHashMap<String, Long>();

    private final Map<String, List<Object>> received = new ConcurrentHashMap<String, List<Object>>();

    private final String controllerGuid = UUID.randomUUID().toString();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        new ControllerStandIn().start(port);
        System.out.println("Controller stand-in listening on port " + port);
    }

    /** Starts serving on the port of this machine and returns the server. */
    public HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/controller", this::handle);
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = read(exchange.getRequestBody());
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        String suffix = path.substring(path.lastIndexOf('/') + 1);
        try {
            if (contentType != null && contentType.contains("octet-stream") && path.startsWith("/controller/instance/")) {
                Map<String, Object> request = ABinaryControllerRequest.decodePayload(body);
                keep(suffix, request);
                Map<String, Object> answer = answerBinary(suffix, request);
                reply(exchange, 200, "application/octet-stream", ABinaryControllerRequest.encodePayload(answer));
            } else if (path.startsWith("/controller/instance/")) {
                keep(suffix, body);
                reply(exchange, 200, "text/xml", answerXml(suffix, body));
            } else {
                keep(suffix, body);
                reply(exchange, 200, "text/plain", "");
            }
        } catch (Exception e) {
            reply(exchange, 500, "text/plain", String.valueOf(e));
        }
    }

    /** Keeps a request and prints a line for it. */
    private void keep(String suffix, Object request) {
        received.computeIfAbsent(suffix, k -> new java.util.concurrent.CopyOnWriteArrayList<Object>()).add(request);
        String text = String.valueOf(request);
        System.out.println("[controller] " + suffix + " " + (text.length() > 2000 ? text.substring(0, 2000) + "..." : text));
    }

    /** The requests received at a path ending in the suffix, in order: payload maps or XML bodies. */
    public List<Object> received(String suffix) {
        List<Object> requests = received.get(suffix);
        return requests == null ? new ArrayList<Object>() : new ArrayList<Object>(requests);
    }

    /** The business transactions registered: internal name to id. */
    public Map<String, Long> businessTransactions() {
        return new HashMap<String, Long>(btIds);
    }

    /** The backends registered: exit point type and display name to id. */
    public Map<String, Long> backends() {
        return new HashMap<String, Long>(backendIds);
    }

    /** The backends resolved to a tier: backend id to the resolution. */
    public Map<Long, NodeResolutionInfo> resolutions() {
        return new HashMap<Long, NodeResolutionInfo>(resolutions);
    }

    @SuppressWarnings("unchecked")
    /** The default transaction match point configuration, in the XML form TransactionConfigChannel reads. */
    static final String DEFAULT_MATCH_POINT_CONFIGURATIONS = "<transaction-match-point-configurations>"
            + defaultEntryPoint("servlet-entry-points") + defaultEntryPoint("native-web-entry-points")
            + defaultEntryPoint("python-web-entry-points") + "</transaction-match-point-configurations>";

    private static String defaultEntryPoint(String tag) {
        return "<" + tag + "><enabled>true</enabled><discovery-config><enabled>true</enabled><naming-scheme>uri</naming-scheme>"
                + "<properties><property name=\"uri-length\" value=\"first-n-segments\"/><property name=\"segment-length\" value=\"2\"/></properties>"
                + "</discovery-config></" + tag + ">";
    }

    public Map<String, Object> answerBinary(String suffix, Map<String, Object> request) {
        Map<String, Object> answer = new HashMap<String, Object>();
        answer.put("status-success", Boolean.TRUE);
        if ("btregistration".equals(suffix)) {
            Object transactions = request.get("business-transactions");
            if (transactions instanceof Collection) {
                List<BusinessTransaction> registered = new ArrayList<BusinessTransaction>();
                for (BusinessTransaction bt : (Collection<BusinessTransaction>) transactions) {
                    Long id = btIds.get(bt.getInternalName());
                    if (id == null) {
                        id = Long.valueOf(ids.getAndIncrement());
                        btIds.put(bt.getInternalName(), id);
                    }
                    bt.setId(id.longValue());
                    registered.add(bt);
                }
                answer.put("business-transactions", registered);
            }
            Object backends = request.get("unregistered-backends");
            if (backends instanceof Collection) {
                List<UnresolvedBackendCallInfo> registered = new ArrayList<UnresolvedBackendCallInfo>();
                for (UnresolvedBackendCallInfo backend : (Collection<UnresolvedBackendCallInfo>) backends) {
                    backend.setId(idOf(backendIds, backend.getExitPointType() + ":" + backend.getDisplayName()));
                    registered.add(backend);
                }
                answer.put("registered-backends", registered);
            }
            // backends that the sending node resolved to itself: they resolve to its tier
            Object selfResolved = request.get("self-resolved-backend-ids");
            String node = String.valueOf(request.get("component-node-id"));
            if (selfResolved instanceof Collection && tierOfNode.containsKey(node)) {
                for (Long backend : (Collection<Long>) selfResolved) {
                    resolutions.put(backend, new NodeResolutionInfo(backend, tierOfNode.get(node), Long.parseLong(node), null));
                }
            }
            Object diagnostics = request.get("application-diagnostic-data");
            if (diagnostics instanceof Collection) {
                Map<ApplicationDiagnosticDataType, Map<String, Long>> byType =
                        new EnumMap<ApplicationDiagnosticDataType, Map<String, Long>>(ApplicationDiagnosticDataType.class);
                for (ApplicationDiagnosticData add : (Collection<ApplicationDiagnosticData>) diagnostics) {
                    Map<String, Long> names = byType.get(add.getDiagnosticType());
                    if (names == null) {
                        names = new HashMap<String, Long>();
                        byType.put(add.getDiagnosticType(), names);
                    }
                    names.put(add.getName(), Long.valueOf(ids.getAndIncrement()));
                }
                answer.put("application-diagnostic-data", byType);
            }
        } else if ("appagentconfig".equals(suffix)) {
            Object node = request.get("component-node-id");
            answer.put("component-node-id", node != null ? node : String.valueOf(ids.getAndIncrement()));
            // the ids of the application and the tier the node is in, and the GUIDs and version the controller always sends
            answer.put("application-id", String.valueOf(idOf("application:" + request.get("application-name"))));
            long tier = idOf("tier:" + request.get("application-name") + "/" + request.get("application-component-name"));
            answer.put("application-component-id", String.valueOf(tier));
            tierOfNode.put(String.valueOf(answer.get("component-node-id")), Long.valueOf(tier));
            // every backend resolution held: one absent from it goes back to unresolved
            answer.put("unresolved-backend-call-infos", new HashMap<Long, NodeResolutionInfo>(resolutions));
            answer.put("account-guid", UUID.nameUUIDFromBytes("stand-in-account".getBytes(StandardCharsets.UTF_8)).toString());
            answer.put("controller-guid", controllerGuid);
            if (request.get("agent-version") != null) {
                // a controller is at least as new as the agents that report to it
                answer.put("controller-version", String.valueOf(request.get("agent-version")));
            }
            // the tier's transaction match point configuration (TransactionConfigChannel reads it):
            // servlet and native web entry points enabled, BTs discovered and named by URI
            answer.put("transaction-match-point-configurations", DEFAULT_MATCH_POINT_CONFIGURATIONS);
            // always sent by the controller: the business transactions with analytics enabled
            answer.put("analytics-enabled-transactions",
                    new LatestConfigChangeInfo<Set<Long>>(System.currentTimeMillis(), new HashSet<Long>()));
        } else if ("transient-events".equals(suffix)) {
            answer.put("operations", new ArrayList<Object>());
        }
        return answer;
    }

    public String answerXml(String suffix, String body) throws Exception {
        StringBuilder answer = new StringBuilder("<response>");
        if ("metricregistration".equals(suffix)) {
            answer.append("<execution-code>0</execution-code><registered-metrics>");
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(body)));
            NodeList metrics = doc.getElementsByTagName("metric");
            for (int i = 0; i < metrics.getLength(); i++) {
                String name = ((Element) metrics.item(i)).getAttribute("name");
                Long id = metricIds.get(name);
                if (id == null) {
                    id = Long.valueOf(ids.getAndIncrement());
                    metricIds.put(name, id);
                }
                answer.append("<metric name=\"").append(escape(name)).append("\" id=\"").append(id).append("\"/>");
            }
            answer.append("</registered-metrics>");
        } else if ("currenttime".equals(suffix)) {
            answer.append("<timestamp>").append(System.currentTimeMillis()).append("</timestamp>");
        } else if (suffix.startsWith("systemagent")) {
            answer.append("<response-code>0</response-code><machine-id>").append(ids.getAndIncrement())
                    .append("</machine-id><application-component-node-id>").append(ids.getAndIncrement())
                    .append("</application-component-node-id><account-key>stand-in-account-key</account-key>");
        }
        return answer.append("</response>").toString();
    }

    private long idOf(String entity) {
        return idOf(entityIds, entity);
    }

    private long idOf(Map<String, Long> entityIds, String entity) {
        Long id = entityIds.get(entity);
        if (id == null) {
            Long made = Long.valueOf(ids.getAndIncrement());
            id = entityIds.putIfAbsent(entity, made);
            if (id == null) {
                id = made;
            }
        }
        return id.longValue();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void reply(HttpExchange exchange, int status, String contentType, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
