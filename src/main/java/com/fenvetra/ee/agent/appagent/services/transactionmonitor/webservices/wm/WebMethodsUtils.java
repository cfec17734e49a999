/*
 * Reflective helpers for webMethods objects. They read a header map through getRequest, getHeader
 * and getFieldsMap, fetch the request from a call's first argument, read a dispatcher's gState
 * field, and put a correlation header into an HTTP context's tempHeaderInfo object. None of the
 * methods keep state between calls.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.wm;

import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class WebMethodsUtils
{

    private final static Class[] STRING_OBJECT_ARRAY_PARAM = new Class[]
        {
            String.class, Object.class
        };
    private static final String HEADER_INFO_PUT_METHOD = "put";
    private static final String TEMP_HEADER_FIELD_NAME = "tempHeaderInfo";


    /**
     * Walks httpState.getRequest().getHeader().getFieldsMap(). A null at any step returns null,
     * while a ReflectionException from any step propagates to the caller.
     */
    public static Map<String, String> getMapFromServlet(Object httpState, IADLogger logger) throws ReflectionException
    {
        if (httpState != null)
        {
            Object request = ReflectionUtility.invokeMethod(httpState, "getRequest");
            if (request != null)
            {
                Object header = ReflectionUtility.invokeMethod(request, "getHeader");
                if (header != null)
                {
                    if (logger.isDebugEnabled())
                    {
                        logger.debug("Got HTTP Header from request");
                    }
                    Object map = ReflectionUtility.invokeMethod(header, "getFieldsMap");
                    try
                    {
                        //map is Map<String,String> data structure
                        return map == null ? null : (Map<String, String>) map;
                    }
                    catch (ClassCastException e)
                    {
                        logger.info("Error getting Header Map, found object of type "
                                + map.getClass().getName() + " instead.");
                    }
                }
            }
        }
        return null;
    }

    /**
     * paramValues[0] must be present. Reflection failures give null instead of an exception, and
     * only uncached ones are logged at debug.
     */
    public Object getHttpRequest(IADLogger logger, Object[] paramValues)
    {
        try
        {
            return ReflectionUtility.invokeSimpleGetter(paramValues[0],
                    "getRequest");
        }
        catch (ReflectionException e)
        {
            if (!e.isCached())
            {
                logger.debug("Could not fetch http request from http state", e);
            }
            return null;
        }
    }

    /**
     * Reads the field named gState, passing true as the third argument. Any ReflectionException
     * propagates to the caller.
     */
    public Object getStateFromDispatch(Object invokedObject) throws ReflectionException
    {
        return ReflectionUtility.getField(invokedObject, "gState", true);
    }

    /**
     * ReflectionExceptions from the field read or the put call propagate.
     * WebMethodsTransactionDecorator.setHeaderOnCarrier catches them.
     */
    public void setUpApiGatewayCorrelation(Object httpContext, String headerName, String propagationHeader, IADLogger logger) throws
        ReflectionException
    {
        //Set up hook for API Gateway based correlation
        Object tempHeader= ReflectionUtility.getField(httpContext, TEMP_HEADER_FIELD_NAME);
        // Without a tempHeaderInfo object nothing is stored, but the debug line below still runs
        // and logs a null target.
        if (tempHeader != null)
        {
            ReflectionUtility.invokeMethod(tempHeader, HEADER_INFO_PUT_METHOD,
                STRING_OBJECT_ARRAY_PARAM, new Object[]
                    {headerName, propagationHeader});
        }
        logger.debugParams("set up correlation for api gateway with header: [{}] to object: [{}]", new Object[]{propagationHeader,tempHeader});
    }

    @Inject
    public WebMethodsUtils()
    {
    }
}
