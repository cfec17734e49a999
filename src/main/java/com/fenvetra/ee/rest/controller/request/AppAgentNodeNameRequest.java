package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.rest.RequestReadException;
import com.fenvetra.ee.rest.ResponseReadException;
import com.fenvetra.ee.rest.controller.request.spi.IAppAgentNodeNameRequest;
import com.fenvetra.ee.util.logging.ILogger;
import com.fenvetra.ee.util.spi.IHttpExecutionResponse;

import javax.servlet.http.HttpServletRequest;

/**
 * Asks "/controller/instance/id/nodename" for the node name to use; the answer carries it under
 * "node-name".
 */
public class AppAgentNodeNameRequest extends ABinaryControllerRequest implements IAppAgentNodeNameRequest {

    public static final String NODE_NAME_SUFFIX = "nodename";

    /**
     * These are payload keys. Each setter and its getter share one key, so renaming a key leaves
     * values written under the old name out of the getter's reach.
     */
    static final String COMPONENT_NAME = "application-component-name";

    static final String NODE_NAME_PREFIX = "node-name-prefix";

    static final String NODE_NAME = "node-name";

    public AppAgentNodeNameRequest(ILogger logger, String controllerHost, int port, String machineId) {
        super(controllerHost, port, machineId, logger);
        // Appends to the url the superclass built, so the request goes to that path plus
        // "/nodename".
        this.url = this.url + "/" + NODE_NAME_SUFFIX;
    }

    /**
     * Reads the controller's answer; an answer that cannot be read gives a request whose status is
     * not successful and whose status message tells why.
     */
    public AppAgentNodeNameRequest(IHttpExecutionResponse response, ILogger logger) {
        super(logger);
        try {
            readResponse(response);
        } catch (ResponseReadException e) {
            logger.warn("Could not read node name response: " + e.getMessage());
            // The failure is recorded on the request instead of thrown, so callers must check the
            // status before trusting getNodeName.
            setStatus(false, e.getMessage());
        }
    }

    public AppAgentNodeNameRequest(HttpServletRequest servletRequest, ILogger logger) throws RequestReadException {
        super(servletRequest, logger);
    }

    @Override
    protected String getName() {
        return "Node Name";
    }

    @Override
    public void setApplicationComponentName(String componentName) {
        payload.put(COMPONENT_NAME, componentName);
    }

    @Override
    public String getApplicationComponentName() {
        // The cast throws ClassCastException if a value other than a String sits under this key.
        return (String) payload.get(COMPONENT_NAME);
    }

    @Override
    public void setNodeNamePrefix(String nodeNamePrefix) {
        payload.put(NODE_NAME_PREFIX, nodeNamePrefix);
    }

    @Override
    public String getNodeNamePrefix() {
        return (String) payload.get(NODE_NAME_PREFIX);
    }

    @Override
    public String getNodeName() {
        return (String) payload.get(NODE_NAME);
    }

    @Override
    public void setNodeName(String nodeName) {
        payload.put(NODE_NAME, nodeName);
    }
}
