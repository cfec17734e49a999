/*
 * Adds a named header to an outgoing Apache HTTP 4 request object by calling that object's
 * setHeader(String, String) method through ReflectionUtility, without referencing the client's
 * types directly.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation;

import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

public class ApacheHTTP4Reflector implements IApacheHTTPReflector
{
    public final static String SET_HEADER_METHOD_NAME = "setHeader";
    /**
     * Parameter types that select the two-String setHeader overload during the reflective lookup.
     */
    private final static Class[] SET_HEADER_METHOD_PARAMS = { String.class, String.class };

    private final IADLogger logger;

    public ApacheHTTP4Reflector(IADLogger logger) {
        this.logger = logger;
    }

    @Override
    public void setHeader(Object httpObjectToDecorate, String headerName, String header)
    {
        // add header to outgoing request
        if (httpObjectToDecorate == null)
        {
            logger.debug("HttpRequest is null!");
            return;
        }

        try {
            ReflectionUtility.invokeMethod(httpObjectToDecorate, ApacheHTTP4Reflector.SET_HEADER_METHOD_NAME, ApacheHTTP4Reflector.SET_HEADER_METHOD_PARAMS, new Object[] { headerName, header });
        } catch (ReflectionException ex) {
            // A failed call never propagates to the caller. It is logged only when isCached() is
            // false, so failures the exception reports as cached pass silently.
            if (!ex.isCached())
            {
                logger.warn("Error setting HTTP header with name [" + headerName + "]" + ex.getMessage(), ex.getCause());
            }
        }
    }
}
