/*
 * Reports HTTP error codes for the WebMethods dispatch path through the generic error-code
 * interceptor base, which receives the dispatch URI extractor and the error-code reporter. Both
 * the begin and end hooks are gated by the configuration flag for the HTTP dispatch entry point,
 * so nothing reaches the parent while that flag is off. The error code and the request are both
 * read from the gState object that WebMethodsUtils extracts from the invoked dispatch object.
 * Every failure is turned into 0 or null rather than an exception.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.wm;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.AHttpErrorCodeInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HTTPErrorCodeReporter;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class WebMethodsHttpDispatchErrorCodeInterceptor extends AHttpErrorCodeInterceptor {

    private static final String INTERCEPTOR = "WebMethodsHttpDispatchErrorCodeInterceptor";
    /**
     * Instance logger under the webmethods category; unlike the server variant, it is not static.
     */
    private final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.webmethods." + INTERCEPTOR);
    private static final int ID = FastInterceptorClassRegistry.Id.WebMethodsHttpDispatchErrorCodeInterceptor.ordinal();
    private static final String NAME = "com.fenvetra.WebMethodsHttpDispatchErrorCodeInterceptor";
    private static final String DESC = "diag.tx.WebMethodsHttpDispatchErrorCodeInterceptor";
    private final WebMethodsUtils webMethodsUtils;
    private final WebMethodsConfiguration webMethodsConfiguration;

    @Inject
    public WebMethodsHttpDispatchErrorCodeInterceptor(WebMethodsHttpDispatchURIExtractor uriExtractor, HTTPErrorCodeReporter httpErrorCodeReporter, WebMethodsUtils webMethodsUtils, WebMethodsConfiguration webMethodsConfiguration) {
        super(uriExtractor, httpErrorCodeReporter);
        this.webMethodsUtils = webMethodsUtils;
        this.webMethodsConfiguration = webMethodsConfiguration;
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        // When the flag is off, begin returns null as its state and skips the parent entirely.
        if (!webMethodsConfiguration.isEnableWebMethodsHTTPDispatchEntryPoint()) {
            return null;
        }
        return super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);
    }

    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId) {
        // The same flag guards the end hook, so the parent's end handling runs only when the flag
        // reads true at that moment.
        if (!webMethodsConfiguration.isEnableWebMethodsHTTPDispatchEntryPoint()) {
            return;
        }
        super.onMethodEndTracked(state, invokedObject, className, methodName, paramValues, thrownException, returnValue, transformationId);
    }

    /**
     * Walks gState, then getResponse, getHeader and getResponseCode by reflection. A null at any
     * step, or a reflection failure, returns 0. For example, a header whose response code is 500
     * yields 500, while a missing header yields 0.
     */
    protected int getErrorCode(Object invokedObject, Object[] paramValues) {
        try {
            Object gstate = webMethodsUtils.getStateFromDispatch(invokedObject);
            if(gstate == null) return 0;
            Object response = ReflectionUtility.invokeMethod(gstate, "getResponse");
            if (response == null) return 0;
            Object header = ReflectionUtility.invokeMethod(response, "getHeader");
            if (header == null) return 0;
            Integer responseCode = (Integer) ReflectionUtility.invokeMethod(header, "getResponseCode");
            if(responseCode == null) return 0;
            return responseCode;
        } catch (ReflectionException e) {
            if (!e.isCached()) {
                logger.error("Error trying to get error code from WebMethods gState object.", e);
            }
            return 0;
        }
    }

    /**
     * Returns the gState object as the request, or null when it cannot be read; an uncached
     * reflection failure is logged as an error.
     */
    protected Object getRequest(Object invokedObject, Object[] paramValues) {
        Object gstate = null;
        try {
            gstate = webMethodsUtils.getStateFromDispatch(invokedObject);
        } catch (ReflectionException e) {
            if (!e.isCached()) {
                logger.error("Error trying to retrieve WebMethods gState object.", e);
            }
        }
        return gstate;
    }

    public int getInterceptorId() {
        return ID;
    }

    @Override
    public String getName() {
        return NAME;
    }

    public String getDescription() {
        return DESC;
    }
}
