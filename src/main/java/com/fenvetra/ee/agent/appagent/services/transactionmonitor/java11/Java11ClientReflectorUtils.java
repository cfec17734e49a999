/*
 * Reads and changes Java HTTP client request and response objects through reflection by method and
 * field name, such as "uri", "headers" and "statusCode", and never through compiled types. An
 * absolute request URI becomes an HTTPHost. A header is added by copying the request's internal
 * headers map, adding the entry, and writing the copy back. Per-payload
 * Java11ClientRequestMetadata kept by TransactionMonitor decides whether an exit call starts a
 * chain. The methods share no state apart from the static logger.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.java11;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HTTPHost;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HttpHostUtil;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class Java11ClientReflectorUtils {

    private static final IADLogger logger = ADLoggerFactory
            .getLogger("com.fenvetra.tm.async.java11.client.Java11ClientReflectorUtils");

    @Inject
    public Java11ClientReflectorUtils() {
    }

    public HTTPHost getHttpHost(Object request){
        Object uriObject = ReflectionUtility.call(logger, request, "uri");
        if(uriObject == null){
            logger.debug("Error fetching URI: URI obtained from request object is null");
            return null;
        }
        try {
            // Re-parses the object's string form, so the result does not depend on the runtime
            // type that uri() returns.
            URI uri = new URI(uriObject.toString());
            if(!uri.isAbsolute()){
                return null;
            }
            return HttpHostUtil.httpHostConstructor(uri);
        } catch (URISyntaxException e){
            logger.debug("Error fetching Absolute URI from requestObject:", e);
            return null;
        }
    }

    /**
     * Reads the private "headers" field of the object returned by headers(), not the headers()
     * result itself. The map is copied into a new TreeMap, which sorts String keys by natural
     * order, and the whole field is then replaced by the copy. A null field value makes the
     * TreeMap constructor throw NullPointerException.
     */
    protected void addHeaderToRequest(Object request, String headerName, String header) {
        Object requestHeaders = ReflectionUtility.call(logger, request, "headers");
        Object headers = ReflectionUtility.getField(logger, requestHeaders, "headers");
        TreeMap<String, List<String>> map = new TreeMap((Map)headers);
        // Any values already held under this exact name are replaced by a single-element immutable
        // list.
        map.put(headerName, Collections.singletonList(header));
        try {
            ReflectionUtility.setField(requestHeaders, "headers",map, true);
        } catch (ReflectionException e) {
            if (!e.isCached()) {
                logger.debug("Error adding header in request", e);
            }
        }
    }

    /**
     * Returns null when the field cannot be read. The logger parameter hides the static logger, so
     * failures are logged to the caller's logger.
     */
    public Object getRequest(Object object, String fieldName, IADLogger logger) {
        Object request = null;
        try {
            request = ReflectionUtility.getField(object, fieldName);
        } catch (ReflectionException e) {
            if (!e.isCached()) {
                logger.debug("Error getting request: ", e);
            }
        }
        return request;
    }

    /**
     * Defaults to true when the payload is null, when no correlation info is stored for it, or
     * when the stored object is of another type. Only stored Java11ClientRequestMetadata can give
     * false.
     */
    public boolean isFirstExitCallInChain(Object payload, TransactionMonitor txMonitor) {
        if(payload != null) {
            Object metadata = txMonitor.lookupObjectAcrossThreadsCorrelationInfo(payload);
            if(metadata != null && metadata instanceof Java11ClientRequestMetadata) {
                    return ((Java11ClientRequestMetadata) metadata).isFirstExitCallInChain();
            }
        }
        return true;
    }

    /**
     * Walks response.request().uri() by reflection and returns the text only when the result
     * really is a java.net.URI; otherwise it returns null.
     */
    public String getURIFromResponse(IADLogger logger, Object response){
        Object uriObject = ReflectionUtility.invokeSimpleGetterRecursiveWithString(response, "request().uri()");
        if (uriObject instanceof URI){
            return  uriObject.toString();
        }
        logger.debug("URI is not an instance of java.net.URI");
        return null;
    }

    /**
     * A missing or non-Integer status code, null included, gives null rather than a default
     * number.
     */
    public Integer getResponseCodeFromResponse(Object response){
        Object statusCodeObject = ReflectionUtility.call(logger, response, "statusCode");
        if (statusCodeObject instanceof Integer){
            return (Integer) statusCodeObject;
        }
         logger.debug("Status code is not an instance of Integer");
        return null;
    }
}
