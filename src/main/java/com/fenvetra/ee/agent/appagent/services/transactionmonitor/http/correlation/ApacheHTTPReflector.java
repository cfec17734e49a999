/*
 * Sets a header on Apache HTTP request objects that expose removeRequestHeader and
 * addRequestHeader, calling both through reflection. setHeader replaces the header: any existing
 * value with the name is removed first, then the new one is added. Each step logs its own failure
 * and returns, so an error never reaches the intercepted call.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation;

import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

public class ApacheHTTPReflector implements IApacheHTTPReflector {
    private static final String REMOVE_REQUEST_HEADER_METHOD_NAME = "removeRequestHeader";
    /**
     * Argument types must match the target's declared signature exactly, or the reflective lookup
     * fails.
     */
    private static final Class[] REMOVE_REQUEST_HEADER_PARAMS = new Class[] { String.class };
    private static final String ADD_REQUEST_HEADER_METHOD_NAME = "addRequestHeader";
    private static final Class[] ADD_REQUEST_HEADER_PARAMS = new Class[] { String.class, String.class };
    private final IADLogger logger;


    public ApacheHTTPReflector(IADLogger logger) {
        this.logger = logger;
    }

    @Override
    public void setHeader(Object httpObjectToDecorate, String name, String header) {
        // The order matters: removing after adding would delete the new header. If the removal
        // fails, the add still runs, which can leave two values.
        removeExistingHeader(httpObjectToDecorate, new Object[]{name});
        addHeader(httpObjectToDecorate, name, header);
    }

    /**
     * Removes any existing header with the given name before our own is added,
     * so that only one such header is sent.
     */
    private void removeExistingHeader(Object httpEntity, Object[] headerObjectArray) {
        // Each helper checks for null separately, so a null request gives two debug messages from
        // one setHeader call.
        if (httpEntity == null) {
            logger.debug("HttpMethod is null!");
            return;
        }
        try {
            ReflectionUtility.invokeMethod(httpEntity, REMOVE_REQUEST_HEADER_METHOD_NAME, REMOVE_REQUEST_HEADER_PARAMS,
                    headerObjectArray);
        } catch (ReflectionException e) {
            // Exceptions marked as cached are ignored without a message; only others log a warning
            // with the cause.
            if (!e.isCached()) {
                logger.warn("Error removing existing HTTP header " + e.getMessage(), e.getCause());
            }
        }
    }

    private void addHeader(Object httpEntity, String headerName, String header) {
        if (httpEntity == null) {
            logger.debug("HttpMethod is null!");
            return;
        }
        try {
            // The header name and value are both passed as strings, matching
            // ADD_REQUEST_HEADER_PARAMS.
            ReflectionUtility.invokeMethod(httpEntity, ADD_REQUEST_HEADER_METHOD_NAME, ADD_REQUEST_HEADER_PARAMS,
                    new Object[] { headerName, header });
        } catch (ReflectionException e) {
            if (!e.isCached()) {
                logger.warn("Error adding HTTP header with name [" + headerName + "]" + e.getMessage(), e.getCause());
            }
        }
    }

}
