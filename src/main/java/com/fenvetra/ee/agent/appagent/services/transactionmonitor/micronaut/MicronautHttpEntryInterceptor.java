/*
 * Entry interceptor for incoming Micronaut HTTP requests, built on the async HTTP entry base. The
 * request is always taken from the second intercepted parameter. On method begin, when that
 * request is present, trace context is set up first if propagation is enabled, then correlation
 * headers are applied. The superclass result is merged with whether correlation was set up here.
 * initPayLoad fills a cached ServletRequest payload from the same parameter together with both
 * reflectors, and addDisplayNameForSnapshot later copies that payload's URL and URI into the
 * current snapshot.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.micronaut;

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
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.ServletRequest;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.util.transactionmonitor.InterceptorStateUtils;
import com.fenvetra.ee.util.string.StringOperations;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class MicronautHttpEntryInterceptor extends AAsyncHttpEntryInterceptor {
    /**
     * The value is the ordinal of this interceptor's entry in FastInterceptorClassRegistry.Id, so
     * reordering that enum changes it.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.MicronautHttpEntryInterceptor
            .ordinal();
    private static final String NAME = "MicronautHttpEntryInterceptor";
    private static final String DESC = "netty.micronaut.MicronautHttpEntryInterceptor";

    private final MicronautHttpRequestReflector requestReflector;
    private final MicronautHttpResponseReflector responseReflector;
    /**
     * Taken from the constructor args instead of being injected separately.
     */
    private final TransactionMonitor transactionMonitor;
    private final TraceContextConfiguration traceContextConfiguration;

    @Inject
    public MicronautHttpEntryInterceptor(AsyncConfiguration asyncConfiguration,
            IConfigManager configManager,
            AsyncPayloadContextMap asyncPayloadContextMap,
            ThreadLocalManager threadLocalManager,
            AsyncTransactionUtil transactionUtil, ATEPConstructorArgs args,
            MicronautHttpRequestReflector requestReflector, MicronautHttpResponseReflector responseReflector,
            TraceContextConfiguration traceContextConfiguration) {
        // The response reflector goes to the superclass and is also kept here so initPayLoad can
        // pass it to the payload.
        super(args, configManager, asyncConfiguration, asyncPayloadContextMap,
                transactionUtil, threadLocalManager, responseReflector);

        this.transactionMonitor = args.getTransactionMonitor();
        this.requestReflector = requestReflector;
        this.responseReflector = responseReflector;
        this.traceContextConfiguration = traceContextConfiguration;
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className,
            String methodName, Object[] paramValues, int transformationId) {
        Object request = getHttpRequest(paramValues, invokedObject);
        // When no request is found, for example with a single parameter, the method returns null
        // without calling the superclass, so no tracking starts for that call.
        if (request != null) {
            // Trace context is set up before correlation, and only when propagation is enabled in
            // the trace configuration.
            if (traceContextConfiguration.isPropagationEnabled()) {
                setupTrace(request);
            }
            // This is true only when a non-empty singularity header was found and the transaction
            // monitor accepted it. InterceptorStateUtils folds it into the superclass state.
            boolean ownsCrc = setupCorrelation(request);
            return InterceptorStateUtils.mergeStatus(super.onMethodBeginTracked(
                    invokedObject, className, methodName, paramValues,
                    transformationId), ownsCrc);
        }
        return null;
    }

    @Override
    protected Object getAsyncPayload(Object invokedObject, Object[] paramValues) {
        // The async payload is the raw request object itself, taken from the same second
        // parameter.
        return getHttpRequest(paramValues, invokedObject);
    }

    protected boolean setupCorrelation(Object request) {
        CorrelationHeaders headers = requestReflector.getHttpCorrelation(request);
        // A request without a singularity header, or with an empty one, leaves correlation
        // untouched and reports false.
        if (!StringOperations.isEmpty(headers.getSingularityHeader())) {
            logger.debugParams("Setting correlation header value {}", new Object[]{headers});
            return transactionMonitor.setUpCorrelation(headers);
        }
        return false;
    }

    protected void setupTrace(Object request) {
        String traceparentHeader = requestReflector.getTraceparentHeader(request);
        // tracestate is read only when traceparent is non-empty, and it is passed on as is, even
        // when it is empty.
        if (!StringOperations.isEmpty(traceparentHeader)) {
            String tracestateHeader = requestReflector.getTracestateHeader(request);
            transactionMonitor.setUpTraceContext(traceparentHeader, tracestateHeader);
        }
    }

    @Override
    protected Object getHttpRequest(Object[] paramValues, Object invokedObject) {
        // For example, a three-element array yields paramValues[1], while a one-element array or
        // null yields null and a debug message.
        if (paramValues != null && paramValues.length >= 2) {
            return paramValues[1];  // the http request is the second parameter
        }
        else {
            logger.debug("Cannot get http request because it is either null or not available from parameters");
            return null;
        }
    }

    @Override
    protected boolean isCorrelationHeaderFound(Object invokedObject,
            String className, String methodName, Object[] paramValues) {
        Object httpRequest = getHttpRequest(paramValues, invokedObject);
        // Presence is decided from the same singularity header that setupCorrelation checks.
        String correlationHeader = requestReflector.getHttpCorrelation(httpRequest).getSingularityHeader();

        boolean found = !StringOperations.isEmpty(correlationHeader);
        if (logger.isDebugEnabled()) {
            logger.debug("Correlation header is "
                    + (found ? "found" : "not found"));
        }
        return found;
    }

    @Override
    protected void addDisplayNameForSnapshot(IBTContext btContext,
            String className, IMatchPointPayload payload) {
        // The cast matches the ServletRequest payload that initPayLoad returns.
        ServletRequest request = (ServletRequest) payload;
        ICurrentTransactionContext context = btContext.getCurrentTransaction();
        // Without a current transaction there is no snapshot to update, so the method returns
        // early.
        if (context == null) {
            logger.debug("Current transaction is null");
            return;
        }
        Snapshot snapshot = context.getSnapshot();
        // The URL and URI come from the payload that initPayLoad filled; the snapshot handles
        // scrubbing and adding the property.
        snapshot.scrubAndAddUriProperty(request.getUrl(), request.getUri());
    }

    @Override
    protected IMatchPointPayload initPayLoad(IBTContext btContext,
            Object invokedObject, String className, String methodName,
            Object[] paramValues, int transformationId) {
        // The payload is fetched from the btContext cache by class and re-initialised on each call
        // instead of being newly created.
        ServletRequest payload = (ServletRequest) btContext
                .getCachedPayloadInstance(ServletRequest.class);
        // Expects at least two parameters. This is the same second parameter that getHttpRequest
        // treats as the request.
        Object requestContext = paramValues[1];
        payload.init(requestContext, invokedObject, className, requestReflector, responseReflector);
        return payload;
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

    @Override
    public String getLoggerName() {
        // The logger name is a fixed string, separate from both NAME and DESC.
        return "com.fenvetra.tm.micronaut.MicronautHttpEntryInterceptor";
    }
}
