/*
 * Reads and modifies Ning request objects purely through reflection. addHeader writes a
 * correlation header into the request's header map. It uses add on a Netty DefaultHttpHeaders map
 * and put with a one-element list on any other map. createHTTPHost locates the request URI through
 * either getter spelling and reads its scheme, host, port, path and query. All methods are static
 * and no state is kept.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.ning;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HTTPHost;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.agent.util.reflect.Types;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.ArrayList;
import java.util.List;

public class NingReflector
{
	private static final String ASYNC_HTTP_CLIENT_HEADERS_MAP_CLASS_NAME_V20 = "io.netty.handler.codec.http.DefaultHttpHeaders";
    /**
     * Parameter types used to look up put(String, List) on header maps that are not
     * DefaultHttpHeaders.
     */
    private static final Class<?>[] STRING_LIST_CLASS_ARRAY = {String.class, List.class};

    static void addHeader(IADLogger logger, Object request, String headerName, String header)
	{
        if (request==null)
        {
        	logger.debug("Request was null");
        	return;
        }

        try
        {
            Object headerMap = ReflectionUtility.invokeMethod(request,"getHeaders");

            // A null map or an empty header value ends here with a debug message, and nothing is
            // written.
            if (headerMap==null || StringOperations.isEmpty(header))
            {
            	if (logger.isDebugEnabled())
				{
            		logger.debug("Request map is " + headerMap + " and header is " + header);
				}
            } else
            {


                // Matched by class-name suffix, so a subclass with a different name goes to the
                // list branch.
                if( headerMap.getClass().getName().endsWith(ASYNC_HTTP_CLIENT_HEADERS_MAP_CLASS_NAME_V20))
                {
                    Class<?>[] argTypes = Types.STRING_OBJECT_CLASS_ARRAY;
                    Object[] argValues = new Object[]{headerName,header};
                    ReflectionUtility.invokeMethod(headerMap,"add", argTypes, argValues);
                }
                else
                {	
                	// Wraps the single value in a new list, because put is looked up with a List
                	// as its value type.
                	List<String> headerList = new ArrayList<String>();
                	headerList.add(header);
                	Class<?>[] argTypes = STRING_LIST_CLASS_ARRAY;
                	Object[] argValues = new Object[]{headerName, headerList};
                	Class<?>[] getArgTypes = null;
                	Object[] getArgValues = null;
                	
                	// The get calls before and after put run only when trace logging is on.
                	if (logger.isTraceEnabled()) {
                		getArgTypes = Types.OBJECT_CLASS_ARRAY;
                		getArgValues = new Object[]{headerName};
                		Object values = ReflectionUtility.invokeMethod(headerMap,"get", getArgTypes, getArgValues);
                		logger.traceParams("Values in header map for key [{}] before adding header:: [{}]", new Object[]{headerName, values});
                	}
                	
                	ReflectionUtility.invokeMethod(headerMap, "put", argTypes, argValues);
                	
                	if (logger.isTraceEnabled()) {
                		Object values = ReflectionUtility.invokeMethod(headerMap,"get", getArgTypes, getArgValues);
                		logger.traceParams("Values in header map for key [{}] after adding header:: [{}]", new Object[]{headerName, values});
                	}
                }
            }
        }
        catch (ReflectionException e)
        {
        	// Only exceptions whose isCached() is false are logged at error level; in both cases
        	// the request is left without the header and the ReflectionException does not
        	// propagate.
        	if (!e.isCached())
        	{
        		logger.error("Error occurred in decorating request object with correlation header", e);
        	}
        }
    }
	
	static HTTPHost createHTTPHost(IADLogger logger, Object request)
	{
		// Tries getURI first and falls back to getUri, covering requests that expose only one of
		// the two spellings.
		Object uri = getUriPriorV19(request);

		if (uri == null)
		{
			uri = getUriFromV19(request);
		}
		if (uri != null)
		{
			String url = getURL(logger,uri);
			String host = getHost(logger,uri);
			int port = getPort(logger,uri);
			String query = getQuery(logger, uri);
			String scheme = getScheme(logger,uri);
			// A port of -1 becomes 80 for http and 443 for https; for example, https with no port
			// gives 443, while any other scheme keeps -1.
			if(port==-1){
				if ("http".equals(scheme))
                {
					port = 80;
                } else if ("https".equals(scheme))
                {
					port = 443;
                }
			}
			// The path from getPath, not the full URL, is passed as the url value.
			return new HTTPHost(scheme,host,port,url, query);
		}
		logger.error("Failed to get [getUri or getURI] from ning request object");
		return null;
	}

	private static Object getUriPriorV19(Object request) {
		return ReflectionUtility.getSimpleGetterChainWithoutExceptionAndLogsRecursive(request,"getURI");
	}

	private static Object getUriFromV19(Object request) {
		return ReflectionUtility.getSimpleGetterChainWithoutExceptionAndLogsRecursive(request,"getUri");
	}

	private static String getScheme(IADLogger logger, Object uri) {
		return getAttribute(logger, uri, "getScheme", "Proto");
	}

	private static String getHost(IADLogger logger, Object uri) {
		return getAttribute(logger, uri, "getHost", "Host Name");
	}

	private static String getURL(IADLogger logger, Object uri) {
		return getAttribute(logger, uri, "getPath", "Path");

	}

	private static int getPort(IADLogger logger, Object uri) {
		// The reflected value is unboxed into an int through the generic return type.
		return getAttribute(logger, uri, "getPort", "Port");
	}

	private static String getQuery(IADLogger logger, Object uri) {
		return getAttribute(logger, uri, "getQuery", "Query String");
	}

	private static <T> T getAttribute(IADLogger logger, Object target, String getterChain, String attributeDescription) {
		if (target==null)
		{
            logger.debug("Request was null");
            return null;
		}
		else
		{
			// Unchecked cast: the caller's declared type decides T, so a mismatch shows up only
			// where the value is used.
			return (T)ReflectionUtility.invokeSimpleGetterRecursiveWithString(target, getterChain);
		}
	}

	static Object getHttpResponseErrorCode(IADLogger logger, Object asyncCompletionHandler)
	{
        // Follows builder, then status, then getStatusCode() on the handler, and returns the value
        // without converting it.
        return ReflectionUtility.getSimpleGetterChainWithoutExceptionAndLogsRecursive(asyncCompletionHandler, "builder.status.getStatusCode()");
	}
}
