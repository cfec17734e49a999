package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet;

import com.fenvetra.ee.agent.appagent.services.snapshot.Snapshot;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.ServletRequest;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.util.Arrays;
import java.util.Map;

/**
 * Writes the parameters of a servlet request into its snapshot (when the log-request-payload
 * node property is on). Only parameters the servlet container has already parsed are read, so
 * the request body is never consumed before the application reads it.
 */
public class ServletPayloadLogger {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.ServletPayloadLogger");

    static final String REQUEST_PAYLOAD_PROPERTY = "Request Payload";
    /** Longer payloads are cut to this many characters. */
    static final int MAX_PAYLOAD_LENGTH = 2048;

    /**
     * Static helpers only; never instantiated.
     */
    private ServletPayloadLogger() {
    }

    public static void logRequestPayload(ServletRequest servletRequest, Snapshot snapshot) {
        // No snapshot or no underlying request means nothing to record.
        if (servletRequest == null || snapshot == null || servletRequest.getRequest() == null) {
            return;
        }
        String payload = describeParameters(servletRequest.getRequestReflector().getParamMap(servletRequest.getRequest()));
        // Requests with no parameters add no property to the snapshot.
        if (payload == null || payload.isEmpty()) {
            return;
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Logging request payload of " + servletRequest.getUri());
        }
        snapshot.addToProperty(REQUEST_PAYLOAD_PROPERTY, payload);
    }

    /**
     * "a=[1], b=[x, y]" for the parameters, cut to MAX_PAYLOAD_LENGTH characters.
     */
    static String describeParameters(Map<String, String[]> parameters) {
        if (parameters == null || parameters.isEmpty()) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String[]> entry : parameters.entrySet()) {
            // The separator goes only between entries, so there is no leading comma.
            if (sb.length() > 0) {
                sb.append(", ");
            }
            // Arrays.toString gives "[1]" for one value, "[x, y]" for two, and "null" for a null
            // array.
            sb.append(entry.getKey()).append('=').append(Arrays.toString(entry.getValue()));
            // Checked after each whole entry, so one long entry can overshoot before the cut; the
            // result can end mid-value. With 2100 characters after the third entry, the first 2048
            // are kept and later entries are dropped.
            if (sb.length() >= MAX_PAYLOAD_LENGTH) {
                return sb.substring(0, MAX_PAYLOAD_LENGTH);
            }
        }
        return sb.toString();
    }
}
