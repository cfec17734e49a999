/*
 * Instruments a Reactor Netty HTTP server entry point for calls whose second argument is exactly a
 * Netty DefaultHttpRequest or DefaultFullHttpRequest, treating the intercepted instance as the
 * request and async payload. Begin processing first filters on that argument's runtime class. It
 * then reads trace context and the correlation header, registers them with the transaction
 * monitor, and delegates to the async HTTP entry base class, merging correlation ownership into
 * the returned state. It also supplies OpenTelemetry support: a propagator wrapping the request
 * and span attributes for URI, host and port. The response is read reflectively from the
 * nettyResponse field, and the shared response reflector is cleaned up at method end.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.reactor.netty;

import com.appdynamics.opentelemetry.api.OtelPropagator;
import com.appdynamics.opentelemetry.api.OtelSpanAttribute;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.snapshot.Snapshot;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AAsyncHttpEntryInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncPayloadContextMap;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncTransactionUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CorrelationHeaders;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContextConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.agent.util.transactionmonitor.InterceptorStateUtils;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ReactorNettyAsyncEntryStartInterceptorV08x extends AAsyncHttpEntryInterceptor {

    /**
     * Ordinal of this interceptor's entry in the fast interceptor registry, returned unchanged by
     * getInterceptorId.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.ReactorNettyAsyncEntryStartInterceptorV08x.ordinal();
    private static final String INTERCEPTOR = "ReactorNettyAsyncEntryStartInterceptorV08x";
    /**
     * Resolves to "com.fenvetra.reactor.netty.ReactorNettyAsyncEntryStartInterceptorV08x".
     * DESCRIPTION adds the "entry." prefix, and LOGGER_NAME uses "com.fenvetra.tm." instead.
     */
    private static final String NAME = "com.fenvetra." + "reactor.netty." + INTERCEPTOR;
    private static final String DESCRIPTION = "entry." + NAME;
    private static final String LOGGER_NAME = "com.fenvetra." + "tm." + INTERCEPTOR;
    private final TransactionMonitor transactionMonitor;
    private final ReactorNettyHttpRequestReflector reactorNettyHttpRequestReflector;
    private final ReactorNettyHttpResponseReflector reactorNettyHttpResponseReflector;
    private final ReactorNettyReflectorUtils reactorNettyReflectorUtils;
    private final TraceContextConfiguration traceContextConfiguration;
    /**
     * Exact runtime class names accepted for paramValues[1]. The check compares
     * getClass().getName(), so subclasses and other HttpRequest implementations are not matched.
     */
    private final Set<String> allowedClasses = new HashSet<String>(Arrays.asList(
        "io.netty.handler.codec.http.DefaultHttpRequest",
        "io.netty.handler.codec.http.DefaultFullHttpRequest"));

    @Inject
    public ReactorNettyAsyncEntryStartInterceptorV08x(ATEPConstructorArgs constructorArgs, IConfigManager configManager, AsyncConfiguration asyncConfiguration,
                                                      AsyncPayloadContextMap asyncPayloadContextMap, AsyncTransactionUtil transactionUtil,
                                                      ThreadLocalManager threadLocalManager, ReactorNettyHttpRequestReflector reactorNettyHttpRequestReflector,
                                                      ReactorNettyHttpResponseReflector reactorNettyHttpResponseReflector, ReactorNettyReflectorUtils reactorNettyReflectorUtils,
                                                      TraceContextConfiguration traceContextConfiguration) {
        // The response reflector is shared with the base class, and onMethodEndTracked cleans up
        // that same instance.
        super(constructorArgs, configManager, asyncConfiguration, asyncPayloadContextMap, transactionUtil, threadLocalManager,
                reactorNettyHttpResponseReflector);
        // The transaction monitor is taken from the shared constructor arguments.
        transactionMonitor = constructorArgs.getTransactionMonitor();
        this.reactorNettyHttpRequestReflector = reactorNettyHttpRequestReflector;
        this.reactorNettyHttpResponseReflector = reactorNettyHttpResponseReflector;
        this.reactorNettyReflectorUtils = reactorNettyReflectorUtils;
        this.traceContextConfiguration = traceContextConfiguration;
    }

    /**
     * Perform any actions before the correlation is started. In this case this method most contain the logic of
     * matching the correlation header if present.
     *
     * @param invokedObject     the object on which the instrumented method is invoked in.
     * @param className         the name of the class in which instrumented method is invoked in.
     * @param methodName        the name of the instrumented method.
     * @param paramValues       array of method arguments.
     * @param transformationId  the id of the match pointed transformation
     * @return returns an object that is passed to onMethodEnd.
     */
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        // Requires at least two arguments with a non-null second one. Anything else is logged and
        // returns null without trace, correlation or base processing.
        if (paramValues == null || paramValues.length < 2 || paramValues[1] == null) {
            logger.debug("Error retrieving paramValues");
            return null;
        }

        String paramValues1Class = paramValues[1].getClass().getName();
        // For example, a second argument of class
        // io.netty.handler.codec.http.DefaultFullHttpRequest continues to header processing. A
        // class not in allowedClasses returns null without logging.
        if(!allowedClasses.contains(paramValues1Class)) {
            return null;
        }

        // Stays false unless a non-empty correlation header is found and setUpCorrelation returns
        // true.
        boolean ownsCrc = false;
        Object reactorNettyRequest = getHttpRequest(paramValues, invokedObject);
        Object returnValue = null;

        // The request is the invoked object, so a null invoked object skips all processing and
        // null is returned as the state.
        if (reactorNettyRequest != null) {
            if (traceContextConfiguration.isPropagationEnabled()) {
                // read tracing context
                String traceparentHeader = reactorNettyReflectorUtils.getTraceparentHeader(logger, reactorNettyRequest);
                // The tracestate header is read only after a non-empty traceparent is found.
                // Otherwise the trace context is not set up, even with propagation enabled.
                if (!StringOperations.isEmpty(traceparentHeader)) {
                    String tracestateHeader = reactorNettyReflectorUtils.getTracestateHeader(logger, reactorNettyRequest);
                    transactionMonitor.setUpTraceContext(traceparentHeader, tracestateHeader);
                }
            }
            // read correlation header
            CorrelationHeaders correlationHeaders = reactorNettyReflectorUtils.getCorrelationHeaders(logger, reactorNettyRequest);
            // A missing or empty correlation header skips setUpCorrelation, leaving ownsCrc false.
            if (!StringOperations.isEmpty(correlationHeaders.getSingularityHeader())) {
                logger.debugParams("Setting correlation header value {}", new Object[]{correlationHeaders});
                ownsCrc = transactionMonitor.setUpCorrelation(correlationHeaders);
            }
            // The base begin always runs once the request is present. Its state is merged with
            // ownsCrc so the end callback sees whether this call owns the correlation.
            returnValue = super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);
            returnValue = InterceptorStateUtils.mergeStatus(returnValue, ownsCrc);
        }
        return returnValue;
    }

    @Override
    public boolean shouldPassParamsToOnMethodBegin() {
        // Returns true, because onMethodBeginTracked depends on paramValues being supplied: its
        // class filter reads the second argument.
        return true;
    }

    @Override
    protected Object getAsyncPayload(Object invokedObject, Object[] paramValues){
        // The invoked object serves as the async payload. A null object is logged and null is
        // returned.
        if(invokedObject == null){
            logger.debug("Async payload is missing, this might cause issues with BT time.");
        }
        return invokedObject;
    }

    @Override
    protected IMatchPointPayload initPayLoad(IBTContext btc, Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        // Requires a non-null invoked object and at least two arguments, like the begin-time
        // guard. Otherwise no payload is created.
        if (invokedObject == null || paramValues == null || paramValues.length < 2) {
            logger.debug("Error in initializing payload");
            return null;
        }

        // The payload instance comes from the business transaction context. It is initialised with
        // the request (the invoked object itself), the class name and both reflectors.
        ReactorNettyHttpPayload payload = (ReactorNettyHttpPayload) btc.getCachedPayloadInstance(ReactorNettyHttpPayload.class);
        payload.init(getHttpRequest(paramValues, invokedObject), invokedObject, className, reactorNettyHttpRequestReflector, reactorNettyHttpResponseReflector);
        return payload;
    }

    @Override
    protected boolean isCorrelationHeaderFound(Object invokedObject, String className, String methodName, Object[] paramValues) {
        // Uses the same header lookup as onMethodBeginTracked, so both agree on whether a
        // correlation header is present.
        Object request = getHttpRequest(paramValues, invokedObject);
        String correlationHeader = reactorNettyReflectorUtils.getCorrelationHeaders(logger, request).getSingularityHeader();
        return !StringOperations.isEmpty(correlationHeader);
    }

    @Override
    protected void addDisplayNameForSnapshot(IBTContext btContext, String invokedClassName, IMatchPointPayload payload){
        // Assumes the payload came from initPayLoad. Its URL and URI are scrubbed and added to the
        // current transaction's snapshot.
        ReactorNettyHttpPayload servletRequest = (ReactorNettyHttpPayload) payload;
        Snapshot snapshot = transactionMonitor.getCurrentTransaction().getSnapshot();
        snapshot.scrubAndAddUriProperty(servletRequest.getUrl(), servletRequest.getUri());
    }

    @Override
    protected Object getHttpRequest(Object[] paramValues, Object invokedObject) {
        // The request is the invoked object itself. A null object is logged, and null is returned
        // unchanged.
        if (invokedObject == null) {
            logger.debug("Unable to retrieve Request object. Invoked object is null");
        }
        return invokedObject;
    }

    @Override
    protected Object getHttpResponse(Object invokedObject, Object[] paramValues){
        if(invokedObject == null){
            logger.debug("Unable to retrieve Response object. Invoked object is null");
            return null;
        }
        Object response = null;
        try {
            // Reads the response from the invoked object's nettyResponse field. A
            // ReflectionException leaves the response null instead of propagating, and the debug
            // line is skipped for exceptions flagged as cached.
            response = ReflectionUtility.getField(invokedObject, "nettyResponse");
        } catch (ReflectionException e) {
            if (!e.isCached()) {
                logger.debug("Unable to retrieve Response object");
            }
        }
        return response;
    }

    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable exception, Object returnValue, int transformationId) {
        logger.debug("End - Reactor Netty entry interceptor");
        // Base end processing runs first, then the response reflector shared with the base class
        // is cleaned up.
        super.onMethodEndTracked(state, invokedObject, className, methodName, paramValues, exception, returnValue, transformationId);

        reactorNettyHttpResponseReflector.cleanup();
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
        return DESCRIPTION;
    }

    @Override
    public String getLoggerName() {
        return LOGGER_NAME;
    }

    @Override
    public boolean isOpenTelemetrySupportedForFramework() {
        // Reports OpenTelemetry support for this framework. The two provider methods below supply
        // the propagator and the span attributes.
        return true;
    }

    @Override
    protected OtelPropagator provideOtelPropagator(Object invokedObject, Object[] paramValues, IBTContext btContext) {
        // The propagator wraps the request object, which is the invoked object itself.
        Object servletRequest = getHttpRequest(paramValues, invokedObject);
        return new ReactorNettyHttpServerOperationPropagator(servletRequest);
    }

    @Override
    protected List<OtelSpanAttribute> provideSpanAttributes(Object invokedObject, String methodName, Object[] paramValues, IBTContext btContext) {
        List<OtelSpanAttribute> attributes = new ArrayList<>();

        Object httpServletRequest = getHttpRequest(paramValues, invokedObject);


        // Builds three attributes from the request: its URI under uri.context, its host under
        // net.peer.name and its port under net.peer.port.
        String uriContext = reactorNettyReflectorUtils.getURI(logger, httpServletRequest);
        String host = reactorNettyReflectorUtils.getHost(logger, httpServletRequest);
        int port = reactorNettyReflectorUtils.getPort(logger, httpServletRequest);

        attributes.add(otelSdk.createOtelSpanAttribute("uri.context", uriContext));
        attributes.add(otelSdk.createOtelSpanAttribute("net.peer.name", host));
        // The int port is turned into text for the attribute, so for example 8080 becomes "8080".
        attributes.add(otelSdk.createOtelSpanAttribute("net.peer.port", String.valueOf(port)));

        return attributes;
    }
}
