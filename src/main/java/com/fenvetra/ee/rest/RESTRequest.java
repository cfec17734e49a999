package com.fenvetra.ee.rest;

import com.fenvetra.ee.util.httpclient.HttpExecutionResponse;
import com.fenvetra.ee.util.httpclient.SimpleHttpClientWrapper;
import com.fenvetra.ee.util.logging.ILogger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.HttpServletRequest;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

/**
 * A request sent over HTTP(S) to a path of the controller.
 * <p>
 * An XML request carries named arguments: the body is a {@code <request>} element with one child
 * element per argument, named after the argument. A text argument is the child's text plus its
 * attributes; an XML argument is the child element itself with the elements inside it. The
 * controller answers with the same form under a {@code <response>} element, which the response
 * constructors read back with {@link #addArgumentsFromXMLPayload(Document)} and
 * {@link #createSimpleArguments()}. Binary requests override the body (see
 * ABinaryControllerRequest).
 */
public abstract class RESTRequest {

    public static final String XML_CONTENT_TYPE = "text/xml";

    public static final String REQUEST_ROOT = "request";

    public static final String HOST_HEADER = "Host";

    /** Consecutive connection errors by request class, reset on the first successful send. */
    private static final Map<Class<?>, ConnectionErrors> connectionErrors = new ConcurrentHashMap<Class<?>, ConnectionErrors>();

    /** Time after the last connection error at which a held-back request type may try again. */
    public static final long PROBE_INTERVAL_MILLIS = 60 * 1000L;

    /** The path of this request on the controller, for example "/controller/instance/42/metricdata". */
    protected String url;

    protected final ILogger logger;

    protected SimpleHttpClientWrapper httpClientWrapper;

    protected final List<RESTArgument> requestArguments = new ArrayList<RESTArgument>();

    /** Body of an incoming request as it was read on the receiving side; null on the sending side. */
    protected String requestBody;

    /** Keyed payload of an XML request, set only for its Host header. */
    private Map<String, Object> payload;

    protected RESTRequest(String url, SimpleHttpClientWrapper httpClientWrapper, ILogger logger) {
        this.url = url;
        this.httpClientWrapper = httpClientWrapper;
        this.logger = logger;
    }

    protected RESTRequest(SimpleHttpClientWrapper httpClientWrapper, ILogger logger) {
        this((String) null, httpClientWrapper, logger);
    }

    /**
     * Reads an incoming request: its path and its body. A body in XML form becomes the request's
     * arguments.
     */
    protected RESTRequest(HttpServletRequest servletRequest, SimpleHttpClientWrapper httpClientWrapper, ILogger logger)
            throws RequestReadException {
        this(servletRequest.getRequestURI(), httpClientWrapper, logger);
        try {
            requestBody = readFully(servletRequest.getInputStream());
        } catch (IOException e) {
            throw new RequestReadException("Could not read request body of " + url, e);
        }
        if (requestBody.trim().startsWith("<")) {
            try {
                addArgumentsFromXMLPayload(parseXml(requestBody));
                createSimpleArguments();
            } catch (Exception e) {
                throw new RequestReadException("Could not parse request body of " + url, e);
            }
        }
    }

    /**
     * Sends this request through the given client instead of the shared one.
     */
    public void setHttpClient(SimpleHttpClientWrapper httpClientWrapper) {
        this.httpClientWrapper = httpClientWrapper;
    }

    public String getUrl() {
        return url;
    }

    /**
     * The keyed payload of a binary request; for an XML request null unless one was set (the
     * reverse proxy's Host header).
     */
    public Map<String, Object> getPayload() {
        return payload;
    }

    public void setPayload(Map<String, Object> payload) {
        this.payload = payload;
    }

    public List<RESTArgument> getRequestArguments() {
        return requestArguments;
    }

    /**
     * Sends the request and returns the controller's answer. While
     * {@link #isRequestOverConnectionLimit(int)} holds for the consecutive connection errors of
     * this request type, a send is held back and answered with a connection-limit response; one
     * send goes through as a probe when the last error is {@link #PROBE_INTERVAL_MILLIS} old.
     */
    public HttpExecutionResponse sendRequest() {
        ConnectionErrors errors = connectionErrors.get(getClass());
        if (errors == null) {
            connectionErrors.putIfAbsent(getClass(), new ConnectionErrors());
            errors = connectionErrors.get(getClass());
        }
        int count = errors.count.get();
        if (count > 0 && isRequestOverConnectionLimit(count)
                && System.currentTimeMillis() - errors.lastErrorAt < PROBE_INTERVAL_MILLIS) {
            return HttpExecutionResponse.connectionLimitActive("Request " + url + " held back after "
                    + count + " consecutive connection errors");
        }
        logRequest(true);
        String body = getRequestBody();
        HttpExecutionResponse response = httpClientWrapper.executePost(url, body, getContentType(), getRequestHeaders());
        if (response.isExceptionHappened()) {
            errors.lastErrorAt = System.currentTimeMillis();
            errors.count.incrementAndGet();
        } else {
            errors.count.set(0);
            String responseBody = response.getResponseBody();
            logResponse(responseBody == null ? 0 : responseBody.length(), true);
        }
        return response;
    }

    /** Consecutive connection errors of one request type. */
    private static final class ConnectionErrors {
        final AtomicInteger count = new AtomicInteger();
        volatile long lastErrorAt;
    }

    /**
     * Whether a request that saw this many consecutive connection errors is held back.
     */
    protected boolean isRequestOverConnectionLimit(int errors) {
        return false;
    }

    protected String getContentType() {
        return XML_CONTENT_TYPE;
    }

    /**
     * Headers sent with the request: the Host header when the payload names one.
     */
    protected Map<String, String> getRequestHeaders() {
        Map<String, String> headers = new HashMap<String, String>();
        Map<String, Object> payload = getPayload();
        if (payload != null && payload.get(HOST_HEADER) != null) {
            headers.put(HOST_HEADER, String.valueOf(payload.get(HOST_HEADER)));
        }
        return headers;
    }

    /**
     * The body sent to the controller: the arguments as XML.
     */
    protected String getRequestBody() {
        try {
            Document doc = newDocumentBuilder().newDocument();
            Element root = doc.createElement(REQUEST_ROOT);
            doc.appendChild(root);
            for (RESTArgument argument : requestArguments) {
                if (argument.getType() == RESTArgumentType.XML && argument.getXmlValue() != null) {
                    Element imported = (Element) doc.importNode(argument.getXmlValue(), true);
                    if (argument.getName().equals(imported.getTagName())) {
                        root.appendChild(imported);
                    } else {
                        Element holder = doc.createElement(argument.getName());
                        holder.appendChild(imported);
                        root.appendChild(holder);
                    }
                } else {
                    Element element = doc.createElement(argument.getName());
                    for (Map.Entry<String, String> attr : argument.getAttributes().entrySet()) {
                        if (attr.getValue() != null) {
                            element.setAttribute(attr.getKey(), attr.getValue());
                        }
                    }
                    if (argument.getValue() != null) {
                        element.setTextContent(argument.getValue());
                    }
                    root.appendChild(element);
                }
            }
            return toXmlString(doc);
        } catch (Exception e) {
            throw new IllegalStateException("Could not write request " + url, e);
        }
    }

    // ---- arguments ----

    /**
     * Sets a text argument, replacing one of the same name.
     */
    public void addArgumentWithNoAttributes(String name, String value) {
        removeArgument(name);
        requestArguments.add(new RESTArgument(name, value));
    }

    /**
     * Sets an argument that carries only attributes, replacing one of the same name.
     */
    public void addArgumentWithAttributesOnly(String name, Map<String, String> attributes) {
        removeArgument(name);
        requestArguments.add(new RESTArgument(name, attributes));
    }

    /**
     * Sets an XML argument, replacing one of the same name; the element is sent inside an element
     * named after the argument.
     */
    public void addXMLArgument(String name, Element element) {
        removeArgument(name);
        requestArguments.add(new RESTArgument(name, element));
    }

    protected void removeArgument(String name) {
        for (int i = requestArguments.size() - 1; i >= 0; i--) {
            if (name.equals(requestArguments.get(i).getName())) {
                requestArguments.remove(i);
            }
        }
    }

    protected RESTArgument getArgument(String name) {
        for (RESTArgument argument : requestArguments) {
            if (name.equals(argument.getName())) {
                return argument;
            }
        }
        return null;
    }

    /**
     * The text of the named argument, or null when it is missing or not text.
     */
    public String getValueForArgument(String name) {
        RESTArgument argument = getArgument(name);
        if (argument == null || argument.getType() != RESTArgumentType.STRING) {
            return null;
        }
        return argument.getValue();
    }

    /**
     * The element of the named XML argument (the element named after the argument), or null.
     */
    public Element getXMLValueForArgument(String name) {
        RESTArgument argument = getArgument(name);
        if (argument == null || argument.getType() != RESTArgumentType.XML) {
            return null;
        }
        return argument.getXmlValue();
    }

    /**
     * The attributes of the named argument of the given type, or null when there is none.
     */
    public Map<String, String> getNameValueAttributeMapForArgument(String name, RESTArgumentType type) {
        RESTArgument argument = getArgument(name);
        if (argument == null || argument.getType() != type) {
            return null;
        }
        if (type == RESTArgumentType.XML) {
            return attributesOf(argument.getXmlValue());
        }
        return argument.getAttributes();
    }

    /**
     * Adds every child element of the document's root as an XML argument named after the element.
     */
    protected void addArgumentsFromXMLPayload(Document xmlDoc) {
        Element root = xmlDoc.getDocumentElement();
        if (root == null) {
            return;
        }
        NodeList children = root.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child instanceof Element) {
                Element element = (Element) child;
                removeArgument(element.getTagName());
                requestArguments.add(new RESTArgument(element.getTagName(), element));
            }
        }
    }

    /**
     * Turns every XML argument without child elements into a text argument with the element's
     * text and attributes.
     */
    protected void createSimpleArguments() {
        for (int i = 0; i < requestArguments.size(); i++) {
            RESTArgument argument = requestArguments.get(i);
            Element element = argument.getXmlValue();
            if (argument.getType() != RESTArgumentType.XML || element == null || hasChildElements(element)) {
                continue;
            }
            RESTArgument simple = new RESTArgument(argument.getName(), attributesOf(element));
            String text = element.getTextContent();
            simple.setValue(text == null || text.isEmpty() && element.getChildNodes().getLength() == 0 ? null : text);
            requestArguments.set(i, simple);
        }
    }

    private static boolean hasChildElements(Element element) {
        NodeList children = element.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            if (children.item(i) instanceof Element) {
                return true;
            }
        }
        return false;
    }

    private static Map<String, String> attributesOf(Element element) {
        Map<String, String> attributes = new LinkedHashMap<String, String>();
        if (element == null) {
            return attributes;
        }
        NamedNodeMap map = element.getAttributes();
        for (int i = 0; i < map.getLength(); i++) {
            Node attr = map.item(i);
            attributes.put(attr.getNodeName(), attr.getNodeValue());
        }
        return attributes;
    }

    /**
     * Reads the controller's XML answer into this request's arguments.
     *
     * @throws ResponseReadException when the body is missing or not XML
     */
    protected void readXMLResponse(String responseBody) throws ResponseReadException {
        if (responseBody == null || responseBody.trim().isEmpty()) {
            throw new ResponseReadException("Empty response from controller");
        }
        try {
            addArgumentsFromXMLPayload(parseXml(responseBody));
            createSimpleArguments();
        } catch (SAXException e) {
            throw new ResponseReadException("Error parsing XML reading REST response", e);
        } catch (IOException e) {
            throw new ResponseReadException("Error reading REST response", e);
        } catch (ParserConfigurationException e) {
            throw new ResponseReadException("Error reading REST response, parser configuration error", e);
        }
    }

    // ---- logging hooks ----

    public void logRequest(boolean agentSide) {
    }

    public void logResponse(int length, boolean agentSide) {
    }

    // ---- helpers ----

    protected static Document parseXml(String xml) throws ParserConfigurationException, SAXException, IOException {
        return newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    }

    private static DocumentBuilder newDocumentBuilder() throws ParserConfigurationException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return factory.newDocumentBuilder();
    }

    protected static String toXmlString(Document doc) throws Exception {
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        StringWriter writer = new StringWriter();
        transformer.transform(new DOMSource(doc), new StreamResult(writer));
        return writer.toString();
    }

    protected static String readFully(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[url=" + url + ", arguments=" + requestArguments + "]";
    }
}
