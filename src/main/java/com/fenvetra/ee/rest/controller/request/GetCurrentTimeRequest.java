package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.rest.RequestReadException;
import com.fenvetra.ee.rest.ResponseReadException;
import com.fenvetra.ee.util.logging.ILogger;

import javax.servlet.http.HttpServletRequest;

/**
 * Asks "/controller/instance/id/currenttime" for the controller's clock; the answer carries the
 * time in milliseconds under "timestamp".
 */
public class GetCurrentTimeRequest extends AControllerRequest {

    public static final String CURRENT_TIME_SUFFIX = "currenttime";

    static final String TIMESTAMP = "timestamp";

    static final String COMPONENT_NODE_ID = "component-node-id";

    public GetCurrentTimeRequest(String controllerHost, int port, String machineId, ILogger logger) {
        super(controllerHost, port, machineId, logger);
        this.url = this.url + "/" + CURRENT_TIME_SUFFIX;
    }

    /**
     * Reads the controller's answer.
     */
    public GetCurrentTimeRequest(String responseBody, ILogger logger) throws ResponseReadException {
        super(logger);
        // Parses the controller's XML answer. A body that cannot be read throws
        // ResponseReadException from this constructor.
        readXMLResponse(responseBody);
    }

    public GetCurrentTimeRequest(HttpServletRequest servletRequest, ILogger logger) throws RequestReadException {
        super(servletRequest, logger);
    }

    public void setComponentNodeId(String componentNodeId) {
        addArgumentWithNoAttributes(COMPONENT_NODE_ID, componentNodeId);
    }

    public String getComponentNodeId() {
        return getValueForArgument(COMPONENT_NODE_ID);
    }

    public void setTimeStamp(long timestamp) {
        addArgumentWithNoAttributes(TIMESTAMP, Long.toString(timestamp));
    }

    /**
     * Whether the answer carries a readable time.
     */
    public boolean isTimeStampAvailable() {
        String value = getValueForArgument(TIMESTAMP);
        if (value == null) {
            return false;
        }
        try {
            // Trimmed so that whitespace around the number, e.g. " 42 ", still counts;
            // getTimeStamp trims the same way.
            Long.parseLong(value.trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * The controller's time in milliseconds; only valid when {@link #isTimeStampAvailable()}.
     */
    public long getTimeStamp() {
        // Throws NullPointerException when the argument is absent and NumberFormatException when
        // it is not a number, so check isTimeStampAvailable first.
        return Long.parseLong(getValueForArgument(TIMESTAMP).trim());
    }

    public boolean isContextualLoggingEnabled() {
        // parseBoolean gives true only for "true" in any letter case. An absent or any other value
        // gives false.
        return Boolean.parseBoolean(getValueForArgument("contextual-logging"));
    }
}
