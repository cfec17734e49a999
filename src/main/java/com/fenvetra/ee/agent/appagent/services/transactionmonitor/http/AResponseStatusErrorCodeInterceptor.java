package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.URIExtractor;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

/**
 * Reports the status code a response is given, the response being the invoked object. By default
 * the status is the first argument (a number, or an object with a code); the URI is the one
 * recorded for the request unless a subclass gives its extractor.
 */
public abstract class AResponseStatusErrorCodeInterceptor extends AHttpErrorCodeInterceptor {

    /**
     * No URI on the response; the one recorded for the request is used.
     */
    static final URIExtractor URI_EXTRACTOR = new URIExtractor() {
        // Null here makes the base class use the URI recorded for the request.
        @Override
        public String getUri(IADLogger logger, Object object) {
        return null;
        }
    };

    protected AResponseStatusErrorCodeInterceptor(HTTPErrorCodeReporter httpErrorCodeReporter) {
        this(URI_EXTRACTOR, httpErrorCodeReporter);
    }

    protected AResponseStatusErrorCodeInterceptor(URIExtractor uriExtractor, HTTPErrorCodeReporter httpErrorCodeReporter) {
        super(uriExtractor, httpErrorCodeReporter);
    }

    @Override
    protected int getErrorCode(Object invokedObject, Object[] paramValues) {
        // If there is no first argument, status is null and is passed on to readCode.
        Object status = paramValues == null || paramValues.length == 0 ? null : paramValues[0];
        if (status instanceof Number) {
            // Any Number works, e.g. an Integer or Long 404 gives 404.
            return ((Number) status).intValue();
        }
        return readCode(status, "code", "getCode");
    }

    /**
     * The number the first getter chain that gives one reads from the target, else 0.
     */
    protected static int readCode(Object target, String chain, String otherChain) {
        // Tries "code" and then "getCode"; the second chain is read only when the first gives
        // null.
        Object code = ReflectionUtility.getSimpleGetterChainWithoutExceptionAndLogsRecursive(target, chain);
        if (code == null) {
            code = ReflectionUtility.getSimpleGetterChainWithoutExceptionAndLogsRecursive(target, otherChain);
        }
        // A result that is not a Number gives 0, e.g. the String "404".
        return code instanceof Number ? ((Number) code).intValue() : 0;
    }

    @Override
    protected Object getRequest(Object invokedObject, Object[] paramValues) {
        // What the base class gets as the request here is the invoked object, which is the
        // response.
        return invokedObject;
    }
}
