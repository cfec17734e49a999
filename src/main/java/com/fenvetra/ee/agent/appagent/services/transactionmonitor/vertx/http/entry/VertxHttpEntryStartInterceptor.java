package com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http.entry;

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
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HTTPInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.ServletRequest;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.NettyV4HttpResponseReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.RequestReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http.VertxHttpConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http.VertxMarkerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.util.string.StringOperations;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Entry point of Vert.x 3 HTTP server requests (HttpServerRequestImpl.handleBegin, on the request
 * itself). The request is read through its Vert.x accessors; the
 * transaction stays open until the response is ended, which the completion interceptor sees.
 */
@Singleton
public class VertxHttpEntryStartInterceptor extends AAsyncHttpEntryInterceptor {
    private static final String INTERCEPTOR = "VertxHttpEntryStartInterceptor";
    private static final String NAME = "com.fenvetra." + INTERCEPTOR;
    private static final String DESC = "entry.vertx.http." + INTERCEPTOR;
    private static final int ID = FastInterceptorClassRegistry.Id.VertxHttpEntryStartInterceptor.ordinal();

    private final VertxHttpConfiguration vertxHttpConfiguration;
    /**
     * A Vert.x-specific reflector created here, not injected. It reads Vert.x accessor names in
     * place of servlet ones.
     */
    private final VertxRequestReflector requestReflector = new VertxRequestReflector();
    private final NettyV4HttpResponseReflector responseReflector;
    private final ThreadLocalManager threadLocalManager;

    @Inject
    public VertxHttpEntryStartInterceptor(ATEPConstructorArgs args, IConfigManager configManager, AsyncConfiguration asyncConfiguration,
                                   AsyncPayloadContextMap asyncPayloadContextMap, AsyncTransactionUtil transactionUtil,
                                   ThreadLocalManager threadLocalManager, VertxHttpConfiguration vertxHttpConfiguration,
                                   NettyV4HttpResponseReflector responseReflector) {
        super(args, configManager, asyncConfiguration, asyncPayloadContextMap, transactionUtil, threadLocalManager, responseReflector);
        this.vertxHttpConfiguration = vertxHttpConfiguration;
        this.responseReflector = responseReflector;
        this.threadLocalManager = threadLocalManager;
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        // Three checks give a null state, so no transaction starts: the property is off, the
        // thread is inside a call marked by VertxMarkerInterceptor, or the intercepted object is
        // not a server request.
        if (!vertxHttpConfiguration.isEnabled() || VertxMarkerInterceptor.isMarked() || getHttpRequest(paramValues, invokedObject) == null) {
            return null;
        }
        return super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);
    }

    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues,
                                   Throwable thrownException, Object returnValue, int transformationId) {
        // Runs first and unconditionally, also for skipped calls, so a URI set by initPayLoad
        // never lingers on the thread.
        HTTPInfo.cleanup();
        // A null state means begin skipped this call, so the base end is not run.
        if (state == null) {
            return;
        }
        super.onMethodEndTracked(state, invokedObject, className, methodName, paramValues, thrownException, returnValue, transformationId);
        // Cleared only after the base end, which may still use the reflector.
        responseReflector.cleanup();
    }

    /**
     * The HttpServerRequest, the intercepted object.
     */
    @Override
    protected Object getHttpRequest(Object[] paramValues, Object invokedObject) {
        if (invokedObject == null) {
            return null;
        }
        // Substring match on the runtime class name. paramValues are never consulted.
        return invokedObject.getClass().getName().contains("HttpServerRequest") ? invokedObject : null;
    }

    @Override
    protected IMatchPointPayload initPayLoad(IBTContext btContext, Object invokedObject, String className, String methodName,
                                             Object[] paramValues, int transformationId) {
        Object request = getHttpRequest(paramValues, invokedObject);
        if (request == null) {
            return null;
        }
        // The payload instance comes from the BT context and is initialised afresh with this
        // request.
        ServletRequest payload = (ServletRequest) btContext.getCachedPayloadInstance(ServletRequest.class);
        payload.init(request, invokedObject, className, requestReflector, responseReflector);
        // Keeps the URI for later code on this thread. It is cleared when the intercepted method
        // ends.
        HTTPInfo.setRequestURI(payload.getUri());
        return payload;
    }

    @Override
    protected boolean isCorrelationHeaderFound(Object invokedObject, String className, String methodName, Object[] paramValues) {
        Object request = getHttpRequest(paramValues, invokedObject);
        if (request == null) {
            return false;
        }
        CorrelationHeaders headers = requestReflector.getHttpCorrelation(request);
        // A null or empty singularity header counts as no correlation.
        return !StringOperations.isEmpty(headers.getSingularityHeader());
    }

    /**
     * The request's response, which the completion interceptor sees ended.
     */
    @Override
    protected Object getAsyncPayload(Object invokedObject, Object[] paramValues) {
        Object request = getHttpRequest(paramValues, invokedObject);
        // This must be the same response object whose end the completion interceptor sees,
        // otherwise the kept transaction is never found. It is null when it cannot be read.
        return request == null ? null : ReflectionUtility.getSimpleGetterChainWithoutExceptionAndLogsRecursive(request, "response");
    }

    @Override
    protected void addDisplayNameForSnapshot(IBTContext btContext, String className, IMatchPointPayload payload) {
        // The snapshot comes from the thread's current transaction, not from the btContext
        // argument.
        Snapshot snapshot = threadLocalManager.heavyDutyExtractOrCreateBTContext().getCurrentTransaction().getSnapshot();
        // The cast holds because initPayLoad only ever returns a ServletRequest.
        ServletRequest request = (ServletRequest) payload;
        snapshot.scrubAndAddUriProperty(request.getUrl(), request.getUri());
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
        return "com.fenvetra.tm.vertx.http." + INTERCEPTOR;
    }

    /**
     * Reads a Vert.x HttpServerRequest through its own accessor names.
     */
    static class VertxRequestReflector extends RequestReflector {
        @Override
        public String getURI(Object request) {
            // Vert.x path() excludes the query. For /a/b?x=1 this gives /a/b, and getQueryString
            // gives x=1.
            Object path = call(request, "path");
            return path == null ? null : path.toString();
        }

        @Override
        public String getURL(Object request) {
            // absoluteURI is the full URL, including scheme and host.
            Object url = call(request, "absoluteURI");
            return url == null ? null : url.toString();
        }

        @Override
        public String getQueryString(Object request) {
            Object query = call(request, "query");
            return query == null ? null : query.toString();
        }

        @Override
        public String getHTTPMethod(Object request) {
            Object method = call(request, "method");
            return method == null ? null : method.toString();
        }

        @Override
        public String getHost(Object request) {
            Object host = call(request, "host");
            return host == null ? null : host.toString();
        }

        @Override
        public String[] getParameterValues(Object request, String name) {
            Object params = call(request, "params");
            // Reads params().getAll(name). For ?id=1&id=2 and name id this yields {"1", "2"}.
            Object values = params == null ? null : call(params, "getAll", new Class<?>[]{String.class}, name);
            // A missing or empty list gives null, not an empty array.
            if (values instanceof java.util.List && !((java.util.List<?>) values).isEmpty()) {
                java.util.List<?> list = (java.util.List<?>) values;
                String[] result = new String[list.size()];
                for (int i = 0; i < result.length; i++) {
                    // String.valueOf turns a null element into the text "null".
                    result[i] = String.valueOf(list.get(i));
                }
                return result;
            }
            return null;
        }
    }
}
