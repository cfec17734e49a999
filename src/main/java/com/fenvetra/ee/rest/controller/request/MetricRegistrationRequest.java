package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.controller.api.constants.AgentType;
import com.fenvetra.ee.controller.api.constants.MetricClusterRollupType;
import com.fenvetra.ee.controller.api.constants.MetricHoleHandlingType;
import com.fenvetra.ee.controller.api.constants.MetricTimeRollupType;
import com.fenvetra.ee.controller.api.dto.RawMetricIdentifier;
import com.fenvetra.ee.rest.RequestReadException;
import com.fenvetra.ee.rest.ResponseReadException;
import com.fenvetra.ee.rest.controller.request.spi.IMetricRegistrationRequest;
import com.fenvetra.ee.util.logging.ILogger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * Registers metric names at "/controller/instance/id/metricregistration".
 * <p>
 * The request carries the argument "metrics" holding one {@code <metric name time-rollup
 * cluster-rollup hole-handling/>} per metric, and "agent-type". The controller answers with
 * "execution-code" (0 on success), "execution-output", "registered-metrics" holding
 * {@code <metric name id/>} elements and "invalid-metrics" holding {@code <metric name/>} elements.
 */
public class MetricRegistrationRequest extends AControllerRequest implements IMetricRegistrationRequest {

    public static final String METRIC_REGISTRATION_SUFFIX = "metricregistration";

    static final String METRICS = "metrics";

    static final String METRIC = "metric";

    static final String REGISTERED_METRICS = "registered-metrics";

    static final String INVALID_METRICS = "invalid-metrics";

    static final String EXECUTION_CODE = "execution-code";

    static final String EXECUTION_OUTPUT = "execution-output";

    static final String COMPONENT_NODE_ID = "component-node-id";

    public MetricRegistrationRequest(ILogger logger, String controllerHost, int port, String machineId) {
        super(controllerHost, port, machineId, logger);
        this.url = this.url + "/" + METRIC_REGISTRATION_SUFFIX;
    }

    /**
     * Reads the controller's answer.
     */
    public MetricRegistrationRequest(String responseBody, ILogger logger) throws ResponseReadException {
        super(logger);
        readXMLResponse(responseBody);
    }

    public MetricRegistrationRequest(HttpServletRequest servletRequest, ILogger logger) throws RequestReadException {
        super(servletRequest, logger);
    }

    @Override
    public long getComponentNodeId() {
        String id = getValueForArgument(COMPONENT_NODE_ID);
        try {
            // A missing or non-numeric id gives 0; surrounding spaces are trimmed, so " 42 " reads
            // as 42.
            return id == null ? 0 : Long.parseLong(id.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @Override
    public void setComponentNodeId(String componentNodeId) {
        addArgumentWithNoAttributes(COMPONENT_NODE_ID, componentNodeId);
    }

    @Override
    public void setUnregisteredMetrics(List<RawMetricIdentifier> metrics, AgentType agentType) {
        try {
            // A fresh DOM document is used only to create the elements; the finished metrics
            // element is handed to addXMLArgument.
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element metricsElement = doc.createElement(METRICS);
            for (RawMetricIdentifier metric : metrics) {
                Element element = doc.createElement(METRIC);
                element.setAttribute("name", metric.getName());
                // Rollup and hole handling attributes are written only when set;
                // getUnregisteredMetrics maps an absent attribute back to null, so null survives
                // the round trip.
                if (metric.getTimeRollupType() != null) {
                    element.setAttribute("time-rollup", metric.getTimeRollupType().name());
                }
                if (metric.getClusterRollupType() != null) {
                    element.setAttribute("cluster-rollup", metric.getClusterRollupType().name());
                }
                if (metric.getHoleHandlingType() != null) {
                    element.setAttribute("hole-handling", metric.getHoleHandlingType().name());
                }
                metricsElement.appendChild(element);
            }
            addXMLArgument(METRICS, metricsElement);
        } catch (ParserConfigurationException e) {
            // Turned into an unchecked exception, so callers need no throws clause.
            throw new IllegalStateException(e);
        }
        // The agent type is optional; when it is null no "agent-type" argument is added.
        if (agentType != null) {
            addArgumentWithNoAttributes("agent-type", agentType.name());
        }
    }

    @Override
    public List<RawMetricIdentifier> getUnregisteredMetrics() {
        List<RawMetricIdentifier> metrics = new ArrayList<RawMetricIdentifier>();
        for (Element element : metricElements(METRICS)) {
            // DOM returns an empty string for a missing attribute, which enumOrNull turns into
            // null; a missing name stays an empty string.
            metrics.add(new RawMetricIdentifier(element.getAttribute("name"),
                    enumOrNull(MetricTimeRollupType.class, element.getAttribute("time-rollup")),
                    enumOrNull(MetricClusterRollupType.class, element.getAttribute("cluster-rollup")),
                    enumOrNull(MetricHoleHandlingType.class, element.getAttribute("hole-handling"))));
        }
        return metrics;
    }

    @Override
    public Map<String, String> getRegisteredMetrics() {
        // Keeps document order; if a name appears twice, the later id wins.
        Map<String, String> registered = new LinkedHashMap<String, String>();
        for (Element element : metricElements(REGISTERED_METRICS)) {
            registered.put(element.getAttribute("name"), element.getAttribute("id"));
        }
        return registered;
    }

    @Override
    public List<String> getInvalidMetrics() {
        // Duplicates are kept, in document order.
        List<String> invalid = new ArrayList<String>();
        for (Element element : metricElements(INVALID_METRICS)) {
            invalid.add(element.getAttribute("name"));
        }
        return invalid;
    }

    @Override
    public int getExecutionCode() {
        String code = getValueForArgument(EXECUTION_CODE);
        // A missing code counts as 0, which is success; only a present but non-numeric code gives
        // -1.
        if (code == null) {
            return 0;
        }
        try {
            return Integer.parseInt(code.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    @Override
    public String getExecutionOutput() {
        return getValueForArgument(EXECUTION_OUTPUT);
    }

    @Override
    public boolean isContextualLoggingEnabled() {
        // True only for "true" in any letter case; a missing argument gives false.
        return Boolean.parseBoolean(getValueForArgument("contextual-logging"));
    }

    private List<Element> metricElements(String argumentName) {
        List<Element> elements = new ArrayList<Element>();
        Element holder = getXMLValueForArgument(argumentName);
        // No such argument gives an empty list, never null.
        if (holder == null) {
            return elements;
        }
        // Searches all descendants, not only direct children, so nested metric elements are picked
        // up too.
        NodeList children = holder.getElementsByTagName(METRIC);
        for (int i = 0; i < children.getLength(); i++) {
            Node node = children.item(i);
            if (node instanceof Element) {
                elements.add((Element) node);
            }
        }
        return elements;
    }

    private static <E extends Enum<E>> E enumOrNull(Class<E> type, String name) {
        // An empty name means the attribute was absent.
        if (name == null || name.isEmpty()) {
            return null;
        }
        try {
            // The name must match the constant exactly, including case; an unknown name gives null
            // instead of failing the whole read.
            return Enum.valueOf(type, name);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
