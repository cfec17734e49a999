/*
 * Intercepts Apache HttpClient 4 execute calls in one of two argument shapes: a target
 * org.apache.http.HttpHost followed by a request, or a URI request as the first argument. Each
 * method tests the first argument's class to pick the shape. It then chooses the request to
 * decorate, the host to parse or the OpenTelemetry propagator to use, falling back to null or a
 * no-op propagator. Status codes read reflectively from the response feed the injected HTTP error
 * code reporter.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation;

import com.appdynamics.opentelemetry.api.NoOpPropagator;
import com.appdynamics.opentelemetry.api.OtelPropagator;
import com.google.common.annotations.VisibleForTesting;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.kernel.config.opentelemetry.propagator.HttpRequestPropagator;
import com.fenvetra.ee.agent.appagent.kernel.config.opentelemetry.propagator.HttpUriRequestPropagator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TransactionCorrelatorInstance;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HTTPErrorCodeReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.IErrorObject;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ApacheHTTP4ClientDecorator extends AApacheHTTP4TransactionDecorator {

    /**
     * The logger category, id, name and description all use the ApacheHTTP43 identifiers rather
     * than this class's own name.
     */
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.ws.http.ApacheHTTP43TransactionDecorator");
    private static final int ID = FastInterceptorClassRegistry.Id.ApacheHTTP43TransactionDecorator.ordinal();
    private static final String NAME = "com.fenvetra.ApacheHTTP43TransactionDecorator";
    private static final String DESC = "exit.http.ApacheHttp43";

    /**
     * Turns a response status code into an exit-call error object; read only in
     * getFrameworkSpecificErrorObject.
     */
    private final HTTPErrorCodeReporter httpErrorCodeReporter;

    @Inject
    public ApacheHTTP4ClientDecorator(SensitiveDataScrubber sensitiveDataScrubber, HTTPErrorCodeReporter httpErrorCodeReporter) {
        // The reflector is given this class's logger, so its messages share the same category.
        super(new ApacheHTTP4Reflector(logger), new TransactionCorrelatorInstance(), sensitiveDataScrubber);
        this.httpErrorCodeReporter = httpErrorCodeReporter;
    }

    @Override
    protected IADLogger getLogger() {
        return logger;
    }

    @Override
    protected Object getHttpRequestObjectToDecorate(Object[] paramValues) {
        // The HttpHost test compares the exact class name, so a subclass of HttpHost falls to the
        // last branch and is treated as the request itself.
        if (paramValues == null || paramValues.length == 0) {
            logger.warn("No parameters passed to ApacheHTTP43TransactionDecorator. Was the interceptor applied correctly?");
            return null;
        }
        else if (paramValues[0] != null && paramValues[0].getClass().getName().equals("org.apache.http.HttpHost")) {
            
            // If the first param is not null, and is an org.apache.http.HttpHost, then the 2nd param should be a HttpRequest
            if(paramValues.length == 1){
                // This should not happen! somehow there is a HttpHost, but no HttpRequest. Log this oddity and get out.
                logger.warn("Only one HttpHost parameter seen by ApacheHTTP43TransactionDecorator. Was the interceptor applied correctly?");
                return null;
            }
            return paramValues[1];
        }
        else {
            // ignore the HttpContext param if it exists.
            return paramValues[0];
        }
    }

    @Override
    protected HTTPHost getHostAndPortInfo(Object invokedObject, String className,
            String methodName, Object[] paramValues) {
        
        // Same shape test as getHttpRequestObjectToDecorate: with an HttpHost first, the host and
        // second argument are parsed together; otherwise the first argument is parsed as a URI
        // request.
        if (paramValues == null || paramValues.length == 0) {
            logger.warn("No parameters passed to ApacheHTTP43TransactionDecorator. Was the interceptor applied correctly?");
            return null;
        }
        else if (paramValues[0] != null && paramValues[0].getClass().getName().equals("org.apache.http.HttpHost")) {
            try {
                return parseApacheHttpHost(paramValues[0], paramValues[1]);
            } catch (ReflectionException e) {
                // The failure is logged and control falls through to the null return at the end.
                logger.warn("Unexpected ReflectionException when parsing Apache HTTP host", e);
            }
        }
        else {
            return parseUriRequest(paramValues[0]);
        }
        
        return null;

    }
    
    @Override
    public boolean isOpenTelemetrySupportedForFramework() {
        // Turns on the OpenTelemetry path for this framework, which uses the propagator chosen in
        // provideAppdynamicsPropagator.
        return true;
    }

    @VisibleForTesting
    protected boolean isHttpClientExecuteWithHttpHostAndHttpRequest(Object[] paramValues) {
        // True only when an argument whose class is exactly HttpHost is followed by a non-null
        // second argument that equalsOrIsAssignableFrom matches against
        // org.apache.http.HttpRequest.
        if (paramValues == null || paramValues.length == 0) {
            return false;
        }
        else if (paramValues[0] != null && paramValues[0].getClass().getName().equals("org.apache.http.HttpHost")) {
            if(paramValues.length <= 1){
                return false;
            }
            else if(paramValues[1] != null && ReflectionUtility.equalsOrIsAssignableFrom(paramValues[1].getClass(), "org.apache.http.HttpRequest")){
                return true;
            }
            return false;
        } else {
            return false;
        }
    }

    @VisibleForTesting
    protected boolean isHttpClientExecuteWithHttpUriRequest(Object[] paramValues) {
        // True when a non-null first argument is matched by equalsOrIsAssignableFrom against
        // HttpUriRequest.
        if (paramValues == null || paramValues.length == 0) {
            return false;
        }
        else if (paramValues[0] != null && ReflectionUtility.equalsOrIsAssignableFrom(paramValues[0].getClass(), "org.apache.http.client.methods.HttpUriRequest")) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected OtelPropagator provideAppdynamicsPropagator(Object invokedObject, Object[] paramValues, Object returnValue){
        OtelPropagator appdynamicsPropagator = null;
        // The HttpHost-plus-request shape is tested first, so its propagator wraps the argument at
        // index 1. Otherwise a URI request at index 0 is wrapped, and any other shape gets the
        // no-op propagator.
        if(isHttpClientExecuteWithHttpHostAndHttpRequest(paramValues)){
            appdynamicsPropagator = new HttpRequestPropagator(paramValues[1]);
            return appdynamicsPropagator;
        }
        else if(isHttpClientExecuteWithHttpUriRequest(paramValues)){
            appdynamicsPropagator = new HttpUriRequestPropagator(paramValues[0]);
            return appdynamicsPropagator;
        }
        /* fall back to a no-op propagator */
        else return NoOpPropagator.INSTANCE;
    }

    @Override
    protected String getHttpMethod(Object invokedObject, Object[] paramValues) {
        // POST is returned only when the first argument's class name is exactly HttpPost; any
        // other argument, including a null one, gives GET.
        if(paramValues[0] != null && "org.apache.http.client.methods.HttpPost".equals(paramValues[0].getClass().getName())){
            return "POST";
        }
        return "GET";
    }

    @Override
    protected IErrorObject getFrameworkSpecificErrorObject(Object invokedObject,
                                                           Object[] paramValues,
                                                           Object returnValue,
                                                           String context,
                                                           ICurrentTransactionContext ctc) {
        // The getter chain is read without logging failures. Any result other than an Integer,
        // such as null, produces no error object.
        Object codeObject = ReflectionUtility.getSimpleGetterChainWithoutLogsRecursive(returnValue, "getStatusLine().getStatusCode()");
        if(codeObject instanceof Integer){
            // The code is converted through text back to an int, and the first argument is handed
            // to the reporter together with this interceptor and the transaction context.
            int statusCode = Integer.parseInt(String.valueOf(codeObject));
            return httpErrorCodeReporter.createExitCallHTTPErrorCodeErrorObject(statusCode, paramValues[0], this, ctc);
        }
        logger.debugParams("Unable to parse status code from response object for Apache HTTP client {}", new Object[] {codeObject});
        return null;
    }

    @Override
    public int getInterceptorId() {
        return ID;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getDescription() {
        return DESC;
    }
    
}
