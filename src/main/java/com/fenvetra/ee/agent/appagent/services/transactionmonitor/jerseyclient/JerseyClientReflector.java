package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jerseyclient;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HTTPHost;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HttpHostUtil;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Reads Jersey request and response objects by reflection, so the agent needs no compile-time
 * Jersey dependency. Every lookup returns null on failure instead of throwing.
 */
@Singleton
public class JerseyClientReflector {

    private static final IADLogger logger = ADLoggerFactory.getLogger(
            "com.fenvetra.tm.async.jerseyclient..JerseyClientReflector");

    /**
     * Getter names resolved by reflection; a chain such as "getRequestContext().getUri()" calls
     * each getter in order on the result of the one before.
     */
    private static final String REQUEST_URI = "requestUri";

    private static final String GETTER_FOR_HEADERS = "headers";

    private static final String REQUEST_CONTEXT_METHOD = "getRequestContext";

    private static final String CLIENT_REQUEST_CLASS = "org.glassfish.jersey.client.ClientRequest";

    private static final String CLIENT_RESPONSE_STATUS_GETTER_CHAIN = "getStatusInfo().getStatusCode()";

    private static final String CLIENT_RESPONSE_URI_GETTER_CHAIN = "getRequestContext().getUri()";

    @Inject
    public JerseyClientReflector(){
    }

    /**
     * Extract the host information from the request object
     * that is passed to the jersey implementation.
     *
     * @param requestContext request object passed to the Jersey client
     * @return HTTPHost Object containing the network address information of the host, or null.
     */
    public HTTPHost getHttpHostInfoFromRequestInfo(Object requestContext) {
        // A null result covers both a missing property and a null value.
        Object uri = ReflectionUtility.invokeSimpleGetterRecursiveWithString(requestContext,
                REQUEST_URI);
        if(uri == null){
            logger.debug("error while fetching RequestUri from requestContext.");
            return null;
        }
        return getHttpHostFromRequestURI(uri);
    }

    /**
     * Extract the Host information from the URI.
     * @param uri expected to be a java.net.URI
     * @return HTTPHost Object containing the network address information of the host, or null.
     */
    public HTTPHost getHttpHostFromRequestURI(Object uri){
        if(uri instanceof URI) {
            return HttpHostUtil.httpHostConstructor((URI) uri);
        }else{
            logger.debug("Uri not an instance of java.net.URI");
            return null;
        }
    }

    /**
     * Invoke the headers getter on the request and add a header
     * to the header map that is fetched.
     * @param request jersey client request
     * @param headerName header key
     * @param header header value
     */
    void addHeader(Object request, String headerName, String header) {
        // The returned map is changed in place; the header goes in only if the request hands back
        // its live header map and not a copy.
        Map map = (Map) ReflectionUtility.invokeSimpleGetterRecursiveWithString(request, GETTER_FOR_HEADERS);
        if(map == null) {
            logger.debug("unable to get header map for jersey client request.");
            return;
        }
        // The value is wrapped in a one-element list, so any values already stored under this name
        // are replaced, not appended.
        List headerAsList = new ArrayList(1);
        headerAsList.add(header);
        map.put(headerName, headerAsList);
    }

    /**
     * Based on the payload on which the operation is invoked,
     * get the Request Context which should be a ClientRequest object.
     *
     * @param paramValues intercepted method parameters
     * @return requestContext type org.glassfish.jersey.client.ClientRequest, or null
     */
    public Object getRequestContext(Object[] paramValues) {
        Object retObj = null;
        if ((paramValues == null) || (paramValues.length == 0) || (paramValues[0] == null)) {
            return retObj;
        }
        // Matched by exact class name, so subclasses of ClientRequest fall through to the
        // getRequestContext() lookup.
        if (paramValues[0].getClass().getName().equals(CLIENT_REQUEST_CLASS)) {
            return paramValues[0];
        }
        try {
            retObj = ReflectionUtility.invokeSimpleGetter(paramValues[0], REQUEST_CONTEXT_METHOD);
        } catch (ReflectionException e) {
            // Failures already cached for this lookup are not logged again, so one log line
            // appears per failure instead of one per call.
            if (!e.isCached()) {
                logger.error("unable to get the payload object", e);
            }
        }
        return retObj;
    }

    /**
     * Based on the response object get the
     * URI of the Exit Call made.
     *
     * @param response object containing response of the invocation.
     *
     * @return a string representing the URI of the exit call made. null if not successful.
     */
    public String getRequestUriFromResponse(Object response) {
        Object uriObject = ReflectionUtility.invokeSimpleGetterRecursiveWithString(response,
                CLIENT_RESPONSE_URI_GETTER_CHAIN);
        if(uriObject instanceof URI) {
            return uriObject.toString();
        } else {
            logger.debug("URI is not an instance of java.net.URI");
            return null;
        }
    }

    /**
     * Returns the status code from getStatusInfo().getStatusCode(), or null if that value is not
     * an Integer.
     */
    public Integer getResponseStatusCode(Object response) {
        Object code = ReflectionUtility.invokeSimpleGetterRecursiveWithString(response,
                CLIENT_RESPONSE_STATUS_GETTER_CHAIN);
        if( code instanceof Integer){
            return (Integer) code;
        } else {
            logger.debugParams("Status code is not an instance of Integer {}", new Object[]{ code });
        }
        return null;
    }
}
