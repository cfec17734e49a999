/*
 * Reads HTTP request and response details by reflection, so no Quarkus or Vert.x types are needed
 * at compile time. getHeader serves the IBasicRequestReflector contract through the shared
 * INSTANCE, and headerWritten is a static check on a server response object.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.quarkus.resteasy;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IBasicRequestReflector;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.agent.util.reflect.Types;

public class QuarkusUtils implements IBasicRequestReflector {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.servlet.QuarkusUtils");

    public static final QuarkusUtils INSTANCE = new QuarkusUtils();

    @Override
    public String getHeader(Object req, String headerName) {
        logger.debugParams("Trying to get header {} from request", new Object[] {headerName});
        String value = null;
        if (req == null) {
            logger.debug("Not looking for header as request is null");
            return null;
        }

        // Calls getHeader(String) on the request. On a ReflectionException the result stays null,
        // and the error is logged only when the exception reports it is not cached.
        try {
            value = (String) ReflectionUtility.invokeMethod(req, "getHeader",  Types.STRING_CLASS_ARRAY, new Object[] {headerName});
        } catch (ReflectionException e) {
            if (!e.isCached()) {
                logger.error("Reflection Error trying to retrieve HTTP Header", e);
            }
        }
        return value;
    }

    /**
     * Invokes headWritten() on the response. If the result cannot be cast to boolean the method
     * returns true, and a ReflectionException passes to the caller.
     */
    public static boolean headerWritten(Object httpServerResponse)
            throws ReflectionException
    {
        try {
            return (boolean) ReflectionUtility.invokeMethod(httpServerResponse, "headWritten", Types.EMPTY_CLASS_ARRAY, Types.EMPTY_OBJECT_ARRAY);
        }
        catch (ClassCastException e) {
            logger.debug("failed to cast headerWritten to bool", e);
        }
        return true;
    }
}
