package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.events.ResponsePiggyBackObject;
import com.fenvetra.ee.rest.RequestReadException;
import com.fenvetra.ee.rest.ResponseReadException;
import com.fenvetra.ee.rest.controller.request.spi.AppAgentConfigRequestConstants;
import com.fenvetra.ee.rest.controller.request.spi.AppAgentRequestConstants;
import com.fenvetra.ee.rest.controller.request.spi.IAgentRequest;
import com.fenvetra.ee.util.logging.ILogger;
import com.fenvetra.ee.util.spi.IHttpExecutionResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;

/**
 * A controller request whose content is a keyed payload: a map from key to a serializable value.
 * <p>
 * Encoding, the same both ways: the map ({@code HashMap<String, Object>}) is written with Java
 * object serialization and the bytes are sent as Base64 text with content type
 * {@code application/octet-stream}. The controller answers a binary request with a payload in the
 * same encoding, which the response constructor reads back; the answer carries
 * "status-success"/"status-message" and may carry a piggyback object.
 * Classes are resolved through the thread's context class loader, which the request factory sets
 * to the agent's own loader while it builds a response.
 */
public abstract class ABinaryControllerRequest extends AControllerRequest implements IAgentRequest {

    public static final String BINARY_CONTENT_TYPE = "application/octet-stream";

    /** Payload key of the account key on a binary request. */
    public static final String ACCOUNT_KEY_PAYLOAD = "account-key";

    protected Map<String, Object> payload = new HashMap<String, Object>();

    /**
     * The classes a payload may hold: the JDK's values and collections and this product's own types;
     * a stream naming any other class is refused.
     */
    private static final ObjectInputFilter PAYLOAD_CLASSES = ObjectInputFilter.Config.createFilter(
            "java.lang.*;java.util.**;java.math.*;com.fenvetra.**;com.appdynamics.**;!*");

    /**
     * A request to build on the controller side, or an empty request.
     */
    public ABinaryControllerRequest(ILogger logger) {
        super(logger);
    }

    /**
     * A request sent to "/controller/instance/machineId"; the subclass appends its own path.
     */
    public ABinaryControllerRequest(String controllerHost, int port, String machineId, ILogger logger) {
        super(controllerHost, port, machineId, logger);
    }

    /**
     * Reads the controller's answer to a request of this type.
     *
     * @throws ResponseReadException when the call failed or the body is not a payload
     */
    public ABinaryControllerRequest(IHttpExecutionResponse response, ILogger logger) throws ResponseReadException {
        super(logger);
        readResponse(response);
    }

    /**
     * Replaces the payload with the one the controller answered.
     *
     * @throws ResponseReadException when the call failed or the body is not a payload
     */
    protected void readResponse(IHttpExecutionResponse response) throws ResponseReadException {
        if (response == null) {
            throw new ResponseReadException("No response");
        }
        if (response.isExceptionHappened() || response.isStatusNotOk()) {
            throw new ResponseReadException("Request failed: " + response.getExceptionMessage());
        }
        this.payload = decodePayload(response.getResponseBody());
    }

    /**
     * Reads an incoming request on the controller side.
     */
    public ABinaryControllerRequest(HttpServletRequest servletRequest, ILogger logger) throws RequestReadException {
        super(servletRequest, logger);
        try {
            this.payload = decodePayload(requestBody);
        } catch (ResponseReadException e) {
            throw new RequestReadException("Could not read payload of " + url, e);
        }
    }

    /**
     * Name of the request used in log lines.
     */
    protected abstract String getName();

    @Override
    public Map<String, Object> getPayload() {
        return payload;
    }

    @Override
    public void setPayload(Map<String, Object> payload) {
        this.payload = payload;
    }

    @Override
    protected String getContentType() {
        return BINARY_CONTENT_TYPE;
    }

    @Override
    protected String getRequestBody() {
        return encodePayload(payload);
    }

    @Override
    public String getAccountKey() {
        return (String) payload.get(ACCOUNT_KEY_PAYLOAD);
    }

    @Override
    public void setAccountKey(String value) {
        if (value == null) {
            payload.remove(ACCOUNT_KEY_PAYLOAD);
        } else {
            payload.put(ACCOUNT_KEY_PAYLOAD, value);
        }
    }

    // ---- node of the sending agent ----

    public long getComponentNodeId() {
        Object value = payload.get(AppAgentRequestConstants.COMPONENT_NODE_ID);
        if (value == null) {
            return 0;
        }
        try {
            return Long.parseLong(value.toString().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public void setComponentNodeId(String componentNodeId) {
        payload.put(AppAgentRequestConstants.COMPONENT_NODE_ID, componentNodeId);
    }

    // ---- status of an answer ----

    @Override
    public boolean isStatusSuccess() {
        Object success = payload.get(AppAgentRequestConstants.STATUS_SUCCESS);
        return success == null || Boolean.TRUE.equals(success) || "true".equals(success);
    }

    @Override
    public String getStatusMessage() {
        return (String) payload.get(AppAgentRequestConstants.STATUS_MESSAGE);
    }

    @Override
    public void setStatus(boolean success, String message) {
        payload.put(AppAgentRequestConstants.STATUS_SUCCESS, Boolean.valueOf(success));
        payload.put(AppAgentRequestConstants.STATUS_MESSAGE, message);
    }

    @Override
    public boolean isContextualLoggingEnabled() {
        return Boolean.TRUE.equals(payload.get(AppAgentRequestConstants.CONTEXTUAL_LOGGING));
    }

    @Override
    public void setContextualLoggingEnabled(boolean contextualLoggingEnabled) {
        payload.put(AppAgentRequestConstants.CONTEXTUAL_LOGGING, Boolean.valueOf(contextualLoggingEnabled));
    }

    @Override
    public ResponsePiggyBackObject getPiggyBackObject() {
        return (ResponsePiggyBackObject) payload.get(AppAgentConfigRequestConstants.PIGGYBACK_OBJECT);
    }

    @Override
    public void setPiggyBackObject(ResponsePiggyBackObject piggyBackObject) {
        payload.put(AppAgentConfigRequestConstants.PIGGYBACK_OBJECT, piggyBackObject);
    }

    @Override
    public void logRequest(boolean agentSide) {
        if (logger != null && logger.isDebugEnabled()) {
            logger.debug((agentSide ? "Sending " : "Received ") + getName() + " request " + url + " : " + toStringPayload());
        }
    }

    @Override
    public void logResponse(int length, boolean agentSide) {
        if (logger != null && logger.isDebugEnabled()) {
            logger.debug((agentSide ? "Received " : "Sending ") + getName() + " response of " + length + " characters");
        }
    }

    /**
     * The payload in readable form, keys sorted.
     */
    public String toStringPayload() {
        Map<String, Object> sorted = new TreeMap<String, Object>();
        for (Map.Entry<String, Object> entry : payload.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof Object[]) {
                value = java.util.Arrays.deepToString((Object[]) value);
            } else if (value instanceof long[]) {
                value = java.util.Arrays.toString((long[]) value);
            }
            sorted.put(entry.getKey(), value);
        }
        return sorted.toString();
    }

    @Override
    public String toString() {
        return getName() + "[url=" + url + ", payload=" + toStringPayload() + "]";
    }

    // ---- encoding ----

    /**
     * Writes a payload as Base64 text of its Java serialization.
     */
    public static String encodePayload(Map<String, Object> payload) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(new HashMap<String, Object>(payload));
            out.close();
            return Base64.getEncoder().encodeToString(bytes.toByteArray());
        } catch (IOException e) {
            throw new IllegalStateException("Payload value is not serializable: " + e.getMessage(), e);
        }
    }

    /**
     * Reads a payload written by {@link #encodePayload(Map)}; an empty body gives an empty payload.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> decodePayload(String body) throws ResponseReadException {
        if (body == null || body.trim().isEmpty()) {
            return new HashMap<String, Object>();
        }
        try {
            byte[] bytes = Base64.getDecoder().decode(body.replaceAll("\\s", "").getBytes(StandardCharsets.US_ASCII));
            ObjectInputStream in = new ContextClassLoaderObjectInputStream(new ByteArrayInputStream(bytes));
            in.setObjectInputFilter(PAYLOAD_CLASSES);
            try {
                Object read = in.readObject();
                if (!(read instanceof Map)) {
                    throw new ResponseReadException("Payload is not a map but " + (read == null ? "null" : read.getClass().getName()));
                }
                return (Map<String, Object>) read;
            } finally {
                in.close();
            }
        } catch (IllegalArgumentException e) {
            throw new ResponseReadException("Payload is not Base64 text", e);
        } catch (IOException e) {
            throw new ResponseReadException(e);
        } catch (ClassNotFoundException e) {
            throw new ResponseReadException(e);
        }
    }

    /**
     * Resolves classes through the thread's context class loader, falling back to the default.
     */
    private static final class ContextClassLoaderObjectInputStream extends ObjectInputStream {

        ContextClassLoaderObjectInputStream(InputStream in) throws IOException {
            super(in);
        }

        @Override
        protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            if (loader != null) {
                try {
                    return Class.forName(desc.getName(), false, loader);
                } catch (ClassNotFoundException ignored) {
                    // fall back to the default resolution
                }
            }
            return super.resolveClass(desc);
        }
    }
}
