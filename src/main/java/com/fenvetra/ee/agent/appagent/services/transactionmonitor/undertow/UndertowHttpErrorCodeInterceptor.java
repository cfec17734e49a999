/*
 * Extracts the HTTP status code for error reporting from an Undertow exchange, which is the first
 * intercepted argument. That same object also serves as the request for the shared error-code
 * interceptor base, which is built with a URI extractor and a reporter.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.undertow;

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
public class UndertowHttpErrorCodeInterceptor extends AHttpErrorCodeInterceptor {
    private static final int ID = FastInterceptorClassRegistry.Id.UndertowHttpErrorCodeInterceptor.ordinal();
    private static final String INTERCEPTOR = "UndertowHttpErrorCodeInterceptor";
    private static final String NAME = "com.fenvetra.undertow." + INTERCEPTOR;
    private static final String DESC = "diag.tx." + INTERCEPTOR;

    /**
     * Static logger that is used only for failures in the reflective status-code lookup.
     */
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.error." + INTERCEPTOR);

    @Inject
    public UndertowHttpErrorCodeInterceptor(UndertowURIExtractor uriExtractor, HTTPErrorCodeReporter httpErrorCodeReporter) {
        super(uriExtractor, httpErrorCodeReporter);
    }


    /**
     * Falls back to HTTP_OK both when the getter returns null and when reflection throws. The
     * exception is logged only when isCached is false.
     */
    @Override
    protected int getErrorCode(Object invokedObject, Object[] paramValues) {
        try {
            Object errorCode = ReflectionUtility.invokeSimpleGetter(paramValues[0], "getStatusCode");
            if (errorCode != null) {
                // Unboxing cast, so getStatusCode must return an Integer; any other type throws
                // ClassCastException.
                return (Integer) errorCode;
            }
        } catch (ReflectionException e) {
            if (!e.isCached()) {
                logger.debug("Error retrieving status code from the exchange object.", e);
            }
        }
        return UndertowConstants.HTTP_OK;
    }

    @Override
    protected Object getRequest(Object invokedObject, Object[] paramValues) {
        // Has no null or length check, so a call without arguments throws instead of returning
        // null.
        return paramValues[0];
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
