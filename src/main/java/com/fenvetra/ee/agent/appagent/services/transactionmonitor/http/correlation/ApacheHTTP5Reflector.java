/*
 * Sets a header on an Apache HTTP 5 request object by reflectively calling its setHeader method.
 * Failures are logged rather than thrown, so the request goes ahead without the header.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation;

import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

public class ApacheHTTP5Reflector implements IApacheHTTPReflector {
    public static final String SET_HEADER_METHOD_NAME = "setHeader";
    /**
     * The value parameter is declared as Object, so a lookup using (String, String) would not
     * match this setHeader signature.
     */
    private static final Class[] SET_HEADER_METHOD_PARAMS = new Class[] { String.class, Object.class };
    private final IADLogger logger;

    public ApacheHTTP5Reflector(IADLogger logger) {
        this.logger = logger;
    }

    @Override
    public void setHeader(Object httpObjectToDecorate, String headerName, String header) {
        // A null request is only noted at debug level and skipped.
        if (httpObjectToDecorate == null) {
            logger.debug("HttpRequest is null!");
            return;
        }
        try {
            ReflectionUtility.invokeMethod(httpObjectToDecorate, SET_HEADER_METHOD_NAME, SET_HEADER_METHOD_PARAMS, new Object [] {headerName, header});
        } catch (ReflectionException e) {
            // A warning is logged only for exceptions whose isCached() is false; cached ones are
            // dropped without a message.
            if (!e.isCached()) {
                logger.warn("Error setting HTTP header with name [" + headerName + "]" + e.getMessage(), e.getCause());
            }
        }
    }


}
