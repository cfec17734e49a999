/*
 * Instruments a Reactor Netty HTTP server entry point and treats the intercepted instance itself
 * as both the request and the async payload. On method begin it reads trace context (when
 * propagation is enabled) and the correlation header from that instance. It registers them with
 * the transaction monitor, hands off to the async HTTP entry base class, and merges whether it
 * took ownership of correlation into the returned state. The base class calls back into
 * initPayLoad, isCorrelationHeaderFound, getHttpResponse and addDisplayNameForSnapshot. At method
 * end the shared response reflector is cleaned up after the base class finishes.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.reactor.netty;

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
import com.fenvetra.ee.agent.util.transactionmonitor.InterceptorStateUtils;
import com.fenvetra.ee.util.string.StringOperations;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ReactorNettyAsyncEntryStartInterceptorV07x extends AAsyncHttpEntryInterceptor {

    /**
     * Ordinal of this interceptor's entry in the fast interceptor registry, returned unchanged by
     * getInterceptorId.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.ReactorNettyAsyncEntryStartInterceptorV07x.ordinal();
    private static final String INTERCEPTOR = "ReactorNettyAsyncEntryStartInterceptorV07x";
    /**
     * Resolves to "com.fenvetra.reactor.netty.ReactorNettyAsyncEntryStartInterceptorV07x".
     * DESCRIPTION prefixes that with "entry.", and LOGGER_NAME uses the "com.fenvetra.tm." prefix
     * instead.
     */
    private static final String NAME = "com.fenvetra." + "reactor.netty." + INTERCEPTOR;
    private static final String DESCRIPTION = "entry." + NAME;
    private static final String LOGGER_NAME = "com.fenvetra." + "tm." + INTERCEPTOR;
    private final TransactionMonitor transactionMonitor;
    private final ReactorNettyHttpRequestReflector reactorNettyHttpRequestReflector;
    private final ReactorNettyHttpResponseReflector reactorNettyHttpResponseReflector;
    private final ReactorNettyReflectorUtils reactorNettyReflectorUtils;
    private final TraceContextConfiguration traceContextConfiguration;

    @Inject
    public ReactorNettyAsyncEntryStartInterceptorV07x(ATEPConstructorArgs constructorArgs, IConfigManager configManager, AsyncConfiguration asyncConfiguration,
                                                      AsyncPayloadContextMap asyncPayloadContextMap, AsyncTransactionUtil transactionUtil,
                                                      ThreadLocalManager threadLocalManager, ReactorNettyHttpRequestReflector reactorNettyHttpRequestReflector,
                                                      ReactorNettyHttpResponseReflector reactorNettyHttpResponseReflector, ReactorNettyReflectorUtils reactorNettyReflectorUtils,
                                                      TraceContextConfiguration traceContextConfiguration) {
        // The response reflector goes to the base class and is also kept here, so both use the
        // same instance, which onMethodEndTracked later cleans up.
        super(constructorArgs, configManager, asyncConfiguration, asyncPayloadContextMap, transactionUtil, threadLocalManager,
                reactorNettyHttpResponseReflector);
        // The transaction monitor comes from the shared constructor arguments rather than being
        // injected as its own parameter.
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
        // Records whether this call set up correlation. It stays false when no correlation header
        // is present or when setUpCorrelation returns false.
        boolean ownsCrc = false;
        Object reactorNettyRequest = getHttpRequest(paramValues, invokedObject);
        Object returnValue = null;

        // A null invoked object means there is no request. In that case no trace context,
        // correlation or base begin processing happens, and null is returned as the state.
        if (reactorNettyRequest != null) {
            if (traceContextConfiguration.isPropagationEnabled()) {
                // read tracing context
                String traceparentHeader = reactorNettyReflectorUtils.getTraceparentHeader(logger, reactorNettyRequest);
                // The tracestate header is read only when a non-empty traceparent exists. An empty
                // or missing traceparent leaves the trace context untouched even with propagation
                // enabled.
                if (!StringOperations.isEmpty(traceparentHeader)) {
                    String tracestateHeader = reactorNettyReflectorUtils.getTracestateHeader(logger, reactorNettyRequest);
                    transactionMonitor.setUpTraceContext(traceparentHeader, tracestateHeader);
                }
            }
            // read correlation header
            CorrelationHeaders correlationHeaders = reactorNettyReflectorUtils.getCorrelationHeaders(logger, reactorNettyRequest);
            // Correlation is set up only for a non-empty header value. For example, a request
            // without the header skips setUpCorrelation and ownsCrc remains false.
            if (!StringOperations.isEmpty(correlationHeaders.getSingularityHeader())) {
                logger.debugParams("Setting correlation header value {}", new Object[]{correlationHeaders});
                ownsCrc = transactionMonitor.setUpCorrelation(correlationHeaders);
            }
            // The base begin runs whether or not a correlation header was found. Its state is then
            // combined with ownsCrc so the end callback receives both.
            returnValue = super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);
            returnValue = InterceptorStateUtils.mergeStatus(returnValue, ownsCrc);
        }
        return returnValue;
    }

    /**
     * The invoked object serves as the async payload. When it is null, the missing payload is
     * logged and null is returned.
     */
    protected Object getAsyncPayload(Object invokedObject, Object[] paramValues) {
            if (invokedObject == null) {
                logger.debug("Async payload is missing, this might cause issues with BT time.");
                return null;
            }
        return invokedObject;
    }

    @Override
    protected IMatchPointPayload initPayLoad(IBTContext btc, Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        ReactorNettyHttpPayload payload;
            // Without an invoked object there is no request to read, so no payload is created and
            // null goes back to the base class.
            if (invokedObject == null) {
                logger.debug("Error in initializing payload");
                return null;
            }
        // The payload instance is obtained from the business transaction context rather than
        // allocated here. It is then initialised with the request (the invoked object itself), the
        // class name and both reflectors.
        payload = (ReactorNettyHttpPayload) btc.getCachedPayloadInstance(ReactorNettyHttpPayload.class);
        payload.init(getHttpRequest(paramValues, invokedObject), invokedObject, className, reactorNettyHttpRequestReflector, reactorNettyHttpResponseReflector);
        return payload;
    }

    @Override
    protected boolean isCorrelationHeaderFound(Object invokedObject, String className, String methodName, Object[] paramValues) {
        // Uses the same header lookup as onMethodBeginTracked, so the two agree on whether a
        // correlation header is present.
        Object request = getHttpRequest(paramValues, invokedObject);
        String correlationHeader = reactorNettyReflectorUtils.getCorrelationHeaders(logger, request).getSingularityHeader();
        return !StringOperations.isEmpty(correlationHeader);
    }

    @Override
    protected void addDisplayNameForSnapshot(IBTContext btContext, String invokedClassName, IMatchPointPayload payload) {
        // Assumes the payload came from initPayLoad. Its URL and URI are scrubbed and added to the
        // current transaction's snapshot.
        ReactorNettyHttpPayload servletRequest = (ReactorNettyHttpPayload) payload;
        Snapshot snapshot = transactionMonitor.getCurrentTransaction().getSnapshot();
        snapshot.scrubAndAddUriProperty(servletRequest.getUrl(), servletRequest.getUri());
    }

    @Override
    protected Object getHttpRequest(Object[] paramValues, Object invokedObject) {
        // The request is the invoked object itself, so a null object is logged and null is
        // returned unchanged.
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
        // The response is extracted from the invoked object through the reflector utilities. A
        // null invoked object is logged and short-circuits to null before any lookup.
        return reactorNettyReflectorUtils.getResponse(logger, invokedObject);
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
}
