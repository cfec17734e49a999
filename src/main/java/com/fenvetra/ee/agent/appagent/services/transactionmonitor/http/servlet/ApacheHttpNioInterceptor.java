/*
 * Entry-point interceptor for Apache HTTP NIO server connections. It takes the HTTP request out of
 * the intercepted connection by calling getHttpRequest reflectively, reads headers from it with a
 * reflective getFirstHeader(name).getValue() chain, and passes them to the transaction monitor. On
 * method begin it first sets up trace context from traceparent and tracestate when propagation is
 * on, then binds correlation headers into the BT context, and only then runs the inherited servlet
 * begin logic. The returned state merges the superclass state with whether this call created the
 * request context. Later correlation checks read the headers back from the BT context instead of
 * the request, and response capture and transaction detection are both reported as off.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CorrelationHeaders;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IBasicRequestReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContextConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.ApacheHttpRequest;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.ServletRequest;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.agent.util.transactionmonitor.InterceptorStateUtils;
import com.fenvetra.ee.util.string.StringOperations;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ApacheHttpNioInterceptor extends ServletInterceptor implements IBasicRequestReflector {
    /**
     * Position of this interceptor in the fast interceptor registry enum, returned by
     * getInterceptorId.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.ApacheHttpNioInterceptor.ordinal();
    private static final String NAME = "com.fenvetra.tm." + ApacheHttpNioInterceptor.class.getSimpleName();
    private static final String DESC = "com.fenvetra.ApacheHttpNioInterceptor";

    /**
     * Receives trace context and correlation setup in onMethodBeginTracked before the superclass
     * begin logic runs.
     */
    private final ITransactionMonitor transactionMonitor;
    private final TraceContextConfiguration traceContextConfiguration;

    @Inject
    public ApacheHttpNioInterceptor(ATEPConstructorArgs args, IConfigManager configManager) {
        super(args, configManager);
        transactionMonitor = args.getTransactionMonitor();
        traceContextConfiguration = args.getTraceContextConfiguration();
    }

    /**
     * Obtains headers from the HTTP request recursively.
     * @param httpRequest HTTP request or servlet request {@code Object}
     * @param headerName header name
     */
    @Override
    public String getHeader(Object httpRequest, String headerName) {
        // The expression string is walked by reflection: getFirstHeader is called with the name,
        // then getValue on its result, so for traceparent the string becomes
        // getFirstHeader(traceparent).getValue().
        Object header = ReflectionUtility.invokeSimpleGetterRecursiveWithString(httpRequest, "getFirstHeader(" + headerName + ").getValue()");
        logger.debugParams("Read header {} with headerName {} on Apache HTTP", new Object[]{header, headerName});
        // Any result that is not a String, null included, is returned to the caller as null.
        if (header != null && header instanceof String) {
            return (String) header;
        }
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

    /**
     * returns the HTTPRequest reading from given parameter values.
     * This method depends on the getHttpRequest API of <code>NHttpServerConnection</code>
     */
    @Override
    protected Object getHttpRequest(Object[] paramValues, Object invokedObject) {
        Object httpRequest = null;
        // The request comes only from the first parameter, the connection object, and the invoked
        // object is ignored; a null or empty parameter array yields null.
        if (paramValues != null && paramValues.length >0) {
            httpRequest = getNioHttpRequest(paramValues[0]);
        }
        return httpRequest;
    }

    /**
     * No response object is exposed for this connector, so callers always get null.
     */
    @Override
    protected Object getHttpResponse(Object invokedObject, Object[] paramValues) {
        // no op
        return null;
    }

    @Override
    protected boolean isTransactionDetectionEnabled() {
        return false;
    }


    @Override
    protected ServletRequest initRequestPayload(IBTContext btContext, Object httpRequest,
                                                Object invokedObject, String className) {
        // The payload comes from the BT context's cache rather than being constructed here, and
        // init rebinds it to the current request, invoked object and class name.
        ApacheHttpRequest payload = btContext.getCachedPayloadInstance(ApacheHttpRequest.class);
        return payload.init(httpRequest, invokedObject, className);
    }


    @SuppressWarnings({"unchecked"})
    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName,
                                       Object[] paramValues, int transformationId) {
        // Stays false when there are no parameters, so the superclass state alone decides the
        // merged result in that case.
        boolean ownsCrc = false;
        if (paramValues != null && paramValues.length > 0) {
            Object httpRequest = getHttpRequest(paramValues, invokedObject);
            // Trace context is set only when propagation is on and a traceparent header was read;
            // tracestate is passed as read, possibly null.
            if (traceContextConfiguration.isPropagationEnabled()) {
                String traceparentHeader = getHeader(httpRequest, "traceparent");
                if (traceparentHeader != null) {
                    String tracestateHeader = getHeader(httpRequest, "tracestate");
                    transactionMonitor.setUpTraceContext(traceparentHeader, tracestateHeader);
                }
            }

            // setUpCorrelation reports whether it created the request context, and that flag is
            // carried in the returned state alongside the superclass state.
            CorrelationHeaders headers = getHttpCorrelation(httpRequest);
            ownsCrc = transactionMonitor.setUpCorrelation(headers);
        }


        // Trace context and correlation are both bound before the superclass begin logic is
        // invoked.
        return InterceptorStateUtils.mergeStatus(super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId), ownsCrc);
    }

    /**
     * Reads the correlation headers already bound to the BT context, since this interceptor binds
     * correlation into the BT CRC itself.
     */
    @Override
    protected boolean isCorrelationHeaderFound(Object invokedObject, String className,
                                               String methodName, Object[] paramValues) {
        // The bound headers count as found only when their singularity header is non-empty.
        CorrelationHeaders headers = transactionMonitor.getBTContext().getCorrelationHeaders();
        return StringOperations.isNotEmpty(headers.getSingularityHeader());
    }

    /**
     * Get http request
     * @param paramValue - Parameter value of the request
     * @return - get Http Request Object
     */
    private Object getNioHttpRequest(Object paramValue) {
        Object httpRequest = null;
        try {
            // On a reflection failure the error is logged and null is returned, so getHttpRequest
            // yields null instead of throwing.
            httpRequest = ReflectionUtility.invokeMethod(paramValue, "getHttpRequest");
        } catch (ReflectionException e) {
            logger.error("Failed to find HttpRequest inside NHttpServerConnection", e);
        }
        return httpRequest;
    }
}
