/*
 * Reports HTTP error codes for the WebMethods server path through the generic error-code
 * interceptor base, using the server URI extractor and the error-code reporter. The status code is
 * read by a recursive getter path on the first argument. The request comes from WebMethodsUtils on
 * the same argument array.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.wm;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.AHttpErrorCodeInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HTTPErrorCodeReporter;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class WebMethodsHttpServerErrorCodeInterceptor extends AHttpErrorCodeInterceptor {

    private static final String INTERCEPTOR = "WebMethodsHttpServerErrorCodeInterceptor";
    private static final int ID = FastInterceptorClassRegistry.Id.WebMethodsHttpServerErrorCodeInterceptor.ordinal();
    private static final String NAME = "com.fenvetra.WebMethodsHttpServerErrorCodeInterceptor";
    private static final String DESC = "diag.tx.WebMethodsHttpServerErrorCodeInterceptor";
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm." + INTERCEPTOR);
    private final WebMethodsUtils reflectorUtils;

    @Inject
    public WebMethodsHttpServerErrorCodeInterceptor(WebMethodsHttpServerURIExtractor uriExtractor, HTTPErrorCodeReporter httpErrorCodeReporter, WebMethodsUtils reflectorUtils) {
        super(uriExtractor, httpErrorCodeReporter);
        this.reflectorUtils = reflectorUtils;
    }

    protected int getErrorCode(Object invokedObject, Object[] paramValues) {
        // Follows gResponse, then response, then stat on the first argument. A null result returns
        // -1, unlike the dispatch variant, which returns 0.
        Object code = ReflectionUtility.invokeSimpleGetterRecursiveWithString(paramValues[0], "gResponse.response.stat");
        if (code == null) {
            logger.debug("Status code is null in response");
            return -1;
        }
        // The value must be an Integer for this cast to unbox; for example, a stat of 404 is
        // returned as 404.
        return (int)code;
    }

    protected Object getRequest(Object invokedObject, Object[] paramValues) {
        return reflectorUtils.getHttpRequest(logger, paramValues);
    }


    public int getInterceptorId() {
        return ID;
    }

    public String getName() {
        return NAME;
    }

    public String getDescription() {
        return DESC;
    }


}
