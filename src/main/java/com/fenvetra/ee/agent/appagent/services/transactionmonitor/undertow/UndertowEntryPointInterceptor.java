/*
 * Undertow entry-point interceptor that starts transaction tracking from the second intercepted
 * argument, which serves as both request and response. On begin it applies incoming trace-context
 * and correlation headers to the transaction monitor, then defers to the servlet interceptor base
 * and merges the base's state with a flag that records whether correlation was set up here. The
 * other overrides give the base its payload, request, response and snapshot URI, read through the
 * Undertow request and response reflectors. On end it checks whether the current transaction is
 * asynchronous before running the base end hook, and clears the response reflector only in that
 * case. It also builds an OpenTelemetry propagator and span attributes from the same request
 * object.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.undertow;

import com.appdynamics.opentelemetry.api.OtelPropagator;
import com.appdynamics.opentelemetry.api.OtelSpanAttribute;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.snapshot.Snapshot;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CorrelationHeaders;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContextConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.util.transactionmonitor.InterceptorStateUtils;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class UndertowEntryPointInterceptor  extends ServletInterceptor {

    /**
     * Position of this interceptor in the registry enumeration, returned by getInterceptorId.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.UndertowEntryPointInterceptor.ordinal();
    private static final String INTERCEPTOR = "UndertowEntryPointInterceptor";
    /**
     * Concatenated once at class load, giving
     * "com.fenvetra.undertow.UndertowEntryPointInterceptor"; DESCRIPTION below gives
     * "entry.UndertowEntryPointInterceptor".
     */
    private static final String NAME = "com.fenvetra.undertow." + INTERCEPTOR;
    private static final String DESCRIPTION = "entry." + INTERCEPTOR;

    private static final String LOGGER_NAME = "com.fenvetra.tm.undertow." + INTERCEPTOR;

    private final TransactionMonitor transactionMonitor;
    private final UndertowHttpRequestReflector undertowHttpRequestReflector;
    private final UndertowHttpResponseReflector undertowHttpResponseReflector;
    private final UndertowReflectorUtils undertowReflectorUtils;
    private final TraceContextConfiguration traceContextConfiguration;
    private final ThreadLocalManager threadLocalManager;

    @Inject
    public UndertowEntryPointInterceptor(ATEPConstructorArgs args, IConfigManager configManager,
                                         UndertowHttpRequestReflector undertowHttpRequestReflector,
                                         UndertowHttpResponseReflector undertowHttpResponseReflector,
                                         UndertowReflectorUtils undertowReflectorUtils,
                                         TraceContextConfiguration traceContextConfiguration) {
        super(args, configManager);
        this.transactionMonitor = args.getTransactionMonitor();
        // Kept from the transaction monitor so isTransactionDispatched can find the thread's
        // business-transaction context on the end path.
        this.threadLocalManager = transactionMonitor.getThreadLocalManager();
        this.undertowHttpRequestReflector = undertowHttpRequestReflector;
        this.undertowHttpResponseReflector = undertowHttpResponseReflector;
        this.undertowReflectorUtils = undertowReflectorUtils;
        this.traceContextConfiguration = traceContextConfiguration;
    }

    /**
     * Returns null to skip tracking. Otherwise it returns the base's begin state merged with
     * whether this call took ownership of the correlation set up from the request header.
     */
    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className,
                                       String methodName, Object[] paramValues,
                                       int transformationId) {
        // A null argument array or a second argument not judged to be on an IO thread stops here
        // with no transaction work. Because paramValues[1] is read before any length check, the
        // array is expected to hold at least two entries.
        if (paramValues == null || !undertowReflectorUtils.isInIoThread(logger, paramValues[1])) {
            logger.debug("Not in IO thread, skipping interception");
            return null;
        }

        // Stays false unless a non-empty correlation header exists and setUpCorrelation returns
        // true.
        boolean ownsCrc = false;
        Object request = getHttpRequest(paramValues, invokedObject);
        if (request == null) {
            return null;
        }

        // Trace context is applied before correlation. Tracestate is read only when traceparent is
        // non-empty, and it is passed on even if it is empty.
        if (traceContextConfiguration.isPropagationEnabled()) {
            String traceparentHeader = undertowReflectorUtils.getTraceparentHeader(logger, request);
            if (!StringOperations.isEmpty(traceparentHeader)) {
                String tracestateHeader = undertowReflectorUtils.getTracestateHeader(logger, request);
                transactionMonitor.setUpTraceContext(traceparentHeader, tracestateHeader);
            }
        }

        // Empty and null headers are both skipped by isEmpty, which leaves ownsCrc false.
        String correlationHeader = undertowReflectorUtils.getCorrelationHeader(logger, request);
        if (!StringOperations.isEmpty(correlationHeader)) {
            logger.debugParams("Setting correlation header value {}", new Object[]{correlationHeader});
            ownsCrc = transactionMonitor.setUpCorrelation(CorrelationHeaders.create(correlationHeader));
        }

        // The base begin hook runs after trace and correlation setup, so the base sees the context
        // those calls established.
        return InterceptorStateUtils.mergeStatus(super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId), ownsCrc);
    }

    /**
     * Builds the payload in two steps: initPayLoad fills it from the request, then
     * afterInitPayLoad continues with the service-endpoint flag. A null from initPayLoad is handed
     * to afterInitPayLoad and returned as is.
     */
    @Override
    public IMatchPointPayload getPayLoad(IBTContext btContext,
                                         Object invokedObject, String className,
                                         String methodName, Object[] paramValues,
                                         boolean isServiceEndPoint,
                                         int transformationId) {
        IMatchPointPayload payload = this.initPayLoad(btContext, invokedObject, className,
            methodName, paramValues, transformationId);
        this.afterInitPayLoad(payload, btContext, invokedObject, className,
            methodName, paramValues, isServiceEndPoint);
        return payload;
    }
    @Override
    protected IMatchPointPayload initPayLoad(IBTContext btContext,
                                             Object invokedObject, String className,
                                             String methodName, Object[] paramValues,
                                             int transformationId) {
        // Fewer than two arguments means no request is available, so no payload is built.
        if (paramValues == null || paramValues.length < 2) {
            logger.debug("Error in initializing payload");
            return null;
        }

        // Reuses the UndertowHttpPayload instance cached on the business-transaction context
        // rather than allocating one per request; init then loads it with this request, invoked
        // object, class name and the two reflectors.
        UndertowHttpPayload payload = (UndertowHttpPayload) btContext.getCachedPayloadInstance(UndertowHttpPayload.class);
        payload.init(getHttpRequest(paramValues, invokedObject), invokedObject, className,
            undertowHttpRequestReflector, undertowHttpResponseReflector);

        return payload;
    }

    /**
     * Reports a correlation header as found only when the header value is neither null nor empty.
     */
    @Override
    protected boolean isCorrelationHeaderFound(Object invokedObject, String className,
                                               String methodName, Object[] paramValues) {
        Object request = getHttpRequest(paramValues, invokedObject);
        String correlationHeader = undertowReflectorUtils.getCorrelationHeader(logger, request);
        return !StringOperations.isEmpty(correlationHeader);
    }

    /**
     * The payload is cast without a check, so it must be an UndertowHttpPayload, as initPayLoad
     * produces. The URL and URI go to the current transaction's snapshot through
     * scrubAndAddUriProperty.
     */
    @Override
    protected void addDisplayNameForSnapshot(IBTContext btContext, String className, IMatchPointPayload payload) {
        UndertowHttpPayload servletRequest = (UndertowHttpPayload) payload;
        Snapshot snapshot = transactionMonitor.getCurrentTransaction().getSnapshot();
        snapshot.scrubAndAddUriProperty(servletRequest.getUrl(), servletRequest.getUri());
    }

    @Override
    protected Object getHttpRequest(Object[] paramValues, Object invokedObject) {
        // Null or fewer than two arguments yields null, which the begin hook treats as a reason to
        // skip.
        if (paramValues == null || paramValues.length < 2) {
            logger.debug("Unable to retrieve Request object");
            return null;
        }
        return paramValues[1];
    }

    /**
     * Returns the same second argument as getHttpRequest, so request and response are read from
     * one object.
     */
    @Override
    protected Object getHttpResponse(Object invokedObject, Object[] paramValues) {
        if (paramValues == null || paramValues.length < 2) {
            logger.debug("Unable to retrieve Response object");
            return null;
        }
        return paramValues[1];
    }

    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId) {
        // Read before the base end hook runs, so work the base does on the transaction context
        // cannot change whether cleanup happens.
        boolean isAsync = isTransactionDispatched();
        logger.debugParams("End - Undertow async entry interceptor, is dispatched [{}]", new Object[]{isAsync});
        super.onMethodEndTracked(state, invokedObject, className, methodName, paramValues, thrownException, returnValue, transformationId);

        if(isAsync) {
            // Response reflector cleanup runs only for asynchronous transactions; synchronous ones
            // skip it.
            undertowHttpResponseReflector.cleanup();
        }
    }

    /**
     * Find out if the current transaction is asynchronous
     */
    private boolean isTransactionDispatched() {
        // A null context or a null current transaction both count as not asynchronous, so
        // onMethodEndTracked then skips cleanup.
        IBTContext btContext = threadLocalManager.heavyDutyExtractOrCreateBTContext();
        if(btContext == null) {
            logger.debug("bt context is null");
            return false;
        }
        ICurrentTransactionContext ctc = btContext.getCurrentTransaction();
        if(ctc == null) {
            logger.debug("ctc is null");
            return false;
        }
        return ctc.isAsyncTransaction();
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

    /**
     * The propagator wraps the request object, which is null when there are fewer than two
     * arguments.
     */
    @Override
    protected OtelPropagator provideOtelPropagator(Object invokedObject, Object[] paramValues, IBTContext btContext) {
        Object httpServletRequest = getHttpRequest(paramValues, invokedObject);
        return new UndertowHttpServerExchangePropagator(httpServletRequest);
    }

    /**
     * Produces exactly two attributes: "http.url" from the reflector's URL and "uri.context" from
     * its URI, both read from the second argument.
     */
    @Override
    protected List<OtelSpanAttribute> provideSpanAttributes(Object invokedObject, String methodName, Object[] paramValues, IBTContext btContext) {
        List<OtelSpanAttribute> attributes = new ArrayList<>();
        Object httpServletRequest = getHttpRequest(paramValues, invokedObject);
        attributes.add(otelSdk.createOtelSpanAttribute("http.url",
            undertowHttpRequestReflector.getURL(httpServletRequest)));
        attributes.add(otelSdk.createOtelSpanAttribute("uri.context",
            undertowHttpRequestReflector.getURI(httpServletRequest)));

        return attributes;
    }
}
