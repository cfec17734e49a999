/*
 * Reflection helpers shared by the OkHttp interceptors. One reads a URL out of a call object
 * through a getter chain and turns it into an HTTPHost. The other replaces a request held in a
 * wrapper's field with a copy that carries one extra header. Failures on either path are logged at
 * debug level and end with null or no change.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.okhttp;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HTTPHost;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HttpHostUtil;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.agent.util.reflect.Types;

import java.net.MalformedURLException;
import java.net.URL;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class OkHttpUtils {

    @Inject
    public OkHttpUtils() {}

    /**
     * Builds a copy of the request with the header added, using the request's builder
     * @param request request object to copy
     * @param headerName header name to be added in request
     * @param headerValue header value to be added in request
     * @return the new request, or null if no builder could be obtained
     */

    protected Object getDecoratedRequest(IADLogger logger, Object request, String headerName, String headerValue) throws ReflectionException {
        // OkHttp requests are immutable, so the header goes in through newBuilder(). header()
        // replaces any existing value for that name, and its return value is ignored because the
        // builder is changed in place.
        Object requestBuilder = ReflectionUtility.invokeMethod(request, "newBuilder");
        if(requestBuilder == null) {
            logger.debug("requestBuilder is null");
            return null;
        }
        ReflectionUtility.invokeMethod(requestBuilder, "header", Types.STRING_STRING_CLASS_ARRAY, new Object[] { headerName, headerValue });
        return ReflectionUtility.invokeMethod(requestBuilder, "build");
    }

    protected void decorateRequestWrapper(IADLogger logger, Object requestWrapper, String headerName, String headerValue, String requestField) {
        try {
            // The wrapper keeps its request in the named field (userRequest for the decorator),
            // which is read, rebuilt and written back.
            Object request = ReflectionUtility.getField(requestWrapper, requestField);
            if(request == null) {
                logger.debug("Unable to get request field");
                return;
            }

            Object decoratedRequest = getDecoratedRequest(logger, request, headerName, headerValue);
            if(decoratedRequest == null) {
                logger.debug("Unable to decorate request");
                return;
            }
            // Writing the rebuilt request back is what makes the header take effect; after any
            // earlier null the wrapper keeps its original request.
            ReflectionUtility.setField(requestWrapper, requestField, decoratedRequest, true);
            logger.debugParams("Added correlation header {} in request", new Object[] { headerValue });
        } catch (ReflectionException e) {
            // Only exceptions whose isCached() is false are logged.
            if(!e.isCached()) {
                logger.debug("Unable to add correlation header ", e);
            }
        }
    }

    protected HTTPHost getHostAndPortInfo(IADLogger logger, Object callObject, String getterChain) {
        Object rawURL = null;
        try {
            rawURL = ReflectionUtility.invokeSimpleGetterRecursiveWithString(callObject, getterChain);
            if(rawURL == null) {
                logger.debug("Unable to find URL");
                return null;
            }

            // A java.net.URL is used as is, and any other value is parsed from its toString().
            // Text that is not a valid URL raises MalformedURLException and yields a null host.
            if(rawURL instanceof URL) {
                return HttpHostUtil.httpHostConstructor((URL) rawURL) ;
            }
            return HttpHostUtil.httpHostConstructor(new URL(rawURL.toString()));
        } catch (MalformedURLException e) {
            logger.debugParams("Unable to form URL : {}", new Object[] { rawURL });
            return null;
        }
    }
}
